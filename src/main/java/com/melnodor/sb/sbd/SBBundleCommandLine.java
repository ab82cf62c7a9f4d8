package com.melnodor.sb.sbd;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.util.CLI;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Pair;
import com.melnodor.sb.util.ProgressMonitorWithWarnings;
import com.melnodor.sb.util.Util;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

/**
 * This is the command line entry point for bundling StreamBase apps and conf in
 * a "bundle" that can presumably be run on another StreamBase server elsewhere.
 * <p/>
 * This bundler cannot bundle Studio projects (options -p and -P); use
 * sbbundle-projects for those.
 * <p/>
 * MAIN-ARGS: -a App.sbapp [-f sbd.sbconf] /path/foo.sbbundle OUTPUT: creates
 * a bundle that can be read by the SBBundle class.
 */
public class SBBundleCommandLine {

	public static final String CMDNAME = "sbbundle";

	public static final class BundlerArguments {
		/**
		 * Handling option -x: export config file from bundled
		 */
		public String Xconf = null;
		/**
		 * Handling option -r: replace config file in bundle
		 */
		public String Rconf = null;
		/**
		 * Handling for option -f: use a standalone config file
		 */
		public String conf = null;
		/**
		 * Handling for option -a: use this application in bundle
		 */
		public String app = null;
		/**
		 * Handling for option -a: use this deployment file in bundle
		 */
		public String sbdeploy = null;
		/**
		 * Handling for option -i: ignore these files or directories
		 */
		public String ignoreList = null;

		/**
		 * Handling for the -I parameter.
		 */
		public String includeList = null;

		/**
		 * Value of option -o.
		 */
		public boolean overWrite = false;
		/**
		 * The -c option to include compiled code.
		 */
		public boolean includeSbar = false;
		/**
		 * The value of argument of option -p.
		 */
		public String rawProjectsList;
		/**
		 * The value of argument of option -P.
		 */
		public String rawProjectsRootsList;

		/**
		 * The -V option to define classpath variables.
		 */
		public Map<String, String> classPathVariables = new HashMap<String, String>();

		/**
		 * The output file to write to, or input file to read from to extract
		 * the config.
		 */
		public String targetBundleFilePath;

		/**
		 * A count of any -f, -x, or -r options supplied.
		 */
		public int confCount = 0;

		private CLI cli;

		/**
		 * The argument must split on "=" into exactly two parts, so "name" or "a=b=c" returns
		 * false. Defining the same name again replaces the earlier path.
		 */
		boolean addClassPathVariableDefinition(String argument) {
			List<String> parts = Util.split("=", argument);
			if (parts.size() != 2) {
				return false;
			}

			classPathVariables.put(parts.get(0), parts.get(1));
			return true;
		}

		private BundlerArguments() {
		}

