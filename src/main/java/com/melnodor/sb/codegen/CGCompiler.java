/*
 * Turns generated top-level class declarations into Java bytecode. One path writes them as source
 * files and runs javac or ecj into a binary directory, either inside this JVM through reflection
 * or as an external process. The other path compiles the syntax trees with Janino and keeps the
 * class bytes in memory or writes them as class files. generateBinaryClasses drives the flow: it
 * builds an OptimizationContext, chooses the path from the configured generation method, and
 * finishes with doneCompiling. InMemoryClassDefs holds in-memory results with their auxiliary
 * data, while static state (the first-source-dir flag, the cached tools loader and a semaphore on
 * external compiler processes) is shared by every call.
 */
package com.melnodor.sb.codegen;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.appgen.AppGenUtil;
import com.melnodor.sb.classloader.AuxData;
import com.melnodor.sb.classloader.JarClassLoader;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.structure.FieldDecl;
import com.melnodor.sb.codegen.cg.structure.MainClassDecl;
import com.melnodor.sb.codegen.cg.structure.MethodDecl;
import com.melnodor.sb.codegen.cg.structure.TopClassDecl;
import com.melnodor.sb.runtime.CompilationInfo;
import com.melnodor.sb.runtime.CompilerProperties;
import com.melnodor.sb.runtime.DelegateClassLoader;
import com.melnodor.sb.runtime.RuntimeUtil;
import com.melnodor.sb.util.BufferOutputStream;
import com.melnodor.sb.util.ProcessReader;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.util.internal.InternalProperties;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

import org.codehaus.commons.compiler.CompileException;
import org.codehaus.janino.Java;
import org.codehaus.janino.Unparser;
import org.codehaus.janino.util.ClassFile;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * There are two compilation modes: in memory classes and disk classes. Those
 * are controlled by the code generation properties KEEP_SOURCES and KEEP_CLASSES.
 */
public class CGCompiler {
    /**
     * Used both as the key of the manifest in the aux data map and as its entry path in a jar;
     * writeToJar and getCompilationInfo look it up under this exact name.
     */
    public static final String MANIFEST_PATH = "META-INF/MANIFEST.MF";

    /**
     * Bounds for the 'Xmx' of javac when no explicit value is configured
     */
    private static final long MINIMUM_JAVAC_MX = 256 * 1024 * 1024;
    /**
     * The 4L makes this a long product: 4 * 1024^3 = 4294967296 exceeds Integer.MAX_VALUE, while
     * the 256 MiB minimum (268435456) still fits in int arithmetic.
     */
    private static final long MAXIMUM_JAVAC_MX = 4L * 1024 * 1024 * 1024;

    /** set this to be 'Xms' of javac */
    private static final long JAVAC_MS = 64 * 1024 * 1024;

    /** set this to be 'Xss' of javac */
    private static final long JAVAC_STACK_SIZE = 5 * 1024 * 1024;

    /**
     * Without a configured value, the heap ceiling is this JVM's max memory clamped into [256 MiB,
     * 4 GiB]; e.g. a 1 GiB max heap gives max(268435456, min(4294967296, 1073741824)) =
     * 1073741824, and a 128 MiB heap is raised to 268435456.
     */
    private static List<String> getJavacMemoryOptions() {
        // A configured MAXIMUM_JAVAC_MX string is used as given, with no clamping.
        String mx = CompilerProperties.getInstance().CODEGEN.MAXIMUM_JAVAC_MX == null ?
                String.valueOf(Math.max(MINIMUM_JAVAC_MX, Math.min(MAXIMUM_JAVAC_MX, Runtime.getRuntime().maxMemory()))) :
                CompilerProperties.getInstance().CODEGEN.MAXIMUM_JAVAC_MX;

        // The -J prefix hands each option to the JVM that runs javac; values are plain byte
        // counts, e.g. -J-Xms67108864 and -J-Xss5242880.
        return Arrays.asList("-J-Xms" + JAVAC_MS, "-J-Xmx" + mx, "-J-Xss" + JAVAC_STACK_SIZE);
    }


    /**
     * Becomes true on the first getSrcDir call in this JVM, so only that first call may clean a
     * configured source directory.
     */
    private static final AtomicBoolean IS_COMPILED_YET = new AtomicBoolean(false);
    /**
     * Filled lazily by getToolsClassLoader and reused for every later reflective lookup of
     * compiler and jar tool classes.
     */
    private static ClassLoader toolsLoader;

    private static final Logger _LOGGER = LoggerFactory.getLogger(CGCompiler.class);

    /** java compilation can be resource hungry - limit the number of
     * JVMs which may be compiling at a time 
     */
    private static final Semaphore JAVAC_SEMAPHORE = new Semaphore(Runtime.getRuntime().availableProcessors());

