/*
 * Lets a user-written Java class that extends BaseAggregateWindow act as an aggregate function,
 * and generates the Java code that drives it. makeAggregateCallOp checks the class and calls
 * findForTypes. findForTypes requires no-argument calculate, release and init methods, settles on
 * exactly one accumulate overload for the argument types, and records its return type in a
 * Specifier. The expression keeps a field declaration whose initializer creates an instance of the
 * user class. initImpl, incrImpl, release and calculateImpl each emit a try block that calls init,
 * accumulate, release or calculate on that instance. setupInnerDataClass adds the field to the
 * window's data class, and setInnerDataClass lets an equivalent expression reuse a field already
 * registered there.
 */
package com.melnodor.sb.expr.op;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.codegen.CGUtil;
import com.melnodor.sb.codegen.cg.IStmtContainer;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.control.If;
import com.melnodor.sb.codegen.cg.control.Try;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.New;
import com.melnodor.sb.codegen.cg.expr.Op;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.codegen.cg.stmt.Comment;
import com.melnodor.sb.codegen.cg.structure.FieldDecl;
import com.melnodor.sb.dataclass.DataClassWrapperGen;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.AggregateFunctionBase;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.CVarDecl;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.type.CListType;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.expr.type.CUtil;
import com.melnodor.sb.operator.BaseAggregateWindow;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;

import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * User aggregate.  Allows user to define their own aggregate functions for
 * use in an aggregate window.
 */
public class CallJavaAggregateCallExpr extends AggregateFunctionBase {
    /**
     * Method names looked up by reflection; the generated calls in initImpl, release and incrImpl
     * use the same names as literal strings.
     */
    private static final String CALCULATE_METHOD_NAME = "calculate";
    private static final String ACCUMULATE_METHOD_NAME = "accumulate";
    private static final String RELEASE_METHOD_NAME = "release";
    private static final String INIT_METHOD_NAME = "init";

    /**
     * Kept for incrImpl, which evaluates each argument and passes the results to accumulate.
     */
    private final AggregateExpr[] args;
    private final Method accumulate;
    private final Method calculate;
    /**
     * Not final because setInnerDataClass may replace it with the field of an equivalent
     * expression found in the data class.
     */
    private FieldDecl userAggWindow;

    /**
     * Maps a series of StreamBase types to a signature for an
     * accumulate method.  Supports varargs
     */
    protected static class AccumulateSignature {
        /**
         * One DataType per accumulate parameter; isVararg records whether that method was declared
         * with varargs.
         */
        DataType[] argTypes;
        boolean isVararg;
        public AccumulateSignature(DataType[] argTypes, boolean isVararg) {
            this.argTypes = argTypes;
            this.isVararg = isVararg;
        }
    }

    private boolean mutated = false;

    /**
     * Points to the accumulate and calculate methods
     * found in class callee
     */
    public static class Specifier {
        /** accumulate method of the aggregator class */
        private final Method accumulate;

        /** calculate method of the aggregator class */
        private final Method calculate;

        /** StreamBase type of the calculate method's return value */
        private final CType retType;

        /** The class being called back */
        private final Class callee;

        /**
         * Bundles what findForTypes resolved, so the public constructor can build the expression
         * from one object.
         */
        public Specifier(Class callee,
                         Method acc, Method calc,
                         CType ret) {
            this.callee = callee;
            this.accumulate = acc;
            this.calculate = calc;
            this.retType = ret;
        }

        public Method getAccumulate() {
            return accumulate;
        }

        public Method getCalculate() {
            return calculate;
        }

        public CType getRetType() {
            return retType;
        }

        public Class getCallee() {
            return callee;
        }
    }

    /**
     * Used by copyWithDifferentChildren. The new field declaration takes the name of the given
     * one, so the copy refers to the same data-class field name rather than a fresh unnamed field.
     */
    private CallJavaAggregateCallExpr(String functionName, Location loc,
                                      Class callee, CType retType,
                                      AggregateExpr[] args,
                                      Method accum,
                                      Method calc,
                                      FieldDecl userAggWindow) 
            throws ExprException {
        super(
             functionName,
             loc,
             retType,
             true,
             args);

        this.args = args;
        this.accumulate = accum;
        this.calculate = calc;

        CallJavaUtil.checkForPackage(loc, callee);

        this.userAggWindow = new FieldDecl(callee, 
                                           userAggWindow.getNameIfDefined(), 
                                           17, 
                                           new New(callee));
    }

