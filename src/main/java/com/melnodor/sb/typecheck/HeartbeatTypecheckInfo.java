/*
 * Holds a heartbeat operator's typecheck result: the index of the output field it tracks, the
 * period and slack intervals, and the storage method. It prints the operator as a StreamSQL SELECT
 * ... WITH HEARTBEAT ON field EVERY period SLACK slack statement, and code generation is handed to
 * HeartbeatGenerator.
 */
package com.melnodor.sb.typecheck;

import com.melnodor.sb.Schema;
import com.melnodor.sb.appgen.OpGenerator;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.convert.NoSQLRepException;
import com.melnodor.sb.convert.SQLRep;
import com.melnodor.sb.expr.CIntValue;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.IntervalExpr;
import com.melnodor.sb.operators.HeartbeatGenerator;
import com.melnodor.sb.runtime.Operator;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Msg;

import java.util.Arrays;

public class HeartbeatTypecheckInfo extends TypecheckInfo {
    private final int fieldIndex;
    private final IntervalExpr period;
    private final IntervalExpr slack;
    private final StorageMethod storagemethod;

    public HeartbeatTypecheckInfo(final Schema outputSchema, final LocatedString field,
            final IntervalExpr period, final IntervalExpr slack, final StorageMethod sm) {
        super(outputSchema);
        // The field name is resolved to an index once, against the output schema, and
        // printStreamSQLImpl maps it back to a name.
        this.fieldIndex = outputSchema.getFieldIndex(field);
        this.period = period;
        this.slack = slack;
        this.storagemethod = sm;
    }

    @Override
    public StorageMethod getDataStorageMethod() {
        return storagemethod;
    }

    public int getFieldIndex() { return fieldIndex; }

    public IntervalExpr getPeriod() { return period; }

    public IntervalExpr getSlack() { return slack; }

    @Override
    protected void printStreamSQLImpl(SQLRep rep, Operator operator)
        throws NoSQLRepException
    {
        rep.print("SELECT * ").printFrom(operator).println();
        rep.print("WITH HEARTBEAT ON ").printIdentifier(
                getOutputSchema(0).getField(fieldIndex).getName());
        rep.print(" EVERY ").printIntervalExpr(period).
            print(" SLACK ").printIntervalExpr(slack).println();
        rep.printInto(operator);
    }

    /**
     * Copies every input field in order, so a field index computed on the input schema stays valid
     * on the output.
     */
    public static Schema createOutputSchema(Schema inputSchema, int fieldIndex) {
        Schema.Field[] outputFields = new Schema.Field[inputSchema.getFieldCount()];
        for (int i=0;i<outputFields.length;i++)
            outputFields[i] = inputSchema.getField(i);
        Msg.debug("Heartbeat output fields {0}", Arrays.asList(outputFields));
        return new Schema(null, Arrays.asList(outputFields));
    }

    public CValue defaultTag() {
        return CIntValue.literal(0);
    }

    @Override
    public OpGenerator createGenerator() {
        return new HeartbeatGenerator();
    }
}
