/*
 * Generates code that splits a string around a delimiter into a list of strings, with the
 * delimiter matched either as a regular expression or verbatim, under whatever function name the
 * caller supplies. instantiate tries to precompile a constant delimiter, then returns an
 * expression whose calculateImpl coerces the two or three arguments, emits a null check over every
 * input, obtains a pattern, calls its split with the limit and the string, and converts the
 * resulting array into the list-typed result. score rejects any other argument count before the
 * type signature is consulted.
 */
package com.melnodor.sb.functions;

import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.New;
import com.melnodor.sb.codegen.cg.expr.Op;
import com.melnodor.sb.codegen.cg.expr.StaticMethodCall;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.CVarDecl;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.ExprUtil;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.TypedExpr;
import com.melnodor.sb.expr.op.COp;
import com.melnodor.sb.expr.op.CTypedOp;
import com.melnodor.sb.expr.type.CListType;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Util;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

public class Split extends COp {
    public static final String NAME = "split";
    public static final String NAME_REGEX = "regexsplit";

    /**
     * Applies Java regex flags. Can be initialized to
     * <code>Pattern.LITERAL</code> or <code>0</code>.
     */
    private final int flags;
    private final String name;

    public Split(String name, boolean regexBased) {
        super();
        this.name = name;
        // Regex mode leaves the flags at 0 so the delimiter is read as a regular expression;
        // otherwise LITERAL makes a delimiter such as "." split only on actual dots.
        this.flags = regexBased ? 0 : Pattern.LITERAL;
    }

    @Override
    protected String getFunctionName() {
        return name;
    }

    @Override
    public AggregateExpr instantiate(final Location loc, ExprContext context,
            final AggregateExpr[] args) throws ExprException {
        // Precompile the regex case.
        final StringFunctions.CompileTimeRegex compileTimeRegex =
            StringFunctions.CompileTimeRegex.createIfConstant(loc, args[1], flags);

        return new CopBasedCExpr(loc, context, CListType.forType(CType.STRING), args) {
            @Override
            protected CValue calculateImpl(GenerationContext genCtxt) {
                AggregateExpr[] args = this.getChildrenArray();
                // The children are re-read and coerced to (STRING, STRING[, INT]) here, shadowing
                // the args captured by instantiate.
                args = CTypedOp.coerce(args, Split.this.getTypeSignature(args));

                CValue stringValue = args[0].calculate(genCtxt);
                CValue delimiterValue = args[1].calculate(genCtxt);
                // Without a third argument the limit is a literal 0, so the split call always
                // receives a limit.
                CValue limitValue = (args.length == 3)
                    ? args[2].calculate(genCtxt) : CValue.literal(0);

                CVarDecl res = new CVarDecl(getType());
                // The result variable is declared before the null handling so that the null branch
                // has a target to assign.
                res.add(genCtxt);

                Expr nullExpr = Op.OR(stringValue.nullExpr(), delimiterValue.nullExpr());
                nullExpr = Op.OR(nullExpr, limitValue.nullExpr());
                // Later statements go into the context returned here, so they run only when the
                // string, delimiter and limit are all non-null.
                genCtxt = ExprUtil.genHandleNullCase(genCtxt, nullExpr, res);

                Expr pattern;
                if (compileTimeRegex != null) {
                    pattern = compileTimeRegex.getPattern(genCtxt);
                } else {
                    // A non-constant delimiter gets a new SBPattern built from its string value
                    // and the flags on every evaluation.
                    Expr flagsExpr = CG.literal(flags);
                    pattern = new VarDecl(StringFunctions.SBPattern.class, null,
                                          new New(StringFunctions.SBPattern.class, delimiterValue.stringExpr(genCtxt), flagsExpr));
                    genCtxt.add(pattern);
                }

                Expr splitCall = pattern.call("split", Util.concat(CType.INT.value(limitValue),
                                                              stringValue.componentRefs()));
                VarDecl strings = new VarDecl(List.class, null, new StaticMethodCall(Arrays.class, "asList", splitCall));
                genCtxt.add(strings);

                CValue v = res.getType().fromJavaObject(genCtxt, strings.ref(), EvalException.class);
                res.assignFrom(genCtxt, v);

                return res;
            }

            @Override
            public boolean isPurelyFunctional() {
                return true;
            }
        };
    }

    @Override
    public long score(TypedExpr[] args, boolean canCoerceAll) {
        if (args.length != 2 && args.length != 3) {
            // Long.MAX_VALUE marks the call as unmatchable, so getTypeSignature is reached only
            // with two or three arguments.
            return Long.MAX_VALUE;
        }
        return CTypedOp.score(args, getTypeSignature(args), canCoerceAll);
    }

    private CType[] getTypeSignature(TypedExpr[] args) {
        if (args.length == 2) {
            return Util.asArray(CType.STRING, CType.STRING);
        } else if (args.length == 3) {
            return Util.asArray(CType.STRING, CType.STRING, CType.INT);
        } else {
            throw new IllegalArgumentException();
        }
    }
}
