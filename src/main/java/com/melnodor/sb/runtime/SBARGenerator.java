/*
 * Builds StreamBase archives (.sbar) from an application module or a deploy file, and also runs as
 * the sbargen command-line tool. A generator holds a runtime environment, an application parse
 * context, two parameter sets and bundle option bits. create parses the module or expands the
 * deploy file's containers, generates code artifacts, adds manifest entries, found modules,
 * operator resources, required resources and the translated configuration, then hands the
 * collected AppGenResults to the final create overload. That overload compiles them and either
 * returns an in-memory archive or writes a jar to an output file. The parse context is dropped at
 * the end of create, so later calls that read it find null. mainImpl parses options and positional
 * arguments, may skip the build when the output is newer than its inputs, and returns an exit code
 * that main turns into a process exit.
 */
package com.melnodor.sb.runtime;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.appgen.AppGenResults;
import com.melnodor.sb.appgen.AppGenUtil;
import com.melnodor.sb.appgen.AppGenerationException;
import com.melnodor.sb.appgen.AppGenerator;
import com.melnodor.sb.appgen.BinDirManager;
import com.melnodor.sb.classloader.AuxData;
import com.melnodor.sb.classloader.JarClassLoader;
import com.melnodor.sb.codegen.CGCompilationResults;
import com.melnodor.sb.codegen.CompilationException;
import com.melnodor.sb.codegen.CompilationUnit;
import com.melnodor.sb.codegen.FileSBAR;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.containers.Container;
import com.melnodor.sb.containers.ContainerDescriptor;
import com.melnodor.sb.containers.ContainerException;
import com.melnodor.sb.containers.ContainerManager;
import com.melnodor.sb.containers.FileContainerDescriptor;
import com.melnodor.sb.containers.SBARContainerDescriptor;
import com.melnodor.sb.expr.TypecheckEnv;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.sbd.ConfFile;
import com.melnodor.sb.sbd.ConfFileResolver;
import com.melnodor.sb.sbd.DeployConf;
import com.melnodor.sb.sbd.RuntimeConf;
import com.melnodor.sb.sbd.SBBundle;
import com.melnodor.sb.sbd.SBDConf;
import com.melnodor.sb.util.BitOps;
import com.melnodor.sb.util.CLI;
import com.melnodor.sb.util.ErrorFormatter;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Pair;
import com.melnodor.sb.util.ProgressMonitorWithWarnings;
import com.melnodor.sb.util.ThreadUtil;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.util.Version;
import com.melnodor.sb.util.Warning;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.SubMonitor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** A class that can generate {@link SBAR} files, which may then be converted into {@link Container}s.
 */
public class SBARGenerator {

    /**
     * Jar entry name under which a deploy file's translated text is stored; the manifest's
     * StreamBase-Deploy entry points at this same name.
     */
    private static final String  SBAR_DEPLOY_LOCATION      = "deploy.sbdeploy";
    /**
     * Used by mainImpl only when no -X option is given. Each pattern must match a whole absolute
     * path, because considerForRebuild calls matches() rather than find().
     */
    private static final Pattern []  DEFAULT_EXCLUDE_PATTERNS = new Pattern[] {
        Pattern.compile(".*[.]log$"), Pattern.compile(".*[.]bak$"), Pattern.compile(".*~$"), Pattern.compile("^#.*#$")};
    /**
     * Jar entry name of the translated server configuration written by addSBDConf.
     */
    public static final String BUNDLE_SBCONF_NAME = "bundle.sbconf";
    /**
     * Jar folder for operator resources collected from the resource resolvers.
     */
    public static final String BUNDLE_OPERATOR_RESOURCE_SECTION = "resources";
    /**
     * Jar folder for configuration jars and class-folder contents, copied only when INCLUDE_CONF
     * is set.
     */
    public static final String BUNDLE_RESOURCE_SECTION = "java-resources";
    /**
     * Jar folder for module sources: the main module, modules found during parsing, and
     * deploy-file application paths.
     */
    public  static final String BUNDLE_MODULE_SECTION = "modules";
    /**
     * Jar folder holding one precompiled jar per container, used on the deploy path when
     * INCLUDE_COMPILED_CLASSES is set.
     */
    public static final String BUNDLE_COMPILED_CONTAINER_SECTION = "container-jars";
    /**
     * Bit values for typecheck. APP_COMPILE is 3, which contains the APP_GENERATE bit 1, so a
     * compile request also generates. APP_PARSE is 0 and sets no bits.
     */
    public interface TypecheckOptions {
        public static final int APP_PARSE = 0;
        public static final int APP_GENERATE = 0x1;
        public static final int APP_COMPILE = APP_GENERATE | 0x2;
    }

    /**
     * Suffix added to the container name for the cache file that addToCache writes.
     */
    public static final String SBAR_EXTENSION             = ".sbar";

    /**
     * Bundle option bits, combined with OR into bundleOptions. When set, compilation uses
     * WhatToCompile.EVERYTHING and containers on the deploy path are compiled into their own jars.
     */
    public static final int INCLUDE_COMPILED_CLASSES      = 0x1;
    public static final int INCLUDE_STREAMBASE_SOURCE     = 0x2;
    public static final int INCLUDE_RESOURCES = 0x4;
    public static final int INCLUDE_CONF = 0x8;
    /**
     * Combines resources (4), source (2) and configuration (8) into 14; it does not include
     * compiled classes (1).
     */
    public static final int BUNDLE = INCLUDE_RESOURCES | INCLUDE_STREAMBASE_SOURCE | INCLUDE_CONF;
    
    private static final Logger LOGGER = LoggerFactory.getLogger(SBARGenerator.class);
    
    /** The state of the Streambase environment. */
    private final RuntimeEnv env;
    
    /** an application parsing context used for parsing every operator in the system. */
    private AppParseContext appParseContext;
    
    /** enable profiling messages. */
    private boolean profile = false;
    
    /**
     * Parameters passed into every ModuleParseContext this generator builds, for both create and
     * typecheck.
     */
    private final Params containerScopeParams;
    private final Params moduleScopeParams;
    
    /** what to include in the sbar: include INCLUDE_COMPILED_CLASSES */
    private final int bundleOptions;
    
    /** contains resources(files and folders) that are not going to be added to bundle */
    private final List<String> ignoreList = new ArrayList<String>();
    
    /** This field contains list of application specific resources(files or folders) that needs to be added to bundle */
    Collection<Pair<File, IPath>> requiredResourcesList = new ArrayList<Pair<File, IPath>>();
    
    /** Create a SBARGenerator using a {@link RuntimeEnv} as the environmental source, a {@link ModuleResolver} to locate external modules.
     * Parameters with explicit module scope are specified via {@code moduleScopeParams}, parameters with explicit container scope are specified via {@code containerScopeParams}.
     */
    public SBARGenerator(RuntimeEnv env, ModuleResolver resolver, Params containerScopeParams, Params moduleScopeParams, int bundleOptions) throws StreamBaseException {
        // Builds a default parse context from the environment, then delegates to the constructor
        // that takes a context directly.
        this(env, newAppParseContext(env, resolver), containerScopeParams, moduleScopeParams, bundleOptions);
        Msg.debug2("Made a SBARGenerator with {0}", resolver);
    }

