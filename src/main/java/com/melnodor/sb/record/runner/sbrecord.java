/*
 * Parses the sbrecord command-line options, checks that they form a usable session, connects a
 * StreamBaseClient to the chosen server and hands control to RecordCmdRunner.record(). The URI,
 * the session name and the output directory are gathered first, and the directory is normalised
 * before the connection is opened. A bad port or URI, both -u and -p being given, a failed
 * connection, or an exception from creating or running the recorder each end the process with
 * status 1.
 */
package com.melnodor.sb.record.runner;

import org.apache.commons.cli.Option;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.client.StreamBaseClient;
import com.melnodor.sb.client.StreamBaseURI;
import com.melnodor.sb.client.URIException;
import com.melnodor.sb.util.CLI;

import java.io.File;
import java.text.MessageFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A command-line tool to "record" (e.g. capture received) data into output files. 
 * See {@link RecordCmdRunner}.
 */
public class sbrecord {
	private static final Logger LOGGER = LoggerFactory.getLogger(sbrecord.class);
	
	/**
	 * Set once in main before the recorder is built; it is the connection the recorder reads from.
	 */
	private static StreamBaseClient client;

	/**
	 * Main method.
	 * 
	 * @param args command-line arguments
	 */
	public static void main(String[] args) {
		//Parse the command-line arguments
		CLI cli = new CLI("sbrecord", 
				CLI.newArgOption("u", "uri", "connect to server at URI (defaults to sb://localhost/)"),
				CLI.newArgOption("p", "port", "connect to server at URI sb://localhost:<port>"),
				CLI.newArgOption("n", "name", "required: use this name to identify record session (file)"),
				CLI.newArgOption("o", "outdir", "location of recorded data, path must exist and be writeable optional parameter, defaults to current working directory"));
		Option[] options = cli.parseForNamedOptionsOnly( args);
		
		// Defaults used when no option overrides them: the default server URI, an empty name that
		// fails the later check, and the current directory.
		StreamBaseURI uri        = StreamBaseURI.DEFAULT_URI;
		String 		  name       = "";
        String 		  outdir     = "." + File.separator;
		
		// A bad port number or URI ends option processing here and the tool exits with status 1.
		try{
			// Becomes true after the first -u or -p, so any second -u or -p, including a repeat of
			// the same option, prints the conflict message and exits.
			boolean foundup=false;
			for (Option o : options) {
				switch (o.getId()) {
				case 'n' : name = o.getValue(); break;
				case 'o' : outdir = o.getValue(); break;
				case 'p' : {
					if (foundup) {
						System.err.println("uri (-u) and port (-p) parameters are mutually exclusive");
						System.exit(1);						
					}
					foundup=true;
					// For example "-p 10000" gives a URI for localhost on port 10000; a
					// non-numeric value throws NumberFormatException.
					uri = new StreamBaseURI("localhost", Integer.parseInt(o.getValue())); 
					break;
				} 
				case 'u' : {
					if (foundup) {
						System.err.println("uri (-u) and port (-p) parameters are mutually exclusive");
						System.exit(1);						
					}
					foundup=true;
					uri = new StreamBaseURI(o.getValue()); 
					break;
				}
				}
			}
		}catch(NumberFormatException e){                             
			LOGGER.debug(e.getMessage());
			LOGGER.error(MessageFormat.format("Unable to parse port#: {0}", e));
			System.exit(1);
		}
		catch(URIException e){                             
			LOGGER.debug(e.getMessage());
			LOGGER.error(MessageFormat.format("Unable to parse URI: {0}", e));
			System.exit(1);
		}        			
		
		// Guarantees a trailing separator so the recorder can append a file name directly, e.g.
		// "/data" becomes "/data/".
		if (!outdir.endsWith(File.separator))
			outdir += File.separator;
		
		// The name identifies the session and its file, so an empty name prints a diagnostic and
		// the usage text.
		if (name.equals("")) {
			System.err.println("The record session must be named explicitly using the --name option.");
            cli.showUsageDiagnostic();			
		}
		
		//Connect to StreamBase server
		try {
			// A StreamBaseException here is reported as the server not running at that URI.
			client = new StreamBaseClient(uri);
		}catch (StreamBaseException e) {
			System.err.println("StreamBase server is not running on "+
					uri.safeString() + ".  Exiting.");
			System.exit(1);
		}
		
		// Any exception from constructing or running the recorder is logged and ends the process
		// with status 1.
		try{
			// Create and run the recorder
			RecordCmdRunner recorder = new RecordCmdRunner(client, name, outdir);
			System.out.println("Connected to StreamBase server, ready to receive data.");
			recorder.record();
		}catch (Exception e) {
			LOGGER.debug(e.getMessage());
			LOGGER.error(MessageFormat.format("Error starting recorder.  Exiting: {0}", e));
			System.exit(1);
		}
	}
}
