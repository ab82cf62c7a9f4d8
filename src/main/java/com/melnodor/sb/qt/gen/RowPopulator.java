/*
 * Maps a table consumer's visible and metadata expressions onto hidden-schema field positions,
 * coercing each to its field's type, then generates code assigning them into a row data object.
 * Construction fixes the order: visible expressions first, then metadata, at consecutive slots of
 * exprs and indexes. Both populate methods return values indexed by schema position, leaving
 * untargeted fields null.
 */
package com.melnodor.sb.qt.gen;

import com.melnodor.sb.Schema;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.dataclass.DataClassGen;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.Coercer;
import com.melnodor.sb.expr.ExprUtil;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.TargetedSimpleExpr;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.expr.type.CUtil;
import com.melnodor.sb.runtime.MetaDataEntry;
import com.melnodor.sb.util.Msg;

import java.util.Arrays;
import java.util.List;

public class RowPopulator {
	
	// Storage for data mappings that populate row data
	private final Schema schema;
	private final DataClassGen rowDataClass;
	private final int[] indexes;
	/**
	 * Parallel to indexes: exprs[i] computes the value for schema field indexes[i].
	 */
	private final TargetedSimpleExpr[] exprs;
	
	private String hash;
	
	public RowPopulator(TableConsumerGen tc, List<TargetedSimpleExpr> visibleExprs, List<TargetedSimpleExpr> metadataExprs) {
		final int length = visibleExprs.size() + metadataExprs.size();
		this.rowDataClass = tc.getRowDataClass();
		this.exprs = new TargetedSimpleExpr[length];
		this.indexes = new int[length];
		this.schema = tc.getPlannableTable().getHiddenSchema();
		int index = 0;
		index = doProcessExprs(visibleExprs, index, false);
		index = doProcessExprs(metadataExprs, index, true);
	}
	
	private final int doProcessExprs(List<TargetedSimpleExpr> exprs, int index, boolean needAlias) {
		for (TargetedSimpleExpr expr : exprs) {
			final String name = expr.getNameString();
			// Metadata expressions are named by alias and translated to the stored field name; an
			// unknown name throws, reporting the expression's own name.
			indexes[index] = schema.getFieldIndex(needAlias ? MetaDataEntry.getFieldNameForAlias(expr.getNameString()) : name);
			if (indexes[index] < 0) {
				throw new IllegalArgumentException(Msg.format("No field named {0}", name));
			}
			final Schema.Field field = this.schema.getField(indexes[index]);
			final CType fieldType = CUtil.toCType(field);
			// Coercion happens only when types differ, and the coerced expression is renamed to
			// the schema field's name.
			this.exprs[index] = expr.getType().equals(fieldType) ? expr : Coercer.coerce(expr, fieldType).createNamedSimpleExpr(field.getName());
			index++;
		}
		return index;
	}
	
	/**
	 * Built on first call and cached, combining schema text, row data class key, the hash of the
	 * index array and the expression text.
	 */
	public String stringHash() {
		if (this.hash == null) {
			this.hash = 
					"SCHEMA: " + this.schema.toHumanString() + ", "
					+ "DCB: " + this.rowDataClass.getKey() + ", "
					+ "INDICES: " + Arrays.hashCode(this.indexes) + ", "
					+ "EXPRS: " + ExprUtil.toString(exprs);
		}
		return this.hash;
	}
	
	public DataClassGen getRowDataClass() {
		return rowDataClass;
	}

	// Incoming TargetedSimpleExprs require a fully populated tuple
	// Return value is the field data
	public CValue[] populate(GenerationContext genCtxt, Expr object) {
		
		// Sized to the whole schema, so fields no expression targets remain null.
		final CValue[] ret = new CValue[schema.getFieldCount()];
		// Iterate the expressions and set field values
		for (int i = 0; i < exprs.length; ++i) {
			
			final int index = indexes[i];
			final CValue value = exprs[i].calculate(genCtxt);
			ret[index] = value;				
			rowDataClass.assignValue(genCtxt, index, object, value);
		}
		
		return ret;
	}

	/**
	 * keyFields is indexed by schema position; a non-null entry is reused instead of recalculating
	 * that field, and a null entry is calculated as in populate.
	 */
	public CValue[] populateWithPreComputedKey(GenerationContext genCtxt, Expr object, CValue[] keyFields) {
		
		final CValue[] ret = new CValue[schema.getFieldCount()];
		// Iterate the expressions and set field values
		for (int i = 0; i < exprs.length; ++i) {

			final int index = indexes[i];
			final CValue value =
					keyFields[index] == null
					? exprs[i].calculate(genCtxt)
					: keyFields[index];
			ret[index] = value;
			rowDataClass.assignValue(genCtxt, index, object, value);
		}
		
		return ret;
	}
}
