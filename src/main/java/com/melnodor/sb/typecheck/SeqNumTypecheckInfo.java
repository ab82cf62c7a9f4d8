package com.melnodor.sb.typecheck;

import com.melnodor.sb.Schema;
import com.melnodor.sb.appgen.OpGenerator;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.runtime.Stream;

/**
 * A sequence-number operator: each input tuple goes out with one more field (or an input field
 * replaced), the current value of a module dynamic variable (seqExpr); the variable is then set
 * to updateExpr through its setter stream.
 */
public class SeqNumTypecheckInfo extends TypecheckInfo {

    private final CExpr seqExpr;
    private final CExpr updateExpr;
    private final Stream setter;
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

    @Override
    public OpGenerator createGenerator() {
        // The sequence-number code generator (it writes the module dynamic variable) is not in
        // this tree yet.
        throw new UnsupportedOperationException("No code generator for sequence-number operators in this build");
    }
}
