/*
 * Represents the null literal as a Literal of Type.NULL whose value is null; createRValue always
 * emits a Janino NullLiteral and toString prints "null".
 */
package com.melnodor.sb.codegen.cg.expr;

import com.melnodor.sb.codegen.OptimizationContext;
import com.melnodor.sb.codegen.cg.Type;

import org.codehaus.commons.compiler.CompileException;
import org.codehaus.janino.Java;

/**
 * The null literal. Use the shared CG.Null.
 */
public class Null extends Literal {

    public Null() {
        super(Type.NULL, null);
    }

    @Override
    public Java.Rvalue createRValue(OptimizationContext opCtxt) throws CompileException {
        return new Java.NullLiteral(getLocation(), "null");
    }

    @Override
    public String toString() {
        return "null";
    }
}
