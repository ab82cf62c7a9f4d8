package com.melnodor.sb.runtime;

import java.net.URI;

/**
 * A {@link ModuleResolver} that can also say where a module lives.
 */
public interface ModuleLocator extends ModuleResolver {
    /**
     * @return the location of the module
     * @throws ModuleNotFoundException when the module does not exist
     */
    URI locateModule(String name) throws ModuleNotFoundException;
}