    /* Creates a new, unnamed field holding the user aggregate window. */
    private CallJavaAggregateCallExpr(String functionName, Location loc,
                                      Class callee, CType retType,
                                      AggregateExpr[] args,
                                      Method accum,
                                      Method calc) 
            throws ExprException {
        // Same steps as the constructor above, except that the field declaration gets a null name.
        super(
             functionName,
             loc,
             retType,
             true,
             args);

        this.args = args;
        this.accumulate = accum;
        this.calculate = calc;

        CallJavaUtil.checkForPackage(loc, callee);

        this.userAggWindow = new FieldDecl(callee, null, 17,
                                           new New(callee));
    }

    public CallJavaAggregateCallExpr(String functionName, 
                                     Location loc,
                                     AggregateExpr[] args,
                                     Specifier spec) 
            throws ExprException {
        // Unpacks the Specifier from findForTypes into the private constructor.
        this(functionName,
             loc,
             spec.getCallee(),
             spec.getRetType(),
             args,
             spec.getAccumulate(),
             spec.getCalculate());
    }

    /**
     * Look for all accumulate methods of this callee.
     * @param callee
     * @return all accumulate methods of this callee.
     * @throws ExprException
     */
    public static List<AccumulateSignature> 
        findAllAccumulateSignatures(Class callee)
            throws ExprException {
        // Scans every public method named accumulate, inherited ones included since getMethods
        // returns them. It adds one signature for each DataType combination the method can accept.
        List<AccumulateSignature> ret = new ArrayList<AccumulateSignature>();

        for (Method m : callee.getMethods()) {
            if (m.getName().equals(ACCUMULATE_METHOD_NAME)) {
                Class[] sig = m.getParameterTypes();
                for (List<DataType> candidate : 
                    findSignatures(m, Arrays.asList(sig))) {

                    ret.add(new AccumulateSignature(
                                candidate.toArray(new DataType[]{}),
                                m.isVarArgs()));
                }
            }
        }
        return ret;
    }

    protected static List<List<DataType>> findSignatures(Method m, 
                                                         List<Class> sig) {
        List<List<DataType>> results = new ArrayList<List<DataType>>();
        
        // Base case: an empty parameter list yields exactly one empty signature. A no-argument
        // accumulate therefore still produces one entry, and each outer level has something to
        // prefix.
        if (sig.size() == 0) {
            results.add(new ArrayList<DataType>());
            return results;
        }

        List<List<DataType>> subSigs = findSignatures(m, 
                                                      sig.subList(1,
                                                                  sig.size()));
        // An Object parameter accepts any DataType, so it multiplies the results by the number of
        // DataType values; a method (Object, Object) yields one signature per ordered pair of
        // types.
        if (sig.get(0).equals(Object.class)) {
            for (DataType head : DataType.values()) {
                addAllVariations(results, head, subSigs);
            }
        } else {
            DataType type = DataType.forType(sig.get(0));
            if (type == null) {
                // StreamBase considers this a dodgey method.
                Msg.warn("Java method {0}({1}) is being ignored because " +
                         "it has a parameter of type {2}, which cannot be " +
                         "converted to a StreamBase type",
                         m.getName(), Arrays.asList(m.getParameterTypes()),
                         sig.get(0));
                // An empty result empties every outer level too, because addAllVariations adds
                // nothing for an empty rest list, so one unconvertible parameter drops the whole
                // method.
                return new ArrayList<List<DataType>>();
            }
            addAllVariations(results, type, subSigs);
        }
        return results;
    }

    /**
     * Prefixes head onto each tail signature; head D with tails [[x], [y]] appends [D, x] and [D,
     * y] to results.
     */
    private static void addAllVariations(List<List<DataType>> results, 
                                         DataType head, 
                                         List<List<DataType>> rests) {
        for (List<DataType> subSig : rests) {
            List<DataType> result = new ArrayList<DataType>();
            result.add(head);
            result.addAll(subSig);
            results.add(result);
        }
    }

