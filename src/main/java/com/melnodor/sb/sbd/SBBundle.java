package com.melnodor.sb.sbd;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.expr.TypecheckEnv;
import com.melnodor.sb.runtime.AppParseContext;
import com.melnodor.sb.runtime.FileModuleLocator;
import com.melnodor.sb.runtime.ModuleResolver;
import com.melnodor.sb.runtime.MultipleModuleResolver;
import com.melnodor.sb.runtime.Params;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.runtime.SBARGenerator;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Pair;
import com.melnodor.sb.util.ProgressMonitorWithWarnings;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.util.Version;
import com.melnodor.sb.util.Xml;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Create a bundle file containing an application or deployment, a configuration file, and the
 * resources needed to run the StreamBase server.
 *
 */
public class SBBundle {

	/**
	 * Property for specifying the location of the SB bundle directory.
	 */
	public static final String BUNDLE_HOME_PROPERTY = "streambase.bundle.home"; //$NON-NLS-1$
	/**
	 * makeBundle compares against this case-insensitively, so "App.SBBUNDLE" is accepted.
	 */
	public static final String BUNDLE_EXTENSION = ".sbbundle"; //$NON-NLS-1$
	/**
	 * Manifest attribute read by validateBundle; its value must equal THIS_BUNDLER_VERSION
	 * exactly.
	 */
	public static final String BUNDLE_VERSION = "StreamBase-Bundle-Version"; //$NON-NLS-1$
	/**
	 * Compared as a string, so "2.10" or "2.1.0" does not match.
	 */
	public static final String THIS_BUNDLER_VERSION = "2.1"; //$NON-NLS-1$
	/**
	 * Manifest attribute that validateBundle only reads for its debug log.
	 */
	public static final String BUNDLE_CREATE_DATE = "StreamBase-GenerationDate"; //$NON-NLS-1$
	/**
	 * Manifest attribute whose major.minor part validateBundle compares with the running version.
	 */
	public static final String STREAMBASE_VERSION = "StreamBase-Version"; //$NON-NLS-1$

	/**
	 * Target written by makeBundle and also the existing jar read by getConf and rewritten by
	 * replaceConf.
	 */
	private final File bundlePath;
	/**
	 * Parsed from the conf file or set to SBDConf.EMPTY_CONF, so it is not null once the
	 * constructor returns.
	 */
	private SBDConf initialConfiguration;
	/**
	 * Null means makeBundle adds no ignore entries.
	 */
	private String[] ignoreList = null;
	private boolean overWriteBundle;
    private AppParseContext parseContext = null;
    /**
     * Set from the deploy file in the constructor or generated by setApp; when non-null,
     * makeBundle wraps it in a DeployConf.
     */
    private String deployFileText;
    private boolean includeCompiled = false;

    /**
     * Filled by includeRequiredResources and passed to the generator only when non-empty.
     */
    private List<Pair<File, IPath>> requiredResources = new ArrayList<Pair<File, IPath>>();

	/**
	 * Constructor
	 * @param deployFile deploy file, may be null
	 * @param confFile existing config file, may be null
	 * @param bundleFile path and name of the bundle file to be created
	 * @param ignoreList Resources to ignore during bundling
	 * @param typeEnv Typecheck Environment *allowed to be null, null will create a default TypeCheckEnv
	 * @param overWrite Whether to force creation of bundle file if already exists.
	 * @throws StreamBaseException
	 */
	public SBBundle(File deployFile, File confFile, File bundleFile,
			String[] ignoreList, TypecheckEnv typeEnv, boolean overWrite)
			throws StreamBaseException {
		bundlePath = bundleFile;

        // Without a conf file, the shared EMPTY_CONF stands in, so later calls never need a null
        // check.
        if (confFile != null) {
			initialConfiguration = new SBDConf(confFile);
        }  else {
			initialConfiguration = SBDConf.EMPTY_CONF;
        }

        if (typeEnv == null) {
            typeEnv = new TypecheckEnv();
        }
        ModuleResolver mr;
        // With a deploy file, modules are resolved through the configuration and through a locator
        // rooted at the deploy file's directory, so modules beside it can be found.
        if (deployFile != null) {
            try {
                // The whole deploy text is held in memory; a read failure is rethrown wrapped in
                // StreamBaseException.
                deployFileText = Util.readAll( deployFile );
            } catch (IOException ex) {
                throw new StreamBaseException(ex);
            }
            mr = new MultipleModuleResolver(new ConfFileResolver(initialConfiguration),
                    new FileModuleLocator(deployFile.getAbsoluteFile().getParentFile()));
        } else {
            mr = new ConfFileResolver(initialConfiguration);
        }
        this.overWriteBundle = overWrite;
        this.ignoreList = ignoreList;
        // This context is reused later: setApp appends a resolver to it and makeBundle takes its
        // TypecheckEnv.
        this.parseContext = new AppParseContext(mr, typeEnv, initialConfiguration);
	}

