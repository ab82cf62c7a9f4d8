package com.melnodor.sb.client.internal;

import com.lanbeto.platform.Transaction;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Msg;

/**
 * Define the levels of protection exposed to the programmer during
 * transactions, and have subclasses that can express the actual
 * properties as Transaction Properties.
 */
public enum TransactionIsolationLevel {

    /** Special value meaning that the default level should be used;
     *  see {@link #getDefaultValue()}.
     */
    NONE { 
        // NONE has to be resolved through getDefaultValue() before this is called; the
        // AbstractTransaction constructor does that.
        @Override
        public Transaction.Properties createTransactionProperties(String name) {
            throw new UnsupportedOperationException("cannot create transaction properties");
        }
    }, 
    SERIALIZABLE {
        @Override
        public Transaction.Properties createTransactionProperties(String name) {
            Transaction.Properties ret = new  Transaction.Properties();
            ret.setTransactionName(name);
            ret.setIsolationLevel(Transaction.IsolationLevel.SERIALIZABLE);
            
            return ret;
        }

    }, READ_COMMITTED_SNAPSHOT {

        @Override
        public Transaction.Properties createTransactionProperties(String name) {
            Transaction.Properties ret = new  Transaction.Properties();
            ret.setTransactionName(name);
            ret.setIsolationLevel(Transaction.IsolationLevel.READ_COMMITTED_SNAPSHOT);
            return ret;
        }
    };

    /**
     * Create the transaction properties for this isolation level.
     * @param name The name to give the transaction, useful for debugging.
     * @return the transaction properties
     */
    public abstract Transaction.Properties createTransactionProperties(String name);
    
    /**
     * Only these two hyphenated spellings are accepted, in any case. "none" is rejected, so
     * parsing never yields NONE.
     */
    public static TransactionIsolationLevel parse(LocatedString value)
            throws TypecheckException {
        if (value.equalsIgnoreCase("serializable")) {
            return SERIALIZABLE;
        } else if (value.equalsIgnoreCase("read-committed-snapshot")) {
            return READ_COMMITTED_SNAPSHOT;
        } else {
            throw new TypecheckException(
                    value.getLocation(),
                    Msg.format("Transaction isolation level \"{0}\" is unknown",
                            value));
        }
    }

    /**
     * This value is used whenever the level is null or NONE.
     */
    public static TransactionIsolationLevel getDefaultValue() {
        return READ_COMMITTED_SNAPSHOT;
    }

}
