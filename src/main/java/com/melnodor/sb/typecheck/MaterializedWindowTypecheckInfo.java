package com.melnodor.sb.typecheck;

import com.melnodor.sb.ApplicationValidationException;
import com.melnodor.sb.Schema;
import com.melnodor.sb.appgen.OpGenerator;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.convert.NoSQLRepException;
import com.melnodor.sb.convert.SQLRep;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CFieldDecl;
import com.melnodor.sb.expr.CTupleExpr;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.ExprUtil;
import com.melnodor.sb.expr.TargetedSimpleExpr;
import com.melnodor.sb.operators.MaterializedWindowGenerator;
import com.melnodor.sb.qt.gen.CounterGen;
import com.melnodor.sb.runtime.AppQueryTable;
import com.melnodor.sb.runtime.MaterializedWindowTypes;
import com.melnodor.sb.runtime.Operator;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Util;

import java.util.ArrayList;
import java.util.List;

public class MaterializedWindowTypecheckInfo extends TypecheckInfo {

    public static final String QT_METADATA_FIRST_TIME_FIELD = "firstTime";

    private final MaterializedWindowTypes type;

    private final AppQueryTable appQt;
    private final double windowSize;
    private final Schema.Field valueField;
    private final CFieldDecl firstTimeField;

    /** The list of partitionByExpressions or null if PARTITION BY is not given */
	private final List<TargetedSimpleExpr> partitionByExprs;

	private CounterGen rowNumber;

    public MaterializedWindowTypecheckInfo(AppQueryTable appQt,
                                           MaterializedWindowTypes type,
                                           double windowSize,
                                           Schema.Field valueField,
                                           List<TargetedSimpleExpr> partitionByExprs,
                                           CFieldDecl firstTimeField) {
        // This operator has no inputs.
        super(new Schema[0]);
        this.appQt = appQt;
        this.type = type;
        this.windowSize = windowSize;
        this.valueField = valueField;
        this.partitionByExprs = partitionByExprs;
        this.firstTimeField = firstTimeField;
    }

    public AppQueryTable getQueryTable() {
        return this.appQt;
    }

    public MaterializedWindowTypes getType() {
        return this.type;
    }

    /**
     * Returns the size of the window.
     */
    public double getWindowSize() {
        return this.windowSize;
    }
    
    
    public Schema.Field getValueField() {
        return this.valueField;
    }

    @Override
    protected void printStreamSQLImpl(final SQLRep rep, final Operator operator)
    throws NoSQLRepException {
        super.printStreamSQLImpl(rep, operator);
    }

	/**
	 * Returns one CExpr that represents the partition by expression. If the operator does not contain
	 * a partition by expression, the method returns null. The partition by expressions are grouped
	 * into one composite tuple expression.
	 * 
	 * @return A composite expression representing the partition by expression or null.
	 */
	public CExpr getPartitionByExpr() {
		// Null and empty both mean there is no PARTITION BY, and either one returns null.
		if (Util.isEmpty(partitionByExprs)) {
			return null;
		}

		// The elements are copied into a List<CExpr> because generics are invariant: a
		// List<TargetedSimpleExpr> cannot be passed where a List<CExpr> is expected.
		List<CExpr> partitionExprs = new ArrayList<>();
		for (int i = 0; i < partitionByExprs.size(); i++){
		    partitionExprs.add( partitionByExprs.get(i) );
		}
		try {
            // The composite tuple takes its schema from the named partition expressions. A
            // validation failure is rethrown unchecked, since this getter declares no exceptions.
            return new CTupleExpr(this.getLocation(), ExprUtil.findSchema(partitionByExprs), partitionExprs);
        } catch (ApplicationValidationException e) {
            throw new RuntimeException(e);
        }
	}
	
	public CFieldDecl getFirstTimeField() {
		return this.firstTimeField;
	}
	
	public void setRowNumber(CounterGen rowNumber) {
		this.rowNumber = rowNumber;
	}


	@Override
	public StorageMethod getDataStorageMethod() {
		return StorageMethod.HEAP;
	}


	@Override
	public OpGenerator createGenerator() {
		return new MaterializedWindowGenerator();
	}

	/**
	 * Make the CExpr's partitionBy expressions.
	 * 
	 * @param partitionByStrings
	 *            The list of partitionBy expressions, if any.
	 * @param e
	 *            The typecheck context.
	 * @return The parsed expressions, or null if there are none.
	 * @throws ExprException
	 *             If any expression fails to parse.
	 */
	public static List<TargetedSimpleExpr> makePartitionExpressions(List<LocatedString> partitionByStrings, ExprContext e) throws ExprException {

		// Returns null rather than an empty list when nothing is given, which matches the check in
		// getPartitionByExpr.
		List<TargetedSimpleExpr> partitionByCExprs = null;
		if ( !Util.isEmpty(partitionByStrings)) {
			int i = 0;
			partitionByCExprs = new ArrayList<>();
			for (LocatedString pExpr : partitionByStrings) {
				// Parse the partitionBy expression
				final CExpr unnamed = e.parse(pExpr);
				//If the expression has no name let's just call it partitionN. Users control this if it matters.
				final String exprName = Util.coalesce(unnamed.getNameString(), "partition" + i++);
				partitionByCExprs.add( unnamed.createNamedSimpleExpr( exprName ) );
			}
		}
		return partitionByCExprs;
	}

}