    /**
     * Given actual arg types, return the method to call, since there
     * can be overloaded methods. 
     * @param loc
     * @param callee
     * @param argCTypes
     * @return the method to call.
     * @throws ExprException
     */
    public static Specifier findForTypes(Location loc,
                                         Class callee,
                                         CType[] argCTypes)
        throws ExprException {

        Method calc;
        try {
            // A null parameter array passed to getMethod means no parameters. Any failure, a
            // missing method or otherwise, becomes an ExprException at the expression's location.
            // Only calculate is kept; release and init are checked for presence alone.
            calc = callee.getMethod(CALCULATE_METHOD_NAME, (Class[])null);
        } catch (Exception e) {
            throw new ExprException(
                loc, 
                Msg.format("Can''t find {0}() method in class {1}",
                           CALCULATE_METHOD_NAME,
                           callee.toString()));
        }
        try {
            callee.getMethod(RELEASE_METHOD_NAME, (Class[])null);
        } catch (Exception e) {
            throw new ExprException(
                loc, 
                Msg.format("Can''t find {0}() method in class {1}",
                           RELEASE_METHOD_NAME,
                           callee.toString()));
        }
        try {
            callee.getMethod(INIT_METHOD_NAME, (Class[])null);
        } catch (Exception e) {
            throw new ExprException(
                loc, 
                Msg.format("Can''t find {0}() method in class {1}",
                           INIT_METHOD_NAME,
                           callee.toString()));
        }

        CompleteDataType[] argTypes = CUtil.toCompleteDataTypes(argCTypes);
        List<Method> matchingAccumMethods = CallJavaUtil.getMatchingMethods(loc, 
                                                                      callee,
                                                                      ACCUMULATE_METHOD_NAME,
                                                                      argTypes);
        // With assertions disabled, an empty list falls through to the "None of the Java methods"
        // error below.
        assert matchingAccumMethods.size() > 0;

        CompleteDataType retType = null;
        List<Method> matchingAccumMethodsSifted = new ArrayList<Method>();
        for(Method m : matchingAccumMethods) {
            CompleteDataType tmpRetType; 
            // for simple methods the return type comes from the
            // calculate method
            if (CallJavaUtil.isSimpleMethod(m)) {
                tmpRetType = CompleteDataType.forSimpleType(
                        CallJavaUtil.getReturnTypePrim(loc, calc));
            } else {
                tmpRetType = CallJavaUtil.getReturnType(loc, m, argTypes);
            }
                
            // A candidate whose return type comes back null is dropped, so only candidates with a
            // known result type count toward the none and ambiguity checks.
            if (tmpRetType != null) {
                // retType is overwritten by each kept candidate; it is only used when exactly one
                // remains, and then it is that candidate's type.
                retType = tmpRetType;
                matchingAccumMethodsSifted.add(m);
            }
        }

        if (matchingAccumMethodsSifted.isEmpty()) {
            throw new ExprException(loc, 
                                    Msg.format("None of the Java methods named \"{0}\" in class \"{1}\" are compatible with parameter(s): {2}",
                                               ACCUMULATE_METHOD_NAME,
                                               callee, 
                                               CallJavaUtil.completeTypeListToString(argTypes)));
        }

        // Two or more compatible candidates are rejected rather than choosing one of them.
        if (matchingAccumMethodsSifted.size() > 1) {
            throw new ExprException(loc, 
                                    Msg.format("Ambiguity error: Multiple Java methods named \"{0}\" in class \"{1}\" are compatible: {2}",
                                         ACCUMULATE_METHOD_NAME,
                                         callee,
                                         CallJavaUtil.completeTypeListToString(argTypes)));
        }

        Method accum = matchingAccumMethodsSifted.get(0);

        assert retType != null;
        CType cretType = CUtil.toCType(retType);

        return new Specifier(callee, accum, calc, cretType);
    }

    /**
     * Public entry point.
     * @param functionName
     * @param loc
     * @param callee
     * @param args
     * @return new call java callback expr.
     * @throws ExprException
     */
    public static CallJavaAggregateCallExpr makeAggregateCallOp(
                                                    String functionName,
                                                    Location loc, 
                                                    Class callee,
                                                    CExpr[] args
                                                    ) 
        throws ExprException {

        // make sure right interface is implemented.
        if (!BaseAggregateWindow.class.isAssignableFrom(callee)) {
            // Classes not assignable to BaseAggregateWindow are rejected before any method lookup.
            throw new ExprException(
                loc, 
                Msg.format("Class {0} does not implement AggregateWindow", 
                           callee.toString()));
        }

        // Overload choice depends on the static types of the argument expressions.
        Specifier spec = findForTypes(loc, 
                                      callee,
                                      CUtil.toCTypes(args));

        CallJavaAggregateCallExpr result = 
            new CallJavaAggregateCallExpr(functionName, loc, args, spec);

        return result;
    }

    public CValue generate(GenerationContext genCtxt) {
        // Throws for any call; this aggregate's code comes from initImpl, incrImpl, calculateImpl
        // and release.
        throw new Error("this method is unused");
    }

    @Override
    protected void initImpl(GenerationContext genCtxt) {
        // setRuntimeEnv is called before init, both on the same field instance inside one try
        // block.
        GenerationContext tryCtxt = createTryCtxt(genCtxt, "init");
        tryCtxt.add(userAggWindow.ref(tryCtxt.getWindowObj()).call("setRuntimeEnv", tryCtxt.getRuntimeEnv()));
        tryCtxt.add(userAggWindow.ref(tryCtxt.getWindowObj()).call("init"));
    }

