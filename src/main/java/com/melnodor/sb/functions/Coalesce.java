/*
 * Builds the expressions behind the coalesce-style functions. instantiate takes the common
 * supertype of all argument types and passes it, with the arguments, to the strategy stored in
 * opType. COALESCE returns the first non-NULL operand. CATCH_EXCEPTION returns the first operand
 * whose evaluation does not throw. COALESCE_RECURSIVE splits a tuple-typed call into one coalesce
 * per field and falls back to COALESCE otherwise. The COALESCE and CATCH_EXCEPTION expressions
 * each have two evaluation paths: calculateImpl emits code for compiled evaluation, and
 * calculateCurrentValue evaluates directly against a RuntimeEnv.
 */
package com.melnodor.sb.functions;

import com.melnodor.sb.Schema;
import com.melnodor.sb.codegen.CGUtil;
import com.melnodor.sb.codegen.cg.control.Try;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CTupleExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.CVarDecl;
import com.melnodor.sb.expr.Coercer;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.TypedExpr;
import com.melnodor.sb.expr.op.CFunctionOp;
import com.melnodor.sb.expr.op.InstanceNamedCFunction;
import com.melnodor.sb.expr.type.CTupleType;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.expr.type.CUtil;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Location;

import java.util.ArrayList;
import java.util.List;

