package com.melnodor.sb.operator;

/**
 * A window for an aggregate operator. Only use this base class for heap windows.
 */
public abstract class AggregateWindow extends BaseAggregateWindow
{
    private static final long serialVersionUID = 212271597109166877L;

    /** {@inheritDoc} */
    @Override
    public final void setRuntimeEnv(Object o)
    {
        // Final, so every heap window keeps the runtime environment in this one plain field and
        // subclasses cannot change it.
        this.env = o;
    }

    /** {@inheritDoc} */
    @Override
    public final Object getEnv()
    {
        return this.env;
    }

    /** Java representation of the runtime environment for this class. */
    private Object env;
}
