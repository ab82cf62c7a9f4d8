/*
 * Parses the sbd command line, then either evaluates the -e expressions against a runtime
 * environment built from the optional configuration file and prints the results, or checks an
 * unpacked bundle and runs a StreamBaseServer until it returns. Some options end the process early
 * through System.exit: skeleton, license, the Windows service options, a bad port and a missing
 * conf file. Otherwise the exit code comes from the evaluation, from runServer, or is 1 when a
 * Throwable escapes the main try block. A shutdown hook is registered first; it removes the bundle
 * working directory named by the streambase.bundle.home property when the compiler properties
 * enable deletion.
 */
package com.melnodor.sb.sbd;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import com.melnodor.sb.NowImplementation;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.qt.dtm.runtime.DtmUtils;
import com.melnodor.sb.runtime.CompilerProperties;
import com.melnodor.sb.runtime.Evaluator;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.runtime.Shutdown;
import com.melnodor.sb.util.CLI;
import com.melnodor.sb.util.ErrorFormatter;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.util.license.SBLicenseFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Command line launcher for a {@link StreamBaseServer}.
 */
public class SBD {
    /**
     * The anonymous subclass's enclosing class is SBD, so the logger is named for SBD without
     * writing a class literal.
     */
    private static final Logger logger = LoggerFactory.getLogger(new Object() {}.getClass().getEnclosingClass());

    /**
     * mainImpl finishes by calling System.exit, so the process ends there rather than by returning
     * from main.
     */
    public static void main(String args[]) {
        mainImpl(args);
    }

    /**
     * Resource name relative to the classpath root, with no leading slash as
     * ClassLoader.getResourceAsStream expects; read by getConfFileSkelton.
     */
    static final String SKELETON_CONF_FILE_JARPATH = "com/melnodor/sb/sbd/sbd.sbconf";

