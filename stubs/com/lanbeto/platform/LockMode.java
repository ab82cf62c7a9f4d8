// Stand-in for the node runtime: the in-process, single-node replacement of the native platform API.
package com.lanbeto.platform;

/** Lock taken on objects returned by a query. The stand-in serialises transactions, so locks are implicit. */
public enum LockMode {
    NOLOCK, READLOCK, WRITELOCK
}
