/*
 * Holds the sequence operator's four params as attribute objects, all created at the same
 * location, and hands them to the visitor walk and to storage-method handling. visit routes to
 * IrVisitor.acceptOpParams, which in BaseVisitorIr goes on to acceptBaseOpParams and then
 * acceptBase, so the default walk treats this as a plain params object. getOperatorParams fixes
 * the order of the params. getAttrStorageMethod meets IStorageMethodParamOwner, so callers can
 * reach the storage choice without knowing the operator kind.
 */
package com.melnodor.sb.ir.parameters;

import com.melnodor.sb.ir.IrObj;
import com.melnodor.sb.ir.metadata.AttrStorageMethod;
import com.melnodor.sb.ir.metadata.AttrString;
import com.melnodor.sb.ir.metadata.Desc;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.util.LocatedItem;

import java.util.Arrays;
import java.util.List;

/**
 * Parameters of the sequence id operator: the variable holding the sequence, the field it is
 * written to and the expression that computes the next value (the current value plus one when
 * empty).
 */
public class SeqNumParamsIr extends BaseOpParamsIr implements IStorageMethodParamOwner
{
    /**
     * These descriptors are static and shared by every instance: the two names are built with
     * required() and the update expression with expr(). Each constructor call wraps them in new
     * attributes tied to that instance's location.
     */
    private static final Desc<String> SEQUENCE_ID = new Desc<String>("sequence-id").required();
    private static final Desc<String> OUTPUT_FIELD = new Desc<String>("output-field").required();
    private static final Desc<String> UPDATE_EXPRESSION = new Desc<String>("update-expression").expr();

    private final AttrString sequenceId;
    private final AttrString outputField;
    private final AttrString updateExpression;
    private final AttrStorageMethod storageMethod;

    public SeqNumParamsIr(LocatedItem location)
    {
        super(location);
        sequenceId = new AttrString(SEQUENCE_ID, location);
        outputField = new AttrString(OUTPUT_FIELD, location);
        updateExpression = new AttrString(UPDATE_EXPRESSION, location);
        storageMethod = new AttrStorageMethod(location);
    }

    @Override
    protected List<? extends IrObj> getOperatorParams()
    {
        // Arrays.asList gives a fixed-size list: callers can read the params in this order, with
        // the storage method last, but cannot add or remove any.
        return Arrays.asList(sequenceId, outputField, updateExpression, storageMethod);
    }

    @Override
    public <T extends Exception> void visit(IrVisitor<T> visitor) throws T
    {
        visitor.acceptOpParams(this);
    }

    public AttrString sequenceId() { return sequenceId; }
    public AttrString outputField() { return outputField; }
    public AttrString updateExpression() { return updateExpression; }

    @Override
    public AttrStorageMethod getAttrStorageMethod()
    {
        return storageMethod;
    }
}
