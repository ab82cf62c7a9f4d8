/*
 * Holds the settings of a bounded sort operator: whether the held-back range is a tuple count or a
 * span of values, the expression to order on, optional group-by expressions and the storage
 * method. Its only output schema is the input schema, which is passed to the base constructor.
 * Generation goes to a BSortGenerator, and printStreamSQLImpl writes the settings back as a BSORT
 * statement.
 */
package com.melnodor.sb.typecheck;

import com.melnodor.sb.Schema;
import com.melnodor.sb.appgen.OpGenerator;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.convert.NoSQLRepException;
import com.melnodor.sb.convert.SQLRep;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CExprList;
import com.melnodor.sb.expr.Interval;
import com.melnodor.sb.operators.BSortGenerator;
import com.melnodor.sb.runtime.Operator;

/**
 * A bounded sort (BSort) operator: it reorders tuples by orderOn, holding back either a number
 * of tuples (by tuples) or a range of orderOn values (by value), per group-by key. Its output
 * has its input's schema.
 */
public class BSortTypecheckInfo extends TypecheckInfo {

    private final boolean byValue;
    private final CExpr orderOn;
    private final CExprList groupBy;
    private final Interval range;
    private final StorageMethod storageMethod;

    public BSortTypecheckInfo(Schema inputSchema, boolean byValue, CExpr orderOn, CExprList groupBy, Interval range,
            StorageMethod storageMethod) {
        // One output with exactly the input's schema, since the sort only reorders tuples.
        super(inputSchema);
        this.byValue = byValue;
        this.orderOn = orderOn;
        this.groupBy = groupBy;
        this.range = range;
        this.storageMethod = storageMethod;
    }

    /** True when the sort holds back a range of values, false for a number of tuples. */
    public boolean isByValue() {
        return byValue;
    }

    public CExpr getOrderOn() {
        return orderOn;
    }

    public CExprList getGroupBy() {
        return groupBy;
    }

    public boolean doGroupBy() {
        // A null or empty group-by list means one sort over all tuples.
        return groupBy != null && !groupBy.isEmpty();
    }

    /** The number of tuples (int) or the range of orderOn values held back. */
    public Interval getRange() {
        return range;
    }

    @Override
    public StorageMethod getDataStorageMethod() {
        return storageMethod;
    }

    @Override
    public OpGenerator createGenerator() {
        return new BSortGenerator();
    }

    /** BSORT input ON orderOn range [TUPLES] [GROUP BY ...] INTO output */
    @Override
    protected void printStreamSQLImpl(SQLRep rep, Operator operator) throws NoSQLRepException {
        rep.print("BSORT ").printStreamName(operator.getInput(0).getStream());
        // The range is printed right after the ON expression, and the TUPLES keyword marks a tuple
        // count rather than a value range, for example BSORT s ON t 5 TUPLES.
        rep.print(" ON ").print(orderOn, operator).print(" ").printInterval(range);
        if (!byValue)
            rep.print(" TUPLES");
        rep.println();
        if (doGroupBy())
            rep.print("GROUP BY ").print(groupBy, operator).println();
        rep.printInto(operator);
    }
}
