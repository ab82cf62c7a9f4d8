/*
 * Describes the type of a capture field: the value is a single reference to a data class object,
 * and a null reference means null. Two capture types are the same only if their names match.
 * Capture values are never compared, serialized or moved to and from tuples on their own, and
 * those paths throw. Hashing, null handling, string conversion and external conversion all pass
 * the reference through.
 */
package com.melnodor.sb.expr.type;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.IStmtContainer;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.Op;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.expr.AbstractCValues;
import com.melnodor.sb.expr.CLValue;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.EvalInterfaces;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.util.DataOutputGen;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Util;

/**
 * The type of a capture field (@name): the fields of the input that an operator does not name
 * are carried through it, held together in one data class object.
 */
public class CCaptureType extends CType {

    /**
     * The capture name; it may be null, which hashCode() and getClassName() accept.
     */
    private final String name;

    public CCaptureType(String name) {
        // There is one component: the data class reference.
        super(DataClassBase.class, DataType.CAPTURE, new Class[] { DataClassBase.class });
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    protected boolean supportZeroCopy() {
        return false;
    }

    @Override
    public Expr compareToExpr(CValue lft, CValue rgt, GenerationContext genCtxt) {
        throw new UnsupportedOperationException("Capture fields cannot be compared");
    }

    @Override
    public CValue createNullValue() {
        // A typed null whose only component reads as the null literal.
        return new AbstractCValues.CTypedNullValue(Location.NOWHERE, this) {
            @Override
            public Expr componentRef(int i) {
                return CG.Null;
            }
        };
    }

    @Override
    public boolean equals(Object other) {
        // Equality goes by name alone, so two capture types with the same name are the same type
        // wherever they are created.
        return other instanceof CCaptureType && Util.equals(((CCaptureType) other).name, name);
    }

    @Override
    public int hashCode() {
        // Consistent with equals(): a null name hashes to 0.
        return name == null ? 0 : name.hashCode();
    }

    @Override
    protected Expr getDataFromBufferImpl(GenerationContext block, ByteOpGenerator bog, VarDecl foffset, CLValue value) {
        throw new UnsupportedOperationException("Capture fields are not serialized directly");
    }

    @Override
    protected void putDataToBufferImpl(IStmtContainer block, DataOutputGen dataGen, CValue value) {
        throw new UnsupportedOperationException("Capture fields are not serialized directly");
    }

    /** The name suffix of declarations that hold this capture: the capture name as an identifier. */
    @Override
    public String getClassName(int index) {
        // A null name becomes the empty string before it is turned into a valid identifier.
        return "capture_" + Util.forceValidIdentifier(name == null ? "" : name);
    }

    @Override
    public Expr hashExpr(IStmtContainer block, CValue value) {
        // The generated code tests for null first, so hashCode() is never called on a null
        // reference.
        return Op.TERNARY(value.nullExpr(), CG.literal(NULL_HASH_VALUE), value.componentRef(0).call("hashCode"));
    }

    @Override
    protected Expr nullExprImpl(CValue value) {
        return Op.EQ(value.componentRef(0), CG.Null);
    }

    @Override
    public void setNull(IStmtContainer block, CLValue value) {
        block.add(value.assign(0, CG.Null));
    }

    @Override
    public void setNullWithoutInitializing(IStmtContainer block, CLValue value) {
        // Setting the reference to null is all the initialization needed, so both paths are the
        // same.
        setNull(block, value);
    }

    @Override
    protected Expr stringExprImpl(CValue value, GenerationContext genCtxt) {
        return CG.staticCall(String.class, "valueOf", value.componentRef(0));
    }

    @Override
    public CValue zero() {
        // The zero of a capture is its null.
        return createNullValue();
    }

    @Override
    public CompleteDataType createCompleteDataType() {
        return CompleteDataType.forCapture(name);
    }

    @Override
    public String toString() {
        // Prints as @ followed by the name; a null name prints as @null through string
        // concatenation.
        return "@" + name;
    }

    @Override
    public Expr toExternalExpression(CValue value, GenerationContext genCtxt, Class<? extends Throwable> promoteExceptionsTo) {
        // The reference is passed out as it is, so null stays null.
        return value.componentRef(0);
    }

    @Override
    public CValue fromExternalExpression(GenerationContext block, Expr expr) {
        return CValue.simple(this, expr);
    }

    @Override
    public Type getExternalExpressionType() {
        return Type.forClass(DataClassBase.class);
    }

    @Override
    public Class<?> getEvalBaseClass() {
        return EvalInterfaces.ObjectEval.class;
    }

    @Override
    public String getCacheGetterMethod() {
        return "getTupleEvalCache";
    }

    @Override
    protected void getDataFromTupleImpl(GenerationContext ctxt, Expr tuple, Expr field, CLValue decl,
            Class<? extends Throwable> promoteExceptionsTo) {
        // Reading and writing happen as part of the tuple that holds the capture, never field by
        // field.
        throw new UnsupportedOperationException("Capture fields are read with the tuple that holds them");
    }

    @Override
    protected void putDataToTupleImpl(GenerationContext ctxt, Expr tuple, Expr field, CValue cValue,
            Class<? extends Throwable> promoteExceptionsTo) {
        throw new UnsupportedOperationException("Capture fields are written with the tuple that holds them");
    }

    @Override
    public boolean isAddable() {
        return false;
    }
}
