/*
 * A function expression whose printed name is given per instance, so one subclass can back several
 * function names.
 */
package com.melnodor.sb.expr.op;

import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.util.Location;

/**
 * A function call that prints with the name it was called by (one implementation serving several
 * names).
 */
public abstract class InstanceNamedCFunction extends CFunction {

    /**
     * Returned by getFunctionName, which decides how the call prints.
     */
    private final String functionName;

    protected InstanceNamedCFunction(String functionName, Location loc, CType type, AggregateExpr... args) {
        super(loc, type, args);
        this.functionName = functionName;
    }

    @Override
    public String getFunctionName() {
        return functionName;
    }
}