    /**
     * Generate the class files. Depending upon the compiler configuration the
     * result classes may be stored in a directory or kept as bytes in
     * memory.
     * 
     * NOTE: This method has side effects - clearTopClassDecls is called.
     * 
     * @param compUnit the compilation unit
     * @param parentLoader the parent loader.
     * @param relativeSrcDir source directory, relative to the configured or temporary base
     * @param relativeBinDir binary directory, relative to the configured or temporary base
     * @return the in memory class definitions, or null if the classes were written to disk
     * @throws CompilationException 
     * @throws IOException
     * @throws FileNotFoundException
     * @throws CompileException
     * @throws MalformedURLException
     */
    static InMemoryClassDefs generateBinaryClasses(CompilationUnit compUnit, ClassLoader parentLoader,
            String relativeSrcDir, String relativeBinDir)
            throws CompileException, IOException, FileNotFoundException, CompilationException, MalformedURLException {

        // This is the compilation unit's own list; the bytecode path clears it after use, which
        // the assert there relies on.
        List<TopClassDecl> classes = compUnit.getTopClassDecls();

        File srcDir = null;
        OptimizationContext opCtxt;
        // With no classes the context gets the empty package and startCompiling is skipped, yet
        // doneCompiling is still called on each normal exit below.
        if (classes.isEmpty()) {
            // no generated classes
            opCtxt = new OptimizationContext("");
        } else {
            // The package of the first class is taken as the package for the whole optimization
            // context.
            opCtxt = new OptimizationContext(classes.get(0).getType().getPackage());
            opCtxt.startCompiling(classes);
        }

        _LOGGER.trace("compilation method: " + CompilerProperties.getInstance().CODEGEN.GENERATION_METHOD);

        switch (CompilerProperties.getInstance().CODEGEN.GENERATION_METHOD) {
            case javac:
            case ecj: {

                List<File> javaOutputFiles = new ArrayList<File>();
                List<File> classesToBeCompiled = new ArrayList<File>();
                // The first call in this JVM may wipe the configured source directory, so it comes
                // before any source file is written.
                srcDir = getSrcDir(relativeSrcDir);
                // only the aggregating class is passed to the compiler; it references
                // every generated class, whose sources are found via the classpath.
                classesToBeCompiled.add(processClasses4Javac(classes, srcDir, opCtxt, javaOutputFiles));

                // These units are added to the context while processClasses4Javac builds each
                // class's unit, so this loop must run after that call to write them all out.
                for (Java.CompilationUnit cu : opCtxt.getCompUnits()) {
                    javaOutputFiles.add(createJavaFile(srcDir, cu));
                }

                // Resolved only once every compilation unit has been created, since each creation
                // may register new type promises.
                opCtxt.forceAllTypePromises();

                // Throws CompilationException on a nonzero exit, so the source cleanup and
                // doneCompiling below are reached only after a successful compile.
                compileSrcWithJavac(parentLoader, srcDir, getBinDir(relativeBinDir), classesToBeCompiled);

                if (!CompilerProperties.getInstance().CODEGEN.KEEP_SOURCES) {
                    // With no configured source directory, srcDir is a temporary directory and is
                    // removed whole; with one, only the files listed in this run are deleted and
                    // other content stays.
                    if (Util.isEmpty(CompilerProperties.getInstance().CODEGEN.SRC_DIR)) {
                        Util.deleteDir(srcDir);
                    } else {
                        for (File file : javaOutputFiles) {
                            file.delete();
                        }
                    }
                }

                opCtxt.doneCompiling();
                // Null tells the caller that the classes are in the binary directory rather than
                // in memory.
                return null;
            }
            case bytecode: {
                List<Java.CompilationUnit> compUnits = new ArrayList<Java.CompilationUnit>();
                for (TopClassDecl decl : classes) {
                    // Creating a unit can register extra helper units in the context, which are
                    // collected after the loop.
                    Java.CompilationUnit cu = decl.createCompilationUnit(opCtxt);
                    compUnits.add(cu);
                }
                compUnits.addAll(opCtxt.getCompUnits());

                opCtxt.forceAllTypePromises();

                assert (classes == compUnit.getTopClassDecls());
                // The declarations are released once they exist as syntax trees; the assert checks
                // that the list was not replaced while they were being converted.
                compUnit.clearTopClassDecls();

                // Janino compiles the syntax trees directly, so source files are written only when
                // they are to be kept for inspection.
                if (CompilerProperties.getInstance().CODEGEN.KEEP_SOURCES) {
                    srcDir = getSrcDir(relativeSrcDir);
                    for (Java.CompilationUnit cu : compUnits) {
                        createJavaFile(srcDir, cu);
                    }
                }

                JaninoCompiler jc = new JaninoCompiler(compUnits, parentLoader);
                jc.compile();

                List<ClassFile> results = jc.getCompilationResults();

                // Without KEEP_CLASSES nothing is written to disk: each class file becomes a
                // name-to-bytes entry, and a duplicate name replaces the earlier bytes.
                if (!CompilerProperties.getInstance().CODEGEN.KEEP_CLASSES) {
                    InMemoryClassDefs classDefs = new InMemoryClassDefs();
                    for (ClassFile cf : results) {
                        classDefs.addClass(cf.getThisClassName(), cf.toByteArray());
                    }
                    opCtxt.doneCompiling();
                    return classDefs;
                }

                File binDir = getBinDir(relativeBinDir);
                for (ClassFile cf : results) {
                    // CGUtil.classNameToPath turns the class name into a path relative to binDir
                    // ending in ".class", and the parent directories are created first.
                    File classFile = new File(binDir, CGUtil.classNameToPath(cf.getThisClassName(), ".class"));
                    Util.mkdirs(classFile.getParentFile());

                    try (OutputStream os = new BufferedOutputStream(new FileOutputStream(classFile))) {
                        cf.store(os);
                    }
                }

                opCtxt.doneCompiling();
                return null;
            }
            // Any generation method other than javac, ecj or bytecode is rejected.
            default:
                throw new RuntimeException(
                        MessageFormat.format("Unsupported generation method: {0}",
                                CompilerProperties.getInstance().CODEGEN.GENERATION_METHOD));
        }
    }