    /** Give the SBARGenerator a custom app parsing context.
     */
    public SBARGenerator(RuntimeEnv env, AppParseContext appParseContext, Params containerScopeParams, Params moduleScopeParams, int bundleOptions) {
        // Stores its arguments without copying them. The parse context must not be null, because
        // the debug line below reads its module resolver.
        this.env = env;
        this.appParseContext = appParseContext;
        this.bundleOptions = bundleOptions;
        this.containerScopeParams = containerScopeParams;
        this.moduleScopeParams = moduleScopeParams;
        Msg.debug2("Made a SBARGenerator with {0}, APC", appParseContext.getModuleResolver());
    }

    /**
     * The parse context takes its typecheck environment and configuration file from env, and
     * copies env's intermediate-stream dequeue setting so parsing follows it.
     */
    private static AppParseContext newAppParseContext(RuntimeEnv env, ModuleResolver resolver) {
        AppParseContext ctxt = new AppParseContext(resolver, env.getTypecheckEnv(), env.getConfFile());
        ctxt.setIntermediateStreamDequeueEnabled(env.intermediateStreamDequeueEnabled());
        return ctxt;
    }

    /** Adds names of files and folders that are left out of the bundle. */
    public void addIgnore(Collection<String> ig) {
        // Names are compared against simple file names, not paths. putRecursivelyInAux skips a
        // whole folder whose name matches, and addRequiredResourcesCompilableArtifacts skips
        // matching entries and direct children.
        this.ignoreList.addAll(ig);
    }
    
    /** Create an SBAR from a {@link RunnableText}. */
    public SBAR create(final String name, RunnableText sbapp, ProgressMonitorWithWarnings compilerMonitor) throws TypecheckException, AppGenerationException, CompilationException, StreamBaseException {
        // String may be either an sbapp or a .sbdeploy
        RuntimeConf runtimeConf = null;
        // Deploy text is turned into a DeployConf and the module is set to null, so the next
        // create follows the deploy branch instead of parsing an application.
        if (sbapp.isDeploy()) {
            runtimeConf = new DeployConf(sbapp.getText().toString(), this.env.getConfFile());
            sbapp = null; // no app code to go with this
        }
        // No output file is passed, so the final create returns an in-memory archive and may add
        // it to the cache.
        return create(name, sbapp, runtimeConf, 6, null, compilerMonitor);
    }

