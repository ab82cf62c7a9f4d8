/*
 * Two states another cluster node can be reported in: active or unavailable.
 */
package com.melnodor.sb.runtime.dtm.notifiers;

/**
 * The states of another node of the cluster that operators are told of.
 */
public enum RemoteNodeState {
    NODE_ACTIVE,
    NODE_UNAVAILABLE
}
