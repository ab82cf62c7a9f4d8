/*
 * Signals that a named module could not be found. Each constructor formats a message looked up
 * under a key, filling in the module name, and hands the superclass a location, a cause or a list
 * of causes; the name is also kept for getName.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.StreamBaseListException;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.Msg;

import java.util.List;

public class ModuleNotFoundException extends StreamBaseListException {

    private static final long serialVersionUID = 2931364876506852961L;

    private static final String _MODULE_NOT_FOUND_TEXT =
        "ModuleNotFoundException.Text";

    private static final String _MODULE_NOT_FOUND_TEXT_LIST =
        "ModuleNotFoundException.TextList";

    public ModuleNotFoundException(String name, LocatedItem loc) {
        super(Msg.format(Messages.getString(_MODULE_NOT_FOUND_TEXT), name), loc);
        this.name = name;
    }

    public ModuleNotFoundException(String name, Throwable cause) {
        super(Msg.format(Messages.getString(_MODULE_NOT_FOUND_TEXT), name),
              cause);
        this.name = name;
    }

    /**
     * Uses the list message key, whose text is formatted with both the name and the directories
     * string.
     */
    public ModuleNotFoundException(String name, String directories) {
        super(Msg.format(Messages.getString(_MODULE_NOT_FOUND_TEXT_LIST),
                         name, directories));
        this.name = name;
    }

    /**
     * Generic in the element type, so a list of any Throwable subtype is accepted as causes.
     */
    public <T extends Throwable> ModuleNotFoundException(String name,
            List<T> causes) {
        super(Msg.format(Messages.getString(_MODULE_NOT_FOUND_TEXT), name),
              causes);
        this.name = name;
    }

    public String getName() {
        return name;
    }

    private final String name;
}