    /**
     * Convenience constructor using no TypecheckEnv
     * @throws StreamBaseException
     */
    public SBBundle(File deployFile, File confFile, File bundleFile,
            String[] ignoreList, boolean overWrite)
    throws StreamBaseException, IOException {
        // Passing null makes the main constructor create a default TypecheckEnv.
        this(deployFile,confFile,bundleFile,ignoreList,null,overWrite);
    }

    /**
     * {0} receives only the application's file name, so "/work/apps/Main.sbapp" yields
     * module="Main.sbapp"; the directory is found through the resolver setApp adds.
     */
    private static String SINGLE_APP_DEPLOY_TEXT = "<deploy>\n" +
    		"\t<runtime>\n" +
    		"\t\t<application container=\"default\" module=\"{0}\"/>\n" +
    		"\t</runtime>\n" +
    		"</deploy>";

    private String getDeployForSingleApp(File app) {
        return MessageFormat.format(SINGLE_APP_DEPLOY_TEXT, app.getName());
    }

    /**
     * Set the application to bundle.  A deploy text running the application in the default container
     * is generated, and the application's directory is added to the module search.
     * Application and deploy files are mutually exclusive.
     * @param app String path to the application to bundle
     * @throws StreamBaseException
     */
    public void setApp(String app) throws StreamBaseException {
        // The constructor sets deployFileText when a deploy file is given, so setApp then fails; a
        // second setApp call fails for the same reason.
        if (deployFileText != null) {
            throw new StreamBaseException("Specify an application or a deploy file, but not both");
        }
        File appFile = new File(app);
        deployFileText = getDeployForSingleApp(appFile);
        Msg.info( deployFileText );
        // Adds a locator rooted at the application's parent directory so the module named only by
        // file name can be resolved.
        parseContext.appendModuleResolver("Resolver for app specified on the command line",
                new FileModuleLocator(appFile.getAbsoluteFile().getParentFile()));

    }

	/**
	 * Extracts the configuration file from a bundle file
	 * @return the contents of the bundle's configuration file
	 * @throws StreamBaseException
	 */
	public String getConf() throws StreamBaseException {

		// Declared outside the try so the finally block can close whichever of them was opened.
		JarFile jf = null;
		InputStream is = null;
		try {
			jf = new JarFile(bundlePath);
			// Same fixed entry name that replaceConf rewrites.
			ZipEntry entry = jf.getEntry("bundle.sbconf"); //$NON-NLS-1$
			if (entry == null) {
				throw new StreamBaseException(Msg.format(
						"Error no config file found in Bundle {0}",
						bundlePath));
			}
			is = jf.getInputStream(entry);
			// The bytes are decoded with the platform default charset.
			return new String(Util.drainStream(is));
		} catch (FileNotFoundException e) {
			throw new StreamBaseException(Msg.format(
					"Bundle {0} could not be opened", bundlePath), e);
		} catch (IOException e) {
			throw new StreamBaseException(Msg.format(
					"Error opening Bundle {0}", bundlePath), e);
		} finally {
			Util.close(is);
			Util.close(jf);
		}
	}

