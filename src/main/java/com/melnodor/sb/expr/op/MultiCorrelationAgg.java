/*
 * Collects several numeric series across an aggregate window and computes correlation coefficients
 * among them through CorrelationType. The operator rewrites a call into a CallJava call on this
 * class, so each accumulate gets a name, an index and one row of doubles as a list. The first row
 * fixes the name, the index and the number of series, and later rows must agree. calculate hands
 * all collected series on.
 */
package com.melnodor.sb.expr.op;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.client.CustomFunctionResolver;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.TypedExpr;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.expr.util.StrUtil;
import com.melnodor.sb.functions.List;
import com.melnodor.sb.functions.aggregate.CallJava;
import com.melnodor.sb.operator.AggregateWindow;
import com.melnodor.sb.util.Location;

import java.util.ArrayList;
import java.util.LinkedList;

/**  Correlation coefficient aggregate over several number series, invoked through CallJava by class name */
public class MultiCorrelationAgg extends AggregateWindow {
	public static final AggregateExpr NAME_EXPR = CValue.literal(MultiCorrelationAgg.class.getName());

	public static final COp Op = new COp() {

		@Override
		protected String getFunctionName() {
			return "correlation_coefficient";
		}

		public AggregateExpr instantiate(Location loc, ExprContext ctxt, AggregateExpr[] args) throws ExprException {
			// Rewrites correlation_coefficient(name, index, d1, ..., dk) as CallJava(className,
			// name, index, list(d1, ..., dk)); with three doubles, args has five entries and
			// listArg receives the last three.
			AggregateExpr[] newArgs = new AggregateExpr[4];

			newArgs[0] = NAME_EXPR;
			newArgs[1] = args[0];
			newArgs[2] = args[1];

			AggregateExpr[] listArg = new AggregateExpr[args.length - 2];
			int n = 0;
			for (int m = 2; m < args.length; m++) {
				listArg[n] = args[m];
				n++;
			}
			newArgs[3] = List.INSTANCE.instantiate(loc, ctxt, listArg);
			return CallJava.INSTANCE.instantiate(loc, ctxt, newArgs);
		}

		public long score(TypedExpr[] args, boolean canCoerceAll) {
			if (args.length < 3) {
				return Long.MAX_VALUE;
			}
			// Matches only when the first argument is a string, the second an int and every later
			// one a double, with at least one double present.
			if (CType.STRING.equals(args[0].getType()) && CType.INT.equals(args[1].getType())) {
				for (int n = 2; n < args.length; n++) {
					if (!CType.DOUBLE.equals(args[n].getType()))
						return Long.MAX_VALUE;
				}
			} else {
				return Long.MAX_VALUE;
			}

			return 0;
		}
	};

	private String correlationName;
	/**
	 * One series per position in the row lists; series n holds the n-th value of every row, in
	 * arrival order.
	 */
	private java.util.List<java.util.List<Double>> sets;
	private int selectedIndex;

	@Override
	public void init() {
		correlationName = null;
		sets = null;
		selectedIndex = -1;
	}

	private static final int PERMISSIBLE_DIST = 3;

	/**
	 * Names count as the same when fewer than three edits apart, so a name differing in one
	 * character is accepted and one differing in three is rejected.
	 */
	private static boolean sameName(String oldName, String newName) {
		return StrUtil.getEditDistance(oldName, newName) < PERMISSIBLE_DIST;
	}

	@CustomFunctionResolver("getAccumulateResolver")
	public void accumulate(String name, int selectedIndex, java.util.List<Double> nums) {
		if (correlationName != null) {
			if (!sameName(correlationName, name)) {
				throw new IllegalArgumentException("Correlation type must not change  over time. Old: "
						+ correlationName + ", new: " + name);
			}
			if (selectedIndex != this.selectedIndex) {
				throw new IllegalArgumentException("Selected index must not change over time. Old: "
						+ this.selectedIndex + ", new: " + selectedIndex);
			}
		} else {
			// First row since init: record the name and index and create one empty series per
			// number in the row.
			correlationName = name;
			sets = new ArrayList<java.util.List<Double>>(nums.size());

			this.selectedIndex = selectedIndex;

			for (int n = 0; n < nums.size(); n++) {
				sets.add(new LinkedList<Double>());
			}
		}
		// Rows after the first must carry as many numbers as the first did; this check runs only
		// with assertions enabled.
		assert nums.size() == sets.size() : "Mismatched list sizes";
		// Appends one value to each series; running the loop backwards does not change which
		// series receives which value.
		for (int n = nums.size() - 1; n >= 0; n--) {
			sets.get(n).add(nums.get(n));
		}
	}

	/**
	 * Resolver named in the accumulate annotation: the result is always a list of doubles, and the
	 * argument checks run only with assertions enabled.
	 */
	public static CompleteDataType getAccumulateResolver(CompleteDataType nameType, CompleteDataType indexType,
			CompleteDataType numsType) {
		assert CompleteDataType.forString().equals(nameType) : "Name must be a String";
		assert CompleteDataType.forInt().equals(indexType) : "Index must be an int";
		assert CompleteDataType.forDoubleList().equals(numsType) : "All numbers must be in a list";
		return CompleteDataType.forDoubleList();
	}

	public java.util.List<Double> calculate() {
		return CorrelationType.getMultiCoefficientByName(correlationName, selectedIndex, sets);
	}

}
