/*
 * Exercises SBDConf and ConfFile on .sbconf text written into a temporary directory. It covers
 * includes merged into the including file and typed parameter reads. It also covers the merged
 * file and jvm arguments that sbconfutil writes, errors for include loops, missing includes and
 * bad values, and ${VAR} expansion against a given map. Every parameter read passes its default
 * first: an absent parameter returns that default and a present one overrides it.
 */
package com.melnodor.sb.sbd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.util.Xml;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfFileTest {

    @TempDir
    Path dir;

    /**
     * Writes text as UTF-8 under the test's temporary directory and returns the file, so includes
     * named by bare file name sit beside the files that include them.
     */
    private File write(String name, String text) throws Exception {
        File f = dir.resolve(name).toFile();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    @Test
    void readsAConfWithAnIncludeAndTypedParameters() throws Exception {
        write("inc.sbconf", "<streambase-configuration>"
            + "<server><param name='tcp-port' value='10123'/></server>"
            + "<java-vm><param name='jvm-args' value='-Xmx1g'/></java-vm>"
            + "</streambase-configuration>");
        // Includes inc.sbconf by bare name, and it is found next to main.sbconf.
        File main = write("main.sbconf", "<streambase-configuration>"
            + "<sb-include file='inc.sbconf'/>"
            + "<server><param name='max-persistent-connections' value='7'/></server>"
            + "<authentication><param name='enabled' value='true'/></authentication>"
            + "</streambase-configuration>");

        SBDConf conf = new SBDConf(main);
        // the include's server section is merged with the file's own
        assertEquals(10123, conf.getIntParameter(10000, "server", "tcp-port"));
        // A default of -1 cannot match, so 7 must have been read from the file.
        assertEquals(7, conf.getIntParameter(-1, "server", "max-persistent-connections"));
        // connection-backlog appears nowhere, so the given default 32 comes back.
        assertEquals(32, conf.getIntParameter(32, "server", "connection-backlog"));
        assertTrue(conf.getBooleanParameter(false, "authentication", "enabled"));
        assertEquals("-Xmx1g", conf.getJvmArgs());
        assertTrue(conf.hasModule("java-vm"));
        assertFalse(conf.hasModule("security"));
        // With NOT_REQUIRED, an absent section yields null.
        assertEquals(null, conf.getModuleTag(Xml.NOT_REQUIRED, "security"));
    }

    @Test
    void sbconfutilWritesTheMergedConfAndItsJvmArgs() throws Exception {
        write("inc.sbconf", "<streambase-configuration><java-vm><param name='jvm-args' value='-Xmx1g'/><sysproperty name='p' value='v'/>"
            + "</java-vm></streambase-configuration>");
        File main = write("main.sbconf", "<streambase-configuration><sb-include file='inc.sbconf'/>"
            + "<server><param name='tcp-port' value='10123'/></server></streambase-configuration>");
        File out = dir.resolve("merged.sbconf").toFile();
        // -f names the input conf and -o the output; the include gets resolved into the written
        // file.
        SBConfUtil.main(new String[] { "-f", main.getPath(), "-o", out.getPath() });
        // the merged file stands alone: the include is resolved into it
        SBDConf merged = new SBDConf(out);
        // The sysproperty p=v joins the jvm args as -Dp=v, after -Xmx1g.
        assertEquals("-Xmx1g -Dp=v", merged.getJvmArgs());
        assertEquals(10123, merged.getIntParameter(10000, "server", "tcp-port"));
        assertFalse(new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8).contains("sb-include"));

        java.io.ByteArrayOutputStream printed = new java.io.ByteArrayOutputStream();
        java.io.PrintStream stdout = System.out;
        // -j prints to System.out, so the output is captured in a UTF-8 buffer and the real stream
        // is put back in finally.
        System.setOut(new java.io.PrintStream(printed, true, "UTF-8"));
        try {
            SBConfUtil.main(new String[] { "-j", main.getPath() });
        } finally {
            System.setOut(stdout);
        }
        assertEquals("-Xmx1g -Dp=v", printed.toString("UTF-8").trim());
    }

    @Test
    void refusesAnIncludeLoopAndAMissingInclude() throws Exception {
        write("a.sbconf", "<streambase-configuration><sb-include file='b.sbconf'/></streambase-configuration>");
        write("b.sbconf", "<streambase-configuration><sb-include file='a.sbconf'/></streambase-configuration>");
        // a includes b and b includes a, and the loop is refused with an exception.
        assertThrows(StreamBaseException.class, () -> new SBDConf(dir.resolve("a.sbconf").toFile()));

        File missing = write("m.sbconf", "<streambase-configuration><sb-include file='none.sbconf'/></streambase-configuration>");
        // none.sbconf doesn't exist in the directory.
        assertThrows(StreamBaseException.class, () -> new SBDConf(missing));
    }

    @Test
    void expandsEnvironmentVariables() throws Exception {
        Map<String, String> env = new HashMap<String, String>();
        env.put("PORT", "10200");
        // PORT is taken from the map passed in.
        assertEquals("port 10200", ConfFile.expandEnvironmentVariables("port ${PORT}", env));
        // ${NAME:-def} yields def when NAME is not in the map.
        assertEquals("x/def", ConfFile.expandEnvironmentVariables("x/${UNSET_VAR:-def}", env));
        // an unset variable without default stays as written
        assertEquals("${UNSET_VAR}", ConfFile.expandEnvironmentVariables("${UNSET_VAR}", env));
    }

    @Test
    void rejectsABadValueAndUsesDefaultsForAnEmptyConf() throws Exception {
        // The constructor taking XML text accepts this conf; the bad value throws only when it is
        // read as an int.
        SBDConf conf = new SBDConf("<streambase-configuration><server><param name='tcp-port' value='ten'/></server></streambase-configuration>");
        assertThrows(StreamBaseException.class, () -> conf.getIntParameter(10000, "server", "tcp-port"));
        // EMPTY_CONF has no sections, so every read returns its default and the jvm args are the
        // empty string.
        assertEquals(10000, SBDConf.EMPTY_CONF.getIntParameter(10000, "server", "tcp-port"));
        assertEquals("", SBDConf.EMPTY_CONF.getJvmArgs());
    }

    @Test
    void translatedDeployTextKeepsEveryConnectionSection() throws Exception {
        // Two container-connections sections under one runtime, each holding one connection from
        // a.out.
        SBDConf conf = new SBDConf("<streambase-configuration><runtime>"
            + "<container-connections><container-connection dest='b.in' source='a.out'/></container-connections>"
            + "<container-connections><container-connection dest='c.in' source='a.out'/></container-connections>"
            + "</runtime></streambase-configuration>");
        // Both destinations must appear in the text, so neither section was dropped in favour of
        // the other.
        String text = conf.getTranslatedDeployText();
        assertTrue(text.contains("b.in"), text);
        assertTrue(text.contains("c.in"), text);
    }
}