	/**
	 * Replace the configuration file in the specified bundle
	 * @param confPath String with path to a configuration file
	 * @throws IOException
	 * @throws StreamBaseException
	 */
	public void replaceConf(String confPath) throws IOException,
			StreamBaseException {

		// The new configuration is read before the bundle is touched, so an unreadable conf file
		// leaves the bundle unchanged.
		String newConfString = Util.readAll(new File(confPath));
		File inFile = this.bundlePath;
		// Side files sit next to the bundle, e.g. "app.sbbundle.old" and "app.sbbundle.new".
		File oldFile = new File(this.bundlePath + ".old");
		File tmpFile = new File(this.bundlePath + ".new");

		// A leftover ".new" file is removed first; failing to remove it stops the replacement.
		if (tmpFile.exists()) {
			if (!tmpFile.delete()) {
				throw new StreamBaseException(Msg.format(
						"Could not delete temporary file {0}", tmpFile
								.getPath()));
			}
		}

		JarOutputStream bundleOut = null;
		JarFile bundleIn = new JarFile(inFile);
		bundleOut = new JarOutputStream(new BufferedOutputStream(
				new FileOutputStream(tmpFile)));

		try {
			Enumeration<JarEntry> entries = bundleIn.entries();
			// Every entry is copied in order; only bundle.sbconf gets new content. A bundle
			// without that entry gets none added, so the new conf is then dropped.
			while (entries.hasMoreElements()) {
				JarEntry entry = entries.nextElement();
				if (entry.getName().equals("bundle.sbconf")) {
					bundleOut.putNextEntry(new ZipEntry("bundle.sbconf"));
					bundleOut.write(newConfString.getBytes());
				} else {
					// Other entries keep their original JarEntry metadata while their bytes are
					// streamed across.
					bundleOut.putNextEntry(entry);
					Util.drainStream(bundleIn.getInputStream(entry),
							bundleOut);
				}

			}
		} finally {
			Util.close(bundleIn);
			Util.close(bundleOut);
		}

		// The swap takes two renames: the original is moved aside first, then the new file takes
		// its name; each failure message says where the files were left.
		if (!inFile.renameTo(oldFile)) {
			throw new StreamBaseException(
					Msg
							.format(
									"Problem renaming the orignal file {0} to {1}, leaving the temporary bundle {2} behind",
									inFile.getPath(), oldFile.getPath(), tmpFile
											.getPath()));
		}

		if (!tmpFile.renameTo(inFile)) {
			throw new StreamBaseException(
					Msg
							.format(
									"Problem renaming to orignal file name {0}, leaving the original bundle in {1} and the new temporary bundle in {2}",
									inFile.getPath(), oldFile.getPath(), tmpFile
											.getPath()));
		}

		// The original stays on disk until the JVM exits, so it remains recoverable while the
		// process runs.
		oldFile.deleteOnExit();
	}

    /**
     * Read only by makeBundle, so it affects the next bundle made.
     */
    public void setIncludeCompiledCode( boolean includeCompiled ) {
        this.includeCompiled = includeCompiled;
    }