    /** Create a new application, or run a deploy file to create a single container with the name {@code name}. */
    public SBAR create(final String name, final RunnableText sbapp, final RuntimeConf runtimeConf,
            final int appFlags, final File outputSBar, final ProgressMonitorWithWarnings compilerMonitor) throws TypecheckException, AppGenerationException, CompilationException, StreamBaseException {
        // The work runs on a separate thread through ThreadUtil.blockingRunInThread, and the
        // caller waits for it to finish. Exactly one of sbapp and runtimeConf is expected to be
        // non-null, and the branch is chosen by runtimeConf.
        return ThreadUtil.blockingRunInThread(new Callable<SBAR>(){
            @Override public SBAR call() throws Exception {
                long beginCreate = System.currentTimeMillis();
                // The context combines both parameter sets with appFlags. If the flags do not mark
                // a main module, the build fails before any parsing starts.
                ModuleParseContext mpc = new ModuleParseContext(containerScopeParams, moduleScopeParams, appFlags);
                if (!mpc.isMainModule()) {
                    throw new StreamBaseException(Msg.format("Appflags must be at least a App.MAIN_MODULE, found: {0}", Flags.toString(appFlags)));
                }
                // Application paths of file-based containers on the deploy path.
                // addFoundModulesAndResources bundles them as module sources when
                // INCLUDE_STREAMBASE_SOURCE is set.
                List<File> additionalApps = new ArrayList<File>();
                // Progress is split into children: one per container, or one for parsing, plus one
                // for the final compile and jar step.
                SubMonitor progress = SubMonitor.convert(compilerMonitor);
                AppGenResults results;
                long endCreate;
                // Deploy path. Each runtime container is generated separately and its artifacts
                // are merged into one fresh AppGenResults.
                if (runtimeConf != null) {
                    results = new AppGenResults();
                    // The module resolver comes from the parse context, so modules referenced by
                    // containers are recorded there and bundled later by
                    // addFoundModulesAndResources.
                    List<ContainerDescriptor> containers = runtimeConf.getRuntimeContainers(false, SBARGenerator.this.appParseContext.getModuleResolver());
                    progress.setWorkRemaining(containers.size()*2);
                    for (ContainerDescriptor con : containers) {
                        if (con instanceof FileContainerDescriptor) {
                            additionalApps.add(((FileContainerDescriptor) con).getAppPath());
                        }
                        // Compiled-classes mode for containers that are not already SBARs. The
                        // container is compiled into a temporary jar, stored as
                        // container-jars/<name>.jar, and given a StreamBase-MainClass manifest
                        // entry keyed StreamBase-ContainerMain-<name> that names its generated
                        // main class. For example, container "c1" becomes container-jars/c1.jar
                        // plus the key StreamBase-ContainerMain-c1.
                        if(BitOps.isSet(bundleOptions, INCLUDE_COMPILED_CLASSES) && !(con instanceof SBARContainerDescriptor)){ // write compiled container jars to sbar, but in sub folder.
                            AppGenResults subGenResults = con.generate(appParseContext, appFlags, compilerMonitor.wrap(progress.newChild(1)));
                            CGCompilationResults compile = subGenResults.compile(env.getTypecheckEnv().getClassLoader(), CompilationUnit.WhatToCompile.EVERYTHING);
                            File jarFile = compile.createJar(null);
                            results.addCompilableArtifact(new AuxData.FileAux(Util.pathJoin(BUNDLE_COMPILED_CONTAINER_SECTION, con.getContainerName()+".jar"), jarFile));
                            
                            results.addManifestEntry("StreamBase-MainClass", "StreamBase-ContainerMain-" + con.getContainerName(), subGenResults.getMainClass().getType().getName());
                        } else{ // leave as .ssql, or .ssql + schemas for later conversion.
                            // Otherwise the container's artifacts are added uncompiled. The final
                            // create compiles them with EVERYTHING or ONLY_SOURCE, depending on
                            // INCLUDE_COMPILED_CLASSES.
                            AppGenResults subGenResults = con.generate(appParseContext, appFlags, compilerMonitor.wrap(progress.newChild(1)));
                            results.addCompilableArtifact(subGenResults);
                        }
                    }
                    
                    // Stores the translated deploy text in the archive and points the main-class
                    // manifest entry at it, so the archive starts from the deploy file rather than
                    // from a single generated class.
                    results.addCompilableArtifact(new AuxData.StringAux(SBAR_DEPLOY_LOCATION, runtimeConf.getTranslatedDeployText()));
                    results.addManifestEntry("StreamBase-MainClass", "StreamBase-Deploy", SBAR_DEPLOY_LOCATION);
                    
                    endCreate = System.currentTimeMillis();
                } else {
                    // Application path: one unit of work for parsing and one for the final
                    // compile.
                    progress.setWorkRemaining(2);
                    App app = App.create(sbapp, appParseContext, mpc, compilerMonitor.wrap(progress.newChild(1)));
                    
                    // Look for suppressed warnings in the sbapp text.
                    EnumSet<Warning.WarningKind> suppressedWarnings = Warning.suppressedAuditsFromAppText(Warning.WarningKind.class, sbapp.getText());
                    // Warnings from parsing go to the monitor, minus the kinds listed as
                    // suppressed in the application text. mainImpl prints them later unless -q is
                    // given.
                    compilerMonitor.collectWarnings(app, suppressedWarnings);
                    endCreate = System.currentTimeMillis();
                    
                    try {
                        // Async compilation throttling is turned on only for the generate call.
                        // The finally block turns it off again even when generation throws.
                        BinDirManager.setThrottleAsyncCompilationSubmissions(true);
                        // The generated main class is named by createClassName, from the archive
                        // name and the module's fully qualified type name.
                        results = AppGenerator.generate(app, createClassName(name, app), env.getTypecheckEnv(), 0);
                    } finally {
                        BinDirManager.setThrottleAsyncCompilationSubmissions(false);
                    }
                    results.addCompilableArtifact(new AuxData.StringAux(Util.pathJoin(BUNDLE_MODULE_SECTION, new File(sbapp.getFilename()).getName()), sbapp.getText().toString()));
                }
                // Marks the archive as a bundle, with a fixed bundle version manifest entry.
                if(BitOps.isSet(bundleOptions, BUNDLE)){
                    results.addManifestEntry("", "StreamBase-Bundle-Version", "2.1");
                }
                // Records whether compiled classes were included, as "true" or "false".
                results.addManifestEntry("", "Streambase-Include-Compile", Boolean.toString(BitOps.isSet(bundleOptions, INCLUDE_COMPILED_CLASSES)));
                // add unique tags for every environment
                for (Map.Entry<String, String> envVar : appParseContext.getConfFile().getEnvironmentVariableSubstitutions().entrySet()) {
                    // Each substitution's value is normalized as a path and hashed. A change in an
                    // environment variable's value therefore changes the manifest entry, without
                    // storing the value itself.
                    String value = envVar.getValue();
                    String hash = Util.hashToHex(ConfFile.normalizePath(value));
                    // Strips the ${ prefix, then any ":=default" part together with the closing
                    // brace. For example, "${HOME:=/tmp}" becomes "HOME" and "${HOME}" becomes
                    // "HOME". The assert checks that no colon is left, since the result is used as
                    // a manifest key.
                    String keyForManifest = envVar.getKey().replace("${","").replaceAll("(:=.*)?\\}", "");
                    assert ! keyForManifest.contains(":") : Msg.format("manifest key invalid: {0} from {1}", keyForManifest, envVar.getKey());
                    results.addManifestEntry("StreamBase-Compilation-Environment", keyForManifest, hash);
                }
                
                // These three helpers all read appParseContext, so they must run before it is set
                // to null below.
                SBARGenerator.this.addFoundModulesAndResources(results, additionalApps);
                
                // add required resources to sbgen result
                SBARGenerator.this.addRequiredResourcesCompilableArtifacts(results);
                
                SBARGenerator.this.addSBDConf(results);
                
                long endGenerate = System.currentTimeMillis();
                // Parse time runs from the start of create to the end of parsing, or of container
                // generation on the deploy path. Generate time runs up to the point after the conf
                // is added.
                if (profile) {
                    Msg.notice("parse: {0} generate: {1}", endCreate - beginCreate, endGenerate - endCreate);
                }
                // Allow gc of the parse context
                appParseContext = null;
                // The last unit of progress goes to compiling and assembling the archive.
                progress.setWorkRemaining(1);
                return create(name, results, outputSBar, compilerMonitor.wrap(progress.newChild(1)));
            }});
    }

    /**
     * Writes the translated configuration into bundle.sbconf. It then sorts the jar and
     * class-folder entries that the translation returns into directories and everything else.
     */
    private void addSBDConf(AppGenResults results) throws StreamBaseException {
        SBDConf conf = this.appParseContext.getConfFile();
        ByteArrayOutputStream confOut = new ByteArrayOutputStream();
        List<String> jarsAndClassFolders = null;
        try {
            // Any IOException from the translation is rethrown wrapped in a StreamBaseException.
            jarsAndClassFolders = SBBundle.writeTranslatedConf(conf, confOut);
        } catch (IOException e) {
            throw new StreamBaseException(e);
        }
        results.addCompilableArtifact(new AuxData.StringAux(BUNDLE_SBCONF_NAME, confOut.toString()));
        List<File> jars = new ArrayList<File>();
        List<File> classFolders = new ArrayList<File>();
        for (String entry : jarsAndClassFolders) {
            // Entries may contain ${...} references, which are expanded with the configuration's
            // own substitutions before the file system is checked.
            String fName = ConfFile.expandEnvironmentVariables(entry, conf.getEnvironmentVariableSubstitutions());
            File f = new File(fName);
            // Only existing directories count as class folders. Any other path, including one that
            // does not exist, is treated as a jar.
            if (f.isDirectory()) {
                classFolders.add(f);
            } else {
                jars.add(f);
            }
        }
        
        // The configuration text is always added, but its jars and class folders are copied only
        // when INCLUDE_CONF is set.
        if ((bundleOptions & INCLUDE_CONF) != 0) {
            for (File jarFile : jars) {
                // Jars are stored flat as java-resources/<jar file name>. Their original directory
                // is not kept.
                results.addCompilableArtifact(new AuxData.FileAux(Util.pathJoin(BUNDLE_RESOURCE_SECTION, jarFile.getName()), jarFile));
            }
            
            for (File folder : classFolders) {
                // The folder is passed as both root and entry, so stored paths are relative to the
                // class folder itself.
                this.putRecursivelyInAux(results, folder, folder, this.ignoreList);
            }
        }
    }

