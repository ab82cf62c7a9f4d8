/*
 * Static helpers for code run inside node transactions. One lets a deadlock or rollback buried in
 * an exception's cause chain escape to the transaction machinery; the other maps a query's scope
 * to the node's query scope.
 */
package com.melnodor.sb.qt.dtm.runtime;

import com.lanbeto.platform.DeadlockError;
import com.lanbeto.platform.QueryScope;
import com.lanbeto.platform.Transaction;
import com.melnodor.sb.typecheck.QueryTypecheckInfo;

import java.lang.reflect.InvocationTargetException;

/**
 * Helpers for code running inside node transactions.
 */
public final class DtmUtils {
    private DtmUtils() {
    }

    /**
     * Looks through t (and the exceptions that wrap it) for a transaction deadlock or rollback,
     * which must reach the transaction machinery so the transaction is retried or aborted, and
     * rethrows it. Otherwise returns the exception to report: t with reflection wrappers removed.
     */
    public static Throwable checkForTransactionException(Throwable t) {
        // Walks the whole cause chain, so a deadlock that has been wrapped several times still
        // escapes; at each level a deadlock is tested before a rollback.
        for (Throwable c = t; c != null; c = c.getCause()) {
            if (c instanceof DeadlockError) {
                throw (DeadlockError) c;
            }
            if (c instanceof Transaction.Rollback) {
                throw (Transaction.Rollback) c;
            }
            // Stops at a throwable whose cause is itself, which would otherwise loop forever.
            if (c.getCause() == c) {
                break;
            }
        }
        Throwable ret = t;
        // Only the outer InvocationTargetException layers are removed. One wrapping another that
        // wraps an IllegalStateException yields the IllegalStateException, and an
        // InvocationTargetException with no cause is returned as it is.
        while (ret instanceof InvocationTargetException && ret.getCause() != null) {
            ret = ret.getCause();
        }
        return ret;
    }

    /** @return the node's query scope for a query of the given scope */
    public static QueryScope mapQueryScope(QueryTypecheckInfo.QueryScope queryScope) {
        // Only CLUSTER_WIDE maps to cluster scope; every other value, null included, gives
        // QUERY_LOCAL.
        if (queryScope == QueryTypecheckInfo.QueryScope.CLUSTER_WIDE) {
            return QueryScope.QUERY_CLUSTER;
        }
        return QueryScope.QUERY_LOCAL;
    }
}