    /**
     * Make a bundle file.
     * @param monitor For feedback, can pass null
     * @throws StreamBaseException
     * @throws InterruptedException
     */
    public void makeBundle(IProgressMonitor monitor) throws StreamBaseException, InterruptedException {

        if( Msg.debug() ) {
            Msg.debug( "Making bundle with config file: {0}", initialConfiguration.getUnmodifiedConf().serialize() ); //$NON-NLS-1$
        }

        RuntimeEnv env = new RuntimeEnv( initialConfiguration, parseContext.getTypecheckEnv() );
        // Option bitmask passed to SBARGenerator; the low bit is set only when compiled code was
        // requested.
        int options = 14;
        if( includeCompiled ) {
            options |= 1;
        }
        SBARGenerator sbarGen = new SBARGenerator(
            env, parseContext, new Params(),
            new Params(), options
        );

        if (ignoreList != null) {
            sbarGen.addIgnore( Arrays.asList( ignoreList ) );
        }
        // Resources collected through includeRequiredResources are handed over only when there are
        // any.
        if( ! requiredResources.isEmpty() ) {
            sbarGen.addRequiredResourcesToInclude( requiredResources );
        }

        File bundleFile = bundlePath;

        // Checked before any file is deleted or written, so a bad name leaves disk state
        // unchanged.
        if (!bundleFile.getName().toLowerCase().
        		endsWith(BUNDLE_EXTENSION)) {
            throw new StreamBaseException(Msg.format("Bundle name \"{0}\" must end with \"" + BUNDLE_EXTENSION + "\"", bundleFile.getName()));
        }

        // An existing bundle is deleted only when overwriting was requested; otherwise the call
        // fails. The delete happens before generation, so a failed generation leaves no bundle at
        // all.
        if (bundleFile.exists()) {
            if( overWriteBundle ) {
                if( !bundleFile.delete() ) {
                    throw new StreamBaseException(Msg.format("Could not overwrite bundle file: {0}", bundlePath));
                }
            } else {
                throw new StreamBaseException(Msg.format("The bundle file can not already exist: {0}", bundlePath));
            }
        }
        String name = bundleFile.getName();
        RuntimeConf runtimeConf=null;
        // With a deploy text (from the deploy file or setApp) the configuration is wrapped in a
        // DeployConf; otherwise the configuration itself is the runtime configuration.
        if (deployFileText != null) {
            runtimeConf =
                new DeployConf( deployFileText, initialConfiguration );
        }  else {

            runtimeConf = initialConfiguration;
        }

        // The bundle's file name, e.g. "trade.sbbundle", is passed as the name, and the caller's
        // monitor is wrapped to collect warnings.
        sbarGen.create( name,
            null,
            runtimeConf,
            6,
            bundleFile,
            new ProgressMonitorWithWarnings(monitor)
        );

	}



	/**
	 * Reads config file and writes the translated configuration for the bundle.
     *
	 * @return a List of paths to the jars and class folders identified in the config file that have to be
	 * included in the bundle.
	 * @throws IOException
	 * @throws StreamBaseException
	 */
	public static List<String> writeTranslatedConf(SBDConf configuration, OutputStream bundleOut)
			throws IOException, StreamBaseException {

		if( Msg.debug() ) {
			Msg.debug("Translating config file");  //$NON-NLS-1$
		}
		if( Msg.debug2() ) {
			Msg.debug2("Config file contents prior to translation: {0}", configuration.getUnmodifiedConf().serialize()); //$NON-NLS-1$
		}

		// Text is encoded with the platform default charset throughout.
		bundleOut.write((new String("<?xml version=\"1.0\"?>\n")).getBytes());
		bundleOut.write((new String("<streambase-configuration>\n\n")).getBytes());

		// Sections are written in a fixed order: global, runtime, java-vm, then every other
		// top-level section in document order.
		doGlobal(configuration, bundleOut);
		doRuntime(configuration, bundleOut);
		// Returned paths are the jar and dir values as written in the configuration, before
		// environment-variable expansion.
		List<String> jarsAndClassFolders = doJVM(configuration, bundleOut);

		// Sections already written above, skipped so they are not emitted twice.
		HashSet<String> omitList = new HashSet<String>();
		omitList.add("global");
		omitList.add("runtime");
		omitList.add("java-vm");

		// Get list of modules

		NodeList nodeList = configuration.getUnmodifiedConf().getClonedElement().getChildNodes();

		for (int i = 0; i < nodeList.getLength(); i++) {
			// every child in turn (text nodes name no section and are skipped by copyModule)
			Node node = nodeList.item(i);

			if (omitList.contains(node.getNodeName())) {
				continue;
			}

			copyModule(configuration, bundleOut, node);

		}

		bundleOut.write((new String("</streambase-configuration>\n")).getBytes());
        return jarsAndClassFolders;
	}


