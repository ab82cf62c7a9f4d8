/*
 * Builds the single table of operators keyed by their token, filled once in the private
 * constructor. Fixed-type overloads are CTypedOp subclasses that only build the node (CArithOp,
 * CTimestampOp, CUnaryOp, CLogicalOp, or the in functions). if and the comparisons are COp
 * subclasses that score any argument types themselves and coerce the arguments when instantiated.
 * A token with several entries, such as PLUS with its numeric, timestamp, concatenation and unary
 * forms, holds one overload per add call.
 */
package com.melnodor.sb.expr.op;

import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.Coercer;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.ExprToken;
import com.melnodor.sb.expr.TypedExpr;
import com.melnodor.sb.expr.gen.ExprTokenTypes;
import com.melnodor.sb.expr.type.CNullType;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.functions.StringFunctions;
import com.melnodor.sb.util.Location;

/**
 * The operators of the expression language, keyed by their token: arithmetic on numbers (the
 * narrower operand is widened: int + long is long), "+" on strings (concatenation, the other
 * side converted to its text), comparisons of two values of a common type, and/or/not on
 * booleans, "if", and "x in s" (s contains x); timestamps and intervals add, subtract and
 * scale as {@link CTimestampOp} describes.
 */
public class CStandardOps extends COpTable<ExprToken> {

    /**
     * arith and the unary operators register one overload per entry of this array.
     */
    private static final CType[] NUMERIC = { CType.INT, CType.LONG, CType.DOUBLE };

    private static final CStandardOps INSTANCE = new CStandardOps();

    public static COpTable<ExprToken> get() {
        return INSTANCE;
    }


    /**
     * Used only by createChild; it links the child to this table without repeating the
     * registrations.
     */
    private CStandardOps(COpTable<ExprToken> parent) {
        super(parent);
    }

    @Override
    protected COpTable<ExprToken> createChild() {
        return new CStandardOps(this);
    }

    private CStandardOps() {
        super("operator");
        // Only same-type numeric pairs are registered (int/int, long/long, double/double). *, /
        // and % get precedence 80, + and - get 70, and the value is stored on each CArithOp node.
        arith(ExprTokenTypes.PLUS, "+", 70);
        arith(ExprTokenTypes.MINUS, "-", 70);
        arith(ExprTokenTypes.TIMES, "*", 80);
        arith(ExprTokenTypes.DIV, "/", 80);
        arith(ExprTokenTypes.MOD, "%", 80);
        // The timestamp forms share the arithmetic tokens, and the operand types decide which one
        // applies: DIV with (timestamp, double) scales an interval, while DIV with (timestamp,
        // timestamp) gives a double ratio.
        timestampArith(ExprTokenTypes.PLUS, "+", 70, CType.TIMESTAMP, CType.TIMESTAMP);
        timestampArith(ExprTokenTypes.MINUS, "-", 70, CType.TIMESTAMP, CType.TIMESTAMP);
        timestampArith(ExprTokenTypes.TIMES, "*", 80, CType.TIMESTAMP, CType.DOUBLE);
        timestampArith(ExprTokenTypes.TIMES, "*", 80, CType.DOUBLE, CType.TIMESTAMP);
        timestampArith(ExprTokenTypes.DIV, "/", 80, CType.TIMESTAMP, CType.DOUBLE);
        timestampArith(ExprTokenTypes.DIV, "/", 80, CType.TIMESTAMP, CType.TIMESTAMP);
        // Concat registers its string overloads under the PLUS token in this table.
        Concat.initialize(new ExprToken(ExprTokenTypes.PLUS), this);

        // Unary minus and plus share the MINUS and PLUS tokens with the binary forms and are told
        // apart by their single argument.
        for (CType t : NUMERIC) {
            add(new ExprToken(ExprTokenTypes.MINUS), new Unary("-", t));
            add(new ExprToken(ExprTokenTypes.PLUS), new Unary("+", t));
        }
        add(new ExprToken(ExprTokenTypes.LITERAL_not), new CTypedOp("not", new CType[] { CType.BOOL }) {
            @Override
            public AggregateExpr instantiateExact(Location loc, ExprContext ctxt, AggregateExpr[] args) {
                return new CUnaryOp.Not(loc, args[0]);
            }
        });

        add(new ExprToken(ExprTokenTypes.LITERAL_and), new CTypedOp("and", new CType[] { CType.BOOL, CType.BOOL }) {
            @Override
            public AggregateExpr instantiateExact(Location loc, ExprContext ctxt, AggregateExpr[] args) {
                return new CLogicalOp.And(loc, args[0], args[1]);
            }
        });
        add(new ExprToken(ExprTokenTypes.LITERAL_or), new CTypedOp("or", new CType[] { CType.BOOL, CType.BOOL }) {
            @Override
            public AggregateExpr instantiateExact(Location loc, ExprContext ctxt, AggregateExpr[] args) {
                return new CLogicalOp.Or(loc, args[0], args[1]);
            }
        });
        add(new ExprToken(ExprTokenTypes.LITERAL_if), new IfOp());

        // One Compare per comparison token; EQ3 builds a null-safe equality.
        for (int token : new int[] { ExprTokenTypes.EQ, ExprTokenTypes.NE, ExprTokenTypes.EQ3, ExprTokenTypes.LANGLE,
                ExprTokenTypes.LE, ExprTokenTypes.RANGLE, ExprTokenTypes.GE })
            add(new ExprToken(token), new Compare(token));

        // in gets a string form here and a list form from CListFunctions.
        add(new ExprToken(ExprTokenTypes.GENERAL_INFIX, "in"), new CTypedOp("in", new CType[] { CType.STRING, CType.STRING }) {
            @Override
            public AggregateExpr instantiateExact(Location loc, ExprContext ctxt, AggregateExpr[] args) {
                return new StringFunctions.InFunction(loc, args[0], args[1]);
            }
        });
        add(new ExprToken(ExprTokenTypes.GENERAL_INFIX, "in"), new CListFunctions.InListOp());
    }

