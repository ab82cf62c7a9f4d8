/*
 * Builds a String expression that runs MessageFormat.format at run time, holding a format string
 * and argument expressions. The arguments are refactored in order. Generation emits the format as
 * a string literal and packs the arguments into an Object[] initializer, boxing primitives so they
 * fit into that array.
 */
package com.melnodor.sb.codegen.cg.expr;

import com.melnodor.sb.codegen.JaninoUtil;
import com.melnodor.sb.codegen.OptimizationContext;
import com.melnodor.sb.codegen.RefactorContext;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.Type;

import java.text.MessageFormat;

import org.codehaus.commons.compiler.CompileException;
import org.codehaus.janino.Java;

/**
 * A String built at run time by java.text.MessageFormat.format(format, args). Primitive arguments
 * are boxed.
 */
public class FormatExpr extends Expr {
    private final String format;
    private final Expr[] args;

    public FormatExpr(String format, Expr... args) {
        super(Type.STRING);
        this.format = format;
        // A null varargs array is replaced by the shared empty array, so refactoring and
        // generation loop over no arguments instead of failing.
        this.args = args == null ? EMPTY_EXPR_ARRAY : args;
    }

    @Override
    protected void refactorStatement(RefactorContext context, Type type, Expr instance, boolean isStatic) {
        for (Expr e : args) {
            if (!e.isRefactored()) {
                e.doRefactorStatement(context, type, instance, isStatic);
            }
        }
    }

    @Override
    public Java.Rvalue createRValue(OptimizationContext opCtxt) throws CompileException {
        // The class name is split into its components for an AmbiguousName, giving a static call
        // on java.text.MessageFormat; the arguments are packed into an explicit Object[] so format
        // gets them as its varargs array.
        return new Java.MethodInvocation(getLocation(),
                new Java.AmbiguousName(getLocation(), Type.forClass(MessageFormat.class).getComponents(opCtxt)),
                "format",
                new Java.Rvalue[] {CG.literal(format).createRValue(opCtxt),
                        JaninoUtil.convertToInitializedArray(getLocation(), opCtxt, Type.OBJECT_ARRAY,
                                JaninoUtil.wrapPrimitives(JaninoUtil.convertToRvalues(args, opCtxt), opCtxt))});
    }
}
