package com.melnodor.sb.cmethoddecl;

import com.melnodor.sb.expr.GenerationContext;

import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.expr.CValue;

/**
 * The arguments of a generated method as seen inside it: the values of the tuple it takes, and
 * any plain Java arguments that come with them.
 */
public interface CMethodArguments {

    /** The plain (non-tuple) arguments. */
    Expr[] getSimpleExprs();

    /** The values of the tuple argument, one per field. */
    CValue[] getCValues();

    /** The data class object holding the tuple values (null when the values are not held in one). */
    Expr getDataClassInstance(GenerationContext genCtxt);

    /** Whether the plain arguments are left out when the arguments are passed on. */
    boolean ignoreSimpleFields();
}
