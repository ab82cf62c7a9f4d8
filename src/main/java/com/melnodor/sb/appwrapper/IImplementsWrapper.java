/*
 * Read-only view of one interface implementation of an application.
 */
package com.melnodor.sb.appwrapper;

import com.melnodor.sb.runtime.App;

/**
 * A read-only view of an interface that an application implements.
 */
public interface IImplementsWrapper {

    /** The name under which the interface is implemented. */
    String getName();

    /** The interface file. */
    String getFileName();

    /**
     * The application parsed from the interface file.
     */
    App getInterfaceApp();
}
