/*
 * Implements random_tuple, which accepts a single tuple-typed argument and produces a value of
 * that same tuple type. The generated code creates a new tuple from the argument type's schema and
 * fills it by calling TupleUtil.randomTuple inside a try block that turns StreamBaseException into
 * EvalException. The expression is marked as not purely functional, because each evaluation yields
 * different data.
 */
package com.melnodor.sb.functions;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.TupleUtil;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.control.Try;
import com.melnodor.sb.codegen.cg.expr.StaticMethodCall;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.TypedExpr;
import com.melnodor.sb.expr.op.COp;
import com.melnodor.sb.expr.type.CTupleType;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;

/**
 * random_tuple(tuple) fills any fields passed into it with random data.
 *  Follows rules specified in TupleUtil for which fields to fill/skip
 */
public class RandomTuple extends COp {
    
    public static final String NAME = "random_tuple";

    @Override
    protected String getFunctionName() {
      return NAME;
    }

    @Override
    public long score(TypedExpr[] args, boolean canCoerceAll) {
        // Any call with exactly one tuple-typed argument gets score 1; every other shape gets
        // Long.MAX_VALUE.
        if ((args.length == 1) && (args[0].getType() instanceof CTupleType)) {
            return 1; // weak indication this is for us.
        }
        return Long.MAX_VALUE;
    }

    @Override
    public AggregateExpr instantiate(Location loc, ExprContext exprContext, AggregateExpr[] args)
    throws ExprException {
        // Repeats the shape check from score, so a direct call with the wrong arguments gets the
        // usage message instead of a failed cast.
        if (args != null && args.length == 1 && args[0].getType() instanceof CTupleType) {
            return new CopBasedCExpr(loc, exprContext, args[0].getType(), args) {

                @Override
                protected CValue calculateImpl(GenerationContext genCtxt) {
                    
                    // The schema comes from the expression's type, which is the argument's type;
                    // the argument's value is not calculated here.
                    CTupleType tupleType = (CTupleType) getType();
                    Schema schema = tupleType.getSchema();

                    VarDecl tupleDecl = new VarDecl(com.melnodor.sb.Tuple.class, null,
                        CG.literal(schema).call("createTuple")
                    );
                    
                    genCtxt.add(tupleDecl);
                        
                    Try wrappingTry = new Try();
                    genCtxt.add(wrappingTry);
                    // The fill call goes inside the try block so that a StreamBaseException it
                    // throws is promoted to EvalException by the line after it.
                    final StaticMethodCall staticMethodCall = new StaticMethodCall(
                                TupleUtil.class, "randomTuple", 
                                tupleDecl, CG.literal(20));
                    wrappingTry.getBlock().add(staticMethodCall);
                    wrappingTry.promoteException(StreamBaseException.class, EvalException.class);
                    // Wraps the filled tuple variable as this expression's value in the tuple
                    // type.
                    return tupleType.fromExternalExpression(genCtxt, tupleDecl, EvalException.class);
                }

                @Override
                public boolean isPurelyFunctional() {
                    // because we may fill in tuple differently each time
                    return false;
                }

                @Override
                public boolean isStaticallyEvaluatable() {
                    return true;
                }

            };
        }
        throw new ExprException(loc, Msg.format("usage: {0}(<tuple>)", getFunctionName()));
    }
}
