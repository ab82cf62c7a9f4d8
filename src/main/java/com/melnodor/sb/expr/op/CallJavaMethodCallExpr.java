/*
 * Builds and evaluates a call of a public static Java method. makeMethodCallOp checks the class's
 * package, resolves the method for the argument expressions and rejects instance methods. The
 * resolved descriptor then fixes the result type and the Method used in both evaluation paths.
 * Generated code evaluates every argument and, when any argument for a fixed primitive parameter
 * is null, leaves the result null. Otherwise it calls the method inside a try block, converts the
 * arguments through CallJavaUtil.convertArgs and turns a null object result into a null value.
 * calculateCurrentValue mirrors this by reflection, packing trailing arguments into the varargs
 * array itself.
 */
package com.melnodor.sb.expr.op;

import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.control.Try;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.Op;
import com.melnodor.sb.codegen.cg.expr.StaticMethodCall;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.CVarDecl;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.ExprUtil;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Location;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;

/**
 * A call of a public static Java method (calljava("class", "method", args...), or a Java function
 * registered under an alias). The arguments are converted to the parameter types by
 * {@link CallJavaUtil#convertArgs}; a null argument for a primitive parameter makes the result
 * null without calling the method; exceptions thrown by the method become evaluation errors.
 */
public class CallJavaMethodCallExpr extends CExpr {

    private final Class<?> callee;
    private final String methodName;
    private final CallJavaUtil.JavaMethodDescriptor desc;

    CallJavaMethodCallExpr(Location loc, Class<?> callee, String methodName, AggregateExpr[] args,
            CallJavaUtil.JavaMethodDescriptor desc) {
        super(loc, desc.getReturnCType(), args);
        this.callee = callee;
        this.methodName = methodName;
        this.desc = desc;
    }

    /** The call of the method of clazz named methodName that takes args. */
    public static CExpr makeMethodCallOp(Location loc, Class<?> clazz, String methodName, AggregateExpr[] args)
            throws ExprException {
        CallJavaUtil.checkForPackage(loc, clazz);
        CallJavaUtil.JavaMethodDescriptor desc = CallJavaUtil.resolveMethod(loc, clazz, methodName, args);
        // Both paths call the method without a receiver (invoke(null, ...) below), so only static
        // methods are accepted.
        if (!Modifier.isStatic(desc.getMethod().getModifiers()))
            throw new ExprException(loc, "Java method " + clazz.getName() + "." + methodName + " is not static");
        return new CallJavaMethodCallExpr(loc, clazz, methodName, args, desc);
    }

    public Method getMethod() {
        return desc.getMethod();
    }

    @Override
    protected CValue calculateImpl(GenerationContext genCtxt) {
        Method m = desc.getMethod();
        Class<?>[] params = m.getParameterTypes();
        CValue[] values = new CValue[getChildCount()];
        // Starts as false and ORs in the null test of each argument bound to a fixed primitive
        // parameter. For example, f(int, String) gives false || arg0 is null.
        Expr nullForPrimitive = CG.BOOL_FALSE;
        for (int i = 0; i < values.length; i++) {
            values[i] = getChild(i).calculate(genCtxt);
            Class<?> p = i < params.length ? params[i] : null;
            // Arguments with no matching parameter (p is null) and the varargs parameter itself
            // are left out of the null test.
            if (p != null && p.isPrimitive() && !(m.isVarArgs() && i == params.length - 1))
                nullForPrimitive = Op.OR(nullForPrimitive, values[i].nullExpr());
        }
        CVarDecl res = new CVarDecl(getLocation(), getType());
        res.add(genCtxt);
        // The code added to call runs only when no primitive-bound argument is null; otherwise res
        // keeps a null result.
        GenerationContext call = ExprUtil.genHandleNullCase(genCtxt, nullForPrimitive, res);
        // any failure of the method, unchecked ones too, is an evaluation error (as in CallJavaAggregateCallExpr)
        Try t = new Try();
        t.promoteException(Exception.class, EvalException.class);
        call.add(t);
        // From here on, code is added inside the try block, so argument conversion and the call
        // are both covered by the promoted exception.
        call = call.push(t.getBlock());
        Expr[] javaArgs = CallJavaUtil.convertArgs(values, m, call);
        // typed with the method's return type, so a primitive result is converted, not instanceof-checked
        Expr result = new StaticMethodCall(Type.forClass(callee), methodName, Type.forClass(m.getReturnType()), javaArgs);
        if (!m.getReturnType().isPrimitive()) { // called once; a null result is a null value, as in calculateCurrentValue
            VarDecl v = new VarDecl(Type.forClass(m.getReturnType()), null, result).addTo(call);
            call = ExprUtil.genHandleNullCase(call, v.isNull(), res);
            result = v;
        }
        // The conversion of the Java object can also throw EvalException.
        res.assignFrom(call, getType().fromJavaObject(call, result, EvalException.class));
        return res;
    }

