/*
 * Builds Janino syntax for a static call to a Msg method, with one nested subclass per method
 * name: debug, error, info, notice, warn and format. Each subclass hands its method name and
 * argument expressions to the private constructor, and the String constructors first wrap the text
 * in a literal. createRValue keeps the first argument as is and packs any further arguments into
 * one Object array with primitives boxed, so the generated call always has one or two arguments.
 */
package com.melnodor.sb.codegen.cg.expr;

import com.melnodor.sb.codegen.JaninoUtil;
import com.melnodor.sb.codegen.OptimizationContext;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import org.codehaus.commons.compiler.CompileException;
import org.codehaus.janino.Java;

/**
 * Generates a call to one of the {@link Msg} logging methods
 *
 */
public abstract class MsgCall extends StaticMethodCall {

    public static class MsgDebug extends MsgCall {
        public MsgDebug(Expr ... expr)   { super("debug", expr);  }
        public MsgDebug(String string) { this(CG.literal(string));  }
    }
    public static class MsgError extends MsgCall {
        public MsgError(Expr ... expr)   { super("error", expr);  }
        public MsgError(String string) { this(CG.literal(string));  }
    }
    public static class MsgInfo extends MsgCall {
        public MsgInfo(Expr ... expr)   { super("info", expr);  }
        public MsgInfo(String string) { this(CG.literal(string));   }
    }
    public static class MsgNotice extends MsgCall {
        public MsgNotice(Expr ... expr)   { super("notice", expr);  }
        public MsgNotice(String string) { this(CG.literal(string));  }
    }
    public static class MsgWarn extends MsgCall {
        public MsgWarn(Expr ... expr)   { super("warn", expr);  }
        public MsgWarn(String string) { this(CG.literal(string));  }
    }

    public static class MsgFormat extends MsgCall {
        public MsgFormat(Expr ... expr) { super("format", expr); }
        /**
         * The format literal and the remaining expressions are combined by Util.concat into one
         * array, which goes to the varargs constructor.
         */
        public MsgFormat(String format, Expr ... expr) { this(Util.concat(CG.literal(format), expr)); }
    }


    /**
     * Being private, this constructor can only be reached from the nested subclasses, so the
     * method name is always one of their fixed names.
     */
    private MsgCall(String method, Expr ... exprs) {
        super(Msg.class, method, exprs);
    }

    @Override
    public Java.Rvalue createRValue(OptimizationContext opCtxt) throws CompileException {
        assert getExprs().length > 0; // There must be at least one argument.
        Java.Rvalue[] args;
        // Example: arguments (fmt, a, b) give args[0] = fmt and args[1] = new Object[]{a, b} with
        // primitives boxed, while a single argument gives one parameter and no array.
        if (getExprs().length > 1) {
            args = new Java.Rvalue[2];
            args[0] = getExprs()[0].createRValue(opCtxt);
            Expr[] rem = new Expr[getExprs().length - 1];
            System.arraycopy(getExprs(), 1, rem, 0, rem.length);
            args[1] = JaninoUtil.convertToInitializedArray(getLocation(), opCtxt, Type.OBJECT_ARRAY, JaninoUtil.wrapPrimitives(JaninoUtil.convertToRvalues(rem, opCtxt), opCtxt));
        }
        else {
            args = new Java.Rvalue[1];
            args[0] = getExprs()[0].createRValue(opCtxt);
        }

        // The receiver is Msg's qualified name split into components, which makes the invocation a
        // static call on that class.
        return new Java.MethodInvocation(getLocation(),
                new Java.AmbiguousName(getLocation(), Type.forClass(Msg.class).getComponents(opCtxt)),
                getMethodName(),
                args);
    }

}
