/*
 * Plug-in point that adds the high-availability container to a node; an implementation reports
 * failure with HAException.
 */
package com.melnodor.sb.containers;

import com.melnodor.sb.sbd.HAException;
import com.melnodor.sb.sbd.StreamBaseNode;

/**
 * Adds the high-availability container to a node (high-availability/enabled AUTO); the class is
 * named by CompilerProperties.HA.HA_CONTAINER_MANAGER_CLASS.
 */
public interface HAContainerManager {
    void addContainer(StreamBaseNode node) throws HAException;
}