    /**
     * Walks a directory tree and adds each file under java-resources, at its path relative to
     * rootPath. The ignore list is checked on every entry, including the root itself, and an
     * ignored directory name skips its whole subtree.
     */
    private void putRecursivelyInAux(AppGenResults results, File rootPath, File dirEntry, List<String> ignoreList) throws StreamBaseException {
        if (ignoreList != null) {
            for (String ignore : ignoreList) {
                if (ignore.equals(dirEntry.getName())) {
                    return;
                }
            }
        }
        if (dirEntry.isFile()) {
            try {
                // The root's canonical path is removed from the file's canonical path. For
                // example, root /w/classes and file /w/classes/p/A.class leave "/p/A.class", which
                // is joined under java-resources. If nothing is removed, the file is not under the
                // root and the walk fails.
                String differentPostfix = dirEntry.getCanonicalPath().replace(rootPath.getCanonicalPath(), "");
                if (differentPostfix.equals(dirEntry.getCanonicalPath())) {
                    throw new StreamBaseException(MessageFormat.format("File {0} does not have a root in the filesystem of {1}", dirEntry, rootPath));                    
                }
                results.addCompilableArtifact(new AuxData.FileAux(Util.pathJoin(BUNDLE_RESOURCE_SECTION, differentPostfix), dirEntry));
            } catch (IOException e) {
                throw new StreamBaseException(e);
            }
        } else if (dirEntry.isDirectory()) {
            // Recurses into each child, keeping the same root so relative paths stay anchored to
            // the top folder.
            File[] listFiles = dirEntry.listFiles();
            for (File file : listFiles) {
                this.putRecursivelyInAux(results, rootPath, file, ignoreList);
            }
        }
    }
    
    /** Add the modules found during parsing to the {@link AppGenResults}. */
    private void addFoundModulesAndResources(AppGenResults results, List<File> additionalApps) throws ModuleNotFoundException, StreamBaseException {
        // The resolver remembers which modules were found during parsing, so this must run after
        // App.create or container generation.
        MultipleModuleResolver resolver = this.appParseContext.getModuleResolver();
        // Source bundling: each found module is stored as modules/<module name>. Its file is used
        // when the resolver knows a location; otherwise the resolver supplies the module's bytes.
        if (BitOps.isSet(this.bundleOptions, INCLUDE_STREAMBASE_SOURCE)) {
            for (String moduleName : resolver.modulesFound()) {
                final URI location = resolver.locatePreviouslyFoundModule(moduleName);
                final String internalFileName = Util.pathJoin(BUNDLE_MODULE_SECTION, moduleName);
                if (location != null) {
                    final File moduleFile = new File(location);
                    results.addCompilableArtifact(new AuxData.FileAux(internalFileName, moduleFile));
                } else {
                    final RunnableText mod = resolver.findModule(moduleName);
                    results.addCompilableArtifact(new AuxData.ByteAux(internalFileName, mod.getBytes()));
                }
            }
            // Application files of deploy file containers are stored by simple file name next to
            // the found modules.
            for (File file : additionalApps) {
                results.addCompilableArtifact(new AuxData.FileAux(Util.pathJoin(BUNDLE_MODULE_SECTION, file.getName()), file));
            }
        }
        // Operator resources: the parse context's resolver is combined with the environment's
        // resolver when it has entries. Otherwise only the environment's resolver is used.
        if (BitOps.isSet(this.bundleOptions, INCLUDE_RESOURCES)) {
            OperatorResourceResolver resourcesResolver = this.appParseContext.getOperatorResourceResolver();
            if (resourcesResolver != null && !resourcesResolver.isEmpty()) {
                resourcesResolver = new MultiOperatorResourceResolver(resourcesResolver, this.env.getTypecheckEnv().getOperatorResourceResolver());
            } else {
                resourcesResolver = this.env.getTypecheckEnv().getOperatorResourceResolver();
            }
            
            // Each resolved resource is stored as resources/<resource name>, from its file when
            // one exists. Otherwise its contents are read through an InputStreamReader with the
            // platform default charset and stored as a string.
            for (String resourceName : resourcesResolver.resolvedResources()) {
                File resourceFile = resourcesResolver.getResourceFile(resourceName);
                final String internalFileName = Util.pathJoin(BUNDLE_OPERATOR_RESOURCE_SECTION, resourceName);
                if (resourceFile != null) {
                    results.addCompilableArtifact(new AuxData.FileAux(internalFileName, resourceFile));
                } else {
                    try {
                        String aux = Util.readStream(new InputStreamReader(resourcesResolver.getResourceContents(resourceName))).toString();
                        results.addCompilableArtifact(new AuxData.StringAux(internalFileName, aux));
                    } catch (IOException ex) {
                        // A read failure is rethrown wrapped in a StreamBaseException.
                        throw new StreamBaseException(ex);
                    }
                }
            }
        }
    }
    
    /**
     * Copies resources registered through addRequiredResourcesToInclude, only when
     * INCLUDE_RESOURCES is set. Each pair holds a source file or folder and the archive folder it
     * goes into.
     */
    private void addRequiredResourcesCompilableArtifacts(AppGenResults results) {
        if (BitOps.isSet(this.bundleOptions, INCLUDE_RESOURCES)) {
            for (Pair<File, IPath> entry : this.requiredResourcesList) {
                if (this.ignoreList.contains(entry.first.getName())) {
                    continue;
                }
                
                // A single file is stored at the target folder made relative, followed by the file
                // name. For example, file a.xml with target /conf becomes conf/a.xml.
                if (entry.first.isFile()) {                   
                    results.addCompilableArtifact(new AuxData.FileAux(entry.second.makeRelative().append(entry.first.getName()).toString(), entry.first));
                } else if (entry.first.isDirectory()) {
                    // A folder contributes only its direct child files that are not ignored.
                    // Subfolders are not descended into.
                    File[] dirFiles = entry.first.listFiles();
                    for (File file : dirFiles) {
                        if (file.isFile() && !this.ignoreList.contains(file.getName())) {
                            results.addCompilableArtifact(new AuxData.FileAux(entry.second.makeRelative().append(file.getName()).toString(), file));
                        }
                    }
                }
            }
        }
    }

    /** Given a set of compilable blobs, create an .sbar. */
    public SBAR create(String name, AppGenResults results, File outputSBar, ProgressMonitorWithWarnings monitor) throws TypecheckException, AppGenerationException, CompilationException, StreamBaseException {
        // Compiles with the typecheck environment's class loader.
        return this.create(name, results, env.getTypecheckEnv().getClassLoader(), outputSBar, monitor);
    }

