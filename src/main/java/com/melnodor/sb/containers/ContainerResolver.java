/*
 * Lookup contract for a server's containers; both getters report a missing container by throwing
 * NonExistentContainerException rather than returning null.
 */
package com.melnodor.sb.containers;

import java.util.Collection;

/**
 * Finds the containers of a server by name.
 */
public interface ContainerResolver {
    Container getSystemContainer() throws NonExistentContainerException;

    Container getContainer(String name) throws NonExistentContainerException;

    Collection<Container> containers();

    int getContainerCount();
}