    /**
     * Writes a java source file for each generated class, plus one extra class
     * whose methods reference every generated class.
     * 
     * @param classes the generated classes
     * @param srcDir the source directory
     * @param opCtxt the optimization context
     * @param javaOutputFiles receives the written java files of the generated classes
     * @return the java file of the referencing class
     * @throws IOException
     * @throws CompileException
     */
    private static File processClasses4Javac(List<TopClassDecl> classes, File srcDir, OptimizationContext opCtxt,
            List<File> javaOutputFiles) throws IOException, CompileException {
        // Caps how many class references go into one generated method, so that no single method
        // grows too large for the compiler.
        int maximumClassesPerMethod = 5000;

        // The aggregating class lives in the sb.javac package; its name is made unique by
        // AppGenUtil.mangleUnique.
        String className = "sb.javac." + AppGenUtil.mangleUnique("AllClasses");
        String methodName = "allClasses";

        MainClassDecl allClassesDecl = new MainClassDecl(Type.forName(className), 2);

        MethodDecl method = new MethodDecl(methodName, 2, void.class);
        allClassesDecl.add(method);

        // The single field clazz is assigned each class literal in turn; those assignments are
        // what make every generated class referenced from the aggregator.
        FieldDecl classDecl = new FieldDecl(Class.class, "clazz", 2);
        allClassesDecl.add(classDecl);

        // split the class references over several methods to keep each method small enough
        int classCount = 0;
        int methodCount = 0;

        for (TopClassDecl decl : classes) {
            File javaOutputFile = createJavaFile(srcDir, decl.createCompilationUnit(opCtxt));
            assert (!javaOutputFiles.contains(javaOutputFile)) : "Duplicate java file " + javaOutputFile;
            javaOutputFiles.add(javaOutputFile);
            // Adds the statement clazz = X.class for this class to the method that is currently
            // being filled.
            method.add(classDecl.assign(decl.getType().toClassExpr()));

            // The post-increment compares the count from before this class, so a new method starts
            // after 5002 classes: 12000 classes fill allClasses and allClasses1 with 5002 each and
            // allClasses2 with 1996, and exactly 5002 classes leave an empty allClasses1.
            if (classCount++ > maximumClassesPerMethod) {
                methodCount++;
                method = new MethodDecl(methodName + methodCount, 2, void.class);
                allClassesDecl.add(method);
                classCount = 0;
            }
        }

        // Written last so that every split method is complete; this file is returned to the caller
        // instead of being added to javaOutputFiles.
        return createJavaFile(srcDir, allClassesDecl.createCompilationUnit(opCtxt));
    }

    /**
     * The file path comes from the unit's optionalFileName relative to srcDir; with
     * COMMENT_STATEMENTS the LocatedUnparseVisitor is used instead of the plain Unparser.
     */
    private static File createJavaFile(File srcDir, Java.CompilationUnit cu) throws IOException {
        File output = new File(srcDir, cu.optionalFileName);
        Util.mkdirs(output.getParentFile());

        // try-with-resources closes the writer, which flushes the unparsed source before the file
        // is handed to the compiler.
        try (FileWriter fw = new FileWriter(output)) {
            Unparser uv;
            if (CompilerProperties.getInstance().CODEGEN.COMMENT_STATEMENTS) {
                uv = new LocatedUnparseVisitor(fw);
            } else {
                uv = new Unparser(fw);
            }

            uv.unparseCompilationUnit(cu);
        }

        return output;
    }

    /**
     * Keeps compiler results in memory
     */
    public static class InMemoryClassDefs {
        /**
         * Keys are dotted class names; they become jar or directory paths by replacing '.' with
         * '/' and appending ".class".
         */
        private final Map<String, byte[]> classMap = new HashMap<String, byte[]>();
        /**
         * Stays null until setAuxContent is called; getAuxContent and writeToJar allow null, but
         * getCompilationInfo, saveToDir and getAuxContents expect it to be set.
         */
        private Map<String, AuxData> auxData = null;

        void addClass(String name, byte[] classBytes) {
            classMap.put(name, classBytes);
        }

        /**
         * Keeps the given map itself, so later changes to that map are seen here.
         */
        public void setAuxContent(Map<String, AuxData> auxContent) {
            this.auxData = auxContent;
        }

        /**
         * Returns null when there is no aux data or no entry for the key; an IOException while
         * opening the content is wrapped in StreamBaseException.
         */
        public InputStream getAuxContent(String key) throws StreamBaseException {
            if (auxData == null || !auxData.containsKey(key)) {
                return null;
            }
            try {
                return auxData.get(key).getContentStream();
            } catch (IOException e) {
                throw new StreamBaseException(e);
            }
        }

