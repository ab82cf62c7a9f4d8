package com.melnodor.sb.appgen;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnodor.sb.codegen.CGCompilationResults;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.expr.TypecheckEnv;
import com.melnodor.sb.runtime.App;
import com.melnodor.sb.runtime.AppParseContext;
import com.melnodor.sb.runtime.Enqueuer;
import com.melnodor.sb.runtime.MainModule;
import com.melnodor.sb.runtime.ModuleParseContext;
import com.melnodor.sb.runtime.RunnableText;
import com.melnodor.sb.runtime.StreamTarget;
import com.melnodor.sb.streamsql.SSQLApplication;

import org.junit.jupiter.api.Test;

/**
 * A small application turned into the Java of its module class by AppGenerator, compiled in
 * memory, and the generated class loaded: a MainModule with the stream methods, the stream target
 * classes and the enqueuer of its input stream.
 */
class AppGeneratorCompileTest {

    private static Class<?> generate(String ssql, String className) throws Exception {
        App app = SSQLApplication.parse(new RunnableText(ssql, "test.ssql"),
                new AppParseContext(null, TypecheckEnv.createTestTypecheckEnv()), new ModuleParseContext(14), null);
        AppGenResults results = AppGenerator.generateForTest(app, Type.forName(className));
        CGCompilationResults compiled = results.compile();
        return compiled.getClassLoader().loadClass(className);
    }

    private static boolean hasNested(Class<?> c, String prefix, Class<?> base) {
        for (Class<?> n : c.getDeclaredClasses()) {
            if (n.getSimpleName().startsWith(prefix) && base.isAssignableFrom(n)) {
                return true;
            }
        }
        return false;
    }

    @Test
    void inputStreamOnly() throws Exception {
        Class<?> c = generate("CREATE INPUT STREAM in1 (a int, b string);\n", "sb.test.AppGenOnlyInput");
        assertTrue(MainModule.class.isAssignableFrom(c));
        assertNotNull(c.getMethod("stream_in1", com.melnodor.sb.dataclass.activevoice.DataClassBase.class));
        assertTrue(hasNested(c, "Enqueuer_in1", Enqueuer.class));
        assertTrue(hasNested(c, "StreamTarget_in1", StreamTarget.class));
    }

    @Test
    void filterAndMap() throws Exception {
        Class<?> c = generate("CREATE INPUT STREAM in1 (a int, b string);\n"
                + "CREATE OUTPUT STREAM out1;\n"
                + "SELECT a * 2 AS d, b FROM in1 WHERE a > 0 INTO out1;\n", "sb.test.AppGenFilterMap");
        assertTrue(MainModule.class.isAssignableFrom(c));
        assertNotNull(c.getMethod("stream_out1", com.melnodor.sb.dataclass.activevoice.DataClassBase.class));
        assertTrue(hasNested(c, "StreamTarget_out1", StreamTarget.class));
    }
}
