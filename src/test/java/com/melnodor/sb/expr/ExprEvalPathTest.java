package com.melnodor.sb.expr;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnodor.sb.runtime.Evaluator;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.sbd.SBDConf;

import org.junit.jupiter.api.Test;

/**
 * Expressions evaluated the way `sbd -e EXPR` evaluates them: parsed, typechecked, compiled to
 * Java and run, printed as "(type) value".
 */
class ExprEvalPathTest {

    private static String[] eval(String... exprs) throws Exception {
        RuntimeEnv env = RuntimeEnv.createEnv(SBDConf.EMPTY_CONF, false, null);
        return Evaluator.evalAsStrings(exprs, env);
    }

    @Test
    void evaluatesLikeSbdDashE() throws Exception {
        assertArrayEquals(new String[] { "(int) 3", "(string) ab", "(double) 1.5", "(long) 6", "(bool) true",
                "(string) x", "(list(long)) [1, 2]", "(int) 2" },
                eval("1+2", "'a' + 'b'", "if 3 > 2 then 1.5 else 2", "strlen('abc') * 2L", "isnull(null)",
                        "tuple(1 as a, 'x' as b).b", "list(1, 2L)", "max(1, null, 2)"));
    }

    @Test
    void runtimeErrorsAndTypeErrorsAreReportedPerExpression() throws Exception {
        String[] out = eval("1/0", "1 + true", "2*2");
        assertEquals("error: / by zero", out[0]);
        assertTrue(out[1].startsWith("error:") && out[1].contains("bool"), out[1]);
        assertEquals("(int) 4", out[2]);
    }
}
