/*
 * Represents a tuple value whose fields either come from a ready array of values or are computed
 * from the tuple expression's sub-expressions. The expression-based constructor appends a fresh
 * statement sequence to the caller's context and keeps a context pushed onto it, so that every
 * field calculated later emits its code into that one sequence. getSubValue computes a missing
 * field on first use and caches it in the values array; componentRef and createSubTupleExpr both
 * reach fields through it.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseRuntimeException;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.stmt.StmtSequence;
import com.melnodor.sb.expr.type.CTupleType;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;

import java.util.List;

@NeedsSubTupleTransform(true)
public class CTupleValue extends CValue {
	/*
	 * Either we have an expressionList or a Values array for the
	 * sub-values This allows a pure value representation.
	 */
	private final List<? extends AggregateExpr> exprList;
	private final CValue values[];

	/*
	 * If we have an expressionList, cache the block its in.
	 */
	private final GenerationContext genCtxt;

	public CTupleValue(Location loc, CTupleExpr tupleExpr, GenerationContext genCtxt, boolean eagerlyEval) {
		super(loc, tupleExpr.getType());
		StmtSequence stmt = new StmtSequence();
		genCtxt.add(stmt);
		// Later lazy calculations use this pushed context, so their statements land in the
		// sequence added on the line above.
		this.genCtxt = genCtxt.push(stmt);
		exprList = tupleExpr.getSubExprs();
		values = new CValue[exprList.size()];
		if (eagerlyEval && !tupleExpr.isStarExpr()) {
			for (int i = 0; i < values.length; i++) {
				try {
					// A field that throws here stays null and is retried by getSubValue when it is
					// first needed.
					values[i] = exprList.get(i).calculate(this.genCtxt);
				} catch (StreamBaseRuntimeException ex) {
					Msg.debug("Error while eagerly evaluating expr: " + exprList.get(i), ex);
				}
			}
		}

	}

	public CTupleValue(Location loc, CTupleType t, CValue inputValues[]) {
		super(loc, t);
		this.values = inputValues;
		genCtxt = null;
		exprList = null;
	}

	@Override
	protected String getStringRepImpl() {
		// Built from a values array: each value is named after the schema field at the same index.
		if (exprList == null) {
			CExpr[] namedValues = new CExpr[values.length];
			for (int i = 0; i < values.length; i++) {
				namedValues[i] = values[i].createNamedExpr(getType().createCompleteDataType().getSchema().getField(i).getName());
			}
			return this.createFunctionStringRep("tuple", namedValues);
		} else {
			AggregateExpr[] empty = new AggregateExpr[0];
			return this.createFunctionStringRep("tuple", exprList.toArray(empty));
		}
	}

	@Override
	public Expr componentRef(int i) {
		// Component 0 is the tuple's null flag, and this value is never null.
		if (0 == i) {
			// is null handler
			return CG.literal(false);
		}

		// Maps the flat component index to a field and to a component inside that field.
		int fldidx = ((CTupleType) getType()).getFieldOffsetForRef(i);
		int ref = ((CTupleType) getType()).getFieldRefForRef(i);
		return getSubValue(fldidx).componentRef(ref);
	}

	public CValue getSubValue(int index) {
		if (values[index] == null) {
			values[index] = exprList.get(index).calculate(genCtxt);
		}
		return values[index];
	}

	@Override
	public AggregateExpr createSubTupleExpr(Schema.Field field) {
		return getSubValue(field.getIndex());
	}

}