	/**
	 * Copies the runtime section without its application and container-connections children; a
	 * configuration lacking the section still gets an empty runtime element.
	 */
	private static void doRuntime(SBDConf configuration, OutputStream bundleOut) throws StreamBaseException, IOException {
        // Children are collected first and removed after the walk, so the iteration does not run
        // over a changing child list.
        List<Element> elementsToRemove = new ArrayList<Element>();
		// Copy the runtime section without application and container-connections elements
		Element runtimeElement;
		if (configuration.getUnmodifiedConf().hasModule(
				"runtime")) {
			ConfTag sTag = configuration.getUnmodifiedConf().getModuleTag(
					Xml.REQUIRED, "runtime");
			runtimeElement = sTag.getClonedElement();
            for( Element child : Xml.elementsIter(runtimeElement)) {
                String nodeName = child.getNodeName();
                if( "application".equals( nodeName ) || "container-connections".equals( nodeName ) ) {
                    elementsToRemove.add( child );
                }
            }
            for( Element elementToRemove : elementsToRemove ) {
                runtimeElement.removeChild( elementToRemove );
            }
		} else {
			// An empty element keeps a runtime section present in every translated configuration.
			runtimeElement = Xml.newDocument().createElement(
					"runtime");
		}




		String runtimeSection = Xml.serialize(runtimeElement, true);

		bundleOut.write(runtimeSection.getBytes());
	}

	/**
	 * Always writes a global section starting with module-search "modules" and
	 * operator-resource-search "resources", then copies the configuration's other global children.
	 */
	private static void doGlobal(SBDConf configuration, OutputStream bundleOut) throws StreamBaseException, IOException {

		ConfTag sTag;

			// NOT_REQUIRED makes a missing global section give null instead of failing.
			sTag = configuration.getUnmodifiedConf().getModuleTag(Xml.NOT_REQUIRED,
					"global");

			bundleOut.write((new String("<global>\n")).getBytes());
			bundleOut
					.write((new String("    <module-search directory=\"modules\"/>\n")).getBytes());
			bundleOut
					.write((new String("    <operator-resource-search directory=\"resources\"/>\n")).getBytes());

			// The module and resource search entries are generated above;
			// the remaining children of the global section are copied

			if (sTag != null) {

				NodeList runtimeTagChildren = sTag.getClonedElement().getChildNodes();

				for (int i = 0; i < runtimeTagChildren.getLength(); i++) {
					// Existing search entries are dropped so the only ones left are the generated
					// bundle directories.
					if ("module-search".equals(runtimeTagChildren.item(i)
							.getNodeName())) {
						continue;
					}
					if ("operator-resource-search".equals(runtimeTagChildren
							.item(i).getNodeName())) {
						continue;
					}

					// Warn user
					if ("plugin".equals(runtimeTagChildren.item(i)
							.getNodeName())) {
						Msg.warn(Msg.format(
								"Bundling native libraries not currently supported: {0}",  //$NON-NLS-1$
								runtimeTagChildren.item(i).toString()));
					}

					// Depth 1 gives a four-space indent under the global tag.
					copyOrDropNode(bundleOut, runtimeTagChildren.item(i), 1);
				}
			}
			bundleOut.write((new String("</global>\n\n")).getBytes());
	}

