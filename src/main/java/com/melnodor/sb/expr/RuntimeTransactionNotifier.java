/*
 * Keeps JDBC connection state for each pair of transaction and data source, and relays the
 * transaction's prepare, commit and rollback callbacks to it. getOrCreate finds or creates the
 * write-locked notifier keyed by the current transaction identifier and a data source name.
 * setConnection then records a DataSourceTransactionNotifier for that pair in a static map shared
 * by all instances. Each callback finds that entry by the same derived key: onPrepare and
 * closeConnectionAtTransactionComplete only forward, while onCommit, onRollback and uponDelete
 * remove the entry, so a later getConnection returns empty.
 */
package com.melnodor.sb.expr;

import com.lanbeto.platform.DeleteTrigger;
import com.lanbeto.platform.KeyFieldValueList;
import com.lanbeto.platform.KeyManager;
import com.lanbeto.platform.KeyQuery;
import com.lanbeto.platform.LockMode;
import com.lanbeto.platform.ManagedObject;
import com.lanbeto.platform.Transaction;
import com.lanbeto.platform.annotation.Key;
import com.lanbeto.platform.annotation.KeyField;
import com.lanbeto.platform.swbuiltin.TransactionNotifier;

import java.sql.Connection;
import java.util.concurrent.ConcurrentHashMap;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Methods for operating on the runtime transaction state.
 */
@Key(name = "PrimaryKey", ordered = false, unique = true, fields = { "m_transactionId", "m_dataSourceName" })
class RuntimeTransactionNotifier extends TransactionNotifier
    implements RuntimeTransactionState, DeleteTrigger
{
    private final static Logger m_logger = LoggerFactory.getLogger(RuntimeTransactionNotifier.class);

    static RuntimeTransactionNotifier getOrCreate(String dataSourceName)
    {
        // Create or get notifier
        KeyManager<RuntimeTransactionNotifier> km = new KeyManager<RuntimeTransactionNotifier>();
        // The lookup uses the unique, unordered PrimaryKey declared on the class, so at most one
        // notifier exists per transaction id and data source name.
        KeyQuery<RuntimeTransactionNotifier> kq = km.createKeyQuery(RuntimeTransactionNotifier.class, "PrimaryKey");
        KeyFieldValueList fvl = new KeyFieldValueList();
        fvl.add("m_transactionId", Transaction.getIdentifier().toString());
        fvl.add("m_dataSourceName", dataSourceName);
        kq.defineQuery(fvl);
        // Returns the existing notifier or builds one through the constructor from the two key
        // field values, taking a write lock in either case.
        RuntimeTransactionNotifier notifier = kq.getOrCreateSingleResult(LockMode.WRITELOCK, null);
        return notifier;
    }

    RuntimeTransactionNotifier(@KeyField(fieldName = "m_transactionId") String transactionId,
                               @KeyField(fieldName = "m_dataSourceName") String dataSourceName)
    {
        m_transactionId = transactionId;
        m_dataSourceName = dataSourceName;
    }

    @Override
    public void setConnection(DataSourceInfoImpl dataSourceInfo, Connection connection)
    {
        m_logger.debug("setConnection transactionId={}, connection={}",
                       m_transactionId,
                       connection);

        DataSourceTransactionNotifier dataSourceTransactionNotifier = new DataSourceTransactionNotifier(m_transactionId, dataSourceInfo, connection);
        // A later call for the same transaction id and data source name replaces the earlier entry.
        m_notifiers.put(notifierKey(), dataSourceTransactionNotifier);
    }

    @Override
    public Optional<Connection> getConnection()
    {
        // Stays null when no connection was recorded under this key, which turns into an empty
        // Optional rather than an exception.
        Connection conn = null;

        DataSourceTransactionNotifier notifier = m_notifiers.get(notifierKey());
        if (notifier != null) {
            m_logger.debug("getConnection objRef={}, transactionId={}, connection={}",
                           ManagedObject.objectToReference(this),
                           m_transactionId,
                           notifier.getConnection());

            conn = notifier.getConnection();
        }

        return Optional.ofNullable(conn);
    }

    @Override
    public void closeConnectionAtTransactionComplete()
    {
        DataSourceTransactionNotifier notifier = m_notifiers.get(notifierKey());
        if (notifier != null) {
            m_logger.debug("closeConnectionAtTransactionComplete objRef={}, transactionId={}, connection={}",
                           ManagedObject.objectToReference(this),
                           m_transactionId,
                           notifier.getConnection());

            // Only delegates; the map entry stays until commit, rollback or deletion removes it,
            // so getConnection still finds the connection afterwards.
            notifier.closeConnectionAtTransactionComplete();
        }
    }

    @Override
    public void onPrepare()
    {
        m_logger.debug("onPrepare transactionId={}", m_transactionId);

        DataSourceTransactionNotifier notifier = m_notifiers.get(notifierKey());
        if (notifier != null) {
            notifier.onPrepare();
        }
    }

    @Override
    public void onCommit()
    {
        m_logger.debug("onCommit transactionId={}", m_transactionId);

        // Removing before forwarding drops the map entry even if the delegate's onCommit throws,
        // so the static map keeps no entry for a committed transaction.
        DataSourceTransactionNotifier notifier = m_notifiers.remove(notifierKey());
        if (notifier != null) {
            notifier.onCommit();
        }
    }

    @Override
    public void onRollback()
    {
        m_logger.debug("onRollback objRef={}, transactionId={}",
                       ManagedObject.objectToReference(this),
                       m_transactionId);

        // Same order as in onCommit: the entry is taken out of the map first, then the delegate
        // rolls back.
        DataSourceTransactionNotifier notifier = m_notifiers.remove(notifierKey());
        if (notifier != null) {
            notifier.onRollback();
        }
    }

    @Override
    public void uponDelete()
    {
        // Deleting the notifier also clears its entry, which covers the case where neither commit
        // nor rollback ran.
        m_notifiers.remove(notifierKey());
    }

    private String notifierKey()
    {
        // The length prefix keeps keys distinct when ids or names contain colons: id "a:b" with
        // source "c" gives "3:a:b:c", while id "a" with source "b:c" gives "1:a:b:c"; without the
        // length both would be "a:b:c".
        return m_transactionId.length() + ":" + m_transactionId + ":" + m_dataSourceName;
    }

    private final String m_transactionId;
    private final String m_dataSourceName;

    // Static and shared by every notifier, keyed by transaction id and data source name.
    private static final Map<String, DataSourceTransactionNotifier> m_notifiers = new ConcurrentHashMap<>();
}
