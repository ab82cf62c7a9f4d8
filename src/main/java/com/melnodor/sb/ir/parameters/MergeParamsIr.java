/*
 * Holds the parameters of a merge operator: a required order-on string, a group-by list of located
 * strings and a storage method, each created once in the constructor with one location. Setters
 * fill these final attribute objects in place, getOperatorParams exposes them as children, and
 * visit dispatches to acceptMergeParams.
 */
package com.melnodor.sb.ir.parameters;

import com.melnodor.sb.ir.IrObj;
import com.melnodor.sb.ir.metadata.AttrStorageMethod;
import com.melnodor.sb.ir.metadata.AttrString;
import com.melnodor.sb.ir.metadata.Desc;
import com.melnodor.sb.ir.metadata.ListDesc;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;

import java.util.List;

public class MergeParamsIr extends BaseOpParamsIr implements IStorageMethodParamOwner {
    public static final String TYPE = "merge";

    private static final Desc<String> ORDER_ON = new Desc<String>("order-on").required();
    private static final ListDesc<LocatedString> GROUP_BY = ListDesc.createParam("group-by", LocatedString.class);

    private final AttrString orderOn;
    private final ListStringParamIr groupBy;
    private final AttrStorageMethod storageMethod;

    public static MergeParamsIr createNew(LocatedItem location) {
        return new MergeParamsIr(location);
    }

    /**
     * Runs the same constructor as createNew, so both factories give identical objects.
     */
    public static MergeParamsIr createEmpty(LocatedItem location) {
        return new MergeParamsIr(location);
    }

    public MergeParamsIr(LocatedItem location) {
        super(location);
        this.orderOn = new AttrString(ORDER_ON, location);
        this.groupBy = new ListStringParamIr(GROUP_BY, location);
        this.storageMethod = new AttrStorageMethod(location);
    }

    @Override
    public List<? extends IrObj> getOperatorParams() {
        // Order here is orderOn, groupBy, storageMethod; a parameter left out of this list is not
        // reported as a child.
        return children(orderOn, groupBy, storageMethod);
    }

    @Override
    public <T extends Exception> void visit(IrVisitor<T> visitor) throws T {
        visitor.acceptMergeParams(this);
    }

    public LocatedString getOrderOn() {
        return orderOn.getLocated();
    }

    public void setOrderOn(LocatedString orderOn) {
        this.orderOn.set(orderOn);
    }

    public void setOrderOn(String orderOn) {
        this.orderOn.set(orderOn);
    }

    public List<LocatedString> getGroupBy() {
        // Returns the live list object, so changes to it alter this node.
        return groupBy;
    }

    public void setGroupBy(List<LocatedString> groupBy) {
        this.groupBy.set(groupBy);
    }

    /**
     * Overload for plain strings, with the location to attach supplied by the caller.
     */
    public void setGroupBy(List<String> groupBy, LocatedItem location) {
        this.groupBy.set(groupBy, location);
    }

    @Override
    public AttrStorageMethod getAttrStorageMethod() {
        return storageMethod;
    }
}