    /**
     * Parses the command line and either evaluates expressions or runs the server,
     * then exits the JVM with the resulting exit code.
     *
     * @param args command line arguments
     */
    public static void mainImpl(String args[]) {

        // Registered before any option is parsed because shutdown hooks also run on System.exit,
        // so the directory is removed even when an option ends the process early.
        attachBundleDirCleanupShutdownHook();

        // 101 is the character code of 'e', so this matches the id of the -e option just as the
        // other constants use their short option letters.
        final int OPT_EVAL = 101;
        final int OPT_DATADIR = 'D';
        final int OPT_DAEMON = 'b';
        final int OPT_CWD = 'w';
        final int OPT_PORT = 'p';
        final int OPT_SKELETON = 's';
        final int OPT_CONF = 'f';

        // Options that have only a long name are handled by name in the first branch of the loop
        // below; options with a short letter are dispatched by id in the switch.
        CLI cli = new CLI("sbd",
                new Option("b", "daemon",
                        false, "Go into background mode. Debug output goes to syslog (Unix) or the Windows Event Log."),
                CLI.newArgOption("w", "working-directory", "Start the server process in <working-directory>."),
                new Option(null, "use-custom-logging", false, "Same as having STREAMBASE_USE_CUSTOM_LOGGING environment variable set. You must configure logging JARs manually."),
                new Option(null, "override-version-check", false, "Use the given bundle, even if the StreamBase versions don't match."),
                CLI.newArgOption("p", "port", "<TCP port> API port as in sbd:// URI, default 10000"),
                CLI.newArgOption("e", "eval", "Evaluate an expression.").argName("expression"), //$NON-NLS-1$ //$NON-NLS-2$

                CLI.newArgOption("d", "debug", "Enable remote debugging of the server.").optionalArg(true),
                new Option(null, "intermediate-stream-dequeue", false, "Enable intermediate stream dequeue."),
                CLI.newArgOption("f", "conf", "Configuration file for server."),
                CLI.newJVMJOption("Pass <jvm-option> directly to the JVM", "jvm-option"),
                new Option("s", "skeleton", false, "Print skeleton config file and exit."),
                CLI.newArgOption("D", "datadir", "Set directory for persistent data; a temporary directory is the default."),
                new Option(null, "install-service",
                        false, "Creates a new StreamBase Windows service with the name given in the --service-name option."),
                new Option(null, "remove-service",
                        false, "Removes the StreamBase Windows service with the name given in the --service-name option."),
                CLI.newArgOption(null, "service-name", "<\"servicename,Service Display Name\">: Specifies the Windows service name and display name to be installed or removed."),
                // Accepted and ignored
                CLI.newArgOption(null, "name", null),
                // Hidden option
                CLI.newArgOption(null, "studio", null),
                // Hidden option that prints the license file
                new Option(null, "license", false, null),
                // Developer option for suspending all app deployments at
                // startup
                new Option(null, "suspend", false, "Suspend all apps on startup"),
                // Private option to create a pid file
                CLI.newArgOption(null, "pidfile", null),
                // Private option, accepted and ignored
                new Option(null, "isolate-native-libraries", false, null)
                );

        // Holds every -e value in command-line order; a non-empty list selects evaluation mode
        // instead of running the server.
        List<String> expressions = new ArrayList<String>();

        CommandLine cline;

        int port = -1; // -1: the conf's server/tcp-port (default 10000) decides
        File confFile = null;
        // Stays empty unless --studio is given; a non-empty value combined with a conf file named
        // sbd.sbconf causes fragment options to be stripped from that conf.
        String studioTime = "";
        // Only the first positional argument is used as the application path; any further ones are
        // not read.
        String appPath = "";
        boolean suspendAppsOnStartup = false;
        boolean overrideVersionChecking = false;
        String pidfile = null;


        cline = cli.parseOptions(args);
        String dataDir = "";

        boolean intermediateStreamDequeue = false;
        // Options are handled in the order the CommandLine returns them, so an option that exits,
        // such as -s, ends processing before any later option is examined.
        for (Option option : cline.getOptions()) {
            // First do an if for Options with just a long
            if (null == option.getOpt()) {
                String longOpt = option.getLongOpt();
                if (longOpt.equals("intermediate-stream-dequeue")) {
                    intermediateStreamDequeue = true;
                } else if (    longOpt.equals("install-service") //$NON-NLS-1$
                            || longOpt.equals("remove-service") //$NON-NLS-1$
                            || longOpt.equals("service-name")) { //$NON-NLS-1$
                    // The service options print an unsupported message and exit with status 1
                    // before any environment is built.
                    optionNotSupported(option);
                    System.exit(1);
                }
                else if (    longOpt.equals("name") //$NON-NLS-1$
                          || longOpt.equals("isolate-native-libraries") //$NON-NLS-1$
                          || longOpt.equals("use-custom-logging") //$NON-NLS-1$
                         ) { //$NON-NLS-1$
                    // ignored options
                }
                else if (longOpt.equals("studio")) { //$NON-NLS-1$
                    studioTime = option.getValue();
                }
                else if (longOpt.equals("license")) { //$NON-NLS-1$
                    //hidden developer option
                    System.exit(printLicense());
                }
                else if (longOpt.equals("suspend")) { //$NON-NLS-1$
                    //hidden developer only suspend option
                    suspendAppsOnStartup = true;
                }
                else if (longOpt.equals("override-version-check")) { //$NON-NLS-1$
                    overrideVersionChecking = true;
                }
                else if (longOpt.equals("pidfile")) { //private option
                    pidfile = option.getValue();
                }
            }
            else {
                // getId yields the short option's character as an int, which is why the cases
                // compare against char-valued constants.
                switch (option.getId()) {

                case OPT_DATADIR:
                    dataDir = option.getValue();
                    break;
                case OPT_EVAL:
                    // Repeated -e options accumulate, each adding its values to the list.
                    CLI.addOptionValues(expressions, option);
                    break;
                case OPT_PORT: {
                        String portAsString = option.getValue();
                        try {
                            // Any decimal int is accepted, so "-p 10010" gives 10010; a value such
                            // as "abc" prints an error and exits with status 1.
                            port = Integer.parseInt(portAsString);
                        } catch (NumberFormatException e) {
                            System.err.println("Unable to parse port#: " + portAsString); //$NON-NLS-1$
                            System.exit(1);
                        }
                    }
                    break;
                case OPT_CONF:
                    // Only existence is checked here; a conf file that cannot be read or parsed
                    // fails later in the SBDConf constructor inside the try block and yields exit
                    // code 1.
                    confFile = new File(option.getValue());
                    if (!confFile.exists()) {
                        System.err.println(Msg.format("Configuration file: {0} does not exist", confFile)); //$NON-NLS-1$
                        System.exit(1);
                    }
                    break;

                case OPT_SKELETON:
                  // Prints the skeleton and exits before any configuration or environment is
                  // created.
                  System.exit(printSkeleton());
                  break;

                default:
                    // Other short options are accepted and ignored here.
                    break;
                }
            }
        }

        // getArgs holds the arguments left over after option parsing.
        String [] opts = cline.getArgs();
        if (opts.length >= 1) {
            appPath = opts[0];
        }

        logger.debug("java.library.path={}", System.getProperty("java.library.path")); //$NON-NLS-1$ //$NON-NLS-2$

        // Stays 0 in evaluation mode unless something throws; in server mode it is replaced by the
        // result of runServer.
        int exitCode = 0;
        try {
            SBDConf finalConfFile;
            if (confFile != null) {
                finalConfFile = new SBDConf(confFile);
                // Stripping happens only when launched with --studio and the conf file is named
                // exactly sbd.sbconf, and it edits the parsed document before createEnv receives
                // it.
                if (!Util.isEmpty(studioTime) && confFile.getName().equals("sbd.sbconf")) {
                    SBDConf.stripFragmentOptions(finalConfFile.getOwnerDocument(), logger);
                }
            } else {
                // Without -f, SBDConf.EMPTY_CONF is passed in place of a parsed file.
                finalConfFile = SBDConf.EMPTY_CONF;
            }
            // A single environment is built here and used by both the evaluation path and the
            // server path.
            RuntimeEnv env = RuntimeEnv.createEnv(finalConfFile, intermediateStreamDequeue, dataDir);
            if (expressions.size() > 0) {
                logger.debug("Evaluating {} expressions: {}", expressions.size(), expressions); //$NON-NLS-1$
                // default to system time for deployment time
                env.getTypecheckEnv().setNowImpl(NowImplementation.IMPL_SYSTEM);
                // Each result string is printed on its own line, in the order evalAsStrings
                // returns them.
                String [] out = Evaluator.evalAsStrings(expressions.toArray(new String[expressions.size()]), env);
                for (String r: out) {
                    System.out.println(r);
                }
            } else {
                // A packed bundle is rejected with exit status 1; the application path must
                // already be an unpacked directory.
                if (StreamBaseServer.isBundle(appPath)) {
                    logger.info("StreamBase bundle files must have been unbundled before this program is launched"); //$NON-NLS-1$
                    System.exit(1);
                }
                // Returns non-null only when streambase.bundle.home names a directory containing
                // META-INF/MANIFEST.MF; otherwise the version check below is skipped.
                File bundleRootDir = getRootOfExtractedStartupBundle();
                if (bundleRootDir != null) {
                    FileInputStream manifestInputStream = null;
                    try {
                        manifestInputStream = new FileInputStream(new File(bundleRootDir,
                                                                           JarFile.MANIFEST_NAME));
                        Manifest bundleManifest = new Manifest(manifestInputStream);
                        // The --override-version-check flag is passed through; any exception
                        // thrown here reaches the outer catch and produces exit code 1.
                        SBBundle.validateBundle(bundleManifest, overrideVersionChecking);
                    } finally {
                        // Runs in finally so the manifest stream is closed even when Manifest
                        // parsing or validation throws.
                        Util.close(manifestInputStream);
                    }
                }
                // The server is constructed before the pidfile is written, so a constructor
                // failure leaves no pidfile behind.
                StreamBaseServer server = new StreamBaseServer(env, appPath,studioTime, port, suspendAppsOnStartup, null, null, false);
                // Write the pid to the specified pidfile, if one was given
                if (null != pidfile) {
                    writePidfile(pidfile);
                }
                // The value returned by runServer becomes the process exit status.
                exitCode = server.runServer();
                logger.info("{} StreamBaseServer shut down", server.getBaseMessage());

                // Reached only after runServer returns normally; the evaluation path and the error
                // path skip it.
                Shutdown.shutdownLog4JManager();
            }
        } catch (Throwable t) {
            // The throwable returned by checkForTransactionException is what gets reported: its
            // stack trace at debug level and the formatted message at error level.
            Throwable cause = DtmUtils.checkForTransactionException(t);
            logger.debug(cause.getMessage(), cause);
            logger.error(ErrorFormatter.format(cause));
            exitCode = 1;
        }

        // A single exit point for both the evaluation and the server paths.
        System.exit(exitCode);
    }