	/**
	 * Rewrites the java-vm section so jars point into java-resources and returns the jar and
	 * directory paths the caller must copy; without a java-vm section nothing is written and an
	 * empty list is returned.
	 */
	private static List<String> doJVM(SBDConf configuration, OutputStream bundleOut) throws StreamBaseException, IOException {

		ConfTag sTag;

			sTag = configuration.getUnmodifiedConf().getModuleTag(Xml.NOT_REQUIRED,
					"java-vm");

            // copyList keeps the raw paths; bundleResourceMap maps each jar base name to the first
            // path seen with it.
            ArrayList<String> copyList = new ArrayList<String>();
            Map<String,String> bundleResourceMap = new HashMap<String,String>();

			if (sTag != null) {

				bundleOut.write((new String("<java-vm>\n")).getBytes());

				NodeList runtimeTagChildren = sTag.getClonedElement().getChildNodes();
				boolean needDirPathEntry = false;
				for (int i = 0; i < runtimeTagChildren.getLength(); i++) {
					// A jar becomes java-resources/<base name>, the base name taken after variable
					// expansion; e.g. "${LIB}/x.jar" with LIB=/opt/lib becomes
					// "java-resources/x.jar".
					if ("jar".equals(runtimeTagChildren.item(i).getNodeName())) {
				        Node fileNode = runtimeTagChildren.item(i).getAttributes().getNamedItem("file");
					    String filePath = fileNode.getNodeValue();
						String fileName = getBaseName(ConfFile.expandEnvironmentVariables(filePath, configuration.getEnvironmentVariableSubstitutions()));
					    // A repeated base name from a different path only warns; both jar entries
					    // are still written with the same bundle path and both paths are copied.
					    if( bundleResourceMap.get(fileName) != null ) {
						    String path = bundleResourceMap.get(fileName);
					    	if( ! path.equals(filePath) ) {
                                Msg.warn(Msg.format("The same jar file name referenced from two different paths is not supported: {0}, {1}", filePath, path));
    						} 
                        } else {
	                        bundleResourceMap.put(fileName,filePath);
                        } 

				        // Write out new location of file
						bundleOut.write((new String("    <jar file=\"java-resources/" + fileName + "\"/>\n").getBytes()));
						copyList.add( filePath );
						needDirPathEntry = true;
					} else if ("dir".equals(runtimeTagChildren.item(i).getNodeName())) {
				        Node dirNode = runtimeTagChildren.item(i).getAttributes().getNamedItem("path");
					    String fName = dirNode.getNodeValue();
                        File f = new File(ConfFile.expandEnvironmentVariables(fName, configuration.getEnvironmentVariableSubstitutions()));
					    if (f.isDirectory()) {
                            if (f.listFiles().length > 0) {
                                copyList.add(fName);
						        needDirPathEntry = true;
							} 
					    }

					} else {
						// Any other child, such as JVM arguments, is copied unchanged.
						copyOrDropNode(bundleOut, runtimeTagChildren.item(i), 1);
					}
				}
				// One dir entry pointing at java-resources is added once if any jar or non-empty
				// directory was recorded.
				if( needDirPathEntry ) {
		            bundleOut.write(new String("    <dir path=\"java-resources\"/>\n").getBytes());   
				}
				bundleOut.write((new String("</java-vm>\n\n")).getBytes());
			}
		return copyList;
	}

	/**
	 * Writes one section by looking it up by name; when the lookup gives null, nothing is written.
	 */
	private static void copyModule(SBDConf configuration,
			OutputStream bundleOut, Node node) throws StreamBaseException {

		String section = node.getNodeName();
		ConfTag stag = configuration.getUnmodifiedConf().getModuleTag(Xml.NOT_REQUIRED, section);

		if (stag != null) {

			try {
				bundleOut.write((new String("<" + section + ">\n")).getBytes());
				NodeList runtimeTagChildren = stag.getClonedElement()
						.getChildNodes();
				for (int i = 0; i < runtimeTagChildren.getLength(); i++) {
					copyOrDropNode(bundleOut, runtimeTagChildren.item(i), 1);
				}
				bundleOut
						.write((new String("</" + section + ">\n\n")).getBytes());
			} catch (IOException e) {
				throw new StreamBaseException(Msg.format(
						"Bundle error copying section {0}", section), e);
			}
		}
	}

	/**
	 * Writes a node as indented XML text, four spaces per depth level; comment and text nodes are
	 * dropped and return false, elements are written with their descendants and return true.
	 */
	private static boolean copyOrDropNode(OutputStream bundleOut, Node node,
			int depth) throws IOException {

		if ("#comment".equals(node.getNodeName())) {
			return false;
		}
		if ("#text".equals(node.getNodeName())) {
			return false;
		}

		String pName = node.getNodeName();
		NamedNodeMap att = node.getAttributes();
		StringBuffer attList = new StringBuffer();

		// Attribute values are escaped and each pair ends with a space, so one attribute at depth
		// 1 yields `    <jar file="a.jar"  />`.
		for (int i = 0; i < att.getLength(); i++) {
			Node thisNode = att.item(i);
			String name = thisNode.getNodeName();
			String value = thisNode.getNodeValue();
			String quotedValue = Xml.xmlEscape(value);
			attList.append(name + "=\"" + quotedValue + "\" ");
		}

		StringBuffer indent = new StringBuffer();
		for (int i = 0; i < depth; i++) {
			indent.append("    ");
		}

		String nvs = attList.toString();
		NodeList nodeList = node.getChildNodes();

		// Any child node, even whitespace text, gives an open and close tag pair; since text
		// children are dropped, `<a>x</a>` becomes `<a  >` and `</a>` with nothing between.
		if (nodeList.getLength() > 0) {
			bundleOut.write(Msg.format("{0}<{1} {2} >\n", indent, pName, nvs).getBytes());
		} else {
			bundleOut.write(Msg.format("{0}<{1} {2} />\n", indent, pName, nvs).getBytes());
		}

		for (int i = 0; i < nodeList.getLength(); i++) {
			Node topNode = nodeList.item(i);
			if (topNode == null) {
				break;
			}
			Node childNode = topNode;
			if (childNode == null) {
				break;
			}
			copyOrDropNode(bundleOut, childNode, depth + 1);
		}

		if (nodeList.getLength() > 0) {
			bundleOut.write(Msg.format("{0}</{1}>\n", indent, pName).getBytes());
		}

		return true;
	}


