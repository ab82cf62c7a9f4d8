/*
 * Holds what typechecking a sequence-number operator found and turns it into StreamSQL or
 * generated code. The constructor stores the single output schema, the value and update
 * expressions, the setter stream and the field position. printStreamSQLImpl and the generator both
 * read these fields, and nothing changes them afterwards. In both forms the output tuple is
 * produced first and the update is sent to the setter only afterwards, so each tuple carries the
 * value left by the tuple before it.
 */
package com.melnodor.sb.typecheck;

import com.melnodor.sb.Schema;
import com.melnodor.sb.appgen.OpGenerator;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.appgen.StreamGen;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.convert.NoSQLRepException;
import com.melnodor.sb.convert.SQLRep;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CExprList;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.Coercer;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.TupleFieldRef;
import com.melnodor.sb.expr.TupleItem;
import com.melnodor.sb.runtime.Operator;
import com.melnodor.sb.runtime.Stream;

/**
 * A sequence-number operator: each input tuple goes out with one more field (or an input field
 * replaced), the current value of a module dynamic variable (seqExpr); the variable is then set
 * to updateExpr through its setter stream.
 */
public class SeqNumTypecheckInfo extends TypecheckInfo {

    /**
     * Goes into the output at fieldIndex or at the end, and its type is the type the update value
     * is coerced to before it reaches the setter.
     */
    private final CExpr seqExpr;
    private final CExpr updateExpr;
    /**
     * When null, printStreamSQLImpl throws and the generator skips the update step, so this
     * operator never sets the variable.
     */
    private final Stream setter;
    /**
     * A non-negative value must be a valid index into the input's fields, because the generator
     * overwrites that slot of the copied field list.
     */
    private final int fieldIndex;

    /**
     * @param fieldIndex the index of the input field the sequence field replaces, or -1 when it
     *            is appended
     */
    public SeqNumTypecheckInfo(Schema outputSchema, CExpr seqExpr, CExpr updateExpr, Stream setter, int fieldIndex) {
        super(outputSchema);
        this.seqExpr = seqExpr;
        this.updateExpr = updateExpr;
        this.setter = setter;
        this.fieldIndex = fieldIndex;
    }

    /** The sequence value output (the dynamic variable, named as the output field). */
    public CExpr getSeqExpr() {
        return seqExpr;
    }

    /** The next value of the sequence, computed after each tuple. */
    public CExpr getUpdateExpr() {
        return updateExpr;
    }

    /** The stream that sets the dynamic variable; null when it could not be created. */
    public Stream getSetter() {
        return setter;
    }

    /** The replaced input field's index, or -1 when the sequence field is appended. */
    public int getFieldIndex() {
        return fieldIndex;
    }

    @Override
    public StorageMethod getDataStorageMethod() {
        return StorageMethod.NONE;
    }

    /**
     * SELECT *, seq AS field FROM input INTO output (REPLACE when the field replaces an input
     * field), then SELECT update AS field FROM input INTO setter: the output reads the variable
     * before the setter stream updates it.
     */
    @Override
    protected void printStreamSQLImpl(SQLRep rep, Operator operator) throws NoSQLRepException {
        // The checks run before anything is printed, so a failure leaves nothing half-written in
        // rep.
        if (setter == null)
            throw new NoSQLRepException("A sequence without its setter stream has no StreamSQL representation");
        Stream input = operator.getInput(0).getStream();
        // The REPLACE keyword alone selects replacing over appending; with fieldIndex 2 this
        // prints "SELECT *, REPLACE <seq> FROM <input>".
        rep.print("SELECT *, ").print(fieldIndex >= 0 ? "REPLACE " : "").print(seqExpr, operator)
                .print(" FROM ").printStreamName(input).println();
        rep.printInto(operator);
        rep.println(";");
        // The update expression is aliased to the name of the setter schema's first field, so the
        // value lands in the field the setter stream reads.
        rep.print("SELECT ").print(updateExpr, setter.getSchema().getField(0).getName(), operator, null, null)
                .print(" FROM ").printStreamName(input).print(" INTO ").printStreamName(setter);
    }

    @Override
    public OpGenerator createGenerator() {
        // Each input tuple goes out with the current sequence value in place of (or after) the
        // input's fields; then the update expression's value is sent to the setter stream, which
        // sets the dynamic variable for the next tuple.
        return new OpGenerator() {
            @Override
            protected void generateForwards() {
                GenerationContext c = newGenerationContext(INPUT(0));
                TupleItem in = getInputTupleItem(INPUT(0));
                CExprList values = new CExprList();
                for (Schema.Field f : in.getSchema().getFields())
                    values.add(new TupleFieldRef(in.getTupleHandle(), f));
                // For input (a, b, c), fieldIndex 1 gives (a, seq, c) and fieldIndex -1 gives (a,
                // b, c, seq).
                if (fieldIndex >= 0)
                    values.set(fieldIndex, seqExpr);
                else
                    values.add(seqExpr);
                // Emitting before the update means downstream operators see the value from before
                // this tuple's update.
                callOutputs(c, OUTPUT(0), values);
                if (setter != null && updateExpr != null) {
                    // The update is coerced to the sequence expression's type, so the setter
                    // receives a value of the variable's own type.
                    CValue next = Coercer.coerce(updateExpr, seqExpr.getType()).calculate(c);
                    StreamGen.getGen(setter).callCopyArgs(c, new CValue[] { next }, setter.getSchema(), CG.BOOL_TRUE, null);
                }
            }
        };
    }
}
