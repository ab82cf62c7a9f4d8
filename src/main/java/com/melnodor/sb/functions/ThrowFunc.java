/*
 * Implements throw as a CFunction whose type is chosen when it is built: NULL by default, or any
 * other type through promoteType or the three-argument constructor. The message is coerced to a
 * string at construction. Generated code throws an EvalException inside an always-true if and then
 * yields the type's null value, so the surrounding code still gets a value of the right type.
 * Direct evaluation throws at once.
 */
package com.melnodor.sb.functions;

import com.melnodor.sb.codegen.cg.control.Throw;
import com.melnodor.sb.codegen.cg.expr.Op;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.Coercer;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.op.CFunction;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Location;

import java.util.List;

/**
 * throw(message): fails the evaluation with the message. It has whatever type its place needs
 * (the null type until it is coerced), so "if x &gt; 0 then x else throw('negative')" is an int.
 */
public class ThrowFunc extends CFunction {

    public static final String NAME = "throw";

    public ThrowFunc(Location loc, AggregateExpr message) {
        this(loc, CType.NULL, message);
    }

    public ThrowFunc(Location loc, CType type, AggregateExpr message) {
        // The message child is always string-typed, so both evaluation paths can treat it as text.
        super(loc, type, Coercer.coerce(message, CType.STRING));
    }

    /** The same throw, typed as type. */
    public ThrowFunc promoteType(Location loc, CType type, AggregateExpr message) {
        return new ThrowFunc(loc, type, message);
    }

    @Override
    public String getFunctionName() {
        return NAME;
    }

    @Override
    protected CValue calculateImpl(GenerationContext genCtxt) {
        CValue message = getOnlyChild().calculate(genCtxt);
        // The throw sits under a condition the compiler cannot decide, so that the code generated
        // after it (which uses this expression's null value) stays reachable.
        com.melnodor.sb.codegen.cg.control.If always = new com.melnodor.sb.codegen.cg.control.If();
        genCtxt.add(always);
        // Boolean.parseBoolean("true") is true at run time, so the throw always happens. A null
        // message is thrown as the literal text "null".
        always.addCondition(com.melnodor.sb.codegen.cg.CG.staticCall(Boolean.class, "parseBoolean",
                com.melnodor.sb.codegen.cg.CG.literal("true"))).add(new Throw(EvalException.class,
                new Op.Ternary(message.nullExpr(), com.melnodor.sb.codegen.cg.CG.literal("null"), message.toExternalExpression(genCtxt))));
        // This null value is never observed at run time, because the throw comes first. It only
        // gives the code that follows a value of the declared type.
        return getType().createNullValue();
    }

    @Override
    protected Object calculateCurrentValue(RuntimeEnv env) throws ExprException, EvalException {
        // String.valueOf turns a null message into "null", which matches the generated code.
        throw new EvalException(getLocation(), String.valueOf(getOnlyChild().getCurrentValue(env)));
    }

    @Override
    public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
        // The copy keeps the current type, including one set by promoteType.
        return new ThrowFunc(getLocation(), getType(), children.get(0));
    }
}