	/**
	 * Uses strict checking, so a StreamBase version mismatch throws.
	 */
	static void validateBundle(Manifest man) throws StreamBaseException {
		validateBundle(man,false);
	}


	/**
	 * Checks in order: manifest present, main attributes present, StreamBase major.minor version,
	 * then bundle format version.
	 */
	static void validateBundle(Manifest man, boolean overrideVersionChecking) throws StreamBaseException {
		if (man == null) {
			throw new StreamBaseException("No MANIFEST found in bundle");
		}
		Attributes att = man.getMainAttributes();
		if (att == null) {
			throw new StreamBaseException("No main attributes found in MANIFEST");
		}
		String mv = att.getValue(Attributes.Name.MANIFEST_VERSION);
		String bv = att.getValue(BUNDLE_VERSION);
		String createdBy = att.getValue("Created-By");
        String sv = att.getValue( STREAMBASE_VERSION );
		String cd = att.getValue(BUNDLE_CREATE_DATE);

        // With no version built in, compatibility cannot be checked and only a warning is issued.
        if (Version.VERSION.equals("no.version.defined")) {
            Msg.warn("StreamBase version unknown; unable to verify bundle StreamBase version compatibility");
        } else {
            // Major.minor is the text before the last dot, so "7.2.5" gives "7.2" and bundles from
            // any 7.2.x match.
            String majorMinorVersion = Version.VERSION.substring( 0, Version.VERSION.lastIndexOf('.') );
            // A bundle without the StreamBase version attribute is accepted with a warning.
            if (sv == null) {
                Msg.warn("Problem parsing StreamBase version from bundle manifest");
            } else {
                String bundleMajorMinorVersion = sv.substring( 0, sv.lastIndexOf('.') );
                if (!majorMinorVersion.equals(bundleMajorMinorVersion)) {
                    String errMsg = Msg.format("Version mismatch. This is StreamBase version {0}, but the bundle is built with version {1}",
                            Version.VERSION, sv);
                    // With overrideVersionChecking the mismatch is logged as a warning and
                    // validation continues.
                    if (!overrideVersionChecking)
                        throw new StreamBaseException(errMsg);
                    else
                        Msg.warn(errMsg);
                }
            }
        }
		// A missing bundle version only warns, but a present one must match exactly, with no
		// override.
		if (bv == null) {
			Msg.warn("Problem parsing bundle version from bundle manifest");
		} else {
			if (!bv.equals(THIS_BUNDLER_VERSION)) {
				throw new StreamBaseException(Msg.format(
						"Bundle version is {0}, but this server supports version {1}",
						bv, THIS_BUNDLER_VERSION));
			}
		}
			Msg
					.debug(Msg
							.format(
									"Bundle info: Manifest-Version: {0}, Bundle-Version: {1}, Created-By: {2}, StreamBase-Version {3}, Bundle-CreateDate: {4}",
									mv, bv, createdBy, sv, cd));
	}

	/**
	 * Returns the last path component, e.g. "/opt/lib/x.jar" gives "x.jar".
	 */
	private static String getBaseName(String path) {
		return new File(path).getName();
	}

    /**
     * Resources accumulate across calls, duplicates included, and are used by the next makeBundle.
     */
    public void includeRequiredResources(List<Pair<File, IPath>> additionalResources) {
        requiredResources.addAll(additionalResources);
    }
}