    /**
     * Adds a same-type binary overload for each numeric type; javaOp is both the overload's name
     * and the operator text given to CArithOp.
     */
    private void arith(int token, final String javaOp, final double precedence) {
        for (CType t : NUMERIC) {
            add(new ExprToken(token), new CTypedOp(javaOp, new CType[] { t, t }) {
                @Override
                public AggregateExpr instantiateExact(Location loc, ExprContext ctxt, AggregateExpr[] args) {
                    return new CArithOp(loc, args[0], args[1], javaOp, precedence);
                }
            });
        }
    }

    /** Timestamp arithmetic (see {@link CTimestampOp}) on operands of the given types. */
    private void timestampArith(int token, final String op, final double precedence, CType left, CType right) {
        // Adds a single overload for exactly the given operand types; CTimestampOp derives its
        // result type and run-time helper from op and those types.
        add(new ExprToken(token), new CTypedOp(op, new CType[] { left, right }) {
            @Override
            public AggregateExpr instantiateExact(Location loc, ExprContext ctxt, AggregateExpr[] args) {
                return new CTimestampOp(loc, args[0], args[1], op, precedence);
            }
        });
    }

    private static final class Unary extends CTypedOp {
        private final String javaOp;

        Unary(String javaOp, CType type) {
            super(javaOp, new CType[] { type });
            this.javaOp = javaOp;
        }

        @Override
        public AggregateExpr instantiateExact(Location loc, ExprContext ctxt, AggregateExpr[] args) {
            return new CUnaryOp(loc, args[0], javaOp);
        }
    }

    /** if c then a else b: c a boolean, a and b of types with a common supertype. */
    private static final class IfOp extends COp {
        @Override
        protected String getFunctionName() {
            return "if";
        }

        @Override
        public long score(TypedExpr[] args, boolean canCoerceAll) {
            // Long.MAX_VALUE rejects the overload for a wrong arity, a condition that cannot
            // become a boolean, or branches without a common supertype.
            if (args.length != 3 || !Coercer.canCoerce(args[0].getType(), CType.BOOL))
                return Long.MAX_VALUE;
            CType t = Coercer.findSuperType(new CType[] { args[1].getType(), args[2].getType() });
            if (t == null)
                return Long.MAX_VALUE;
            // Otherwise the score is the sum of three coercion ratings: condition to boolean, and
            // each branch to the shared type; canCoerceAll is not consulted.
            return Coercer.rateCoercion(args[0].getType(), CType.BOOL) + Coercer.rateCoercion(args[1].getType(), t)
                    + Coercer.rateCoercion(args[2].getType(), t);
        }

        @Override
        public AggregateExpr instantiate(Location loc, ExprContext ctxt, AggregateExpr[] args) throws ExprException {
            // Only the condition is coerced here; the branches go to CLogicalOp.If as they are.
            return new CLogicalOp.If(loc, Coercer.coerce(args[0], CType.BOOL), args[1], args[2]);
        }
    }

    /** A comparison of two values coerced to their narrowest common type. */
    private static final class Compare extends COp {
        private final int token;

        Compare(int token) {
            this.token = token;
        }

        @Override
        protected String getFunctionName() {
            // The name is the text of the token, recreated on each call.
            return new ExprToken(token).getText();
        }

        /**
         * Returns null when the two types have no common supertype, which score treats as no
         * match.
         */
        private static CType common(TypedExpr[] args) {
            return Coercer.findSuperType(new CType[] { args[0].getType(), args[1].getType() });
        }

        @Override
        public long score(TypedExpr[] args, boolean canCoerceAll) {
            if (args.length != 2)
                return Long.MAX_VALUE;
            CType t = common(args);
            if (t == null)
                return Long.MAX_VALUE;
            // The score is the sum of the ratings for coercing each side to the common type.
            return Coercer.rateCoercion(args[0].getType(), t) + Coercer.rateCoercion(args[1].getType(), t);
        }

        @Override
        public AggregateExpr instantiate(Location loc, ExprContext ctxt, AggregateExpr[] args) throws ExprException {
            CType t = common(args);
            // A CNullType common type is replaced by INT, so both sides are coerced to a concrete
            // type.
            if (t instanceof CNullType)
                t = CType.INT;
            AggregateExpr l = Coercer.coerce(args[0], t);
            AggregateExpr r = Coercer.coerce(args[1], t);
            switch (token) {
            case ExprTokenTypes.EQ:
                return new CRelExpr.Equal(loc, l, r);
            case ExprTokenTypes.NE:
                return new CRelExpr.NotEqual(loc, l, r);
            case ExprTokenTypes.EQ3:
                return new CRelExpr.CNulSafeEqual(loc, l, r);
            case ExprTokenTypes.LANGLE:
                return new CRelExpr.LessThan(loc, l, r);
            case ExprTokenTypes.LE:
                return new CRelExpr.LessThanOrEqual(loc, l, r);
            case ExprTokenTypes.RANGLE:
                return new CRelExpr.GreaterThan(loc, l, r);
            // Reached for GE; the constructor only ever receives the seven tokens from the
            // registration loop.
            default:
                return new CRelExpr.GreaterThanOrEqual(loc, l, r);
            }
        }
    }
}
