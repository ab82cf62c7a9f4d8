/*
 * Describes the type of an untyped null: it has no components, every value of it is null, and most
 * operations return fixed answers. Comparisons yield 0, hashes yield the null hash constant, and
 * strings yield "null". Serialization reads and writes nothing. Writing to a tuple sets the field
 * to null, and converting out yields a null Object.
 */
package com.melnodor.sb.expr.type;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.IStmtContainer;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.expr.Cast;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.expr.CLValue;
import com.melnodor.sb.expr.CNullValue;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.util.DataOutputGen;
import com.melnodor.sb.util.Location;

/**
 * The type of the literal null before it is given a type: it has no storage and coerces to
 * every other type.
 */
public class CNullType extends CType {

    public CNullType() {
        // The type has no data type and an empty component list.
        super(Object.class, null, new Class[0]);
    }

    @Override
    protected boolean supportZeroCopy() {
        return false;
    }

    @Override
    public Expr compareToExpr(CValue lft, CValue rgt, GenerationContext genCtxt) {
        // Two nulls are always equal, so the comparison is the constant 0.
        return CG.literal(0);
    }

    @Override
    public CValue createNullValue() {
        return new CNullValue(Location.NOWHERE);
    }

    @Override
    public boolean equals(Object other) {
        // All instances are interchangeable, since the type carries no state.
        return other instanceof CNullType;
    }

    @Override
    protected Expr getDataFromBufferImpl(GenerationContext block, ByteOpGenerator bog, VarDecl foffset, CLValue value) {
        // Reports 0 bytes consumed, since nothing is stored.
        return CG.literal(0);
    }

    @Override
    protected void putDataToBufferImpl(IStmtContainer block, DataOutputGen dataGen, CValue value) {
    }

    @Override
    public String getClassName(int index) {
        // With no components, every index is out of range.
        throw new IndexOutOfBoundsException("The null type has no components");
    }

    @Override
    public Expr hashExpr(IStmtContainer block, CValue value) {
        return CG.literal(NULL_HASH_VALUE);
    }

    @Override
    protected Expr nullExprImpl(CValue value) {
        // Every value of this type is null, so the test is the constant true.
        return CG.BOOL_TRUE;
    }

    /**
     * Nothing needs to be done, because there is no storage to mark as null.
     */
    @Override
    public void setNull(IStmtContainer block, CLValue value) {
    }

    @Override
    public void setNullWithoutInitializing(IStmtContainer block, CLValue value) {
    }

    @Override
    protected Expr stringExprImpl(CValue value, GenerationContext genCtxt) {
        return CG.literal("null");
    }

    @Override
    public CValue zero() {
        return CValue.NULL;
    }

    /** None: a null literal has no type until it is coerced to one. */
    @Override
    public CompleteDataType createCompleteDataType() {
        return null;
    }

    @Override
    public String toString() {
        return "null";
    }

    @Override
    public Expr toExternalExpression(CValue value, GenerationContext genCtxt, Class<? extends Throwable> promoteExceptionsTo) {
        // The cast gives the null the Object type that getExternalExpressionType reports.
        return new Cast(Type.OBJECT, CG.Null);
    }

    @Override
    public CValue fromExternalExpression(GenerationContext block, Expr expr) {
        // Whatever expr computes, the result is the null constant; expr is not used.
        return CValue.NULL;
    }

    @Override
    public Type getExternalExpressionType() {
        return Type.OBJECT;
    }

    @Override
    public Class<?> getEvalBaseClass() {
        return com.melnodor.sb.expr.EvalInterfaces.ObjectEval.class;
    }

    @Override
    public String getCacheGetterMethod() {
        return "getIntEvalCache";
    }

    /**
     * Reading leaves decl untouched, because there is no component to assign.
     */
    @Override
    protected void getDataFromTupleImpl(GenerationContext ctxt, Expr tuple, Expr field, CLValue decl,
            Class<? extends Throwable> promoteExceptionsTo) {
    }

    @Override
    protected void putDataToTupleImpl(GenerationContext ctxt, Expr tuple, Expr field, CValue cValue,
            Class<? extends Throwable> promoteExceptionsTo) {
        ctxt.add(tuple.call("setNull", field));
    }

    @Override
    public boolean isAddable() {
        return false;
    }
}
