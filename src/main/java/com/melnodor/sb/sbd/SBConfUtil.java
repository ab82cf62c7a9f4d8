/*
 * Command-line tool that loads an sbconf file through SBDConf and prints its JVM arguments or
 * writes the resolved configuration XML to a file or standard output. main resolves the single
 * configuration file from -f or a positional argument, and each failure ends the process through
 * exitWithError or the CLI usage exit with its own code.
 */
package com.melnodor.sb.sbd;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.qt.dtm.runtime.DtmUtils;
import com.melnodor.sb.util.CLI;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.util.Xml;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;

import javax.xml.transform.stream.StreamResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

public class SBConfUtil {
	private static final Logger logger = LoggerFactory.getLogger(new Object(){}.getClass().getEnclosingClass());
	

	/**
	 * One process exit code per failure kind, handed to System.exit or the CLI usage exit.
	 */
	private static final int ERROR_INVALID_OPTION = 2;
	private static final int ERROR_WRITE_OUTPUT = 3;
	private static final int ERROR_PROCESS_FILE = 4;
	private static final int ERROR_UNEXPECTED = 5;
	private static final int ERROR_CONFIG_FILE_NOT_SUPPLIED = 6;
	private static final int ERROR_CONFIG_FILE_ALREADY_SUPPLIED = 7;
	private static final int ERROR_CONFIG_FILE_NOT_FOUND = 8;
	private static final int ERROR_OUTPUT_FILE_ALREADY_SUPPLIED = 9;

	public static void main(String[] args) {
		CLI cli = new CLI("sbconfutil", 
				CLI.newArgOption("f", "conf", "path to sbconf file"),
				new Option("j", "jvmargs", false, "extract JVM arguments"), 
				CLI.newArgOption("o", "out", "path resolved sbconf file"));

		CommandLine cline = cli.parseOptions(args);
		Option[] options = cline.getOptions();
		

		// commons-cli's Option.getId returns the option's short-name character, so these char
		// values serve as switch labels.
		final int OPT_JVM = 'j';
		final int OPT_OUTPUT = 'o';
		final int OPT_CONF = 'f';
		
		File confFile = null;
		File outputFile = null;
		
		boolean jvmArgs = false;

		for (Option opt: options) {
			switch (opt.getId()) {
			case OPT_CONF:
				confFile = new File(opt.getValue());
				break;
			case OPT_JVM:
				jvmArgs = true;
				break;
			case OPT_OUTPUT:
				outputFile = new File(opt.getValue());
				break;

			default:
				break; // do nothing
			}
		}

		// The file may instead come as the single positional argument, but not together with -f.
		String[] positionalArgs = cline.getArgs();
		if (positionalArgs.length > 1) {
			cli.exitWithUsageMessage(ERROR_UNEXPECTED, "expected only one sbconf file parameter");			
		}
		if (1 == positionalArgs.length) {
			if (null == confFile) {
				confFile = new File(positionalArgs[0]);
			} else {
				cli.exitWithUsageMessage(ERROR_CONFIG_FILE_ALREADY_SUPPLIED, "Configuration file already specified");	
			}
		}

		if (confFile == null) {
			cli.exitWithUsageMessage(ERROR_CONFIG_FILE_NOT_SUPPLIED, "Configuration file not specified");
		} else if (! confFile.exists() ) {
			exitWithError(ERROR_CONFIG_FILE_NOT_FOUND, "Configuration file: {0} does not exist", confFile );
		}

		try {

			logger.debug("Processing file {}", confFile.getAbsolutePath());

			SBDConf conf = new SBDConf( confFile );
			Document confDoc = conf.getTag().getOwnerDocument();
			// -o and -j combine: the file is written and the JVM arguments still printed; XML goes
			// to standard output only when neither is given.
			if (outputFile != null) {
				OutputStream out = null;
				try {
					out = new FileOutputStream(outputFile);
					writeProcessedConfigFile(confDoc, new StreamResult(out));
				} catch (FileNotFoundException e) {
					logger.debug(e.getMessage(), e);
					exitWithError(ERROR_WRITE_OUTPUT, "Unable to write to output file: {0}", e.getMessage());
				} finally {
					Util.close(out);
				}
			}

			if (jvmArgs) {
				System.out.println(conf.getJvmArgs());
			}
			else if (outputFile == null) {
				writeProcessedConfigFile(confDoc, new StreamResult(System.out));
			}
		} catch(StreamBaseException e) {
			logger.debug(e.getMessage(), e);
			exitWithError(ERROR_PROCESS_FILE, "Error processing SB configuration file: {0}", e.getMessage());
		}
		catch( Throwable t) {
			// The throwable passes through DtmUtils.checkForTransactionException, and the returned
			// one's message is logged and reported.
			Throwable cause = DtmUtils.checkForTransactionException(t);
			logger.debug(cause.getMessage(), cause);
			exitWithError(ERROR_UNEXPECTED, "Unexpected error processing SB configuration: file {0}",cause.getMessage());
		}
	}

	/**
	 * Msg.format runs only when arguments are given, so a message without them prints verbatim;
	 * the JVM then exits with errorCode.
	 */
	private static void exitWithError( int errorCode, String error, Object...args ) {
		if( args.length > 0 ) {
			error = Msg.format(error, args);
		}
		System.err.println( error );		
		System.exit( errorCode );
	}

	/**
	 * Serializes the whole document, with includes already merged, to the stream.
	 */
	private static void writeProcessedConfigFile( Document sbConfDoc, StreamResult streamResult ) throws StreamBaseException {
		Xml.serialize( sbConfDoc, streamResult, false );
	}
}
