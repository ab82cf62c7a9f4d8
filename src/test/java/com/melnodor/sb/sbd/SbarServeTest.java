/*
 * Builds archives and bundles with sbargen and SBBundle, directly or through their command lines.
 * It then opens them as jar files to check entries and manifests, or serves them from sbd in the
 * JVM. Served tests all end in assertServesMapFilter, which feeds two rows to the example
 * mapfilter app, compares the first output tuple and shuts sbd down. The expected text follows the
 * app's expression: the example gives 220 for qty 110, and the swapped-in custom function gives
 * 1107.
 */
package com.melnodor.sb.sbd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnodor.sb.client.StreamBaseAdminClient;
import com.melnodor.sb.client.StreamBaseClient;
import com.melnodor.sb.client.StreamBaseURI;
import com.melnodor.sb.runtime.CompilationInfo;
import com.melnodor.sb.runtime.SBARGenerator;
import com.melnodor.sb.util.Util;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The example app compiled by sbargen into an archive and served from it, as `sbd app.sbar` does.
 */
class SbarServeTest {

    @Test
    void archiveRecordsNoUnusedEnvironmentAndIsServed(@TempDir Path dir) throws Exception {
        File sbar = dir.resolve("mapfilter.sbar").toFile();
        // -t only typechecks: the app after it is the positional argument, not -t's value
        assertEquals(0, SBARGenerator.mainImpl(new String[] { "-t", "examples/mapfilter.sbapp" }));
        assertEquals(0, SBARGenerator.mainImpl(new String[] { "examples/mapfilter.sbapp", sbar.getPath() }));
        // a StreamSQL app compiles to an archive too; one with a type error does not
        Path ssql = Files.writeString(dir.resolve("s.ssql"), "CREATE INPUT STREAM In (a int);\nCREATE OUTPUT STREAM Out AS SELECT a * 2 AS b FROM In;\n");
        assertEquals(0, SBARGenerator.mainImpl(new String[] { ssql.toString(), dir.resolve("s.sbar").toString() }));
        // Multiplying an int by the string 'x' is a type error, so sbargen must exit nonzero.
        Files.writeString(ssql, "CREATE INPUT STREAM In (a int);\nCREATE OUTPUT STREAM Out AS SELECT a * 'x' AS b FROM In;\n");
        assertTrue(SBARGenerator.mainImpl(new String[] { ssql.toString(), dir.resolve("bad.sbar").toString() }) != 0);
        try (JarFile jar = new JarFile(sbar)) {
            // no conf, so no ${VAR} was substituted: the process environment is not recorded
            assertNull(jar.getManifest().getAttributes(CompilationInfo.MANIFEST_STREAM_BASE_COMPILATION_ENV));
        }
        int port = Util.freePort();
        Thread sbd = InProcessSbd.start(SBDConf.EMPTY_CONF, sbar.getAbsolutePath(), port);
        // B,110 yields B,110,220, and the A,50 row leaves no tuple ahead of it on Out.
        assertServesMapFilter(sbd, port, "B,110,220");
    }

    /** An archived app calls a custom function whose class comes from the conf's java-vm dir. */
    @Test
    void archivedAppCallsACustomFunctionFromTheConfsClassPath(@TempDir Path dir) throws Exception {
        Path src = Files.createDirectories(dir.resolve("barfx")).resolve("Fee.java");
        // fee(x) = x * 10 + 7, so qty 110 gives 1107.
        Files.writeString(src, "package barfx; public class Fee { public static int fee(int x) { return x * 10 + 7; } }");
        Path classes = Files.createDirectories(dir.resolve("classes"));
        // The JDK's compiler writes barfx/Fee.class under classes; exit code 0 means it compiled.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", classes.toString(), src.toString()));
        // The java-vm dir puts classes on the class path, and the custom-function entry makes
        // barfx.Fee.fee callable as fee.
        Path conf = Files.writeString(dir.resolve("fee.sbconf"), "<streambase-configuration><java-vm><dir path='" + classes
            + "'/></java-vm><custom-functions><custom-function language='java' class='barfx.Fee' name='fee' alias='fee' args='auto'/>"
            + "</custom-functions></streambase-configuration>");
        // The example app with its qty * 2 expression replaced by fee(qty).
        Path app = Files.writeString(dir.resolve("fee.sbapp"), Files.readString(Path.of("examples/mapfilter.sbapp"))
            .replace("qty * 2", "fee(qty)"));
        File sbar = dir.resolve("fee.sbar").toFile();
        // -f gives sbargen the same conf so fee resolves at compile time. sbd gets the conf again
        // below so it can load the class when serving.
        assertEquals(0, SBARGenerator.mainImpl(new String[] { "-f", conf.toString(), app.toString(), sbar.getPath() }));
        int port = Util.freePort();
        Thread sbd = InProcessSbd.start(new SBDConf(conf.toFile()), sbar.getAbsolutePath(), port);
        // 110 * 10 + 7 = 1107 in place of 220.
        assertServesMapFilter(sbd, port, "B,110,1107");
    }

