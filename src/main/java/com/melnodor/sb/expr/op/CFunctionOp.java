/*
 * Gives a COp a fixed function name, set at construction.
 */
package com.melnodor.sb.expr.op;

/**
 * An overload of a named built-in function.
 */
public abstract class CFunctionOp extends COp {

    private final String functionName;

    protected CFunctionOp(String functionName) {
        this.functionName = functionName;
    }

    @Override
    public String getFunctionName() {
        return functionName;
    }
}
