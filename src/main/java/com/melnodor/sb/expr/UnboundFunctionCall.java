/*
 * Binds a call expression whose child 0 is the callee and whose remaining children are the
 * arguments. bindSingle resolves the callee either as a context builtin or by binding it normally,
 * then binds every argument through bindList. constructBoundVersion then dispatches on the bound
 * callee: a builtin goes through the op table, a value of function type is scored and coerced
 * against its argument schema, and a name found in the function table is wrapped as a builtin.
 * scoreByNameOrPosition and calculateCoercedArgs are public statics that apply the same rule to
 * arguments: either all are named with AS, or all are positional.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.expr.op.COpTable;
import com.melnodor.sb.expr.type.CFunctionType;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.expr.type.CUtil;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocUtil;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.LocatedStringMap;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Binds a function call expression of the form "(expr, expr, expr)".  For this to bind, the type
 * of the first expression must be a function type or builtin.  If the call is "by name", i.e. all
 * arguments explicitly use AS names, then the argument list of the function type must contain a
 * field of that name; if by position then the number and type of arguments must match.  If there
 * is a mix of explicit names and unnamed arguments then this is an error -- the arguments must all
 * be bound by position or by name.
 * In all cases the types must be coercible.
 */
public class UnboundFunctionCall extends UnboundExpr  {
    
    public UnboundFunctionCall(List<? extends SBExpr> arguments, LocatedString function, Location loc) throws ExprException {
        // Wrapping the name as a field reference lets bindSingle first test it against the
        // context's builtin names.
        this(arguments, new UnboundFieldReference(function), loc);
    }
    
    public UnboundFunctionCall(List<? extends SBExpr> arguments, SBExpr function, Location loc) throws ExprException {
        super(loc, prepareChildren(arguments, function));
    }
    
    /**
     * The callee always sits at index 0; binding, string rendering and copyWithDifferentChildren
     * all depend on this order.
     */
    private static List<? extends SBExpr> prepareChildren(List<? extends SBExpr> arguments, SBExpr function) {
        List<SBExpr> result = new ArrayList<SBExpr>();
        result.add(function);
        result.addAll(arguments);
        return result;
    }
    
    @Override public AggregateExpr bindSingle(ExprContext ctxt) throws ExprException {
        AggregateExpr functionName;
        try {
            assert getChildCount() > 0;
            SBExpr funcName = getChild(0);
            // Only a plain field reference whose name is a context builtin takes the builtin path;
            // every other callee is bound like any expression.
            if (funcName instanceof UnboundFieldReference && ctxt.hasBuiltinFunction(funcName.getNameString())) {
                // this.getChild() could also be a lambda expression
                functionName = ctxt.getBuiltinExpr(getLocation(), funcName.getNameString());
            } else {
                functionName = getChild(0).bindSingle(ctxt);
            }
        } catch (ExprContext.MissingVariableException ex) {
            // A name that resolves to neither a builtin nor a field is reported by that name.
            throw new ExprException(Msg.format("Unable to find builtin function or field \"{0}\"", ex.getName()), ex);
        }
        List<AggregateExpr> boundChildren = new LinkedList<AggregateExpr>();
        Iterator<? extends SBExpr> childrenIter = getChildren().iterator();
        // Child 0 was already bound above, so it is skipped here; putting the bound callee first
        // keeps it at index 0 for constructBoundVersion.
        childrenIter.next(); // Skip the first one.
        boundChildren.add(functionName);
        while (childrenIter.hasNext()) {
            // Each argument's bindList results are all appended, so one source argument can supply
            // more than one bound argument.
            boundChildren.addAll(childrenIter.next().bindList(ctxt));
        }
        AggregateExpr ret = constructBoundVersion(ctxt, boundChildren);
        assert ret.getStringRep() != null;
        return ret;
    }

