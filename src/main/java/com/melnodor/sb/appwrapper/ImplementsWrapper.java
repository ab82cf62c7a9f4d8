/*
 * Adapts an ImplementsItem to IImplementsWrapper by passing each call straight to the item.
 */
package com.melnodor.sb.appwrapper;

import com.melnodor.sb.runtime.App;
import com.melnodor.sb.runtime.ImplementsItem;

/** An interface implemented by an application. */
public class ImplementsWrapper implements IImplementsWrapper {
    private final ImplementsItem item;

    public ImplementsWrapper(ImplementsItem item) {
        this.item = item;
    }

    @Override
    public String getName() {
        return item.getName();
    }

    @Override
    public String getFileName() {
        // Converts the file name to a String, keeping null as null.
        return item.getFileName() == null ? null : item.getFileName().toString();
    }

    @Override
    public App getInterfaceApp() {
        return item.getInterfaceApp();
    }

    @Override
    public String toString() {
        // Prints "implements null" when there is no file name.
        return "implements " + getFileName();
    }
}