    @Override
    protected Object calculateCurrentValue(RuntimeEnv env) throws ExprException, EvalException {
        Method m = desc.getMethod();
        Class<?>[] params = m.getParameterTypes();
        Object[] args = new Object[getChildCount()];
        for (int i = 0; i < args.length; i++) {
            args[i] = getChild(i).getCurrentValue(env);
            // A null for a primitive parameter ends evaluation with a null result before the
            // method is invoked, as in generated code. Arguments past params.length are not
            // checked here.
            if (args[i] == null && i < params.length && params[i].isPrimitive())
                return null;
        }
        // Reflection needs the varargs packed into one array. For example, with params (String,
        // int[]) and arguments (s, 1, 2), fixed is 1, the array holds {1, 2} and the final
        // arguments are [s, {1, 2}].
        if (m.isVarArgs()) {
            int fixed = params.length - 1;
            Class<?> component = params[fixed].getComponentType();
            // Math.max keeps the length at zero or more, so a call with only the fixed arguments
            // passes an empty array.
            Object varargs = java.lang.reflect.Array.newInstance(component, Math.max(0, args.length - fixed));
            for (int i = fixed; i < args.length; i++)
                java.lang.reflect.Array.set(varargs, i - fixed, args[i]);
            Object[] all = new Object[params.length];
            System.arraycopy(args, 0, all, 0, fixed);
            all[fixed] = varargs;
            args = all;
        }
        try {
            return m.invoke(null, args);
        } catch (InvocationTargetException e) {
            // The exception thrown by the method itself is reported, with its message, in place of
            // the reflection wrapper.
            Throwable cause = e.getCause() == null ? e : e.getCause();
            throw new EvalException(getLocation(), String.valueOf(cause.getMessage()), cause);
        } catch (IllegalAccessException | IllegalArgumentException e) {
            throw new EvalException(getLocation(), e.getMessage(), e);
        }
    }

    @Override
    protected String getStringRepImpl() {
        // Prints in calljava("class", "method", args...) form even when the call was made through
        // an alias.
        StringBuilder sb = new StringBuilder("calljava(\"").append(callee.getName()).append("\", \"").append(methodName)
                .append('"');
        for (int i = 0; i < getChildCount(); i++)
            sb.append(", ").append(getChild(i).getStringRep());
        return sb.append(')').toString();
    }

    @Override
    public boolean isPurelyFunctional() {
        // A Java method may have side effects or depend on state.
        return false;
    }

    /** Calls of different methods on the same arguments are different expressions. */
    @Override
    public boolean exprEquals(com.melnodor.sb.expr.TypedExpr o) {
        return super.exprEquals(o) && desc.getMethod().equals(((CallJavaMethodCallExpr) o).desc.getMethod());
    }

    @Override
    public int exprHashCode() {
        // The Method's hash is mixed in so that calls which exprEquals separates by method also
        // tend to hash apart.
        return super.exprHashCode() * 31 + desc.getMethod().hashCode();
    }

    @Override
    public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
        // The already resolved descriptor is reused, so copying does not resolve the method again
        // for the new children.
        return new CallJavaMethodCallExpr(getLocation(), callee, methodName,
                children.toArray(new AggregateExpr[children.size()]), desc);
    }
}