    @Override
    public void release(GenerationContext genCtxt) {
        // Emits the release call inside its own try block.
        GenerationContext tryCtxt = createTryCtxt(genCtxt, "release");
        tryCtxt.add(userAggWindow.ref(tryCtxt.getWindowObj()).call("release"));
    }

    @Override
    public void incrImpl(GenerationContext genCtxt) {
        // Example: accumulate(int a, String s, double... d) called with four arguments gives
        // varargIdx 2. Arguments 2 and 3 are evaluated first, then 0 and 1. The guard is d2 null
        // OR d3 null OR a null, since s binds to a reference type. When the guard holds,
        // accumulate is not called, because a null cannot go into a primitive parameter.
        GenerationContext tryCtxt = createTryCtxt(genCtxt, "incr");

        int argsLen = args.length;
        CValue[] exprs = new CValue[argsLen];
        // assign all arguments to local exprs

        Class[] methodArgs = accumulate.getParameterTypes();

        Expr anyNullExpr = null;

        // For varargs the last parameter is the array, so the fixed parameters are those before
        // it; otherwise every parameter is fixed.
        int varargIdx = accumulate.isVarArgs() ? 
                                    methodArgs.length - 1 : 
                                    methodArgs.length;

        if (accumulate.isVarArgs()) {
            boolean isPrimitive = methodArgs[varargIdx]
                                                .getComponentType()
                                                .isPrimitive();

            // get args from varargs sect.
            for (int i = varargIdx; i < argsLen; i++) {
                exprs[i] = args[i].calculate(tryCtxt);

                if (isPrimitive) {
                    // case where only varargs.
                    if (anyNullExpr == null) {
                        anyNullExpr = exprs[i].nullExpr();
                    } else {
                        anyNullExpr = Op.OR(anyNullExpr, exprs[i].nullExpr());
                    }
                }
            }
        }
        // always get non-varargs args.
        for (int i = 0; i < varargIdx; i++) {
            exprs[i] = args[i].calculate(tryCtxt);

            if (methodArgs[i].isPrimitive()) {
                if (anyNullExpr == null) {
                    anyNullExpr = exprs[i].nullExpr();
                } else {
                    anyNullExpr = Op.OR(anyNullExpr, exprs[i].nullExpr());
                }
            }
        }

        // When no argument is bound to a primitive parameter, no if is emitted and accumulate runs
        // unconditionally. Otherwise the context is pushed into the if's true branch, so the call
        // lands inside it.
        if (anyNullExpr != null) {
            If ifstmt = new If();
            tryCtxt.add(ifstmt);
            tryCtxt = tryCtxt.push(ifstmt.addCondition(Op.NOT(anyNullExpr)));

        }
        // The evaluated values are passed with the chosen accumulate Method to convertArgs, which
        // builds the call's argument list.
        tryCtxt.add(userAggWindow.ref(tryCtxt.getWindowObj()).call(
                        "accumulate", 
                        CallJavaUtil.convertArgs(exprs, 
                                                 accumulate, 
                                                 tryCtxt)));

    }

    /**
     * Handy utility method
     * @param genCtxt
     * @return an altered context inside a try block.
     */
    private GenerationContext createTryCtxt(GenerationContext genCtxt, 
                                            String comment) {
        // Java rejects a catch of a checked exception that the try body cannot throw, so
        // pretendToThrow makes TupleException appear thrown. RuntimeException and TupleException
        // are then registered for promotion to EvalException.
        Try tryBlock = new Try();
        CGUtil.pretendToThrow(TupleException.class, tryBlock.getBlock());
        genCtxt.add(tryBlock);
        tryBlock.promoteException(RuntimeException.class, EvalException.class);
        tryBlock.promoteException(TupleException.class, EvalException.class);
        GenerationContext tryCtxt = genCtxt.push(tryBlock.getBlock());
        // The comment goes into the outer context after the try block, not inside it; callers add
        // their statements to the returned context, which is the try body.
        genCtxt.add(new Comment(this.getClass().getName()+": "+comment));
        return tryCtxt;
    }

