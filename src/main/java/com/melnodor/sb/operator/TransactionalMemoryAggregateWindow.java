package com.melnodor.sb.operator;

import com.lanbeto.platform.annotation.ByReference;
import com.lanbeto.platform.annotation.Managed;

/**
 * A window for an aggregate operator that requests transactional memory storage. Use this base
 * class for transactional memory windows.
 */
@Managed
public abstract class TransactionalMemoryAggregateWindow extends BaseAggregateWindow
{
    private static final long serialVersionUID = 8184621477012762560L;

    /** {@inheritDoc} */
    @Override
    public final void setRuntimeEnv(Object o)
    {
        // Mirrors AggregateWindow except for @Managed on the class and @ByReference on env, so
        // keep both classes' accessors in step.
        this.env = o;
    }

    /** {@inheritDoc} */
    @Override
    public final Object getEnv()
    {
        return this.env;
    }

    /** Java representation of the runtime environment for this class. */
    @ByReference
    private Object env;
}