    /** Given a set of compilable blobs, create an .sbar, and compile with a specific loader. */
    public SBAR create(String name, AppGenResults results, ClassLoader loader, File outputSBar, ProgressMonitorWithWarnings monitor) throws TypecheckException, AppGenerationException, CompilationException, StreamBaseException {
        // Compiles the artifacts, then builds either an in-memory SBAR or an output jar. The
        // finally block cleans up the compilation results and closes the monitor on every path, so
        // nothing may use compResults after this method returns.
        CGCompilationResults compResults = null;
        try {
            Msg.debug("creating app: {0}", name);
            // Progress is counted in units of 100: compiling reports 80, and done() closes the
            // rest.
            monitor.beginTask("Creating SBAR", 100);
            monitor.subTask("Compiling");
            long beginCompile = System.currentTimeMillis();
            // INCLUDE_COMPILED_CLASSES picks whether everything is compiled or only source
            // artifacts.
            compResults = results.compile(loader, BitOps.isSet(bundleOptions, INCLUDE_COMPILED_CLASSES)? CompilationUnit.WhatToCompile.EVERYTHING : CompilationUnit.WhatToCompile.ONLY_SOURCE);
            long endCompile = System.currentTimeMillis();
            monitor.worked(80);
            monitor.subTask("Assembling classes");
            SBAR sbar;
            // Without an output file, the archive stays in memory. It is also written to the cache
            // directory when the environment enables caching.
            if (outputSBar == null) {
                sbar = compResults.createSBAR(name);
                // add SBAR to cache if one is configured.
                if (env.isStreamBaseArchiveCacheEnabled()) {
                    addToCache(name, compResults);
                }
            } else {
                // Read the current contents of the jarFile (a temporary file) into outputSBar.
                // Then additionally add the contents of the byte cache's jar index.
                try {
                    // Write the temporary jar file to disk.
                    File jar = compResults.createJar(null);
                    
                    // Each entry of the temporary jar is copied into the output file. The bin
                    // directory manager then adds its own entries through saveIntoJar before the
                    // output stream is closed.
                    try (JarFile jf = new JarFile(jar); JarOutputStream jarOut = new JarOutputStream(new BufferedOutputStream(new FileOutputStream(outputSBar)))) {
                        Enumeration<JarEntry> entries = jf.entries();
                        while (entries.hasMoreElements()) {
                            JarEntry e = entries.nextElement();
                            jarOut.putNextEntry(e);
                            InputStream inputStream = jf.getInputStream(e);
                            Util.drainStream(inputStream, jarOut);
                        }
                        BinDirManager.getManager().saveIntoJar(jarOut);
                        // The returned archive is backed by the output file and marked temporary
                        // for its class loader.
                        sbar = new FileSBAR(outputSBar, JarClassLoader.IsTemp.TEMPORARY);
                    }  
                } catch (IOException e) {
                    // Any I/O failure while writing the output is rethrown as a
                    // StreamBaseException that carries the original message.
                    throw new StreamBaseException(MessageFormat.format("Unable to create sbar file: {0}", e.getMessage()), e);
                }
            }
            
                    
            // Jar time covers building either the in-memory SBAR or the output file.
            long endJar = System.currentTimeMillis();
            if (profile) {
                Msg.notice("CompileTime: {0} jarTime: {1}", endCompile - beginCompile, endJar - endCompile);
            }
            return sbar;
        } finally {
            if (compResults != null) {
                compResults.cleanup();
            }
            monitor.done();
        }
    }

    /** Write the compiled archive into the configured SBAR cache directory. */
    private void addToCache(String containerName, CGCompilationResults compResults) {
        // Only called when caching is enabled, so the cache directory is expected to be present.
        // The file is named <container name>.sbar.
        assert env.getStreamBaseArchiveCacheDirectory().isPresent() : MessageFormat.format("SBAR cache not enabled for container {0} for {1}", containerName, this);
        Path sbarDirectory = env.getStreamBaseArchiveCacheDirectory().get();
        File cachedSbar = new File(sbarDirectory.toFile(), containerName + SBAR_EXTENSION);
        try {
            // A failure to write the cache file is logged at info level and not rethrown, so
            // archive creation still succeeds.
            compResults.createJar(cachedSbar);
        } catch (StreamBaseException e) {
            LOGGER.info("Unable to cache the StreamBase archive for container {} to the file {}: {}", containerName, cachedSbar.toString(), e.getMessage());
        }
    }

    /**
     * Shared empty result returned by getRequiredSBARGeneratorLibraries when the library jars
     * cannot be used.
     */
    public static final URL[] NO_URLS = new URL[0];

    /** returns an array of URLs to be used in a class loader to load both the SBAR generation libraries and
     * the compilation libraries.
     * @param sbhomeRoot The path to sbhome, as a {@link String}
     * @return An array of URLs.
     */
    public static URL[] getRequiredSBARGeneratorLibraries(String sbhomeRoot) {
        // Looks for sbclient.jar and sbserver.jar in the lib folder under the given root. If
        // either is unreadable, it warns and returns the empty array.
        String libDir = sbhomeRoot + File.separator + "lib";
        File clientLib = new File(libDir, "sbclient.jar");
        File compilerLib = new File(libDir, "sbserver.jar");
        if (!clientLib.canRead() || !compilerLib.canRead()) {
            Msg.warn("cannot read sbclient/sbcompiler jar files for sbargen library getter");
            return NO_URLS;
        }

        try {
            // On success the array holds exactly two URLs, client jar first.
            return new URL[]{ clientLib.toURI().toURL() , compilerLib.toURI().toURL() };
        } catch (MalformedURLException e) {
            assert false: "unable to toURL libraries: " + e;
            return NO_URLS;
        }
    }
    
    /** Create the {@link Type} for the module {@code module} in the app called {@code containerName}. */
    public static Type createClassName(String containerName, App module) {
        // The class name is "sb.", then the mangled container name, then the module's fully
        // qualified type name, with the result made Java-safe. For example, container "app" and
        // module "m.Main" yield roughly sb.<mangled app>.m.Main.
        String moduleName = module.getFullyQualifiedTypeName();
        String typeName = Util.makeJavaSafe(createPackageName(containerName) + "." + moduleName);
        return Type.forName(typeName);
    }
    
    /** Create the package name for a container name. */
    public static String createPackageName(String containerName) {
        // Container names pass through AppGenUtil.mangle, so any name can be used to form a
        // package.
        return "sb." + AppGenUtil.mangle(containerName);
    }
    
    /** Parse (and possibly generate code) for a module without using an app name parameter. */
    public App typecheck(RunnableText app, int typecheckOptions, ProgressMonitorWithWarnings compilerMonitor) throws StreamBaseException {
        // Uses the module's own text and file name.
        return typecheck(app.getText(), app.getFilename(), typecheckOptions, compilerMonitor);
    }

