/*
 * Defines queryhint as an expression class together with its function-table operator, OP. OP
 * accepts exactly one string argument and builds a QueryHint from it. The constructor requires
 * that argument to be statically evaluatable, non-null and a valid regular expression, and it
 * keeps the argument's string form for getRegex. Both generated and direct evaluation yield true,
 * so adding the hint to a where clause never removes a row.
 */
package com.melnodor.sb.functions;

import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.TypedExpr;
import com.melnodor.sb.expr.op.COp;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Location;

import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * queryhint('regex'): always true; written into the where clause of a table query, it tells the
 * query planner to use a plan whose description matches the regular expression.
 */
public class QueryHint extends CExpr {

    public static final String NAME = "queryhint";

    /** The function table entry: one constant string argument. */
    public static final COp OP = new COp() {
        @Override
        protected String getFunctionName() {
            return NAME;
        }

        @Override
        public long score(TypedExpr[] args, boolean canCoerceAll) {
            // The argument's type must be exactly STRING. Coercion is not considered here, even
            // when canCoerceAll is true.
            return args.length == 1 && CType.STRING.equals(args[0].getType()) ? 0 : Long.MAX_VALUE;
        }

        @Override
        public AggregateExpr instantiate(Location loc, ExprContext ctxt, AggregateExpr[] args) throws ExprException {
            // Indexing args[0] relies on score having accepted only calls with exactly one
            // argument.
            return new QueryHint(loc, args[0]);
        }
    };

    private final String regex;

    public QueryHint(Location loc, AggregateExpr regexArg) throws ExprException {
        super(loc, CType.BOOL, regexArg);
        // Each check below raises an ExprException at the call's location. A non-constant, null,
        // unevaluatable or malformed pattern is therefore rejected while the expression is being
        // built, not when a query runs.
        if (!regexArg.isStaticallyEvaluatable())
            throw new ExprException(loc, "The argument of queryhint() must be a constant string");
        Object v;
        try {
            v = regexArg.getStaticValue();
        } catch (EvalException e) {
            throw new ExprException(loc, e);
        }
        if (v == null)
            throw new ExprException(loc, "The argument of queryhint() must not be null");
        regex = v.toString();
        try {
            // The pattern is compiled only to validate it and is then discarded. regex keeps the
            // raw string, so getRegex returns exactly what the user wrote.
            Pattern.compile(regex);
        } catch (PatternSyntaxException e) {
            throw new ExprException(loc, "Invalid regular expression in queryhint(): " + e.getDescription());
        }
    }

    /** The regular expression the chosen plan's description must match. */
    public String getRegex() {
        return regex;
    }

    @Override
    protected CValue calculateImpl(GenerationContext genCtxt) {
        // The child is never evaluated, so no code is generated for the pattern argument.
        return CValue.literal(getLocation(), true);
    }

    @Override
    protected Object calculateCurrentValue(RuntimeEnv env) {
        return Boolean.TRUE;
    }

    @Override
    protected String getStringRepImpl() {
        return NAME + "(" + getOnlyChild().getStringRep() + ")";
    }

    @Override
    public boolean isPurelyFunctional() {
        return true;
    }

    @Override
    public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
        // Rebuilding through the constructor runs the constant, null and syntax checks again on
        // the replacement child.
        return new QueryHint(getLocation(), children.get(0));
    }
}