    @Override
    protected CValue calculateImpl(GenerationContext genCtxt) {
        // The result variable is declared in the outer context before the try block, so it stays
        // visible where the returned value is used.
        CVarDecl ret = new CVarDecl(getLocation(), getType()).add(genCtxt);

        GenerationContext tryCtxt = createTryCtxt(genCtxt, "calculate");

        // just maintain exprs.
        Class retType = calculate.getReturnType();

        Type objectType = getType().getExternalExpressionType().getObjectType();
        
        Expr methodCall = userAggWindow.ref(tryCtxt.getWindowObj()).call(
                                                        CALCULATE_METHOD_NAME);

        // The branch depends on calculate's Java return type. A type with no CType that is an
        // array compatible with the result type is cast to that array. Any other unknown type is
        // cast to the result's object type, null-checked and unwrapped. A type that has a CType is
        // cast and assigned, with list results converted by fromJavaObject.
        if (CType.forClass(retType) == null) {

            if (CListType.plainAndCompatibleArrays(retType, ret.getType()))  {

                VarDecl methodValue = new VarDecl(retType,
                                                  null,
                                                  methodCall.cast(retType));
                tryCtxt.add(methodValue);

                // assign to retVal
                ret.assignFrom(tryCtxt, getType(), methodValue);

            } else {
                VarDecl methodValue = new VarDecl(objectType,
                                                  null,
                                                  methodCall.cast(objectType));
                // methodValue = calculate()
                tryCtxt.add(methodValue);

                // if methodValue is null, return null, else unwrap.
                If retNull = new If();
                // A null from calculate sets the result null in the if branch; unwrapping runs
                // only in the else block.
                IStmtContainer retNullBlock = retNull.addCondition(methodValue.ref().isNull());
                tryCtxt.add(retNull);

                ret.setNull(retNullBlock);
    
                tryCtxt = tryCtxt.push(retNull.getElseBlock());
                Expr valueExpr = CallJavaUtil.makeArgUnwrapper(methodValue, retType);

                ret.assignFrom(tryCtxt, getType(), valueExpr);
            }

        } else {

            VarDecl methodValue = new VarDecl(getType().getExternalExpressionType(),
                                              null,
                                              methodCall.cast(objectType));
            tryCtxt.add(methodValue);
    
            // assign to retVal (a java.util.List is converted to the list's own form)
            if (getType().isList())
                ret.assignFrom(tryCtxt, getType().fromJavaObject(tryCtxt, methodValue, EvalException.class));
            else
                ret.assignFrom(tryCtxt, getType(), methodValue);

        }

        return ret;
    }

    @Override
    public AggregateExpr simplifyImpl() throws ExprException {
        // we need to make sure coerces are not removed.
        if (mutated) return this;
        return super.simplify();
    }

    /**
     * Override setup for data class field.
     */
    @Override
    public void setupInnerDataClass(DataClassWrapperGen dataClass, String key) {
        // Adds the user-object field to the data class and sets mutated, so simplifyImpl no longer
        // alters this expression.
        int hash = prepareHash(key, getStringRepImpl());

        // have we implemented this already?
        CallJavaAggregateCallExpr ins = dataClass.getIns(hash, this);

        // add field.
        dataClass.addField(userAggWindow);

        // set ourselves to be mutated to avoid simplification.
        mutated = true;

        assert dataClass.notSetup() || dataClass.getIns(exprHashCode(), this) == null :
               "someone else has already set this up";
        // Registers this expression under the hash of its string form.
        dataClass.putRef(getStringRepImpl().hashCode(), this);
    }

    /**
     * Override setup for data class field.
     */
    @Override
    public void setInnerDataClass(DataClassWrapperGen dataClass, String key) {
        int hash = prepareHash(key, getStringRepImpl());
        // have we implemented this already?
        CallJavaAggregateCallExpr ins = dataClass.getIns(hash, this);

        // When another expression is found for the same key, this one takes over its field, so
        // both generate calls on the same user object; otherwise its own field stays.
        if (ins != null) {
            this.userAggWindow = ins.userAggWindow;
        }
    }

    /**
     * Avoid using deep copy.
     */
    @Override
    public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children)
            throws ExprException {
        try {
            // The callee class is recovered from the field's type, and the field itself is passed
            // so the copy's field keeps its name. A class that cannot be loaded from that type
            // name becomes an ExprException.
            return new CallJavaAggregateCallExpr(getFunctionName(),
                                                 getLocation(),
                                                 userAggWindow.getType().toClass(), // need to be concreteObj!
                                                 getType(),
                                                 children.toArray(new CExpr[] {}),
                                                 accumulate,
                                                 calculate,
                                                 userAggWindow);
        } catch (ClassNotFoundException ex) {
            throw new ExprException(getLocation(), MessageFormat.format("Could not find Java class {0}", userAggWindow.getType().getName()), ex);
        }
    }

}
