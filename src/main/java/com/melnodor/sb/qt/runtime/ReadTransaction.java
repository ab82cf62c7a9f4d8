package com.melnodor.sb.qt.runtime;

/**
 * A consistent read of a table spanning several cursor operations; tables that need none return
 * null from {@link RuntimeTable#openReadTransaction()}.
 */
public interface ReadTransaction extends AutoCloseable {
    /** Ends the read. */
    @Override
    void close();
}