    @Override
    protected final AggregateExpr constructBoundVersion(ExprContext ctxt, List<AggregateExpr> boundChildren) throws ExprException {
        // The subList is a view over boundChildren, starting after the callee.
        AggregateExpr boundFunction = boundChildren.get(0);
        List<AggregateExpr> boundArgs = boundChildren.subList(1, boundChildren.size());

        // The checks run in order: unwrapped builtin, then a value of FUNCTION type, then a name
        // present in the function table.
        if (boundFunction.getUnwrappedVersion() instanceof CBuiltinFunction) {
            return constructBuiltinCall(ctxt, boundFunction, boundArgs);
        } else if (boundFunction.getType().getDataType() == DataType.FUNCTION) {
            CFunctionType funType = (CFunctionType)boundFunction.getType();
            String[] betterMessage = new String[1];
            // betterMessage is a one-slot out parameter that the scorer fills when it returns
            // Long.MAX_VALUE, the no-match result.
            long score = scoreByNameOrPosition(funType.getArgumentSchema(), boundArgs.toArray(new TypedExpr[0]), betterMessage, boundFunction.getStringRep(), "function");
            if (score >= Long.MAX_VALUE)
                throw new ExprException(getLocation(), betterMessage[0]);
            // Coercion runs only after scoring has accepted the arguments, so the mixing and count
            // assertions in calculateCoercedArgs hold here.
            List<AggregateExpr> coercedBoundArgs = calculateCoercedArgs(funType.getArgumentSchema(), boundArgs.toArray(new AggregateExpr[0]));
            // The original argument count is passed next to the coerced list because a by-name
            // call yields one entry per schema field: for fields (a, b, c) and f(b AS 1), the list
            // is [null a, coerced 1, null c] while the count is 1.
            return new CFunctionCallExpr(getLocation(), boundFunction, boundArgs.size(), coercedBoundArgs.toArray(new AggregateExpr[0]));
        } else if (ctxt.getFunctions().containsKey(boundFunction.getStringRep())) {
            // A bound value whose string form names an op-table function is wrapped in a fresh
            // CBuiltinFunction at its own location and sent down the builtin path.
            return constructBuiltinCall(ctxt, new CBuiltinFunction(LocUtil.wrap(boundFunction.getStringRep(), boundFunction.getLocation()), ctxt.getFunctions()), boundArgs);
        } else {
            throw new ExprException(getLocation(), Msg.format("Expression {0} is not a function that can be called",
                                                              boundFunction.getStringRep()));
        }
    }

    private AggregateExpr constructBuiltinCall(ExprContext ctxt, AggregateExpr boundFunction, List<AggregateExpr> boundArgs) throws ExprException {
        COpTable<String> opTable = ctxt.getFunctions();
        CBuiltinFunction builtin = (CBuiltinFunction)boundFunction.getUnwrappedVersion();
        LocatedString functionName = builtin.getKey();
        // An aggregate context resolves through findAggregate; any other context uses find with a
        // null final argument.
        if (ctxt instanceof AggregateContext) {
            // Aggregate functions (count, avg, ...) live in their own table; a name in both tables
            // (min, max) tries the aggregate first and falls back to the plain function.
            COpTable<String> aggregates = ctxt.getTypecheckEnv().getStandardAggregates();
            AggregateExpr[] args = boundArgs.toArray(new AggregateExpr[0]);
            try {
                boundFunction = (aggregates.containsKey(functionName.getString()) ? aggregates : opTable)
                        .findAggregate(getLocation(), functionName.getString(), ctxt, args);
            } catch (ExprException e) {
                // The first error is kept unless the name is in both tables; for a shared name
                // such as max, a failed aggregate lookup retries the plain table.
                if (!aggregates.containsKey(functionName.getString()) || !opTable.containsKey(functionName.getString()))
                    throw e;
                boundFunction = opTable.findAggregate(getLocation(), functionName.getString(), ctxt, args);
            }
        } else {
            boundFunction = opTable.find(getLocation(), functionName.getString(), ctxt,
                                        boundArgs.toArray(new AggregateExpr[0]), null);
        }
        // The result takes the call's own source text, so later messages show the call as it was
        // written.
        boundFunction.setStringRep(this.getStringRep());
        assert boundFunction.getStringRep() != null;
        return boundFunction;
    }

    public LocatedString getFunctionName() {
        // The location is the whole call's, not the callee's.
        return LocatedString.wrap(this.getChild(0).getStringRep(), getLocation());
    }

    /**
     * Arguments are rendered through aliases; the callee uses its plain string form.
     */
    @Override protected String getStringRepImpl(LocatedStringMap aliases) {
        StringBuilder sb = new StringBuilder();
        sb.append(getChild(0).getStringRep());
        sb.append("(");
        boolean first = true;
        for (SBExpr arg : getChildren().subList(1, getChildCount())) {
            if (!first)
                sb.append(", ");
            sb.append(arg.getStringRep(aliases));
            first = false;
        }
        sb.append(")");
        return sb.toString();
    }

    @Override public SBExpr copyWithDifferentChildren(List<SBExpr> children) throws ExprException {
        // The new children keep the same order, callee first, so they split back into callee and
        // arguments.
        return new UnboundFunctionCall(children.subList(1, children.size()), children.get(0), getLocation());
    }

    @Override
    public SBExpr refactor(RefactorContext ctxt) throws ExprException {
        return ctxt.refactorFunctionCall(this);
    }