		/**
		 * Parse the main arguments entry into the bundle element this
		 * conversion tool will need for operations.
		 * 
		 * @param cmdName
		 *            : command name for help and error messages
		 * @param args
		 *            : passthrough from command line
		 * @return the parsed arguments
		 */
		public static BundlerArguments fromMainArgs(String cmdName, String[] args) {
			CLI g = new CLI(cmdName, CLI.newArgOption(
					"a",
					null,
					"<file.[sbapp|ssql|sbdeploy]> Bundle given application or deployment file."
							+ " For .sbapp or .ssql files, the bundle runs the application in the"
							+ " default container. Use deployment files (.sbdeploy) to specify multiple "
							+ " containers in a single bundle."),
					CLI.newArgOption(
							"f",
							null,
							"<sbd.sbconf> Include sbd.sbconf as the server configuration file in" +
							" the bundle. Defining applications to bundle in this file is supported," +
							" but deprecated and should be migrated to a deployment file." +
							" Not compatible with -p or -P."),
					CLI.newArgOption("x", null,
							"<sbd.sbconf> Extract server configuration file " +
							"from an existing bundle, writing its contents out to sbd.sbconf"),
					CLI.newArgOption("r", null,
							"<sbd.sbconf> Replace server configuration file " +
							"in an existing bundle with the contents of sbd.sbconf"),
					CLI.newArgOption("p", null,
							"<projectdir1:projectdir2(:...)> when bundling an application specified by -a, " +
							"use the given Studio project directories. sbbundle will use the same information " +
							"available from within StreamBase Studio in order to successfully create a bundle " +
							"with all dependencies resolved (including, but not limited to, compiling any Java " +
							"sources.) The project containing the application is used to generate the server " +
							"configuration file included in the bundle (that is, -f is implied)."),
					CLI.newArgOption("P", null,
							"as -p, but each directory is recursively scanned for Studio projects"),
					CLI.newArgOption("V", "classpath-variable",
							"Defines an Eclipse Java Classpath Variable. Repeat this " +
							"option for additional variables to define."
							),
					new Option("o", null, false,
							"overwrite any existing bundle file when creating one"),
					new Option("c", null, false,
							"generate and include pre-compiled application in the bundle"),
					CLI.newArgOption("i", "ignore",
							"<ignorename,ignorename2,...> comma-separated list of file or directory names"
									+ " to not include in the bundle even if found using -I or during class folder copying"),
					CLI.newArgOption(
							"I",
							"include",
							"<file1[@path1],file2[@path2],...> comma-separated list of file or directories to copy into the bundle."
									+ " Files are copied to the bundle to /resources when no path is specified, or to the provided"
									+ " path (a directory, not a file path) resolved relative to the bundle root. Specifying a"
									+ " directory for \"file\" is equivalent to specifying every file immediately contained within"
									+ " that directory.")
					);
			// Each string is one usage case shown in the help header.
			CharSequence[] help = new CharSequence[] {
					"-a < file> [-f <conf>] [OPTIONS] <file.sbbundle>",
					"-a < file> [-p|-P <dir>] [OPTIONS] <file.sbbundle>",
					"-x <conf-out> [OPTIONS] <file.sbbundle>",
					"-r <conf> [OPTIONS] <file.sbbundle>", };
			g.newHelpOptions()
					.header(new CLI.MultiCaseHelp(cmdName, help))
					.footer(
							"If you are attempting to create a bundle just as you would from "
									+ "within StreamBase Studio, you must use the -p or -P options, ensuring "
									+ "all required projects are available for sbbundle to read.");
			CommandLine cline = g.parseOptions(args);

			BundlerArguments b = new BundlerArguments();
			b.setCLIHandler(g);
			for (Option o : cline.getOptions()) {

				switch (o.getId()) {
				case 'a':
					String argString = o.getValue();
					// The suffix test is case-sensitive: only a value ending exactly in
					// ".sbdeploy" is taken as a deployment file, and anything else (.sbapp, .ssql)
					// is treated as an application. A repeated -a overwrites the earlier value of
					// the same kind.
					if (argString.endsWith(".sbdeploy")) {
						b.sbdeploy = argString;
					} else {
						b.app = argString;
					}
					break;
				case 'V':
					// Every value of a repeated -V is checked, and the first malformed one exits
					// with status 1.
					for (String s : o.getValues()) {
						if (!b.addClassPathVariableDefinition(s)) {
							System.out
									.println(MessageFormat
											.format("{0}: Invalid classpath variable, must be of the form name=path (got {1})",
													CMDNAME, s));
							System.exit(1);
						}
					}
					break;
				case 'c':
					b.includeSbar = true;
					break;
				case 'f':
					b.conf = o.getValue();
					// Every -f, -r and -x occurrence adds one, so repeating the same option (for
					// example -f a -f b) gives 2 and is rejected in main just like mixing them.
					b.confCount++;
					break;
				case 'i':
					b.ignoreList = o.getValue();
					break;
				case 'o':
					b.overWrite = true;
					break;
				case 'p':
					b.rawProjectsList = o.getValue();
					break;
				case 'P':
					b.rawProjectsRootsList = o.getValue();
					break;
				case 'r':
					b.Rconf = o.getValue();
					b.confCount++;
					break;
				case 'x':
					b.Xconf = o.getValue();
					b.confCount++;
					break;
				case 'I':
					b.includeList = o.getValue();
					break;
				}
			}
			String[] oneExpectedArgs = cline.getArgs();
			if (1 != oneExpectedArgs.length) {
				System.out.println(Msg.format(
						"{0}: You must supply an output bundle file", cmdName));
				g.showUsageDiagnostic();
			}
			b.targetBundleFilePath = oneExpectedArgs[0];
			return b;
		}

		private void setCLIHandler(CLI g) {
			this.cli = g;
		}

		/**
		 * This does nothing if no CLI handler was set. The cmdname argument is not used.
		 */
		public void displayUsage(String cmdname) {
			if (null != cli) {
				cli.showUsageDiagnostic();
			}
		}

	}