public class Coalesce extends CFunctionOp {
    /**
     * One constant per function variant; the constant given to the constructor decides which kind
     * of expression createExpr builds.
     */
    public enum Type {
        /**
         * Evaluates each operand in turn and returns the first non-NULL.
         */
        COALESCE {
            @Override
            protected CExpr createExpr(String functionName, Location loc, CType type,
                    AggregateExpr[] args) {
                return new InstanceNamedCFunction(functionName, loc, type, args) {
                    @Override
                    protected CValue calculateImpl(GenerationContext genCtxt) {
                        // ret starts as the first operand coerced to the result type, so a
                        // single-operand call generates no conditional code and simply yields that
                        // operand.
                        CVarDecl ret = new CVarDecl(getType(), null, genCtxt, getType().coerceFrom(getChild(0).calculate(genCtxt)));
                        // Each later operand is evaluated only inside an if guarded on ret being
                        // NULL, so operand i runs only when operands 0..i-1 were all NULL; with
                        // (a, b, c) and a non-NULL, neither b nor c is computed.
                        for (int i = 1; i < getChildrenArray().length; ++i) {
                            genCtxt = genCtxt.startIf(ret.nullExpr());
                            CValue value = getChild(i).calculate(genCtxt);
                            ret.assignFrom(genCtxt, getType().coerceFrom(value));
                            // Ending the if before the next iteration makes the guards sequential
                            // siblings rather than nested blocks, and each guard re-reads the
                            // possibly updated ret.
                            genCtxt = genCtxt.endIf();
                        }
                        return ret;
                    }

                    @Override
                    protected Object calculateCurrentValue(RuntimeEnv env) throws ExprException, EvalException {
                        // Operands are tried in argument order, and evaluation stops at the first
                        // non-NULL result.
                        for (AggregateExpr child : getChildren()) {
                            Object childResult = child.getCurrentValue(env);
                            if (childResult != null) {
                                // Dynamic coercion is applied to data types in SUPPORTED_LITERALS
                                // and to lists. Values of any other type are returned exactly as
                                // the operand produced them.
                                if (CValue.SUPPORTED_LITERALS.contains(getType().getDataType()) || getType().isList()) {
                                    return getType().coerceDynamically(childResult, child.getType(), getLocation());
                                } else {
                                    return childResult;
                                }
                            }
                        }
                        // Reached when every operand is NULL, or when there are no operands.
                        return null;
                    }
                    
                    @Override
                    public boolean isPurelyFunctional() {
                        return true;
                    }

                    @Override
                    public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
                        // The stored result type is reused instead of being recomputed from the
                        // new children, so the replacement children must still coerce to it.
                        return createExpr(getFunctionName(), getLocation(), getType(), children.toArray(new AggregateExpr[0]));
                    }
                };
            }
        },
        /**
         * Evaluates each operand in sequence, returning the result of the first
         * operand that does not throw EvalException.  If all of the operands
         * throw EvalException, this function returns NULL.
         */
        CATCH_EXCEPTION {
            @Override
            protected CExpr createExpr(String functionName, Location loc, CType type,
                    AggregateExpr[] args) {
                return new InstanceNamedCFunction(functionName, loc, type, args) {
                    @Override
                    protected CValue calculateImpl(GenerationContext genCtxt) {
                        // ret is declared without an initializer and is added before the try
                        // chain, so every try block and the final catch can assign it.
                        CVarDecl ret = new CVarDecl(getLocation(), getType());
                        ret.add(genCtxt);

                        // Each try block is built in the catch block of the previous one, so
                        // operand i+1 is evaluated only when operand i threw, and the first
                        // operand that completes leaves its value in ret.
                        for(int i=0; i < getChildrenArray().length; ++i) {
                            Try trystmt = new Try();
                            genCtxt.add(trystmt);
                            CGUtil.pretendToThrow(EvalException.class, trystmt.getBlock());

                            CValue value = getChild(i).calculate(genCtxt.push(trystmt.getBlock()));
                            value = getType().coerceFrom(value);
                            ret.assignFrom(trystmt.getBlock(), value);

                            // The catch block of this try becomes the context for the next
                            // operand's try, or for the final NULL assignment after the loop.
                            genCtxt = genCtxt.push(trystmt.addCatch(new VarDecl(Exception.class)));
                        }

                        // This runs in the innermost catch, so it is reached only when every
                        // operand threw; with no operands it runs unconditionally.
                        ret.setNull(genCtxt);
                        return ret;
                    }

                    @Override
                    protected Object calculateCurrentValue(RuntimeEnv env) throws ExprException, EvalException {
                        for (AggregateExpr child : getChildren()) {
                            try {
                                Object childResult = child.getCurrentValue(env);
                                // A NULL result is returned as is. Only an EvalException moves
                                // evaluation on to the next operand. A value takes the result type, as in COALESCE.
                                return childResult == null ? null : getType().coerceDynamically(childResult, child.getType(), getLocation());
                            } catch (EvalException ex) {
                                // Do nothing
                            }
                        }
                        // Reached only when every operand threw EvalException, or when there are
                        // no operands.
                        return null;
                    }

                    @Override
                    public boolean isPurelyFunctional() {
                        return true;
                    }
                    
                    @Override
                    public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
                        return createExpr(getFunctionName(), getLocation(), getType(), children.toArray(new AggregateExpr[0]));
                    }
                };
            }
        },
        /**
         * Like COALESCE, but descends into nested tuples and does a field-by-field
         * coalesce. The returned value is not necessarily one of the operands.
         */
        COALESCE_RECURSIVE {
            @Override
            protected CExpr createExpr(String functionName, Location loc, CType type,
                    AggregateExpr[] args) {

                // When the supertype is a tuple, each argument's type is cast to CTupleType, so
                // all arguments must then be tuple-typed; each field is looked up by name in that
                // argument's own tuple type.
                if (type instanceof CTupleType) {
                    CTupleType tupleType = (CTupleType)type;
                    Schema s = tupleType.getSchema();
                    List<AggregateExpr> resultExprs = new ArrayList<AggregateExpr>();
                    for (Schema.Field f : s.getFields()) {
                        AggregateExpr[] elementArgs = new AggregateExpr[args.length];
                        CType elementType = CUtil.toCType(f);
                        for (int j = 0; j < args.length; j++) {
                            CTupleType subType = ((CTupleType)args[j].getType());
                            Schema.Field subField = subType.getField(f.getName());
                            AggregateExpr subExpr = args[j].createSubTupleExpr(subField);
                            elementArgs[j] = subExpr;
                        }
                        // Each field becomes its own coalesce, which recurses again for nested
                        // tuple fields and ends at COALESCE for the leaves. With two arguments of
                        // type (x int, y (z string)), the result is a tuple with x = coalesce(a.x,
                        // b.x) and y.z = coalesce(a.y.z, b.y.z), so its fields can come from
                        // different operands.
                        resultExprs.add(COALESCE_RECURSIVE.createExpr(functionName, loc, elementType, elementArgs));
                    }
                    // The per-field results are assembled into a new tuple using the supertype's
                    // schema.
                    return new CTupleExpr(loc, s, resultExprs);
                } else {
                    return COALESCE.createExpr(functionName, loc, type, args);
                }
            }
        };

        /**
         * Generates an expression which evaluates and returns the first non-NULL
         * value among its operands.  The type to be returned and the set of
         * argument expressions are given.
         */
        protected abstract CExpr createExpr(String functionName, Location loc, CType type, AggregateExpr[] args);
    }

    /**
     * Fixed at construction; decides which expression instantiate produces.
     */
    private final Type opType;

    public Coalesce(String functionName, Type opType) {
        super(functionName);
        this.opType = opType;
    }

    @Override
    public AggregateExpr instantiate(Location loc, ExprContext ctxt, AggregateExpr[] args)
            throws ExprException {
        // score rejects argument lists with no common supertype, so instantiate expects this call
        // to find one.
        CType type = Coercer.findSuperType(CUtil.toCTypes(args));
        return opType.createExpr(getFunctionName(), loc, type, args);
    }
    
    @Override
    public long score(TypedExpr[] args, boolean canCoerceAll) {
        CType res = Coercer.findSuperType(CUtil.toCTypes(args));
        // The number of arguments is not checked: any argument list whose types share a supertype
        // scores 0, and all others get Long.MAX_VALUE, which rules this function out.
        return (res == null) ? Long.MAX_VALUE : 0;
    }
}
