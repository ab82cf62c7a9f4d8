/*
 * Builds a generated Java while loop that evaluates an expression-language condition afresh at the
 * top of every pass and breaks when that condition is null or false. With stopWhen, a Java boolean
 * is tested first and also breaks. The constructor appends these tests itself, so any body
 * statements a caller adds afterwards come after them.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.control.Break;
import com.melnodor.sb.codegen.cg.control.If;
import com.melnodor.sb.codegen.cg.control.While;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.Op;

/**
 * A generated while loop whose condition is an expression of the expression language (over the
 * variables of ctxt), evaluated afresh at the top of every iteration; a null condition ends the
 * loop. With stopWhen, the loop also ends once that Java boolean is true (tested first).
 * Statements added to the loop come after the test:
 *
 * <pre>
 * while (true) { if (stopWhen) break; [compute cond]; if (!cond) break; ...body... }
 * </pre>
 */
public class CWhile extends While {

    public CWhile(String condition, ExprContext ctxt) {
        this(condition, ctxt, null);
    }

    public CWhile(String condition, ExprContext ctxt, Expr stopWhen) {
        // The loop header is a constant true, so every exit is one of the Break statements added
        // below, and the tests must be added before any body statement.
        super(CG.BOOL_TRUE);
        if (stopWhen != null) {
            If stop = new If();
            add(stop);
            stop.addCondition(stopWhen).add(new Break());
        }
        // The condition's code is generated inside this loop rather than before it, so it is
        // recomputed on every iteration.
        CValue cond = CValue.eval(new GenerationContext(this, null), condition, ctxt);
        If done = new If();
        add(done);
        // A null condition breaks through the nullExpr test ORed in front, so the loop only goes
        // on when the value is present and true.
        done.addCondition(Op.OR(cond.nullExpr(), Op.NOT(cond.asBool(false)))).add(new Break());
    }
}
