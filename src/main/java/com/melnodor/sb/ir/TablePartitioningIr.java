/*
 * Holds a query table's partitioning settings as three XML attributes: the mapper kind, a mapper
 * class name and a distribution policy. Each is an independent child that may be left unset, and
 * isEmpty is true only while none of them is set.
 */
package com.melnodor.sb.ir;

import com.melnodor.sb.ir.metadata.AttrEnum;
import com.melnodor.sb.ir.metadata.AttrString;
import com.melnodor.sb.ir.metadata.Desc;
import com.melnodor.sb.ir.metadata.ElementDescriptor;
import com.melnodor.sb.ir.metadata.EnumDesc;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.util.LocatedItem;

import java.util.List;

/**
 * How the rows of a replicated table are spread over the nodes: a data mapper (by the partitioning
 * key of the primary index, or a custom mapper class) and the data distribution policy used.
 */
@ElementDescriptor(name = "table-partitioning")
public class TablePartitioningIr extends BaseIr
{
    /**
     * The values the data-mapper-type attribute can take.
     */
    public enum DataMapperType
    {
        ROUND_ROBIN,
        DISTRIBUTED_HASH,
        CUSTOM
    }

    /**
     * EnumDesc ties the attribute to the DataMapperType constants.
     */
    private static final EnumDesc<DataMapperType> DATA_MAPPER_TYPE = EnumDesc.create("data-mapper-type", DataMapperType.class).xmlAttr();
    private static final Desc<String> DATA_MAPPER_CLASS = new Desc<String>("data-mapper-class").xmlAttr();
    private static final Desc<String> DATA_DISTRIBUTION_POLICY = new Desc<String>("data-distribution-policy").xmlAttr();

    private final AttrEnum<DataMapperType> dataMapperType;
    private final AttrString dataMapperClass;
    private final AttrString dataDistributionPolicy;

    public TablePartitioningIr(LocatedItem location)
    {
        super(location);
        dataMapperType = new AttrEnum<DataMapperType>(DATA_MAPPER_TYPE, location);
        dataMapperClass = new AttrString(DATA_MAPPER_CLASS, location);
        dataDistributionPolicy = new AttrString(DATA_DISTRIBUTION_POLICY, location);
    }

    @Override
    public List<? extends IrObj> getChildren()
    {
        // The children come in attribute order: mapper type, mapper class, then distribution
        // policy.
        return children(dataMapperType, dataMapperClass, dataDistributionPolicy);
    }

    @Override
    public <T extends Exception> void visit(IrVisitor<T> visitor) throws T
    {
        visitor.acceptTablePartitioning(this);
    }

    public boolean isEmpty()
    {
        // True only when all three are unset. For example, a policy set alone, with no mapper type
        // or class, makes this false.
        return dataMapperType.isEmpty() && dataMapperClass.isEmpty() && dataDistributionPolicy.isEmpty();
    }

    public AttrEnum<DataMapperType> dataMapperType()
    {
        return dataMapperType;
    }

    public AttrString dataMapperClass()
    {
        return dataMapperClass;
    }

    public AttrString dataDistributionPolicy()
    {
        return dataDistributionPolicy;
    }
}
