/*
 * Holds the parameters of the bsort operator: a required order-on string, optional passes and
 * sort-range strings, and a sort-type enum defaulting to TUPLE. It also holds a group-by list of
 * named values and a storage method. The superclass places multiplicity ahead of the list that
 * getOperatorParams returns, and the storage-method attribute is exposed for
 * IStorageMethodParamOwner.
 */
package com.melnodor.sb.ir.parameters;

import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.ir.IrObj;
import com.melnodor.sb.ir.metadata.AttrEnum;
import com.melnodor.sb.ir.metadata.AttrStorageMethod;
import com.melnodor.sb.ir.metadata.AttrString;
import com.melnodor.sb.ir.metadata.Desc;
import com.melnodor.sb.ir.metadata.EnumDesc;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;

import java.util.List;
import java.util.Map;

public class BSortParamsIr extends BaseOpParamsIr implements IStorageMethodParamOwner {
    public static final String TYPE = "bsort";
    
    private static final Desc<String> ORDER_ON = new Desc<String>("order-on", "").required();
    /**
     * PASSES and SORT_RANGE are built without a default argument, unlike ORDER_ON.
     */
    private static final Desc<String> PASSES= new Desc<String>("passes");
    private static final Desc<String> SORT_RANGE= new Desc<String>("sort-range");
    private static final EnumDesc<SortType> SORT_TYPE = EnumDesc.create("sort-type", SortType.TUPLE);
    
    public enum SortType { TUPLE, VALUE }
    
    /**
     * createNew and createEmpty both just call the constructor, so a bsort node starts in the same
     * state either way.
     */
    public static BSortParamsIr createNew(LocatedItem location) {
        return new BSortParamsIr(location);
    }
    
    public static BSortParamsIr createEmpty(LocatedItem location) {
        return new BSortParamsIr(location);
    }

    private final AttrString orderOn;
    private final NamedValueExprArrayIr groupBy;
    private final AttrString passes;
    private final AttrString sortRange;
    private final AttrEnum<SortType> sortType;
    private final AttrStorageMethod storageMethod;
    
    public BSortParamsIr(LocatedItem location) {
        super(location);
        
        orderOn = new AttrString(ORDER_ON, location);
        passes = new AttrString(PASSES, location);
        sortRange = new AttrString(SORT_RANGE, location);
        sortType = new AttrEnum<SortType>(SORT_TYPE, location);
        // The group-by list is given its key string directly rather than through a Desc.
        groupBy = new NamedValueExprArrayIr("group-by", location);
        storageMethod = new AttrStorageMethod(location);
    }

    @Override
    public <T extends Exception> void visit(IrVisitor<T> visitor) throws T {
        visitor.acceptBSortParams(this);
    }

    @Override
    public List<? extends IrObj> getOperatorParams() {
        // Child order after multiplicity; groupBy comes after sortType.
        return children(orderOn, passes, sortRange, sortType, groupBy, storageMethod);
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

    /**
     * Returns the live group-by node, so changes made through it modify this node's state.
     */
    public NamedValueMapIr getGroupBy() {
        return groupBy;
    }

    public void setGroupBy(NamedValueMapIr groupBy) {
        this.groupBy.set(groupBy);
    }

    public void setGroupBy(List<Map.Entry<String,String>> groupBy) {
        this.groupBy.set(groupBy);
    }
    public LocatedString getPasses() {
        return passes.getLocated();
    }

    public void setPasses(LocatedString passes) {
        this.passes.set(passes);
    }

    public void setPasses(String passes) {
        this.passes.set(passes);
    }

    public LocatedString getSortRange() {
        return sortRange.getLocated();
    }

    public void setSortRange(LocatedString sortRange) {
        this.sortRange.set(sortRange);
    }

    public void setSortRange(String sortRange) {
        this.sortRange.set(sortRange);
    }

    public Loc<SortType> getSortType() {
        return sortType.getLocated();
    }

    public void setSortType(Loc<SortType> sortType) {
        this.sortType.set(sortType);
    }
    
    public void setSortType(SortType sortType) {
        this.sortType.set(sortType);
    }

    public Loc<StorageMethod> getStorageMethod() {
        return storageMethod.getLocated();
    }
    
    /**
     * Delegates to the attribute's setStorageMethod rather than a plain set.
     */
    public void setStorageMethod(Loc<StorageMethod> sm) {
        this.storageMethod.setStorageMethod(sm);
    }
    
    /**
     * Lets code that handles any IStorageMethodParamOwner reach the same attribute that
     * getStorageMethod reads.
     */
    @Override
    public AttrStorageMethod getAttrStorageMethod() {
        return storageMethod;
    }
 
}
