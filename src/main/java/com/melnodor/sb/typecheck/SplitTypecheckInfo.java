/*
 * Typecheck info for a split operator, whose output schemas are either given to the constructor or
 * set later. The generator and the StreamSQL printer both walk the outputs in port order, so every
 * output receives each tuple in the same sequence.
 */
package com.melnodor.sb.typecheck;

import com.melnodor.sb.convert.NoSQLRepException;
import com.melnodor.sb.convert.SQLRep;
import com.melnodor.sb.runtime.Operator;
import com.melnodor.sb.Schema;
import com.melnodor.sb.appgen.OpGenerator;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.client.internal.StorageMethod;

/**
 * A split operator: every input tuple goes out unchanged on each output port, in port order.
 * Every output has the input's schema.
 */
public class SplitTypecheckInfo extends TypecheckInfo {

    /** The output schemas are set later (see {@link #setOutputSchemas}). */
    public SplitTypecheckInfo() {
    }

    public SplitTypecheckInfo(Schema... outputSchemas) {
        super(outputSchemas);
    }

    /** The number of output ports. */
    public int getOutputCount() {
        // Counted from the output schemas, so an instance built with no arguments reports 0 until
        // its schemas are set.
        return getOutputSchemaCount();
    }

    @Override
    public StorageMethod getDataStorageMethod() {
        return StorageMethod.NONE;
    }

    @Override
    public OpGenerator createGenerator() {
        // Each input tuple goes out unchanged on every output, in port order.
        return new OpGenerator() {
            @Override
            protected void generateForwards() {
                GenerationContext c = newGenerationContext(INPUT(0));
                for (int j = 0; j < getOutputSchemaCount(); j++)
                    callOutputs(c, OUTPUT(j), getInputArgs(INPUT(0)));
            }
        };
    }

    /** One SELECT * FROM in INTO out statement per output port, in port order. */
    @Override
    protected void printStreamSQLImpl(SQLRep rep, Operator operator) throws NoSQLRepException {
        // This loop counts the operator's outputs rather than the schema array, so the statements
        // follow the ports actually connected.
        for (int i = 0; i < operator.getOutputCount(); i++) {
            // The ";" goes before every statement except the first, so three outputs give three
            // statements joined by two semicolons, with none after the last.
            if (i != 0)
                rep.println(";");
            rep.print("SELECT * ").printFrom(operator).print(" INTO ").printStreamName(operator.getOutput(i).getStream());
        }
    }
}
