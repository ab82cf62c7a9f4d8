/*
 * Holds a module's memory-model settings as three attributes: the storage method, the transaction
 * isolation level and the data distribution policy. Each setting counts as unset at its NONE
 * default or when empty, and isEmpty reports whether all three are unset. The settings are the
 * node's only children, and visitors reach it through acceptMemoryModelSettings.
 */
package com.melnodor.sb.ir;

import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.client.internal.TransactionIsolationLevel;
import com.melnodor.sb.ir.metadata.AttrEnum;
import com.melnodor.sb.ir.metadata.AttrStorageMethod;
import com.melnodor.sb.ir.metadata.AttrString;
import com.melnodor.sb.ir.metadata.Desc;
import com.melnodor.sb.ir.metadata.ElementDescriptor;
import com.melnodor.sb.ir.metadata.EnumDesc;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.util.LocatedItem;

import java.util.List;

/**
 * Module-wide memory model: the storage method of operators left at NONE, the transaction
 * isolation level and the data distribution policy of replicated tables. NONE (and an empty
 * policy) mean "not set": a sub-module then takes its container's setting, a top-level module the
 * default.
 */
@ElementDescriptor(name = "memory-model-settings")
public class MemoryModelSettingsIr extends BaseIr
{
    /**
     * NONE is both the default and the "not set" value; noSerializeDefault keeps it from being
     * written as an explicit attribute.
     */
    private static final EnumDesc<StorageMethod> STORAGE_METHOD =
        EnumDesc.create("storage-method", StorageMethod.NONE).noSerializeDefault().xmlAttr();
    /**
     * The same NONE-as-unset rule applies to the isolation level.
     */
    private static final EnumDesc<TransactionIsolationLevel> ISOLATION_LEVEL =
        EnumDesc.create("transaction-isolation-level", TransactionIsolationLevel.NONE).noSerializeDefault().xmlAttr();
    /**
     * This has no default, so an unset policy is simply an empty attribute.
     */
    private static final Desc<String> DATA_DISTRIBUTION_POLICY = new Desc<String>("data-distribution-policy").xmlAttr();

    /**
     * A dedicated AttrStorageMethod type rather than a generic AttrEnum, built here from this
     * class's descriptor.
     */
    private final AttrStorageMethod storageMethod;
    private final AttrEnum<TransactionIsolationLevel> transactionIsolationLevel;
    private final AttrString dataDistributionPolicy;

    public MemoryModelSettingsIr(LocatedItem location)
    {
        super(location);
        storageMethod = new AttrStorageMethod(STORAGE_METHOD, location);
        transactionIsolationLevel = new AttrEnum<TransactionIsolationLevel>(ISOLATION_LEVEL, location);
        dataDistributionPolicy = new AttrString(DATA_DISTRIBUTION_POLICY, location);
    }

    @Override
    public List<? extends IrObj> getChildren()
    {
        // The node extends BaseIr and uses children rather than childrenWithSuper, so only these
        // three attributes are listed, in this order.
        return children(storageMethod, transactionIsolationLevel, dataDistributionPolicy);
    }

    @Override
    public <T extends Exception> void visit(IrVisitor<T> visitor) throws T
    {
        visitor.acceptMemoryModelSettings(this);
    }

    public AttrStorageMethod storageMethod()
    {
        return storageMethod;
    }

    public AttrEnum<TransactionIsolationLevel> transactionIsolationLevel()
    {
        return transactionIsolationLevel;
    }

    public AttrString dataDistributionPolicy()
    {
        return dataDistributionPolicy;
    }

    public boolean isEmpty()
    {
        // All three settings must be unset for this to return true. For example, a storage method
        // of NONE, an isolation level of NONE and a policy of "p" is not empty.
        return storageMethod.get() == StorageMethod.NONE
            && transactionIsolationLevel.get() == TransactionIsolationLevel.NONE
            && dataDistributionPolicy.isEmpty();
    }

    /**
     * Nothing to order; kept so an app sorts all its parts alike.
     */
    public void sort()
    {
    }
}