    /**
     * sbbundle as its command line runs it (-a app -f conf -c), -x and -r on the bundle, then the
     * extracted bundle served the way its launcher serves it: its conf, its deployment file and
     * streambase.bundle.home, so the containers come from the bundle's compiled code.
     */
    @Test
    void bundleIsMadeReconfiguredAndServedExtracted(@TempDir Path dir) throws Exception {
        File conf = dir.resolve("app.sbconf").toFile();
        Files.write(conf.toPath(), "<streambase-configuration><operator-parameters><operator-parameter name='P' value='1'/></operator-parameters></streambase-configuration>"
            .getBytes(StandardCharsets.UTF_8));
        File bundleFile = dir.resolve("mf.sbbundle").toFile();
        // Bundles app.sbconf, whose operator parameter P is 1, into mf.sbbundle.
        SBBundle bundle = new SBBundle(null, conf, bundleFile, null, false);
        // Puts the compiled containers into the bundle; the manifest's include-compile flag must
        // read true below.
        bundle.setIncludeCompiledCode(true);
        bundle.setApp("examples/mapfilter.sbapp");
        bundle.makeBundle(null);
        assertTrue(bundle.getConf().contains("name=\"P\" value=\"1\""), bundle.getConf());
        File newConf = dir.resolve("new.sbconf").toFile();
        // A copy of the bundled conf with P changed to 2.
        Files.write(newConf.toPath(), bundle.getConf().replace("value=\"1\"", "value=\"2\"").getBytes(StandardCharsets.UTF_8));
        // A second SBBundle on the same file replaces its conf in place, as -r does.
        new SBBundle(null, null, bundleFile, null, false).replaceConf(newConf.getPath());

        File root = dir.resolve("unbundled").toFile();
        try (JarFile jar = new JarFile(bundleFile)) {
            assertEquals("true", jar.getManifest().getMainAttributes().getValue(CompilationInfo.MANIFEST_INCLUDE_COMPILE));
            // Extracts every file entry under root, creating parent directories as needed.
            // Directory entries are skipped because the files' parents get made anyway.
            for (JarEntry e : java.util.Collections.list(jar.entries())) {
                File f = new File(root, e.getName());
                if (!e.isDirectory()) {
                    f.getParentFile().mkdirs();
                    Files.copy(jar.getInputStream(e), f.toPath());
                }
            }
        }
        // -r replaced the conf that -x read
        assertTrue(Util.readAll(new File(root, "bundle.sbconf")).contains("name=\"P\" value=\"2\""));
        SBDConf bundleConf = new SBDConf(new File(root, "bundle.sbconf"));

        // The bundle home points sbd at the extracted tree. It is set only around start and
        // cleared in finally, so later tests don't see it.
        System.setProperty(SBBundle.BUNDLE_HOME_PROPERTY, root.getAbsolutePath());
        int port = Util.freePort();
        Thread sbd;
        try {
            sbd = InProcessSbd.start(bundleConf, new File(root, "deploy.sbdeploy").getAbsolutePath(), port);
        } finally {
            System.clearProperty(SBBundle.BUNDLE_HOME_PROPERTY);
        }
        // The new value of P doesn't change the output, which matches the plain archive's.
        assertServesMapFilter(sbd, port, "B,110,220");
    }

