/*
 * A method invocation node made of an optional receiver, a method name, argument expressions and
 * an optional return type. With no receiver, the call is unqualified, unless refactoring later
 * supplies an instance to use as the receiver. createRValue builds a Janino MethodInvocation,
 * converting each argument through JaninoUtil. The nested SuperMethodCall emits a superclass
 * invocation instead, as long as its receiver is still empty.
 */
package com.melnodor.sb.codegen.cg.expr;

import com.melnodor.sb.codegen.JaninoUtil;
import com.melnodor.sb.codegen.OptimizationContext;
import com.melnodor.sb.codegen.RefactorContext;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.util.Msg;

import org.codehaus.commons.compiler.CompileException;
import org.codehaus.janino.Java;

/**
 * A method invocation expression.
 *
 */
public class MethodCall extends Expr {

    private final String methodName;
    private final Expr[] args;
    /**
     * Not final, because refactorStatement may fill it in when the call was built without a
     * receiver.
     */
    private Expr object;

    public MethodCall(Expr object, String methodName, Expr... args) {
        // The cast picks the constructor that takes a return type, leaving that type unknown.
        this(object, methodName, (Type) null, args);
    }

    public MethodCall(Expr object, String methodName, Type returnType, Expr... args) {
        super(returnType);
        this.object = object;
        this.methodName = methodName;
        this.args = args;

        // The names this and super are rejected with an Error, because constructor and superclass
        // calls are built by other node types.
        if (methodName.equals("this")) {
            throw new Error("please use CG.CallThis");
        }
        if (methodName.equals("super")) {
            throw new Error("please use CG.CallSuper");
        }

        // These null checks on args and their elements run only when assertions are enabled.
        assert args != null;
        for (int i = 0; i < args.length; ++i) {
            assert args[i] != null : Msg.format("On method: {0}, argument {1} is null", methodName,
                    i);
        }
    }

    /**
     * @param methodName
     *            name of the method
     * @param args
     *            the expressions that make up the argument for the method
     */
    public MethodCall(final String methodName, final Expr... args) {
        this((Expr) null, methodName, args);
    }

    /**
     * @param method
     *            name of the method
     */
    public MethodCall(final String method) {
        this((Expr) null, method, Expr.EMPTY_EXPR_ARRAY);
    }

    /**
     * Creates a call without arguments.
     * 
     * @param object
     *            - the object on which the specified method is to be called.
     * @param method
     *            - the name of the method
     */
    public MethodCall(final Expr object, final String method) {
        this(object, method, Expr.EMPTY_EXPR_ARRAY);
    }

    public static SuperMethodCall _super(String method, Expr... args) {
        return new MethodCall.SuperMethodCall(method, args);
    }

    public String getName() {
        return methodName;
    }

    protected Expr[] getArgs() {
        return args;
    }

    protected Expr getObject() {
        return this.object;
    }

    /**
     * A missing receiver is filled with the given instance; an existing receiver and every
     * argument are refactored only if not already refactored, so nodes shared between trees are
     * handled once.
     */
    @Override
    protected void refactorStatement(RefactorContext context, Type type, Expr instance,
            boolean isStatic) {
        if (this.object != null) {
            if (!this.object.isRefactored()) {
                this.object.doRefactorStatement(context, type, instance, isStatic);
            }
        } else {
            if (instance != null) {
                this.object = instance;
            }
        }
        if (this.args != null) {
            for (Expr expr : this.args) {
                if (!expr.isRefactored()) {
                    expr.doRefactorStatement(context, type, instance, isStatic);
                }
            }
        }
    }

    /**
     * Unlike the base cast(Type), this always wraps in a Cast, even when the return type already
     * matches.
     */
    @Override
    public Expr cast(Type type) {
        return new Cast(type, this);
    }

    @Override
    public Expr cast(Class<?> clazz) {
        return new Cast(clazz, this);
    }

    @Override
    public String toString() {
        return this.methodName + "(...)";
    }

    @Override
    public Java.Rvalue createRValue(OptimizationContext opCtxt) throws CompileException {
        // A null target makes Janino produce an unqualified call such as name(args).
        return new Java.MethodInvocation(getLocation(), (this.object == null) ? null : this.object
                .createRValue(opCtxt), this.methodName, JaninoUtil.convertToRvalues(this.args, opCtxt));

    }

    /**
     * Builds a call such as super.name(args). Because the inherited refactorStatement may set a
     * receiver, a refactored instance turns it into an ordinary call on that receiver.
     */
    public static class SuperMethodCall extends MethodCall {

        public SuperMethodCall(String methodName, Expr... args) {
            super((Expr) null, methodName, args);
        }

        @Override
        public Java.Rvalue createRValue(OptimizationContext opCtxt) throws CompileException {
            Java.Rvalue rValue;
            if (this.getObject() != null) {
                rValue = new Java.MethodInvocation(getLocation(), this.getObject().createRValue(opCtxt),
                        this.getName(), JaninoUtil.convertToRvalues(getArgs(), opCtxt));
            } else {
                rValue = new Java.SuperclassMethodInvocation(getLocation(), this.getName(),
                        JaninoUtil.convertToRvalues(getArgs(), opCtxt));
            }
            return rValue;
        }

    }

}
