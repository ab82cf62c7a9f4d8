/*
 * Resolves a Java method from a class by name and StreamBase argument types using reflection, and
 * generates the code expressions that pass arguments to it and unwrap its result. Resolution runs
 * from resolveMethod through getMatchingMethod to getMatchingMethods, which filters the class's
 * public methods with matchNonVarargsTypes and matchVarargsTypes. Those matchers rely on
 * doTypesMatch and the MATCHERS_MAP table. Each surviving candidate gets a StreamBase return type,
 * either mapped directly from its Java return class or obtained by invoking its
 * @CustomFunctionResolver method, and exactly one JavaMethodDescriptor must remain. Code
 * generation then uses convertArgs, getConverted and wrapArgument for the arguments, and
 * makeArgUnwrapper with UNWRAPPER_MAP for results. The two lookup tables are built once in static
 * initializers and are unmodifiable afterwards.
 */
package com.melnodor.sb.expr.op;

import com.melnodor.sb.ByteArrayView;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.client.CustomFunctionResolver;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.MethodCall;
import com.melnodor.sb.codegen.cg.expr.New;
import com.melnodor.sb.codegen.cg.expr.Op;
import com.melnodor.sb.codegen.cg.expr.StaticMethodCall;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.type.CListType;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.expr.type.CUtil;
import com.melnodor.sb.runtime.EvalUtil;
import com.melnodor.sb.runtime.RuntimeUtil;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CallJavaUtil
{
    /**
     * Pairs the CType a value has after unwrapping with the way to unwrap it. The way is one of
     * three: leave the expression as is, call an instance method on it, or pass it to a static
     * helper method.
     */
    public final static class UnwrapperInfo
    {
        private final String   unwrapMethodName;
        /**
         * When set, unwrap emits a static call on this class taking the expression, instead of
         * calling unwrapMethodName on the expression itself.
         */
        private final Class<?> unwrapHelperClass;  // Optional

        private final CType    unwrappedType;

        public UnwrapperInfo(CType type, String methodName)
        {
            assert (type != null);
            this.unwrapMethodName = methodName;
            this.unwrappedType = type;
            this.unwrapHelperClass = null;
        }

        public UnwrapperInfo(CType type, Class<?> clazz,
                String methodName)
        {
            assert (type != null);
            this.unwrapMethodName = methodName;
            this.unwrappedType = type;
            this.unwrapHelperClass = clazz;
        }

        /**
         * With neither a helper class nor a method name, the expression is returned unchanged.
         * Examples from UNWRAPPER_MAP: the Integer entry has only "intValue", so exp becomes
         * exp.intValue(). The byte[] entry has EvalUtil and "bytesToString", so exp becomes
         * EvalUtil.bytesToString(exp). The int entry has neither, so exp is returned as is.
         */
        public Expr unwrap(Expr exp)
        {
            if (this.unwrapHelperClass == null &&
                this.unwrapMethodName == null)
            {
                return exp;
            } else if (this.unwrapHelperClass == null)
            {
                return new MethodCall(exp, this.unwrapMethodName);
            } else
            {
                return CG.staticCall(this.unwrapHelperClass,
                        this.unwrapMethodName, exp);
            }
        }

        public CType getUnwrappedType()
        {
            return this.unwrappedType;
        }
    }

    /**
     * For each external expression Type, lists the Java classes that a parameter may equal, or be
     * a supertype of, to accept that type. BYTEARRAY and STRING both accept byte[] and String.
     * doTypesMatch asserts that a lookup here finds an entry, so every Type that
     * getExternalExpressionType can return needs one.
     */
    private static final Map<Type, Class<?>[]> MATCHERS_MAP;
    static
    {
        Map<Type, Class<?>[]> m =
            new HashMap<Type, Class<?>[]>();
        m.put(Type.BOOLEAN, new Class[] {boolean.class, Boolean.class});
        m.put(Type.BYTEARRAY, new Class[] {byte[].class, String.class});
        m.put(Type.STRING, new Class[] {byte[].class, String.class});
        m.put(Type.LONG, new Class[] {long.class, Long.class});
        m.put(Type.DOUBLE, new Class[] {double.class, Double.class});
        m.put(Type.INT, new Class[] {int.class, Integer.class});
        m.put(Type.TIMESTAMP, new Class[] {Timestamp.class});
        m.put(Type.BLOB, new Class[] {ByteArrayView.class});
        m.put(Type.TUPLE, new Class[] {Tuple.class});
        m.put(Type.LIST, new Class[] {List.class});
        MATCHERS_MAP = Collections.unmodifiableMap(m);
    }

    /**
     * Keyed by Java class. Boxed numbers and Boolean unwrap through their xxxValue method to the
     * primitive CType. Primitives, String and Timestamp pass through unchanged. byte[] becomes a
     * String through EvalUtil.bytesToString. Classes without an entry get no unwrapping in
     * makeArgUnwrapper.
     */
    private static final Map<Class<?>, CallJavaUtil.UnwrapperInfo> UNWRAPPER_MAP;
    static {
        Map<Class<?>, CallJavaUtil.UnwrapperInfo> m =
            new HashMap<Class<?>, CallJavaUtil.UnwrapperInfo>();
        m.put(Integer.class, new CallJavaUtil.UnwrapperInfo(
                CType.forClass(int.class),
                "intValue"));
        m.put(int.class, new CallJavaUtil.UnwrapperInfo(
                CType.forClass(int.class),
                null));
        m.put(Long.class, new CallJavaUtil.UnwrapperInfo(
                CType.forClass(long.class),
                "longValue"));
        m.put(long.class, new CallJavaUtil.UnwrapperInfo(
                CType.forClass(long.class),
                null));
        m.put(Boolean.class, new CallJavaUtil.UnwrapperInfo(
                CType.forClass(boolean.class),
                "booleanValue"));
        m.put(boolean.class, new CallJavaUtil.UnwrapperInfo(
                CType.forClass(boolean.class),
                null));
        m.put(Double.class, new CallJavaUtil.UnwrapperInfo(
                CType.forClass(double.class),
                "doubleValue"));
        m.put(double.class, new CallJavaUtil.UnwrapperInfo(
                CType.forClass(double.class),
                null));
        m.put(byte[].class, new CallJavaUtil.UnwrapperInfo(
                CType.forClass(String.class),
                EvalUtil.class,
                "bytesToString"));
        m.put(String.class, new CallJavaUtil.UnwrapperInfo(
                CType.forClass(String.class),
                null));
        m.put(Timestamp.class, new CallJavaUtil.UnwrapperInfo(
                CType.forClass(Timestamp.class),
                null));
        UNWRAPPER_MAP = Collections.unmodifiableMap(m);
    }

    /**
     * Builds an expression that turns cval into a toCls value when the plain external expression
     * is not assignable to toCls. The list-to-array case is checked first, before the external
     * expression is computed. The byte[] case goes through EvalUtil.stringToBytes without a null
     * guard. All other cases guard with cval's null check.
     */
    private static Expr wrapArgument(CValue cval, Class<?> toCls,
            GenerationContext genCtxt)
    {
        // Lists passed to array parameters are mapped to primitive Java arrays.
        if (toCls.isArray() && cval.getType().isList()) {
            CListType type = (CListType) cval.getType();
            return type.primitiveValueArrayRef(cval, toCls);
        }
        Expr e = cval.toExternalExpression(genCtxt);
        if (toCls == byte[].class)
        {
            return new StaticMethodCall(EvalUtil.class, "stringToBytes", e);
        } else if (toCls == Timestamp.class || toCls == ByteArrayView.class ||
                toCls == Object.class)
        {
            // Timestamp, ByteArrayView and Object parameters only need a cast of the external
            // value. A null input becomes a typed null rather than a cast of the value.
            return new Op.Ternary(
                    cval.nullExpr(),
                    CG.Null.cast(toCls),
                    e.cast(toCls));
        } else
        {
            // Any other class is constructed from the external value, so the generated code needs
            // toCls to have a constructor that accepts that value's type.
            return new Op.Ternary(
                    cval.nullExpr(),
                    CG.Null.cast(toCls),
                    new New(toCls, e));
        }
    }

    /**
     * Looks up retType in UNWRAPPER_MAP. Classes with no entry, such as Tuple or List, return exp
     * unchanged. Example: Long.class yields exp.longValue().
     */
    public static Expr makeArgUnwrapper(Expr exp, Class<?> retType)
    {
        CallJavaUtil.UnwrapperInfo unwrapper = getUnwrapper(retType);
        if (unwrapper != null)
        {
            return unwrapper.unwrap(exp);
        } else
        {
            return exp;
        }
    }

    /**
     * All members are static, so the constructor is private to keep instances from being made.
     */
    private CallJavaUtil()
    {
        // Should never be called.
    }

    /**
     * Converts the argument expressions to CTypes and goes through the CType overload, so no
     * return type is supplied.
     */
    static JavaMethodDescriptor resolveMethod(Location loc, Class<?> calledClass,
            String methodName, AggregateExpr[] args) throws ExprException
    {
        CType[] argTypes = CUtil.toCTypes(args);
        return resolveMethod(loc, calledClass, methodName, argTypes);
    }

    /**
     * Finds the single compatible method, with suppliedRetType overriding the computed return type
     * when it is non-null, and then rejects it unless it is public. Each failure is reported as an
     * ExprException at loc.
     */
    static JavaMethodDescriptor resolveMethod(Location loc, Class<?> calledClass,
            String methodName, CompleteDataType[] argTypes, CompleteDataType suppliedRetType)
    throws ExprException
    {
        JavaMethodDescriptor m = getMatchingMethod(loc, calledClass,
                methodName, argTypes, suppliedRetType);

        if (Modifier.isPublic(m.getMethod().getModifiers()))
        {
            return m;
        } else
        {
            throw new ExprException(loc, Msg.format(
                    "Java method {0}({1}) is not public",
                    methodName,
                    classListToString(Arrays.asList(m.getMethod().getParameterTypes()))));
        }
    }

    /**
     * Passes a null supplied return type, so the return type is derived from the method itself or
     * from its resolver.
     */
    static JavaMethodDescriptor resolveMethod(Location loc, Class<?> calledClass,
            String methodName, CType[] methodArgTypes) throws ExprException
    {
        return resolveMethod(loc, calledClass, methodName,
                CUtil.toCompleteDataTypes(methodArgTypes), null);
    }

    /**
     * getMatchingMethods has already thrown if nothing matched by name and parameters. A single
     * candidate returns at once when a return type is supplied (the descriptor constructor
     * validates it), or when it is simple (its type is mapped from the Java return class). Control
     * reaches the loop only with several candidates, or with one non-simple candidate and no
     * supplied type, which then needs its resolver. Example: overloads taking Object and int both
     * accept an int argument, because doTypesMatch accepts Object for any type, so both survive
     * matching.
     */
    private static JavaMethodDescriptor getMatchingMethod(Location loc, Class<?> calledClass,
            String methodName, CompleteDataType[] argTypes, CompleteDataType suppliedRetType)
    throws ExprException
    {
        List<Method> matchingMethods = getMatchingMethods(loc, calledClass, methodName, argTypes);
        if (matchingMethods.size() == 1)
        {
            Method matchingMethod = matchingMethods.get(0);

            // The supplied return type is checked against the method's return type in the
            // JavaMethodDescriptor constructor.
            if (suppliedRetType != null)
            {
                return new JavaMethodDescriptor(loc, matchingMethod, suppliedRetType);
            } else if (isSimpleMethod(matchingMethod))
            {
                return new JavaMethodDescriptor(loc, matchingMethod);
            }
        }
        List<JavaMethodDescriptor> matchingMethodsDescs = new ArrayList<JavaMethodDescriptor>();
        for (Method m : matchingMethods)
        {
            CompleteDataType computedRetType;
            // Simple methods take their type from getReturnTypePrim. All others call their custom
            // function resolver, which throws if the method has no @CustomFunctionResolver.
            if (isSimpleMethod(m))
            {
                // Simple methods map directly to simple StreamBase types.
                computedRetType = CompleteDataType.forSimpleType(
                        getReturnTypePrim(loc, m));
            } else
            {
                // Other methods need a custom function resolver.
                computedRetType = getReturnType(loc, m, argTypes);
            }
            // Candidates whose computed type is null are dropped here. They take no part in the
            // ambiguity check and cannot be chosen.
            if (computedRetType != null)
            {
                // A supplied return type takes precedence over the computed one.
                CompleteDataType retType = suppliedRetType == null ? computedRetType : suppliedRetType;
                matchingMethodsDescs.add(new JavaMethodDescriptor(loc, m, retType));
            }
        }
        // Reached when every candidate was dropped because its computed return type was null.
        if (matchingMethodsDescs.isEmpty())
        {
            throw new ExprException(loc, Msg.format(
                    "None of the Java methods named \"{0}\" in {1} are compatible with parameter(s): {2}",
                    methodName,
                    calledClass,
                    completeTypeListToString(argTypes)));
        } else if (matchingMethodsDescs.size() > 1)
        {
            // Two or more candidates kept a return type. Nothing ranks one above another, so the
            // call is rejected rather than guessed.
            throw new ExprException(loc, Msg.format(
                    "Ambiguity error: Multiple Java methods named \"{0}\" in {1} are compatible with parameter(s): {2}",
                    methodName,
                    calledClass,
                    completeTypeListToString(argTypes)));
        }
        return matchingMethodsDescs.get(0);
    }

    /**
     * Return a list of the public java methods matching name and arg types.
     * Throws if there is none.
     */
    static List<Method> getMatchingMethods(Location loc, Class<?> calledClass,
            String methodName, CompleteDataType[] argTypes) throws ExprException
    {
        // getMethods returns only public methods, including inherited ones. A method is kept only
        // when its name matches exactly, its vararg tail matches and its fixed parameters match,
        // with both checks applied to the same argTypes.
        Method[] methods = calledClass.getMethods();
        List<Method> matchingMethods = new ArrayList<Method>();
        for (int i = 0; i < methods.length; i++)
        {
            final Method method = methods[i];
            if (method.getName().equals(methodName) &&
                matchVarargsTypes(method, argTypes) &&
                matchNonVarargsTypes(method, argTypes))
            {
               matchingMethods.add(method);
            }
        }
        // An empty result throws here, so callers receive a non-empty list.
        if (matchingMethods.isEmpty())
        {
            throw new ExprException(loc, Msg.format(
                    "None of the Java methods named \"{0}\" in {1} are compatible with parameter(s): {2}",
                    methodName,
                    calledClass,
                    completeTypeListToString(argTypes)));
        }
        return matchingMethods;
    }

    /**
     * Returns true if the non-vararg parameters of the given Method match argTypes.
     * A null argument type matches any non-primitive parameter.
     */
    private static boolean matchNonVarargsTypes(Method method, CompleteDataType[] argTypes)
    {
        // For a varargs method, argCount is the smaller of the argument count and the
        // fixed-parameter count. Requiring it to equal the fixed count means at least that many
        // arguments must be given. Example: m(String, int...) with no arguments gives
        // parameterCount 1 and argCount 0, so it fails; with three arguments both are 1. Without
        // varargs the counts must be exactly equal.
        int parameterCount;
        int argCount;
        if (method.isVarArgs())
        {
            // Method has a vararg, parse any non-varargs types.
            parameterCount = method.getParameterCount() - 1;

            // Last CompleteDataType may be nonvarargs or beginning of varargs
            argCount = argTypes.length > parameterCount ? parameterCount : argTypes.length;
        } else
        {
            // Method does not have a vararg, parse all types.
            parameterCount = method.getParameterCount();
            argCount = argTypes.length;
        }

        Class<?>[] methodParams = method.getParameterTypes();
        java.lang.reflect.Type[] methodGenericTypes = method.getGenericParameterTypes();

        if (argCount != parameterCount)
        {
            return false;
        }

        // Compare any non-varargs arguments
        for (int argIdx = 0; argIdx < argCount; argIdx++)
        {
            // A null argument type is skipped for reference parameters but rejected for primitive
            // ones. Lists are compared against the generic parameter type, so their element type
            // counts. All other types go through doTypesMatch on their external expression type.
            if ((argTypes[argIdx] != null) || methodParams[argIdx].isPrimitive())
            {
                if (argTypes[argIdx] == null)
                {
                    return false;
                }

                final CType argType = CUtil.toCType(argTypes[argIdx]);
                final boolean isList = argType.isList();

                if (!((isList && CListType.areSameTypes(argType, methodGenericTypes[argIdx])) ||
                      (!isList && doTypesMatch(argType.getExternalExpressionType(), methodParams[argIdx]))))
                {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Returns true if the given Method's vararg parameter matches argTypes.
     * Methods without a vararg always match.
     *
     * Note: This function does not check the non-vararg parameters; the vararg parameter and
     * the vararg CTypes are compared component-wise.
     */
    private static boolean matchVarargsTypes(Method method, CompleteDataType[] argTypes)
    {
        // Checks only the arguments at or after the vararg position. When exactly one argument
        // lands there, matchOneVararg decides, because that argument may be the whole array or a
        // single element. Too few arguments leave the loop empty and return true;
        // matchNonVarargsTypes rejects the short case.
        if (!method.isVarArgs())
        {
            return true;
        }

        int parameterCount = method.getParameterCount();
        int argCount = argTypes.length;

        Class<?>[] methodParams = method.getParameterTypes();
        java.lang.reflect.Type[] methodGenericTypes = method.getGenericParameterTypes();
        int varargParameterIdx = parameterCount - 1;
        java.lang.reflect.Type lastParamGenericType = methodGenericTypes[varargParameterIdx];
        Class<?> lastParamClass = methodParams[varargParameterIdx];

        // If there is exactly one vararg invocation argument, then match it
        // directly against the varargs method parameter.
        if (parameterCount == argCount)
        {
            final CType argType = CUtil.toCType(argTypes[varargParameterIdx]);
            return matchOneVararg(lastParamGenericType, lastParamClass, argType);
        }

        // Each trailing argument must match the vararg component type. Example: m(String, int...)
        // called with (string, int, int) gives parameterCount 2 and argCount 3, so indices 1 and 2
        // are each checked against int.
        for (int varargIdx = parameterCount - 1; varargIdx < argCount; varargIdx++)
        {
            final CType argType = CUtil.toCType(argTypes[varargIdx]);
            // A null argument cannot fill a primitive vararg element.
            if ((argType == null) && lastParamClass.getComponentType().isPrimitive())
            {
                return false;
            }
            if (argType != null)
            {
                boolean isList = argType.isList();
                // A list argument is checked by CListType.elementTypeOf as one element of the
                // vararg's generic type. Other arguments are checked against the component class.
                if ((isList && CListType.elementTypeOf(argType, lastParamGenericType)) ||
                    (!isList && doTypesMatch(argType.getExternalExpressionType(), lastParamClass.getComponentType())))
                {
                    continue;
                }
                return false;
            }
        }

        return true;
    }

    // Returns true if the given Method's single vararg parameter matches argType.
    private static boolean matchOneVararg(java.lang.reflect.Type paramGenericType, Class<?> paramClass, CType argType)
    {
        // A null argument may stand for the vararg array or an element, so it is accepted unless
        // the component type is primitive.
        if (argType == null)
        {
            return !paramClass.getComponentType().isPrimitive();
        }

        // A list argument matches if it equals the whole vararg parameter type or its element
        // type. If neither holds, it still falls through to the class checks below.
        if (argType.isList())
        {
            if (CListType.areSameTypes(argType, paramGenericType) ||
                CListType.elementTypeOf(argType, paramGenericType))
            {
                return true;
            }
        }

        // A non-list argument may match the array class itself or its component class. Example: a
        // lone int passed to int... fails against int[].class but matches int.class.
        if (!doTypesMatch(argType.getExternalExpressionType(), paramClass) &&
            !doTypesMatch(argType.getExternalExpressionType(), paramClass.getComponentType()))
        {
            return false;
        }

        return true;
    }


   /**
    * Calls the custom function resolver of a Java method to get the StreamBase type of the
    * method's return type.
    *
    * If the @CustomFunctionResolver annotation specifies args, the resolver is invoked with
    * those args; otherwise it is invoked with the argument types, the vararg types being
    * passed as one array.
    */
    static CompleteDataType getReturnType(Location loc, Method method, CompleteDataType[] argTypes)
    throws ExprException
    {
        // Invoke custom resolver
        try
        {
            // args is an out parameter: getResolver stores the annotation's String arguments in
            // args[0] when there are any, and leaves it null otherwise.
            String[][] args = new String[1][1];
            args[0] = null;

            Method resolved = getResolver(loc, method, args);

            Object[] newArgs;
            if (args[0] != null)
            {
                // The String[] is wrapped in an Object[] so invoke passes it as one parameter
                // instead of spreading it across the resolver's parameters.
                newArgs = new Object[] { args[0] };
            }
            else
            {
                if (method.isVarArgs())
                {
                    // The fixed arguments are passed one by one and the rest are packed into a
                    // CompleteDataType[] for the resolver's last parameter. Example: argTypes [x,
                    // y, z] for f(a, b...) gives newArgs [x, [y, z]]. With only [x], the last slot
                    // receives an empty array.
                    final Class<?>[] params = resolved.getParameterTypes();
                    final int lastArgIndex = params.length - 1;
                    newArgs = new Object[params.length];
                    int n;
                    for (n = 0; n < lastArgIndex; n++)
                    {
                        newArgs[n] = argTypes[n];
                    }

                    CompleteDataType[] lastArg = new CompleteDataType[argTypes.length - n];
                    int lastArgPos = 0;
                    for ( ; n < argTypes.length; n++)
                    {
                        lastArg[lastArgPos] = argTypes[n];
                        lastArgPos++;
                    }
                    newArgs[lastArgIndex] = lastArg;
                }
                else
                {
                    // Without varargs, each argument type lines up with one resolver parameter, as
                    // getResolver built it.
                    newArgs = argTypes;
                }
            }
            // The receiver is null because getResolver requires the typed resolver to be static,
            // and the cast relies on its CompleteDataType return type.
            return (CompleteDataType) resolved.invoke(null, newArgs);
        } catch (InvocationTargetException e)
        {
            // The message carries the resolver's own exception message, taken from the cause that
            // invoke wrapped.
            throw new ExprException(loc, Msg.format(
                    "Exception invoking custom function resolver for {0}: {1}",
                    method.getName(),
                    e.getCause().getMessage()),
                e);
        } catch (IllegalAccessException e)
        {
            throw new ExprException(loc, Msg.format(
                    "Illegal access to custom function resolver for {0}: {1}",
                    method.getName(),
                    e.getMessage()),
                    e);
        } catch (IllegalArgumentException e)
        {
            throw new ExprException(loc, Msg.format(
                    "Illegal arguments to custom function resolver for {0}: {1}",
                    method.getName(),
                    e.getMessage()),
                    e);
        }
    }

    private static Method getResolver(Location loc, Method method, String[][] args)
    throws ExprException
    {
        CustomFunctionResolver cfr = getResolverPrim(method);
        if (cfr == null)
        {
            throw new ExprException(loc, Msg.format(
                "The custom function \"{0}\" must have a custom function resolver",
                method.getName()));
        }

        if (cfr.args().length > 0)
        {
            try
            {
                args[0] = cfr.args();
                return method.getDeclaringClass().getDeclaredMethod(cfr.value(), cfr.args().getClass());
            } catch (NoSuchMethodException e)
            {
                throw new ExprException(loc, "Error getting arguments to CustomFunctionResolver: " + e.getMessage());
            }
        }

        // Otherwise the resolver signature mirrors the method: one CompleteDataType per parameter,
        // with the last one a CompleteDataType[] when the method is varargs. Example: f(int,
        // String...) needs resolver(CompleteDataType, CompleteDataType[]).
        Class<?>[] paramTypes = method.getParameterTypes();
        final int argCount = paramTypes.length;
        Class<?>[] resolverArgTypes = new Class<?>[argCount];

        for (int i = 0; i < argCount; i++)
        {
            resolverArgTypes[i] = CompleteDataType.class;
        }
        if (method.isVarArgs())
        {
            resolverArgTypes[argCount - 1] = CompleteDataType[].class;
        }

        final Method resolverMethod;
        try
        {
            resolverMethod = method.getDeclaringClass()
                                   .getDeclaredMethod(cfr.value(), resolverArgTypes);
        } catch (Exception e) {
            throw new ExprException(loc, Msg.format(
                    "The custom function resolver method \"{0}({1})\" can not be found",
                    cfr.value(),
                    classListToString(Arrays.asList(resolverArgTypes))),
                e);
        }

        // The return type must be exactly CompleteDataType, because getReturnType casts the invoke
        // result to it.
        if (!resolverMethod.getReturnType().equals(CompleteDataType.class))
        {
            throw new ExprException(loc, Msg.format(
                    "The return type of the custom function resolver method \"{0}\" is not \"{1}\"",
                    cfr.value(),
                    CompleteDataType.class.getSimpleName()));
        }
        // Must be static, because getReturnType invokes it with a null receiver.
        if (!Modifier.isStatic(resolverMethod.getModifiers()))
        {
            throw new ExprException(loc, Msg.format(
                    "The custom function resolver method \"{0}\" is not static",
                    cfr.value()));
        }
        if (!Modifier.isPublic(resolverMethod.getModifiers()))
        {
            throw new ExprException(loc, Msg.format(
                    "The custom function resolver method \"{0}\" is not public",
                    cfr.value()));
        }
        return resolverMethod;
    }

    private static CustomFunctionResolver getResolverPrim(Method method)
    {
        return method.getAnnotation(CustomFunctionResolver.class);
    }

    private static boolean hasResolver(Method method)
    {
        return getResolverPrim(method) != null;
    }

    /**
     * Returns null for void. Otherwise returns the DataType mapped from the Java return class, and
     * throws if there is no mapping.
     */
    static DataType getReturnTypePrim(Location loc, Method method) throws ExprException
    {
        Class<?> retClass = method.getReturnType();
        if (retClass.equals(void.class))
        {
            return null;
        } else
        {
            DataType type = DataType.forType(retClass);
            if (type == null)
            {
                throw new ExprException(loc, Msg.format(
                        "Java method {0}({1}) has return type {2}, " +
                        "which cannot be converted to a StreamBase type",
                        method.getName(),
                        Arrays.asList(method.getParameterTypes()),
                        retClass));
            }
            return type;
        }
    }

    /**
     * Holds a resolved method, its StreamBase return type and the source location used for errors.
     * Both constructors check or compute the return type, so a built descriptor always has a
     * non-null type that fits the method.
     */
    static class JavaMethodDescriptor implements LocatedItem
    {
        private final Method method;
        private final CompleteDataType returnType;
        private final Location loc;

        /**
         * A list type must match the Java return class through CListType.areSameTypes. Any other
         * type must equal the DataType mapped from the Java return class. For a void method that
         * mapping is null, so the equals fails and an error is thrown. An unmappable return class
         * throws from getReturnTypePrim before this message is built.
         */
        JavaMethodDescriptor(Location loc, Method method, CompleteDataType returnType)
            throws ExprException
        {
            final CType cRetType = CUtil.toCType(returnType);
            if (cRetType.isList()
                    ? !CListType.areSameTypes(cRetType, method.getReturnType())
                    : !returnType.getDataType().equals(
                            CallJavaUtil.getReturnTypePrim(loc, method)))
            {
                throw new ExprException(
                        loc,
                        Msg.format(
                            "The Java return type of method {0} ({1}) is not compatible with the specified StreamBase type ({2})",
                            method.getName(),
                            method.getReturnType(),
                            cRetType));
            }

            this.loc = loc;
            this.method = method;
            this.returnType = returnType;
        }

        /**
         * Derives the type from the Java return class. A void method yields null and is rejected
         * here.
         */
        JavaMethodDescriptor(Location loc, Method method) throws ExprException
        {
            this.loc = loc;
            this.method = method;
            this.returnType = computeReturnType(loc, method);
            if (this.returnType == null)
            {
                throw new ExprException(
                        loc,
                        Msg.format(
                            "Method {0} has a return type of {1}, which cannot be mapped to a StreamBase type",
                            method.getName(),
                            method.getReturnType().getName()));
            }
        }

        private static CompleteDataType computeReturnType(Location loc, Method method)
        throws ExprException
        {
            DataType retType = CallJavaUtil.getReturnTypePrim(loc, method);
            if (retType == null) // void return type
            {
                return null;
            }
            // Callers use this only for simple methods, whose return class maps to a simple type.
            assert CompleteDataType.isSimpleType(retType);
            return CompleteDataType.forSimpleType(retType);
        }

        public Method getMethod()
        {
            return this.method;
        }

        public CompleteDataType getReturnType()
        {
            return this.returnType;
        }

        public CType getReturnCType()
        {
            // The CType is converted again on each call rather than stored.
            return CUtil.toCType(returnType);
        }

        @Override
        public Location getLocation()
        {
            return this.loc;
        }
    }


    /**
     * Returns true if the method has no custom function resolver and all of its parameter
     * types (including the vararg component type) and its return type are Object, void or
     * simple StreamBase types.
     */
    static boolean isSimpleMethod(Method method)
    {
        // A method that has a resolver is never simple, even if all of its types are plain.
        if (hasResolver(method))
            return false;

        Class<?>[] paramTypes = method.getParameterTypes();
        int nArgs = paramTypes.length;
        // The vararg component type is checked on its own and then left out of the loop. Example:
        // f(String, Object...) checks Object first, then String.
        if (method.isVarArgs())
        {
            nArgs--;
            Class<?> arg = paramTypes[nArgs].getComponentType();
            if (!Object.class.equals(arg) && !CompleteDataType.isSimpleType(DataType.forType(arg)))
                return false;
        }
        for (int i = 0; i < nArgs; i++)
        {
            if (!Object.class.equals(paramTypes[i]) && !CompleteDataType.isSimpleType(DataType.forType(paramTypes[i])))
                return false;
        }
        Class<?> retType = method.getReturnType();
        return retType.equals(void.class) || CompleteDataType.isSimpleType(DataType.forType(retType));
    }


    private static boolean doTypesMatch(Type type, Class<?> clazz)
    {
        // An Object parameter accepts any argument type.
        if (Object.class.equals(clazz))
        {
            return true;
        }
        Class<?>[] matchers = MATCHERS_MAP.get(type);
        assert (matchers != null);
        for (int i = 0; i < matchers.length; i++)
        {
            // Matches when the parameter class equals a matcher class or is a supertype of one.
            // Example: Type.STRING against a CharSequence parameter succeeds, because CharSequence
            // is assignable from String. Type.INT against long.class fails, because
            // isAssignableFrom does not widen primitives.
            if (matchers[i].equals(clazz) || clazz.isAssignableFrom(matchers[i]))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns an expression that adapts the given AggregateExpr into the given paramClass.
     */
    static Expr getConverted(Class<?> paramClass, AggregateExpr arg, GenerationContext genCtxt)
    {
        // The value is calculated once and reused by every branch below.
        final CValue cval = arg.calculate(genCtxt);
        // An object parameter (Integer, Object...) takes null for a null int, long, double or bool.
        if (!paramClass.isPrimitive() && cval.getType() instanceof com.melnodor.sb.expr.type.CPrimitiveType)
            return cval.getType().toJavaObject(cval, genCtxt, RuntimeException.class);
        // Converted toward paramClass and used directly when the parameter is primitive, or can
        // hold the argument's value class or its Java object class. Otherwise wrapArgument builds
        // its own conversion from cval.
        final Expr expr = cval.toExternalExpression(genCtxt, paramClass);

        if (paramClass.isPrimitive() || paramClass.isAssignableFrom(arg.getType().getValueClass()) ||
                                        paramClass.isAssignableFrom(arg.getType().getJavaObjectClass()))
        {
            return expr;
        }
        else
        {
            return wrapArgument(cval, paramClass, genCtxt);
        }
    }

    /**
     * Converts the array of CValues to an array of Exprs, where each expr is assignment compatible
     * with its corresponding method param.
     */
    static Expr[] convertArgs(final CValue[] args, final Method method, GenerationContext genCtxt)
    {
        // The result is sized by the argument count, not the parameter count, so the vararg tail
        // gets one slot per argument.
        Class<?>[] paramClasses = method.getParameterTypes();
        Expr[] convertedArgs = new Expr[args.length];

        int paramsCount = paramClasses.length;

        // A lone vararg argument is converted to the vararg array type, or, failing that,
        // to its component type.
        if (method.isVarArgs())
        {
            paramsCount -= 1;
            // Exactly one argument lands in the vararg position. An AssertionError from converting
            // it to the array class is taken as the signal to convert it to the component type
            // instead.
            if (paramsCount == convertedArgs.length - 1)
            {
                try
                {
                    convertedArgs[paramsCount] = args[paramsCount].toExternalExpression(genCtxt, paramClasses[paramsCount]);
                }
                catch (java.lang.AssertionError e)
                {
                    convertedArgs[paramsCount] = args[paramsCount].toExternalExpression(genCtxt, paramClasses[paramsCount].getComponentType());
                }
            }
            else // Multiple vararg parameters
            {
                // Each trailing argument is converted to the component type. Example: f(String,
                // int...) with three arguments gives paramsCount 1, so indices 1 and 2 become int.
                // With only one argument, this loop runs zero times.
                final Class<?> lastParamClass = paramClasses[paramsCount].getComponentType();
                for (int n = paramsCount; n < convertedArgs.length; n++)
                {
                    convertedArgs[n] = getConverted(lastParamClass, args[n], genCtxt);
                }
            }
        }

        // The fixed parameters are converted last. paramsCount already excludes the vararg slot,
        // which is filled above.
        for (int i = 0; i < paramsCount; i++)
        {
            convertedArgs[i] = getConverted(paramClasses[i], args[i], genCtxt);
        }
        return convertedArgs;
    }

    /**
     * Returns the unwrapper for the given Java type (Integer, int, Long, long...),
     * or null if no mapping exists.
     */
    public static UnwrapperInfo getUnwrapper(Class<?> type)
    {
        return UNWRAPPER_MAP.get(type);
    }

    static String completeTypeListToString(CompleteDataType[] args)
    {
        final String s = Util.toString(args);
        // Strips the outer brackets from Util.toString's output so the types can be embedded in
        // messages. Example: "[int, string]" becomes "int, string".
        assert s.charAt(0) == '[' && s.charAt(s.length()-1) == ']';
        return s.subSequence(1, s.length()-1).toString();
    }

    private static String classListToString(final List<Class<?>> args)
    {
        // Joins simple class names with ", ". The hasNext flag keeps a separator off the end. An
        // empty list gives "", and [String, int] gives "String, int".
        final StringBuffer buf = new StringBuffer();
        final Iterator<Class<?>> i = args.iterator();
        for (boolean hasNext = i.hasNext(); hasNext;)
        {
            final Class<?> arg = i.next();
            buf.append(arg.getSimpleName());
            hasNext = i.hasNext();
            if (hasNext) {
                buf.append(", ");
            }
        }
        return buf.toString();
    }

    public static void checkForPackage(LocatedItem loc, Class<?> callee)
    throws ExprException
    {
        // Classes whose package name is empty by Util.isEmpty are rejected, with the error
        // reported at loc.
        if (Util.isEmpty(RuntimeUtil.getPackageName(callee)))
        {
            throw new ExprException(loc, Msg.format("Cannot call into Java class \"{0}\" in the default package." +
                    " Try specifying a package for the class.",
                    callee.getName()));
        }
    }
}