    /** sbbundle's command line: -I copies a directory's files to resources but those -i ignores, and -x extracts the conf. */
    @Test
    void sbbundleCommandLineIncludesIgnoresAndExtracts(@TempDir Path dir) throws Exception {
        Files.createDirectory(dir.resolve("res"));
        Files.writeString(dir.resolve("res/keep.txt"), "k");
        Files.writeString(dir.resolve("res/skip.txt"), "s");
        Files.copy(Path.of("examples/mapfilter.sbapp"), dir.resolve("app.sbapp"));
        Files.writeString(dir.resolve("app.sbconf"), "<streambase-configuration/>");
        // Runs SBBundleCommandLine apart in dir so the relative names resolve there. -c includes
        // compiled code, -I res copies res's files to resources/, and -i skip.txt leaves that one
        // out.
        assertEquals(0, SbdIntegrationTest.run(SBBundleCommandLine.class, dir, "-a", "app.sbapp", "-f", "app.sbconf", "-c",
            "-I", "res", "-i", "skip.txt", "out.sbbundle").waitFor());
        try (JarFile jar = new JarFile(dir.resolve("out.sbbundle").toFile())) {
            assertNotNull(jar.getEntry("resources/keep.txt"));
            assertNull(jar.getEntry("resources/skip.txt"));
            // The compiled code of the default container, present because of -c.
            assertNotNull(jar.getEntry("container-jars/default.jar"));
        }
        // -x writes the bundle's conf to x.sbconf, and that conf searches for modules in the
        // bundle's own modules directory.
        assertEquals(0, SbdIntegrationTest.run(SBBundleCommandLine.class, dir, "-x", "x.sbconf", "out.sbbundle").waitFor());
        assertTrue(Files.readString(dir.resolve("x.sbconf")).contains("<module-search directory=\"modules\"/>"));
    }

    /** A module referenced by name and found through the conf's module-search goes into the bundle under its file name. */
    @Test
    void bundleHoldsAReferencedModuleUnderItsFileName(@TempDir Path dir) throws Exception {
        Path lib = Files.createDirectory(dir.resolve("lib"));
        // The example app copied as Sub.sbapp into lib, where it is reached only through the
        // conf's module-search.
        Files.copy(Path.of("examples/mapfilter.sbapp"), lib.resolve("Sub.sbapp"));
        Path app = Files.writeString(dir.resolve("main.sbapp"), "<application version=\"11.0.0\">"
            + "<stream name=\"In\"><schema><field name=\"symbol\" type=\"string\"/><field name=\"qty\" type=\"int\"/></schema></stream>"
            + "<module-reference name=\"S\" file=\"Sub\"><input name=\"In\" port=\"1\" stream=\"In\"/>"
            + "<output name=\"Out\" port=\"1\" stream=\"Out\"/></module-reference><output-stream name=\"Out\"/></application>");
        Path conf = Files.writeString(dir.resolve("m.sbconf"), "<streambase-configuration><global><module-search directory='" + lib
            + "'/></global></streambase-configuration>");
        File bundleFile = dir.resolve("m.sbbundle").toFile();
        SBBundle bundle = new SBBundle(null, conf.toFile(), bundleFile, null, false);
        bundle.setApp(app.toString());
        bundle.makeBundle(null);
        try (JarFile jar = new JarFile(bundleFile)) {
            // Stored under modules/ with its file name, matching the modules search directory the
            // bundle's conf names.
            assertNotNull(jar.getEntry("modules/Sub.sbapp"));
        }
    }

    /** A java-vm jar named through ${VAR} is written into bundle.sbconf under the name it was copied as. */
    @Test
    void bundleRelocatesAJarNamedThroughAVariable(@TempDir Path dir) throws Exception {
        // An empty jar is enough here: only its path and its copy into the bundle are checked.
        new java.util.jar.JarOutputStream(Files.newOutputStream(dir.resolve("op.jar"))).close();
        // With SB_UNSET_TEST_DIR unset, the :- default makes the path the temp dir followed by
        // /op.jar.
        Path conf = Files.writeString(dir.resolve("j.sbconf"), "<streambase-configuration><java-vm><jar file='${SB_UNSET_TEST_DIR:-"
            + dir + "/}op.jar'/></java-vm></streambase-configuration>");
        SBBundle bundle = new SBBundle(null, conf.toFile(), dir.resolve("j.sbbundle").toFile(), null, false);
        bundle.setApp("examples/mapfilter.sbapp");
        bundle.makeBundle(null);
        // The bundled conf names the jar by the relative path it was copied to, not by the
        // variable or the temp dir.
        assertTrue(bundle.getConf().contains("<jar file=\"java-resources/op.jar\"/>"), bundle.getConf());
    }