    /** Parse -- and possibly generate and compile -- a module. */
    public App typecheck(CharSequence sbapp, CharSequence filename, int typecheckOptions, ProgressMonitorWithWarnings compilerMonitor) throws StreamBaseException {
        long beginCreate = System.currentTimeMillis();
        // Always parses, using both parameter sets and the fixed flags 6. The options then decide
        // whether code is generated and compiled.
        App app = App.create(sbapp, filename, this.appParseContext, new ModuleParseContext(this.containerScopeParams, this.moduleScopeParams, 6), compilerMonitor);
        long endCreate = System.currentTimeMillis();
        if (profile) {
            Msg.notice("parse: {0}", endCreate - beginCreate);
        }
        // The generate bit (1) is set for APP_GENERATE (1) and APP_COMPILE (3), but not for
        // APP_PARSE (0).
        if ((typecheckOptions & TypecheckOptions.APP_GENERATE) == TypecheckOptions.APP_GENERATE) {
            try {
                // A random 10-character name passed through Type.unique gives each typecheck its
                // own generated class name.
                String appname = Util.randomString(10);
                Type randomname = Type.unique("Typecheck.App" + AppGenUtil.mangle(appname));
                long beginGenerate = System.currentTimeMillis();
                AppGenResults results = AppGenerator.generate(app, randomname, this.env.getTypecheckEnv(), 0);
                long endGenerate = System.currentTimeMillis();
                // Compiling needs both bits (3), so APP_GENERATE alone stops after generation and
                // APP_COMPILE goes on to compile.
                if ((typecheckOptions & TypecheckOptions.APP_COMPILE) == TypecheckOptions.APP_COMPILE) {
                    results.compile(this.env.getTypecheckEnv().getClassLoader(), CompilationUnit.WhatToCompile.EVERYTHING);
                    long endCompile = System.currentTimeMillis();
                    if (profile) {
                        Msg.notice("generate: {0} compile: {1}", endGenerate - beginGenerate, endCompile - endGenerate);
                    }
                } else {
                    if (profile) {
                        Msg.notice("generate: {0}", endGenerate - beginGenerate);
                    }
                }
            } catch (AppGenerationException e) {
                // Generation and compilation failures are both rewrapped as TypecheckException, so
                // callers see one failure type.
                throw new TypecheckException(e);
            } catch (CompilationException e) {
                throw new TypecheckException(e);
            }
            // Runs only after generation, to release generation state held by the App.
            app.reset(); // allow gc
        }
        
        return app;
    }

    /**
     * Generates code for an already parsed App under the given class name, passing addlFlags
     * through and logging the time when profiling is on.
     */
    public AppGenResults generate(App app, Type className, int addlFlags) throws StreamBaseException {
        long beginGenerate = System.currentTimeMillis();
        AppGenResults results = AppGenerator.generate(app, className, this.env.getTypecheckEnv(), addlFlags);
        long endGenerate = System.currentTimeMillis();
        if (profile) {
            Msg.notice("generate: {0}", endGenerate - beginGenerate);
        }
        return results;
    }
    
    /** Enable profile messages for the generation stages. */
    public void setProfile(boolean profile) {
        // Turns on timing notices for parse, generate, compile and jar steps.
        this.profile = profile;
    }
    
    /**
     * Command-line build. It creates the environment from the conf file when given, or a default
     * environment otherwise, and always builds with INCLUDE_COMPILED_CLASSES only. Deploy input is
     * handled the same way as in the three-argument create, and the result is written to sbarFile.
     */
    private static void sbargen(File confFile, List<String> moduleDirectories, RunnableText moduleText, File sbarFile, int appFlags, String appName, boolean intermediateStreamDequeue, boolean profile, Params containerScopeParams, Params moduleScopeParams, ProgressMonitorWithWarnings monitor) throws StreamBaseException, IOException {
        RuntimeEnv env;
        
        if (confFile != null) {
            env = new RuntimeEnv(new SBDConf(confFile), new TypecheckEnv());
        } else {
            env = new RuntimeEnv();
        }
        env.setIntermediateStreamDequeueEnabled(intermediateStreamDequeue);

        ModuleResolver resolver = getResolver(env, moduleDirectories);
        SBARGenerator sbarGen = new SBARGenerator(env, resolver, containerScopeParams, moduleScopeParams, INCLUDE_COMPILED_CLASSES);
        sbarGen.setProfile(profile);
        RuntimeConf runtimeConf = null;
        if (moduleText.isDeploy()) {
            runtimeConf = new DeployConf(moduleText.getText().toString(), env.getConfFile());
            moduleText = null; // no app code to go with this
        }
        sbarGen.create(appName, moduleText, runtimeConf, appFlags, sbarFile, monitor);
    }
    
    /**
     * Command-line typecheck. It sets up the environment, resolver and generator exactly as
     * sbargen does, but only typechecks the module with the given options.
     */
    private static void sbargenTypecheck(File confFile, List<String> moduleDirectories, RunnableText moduleText, int typecheckOptions, boolean intermediateStreamDequeue, boolean profile, Params containerScopeParams, Params moduleScopeParams, ProgressMonitorWithWarnings monitor) throws StreamBaseException, IOException {
        RuntimeEnv env;
        
        if (confFile != null) {
            env = new RuntimeEnv(new SBDConf(confFile), new TypecheckEnv());
        } else {
            env = new RuntimeEnv();
        }
        env.setIntermediateStreamDequeueEnabled(intermediateStreamDequeue);

        ModuleResolver resolver = getResolver(env, moduleDirectories);
        SBARGenerator sbarGen = new SBARGenerator(env, resolver, containerScopeParams, moduleScopeParams, INCLUDE_COMPILED_CLASSES);
        sbarGen.setProfile(profile);
        sbarGen.typecheck(moduleText, typecheckOptions, monitor);
    }
    
    /**
     * Modules are searched first through the conf file resolver over the given directories, then
     * through the resource path resolver.
     */
    private static ModuleResolver getResolver(RuntimeEnv env, List<String> moduleDirectories) throws StreamBaseException {
        assert env != null;
        ConfFileResolver confFileResolver = new ConfFileResolver(env.getConfFile(), moduleDirectories, null /* no dict */);
        ResourcePathResolver resourcePathResolver = new ResourcePathResolver();
        MultipleModuleResolver resolver = new MultipleModuleResolver(confFileResolver, resourcePathResolver);
        return resolver;
    }
    
    public static void main(String[] args) {
        // Only a nonzero code calls System.exit; a zero code lets main return normally.
        int exitCode = mainImpl(args);
        if(exitCode != 0){
            System.exit(exitCode);
        }
    }
    