	public static void main(String[] args) {
		BundlerArguments bargs = BundlerArguments.fromMainArgs(CMDNAME, args);

		// validate options and arguments
		if (bargs.confCount == 0 && bargs.app == null
				&& bargs.sbdeploy == null) {
			System.out
					.println(Msg
							.format("{0}: You must supply an application file, a deployment file, or a server configuration file (deprecated) with applications to bundle",
									CMDNAME));
			bargs.displayUsage(CMDNAME);
		}

		// -f, -x and -r are mutually exclusive, and each may appear only once.
		if (bargs.confCount > 1) {
			System.out.println(Msg.format(
					"{0}: You can only supply one configuration file option",
					CMDNAME));
			bargs.displayUsage(CMDNAME);
		}

		// -p and -P are not supported by this bundler
		if (!Util.isEmpty(bargs.rawProjectsList)
				|| !Util.isEmpty(bargs.rawProjectsRootsList)) {
			System.err
					.println(Msg
							.format("{0}: this bundler cannot bundle applications using -p and -P options, please use {1} instead",
									CMDNAME, "sbbundle-projects"));
			System.exit(1);
		}

		File targetBundleFile = new File(bargs.targetBundleFilePath);
		SBBundle bund = null;

		// Both can be set only by giving -a twice, once with a deployment file and once with
		// something else.
		if (bargs.app != null && bargs.sbdeploy != null) {
			System.err.println(Msg.format(
					"{0}: You may specify an application file,"
							+ " or a deploy file, but not both.", CMDNAME));
			System.exit(1);
		}

		try {
			// The application is not given to the constructor. It is set after the overwrite
			// check, just before makeBundle.
			bund = new SBBundle(
					(bargs.sbdeploy == null ? null : new File(bargs.sbdeploy)),
					(bargs.conf == null ? null : new File(bargs.conf)),
					targetBundleFile, (bargs.ignoreList == null ? null
							: bargs.ignoreList.split(",")), bargs.overWrite);

			// Include entries are validated before the -x and -r exits below, so a bad -I fails
			// those modes too, with status 1.
			if (null != bargs.includeList) {
				try {
					processIncludeArgument(bund, bargs.includeList);
				} catch (StreamBaseException e) {
					System.err.println(e.getMessage());
					System.exit(1);
				}
			}

			// -x and -r work on an existing bundle and exit right away, skipping the overwrite
			// check, -c and makeBundle.
			if (bargs.Xconf != null) {
				// export to given file
				String confOut = bund.getConf();
				Util.writeFile(confOut, new File(bargs.Xconf));
				System.exit(0);
			}
			if (bargs.Rconf != null) {
				// replace config in existing bundle, no other action
				bund.replaceConf(bargs.Rconf);
				System.exit(0);
			}

			// otherwise, bundle it up for distribution
			if (targetBundleFile.exists() && !bargs.overWrite) {
				System.out
						.println(Msg
								.format("{0}: bundle file \"{1}\" already exists, use -o to force overwriting existing file",
										CMDNAME, bargs.targetBundleFilePath));
				bargs.displayUsage(CMDNAME);
			}
			bund.setIncludeCompiledCode(bargs.includeSbar);

		} catch (StreamBaseException e) {
			Msg.error(e);
			// Exit status -1 is reported as 255 on POSIX systems. Argument errors above use 1
			// instead.
			System.exit(-1);
		} catch (IOException e) {
			Msg.error(e);
			System.exit(-1);
		}

		// bund is non-null here because any failure while constructing it exits above.
		try {
			if (!Util.isEmpty(bargs.app)) {
				bund.setApp(bargs.app);
			}
			bund.makeBundle(ProgressMonitorWithWarnings
					.nullMonitorButWantsOne());
		} catch (StreamBaseException e) {
			Msg.error(e);
			// This deletes whatever is at the target path, including a file that existed before
			// the run when -o was given.
			File deleteMe = new File(bargs.targetBundleFilePath);
			deleteMe.delete();
			System.exit(-1);
		} catch (InterruptedException e) {
			Msg.error(e);
			File deleteMe = new File(bargs.targetBundleFilePath);
			deleteMe.delete();
			System.exit(-1);
		}
		System.exit(0);
	}

	/**
	 * All entries are checked before any is passed to the bundle, so one bad entry means nothing
	 * from the list is included.
	 */
	public static void processIncludeArgument(SBBundle target,
			String includeListArgument) throws StreamBaseException {

		List<Pair<File, IPath>> includeResources = new ArrayList<Pair<File, IPath>>();

		String[] includeEntries = includeListArgument.split(",");
		for (String includeEntry : includeEntries) {
			String[] fileAndPath;
			// Splitting drops trailing empty strings. "lib@" therefore yields one part, "a@b@c"
			// yields three, and both are rejected below.
			if (includeEntry.contains("@")) {
				fileAndPath = includeEntry.split("@");
			} else {
				// An entry without "@" goes to /resources in the bundle.
				fileAndPath = new String[] { includeEntry, "/resources" };
			}

			if (fileAndPath.length != 2) {
				throw new StreamBaseException(Msg.format(
						"{0}: Invalid include string \"{1}\", is not of the form file@path",
						CMDNAME, includeEntry));
			}

			File file = new File(fileAndPath[0]);
			IPath path = new Path(fileAndPath[1]);

			if (!file.canRead()) {
				throw new StreamBaseException(
						Msg.format(
								"{0}: Invalid include string \"{1}\", file or directory \"{2}\" cannot be read",
								CMDNAME, includeEntry, file.getAbsolutePath()));
			}

			// A device such as "C:" is rejected, and so is a last segment with an extension. For
			// example, "lib/x.jar" or "conf.d" are refused as target directories.
			if (path.getDevice() != null || path.getFileExtension() != null) {
				throw new StreamBaseException(Msg.format(
						"{0}: Invalid include string \"{1}\", path \"{2}\" must be a relative directory path only",
						CMDNAME, includeEntry, fileAndPath[1]));
			}

			// The trailing separator marks the target as a directory.
			includeResources.add(Pair.create(file, path.addTrailingSeparator()));
		}

		target.includeRequiredResources(includeResources);
	}

}