    /**
     * Named arguments yield one entry per schema field in field order, with the field type's null
     * value for any field not supplied; positional arguments are coerced pairwise.
     */
    public static List<AggregateExpr> calculateCoercedArgs(Schema schema, AggregateExpr[] args) {

        boolean allExplicitlyNamed = true;
        boolean someExplicitlyNamed = false;
        // An empty args array leaves allExplicitlyNamed true, so it takes the named branch and
        // yields a null value for every field.
        for (TypedExpr arg : args)
            if (arg.isExplicitlyNamed())
                someExplicitlyNamed = true;
            else 
                allExplicitlyNamed = false;
        
        List<AggregateExpr> coerced = new ArrayList<AggregateExpr>();
        Schema.Field[] fields = schema.getFields();

        if (allExplicitlyNamed) {
            // They've been provided by named argument (i.e. "foo(baz AS 5)")
            Map<String,AggregateExpr> argsByName = new HashMap<String,AggregateExpr>();
            // If two arguments share a name, the later one replaces the earlier in the map.
            for (AggregateExpr arg : args)
                argsByName.put(arg.getNameString(), arg);
            
            for (Schema.Field field : fields) {
                CType dst = CUtil.toCType(field);
                if (argsByName.containsKey(field.getName()))
                    coerced.add(Coercer.coerce(argsByName.get(field.getName()), dst));
                else
                    coerced.add(dst.createNullValue());
            }
        } else {
            // Providing by position
            assert ! someExplicitlyNamed;
            // Callers must score first; scoreByNameOrPosition rejects mixed naming and count
            // mismatches before this point.
            assert args.length == fields.length;
            for (int i = 0; i < args.length; i++) {
                CType dst = CUtil.toCType(fields[i]);
                coerced.add(Coercer.coerce(args[i], dst));
            }
        }
        return coerced;
    }

    /**
     * The score is the sum of Coercer.rateCoercion over all arguments, or Long.MAX_VALUE when no
     * binding is possible, normally with the reason in betterMessage[0].
     */
    public static long scoreByNameOrPosition(Schema schema, TypedExpr[] args, String[] betterMessage, String functionName, String functionDescription) {
        Schema.Field[] fields = schema.getFields();
        // With no arguments the score is 0 whatever the schema holds, and no naming or count
        // checks are done.
        if (args.length == 0)
            return 0;

        boolean allExplicitlyNamed = true;
        boolean someExplicitlyNamed = false;
        for (TypedExpr arg : args)
            if (arg.isExplicitlyNamed())
                someExplicitlyNamed = true;
            else 
                allExplicitlyNamed = false;
        
        long score = 0;
        if (allExplicitlyNamed) {
            // They've been provided by named argument (i.e. "foo(baz AS 5)")
            for (TypedExpr arg : args) {
                // A name absent from the schema ends scoring at once.
                if (! schema.hasField(arg.getName())) {
                    betterMessage[0] = MessageFormat.format("Schema {0} has no field named {1}",
                                                            schema.getName(), arg.getName());
                    return Long.MAX_VALUE;
                }
                try {
                    CType dst = CUtil.toCType(schema.getField(Loc.unwrap(arg.getName())));
                    CType src = arg.getType();
                    long part = Coercer.rateCoercion(src, dst);
                    // A rating of Long.MAX_VALUE means this argument cannot be coerced, so the
                    // whole call fails.
                    if (part != Long.MAX_VALUE) {
                        score += part;
                    } else {
                        betterMessage[0] = MessageFormat.format("For argument {0} cannot coerce from type {1} to type {2}",
                                arg.getName(), src, dst);
                        return Long.MAX_VALUE;
                    }
                } catch (TupleException ex) {
                    return Long.MAX_VALUE;
                }
            }
        } else {
            // Mixed naming fails under both modes, and functionDescription fills both placeholders
            // in the message.
            if (someExplicitlyNamed) {
                betterMessage[0] = Msg.format("Mix of explicitly named and unnamed arguments.  To call a {0} by argument position, do not use AS clauses.  To call a {0} by name, use AS clauses on all arguments.",
                                              functionDescription);
                return Long.MAX_VALUE;
            }

            // Providing by position
            if (fields.length != args.length) {
                // For example, two schema fields and three positional arguments gives "takes in 2
                // unnamed arguments; found 3".
                betterMessage[0] = Msg.format("Function {0} takes in {1} unnamed arguments; found {2}",
                                              functionName, fields.length, args.length);
                return Long.MAX_VALUE;
            }
            for (int i = 0; i < args.length; i++) {
                CType dst = CUtil.toCType(fields[i]);
                CType src = args[i].getType();
                long part = Coercer.rateCoercion(src, dst);
                if (part == Long.MAX_VALUE) {
                    // The position is reported 1-based, so the first argument is "Argument 1".
                    betterMessage[0] = Msg.format("Argument {0} of function {1}, corresponding to field {2}, is of type \"{3}\"; expected type \"{4}\"",
                                                  i+1, functionName, fields[i].getName(), src.toStringExternal(), dst.toStringExternal());
                    return Long.MAX_VALUE;
                }
                score += part;
            }
        }
        return score;
    }

}
