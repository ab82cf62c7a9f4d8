/*
 * Typechecks a bsort operator that has one input and one output. It parses the order-on and
 * group-by expressions against that input, then chooses between passes mode and sort-range mode,
 * recording conflicting settings as errors. Parse failures are collected in getErrors() rather
 * than thrown, so the BSortTypecheckInfo returned may hold null for parts that failed. Its boolean
 * is false in passes mode, and true when a sort range is given or when neither setting is given.
 */
package com.melnodor.sb.eventflow;

import com.melnodor.sb.Schema;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CExprList;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.ExprUtil;
import com.melnodor.sb.expr.Interval;
import com.melnodor.sb.expr.ParseDescriptor;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.expr.type.CUtil;
import com.melnodor.sb.ir.parameters.BSortParamsIr;
import com.melnodor.sb.ir.visitor.ValidateRequiredVisitorIr;
import com.melnodor.sb.runtime.App;
import com.melnodor.sb.typecheck.BSortTypecheckInfo;
import com.melnodor.sb.typecheck.TypecheckInfo;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import org.eclipse.core.runtime.IProgressMonitor;

@TypeChecker ("bsort")
public class BSortTypechecker extends OpTypechecker
{
	@Override
	public BSortTypecheckInfo doTypecheck(final TypecheckingContext ctxt,
												final IProgressMonitor monitor) {
		requireInputs(1);
		requireOutputs(1);

		final BSortParamsIr params = (BSortParamsIr) ctxt.getOperatorIr().getOpParams();
		ValidateRequiredVisitorIr.validate(getErrors(), params);

		final StorageMethod storageMethod = getStorageMethod();

		ExprContext exprCtxt = ctxt.newExprContextForInput(INPUT(0));

		CExpr orderOn = null;
		try {
			orderOn = exprCtxt.parse(params.getOrderOn());
		}
		catch (ExprException e) {
			getErrors().error(e);
		}

		// The array is sized from the group-by map. A failed entry stays null in its slot, so
		// positions still match the map's order.
		CExpr[] groupByExprs = new CExpr[params.getGroupBy().size()];
		int i = 0;
		for (final LocatedString groupByExpr : params.getGroupBy().values()) {
			try {
				groupByExprs[i] = exprCtxt.parse(groupByExpr);
			}
			catch (ExprException e) {
				getErrors().error(e);
				groupByExprs[i] = null;
			}
			++i;
		}
		
		CExprList groupBy = new CExprList(groupByExprs);

		// Reports an error when neither a sort type nor passes is set; checking continues anyway.
		errorIfTrue (params.getSortType() == null && params.getPasses() == null,
			params.getOrderOn(),
			com.melnodor.sb.operators.Messages.getString("BSortGenerator.SortTypeWithoutPassesException"));

		// Passes mode is tested first. A sort range given as well is reported as an error below
		// and then ignored.
		if (params.getPasses() != null) {
			
			Interval range = null;
			try {
				Integer passInt = ExprUtil.parseInt(params.getPasses());
				errorIfTrue (passInt < 0, params.getPasses(), "Buffer size must be >= 0");
				
				// The same passes text is parsed again, this time as an INT interval, and becomes
				// the range stored in the result.
				range = Interval.parse(CType.INT, params.getPasses(), new ParseDescriptor("range"));
			}
			catch (ExprException nfe) {
				getErrors().error(params.getPasses(), "Value for passes must be numeric", nfe);
			}
			
			errorIfTrue (!Util.isEmpty(params.getSortRange()),
				params.getSortRange(),
				com.melnodor.sb.operators.Messages.getString("BSortGenerator.PassesAndSortRangeException"));


			// In passes mode a sort type is optional, but if one is given it must be TUPLE.
			errorIfTrue (params.getSortType() != null &&
				BSortParamsIr.SortType.TUPLE != Loc.unwrap (params.getSortType()),
				params.getSortType(),
				Msg.format(com.melnodor.sb.operators.Messages.getString("BSortGenerator.PassesButNotSortByTuplesException"), 
						   "tuple"));

			return new BSortTypecheckInfo(ctxt.getInputSchema(INPUT(0)),
										  false,
										  orderOn,
										  groupBy,
										  range,
										  storageMethod);
		}
		
		// The order-on field is looked up by its raw text in the input schema. If the lookup
		// fails, the field checks are skipped and the window stays null.
		if (!Util.isEmpty(params.getSortRange())) {
			
			Schema.Field field = null;
			try {
				field = ctxt.getInputSchema(0).getField(params.getOrderOn().getString());
			}
			catch (TupleException e) {
				getErrors().error(e);
			}
			
			Interval windowSize = null;
			
			if (field != null) {
				CType type = CUtil.toCType(field);

				// The window is parsed using the order-on field's own type, so the sort range must
				// be written as a value of that type; string and blob fields are reported here.
				if (errorIfTrue (CType.isStringType(type) || type.equals(CType.BLOB),
					params.getOrderOn(),
					"You may only sort strings by tuple range")) {
					try {
						windowSize = Interval.parse(type, params.getSortRange(), new ParseDescriptor("parameter \"sort-range\""));
					}
					catch (ExprException e) {
						getErrors().error(e);
					}
				}
				
				// Sort-range mode requires sort type VALUE.
				errorIfTrue (!Loc.equalsValue (BSortParamsIr.SortType.VALUE, Loc.unwrap (params.getSortType())),
					params.getSortType(),
					Msg.format(com.melnodor.sb.operators.Messages.getString("BSortGenerator.SortRangeButNotSortByValueException"), 
							   "value"));

			}
			
			return new BSortTypecheckInfo(ctxt.getInputSchema(INPUT(0)),
										  true,
										  orderOn,
										  groupBy,
										  windowSize,
										  storageMethod);
		}
		
		// Neither passes nor a sort range was given. An error is recorded, but a result with a
		// null window is still returned.
		getErrors().error(params.getOrderOn(),
					  	  com.melnodor.sb.operators.Messages.getString("BSortGenerator.NeitherPassesNorSortRangeException"));
		
		return new BSortTypecheckInfo(ctxt.getInputSchema(INPUT(0)),
									  true,
									  orderOn,
									  groupBy,
									  null,
									  storageMethod);
	}

	// Sets the owner app on the stored context before delegating, so the overload above runs with
	// it set.
	@Override
	protected TypecheckInfo doTypecheck(App app, IProgressMonitor monitor) {
		ctxt.setOwnerApp(app);
		return doTypecheck(ctxt, monitor);
	}

}