    /**
     * Returns the directory named by streambase.bundle.home only when the property is set, names a
     * directory and that directory holds the jar manifest; it returns null in all other cases.
     */
    public static File getRootOfExtractedStartupBundle() {
        String bundleHomeDirProperty = Util.getSystemProperty("streambase.bundle.home");
        if (bundleHomeDirProperty != null) {
            File root = new File(bundleHomeDirProperty);
            if (root.isDirectory() && new File(bundleHomeDirProperty, JarFile.MANIFEST_NAME).exists()) {
                return root;
            }
        }
        return null;
    }

    /**
     * If the "streambase.bundle.home" system property is set,
     * attach a hook to the VM to delete the directory named in
     * that property when the JVM dies.
     */
    private static void attachBundleDirCleanupShutdownHook() {
        String bundleHomeDir = Util.getSystemProperty("streambase.bundle.home");
        if ( ! Util.isEmpty(bundleHomeDir)) {
            // Deletion also requires the DELETE_BUNDLE_WORKING_DIR compiler property; without it
            // the unpacked bundle stays on disk.
            if (CompilerProperties.getInstance().SBD.DELETE_BUNDLE_WORKING_DIR) {

                File bundleHomeDirFile = new File(bundleHomeDir);
                // A property naming a missing path or a plain file registers no hook.
                if (bundleHomeDirFile.isDirectory()) {
                    Shutdown.addRemoveDirectoryShutdownHook(bundleHomeDirFile);
                }
            } //end if deleting our own bundles
        } //end if we were launched from a bundle
    }