    /** A deployment naming a compiled archive is archived by sbargen and served from that archive. */
    @Test
    void archivedDeployServesAContainerFromAnArchive(@TempDir Path dir) throws Exception {
        File b = dir.resolve("b.sbar").toFile();
        assertEquals(0, SBARGenerator.mainImpl(new String[] { "examples/mapfilter.sbapp", b.getPath() }));
        // A deploy file placing the compiled archive b.sbar in container default.
        Path deploy = Files.writeString(dir.resolve("d.sbdeploy"), "<deploy><runtime><application container='default' file='" + b
            + "'/></runtime></deploy>");
        File d = dir.resolve("d.sbar").toFile();
        // sbargen takes the deploy file itself as input and archives it into d.sbar.
        assertEquals(0, SBARGenerator.mainImpl(new String[] { deploy.toString(), d.getPath() }));
        int port = Util.freePort();
        // The conf's module-search names the temp dir that holds b.sbar.
        Thread sbd = InProcessSbd.start(new SBDConf("<streambase-configuration><global><module-search directory='" + dir
            + "'/></global></streambase-configuration>"), d.getAbsolutePath(), port);
        assertServesMapFilter(sbd, port, "B,110,220");
    }

    /** sbargen -y rebuilds the archive when a module found through -m changed after it. */
    @Test
    void ifModifiedRebuildsForAChangedModuleOnTheSearchPath(@TempDir Path dir) throws Exception {
        Path lib = Files.createDirectory(dir.resolve("lib"));
        Path sub = Files.copy(Path.of("examples/mapfilter.sbapp"), lib.resolve("Sub.sbapp"));
        Path app = Files.writeString(dir.resolve("main.sbapp"), "<application version=\"11.0.0\">"
            + "<stream name=\"In\"><schema><field name=\"symbol\" type=\"string\"/><field name=\"qty\" type=\"int\"/></schema></stream>"
            + "<module-reference name=\"S\" file=\"Sub\"><input name=\"In\" port=\"1\" stream=\"In\"/>"
            + "<output name=\"Out\" port=\"1\" stream=\"Out\"/></module-reference><output-stream name=\"Out\"/></application>");
        Path conf = Files.writeString(dir.resolve("c.sbconf"), "<streambase-configuration/>");
        File sbar = dir.resolve("main.sbar").toFile();
        // -y rebuilds only when an input is newer than the archive; -m lib is where Sub is found.
        String[] args = { "-y", "-f", conf.toString(), "-m", lib.toString(), app.toString(), sbar.getPath() };
        assertEquals(0, SBARGenerator.mainImpl(args));
        // All times are relative to t0, 100 s in the past, so the real clock at the rebuild lies
        // far above them.
        long t0 = System.currentTimeMillis() - 100000;
        for (Path p : new Path[] { lib, app, conf }) {
            assertTrue(p.toFile().setLastModified(t0));
        }
        // Archive at t0 + 1 s and Sub at t0 + 2 s: the module is the only input newer than the
        // archive, so only it can trigger the rebuild.
        assertTrue(sbar.setLastModified(t0 + 1000) && sub.toFile().setLastModified(t0 + 2000));
        assertEquals(0, SBARGenerator.mainImpl(args));
        // A rebuilt archive gets a fresh modification time, well past t0 + 2 s.
        assertTrue(sbar.lastModified() > t0 + 2000, "the archive was not rebuilt");
    }

    /** Sends A,50 and B,110 to the served mapfilter app's In, checks the first tuple on Out, then shuts sbd down. */
    private static void assertServesMapFilter(Thread sbd, int port, String expected) throws Exception {
        StreamBaseAdminClient client = new StreamBaseAdminClient(new StreamBaseURI("localhost", port));
        try {
            client.subscribe("Out");
            // A,50 first, then B,110; the expected text is always B's row.
            client.enqueueCSV("In", "A,50", "B,110");
            StreamBaseClient.DequeueResult r = client.dequeue(20000);
            assertNotNull(r);
            assertEquals(expected, r.getTuples().get(0).toString());
            // Stops sbd so the join returns. The finally closes the client and caps the join at 30
            // s.
            client.shutdown();
        } finally {
            client.close();
            sbd.join(30000);
        }
    }
}
