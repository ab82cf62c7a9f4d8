/*
 * Holds the aggregate operator's four parameter groups as final children, created with the object
 * and sharing its location. getOperatorParams hands them out as one fixed list, and visitors go to
 * acceptAggregateParams. The storage method is also exposed through IStorageMethodParamOwner, so
 * code can reach it without knowing the operator type.
 */
package com.melnodor.sb.ir.parameters;

import com.melnodor.sb.ir.IrObj;
import com.melnodor.sb.ir.ListIrObjs;
import com.melnodor.sb.ir.metadata.AttrStorageMethod;
import com.melnodor.sb.ir.metadata.ListDesc;
import com.melnodor.sb.ir.targetlist.TargetListIr;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.util.LocatedItem;

import java.util.Arrays;
import java.util.List;

/**
 * Parameters of the aggregate operator: its window dimensions (indexed params dimension-*.i), the
 * group-by expressions, the output target list and where its windows are kept.
 */
public class AggregateParamsIr extends BaseOpParamsIr implements IStorageMethodParamOwner
{
    /**
     * Indexed params, so dimensions appear as dimension-type.0, dimension-type.1 and so on.
     */
    private static final ListDesc<AggregateDimensionIr> DIMENSIONS =
        ListDesc.createParam("dimension-type", AggregateDimensionIr.class);

    private final ListIrObjs<AggregateDimensionIr> dimensions;
    private final NamedValueExprArrayIr groupBy;
    private final TargetListIr targetList;
    private final AttrStorageMethod storageMethod;

    public AggregateParamsIr(LocatedItem location)
    {
        super(location);
        dimensions = new ListIrObjs<AggregateDimensionIr>(DIMENSIONS, location);
        groupBy = new NamedValueExprArrayIr("group-by", location);
        // The target list is given the single name "input".
        targetList = new TargetListIr(location, new String[] { "input" });
        storageMethod = new AttrStorageMethod(location);
    }

    @Override
    protected List<? extends IrObj> getOperatorParams()
    {
        // Arrays.asList returns a fixed-size list in this fixed order, so callers cannot add to
        // it.
        return Arrays.asList(dimensions, groupBy, targetList, storageMethod);
    }

    @Override
    public <T extends Exception> void visit(IrVisitor<T> visitor) throws T
    {
        visitor.acceptAggregateParams(this);
    }

    public ListIrObjs<AggregateDimensionIr> dimensions()
    {
        return dimensions;
    }

    public NamedValueExprArrayIr getGroupBy()
    {
        return groupBy;
    }

    public TargetListIr getTargetList()
    {
        return targetList;
    }

    @Override
    public AttrStorageMethod getAttrStorageMethod()
    {
        return storageMethod;
    }
}