    ////////////////////////////////////////////////////////////////////////
    /**
     * Write the process id to a file that is removed when the JVM exits.
     *
     * @param pidfile Name of the desired PID file.
     * @throws IOException
     */
    private static void writePidfile(String pidfile) throws IOException {
        // Writes the pid in decimal followed by a newline, for example "12345\n"; an IOException
        // propagates to mainImpl's catch, which turns it into exit code 1.
        FileWriter pidfileWriter = null;
        try {
            pidfileWriter = new FileWriter(pidfile);
            pidfileWriter.write(Integer.toString(Util.getpid()));
            pidfileWriter.write('\n');
        }
        finally {
            // The removal hook is registered whenever the writer was opened, including when a
            // write failed, so a partial pidfile is still removed at exit.
            if (null != pidfileWriter) {
                // Close the pidfile
                Util.close(pidfileWriter);

                // Get the absolute path to the pidfile, so it'll work
                // if the CWD changes.
                File pidfileToRemove = new File(pidfile).getAbsoluteFile();
                // Remove pidfile at JVM exit
                Shutdown.addRemoveDirectoryShutdownHook(pidfileToRemove);
            }
        }
    }

    /**
     * The result is used directly as the exit status: 0 when a license is printed or none is
     * found, 1 when finding or reading it fails.
     */
    private static int printLicense() {
        try {
            File foundLicense = SBLicenseFile.findLicense();
            if (null == foundLicense) {
                System.out.println("No license file neeed for normal server operation.");
            } else {
                System.out.println(Util.readAll(foundLicense));
            }
            return 0;
        } catch (StreamBaseException e) {
            logger.debug(e.getMessage(), e);
            System.err.println(Msg.format("Unable to find license file: {0}", e)); //$NON-NLS-1$
        } catch (IOException e) {
            logger.debug(e.getMessage(), e);
            System.err.println(Msg.format("Unable to read license file: {0}", e)); //$NON-NLS-1$
        }
        return 1;
    }

    /**
     * Prefers the long form, such as "--install-service", and falls back to the short letter form
     * when there is no long name.
     */
    private static void optionNotSupported(Option option) {
        if (null != option.getLongOpt()) {
            System.err.println(Msg.format("option --{0}: is not supported", //$NON-NLS-1$
                                          option.getLongOpt()));
        } else {
            System.err.println(Msg.format("option -{0}: is not supported", //$NON-NLS-1$
                                          option.getOpt()));
        }
    }

    /**
     * Loads the resource through the class loader of an anonymous class defined in SBD; a missing
     * resource and an IOException are both reported as StreamBaseException, and the stream is
     * closed in finally on every path.
     */
    public static String getConfFileSkelton() throws StreamBaseException {
        InputStream confFileStream = new Object(){}.getClass().getClassLoader()
                .getResourceAsStream(SKELETON_CONF_FILE_JARPATH);
        try {
            if (confFileStream == null) {
                throw new StreamBaseException(Msg.format("Unable to find skeleton config file in jar at: {0}",//$NON-NLS-1$
                                                         SKELETON_CONF_FILE_JARPATH));
            }
            return Util.readStream(new InputStreamReader(confFileStream)).toString();
        } catch (IOException e) {
            logger.debug(e.getMessage(), e);
            throw new StreamBaseException(Msg.format("Unable to read skeleton config file: {0}", e)); //$NON-NLS-1$
        } finally {
            Util.close(confFileStream);
        }
    }

    /**
     * Prints the skeleton to stdout and returns 0; on failure it prints the message to stderr and
     * returns 1, which the caller passes to System.exit.
     */
    private static int printSkeleton() {
        try {
            System.out.println(getConfFileSkelton());
            return 0;
        } catch (StreamBaseException e) {
            logger.debug(e.getMessage(), e);
            System.err.println(Msg.format("Unable to read skeleton config file: {0}", e.getMessage())); //$NON-NLS-1$
        }
        return 1;
    }

}
