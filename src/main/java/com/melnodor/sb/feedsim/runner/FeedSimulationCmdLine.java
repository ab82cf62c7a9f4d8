/*
 * Command-line driver for feed simulations: it parses options with the CLI helper, then either
 * generates default load when no file is given, or loads a simulation file and first converts a
 * legacy version-1 file into a temporary one. For a file run it gets a process-wide singleton that
 * registers a runner as a platform MBean, configures that runner from the parsed options,
 * validates it against the application and starts it. The main thread waits for completion through
 * a JMX notification listener and a semaphore, then ends through a zero-delay task on the input
 * dispatcher. Option state lives in static fields shared by the instance running main and the
 * singleton. Every exit goes through exit, which either calls System.exit or throws
 * FeedsimExitedException.
 */
package com.melnodor.sb.feedsim.runner;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.client.StreamBaseURI;
import com.melnodor.sb.feedsim.converter.FeedSimConverter;
import com.melnodor.sb.feedsim.distributions.FeedSimGenerationContext;
import com.melnodor.sb.feedsim.model.FeedSim.util.FeedSimInputListener;
import com.melnodor.sb.util.CLI;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.util.Xml;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TimerTask;
import java.util.concurrent.Semaphore;

import javax.management.ListenerNotFoundException;
import javax.management.MBeanServer;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectInstance;
import javax.management.ObjectName;
import javax.management.StandardMBean;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.emf.common.util.URI;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class FeedSimulationCmdLine {
    private final static Logger LOGGER = LoggerFactory.getLogger(FeedSimulationCmdLine.class);


    /**
     * Used unless -q is given. Prints each sent tuple as the stream name, a space, and the text
     * Tuple.toString returns when passed a space and a double quote as its first two arguments.
     */
    private final static class StdOutInputListener implements FeedSimInputListener {
        @Override
        public void sentTuple(String streamName, Tuple tuple) {
                System.out.println(MessageFormat.format("{0} {1}", streamName, tuple.toString(' ', 
                	'\"', true, false)));
        }
    }
    
	/**
	 * Process exit codes are 0 for success and 1 for errors. Code 2 is used when a legacy file is
	 * refused, or when validation warnings stop the run without --force.
	 */
	public final static int EXIT_CODE_ERROR = 1;
	public final static int EXIT_CODE_WARN = 2;
	public final static int EXIT_CODE_OK = 0;
	
	/**
	 * When true, exit throws FeedsimExitedException instead of ending the JVM, so code that embeds
	 * this class gets control back from run. The flag is per instance and only affects exits
	 * issued through this object.
	 */
	private boolean fThrowExceptionInsteadOfCallingSystemExit = false;
	
	/**
	 * Unchecked exception thrown by exit in exception mode. Because it is a RuntimeException, it
	 * is not caught by the StreamBaseException and IOException handlers in run and propagates out
	 * of run.
	 */
	static class FeedsimExitedException extends RuntimeException {
		private static final long serialVersionUID = 7637530405918874101L;
		public FeedsimExitedException() {
			super();
		}
		public FeedsimExitedException(String message) {
			super(message);
		}
	}
	
	/**
	 * A fresh instance always starts in System.exit mode because the exception flag defaults to
	 * false.
	 */
	public static void main(String[] args) throws Exception {
		FeedSimulationCmdLine cmdLine = new FeedSimulationCmdLine();
		cmdLine.run(args);
	}
		
	/**
	 * Order matters here. All options are parsed and range-checked first, and the static mode
	 * flags must be set before getDefault builds the runner. The runner must then be configured
	 * before validation and start. Each failure path prints a message and then calls exit with the
	 * same text.
	 */
	@SuppressWarnings("static-access")
    public void run(String[] args) throws Exception {		
        // These nullable locals stay null when their option is absent. Only non-null values are
        // pushed to the runner, so an absent option leaves the runner's own setting untouched.
        Integer fBufferSizePerStream = null;
        Long fMaxTuples = null;
        Long fMaxTime = null;
        Boolean fPrefillTupleBuffer = null;
        Integer fTupleBufferSize = null;
	    Double multiplier = null;
		String[] selectStreams = null;
		String streamList = null;
        // Starts from the environment-derived URI. -p and -u both overwrite it, so whichever of
        // them is handled later in the option loop wins.
        String fSBURI = StreamBaseURI.fromEnvironment().toString();
        
        // The anonymous subclass sends the helper's exit requests through this object's exit.
        // onHandleExit passes a null message, so in exception mode the exception carries an empty
        // message.
        CLI cli = new CLI("sbfeedsim",
        	CLI.newArgOption(null, "max-tuples", "generate at most <max-tuples> tuples"),
        	CLI.newArgOption(null, "max-time", "generate at most <max-time> seconds of data"),
    		new Option("l", "legacy", false,
    			"force on-the-fly conversion and execution of old Feed Simulations"),
    		new Option("c", "convert", false, null),
    		new Option("f", "force", false, 
    			"run Simulation even if warnings occur during application compatibility validation"),
    		new Option("a", null, false, "Run this simulation as fast as possible"),
    		CLI.newArgOption("b", null, 
    			"change the maximum number of tuples to buffer on each stream to <arg> (default is 100; " +
    			"use 0 to disable all buffering)"),
    		CLI.newArgOption("p", null, "equivalent to '-u sb://localhost:<arg>/'"),
    		new Option("q", null, false, "quiet: don't display tuples"),
    		CLI.newArgOption("s", null, "comma separated list of streams to enqueue to. "
    				+ "Only valid without .sbfs file"),
    		CLI.newArgOption("u", null, "connect to server at URI (defaults to sb://localhost:10000/)"),
    		CLI.newArgOption("x", null, "speed up all streams by factor of <arg>"),
    		CLI.newArgOption("z", null, "use long seed value <arg> (or \"clock\")"),
    		CLI.newArgOption("B", null, "change the number of tuples to buffer when using data file and "
    				+ "JDBC data sources. Default is 40,000"),
    		CLI.newArgOption("F", null, "For data files and JDBC data sources, completely prefill the "
    				+ "tuple buffer before sending the first tuple"),
    		CLI.newJVMJOption("Pass <jvm-option> directly to the JVM", "jvm-option")
    	) {
    		@Override protected void onHandleExit(int exitCode) {
    			FeedSimulationCmdLine.this.exit(exitCode, null);
	        }
        };
        
        CharSequence[] useCases = { 
            "-c, --convert FILE.sbfs: Convert a legacy Feed Simulation and print the result to screen",
            "no sbfs file: Generate default load for all input streams"
        };
        cli.newHelpOptions().header(new CLI.MultiCaseHelp("sbfeedsim", useCases));
        
        CommandLine cline = cli.parseOptions(args);
        
        // Options with no short name, such as max-tuples and max-time, are dispatched on their
        // long name. All other options are dispatched on their single-character id, and unmatched
        // ones are ignored.
        for (Option cmdOpt : cline.getOptions()) {
        	if (null == cmdOpt.getOpt()) {
        		switch (cmdOpt.getLongOpt()) {
        		// Client Arguments
                case "max-tuples":
                    String tupleArg = cmdOpt.getValue();
                    // Long.decode accepts decimal, hex with 0x or # and octal with a leading zero,
                    // so --max-tuples 0x10 gives 16. Sign checks happen only after the whole loop.
                    fMaxTuples = getLongArgOrExit("max-tuples", tupleArg);
                    break;
        		case "max-time":
                    String timeArg = cmdOpt.getValue();
                    fMaxTime = getLongArgOrExit("max-time", timeArg);
                    break;
        		default:
        			break;
        		}
        	} else {
	        	switch (cmdOpt.getId()) {
	            // Client Arguments
	        	case 'a':
	                // Run the simulation as fast as possible.
	        		fAsFastAsPossible = true;
	        		break;
	            case 'b':
                    String bufSizeArg = cmdOpt.getValue();
                    // Zero is accepted and negatives are turned into NumberFormatException, so
                    // both kinds of bad input share one error path. For example, -b -1 prints the
                    // invalid buffer size message and exits with code 1.
                    try {
                    	fBufferSizePerStream = Integer.parseInt(bufSizeArg);
                        if (fBufferSizePerStream < 0) {
                            throw new NumberFormatException();
                        }
                    } catch (NumberFormatException e) {
                        System.err.println(MessageFormat.format(
                                "Invalid buffer size for -b option: {0}", bufSizeArg));
                        exit(EXIT_CODE_ERROR, MessageFormat.format(
                                "Invalid buffer size for -b option: {0}", bufSizeArg));
                    }
	        		break;
	        	case 'B':
                    String dsBufSizeArg = cmdOpt.getValue();
                    try {
                    	// Same rule as -b: only non-negative integers pass.
                    	fTupleBufferSize = Integer.parseInt(dsBufSizeArg);
                        if (fTupleBufferSize < 0) {
                            throw new NumberFormatException();
                        }
                    } catch (NumberFormatException e) {
                        System.err.println(MessageFormat.format(
                                "Invalid buffer size for -B option: {0}", dsBufSizeArg));
                        exit(EXIT_CODE_ERROR, MessageFormat.format(
                                "Invalid buffer size for -B option: {0}", dsBufSizeArg));
                    }
                    break;
                case 'F':
                	// This is only ever set to true; while null, the runner is not told anything
                	// about prefilling.
                	fPrefillTupleBuffer = true;
                	break;
	            case 'c':
                    // -c both asks for the converted legacy file to be printed and, further down,
                    // rejects input that is not legacy.
                    fConvertToScreen = true;
                    break;
	            case 'q':
                    fQuietMode = true;
                    break;
	            case 'f':
	                fignoreWarnings = true;
	                break;
	            case 'l':
	                flegacyMode = true;
	                break;
            	case 'p':
                    String port = cmdOpt.getValue().trim();
                    try {
                        int val = Integer.parseInt(port);
                        if (val <= 0) {
                        	throw new NumberFormatException();
                        }
                    } catch (NumberFormatException e) {
                        System.err.println("Invalid port option for -p: " + port);
                        exit(EXIT_CODE_ERROR, "Invalid port option for -p: " + port);
                    }
                    fSBURI = "sb://localhost:" + port + "/";
                    break;
            	case 's':
            		streamList = cmdOpt.getValue();
            		// -s a,b yields the two names a and b. split does not trim, so a space after a
            		// comma stays part of the next name. The raw list is kept so the error for
            		// combining -s with a simulation file can echo it.
            		selectStreams = streamList.split(",");
            		break;
                case 'u':
                    fSBURI = cmdOpt.getValue();
                    break;
                // Any text Double.valueOf accepts is allowed here, including exponent forms such
                // as 1e3. Values of zero or below are rejected after the loop.
                case 'x':
                    String multArg = null; 
	                try {
	                	multArg = cmdOpt.getValue();
	                    multiplier = Double.valueOf(multArg);
	                } catch (NumberFormatException e) {
	                    System.err.println("Invalid multiplier option for -x: " + multArg);
	                    exit(EXIT_CODE_ERROR, "Invalid multiplier option for -x: " + multArg);
	                }
	                break;
	            case 'z':
                    String randomSeed = cmdOpt.getValue();
                    // The literal clock uses the current time in milliseconds. Any other value
                    // must pass Long.decode. Either way the process-wide static seed in
                    // FeedSimGenerationContext is overwritten directly.
                    if (randomSeed.equals("clock")) {
                        FeedSimGenerationContext.RANDOM_SEED = System.currentTimeMillis();	                	
                    } else {
	                	FeedSimGenerationContext.RANDOM_SEED = getLongArgOrExit("seed", randomSeed);
                    }
	                break ;
	            }
        	}
        }
        
        // These checks run after the loop, so they apply whatever order the options came in. Zero
        // and negative values are rejected for both limits and for -x.
        if (fMaxTuples != null && fMaxTuples <= 0) {
            System.err.println("--max-tuples must specify a positive value");
            exit(EXIT_CODE_ERROR, "--max-tuples must specify a positive value");
        }        
        if (fMaxTime != null && fMaxTime <= 0) {
            System.err.println("--max-time must specify a positive value");
            exit(EXIT_CODE_ERROR, "--max-time must specify a positive value");
        }
        if (multiplier != null && multiplier <= 0.0) {
            System.err.println("-x must specify a positive value");
            exit(EXIT_CODE_ERROR, "-x must specify a positive value");
        }

        // Non-option (positional) arguments, from the command line parser 
        String[] positionalArgs = cline.getArgs();

        // With no positional file, the code generates default load and then returns without
        // calling exit, so run returns normally on success. With -c, the missing file is reported
        // and usage is shown; if showUsageDiagnostic returns, default load still goes ahead.
        if (0 == positionalArgs.length) {
            if (fConvertToScreen) {
                System.err.println("Missing required legacy Feed Simulation file argument");
                cli.showUsageDiagnostic();
            }
            // No simulation file, so generate default load
            try {
                // Passes the listener, or null in quiet mode, and selectStreams, which is null
                // when -s was absent, straight through.
                new DefaultFeedSimTask().generateDefaultLoad(fSBURI, multiplier, fMaxTuples, fMaxTime, 
                		true, fQuietMode ? null : new StdOutInputListener(), fAsFastAsPossible, 
                		selectStreams);
            } catch (StreamBaseException e) {
                System.err.println(MessageFormat.format("Unable to generate default load: {0}", e.getMessage()));
                LOGGER.debug(e.getMessage());
                exit(EXIT_CODE_ERROR, MessageFormat.format("Unable to generate default load: {0}", e.getMessage()));
            }
            return;
        }
        // Only the first positional argument is used; any further ones are ignored.
        fSimulationFile = positionalArgs[0];
        // -s is only allowed in default-load mode, so combining it with a file exits with code 1.
        if (selectStreams != null) {
        	System.err.println(MessageFormat.format("Individual streams can not be set with a simulation file: "
        			+ "{0}", streamList));
        	exit(EXIT_CODE_ERROR, MessageFormat.format("Individual streams can not be set with a simulation file: "
        			+ "{0}", streamList));
        }
        
        if (fSimulationFile == null) {
            System.err.println("Missing required Feed Simulation file argument");
            cli.showUsageDiagnostic();
        }

        // canRead is also false for a file that does not exist, so this one check covers both
        // cases.
        File inputFile = new File(fSimulationFile);
        if (!inputFile.canRead()) {
            System.err.println(MessageFormat.format("Cannot read input file \"{0}\"",
                    fSimulationFile));
            exit(EXIT_CODE_ERROR, MessageFormat.format("Cannot read input file \"{0}\"",
                    fSimulationFile));
        }

        // first, we must try to determine if we are dealing with a legacy Feed Simulation File, or a 
        // brand new one. We use the FeedSimConverter helper class for this
        // A legacy .sbfs file will contain tags like "<eventPlayer>" to denote a data source,
        // and "<tupleBuilder>" to denote a data generation algorithm
        FeedSimConverter fs1converter = new FeedSimConverter(inputFile); // has logic to convert or not
        try { 
            // loadFS1 returns the referenced application path, possibly null or empty, and sets
            // the input version tested next. An IOException anywhere in this block skips the rest
            // of it, and the file is then run exactly as given.
            String refApp = fs1converter.loadFS1();
            if (fs1converter.getInputSimVersion() == 1) {   // FS v1 file
                // Legacy FS file; exit unless --legacy or --convert was given
                if (!flegacyMode && !fConvertToScreen) {
                    System.out.println(MessageFormat.format(
                    		"Input simulation file {0} is a legacy Feed Simulation file.", 
                    		inputFile.getName()));
                    System.out.println(
                    		"Please use sbfeedsim-old to run this simulation file, or use the " 
                      		+ "--legacy option to attempt on-the-fly conversion and execution under "
                      		+ "this Simulator.");
                    System.out.println(
                    		"Note that not all legacy simulations can be converted properly; please "
                    		+ "refer to the documentation for details.");
                    // This is the one-argument exit, so in exception mode the thrown exception has
                    // no message.
                    exit(EXIT_CODE_WARN);
                }

                try {
                    // The schemas found in the referenced application give the converter its
                    // stream types. When no schemas can be found, the map is empty.
                    Map<String,Schema> schemaInfo = getSchemaInfoFromRefApp(refApp, inputFile);
                    // From here on, inputFile points to the converted temporary copy, so the
                    // simulation URI below uses it. The JVM deletes the copy when it terminates
                    // normally, and System.exit counts as normal termination.
                    inputFile = Util.createTempFile("sbfs_cvrt",  ".sbfs");
                    inputFile.deleteOnExit();
                    fs1converter.Convert(inputFile, schemaInfo);
                    // --convert stops here with code 0 after printing the converted text, while
                    // --legacy carries on and runs it.
                    if (fConvertToScreen) {
                        System.out.println(Util.readAll(inputFile));
                        exit(EXIT_CODE_OK);
                    }
		        } catch (StreamBaseException e) {
		            System.err.println(MessageFormat.format(
		            		"Error during legacy Feed Simulation conversion ({0})",
		            		e.getMessage()));
		            LOGGER.debug(e.getMessage());
		            exit(EXIT_CODE_ERROR, 
		            		MessageFormat.format("Error during legacy Feed Simulation conversion ({0})",
		            				e.getMessage()));
		        }
            } else {
                // if the user decided to use the '-c' option, we will abort at this point
                if (fConvertToScreen) {
                    System.out.println("Input simulation is not a legacy Feed Simulation to convert; exiting");
                    exit(EXIT_CODE_ERROR,
                    		"Input simulation is not a legacy Feed Simulation to convert; exiting");
                }
            }
        } catch (StreamBaseException e) { // conversion attempt failed, abort
            // Reached when loadFS1 itself fails; conversion failures are handled by the inner
            // catch above.
            System.err.println(MessageFormat.format(
            		"Invalid or unsupported Legacy Feed Simulation conversion ({0}); use sbfeedsim-old instead",
            		e.getMessage()));
            LOGGER.debug(e.getMessage());
            exit(EXIT_CODE_ERROR, 
            		MessageFormat.format(
            				"Invalid or unsupported Legacy Feed Simulation conversion ({0}); use sbfeedsim-old instead",
            				e.getMessage()));
        } catch (IOException ioe) {
            // ignored; continue with the file as given
        }
        
        // If we got here, we can run the simulation
        // also, the Feed Simulation may have been converted to a temporary file if need be

        MBeanServer mbs = FeedSimulationCmdLine.getDefault().getMBeanServer();
        // The getDefault call just above must come after option parsing, because it creates the
        // singleton whose init builds the static runner from the quiet flag. The assert's detail
        // expression, which looks up the registered MBean, is evaluated only when assertions are
        // enabled and the runner is null.
        assert fFeedSimCmdLineRunner != null : mbs.getMBeanInfo(new ObjectName(getFeedSimMBeanObjectName())); 
        fFeedSimCmdLineRunner.initSimulation(); 
        try {
            // Any RuntimeException from setting the URI is reported as a connection failure for
            // that URI, and the run exits with code 1.
            fFeedSimCmdLineRunner.setStreambaseURIString(fSBURI);
        } catch (RuntimeException e) {
            // These runtime errors are from getting URI or connection problems...
            String errorMessage = MessageFormat.format("Unable to connect to server at uri: {0}", fSBURI);
            System.err.println(errorMessage);
            LOGGER.debug(errorMessage);
            exit(EXIT_CODE_ERROR, errorMessage);
        }
        
        LOGGER.debug("Loading simulation from file...");
        // The simulation is given to the runner as an EMF file URI built from the absolute path of
        // the original or converted file.
        fFeedSimCmdLineRunner.setSimulationURIString(URI.createFileURI(inputFile.getAbsolutePath()).toString());
        
        
        // Set options from the command line
        if (fMaxTime != null) {
            // Each option is forwarded only if it was given, so anything unset is never passed to
            // the runner.
            fFeedSimCmdLineRunner.setMaxTime(fMaxTime);
        }
        if (fMaxTuples != null) {
            fFeedSimCmdLineRunner.setMaxTuples(fMaxTuples);
        }
        if (multiplier != null) {
        	// Above 99999 only a hint is printed; the factor is still applied.
        	if (multiplier > 99999) {
        		System.out.println("Consider using -a if you want to send as fast as possible.");
        	}
            fFeedSimCmdLineRunner.setSpeedupFactor(multiplier);
        }
        if (fAsFastAsPossible) {
        	// Only true is ever forwarded here.
        	fFeedSimCmdLineRunner.setRunAsFastAsPossible(fAsFastAsPossible);
        }
        if (fTupleBufferSize != null) {
        	fFeedSimCmdLineRunner.setParentTupleBufferSize(fTupleBufferSize);
        }
        if (fPrefillTupleBuffer != null) {
        	fFeedSimCmdLineRunner.setParentFillTupleBuffer(fPrefillTupleBuffer);
        }
        if (fBufferSizePerStream != null) {
        	fFeedSimCmdLineRunner.setBufferSizePerStream(fBufferSizePerStream);
        }

        // Validate the Simulation against the application; exit on errors,
        // and on warnings unless --force was given
        MultiStatus validationStatus = fFeedSimCmdLineRunner.validateSimulationAgainstApplication();
        // log each individual status at the appropriate level.
        IStatus[] statusInfo = validationStatus.getChildren();
        // A child with ERROR severity is logged at error level, and every other severity is logged
        // at warn level, including informational or OK children.
        for (int i=0; i < statusInfo.length; i++) {
        	IStatus status = statusInfo[i];
        	if (status.getSeverity() == IStatus.ERROR) {
        		LOGGER.error(status.getMessage());
        	} else {
        		LOGGER.warn(status.getMessage());
        	}
        }
        // The overall severity decides the outcome. ERROR exits with 1, WARNING exits with 2
        // unless -f was given, and any other severity continues to the run.
        int stat = validationStatus.getSeverity();
        switch (stat) {
        case IStatus.ERROR:
        	System.out.println("Errors encountered validating Simulation; exiting");
            exit(EXIT_CODE_ERROR, "Errors encountered validating Simulation; exiting");
            return;
        case IStatus.WARNING:
            if (!fignoreWarnings) {
            	System.err.println(
            		"Warnings encountered validating Simulation, and --force option not present; "
            		+ "exiting" );
                exit(EXIT_CODE_WARN,
                	"Warnings encountered validating Simulation, and --force option not present; "
                		+ "exiting");
            }
            // otherwise fall through
        default:
        }
        
        // Now we can actually run
        

        LOGGER.debug("Starting simulation...");
        // The semaphore starts with no permits, so acquire below blocks until the listener
        // releases one on COMPLETED or ERROR. errorCause is a one-element array because the
        // anonymous listener can only capture effectively final locals. The release/acquire pair
        // makes the listener thread's write to it visible to this thread.
        final Semaphore startSimSem = new Semaphore (0);
        final Throwable [] errorCause = new Throwable[1];
        // The listener is registered before startSimulation so no status notification can slip by
        // unheard. Sources that are not FeedSimStatus, and status codes other than COMPLETED and
        // ERROR, are ignored.
        fFeedSimCmdLineRunner.addNotificationListener(new NotificationListener() {
            @Override
            public void handleNotification(Notification notification, Object handback) {
                if (notification.getSource() instanceof FeedSimStatus) {
                    FeedSimStatus fsStatus = (FeedSimStatus) notification.getSource();
                    if (fsStatus.getCode() == AbstractFeedSimRunner.FeedSimulationStatus.COMPLETED.getStatusCode()) {
                        // The listener unregisters itself before releasing, so later notifications
                        // no longer reach it.
                        removeMyself();
                        startSimSem.release();
                    } else if (fsStatus.getCode() == AbstractFeedSimRunner.FeedSimulationStatus.ERROR.getStatusCode()) {
                        // A missing exception is replaced with a placeholder, so errorCause[0] is
                        // non-null on every ERROR. The main thread relies on that to tell failure
                        // from completion.
                        if (fsStatus.getException() != null) {
                            errorCause[0] = fsStatus.getException();
                        } else
                            errorCause[0] = new StreamBaseException(
                            		"(no cause given)");
                        if (!Util.isEmpty(fsStatus.getMessage())) {
                            System.out.println(fsStatus.getMessage());
                        }
                        removeMyself();
                        // On error the simulation is stopped before the main thread wakes up.
                        fFeedSimCmdLineRunner.stopSimulation();
                        startSimSem.release();
                    }
                }
            }
            // A ListenerNotFoundException, meaning the listener is already gone, is ignored.
            private void removeMyself() {
                try {
                    fFeedSimCmdLineRunner.removeNotificationListener(this);
                } catch (ListenerNotFoundException ignored) {
                    // don't care
                }
            }
        }, null, null);
        
        fFeedSimCmdLineRunner.startSimulation();
        // This blocks with no timeout until a COMPLETED or ERROR status arrives.
        startSimSem.acquire();
        
        // The monitor and flag are used only in exception mode. There, the scheduled task hands
        // the final exit back to this thread instead of ending the process from the dispatcher's
        // thread.
        final Object inputDrainedMutex = new Object();
        final boolean[] inputDrained = new boolean[1];
        if (errorCause[0] == null) {
            
            try {
                // A zero-delay task on the input dispatcher performs the final exit; in
                // System.exit mode it ends the JVM from the dispatcher's thread.
                fFeedSimCmdLineRunner.getInputDispatcher().schedule(new TimerTask() {
                    @Override
                    public void run() {
                        if (fThrowExceptionInsteadOfCallingSystemExit) {
                            synchronized (inputDrainedMutex) {
                                inputDrained[0] = true;
                                inputDrainedMutex.notifyAll();
                            }
                            return;
                        }
                        exit(EXIT_CODE_OK);
                    }
                }, 0);
            } catch (IllegalStateException e) {
                // The timer has already been cancelled
                exit(EXIT_CODE_OK);
            }
            // The scheduled task ends the process, or in exception mode notifies this monitor so
            // that the exit happens on this thread.
            synchronized (inputDrainedMutex) {
                // The loop guards against spurious wakeups. In System.exit mode the flag is never
                // set, so this thread waits until the task ends the JVM.
                while (!inputDrained[0]) {
                    inputDrainedMutex.wait();
                }
            }
            // This line is reached only in exception mode, so it throws FeedsimExitedException on
            // the calling thread.
            exit(EXIT_CODE_OK);
        } else {
            // On the ERROR path, the cause's message is logged and printed, and the run exits with
            // code 1.
            LOGGER.debug(errorCause[0].getMessage());
            System.err.println("Simulation ended due to an error: " + errorCause[0].getMessage());
            exit(EXIT_CODE_ERROR, "Simulation ended due to an error: " + errorCause[0].getMessage());
        }
	}
    /**
     * Maps each non-system stream name in the referenced application's XML to its schema, for the
     * legacy converter. A null or empty refApp, a file that cannot be found, or a name ending in
     * .ssql each return an immutable empty map. Parse errors are rethrown wrapped in a new
     * StreamBaseException.
     */
    public static Map<String,Schema> getSchemaInfoFromRefApp(String refApp, File inputFile) throws StreamBaseException {
        Map<String,Schema> ret = Collections.emptyMap();
        if (refApp == null || refApp.equals("")) {
            // no referenced app
            return ret;
        }

        // we have a reference application. Attempt to find it 
        // and parse a Schema table information out of it.
        // We try two possible location: in the CWD, and in the same directory as 
        // the provided .sbfs file
        File refAppFile = null;

        // The path is tried as given, relative to the working directory, and then relative to the
        // .sbfs file's directory. When both exist the second wins because it is assigned last. If
        // the input file has no parent directory, new File(null, refApp) resolves like the first
        // try.
        File tryFile = new File(refApp);
        if (tryFile.exists() && tryFile.isFile()) {
            refAppFile = tryFile;
        }

        tryFile = new File(inputFile.getParentFile(), refApp);
        if (tryFile.exists() && tryFile.isFile()) {
            refAppFile = tryFile;
        }

        if (refAppFile == null) {
            // Cant locate ref app. We'll let it fail during conversion
            LOGGER.warn(MessageFormat.format(
            		"Cannot find referenced application file \"{0}\"; conversion may fail if data type information is required by Simulation",
            		refApp)); 
            return ret;
        }

        // This check runs only after the file has been located. It tests the refApp name
        // case-insensitively, so App.SSQL is also skipped.
        if (refApp.toLowerCase().endsWith(".ssql")) {
            LOGGER.warn("Legacy Feed Simulation is referencing a StreamSQL application as a dependency; conversion may be incomplete. Try again in StreamBase Studio for better results.");
            return ret;
        }
    	try {
    		Document doc = Xml.parseFile(refAppFile);
    		Element root = doc.getDocumentElement();
    		// The root must be a modify element; the scan then walks the children of the add
    		// element that Xml.onlyTag returns, in document order, skipping non-element nodes.
    		Xml.expectTag(root, "modify"); // <- top level element
    		root = Xml.onlyTag(root, "add");
            // A mutable map replaces the immutable empty one once parsing starts.
            ret = new HashMap<String,Schema> ();
            // Schemas are collected as they are met, so a stream can only resolve a schema
            // declared before it.
            Map<String,Schema> collectedSchemas = new HashMap<String,Schema>();
    		for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
    			if (n instanceof Element == false) continue;
        		Element elt = (Element) n;
                if (elt.getTagName().equals("schema")) {
                    Schema schema = new Schema(elt);
                    collectedSchemas.put(schema.getName(), schema);
                } else if (elt.getTagName().equals("stream")) {
                    String streamName = Xml.attribute(elt, "name", Xml.NON_EMPTY);
                    String schemaName = Xml.attribute(elt, "schema");
                    Schema schema = null;
                    if (schemaName.length() != 0) {
                        schema = collectedSchemas.get(schemaName);
                    }
                    // An empty schema attribute or an unknown name gets a placeholder with an
                    // empty field list, named after the stream, for example schema:Quotes for
                    // stream Quotes.
                    if (schema == null) {
                        // this stream is not connected, or we did not find its schema.
                        // in the latter case, it is likely to be a sub-schema. we're done anyways.
                        schema = new Schema("schema:" + streamName, Collections.emptyList());
                    }
                    // Stream names that Util.isSystemEntity accepts are left out of the result.
                    if (!Util.isSystemEntity(streamName)) {
                        ret.put(streamName, schema);
                    }
                } else if (elt.getTagName().equals("box") || elt.getTagName().equals("module-reference")) {
                    /** module-reference re-uses the same output stream names, so,
                      * for the purposes of this validator we can treat it the
                      * same as a box.  Module ports themselves, however, do not.  
                      * We assume that a client will receive a whole port's worth 
                      * of tuples, even if an entire module is wrapped in a filter 
                      * box.  */
                    NodeList outputs = elt.getElementsByTagName("output");
                    // Streams written by a box or module reference are removed, so the map keeps
                    // only streams those elements do not write. A removal only affects entries
                    // already added, so a stream declared after the element that writes it stays
                    // in the map. getElementsByTagName matches every descendant output element,
                    // not just direct children.
                    for (int i=0; i<outputs.getLength() ; i++) {
                        Element output = (Element) outputs.item(i);
                        String streamName = Xml.attribute(output, "stream", Xml.NON_EMPTY);
                        ret.remove(streamName);
                    }
                }
    		}
    	} catch (StreamBaseException e) {
    	    throw new StreamBaseException(
    	    		"Found legacy Feed Simulation referenced application file, but encountered an error while parsing it", 
    	    		e);
    	}
        return ret;
    }

    /**
     * Parses with Long.decode, so 0x1F gives 31 and 010 gives 8. On failure it prints the argument
     * name and value and exits with code 1. The return after exit is never reached, because exit
     * either throws or ends the JVM.
     */
    private Long getLongArgOrExit(String argName, String valString) {
        try {
            return Long.decode(valString);
        } catch (NumberFormatException e) {
            System.err.println(MessageFormat.format("Invalid {0} argument: {1}", argName, valString));
            exit(EXIT_CODE_ERROR, MessageFormat.format("Invalid {0} argument: {1}", argName, valString));
            return Long.MIN_VALUE; // satisfy javac; we always exit.
        }
    }
    
    /**
     * Called once, from getDefault. It picks the runner variant from the static quiet flag, so -q
     * must already be parsed. It stores the runner in the static field that run reads, and
     * registers it as a StandardMBean exposing FeedSimCmdLineRunnerMBean.
     */
    public void init() throws Exception {
        Set<ObjectInstance> mbeans = getMBeanServer().queryMBeans(null, null);
        for (ObjectInstance element : mbeans) {
            element.toString();
        }

        if (!fQuietMode) {
            fFeedSimCmdLineRunner = new FeedSimRunnerCmdLine(new StdOutInputListener());
        } else {
            fFeedSimCmdLineRunner = new FeedSimRunnerCmdLine();
        }
        StandardMBean mbean = new StandardMBean(fFeedSimCmdLineRunner, FeedSimCmdLineRunnerMBean.class);
        getMBeanServer().registerMBean(mbean, new ObjectName(getFeedSimMBeanObjectName()));
    }
    /**
     * Lazily creates the process-wide instance, which is separate from the instance executing run.
     * The method is synchronized so concurrent first calls register only one MBean, since JMX
     * rejects a second registration under the same ObjectName.
     */
    public static synchronized FeedSimulationCmdLine getDefault() throws Exception {
        if (null == singleton) {
            singleton = new FeedSimulationCmdLine();
            singleton.init();
        }
        return singleton;
    }
    /**
     * Always returns the platform MBean server, captured when the instance was created.
     */
    public MBeanServer getMBeanServer() {
        return mbs;
    }
    public FeedSimRunnerCmdLine getCmdLineRunner() {
        return fFeedSimCmdLineRunner;
    }
    
    /**
     * Must be called before run so it covers early option errors. It affects only this instance's
     * exit calls.
     */
    public void setThrowExceptionInsteadOfCallingSystemExit(boolean throwException) {
    	fThrowExceptionInsteadOfCallingSystemExit = throwException;
    }
    
    /**
     * In exception mode the exit code is not carried by the thrown exception.
     */
    protected void exit(int code) {
    	if (fThrowExceptionInsteadOfCallingSystemExit) {
    		throw new FeedsimExitedException();
    	}
        System.exit(code);
    }
    
    /**
     * The message is used only in exception mode, where a null message becomes empty. System.exit
     * takes only the code.
     */
    protected void exit(int code, String message) {
    	if (fThrowExceptionInsteadOfCallingSystemExit) {
    		throw new FeedsimExitedException(message == null ? "" : message);
    	}
        System.exit(code);
    }

    /**
     * For this class the result is StreamBase:type=Command Line Feed Simulations,
     * name=FeedSimulationCmdLine; a subclass would register under its own simple name.
     */
    private String getFeedSimMBeanObjectName() {
    	return String.format("StreamBase:type=%s, name=%s", "Command Line Feed Simulations",
    			getClass().getSimpleName());
    }
    
    /**
     * Every instance holds the same platform server, although the reference is per instance.
     */
    private final MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
    private static FeedSimulationCmdLine singleton;
    /**
     * Option state is static so the singleton built in getDefault sees what run parsed on another
     * instance. run only ever sets these flags to true, so a flag set in one run stays set for
     * later runs in the same JVM.
     */
    private static String fSimulationFile;
    private static boolean fQuietMode = false;
    /**
     * Created by init and used by run; it is null until getDefault has run.
     */
    private static FeedSimRunnerCmdLine fFeedSimCmdLineRunner;
    private static boolean flegacyMode = false;
    private static boolean fignoreWarnings = false;
    private static boolean fConvertToScreen = false;
    private static boolean fAsFastAsPossible;

}
