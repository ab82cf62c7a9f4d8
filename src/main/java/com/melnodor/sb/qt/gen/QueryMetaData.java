/*
 * Builds the metadata fields (row modification count, table modification count, row number) that
 * generated query code exposes under the "metadata" qualifier. setupMetaDataBindings pairs each
 * applicable MetaDataEntry with a counter or expression once, and defineMetaData later uses that
 * list to define values on the relation's metadata tuple item for one operations bitmask.
 * rewriteToTable maps an expression over the metadata tuple onto the table tuple, renaming aliases
 * to stored names, while getMetaDataForUpdate gathers update expressions. An operations value of 0
 * makes defineMetaData and addFieldReferences do nothing.
 */
package com.melnodor.sb.qt.gen;

import com.melnodor.sb.Schema;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.This;
import com.melnodor.sb.codegen.cg.structure.ClassDecl;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.NamedSimpleExprBinding;
import com.melnodor.sb.expr.TargetedSimpleExpr;
import com.melnodor.sb.expr.TupleItem;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.runtime.AppQueryTable;
import com.melnodor.sb.runtime.MetaDataEntry;
import com.melnodor.sb.runtime.Relation;
import com.melnodor.sb.typecheck.QueryTypecheckInfo;
import com.melnodor.sb.util.Msg;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QueryMetaData {

	public final static String QUALIFIER = "metadata";

	public final static String ROW_MODIFY_COUNT_FIELD_ALIAS = "rowModificationCount";
	
	/**
	 * Entry names are compared against this form in setupMetaDataBindings, while the alias form is
	 * what both field lists below hold.
	 */
	public final static String ROW_MODIFY_COUNT_FIELD = "_SB_rowModificationCount";

	public final static CType ROW_MODIFY_COUNT_TYPE = CType.LONG;

	public final static String TABLE_MODIFY_COUNT_FIELD = "tableModificationCount";

	public final static CType TABLE_MODIFY_COUNT_TYPE = CType.LONG;
	
	public final static String ROW_NUMBER_FIELD = "rowNumber";

	public final static CType ROW_NUMBER_TYPE = CType.LONG;
	
	/**
	 * Row number appears only in OUTPUT_EXPRESSION_FIELDS, not in this list.
	 */
	public final static String[] WHERE_CLAUSE_FIELDS = {
		ROW_MODIFY_COUNT_FIELD_ALIAS,
		TABLE_MODIFY_COUNT_FIELD
	};
	public final static String[] OUTPUT_EXPRESSION_FIELDS = {
		ROW_MODIFY_COUNT_FIELD_ALIAS,
		TABLE_MODIFY_COUNT_FIELD,
		ROW_NUMBER_FIELD
	};

	/**
	 * Builds the This expression for the containing class once, so every thisExpr call on the
	 * returned counter yields that same expression.
	 */
	public static CounterGen newRowNumber(ClassDecl containingClass) {
		final Expr thisExpr = new This(containingClass.getType());
		return new CounterGen(containingClass, ROW_NUMBER_FIELD, 1L) {
			@Override
			protected Expr thisExpr() {
				return thisExpr;
			}
		};
	}

	/**
	 * Here thisExpr resolves to the table field's containing module, cast to the generation
	 * context's module type, instead of to an instance of containingClass.
	 */
	public static CounterGen newTableModifyCount(ClassDecl containingClass, final QueryTableGen qt) {
		return new CounterGen(containingClass, "maxModifyCount", 0L) {
			@Override
			protected Expr thisExpr() {
				return qt.getTableField()
						.call("getContainingModule")
						.cast(qt.getGenerationContext().getContainingModule().getType());
			}
		};
	}
	
	/**
	 * Pairs a metadata entry with an optional counter or expression; setupMetaDataBindings sets at
	 * most one of the two, and leaves both null for table-sourced entries.
	 */
	public static class Entry {
		
		public final MetaDataEntry entry;
		public final CounterGen counter;
		public final CExpr expr;
		
		public Entry(MetaDataEntry entry, CounterGen counter, CExpr expr) {
			this.entry = entry;
			this.counter = counter;
			this.expr = expr;
		}
		

		/**
		 * Precedence is counter, then expr, then the entry's own update expression for the
		 * consumer, so an entry with neither falls back to the MetaDataEntry.
		 */
		public CExpr getUpdateExpression(TableConsumerGen tc) {
			if (counter != null) {
				return counter.cExpr();
			}
			if (expr != null) {
				return expr;
			}
			return entry.getUpdateExpression(tc);
		}
		
	}
	
	public enum Source {
		TABLE,
		OBJECT;
	}
	
	/**
	 * Defines each entry that applies to the operations mask under its alias on the metadata tuple
	 * item. TABLE entries take the update expression when bit 1 is set, otherwise the already
	 * computed field value; OBJECT entries take the counter or expression. With bit 1 clear and
	 * fieldValues null, TABLE entries stay undefined.
	 */
	public static void defineMetaData(GenerationContext genCtxt, int operations, CValue[] fieldValues,
			TableConsumerGen tc, List<Entry> metaData) {
		if (operations == 0) {
			return;
		}
		assert metaData != null;
		
		final Relation rel = tc.getRelation();
		final PlannableTable table = tc.getPlannableTable();
		final TupleItem metaDataTupleItem = rel.getMetaDataTupleItem(operations);
		final Schema schema = table.getHiddenSchema();
		for (Entry entry : metaData) {
			
			if (entry.entry.hasOperation(operations)) {
				
				switch (entry.entry.getSource()) {
				case TABLE:
					
					// operation bit 1 selects the update expression instead of the stored field value
					if ((operations & 1) != 0) {
						
						genCtxt.defineField(metaDataTupleItem.getTupleHandle(), entry.entry.getAlias(),
								entry.getUpdateExpression(tc).calculate(genCtxt));
						
					} else if (fieldValues != null) {
						
						// The stored name is tried first and the alias second; if neither is in
						// the hidden schema, generation fails with IllegalStateException.
						int index = schema.getFieldIndex(entry.entry.getName());
						if (index == -1) {
							index = schema.getFieldIndex(entry.entry.getAlias());
							if (index == -1) {
								throw new IllegalStateException(
										Msg.format("Unable to find field: {0} on table: {1} for operations: {2}",
												entry.entry.getAlias(), table.getName(), operations));
							}
						}
						// fieldValues is indexed by hidden-schema position, the layout
						// RowPopulator.populate returns.
						genCtxt.defineField(metaDataTupleItem.getTupleHandle(), entry.entry.getAlias(), fieldValues[index]);
					}				
					break;
					
				case OBJECT:
					
					if (entry.counter != null) {
						
						// The counter's raw expression is wrapped as a LONG value so it can be
						// bound like any other tuple field.
						genCtxt.defineField(metaDataTupleItem.getTupleHandle(), entry.entry.getAlias(),
								CType.LONG.fromExternalExpression(genCtxt, entry.counter.expr()));
						
					} else if (entry.expr != null) {
						
						genCtxt.defineField(metaDataTupleItem.getTupleHandle(), entry.entry.getAlias(), entry.expr.calculate(genCtxt));
					}
					break;
				}
			}
		}
	}
	
	/**
	 * Binds every entry applicable to mask 7. OBJECT entries named as either modification count
	 * get a TableModifyCountExpr, and the row number entry gets the counter registered in the
	 * typecheck info, which must already exist.
	 */
	public static List<Entry> setupMetaDataBindings(TableConsumerGen qt, ClassDecl containingModule, QueryTypecheckInfo qti) {
		
		List<Entry> metaData = new ArrayList<Entry>();
		// 7 covers all operations
		for (MetaDataEntry entry : qt.getRelation().getApplicableMetaData(7)) {
			CounterGen counter = null;
			CExpr expr = null;
			switch (entry.getSource()) {
			case OBJECT:
				if (TABLE_MODIFY_COUNT_FIELD.equals(entry.getName()) || ROW_MODIFY_COUNT_FIELD.equals(entry.getName())) {
					expr = new MetaDataEntry.TableModifyCountExpr(qt);
				} else if (ROW_NUMBER_FIELD.equals(entry.getName())) {
					counter = qti.getCounter(ROW_NUMBER_FIELD);
					assert counter != null;
				}
			}
			metaData.add(new Entry(entry, counter, expr));
		}
		
		return metaData;
	}
	
	/**
	 * Builds an alias-to-name map only for entries whose names differ, e.g. alias
	 * rowModificationCount to name _SB_rowModificationCount, then redirects references from the
	 * metadata tuple handle to the table tuple handle.
	 */
	public static AggregateExpr rewriteToTable(AppQueryTable qt, int operations, AggregateExpr input) {
		
		final TupleItem mdTi = qt.getMetaDataTupleItem(operations);
		final Map<String, String> fieldNameMap = new HashMap<String,String>();
		for (MetaDataEntry entry : qt.getApplicableMetaData(operations)) {
			if (!entry.getName().equals(entry.getAlias())) {
				fieldNameMap.put(entry.getAlias(), entry.getName());
			}
		}
		
		return input.rewrite(mdTi.getTupleHandle(), qt.getTupleHandle(), fieldNameMap);
	}
	
	/**
	 * Registers the metadata tuple item under the "metadata" qualifier so expressions can
	 * reference its fields; mask 0 adds nothing.
	 */
	public static void addFieldReferences(Relation qt, ExprContext exprCtxt, int operations)
	throws ExprException {
		if (operations != 0) {
			
			exprCtxt.addFieldReferences(QUALIFIER, qt.getMetaDataTupleItem(operations));
		}
	}
	
	// Only table-sourced entries contribute update values.
	public static NamedSimpleExprBinding getMetaDataForUpdate(TableConsumerGen tc, int operations) {
		final List<TargetedSimpleExpr> allValues = new ArrayList<TargetedSimpleExpr>();
		final TupleItem ti = tc.getPlannableTable().getMetaDataTupleItem(operations);
		for (MetaDataEntry entry : tc.getPlannableTable().getApplicableMetaData(operations)) {
			final Source source = entry.getSource();
			switch (source) {
			case TABLE:
				allValues.add(entry.getUpdateExpression(tc));
				break;
			case OBJECT:
				break;
			}
		}
		// The list may be empty when no applicable entry is table-sourced.
		return new NamedSimpleExprBinding(ti, allValues);

	}
	
	@Override
	public String toString() {
		return "QueryMetaData [] ->" + super.toString();
	}
	
}
