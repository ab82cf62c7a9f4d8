/*
 * A prepared call of a CMethodDecl: call builds the MethodCall expression on a given receiver in a
 * given context, and getCallSiteArgument exposes the prepared arguments as the called method sees
 * them.
 */
package com.melnodor.sb.cmethoddecl;

import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.MethodCall;
import com.melnodor.sb.expr.GenerationContext;

/**
 * One place in generated code that calls a CMethodDecl, with the arguments prepared for it.
 */
public interface CMethodCallSite {

    /** The call of the method on obj, made in ctxt. */
    MethodCall call(GenerationContext ctxt, Expr obj);

    /** The arguments as the called method sees them. */
    CMethodArguments getCallSiteArgument();

    Type getReturnType();
}