        /**
         * Each call builds a new loader over the same class and aux maps.
         */
        public JarClassLoader newClassLoader(ClassLoader parentLoader) {
            JarClassLoader loader = new JarClassLoader(parentLoader, "Code Generation Class Loader");
            loader.addToClassPath(classMap, auxData);
            return loader;
        }

        public CompilationInfo getCompilationInfo() {
            try {
                // Reads the manifest from the aux data and labels the resulting compilation info
                // "(in memory)"; read failures become RuntimeException.
                Manifest man = new Manifest(auxData.get(CGCompiler.MANIFEST_PATH).getContentStream());
                return new CompilationInfo(man, "(in memory)");
            } catch (IOException e) {
                throw new RuntimeException("Internal error: Manifest missing from compiled classes", e);
            } catch (StreamBaseException ex) {
                throw new RuntimeException("Internal error: Manifest missing from compiled classes", ex);
            }
        }

        /**
         * Closing the JarOutputStream at the end of the try block is what finishes the jar file.
         */
        public void createJar(File outputJar) throws StreamBaseException, IOException {
            try (JarOutputStream jarOut = new JarOutputStream(new BufferedOutputStream(new FileOutputStream(outputJar)))) {
                writeToJar(jarOut);
            }
        }

        /**
         * Aux entries are written first, using their keys as paths relative to dir, then each
         * class file under its package path.
         */
        public void saveToDir(File dir) throws IOException {
            for (Map.Entry<String, AuxData> entry : auxData.entrySet()) {
                InputStream in = entry.getValue().getContentStream();
                File out = new File(dir, entry.getKey());
                Util.mkdirs(out.getParentFile());
                Util.drainStream(in, out);
            }
            for (Map.Entry<String, byte[]> entry : classMap.entrySet()) {
                String path = entry.getKey().replace('.', '/') + ".class";
                File out = new File(dir, path);
                Util.mkdirs(out.getParentFile());
                Util.writeFile(entry.getValue(), out);
            }
        }

        /**
         * The manifest goes first because JarInputStream only finds META-INF/MANIFEST.MF when it
         * is among the first entries of the archive.
         */
        public void writeToJar(JarOutputStream jarOut) throws StreamBaseException, IOException {
            if (auxData != null) {
                if (auxData.containsKey(MANIFEST_PATH)) {
                    // write manifest file first
                    writeStreamToJar(jarOut, MANIFEST_PATH, auxData.get(MANIFEST_PATH).getContentStream());
                }

                // Names ending in '/' create directory entries; these three are added only when
                // aux data exists, while class files are written in every case.
                jarOut.putNextEntry(new ZipEntry("modules/"));
                jarOut.putNextEntry(new ZipEntry("resources/"));
                jarOut.putNextEntry(new ZipEntry("java-resources/"));

                for (Map.Entry<String, AuxData> entry : auxData.entrySet()) {
                    // the manifest has already been written
                    if (!MANIFEST_PATH.equals(entry.getKey())) {
                        writeStreamToJar(jarOut, entry.getKey(), entry.getValue().getContentStream());
                    }
                }
            }

            for (Map.Entry<String, byte[]> entry : classMap.entrySet()) {
                String path = entry.getKey().replace('.', '/') + ".class";
                writeJarBytes(jarOut, path, entry.getValue());
            }
        }

        /**
         * The size is set before putNextEntry so that the entry header records the uncompressed
         * length; the entry stays open until the next putNextEntry or close.
         */
        private void writeJarBytes(JarOutputStream jarOut, String path, byte[] b) throws IOException {
            ZipEntry ze = new ZipEntry(path);
            ze.setSize(b.length);
            jarOut.putNextEntry(ze);
            jarOut.write(b);
        }

        private void writeStreamToJar(JarOutputStream jarOut, String path, InputStream stream) throws IOException {
            ZipEntry ze = new ZipEntry(path);
            jarOut.putNextEntry(ze);
            RuntimeUtil.ioStreamCopy(stream, jarOut);
        }

        /**
         * Selection is by prefix on the entry path: "resources/" matches "resources/a.txt". With
         * removeFoundAuxContent the matching entries are taken out of this object's aux map
         * through the iterator.
         */
        public Map<String, AuxData> getAuxContents(boolean removeFoundAuxContent, String... pathWhiteList) {
            Map<String, AuxData> auxForPath = new HashMap<String, AuxData>();
            Iterator<Map.Entry<String, AuxData>> iter = auxData.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<String, AuxData> entry = iter.next();
                for (String whiteListEntry : pathWhiteList) {
                    if (entry.getKey().startsWith(whiteListEntry)) {
                        auxForPath.put(entry.getKey(), entry.getValue());
                        if (removeFoundAuxContent) {
                            iter.remove();
                        }
                    }
                }
            }
            return auxForPath;
        }