    /** Run {@code sbargen}, the StreamBase Archive bundler,
     * returning the exit code instead of exiting.
     * @param args The arguments passed to SBARGenerator.main()
     * @return 0 on success, nonzero on failure.
     */
    public static int mainImpl(String[] args) {
        // Typecheck takes an optional value, so both "-t" and "-t compile" are accepted.
        final Option typecheckOption = new Option("t", "typecheck", true, null);
        typecheckOption.setOptionalArg(true);
        
        CLI g = new CLI("sbargen",
                        new Option("d", "debug", false, null),
                        CLI.newArgOption("f", "conf", "specifies a server configuration file to use during compilation"), 
                        CLI.newArgOption("m", "moduleSearch", "adds a directory to the module search path used during compilation, may be specified more than once")
                        .argName("directory"), 
                        CLI.newJVMJOption("Pass <jvm-option> directly to the JVM", "jvm-option"), 
                        CLI.newArgOption("n", "appName", null),
                        new Option("s", "systemApp", false, null),
                        typecheckOption,
                        new Option("p", "profile", false, null),
                        CLI.newArgOption("P", "parameter", "defines a module-scope parameter value, may be specified more than once"),
                        CLI.newArgOption("C", "containerScopeParameter", "defines a container-scope parameter value, may be specified more than once"),
                        new Option("y", "if-modified", false, "only rebuild the output if it is older than its dependencies"),
                        CLI.newArgOption("X", "exclude-pattern", "Exclude dependencies that match this regular expression. May be specified multiple times. If absent, the following default excludes will be used: .*\\.log, .*\\.bak, .*~, #.*#"),
                        new Option("q", "quiet", false, "don't emit compiler warnings"));
           
           // Sets the usage line and header text shown by the help options.
           g.newHelpOptions().commandLineSyntax("[OPTIONS] [.sbapp, .ssql or .sbdeploy file] <output.sbar>")
           .header("The module parameter, search path, and JVM options may be used to configuration options directly without a configuration file. An application is read from standard input if not specified as an argument.");

           File confFile = null;
           boolean intermediateStreamDequeue = false;
           List<String> moduleDirectories = new ArrayList<String>();
           String appName = null;
           // Default application flags, also used by create and typecheck. The -s option ORs in
           // more bits.
           int appFlags = 6;
           // The current directory is always searched first, and each -m directory is appended
           // after it.
           moduleDirectories.add(".");
           boolean typecheck = false;
           boolean ifModified = false;
           boolean quiet = false;
           int typecheckOptions = 0;
           boolean profile = false;
           Params moduleScopeParams = new Params();
           Params containerScopeParams = new Params();
           List<Pattern> rebuildExcludePatterns = new ArrayList<Pattern>();
           
           // Options are applied in the order the parser returns them. -f, -C and -P fail fast
           // with exit code 1.
           CommandLine cline = g.parseOptions(args);
           for (Option o : cline.getOptions()) {
               switch (o.getId()) {
               case 'X':
                   for (String excludeRegex : o.getValues()) {
                       // Any -X replaces the default exclude list entirely. A bad regex throws
                       // PatternSyntaxException, which is not caught here.
                       Pattern p = Pattern.compile(excludeRegex);
                       rebuildExcludePatterns.add(p);
                   }
                   break;
               case 'C':
                   for (String containerScopeParam : o.getValues()) {
                       try {
                           containerScopeParams.addParam(LocatedString.wrap(containerScopeParam));
                       } catch (StreamBaseException e) {
                           Msg.error(e.getMessage());
                           return 1;
                       }
                   }
                   break;
               case 'P':
                   for (String moduleScopeParam : o.getValues()) {
                       try {
                           moduleScopeParams.addParam(LocatedString.wrap(moduleScopeParam));
                       } catch (StreamBaseException e) {
                           Msg.error(e.getMessage());
                           return 1;
                       }
                   }
                   break;
               case 'd':
                   // The -d option enables intermediate stream dequeue in the environment.
                   intermediateStreamDequeue = true;
                   break;
               case 'f':
                   confFile = new File(o.getValue());
                   // The conf file must be readable when the option is parsed, before any other
                   // check runs.
                   if (!confFile.canRead()) {
                       Msg.error("Unable to read configuration file: {0}", confFile);
                       return 1;
                   } 
                   break;
               case 'm':
                   CLI.addOptionValues(moduleDirectories, o);
                   break;
               case 'n':
                   appName = o.getValue();
                   break;
               case 'p':
                   profile = true;
                   break;
               case 's':
                   appFlags |= 0xe;
                   break;
               case 't':
                   typecheck = true;
                   // The -t value chooses parse, generate or compile. An unknown value throws
                   // IllegalArgumentException.
                   typecheckOptions = parseTypecheckOptions(o.getValue());
                   break;
               // The version option prints the version line and exits successfully without
               // building.
               case 'v':
                   System.out.println(Version.INFO_LINE);
                   return 0;
               case 'y':
                   ifModified  =true;
                   break;
               case 'q':
                   quiet = true;
                   break;
               }
           }
           
           // Defaults apply only when no -X pattern was given.
           if (rebuildExcludePatterns.isEmpty()) {
               Util.addAll(rebuildExcludePatterns, DEFAULT_EXCLUDE_PATTERNS);
           }

           args = cline.getArgs();
           int remainingArgs = args.length;
           RunnableText moduleText = null;
           File sbarFile = null;
           ProgressMonitorWithWarnings monitor = null;
           
           try {
               // Typecheck mode expects exactly one positional argument, the application file.
               if (typecheck) {
                   if (remainingArgs == 1) {
                       String appFileArg = args[0];
                       File appFile = getApplicationFile(appFileArg);
                       if (appFile == null) {
                           return 1;
                       } else {
                           moduleText = new RunnableText(appFile);
                       }
                   } else {
                       g.showUsageDiagnostic();
                   }
               } else {
                   // One positional argument means the application is read from standard input and
                   // the argument is the output file. The app name then defaults to "app".
                   if (remainingArgs == 1) {
                       moduleText = new RunnableText(Util.readStream(new InputStreamReader(System.in)).toString(), "stdin");
                       // Empty input is rejected with exit code 1.
                       if (moduleText.getText().length() == 0) {
                           Msg.error("Standard input is empty");
                           return 1;
                       }
                       sbarFile = new File(args[0]);
                       
                       if (appName == null) {
                           appName = "app";
                       }
                   } else if (remainingArgs == 2) {
                       File appFile = getApplicationFile(args[0]);
                       if (appFile == null) {
                           return 1;
                       } else {
                           sbarFile = new File(args[1]);
                           
                           // With -y, the build is skipped and exits 0 when needsToBeRebuilt finds
                           // nothing newer than the output.
                           if (ifModified && !needsToBeRebuilt(sbarFile, confFile, appFile, rebuildExcludePatterns, moduleDirectories)) {
                               Msg.notice("sbar does not need to be rebuilt");
                               return 0;
                           }
                           
                           moduleText = new RunnableText(appFile);
                           if (appName == null) {
                               appName = appFile.getName();
                           }
                       }
               
                       // Refuses to overwrite the application with its own archive.
                       if (appFile.equals(sbarFile)) {
                           Msg.error("Application file and output sbar file are the same file: " + appFile);
                           return 1;
                       }
                   } else {
                       Msg.error("Incorrect number ({0}) of positional arguments.", remainingArgs);
                       g.showUsageDiagnostic();
                   }
                   
                   // Only an output file is checked; typecheck mode has none.
                   for (String suffix : App.STANDARD_APP_SUFFIXES) {
                       // The path is lowercased before the suffix check. For example, output
                       // "out.SBAPP" is compared as "out.sbapp".
                       if (sbarFile.getAbsolutePath().toLowerCase().endsWith(suffix)) {
                           Msg.error("Output file \"{0}\" ends with standard application suffix: {1}.  This is likely a mistake.", sbarFile.getAbsolutePath(), suffix);
                           return 1;
                       }
                   }
               }
               
               // Both modes use a monitor that collects warnings, so they can be printed
               // afterwards.
               monitor = ProgressMonitorWithWarnings.nullMonitorButWantsOne();
               if (typecheck) {
                   sbargenTypecheck(confFile, moduleDirectories, moduleText, typecheckOptions, intermediateStreamDequeue, profile, containerScopeParams, moduleScopeParams, monitor);
               } else {
                   sbargen(confFile, moduleDirectories, moduleText, sbarFile, appFlags, appName, intermediateStreamDequeue, profile, containerScopeParams, moduleScopeParams, monitor);
               }
               // Warnings are printed after success unless -q is given. On failure, they are
               // always printed before the error.
               if (!quiet) {
                   RuntimeUtil.printWarnings(monitor);
               }
           } catch (StreamBaseException e) {
               RuntimeUtil.printWarnings(monitor);
               Msg.error(ErrorFormatter.format(e));
               Msg.debug(e);
               return 1;
           } catch (IOException e) {
               RuntimeUtil.printWarnings(monitor);
               Msg.error(ErrorFormatter.format(e));
               Msg.debug(e);
               return 1;
           }
        return 0;
    }
    
