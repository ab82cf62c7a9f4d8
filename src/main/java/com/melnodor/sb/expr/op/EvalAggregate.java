/*
 * Evaluates an aggregate expression, given as a string, over the tuples of an aggregate window.
 * The first accumulate after init compiles the expression against that tuple's schema; each call
 * then feeds the tuple's field values to the compiled evaluable. calculate asks the evaluable for
 * the result, using the last tuple's values.
 */
package com.melnodor.sb.expr.op;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.client.CustomFunctionResolver;
import com.melnodor.sb.expr.AggregateContext;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.TypecheckEnv;
import com.melnodor.sb.expr.TypedExpr;
import com.melnodor.sb.operator.AggregateWindow;
import com.melnodor.sb.runtime.Evaluator;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Location;

/**
 * Runs the given expression using an aggregate context, allowing the
 * programmer to use languages which reference aggregate state if desired.
 */
public class EvalAggregate extends AggregateWindow {
	private static final long serialVersionUID = -7862037609942698876L;
	/**
	 * Compiled expression and its evaluable, built on the first accumulate after init; a null e
	 * means nothing has been compiled yet for this window.
	 */
	private Evaluator.Holder h = null;
	private Evaluator.Evaluable e = null;
	/**
	 * Field values of the most recent tuple, reused by calculate; null means no tuple has been
	 * accumulated since init.
	 */
	private Object[] lastArgs = null;

	public EvalAggregate() {
		super();
	}

	public void init() {
		h = null;
		e = null;
		lastArgs = null;
	}

	@CustomFunctionResolver("typecheck")
	public void accumulate(String expr, Tuple t, Object retType) throws EvalException {
		try {
			if (e == null) {
				RuntimeEnv env = (RuntimeEnv) getEnv();
				ExprContext exprCtxt = new ExprContext(TypecheckEnv.getStaticBuiltinTypecheckEnv());
				AggregateContext ctxt = new AggregateContext(exprCtxt);
				h = Evaluator.prepareAggregate(expr, ctxt, t.getSchema());
				// Preparation reports failure through the holder rather than by throwing, so it is
				// rethrown here before any compilation is tried.
				if (h.getThrowable() != null) {
					throw new EvalException(h.getThrowable());
				}
				Evaluator.compileHolders(new Evaluator.Holder[] { h });
				h.instantiate(this.getClass().getClassLoader());
				e = h.createEvaluable(env);
				e.init();
			}
			// The expression was compiled once for the whole window, so a different string on a
			// later tuple is rejected rather than ignored.
			if(! expr.equals(h.getUnparsed())){
				throw new EvalException("Expression to aggregate must remain unchanged over the aggregate window");
			}
			// Values are passed in the order the tuple's map view yields them.
			lastArgs = t.toMapView().values().toArray(new Object[0]);
			e.incr(lastArgs);
		} catch (StreamBaseException e) {
			throw new EvalException(e);
		}
	}

	/**
	 * The result type is just the type of the third argument, so a caller chooses the output type
	 * by what it passes there.
	 */
	public static CompleteDataType typecheck(CompleteDataType exprType, CompleteDataType argsType,
			CompleteDataType retType) {
		return retType;
	}

	public Object calculate() throws EvalException {
		if (lastArgs == null) {
			return null;
		}
		try {
			e.calculate(lastArgs);
			return e.getResult();
		} catch (StreamBaseException e) {
			throw new EvalException(e);
		}
	}

	static class EvalAggreagateOp extends COp {
		final static String NAME = "_evalaggregate";

		@Override
		protected String getFunctionName() {
			return NAME;
		}

		public AggregateExpr instantiate(Location loc, ExprContext ctxt, AggregateExpr[] args) throws ExprException {
			CExpr[] cArgs = new CExpr[args.length];
			for (int i = 0; i < args.length; i++) {
				cArgs[i] = (CExpr) args[i];
			}
			return CallJavaAggregateCallExpr.makeAggregateCallOp(getFunctionName(), loc, EvalAggregate.class, cArgs);
		}

		/**
		 * Scores 0, a match, only for exactly three arguments whose first is a string and second a
		 * tuple; the third may be of any type.
		 */
		public long score(TypedExpr[] args, boolean canCoerceAll) {
			if (args.length != 3)
				return Long.MAX_VALUE;
			if (args[0].getType().getDataType() != DataType.STRING)
				return Long.MAX_VALUE;
			if (args[1].getType().getDataType() != DataType.TUPLE)
				return Long.MAX_VALUE;
			return 0;

		}
	}

}
