/*
 * Two isolation levels; getDefaultValue always answers READ_COMMITTED_SNAPSHOT.
 */
package com.melnodor.sb.operator;

/**
 * The isolation of the transactions an operator's work runs in.
 */
public enum TransactionIsolationLevel {
    READ_COMMITTED_SNAPSHOT,
    SERIALIZABLE;

    public static TransactionIsolationLevel getDefaultValue() {
        return READ_COMMITTED_SNAPSHOT;
    }
}