    /**
     * Uses the name as a readable file when possible. Otherwise it looks the name up as a module
     * through the resource path resolver, and returns null after logging an error if that fails.
     */
    private static File getApplicationFile(String filename) {
        File application = new File(filename);
        
        if (application.canRead()) {
            return application;
        } else {
            MultipleModuleResolver resolver = new MultipleModuleResolver(new ResourcePathResolver());
            try {
                application = resolver.findModuleFile(filename);
            } catch (StreamBaseException e) {
                application = null;
                Msg.error("Unable to read SB application file: {0}: {1}", filename, e);
            }
            return application;
        }
    }
    
    /**
     * Assumes the params are valid (files exist, etc...)
     * @param sbarFile
     * @param confFile
     * @param appFile
     * @param rebuildExcludePatterns
     * @return true if the sbar is older than one of its dependencies
     */
    private static boolean needsToBeRebuilt(File sbarFile, File confFile, File appFile, List<Pattern> rebuildExcludePatterns, List<String> moduleDirectories) {
        // Rebuilds when there is no conf file, or when the conf file or application file is newer
        // than the output. The output's modification time is the only baseline.
        long sbarDate = sbarFile.lastModified();
        if (confFile == null || sbarDate < confFile.lastModified() || sbarDate < appFile.lastModified()) {
            Msg.debug(
                "sbar out of date because main app is more recent: {0}, conf is more recent {1}",
                sbarDate < appFile.lastModified(),
                confFile == null || sbarDate < confFile.lastModified()
            );
            return true;
        }
        
        try {
            // Any exception while reading the configuration or listing directories forces a
            // rebuild.
            SBDConf conf = new SBDConf(confFile);
            // The module search directories of the compilation (".", -m, then the conf's) are
            // the directories whose timestamps are checked below.
            ConfFileResolver resolver = new ConfFileResolver(conf, moduleDirectories, null);
            // Each search directory counts as changed if the directory itself is newer, or if any
            // non-excluded direct child file is newer. Subfolders are not descended into.
            List<File> dirs = resolver.getSearchDirectories();
            for (File f : dirs) {
                if (sbarDate < f.lastModified()) {
                    return true;
                }
                File[] kids = f.listFiles();
                if (kids != null) {
                    for (File c : kids) {
                        // For example, with output time 1000, a default-excluded x.log at time
                        // 2000 is ignored, while a module file at time 2000 triggers a rebuild.
                        if (considerForRebuild(c, rebuildExcludePatterns)) {
                            if (sbarDate < c.lastModified()) {
                                Msg.debug("sbar is out of date because {0} is more recent", c.getAbsoluteFile());
                                return true;                       
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            Msg.debug(e);
            return true;
        }

        return false;
    } // needsToBeRebuilt
    
    private static boolean considerForRebuild(File f, List<Pattern> rebuildExcludePatterns) {
        // Directories never trigger a rebuild by themselves here. A file is skipped when any
        // pattern matches its entire absolute path.
        if (f.isDirectory()) {
            return false;
        }
        String s = f.getAbsolutePath();
        for (Pattern p : rebuildExcludePatterns) {
            if (p.matcher(s).matches()) {
                return false;
            }            
        }
        return true;
    }

    public static int parseTypecheckOptions(String typecheckOptions) {
        // Case-insensitive mapping: "true" and "compile" give APP_COMPILE (3), "generate" gives 1,
        // and "false", "parse" or an empty value give 0.
        if (Util.isEmpty(typecheckOptions)) {
            return TypecheckOptions.APP_PARSE;
        } else if (typecheckOptions.equalsIgnoreCase("true")) {
            return TypecheckOptions.APP_COMPILE;
        } else if (typecheckOptions.equalsIgnoreCase("false")) {
            return TypecheckOptions.APP_PARSE;
        } else if (typecheckOptions.equalsIgnoreCase("parse")) {
            return TypecheckOptions.APP_PARSE;
        } else if (typecheckOptions.equalsIgnoreCase("generate")) {
            return TypecheckOptions.APP_GENERATE;
        } else if (typecheckOptions.equalsIgnoreCase("compile")) {
            return TypecheckOptions.APP_COMPILE;
        } else {
            throw new IllegalArgumentException("Unknown typecheck option: " + typecheckOptions);
        }
    }

    /**
     * Compiled archive that the final create returns, either in memory or backed by a jar file.
     * From it a Container can be created, runtime configuration and compilation info read, and
     * module and resource resolution obtained.
     */
    public interface SBAR extends CompilationUnit.Compilable { 
        /** Create a {@link Container} from this SBAR. */
        Container createContainer(ContainerManager manager, ContainerDescriptor cont, OperatorResourceResolver operatorResourceResolver) throws ContainerException;
        RuntimeConf getRuntimeConf(RuntimeConf conf) throws StreamBaseException;
        CompilationInfo getCompilationInfo() throws StreamBaseException;
        ModuleAndOperatorResourceResolver getResolver();
        boolean inMemory();
    }

    /**
     * Registers extra files or folders, each paired with its folder in the archive. They are
     * bundled during create only when INCLUDE_RESOURCES is set.
     */
    public void addRequiredResourcesToInclude(Collection<Pair<File, IPath>> requiredResources) {
        this.requiredResourcesList.addAll(requiredResources);
    }

    @Override
    public String toString() {
        // Shows the options, profiling flag, parse context and parameter sets. The parse context
        // shows as null after create has run.
        return "SBARGenerator [bundleOptions=" + bundleOptions + ", profile=" + profile + ", appParseContext=" + appParseContext + ", containerScopeParams=" + containerScopeParams
                + ", moduleScopeParams=" + moduleScopeParams + "]";
    }
}
