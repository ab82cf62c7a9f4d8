/*
 * A callback through which a consumer adds to genCtxt the generated code that passes a tuple's
 * values on, given the input port and the module expression.
 */
package com.melnodor.sb.appgen;

import com.melnodor.sb.cmethoddecl.CMethodArguments;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.runtime.InputPort;

/**
 * Something that takes the tuples of a stream in generated code (an operator's input port, a
 * module reference's input): it adds to genCtxt the code that hands the tuple values on.
 */
public interface IStreamConsumer {
    void consumeStream(InputPort port, GenerationContext genCtxt, Expr module, CMethodArguments values);
}