        /**
         * Matching is a plain string prefix on the dotted name, so "com.x" selects both
         * "com.x.Foo" and "com.xy.Bar"; with removeFoundClasses the matches are moved out of
         * classMap.
         */
        public Map<String, byte[]> getClasses(boolean removeFoundClasses, String... packageWhiteList) {
            Map<String, byte[]> classesForPackage = new HashMap<String, byte[]>();
            Iterator<Map.Entry<String, byte[]>> iter = classMap.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<String, byte[]> entry = iter.next();
                for (String whiteListEntry : packageWhiteList) {
                    if (entry.getKey().startsWith(whiteListEntry)) {
                        classesForPackage.put(entry.getKey(), entry.getValue());
                        if (removeFoundClasses) {
                            iter.remove();
                        }
                    }
                }
            }
            return classesForPackage;
        }
    }

    /**
     * Compiles the given source files either inside this JVM by reflection or as a child process,
     * and turns a nonzero result into CompilationException carrying the compiler output.
     */
    private static void compileSrcWithJavac(ClassLoader parentLoader, File srcDir, File binDir, List<File> javaOutputFiles)
            throws IOException, CompilationException, MalformedURLException {
        ProcessReader process = null;
        try {
            // These arguments contain the full classpath; the variant built with false is used
            // only in log messages.
            List<String> javacArgs = buildJavaCommand(parentLoader, srcDir, binDir, javaOutputFiles, true);

            final long startTime = System.currentTimeMillis();
            int ret = -1;
            String output = null;
            // In process, the argument list has neither the compiler executable nor the -J memory
            // options, since buildJavaCommand adds them only for an external process.
            if (CompilerProperties.getInstance().CODEGEN.COMPILE_IN_PROCESS) {
                try (StringWriter writer = new StringWriter(); PrintWriter printWriter = new PrintWriter(writer);) {
                    Object javacArgsObj = javacArgs.toArray(new String[javacArgs.size()]);
                    switch (CompilerProperties.getInstance().CODEGEN.GENERATION_METHOD) {
                        case javac: {
                            _LOGGER.trace("Running in-process javac: {}", CGUtil.join(" ", javacArgs));
                            Class<?> javacClass = null;
                            try {
                                // The default class loader is tried first; only when javac is not
                                // found there is the tools class loader used.
                                javacClass = Class.forName("com.sun.tools.javac.Main");
                            } catch (ClassNotFoundException e) {
                                // not on the default classpath; try the tools class loader below.
                            }

                            if (javacClass == null) {
                                javacClass = Class.forName("com.sun.tools.javac.Main", true, getToolsClassLoader());
                            }

                            // java.lang.Compiler.compileClass is only a hint to the JVM to compile
                            // the class, which the JVM may ignore.
                            Compiler.compileClass(javacClass);
                            Method javacMethod = javacClass.getMethod("compile", String[].class, PrintWriter.class);
                            // compile is static, so the receiver is null; it returns javac's
                            // integer exit code.
                            ret = ((Integer) javacMethod.invoke(null, javacArgsObj, printWriter)).intValue();
                            break;
                        }
                        case ecj: {
                            _LOGGER.trace("Running in-process ecj: {}", CGUtil.join(" ", javacArgs));
                            Class<?> ecjClass = Class.forName("org.eclipse.jdt.internal.compiler.batch.Main",
                                    true, getToolsClassLoader());
                            Class<?> compilationProgressClass = Class.forName(
                                    "org.eclipse.jdt.core.compiler.CompilationProgress", true, getToolsClassLoader());
                            Method ecjMethod = ecjClass.getMethod("compile", String[].class, PrintWriter.class,
                                    PrintWriter.class, compilationProgressClass);
                            // ecj reports success as a boolean, mapped to exit code 0 or 1; one
                            // writer collects both its standard and error output, and no progress
                            // monitor is passed.
                            ret = ((Boolean) ecjMethod.invoke(null, javacArgsObj, printWriter, printWriter, null)).booleanValue() ? 0
                                    : 1;
                            break;
                        }
                        default:
                            throw new RuntimeException(MessageFormat.format("Unsupported generation method: {0}",
                                    CompilerProperties.getInstance().CODEGEN.GENERATION_METHOD));
                    }

                    output = writer.toString();
                } catch (ClassNotFoundException e) {
                    throw new CompilationException("Unable to find Java compiler class", e);
                } catch (NoSuchMethodException e) {
                    throw new CompilationException("Unable to find Java compiler method", e);
                } catch (IllegalAccessException e) {
                    throw new CompilationException("Unable to invoke Java compiler", e);
                } catch (InvocationTargetException e) {
                    throw new CompilationException("Exception while invoking Java compiler", e);
                }
            } else {
                try {
                    try {
                        // Only external compiler processes take a permit; there are as many
                        // permits as available processors, so with 8 processors a ninth concurrent
                        // compile waits.
                        JAVAC_SEMAPHORE.acquire();
                    } catch (InterruptedException e) {
                        throw new IllegalStateException(e);
                    }
                    _LOGGER.trace("Executing javac command: {}", CGUtil.join(" ", javacArgs));
                    try {
                        process = new ProcessReader(Runtime.getRuntime().exec(javacArgs.toArray(new String[0])));
                    } catch (Exception e) {
                        // The failing command is logged with the classpath replaced by "<omitted>"
                        // to keep the message short.
                        _LOGGER.error("{}:{}",
                                CGUtil.join(" ", buildJavaCommand(parentLoader, srcDir, binDir, javaOutputFiles, false)),
                                e.getLocalizedMessage());
                        throw new CompilationException(e);
                    }

                    try {
                        process.waitFor();
                    } catch (InterruptedException e) {
                        throw new IOException("Interruption while waiting for Java compiler");
                    }

                    // Standard error comes first in the collected output, followed by standard
                    // output.
                    output = process.getStdErr().toString() + process.getStdOut();
                    ret = process.exitValue();
                } finally {
                    JAVAC_SEMAPHORE.release();
                }
            }

            _LOGGER.trace("javac ran in {} ms.  Exit code {}.  Output: {}.", System.currentTimeMillis() - startTime, ret,
                    (output.length() == 0) ? "(none)" : output);

            // A failure without output gets its own message; otherwise the command and output are
            // logged as errors unless debug logging is enabled, and are then thrown with the
            // exception.
            if (ret != 0) {
                if (output.length() == 0) {
                    throw new CompilationException("javac failed but provided no output");
                } else {
                    if (!_LOGGER.isDebugEnabled()) {
                        _LOGGER.error("javac problem: {}",
                                CGUtil.join(" ", buildJavaCommand(parentLoader, srcDir, binDir, javaOutputFiles, false)));
                        _LOGGER.error(output);
                    }
                    throw new CompilationException("compilation errors", output.toString());
                }
            }
        } finally {
            // The child process is destroyed on every exit path, including compile failures.
            if (process != null) {
                process.destroy();
            }
        }
    }

    /**
     * For an external compiler the result is ordered as: executable, -J-Xms, -J-Xmx, -J-Xss, debug
     * flag, -d binDir, -Xlint:deprecation, configured extra arguments, -classpath with its value,
     * then each source file's canonical path.
     */
    private static List<String> buildJavaCommand(ClassLoader parentLoader, File srcDir, File binDir, List<File> javaOutputFiles,
            boolean includeClassPath) throws IOException, CompilationException {
        List<String> javacCommand = new ArrayList<String>();
        javacCommand.add(CompilerProperties.getInstance().CODEGEN.COMPILE_DEBUG_FLAG);
        javacCommand.add("-d");
        javacCommand.add(binDir.getCanonicalPath());

        // report details of deprecated API usage
        javacCommand.add("-Xlint:deprecation");

        // additional configured compiler arguments
        if (CompilerProperties.getInstance().CODEGEN.JAVAC_ARGS != null) {
            // JAVAC_ARGS is split on single spaces, so an argument cannot contain a space, and two
            // spaces in a row produce an empty argument.
            javacCommand.addAll(Arrays.asList(CompilerProperties.getInstance().CODEGEN.JAVAC_ARGS.split(" ")));
        }

        // The classpath starts from the system class path, adds every entry found along the parent
        // loader chain, and ends with srcDir so that javac can locate the generated sources.
        String classPath = CGCompiler.addLoaderClassPath(parentLoader, InternalProperties.System.CLASS_PATH);
        classPath = CGCompiler.addPath(classPath, srcDir.getPath());
        javacCommand.add("-classpath");
        if (includeClassPath) {
            javacCommand.add(classPath);
        } else {
            javacCommand.add("<omitted>");
        }

        for (File javaOutputFile : javaOutputFiles) {
            javacCommand.add(javaOutputFile.getCanonicalPath());
        }

        if (!CompilerProperties.getInstance().CODEGEN.COMPILE_IN_PROCESS) {
            String javacCmd;
            try {
                javacCmd = Util.getJavacCmd();
            } catch (StreamBaseException e) {
                throw new CompilationException(e);
            }
            javacCommand.add(0, javacCmd);
        }

        // Memory options are inserted at index 1. For an external compiler the executable is at 0
        // and must be added first, so that the -J options follow it directly. In process, they are
        // not passed, since the compiler runs in this JVM.
        if (!CompilerProperties.getInstance().CODEGEN.COMPILE_IN_PROCESS) {
            javacCommand.addAll(1, getJavacMemoryOptions());
        }
        return javacCommand;
    }

    /**
     * Go through the aux data and write out to the specified directory.
     * 
     * @param aux the aux data, may be null
     * @param dir the output directory
     * @param what unless EVERYTHING, only entries that are not compiled are written
     * @throws IOException
     * @throws StreamBaseException
     */
    static void generateAuxFiles(Map<String, AuxData> aux, File dir, CompilationUnit.WhatToCompile what) throws IOException, StreamBaseException {
        // A null or empty map writes nothing. EVERYTHING writes every entry, and any other value
        // writes only entries of type NOT_COMPILED, each under its key as a path relative to dir.
        if (aux == null || aux.keySet().isEmpty()) {
            return;
        }
        for (String entry : aux.keySet()) {
            AuxData data = aux.get(entry);
            if (what == CompilationUnit.WhatToCompile.EVERYTHING || data.getType() == AuxData.AuxType.NOT_COMPILED) {
                File output = new File(dir, entry);
                Util.mkdirs(output.getParentFile());

                try (FileOutputStream out = new FileOutputStream(output)) {
                    RuntimeUtil.ioStreamCopy(data.getContentStream(), out);
                }
            }
        }
    }

    /**
     * The binary directory is never cleaned here.
     */
    static File getBinDir(String relativeBinDir) throws CompilationException, IOException {
        return getDir(relativeBinDir, CompilerProperties.getInstance().CODEGEN.BIN_DIR, false);
    }

    /**
     * Double-checked on the flag: the first caller gets clean=true and sets the flag, and every
     * later caller gets clean=false.
     */
    private static File getSrcDir(String relativeSrcDir) throws CompilationException, IOException {
        if (!IS_COMPILED_YET.get()) {
            synchronized (IS_COMPILED_YET) {
                if (!IS_COMPILED_YET.get()) {
                    File res = getDir(relativeSrcDir, CompilerProperties.getInstance().CODEGEN.SRC_DIR, !IS_COMPILED_YET.get());
                    IS_COMPILED_YET.set(true);
                    return res;
                }
            }
            // Reached only when another thread set the flag between the unsynchronized check and
            // taking the lock.
            assert IS_COMPILED_YET.get();
        }
        return getDir(relativeSrcDir, CompilerProperties.getInstance().CODEGEN.SRC_DIR, !IS_COMPILED_YET.get());
    }

    /**
     * Without an override, a new temporary directory comes from CGUtil on each call; in both cases
     * relative is appended to the base and the result is created.
     */
    private static File getDir(String relative, String override, boolean clean) throws IOException, CompilationException {
        File resDir;

        if (override == null) {
            resDir = CGUtil.createTempDirectory();
        } else {
            resDir = new File(override);
            Util.mkdirs(resDir);
        }

        resDir = new File(resDir.getAbsolutePath(), relative);
        Util.mkdirs(resDir);

        // Cleaning needs all three: the first call, FRESH_SRC_DIR, and a configured directory, so
        // a temporary directory is never cleaned. The filter accepts every path except the
        // directory itself and any path containing ".svn", e.g. it excludes
        // "/gen/src/.svn/entries".
        if (clean && CompilerProperties.getInstance().CODEGEN.FRESH_SRC_DIR && override != null) {
            final File dirCanon = resDir.getCanonicalFile();
            Util.removeAll(dirCanon, new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    return !pathname.equals(dirCanon) && pathname.getPath().indexOf(".svn") < 0;
                }
            });
        }

        return resDir;
    }

    /**
     * Walks from parentLoader up through its parents and appends the files of each URLClassLoader,
     * the jars of each JarClassLoader and, recursively, the chains of a DelegateClassLoader's
     * loaders; addPath skips entries that are already present.
     */
    static String addLoaderClassPath(ClassLoader parentLoader, String classPath) {
        if (parentLoader != null) {
            ClassLoader loader = parentLoader;
            while (loader != null) {
                if (loader instanceof URLClassLoader) {
                    URL[] urls = ((URLClassLoader) loader).getURLs();
                    for (int i = 0; i < urls.length; i++) {
                        try {
                            // new File(URI) throws IllegalArgumentException for a URI that is not
                            // a file URI, such as an http URL, and such entries are skipped with a
                            // warning.
                            File f = new File(urls[i].toURI());
                            classPath = addPath(classPath, f.getAbsolutePath());
                        } catch (URISyntaxException e) {
                            _LOGGER.warn("skipping entry \"{}\" for classpath - URL does not convert to URI", urls[i].toString());
                        } catch (IllegalArgumentException e) {
                            _LOGGER.warn("skipping entry \"{}\" for classpath - URL does not convert to a valid File URI",
                                    urls[i].toString());
                        }
                    }
                } else if (loader instanceof JarClassLoader) {
                    List<File> jars = ((JarClassLoader) loader).getClassPath();
                    for (int i = 0; i < jars.size(); i++) {
                        classPath = addPath(classPath, jars.get(i).getAbsolutePath());
                    }
                } else if (loader instanceof DelegateClassLoader) {
                    List<JarClassLoader> loaders = ((DelegateClassLoader) loader).getLoaders();
                    for (JarClassLoader delLoader : loaders) {
                        classPath = addLoaderClassPath(delLoader, classPath);
                    }
                }

                loader = loader.getParent();
            }
        }
        return classPath;
    }

    /**
     * Appends path only if it is not already a whole entry: for "/a/lib.jar:/b" and path "/a/lib",
     * the match at 0 is followed by '.', not the separator, so scanning resumes at endPos and
     * "/a/lib" is appended.
     */
    private static String addPath(String classPath, String path) {
        boolean found = false;
        int pos = 0;
        while ((pos = classPath.indexOf(path, pos)) != -1) {
            int endPos = pos + path.length();
            if ((pos == 0 || classPath.charAt(pos - 1) == File.pathSeparatorChar)
                    && (endPos >= classPath.length() || classPath.charAt(endPos) == File.pathSeparatorChar)) {
                found = true;
                break;
            }
            pos = endPos;
        }
        if (!found) {
            _LOGGER.trace("adding loader path: {}", path);
            classPath += File.pathSeparatorChar + path;
        }
        return classPath;
    }

    /**
     * Chooses between running the jar tool in process and as an external command from the
     * JAR_IN_PROCESS property.
     */
    public static File createJar(File binDir, File outputJarFile) throws StreamBaseException {
        return createJar(binDir, outputJarFile, CompilerProperties.getInstance().CODEGEN.JAR_IN_PROCESS);
    }

    /**
     * The flags are c to create, m to take a manifest file or M for none, and f for the output
     * file; since m precedes f, the manifest path comes before the jar path.
     */
    private static File createJar(File binDir, File outputJarFile, boolean inProcess) throws StreamBaseException {
        List<String> jarArgs = new ArrayList<String>();

        File manifest = Util.fileJoin(binDir.getAbsolutePath(), MANIFEST_PATH);
        if (manifest.canRead()) { // create jar with manifest file if present
            jarArgs.add("-cmf");
            jarArgs.add(manifest.getAbsolutePath());
        } else { // no manifest
            jarArgs.add("-cMf");
        }
        jarArgs.add(outputJarFile.getAbsolutePath());
        // -C changes into binDir, and "." then adds its whole content with paths relative to that
        // directory.
        jarArgs.add("-C");
        jarArgs.add(binDir.getAbsolutePath());
        jarArgs.add(".");

        if (inProcess) {
            _LOGGER.debug("Running in process jar: {}", CGUtil.join(" ", jarArgs));
            BufferOutputStream baos = new BufferOutputStream();
            PrintStream ps = new PrintStream(baos);

            try {
                // load the jar tool through the tools class loader
                Class<?> mainClass = Class.forName("sun.tools.jar.Main", true, getToolsClassLoader());
                // The jar tool is built with separate output and error streams plus a program
                // name, and both streams go to one buffer here.
                Constructor<?> ctor = mainClass.getConstructor(PrintStream.class, PrintStream.class, String.class);
                Object jarObject = ctor.newInstance(ps, ps, "jar");
                Method jarMethod = mainClass.getMethod("run", String[].class);

                // run returns true on success; the array is wrapped in an Object[] so reflection
                // passes it as the single String[] argument.
                Boolean status = (Boolean) jarMethod.invoke(jarObject, new Object[] { jarArgs.toArray(new String[jarArgs.size()]) });

                // Closing the print stream flushes it into the buffer before the message is read.
                Util.close(ps);
                Util.close(baos);
                String message = baos.toString();
                baos = null;
                ps = null;

                if (!status.booleanValue()) {
                    throw new CompilerJarException(MessageFormat.format("Unable to create jar file: {0}", message));
                }
            } catch (ClassNotFoundException e) {
                throw new CompilerJarException("Unable to find jar class", e);
            } catch (NoSuchMethodException e) {
                throw new CompilerJarException("Unable to find jar method", e);
            } catch (IllegalAccessException e) {
                throw new CompilerJarException(e);
            } catch (InvocationTargetException e) {
                throw new CompilerJarException(e);
            } catch (MalformedURLException e) {
                throw new CompilerJarException(e);
            } catch (InstantiationException e) {
                throw new CompilerJarException(e);
            } finally {
                Util.close(ps);
                Util.close(baos);
            }
        } else {
            String output = "";
            ProcessReader process = null;
            int ret = 0;
            // For an external command the jar executable is prepended to the same arguments.
            jarArgs.add(0, Util.getJarCmd());
            String stringCmd = CGUtil.join(" ", jarArgs);
            _LOGGER.debug("Execing jar command: {}", stringCmd);
            try {
                long start = System.currentTimeMillis();

                process = new ProcessReader(Runtime.getRuntime().exec(jarArgs.toArray(new String[jarArgs.size()])));
                try {
                    process.waitFor();
                } catch (InterruptedException e) {
                    throw new IOException("Interruption while waiting for jar");
                }

                long end = System.currentTimeMillis();
                _LOGGER.debug("jar command ran in: {} ms", String.valueOf(end - start));

                output = process.getStdErr().toString() + process.getStdOut();
                ret = process.exitValue();

                // A nonzero exit raises an exception holding the command and output; an
                // IOException from starting or waiting on the process is rewrapped in the same
                // way.
                if (ret != 0) {
                    _LOGGER.debug("jar command failed: {}: {}", stringCmd, output);
                    throw new CompilerJarException("jar failed: " + stringCmd + ": " + output);
                }
            } catch (IOException e) {
                _LOGGER.debug("jar command failed: {}: {}: {}", stringCmd, output, e);
                throw new CompilerJarException("jar failed: " + stringCmd + ": " + output, e);
            } finally {
                if (process != null) {
                    process.destroy();
                }
            }
        }

        // Checked in both modes, so a tool that reports success without leaving the file still
        // fails.
        if (!outputJarFile.exists()) {
            throw new CompilerJarException("jar failed: jar file doesn''t exist: {0}", outputJarFile.getAbsolutePath());
        }

        return outputJarFile;
    }

    /**
     * @return the class loader holding tools.jar (loading if necessary)
     * @throws CompilationException
     * @throws MalformedURLException
     */
    private static ClassLoader getToolsClassLoader() throws CompilationException, MalformedURLException {
        // Built once and then reused; later calls do not look at the file system again.
        if (toolsLoader != null) {
            return toolsLoader;
        }

        File javaHome = new File(InternalProperties.System.JAVA_HOME);
        // tools.jar is looked for under the parent of java.home, e.g. a java.home of /opt/jdk/jre
        // gives /opt/jdk/lib/tools.jar.
        File toolsJar = new File(javaHome.getParentFile().getPath() + File.separator + "lib" + File.separator + "tools.jar");

        if (toolsJar.exists()) {
            toolsLoader = new URLClassLoader(new URL[] { toolsJar.toURI().toURL() });
        } else {
            // When no such jar exists, this class's own loader is used to find the tool classes.
            toolsLoader = CGCompiler.class.getClassLoader();
        }
        return toolsLoader;
    }

    // all static - do not allow instantiation
    private CGCompiler() {}
}
