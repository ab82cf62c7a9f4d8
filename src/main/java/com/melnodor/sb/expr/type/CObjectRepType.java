/*
 * Base for types held as one object reference in component 0, where a null reference means a null
 * value. Tuple access is generated from the accessor name given at construction: reads call
 * get<Name>(field) and writes call set<Name>(field, value). For example, "BlobBuffer" yields
 * getBlobBuffer and setBlobBuffer.
 */
package com.melnodor.sb.expr.type;

import com.melnodor.sb.DataType;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.IStmtContainer;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.Op;
import com.melnodor.sb.expr.AbstractCValues;
import com.melnodor.sb.expr.CLValue;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.util.Location;

/**
 * A type held in one Java object (string, timestamp, blob): the reference is null for null.
 */
abstract class CObjectRepType extends CFixedRepType {

    /**
     * The suffix for the tuple getter and setter names; see getDataFromTupleImpl and
     * putDataToTupleImpl.
     */
    private final String tupleAccessor;

    CObjectRepType(Class<?> valueClass, DataType dataType, String tupleAccessor) {
        // The value class is also the only component class.
        super(valueClass, dataType, new Class[] { valueClass });
        this.tupleAccessor = tupleAccessor;
    }

    @Override
    protected boolean supportZeroCopy() {
        return false;
    }

    @Override
    public String getClassName(int index) {
        return "value";
    }

    @Override
    public boolean equals(Object other) {
        // Two types are equal when their concrete classes match, so each subclass acts as a single
        // type whichever instance is used.
        return other != null && other.getClass() == getClass();
    }

    @Override
    public CValue createNullValue() {
        return new AbstractCValues.CTypedNullValue(Location.NOWHERE, this) {
            @Override
            public Expr componentRef(int i) {
                return CG.Null;
            }
        };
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
        // Assigning null fully initializes the one component, so no separate uninitialized form is
        // needed.
        setNull(block, value);
    }

    @Override
    protected Expr stringExprImpl(CValue value, GenerationContext genCtxt) {
        // String.valueOf of a null reference gives "null".
        return CG.staticCall(String.class, "valueOf", value.componentRef(0));
    }

    @Override
    public Expr toExternalExpression(CValue value, GenerationContext genCtxt, Class<? extends Throwable> promoteExceptionsTo) {
        return value.componentRef(0);
    }

    @Override
    public CValue fromExternalExpression(GenerationContext block, Expr expr) {
        return CValue.simple(this, expr);
    }

    @Override
    public Type getExternalExpressionType() {
        return Type.forClass(getValueClass());
    }

    @Override
    protected void getDataFromTupleImpl(GenerationContext ctxt, Expr tuple, Expr field, CLValue decl,
            Class<? extends Throwable> promoteExceptionsTo) {
        // The getter's result is stored directly; there is no null flag to set.
        ctxt.add(decl.assign(0, tuple.call("get" + tupleAccessor, field)));
    }

    @Override
    protected void putDataToTupleImpl(GenerationContext ctxt, Expr tuple, Expr field, CValue cValue,
            Class<? extends Throwable> promoteExceptionsTo) {
        ctxt.add(tuple.call("set" + tupleAccessor, field, cValue.componentRef(0)));
    }

    @Override
    public String toString() {
        return getDataType().getName();
    }
}
