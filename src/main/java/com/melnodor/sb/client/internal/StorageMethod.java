/*
 * Lists the ways an internal table or stream can be stored, including MEMORY and DTM as old names.
 * getNonDeprecated maps MEMORY to HEAP and DTM to TRANSACTIONAL_MEMORY, and every other constant
 * maps to itself. parse turns case-insensitive text into a constant, and for the old spellings it
 * logs a debug note and returns the current constant. getDescription gives each old name the same
 * text as its replacement.
 */
package com.melnodor.sb.client.internal;

import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

/** Different methods of storing internal tables and streams */
public enum StorageMethod {

    NONE,

    /* 
     * Storage on disk.
     */
    DISK,

    /** Deprecated designation for HEAP */
    MEMORY {
        @Override
        public StorageMethod getNonDeprecated() {
            return HEAP;
        }
    },

    /** @deprecated use TRANSACTIONAL_MEMORY instead */
    @Deprecated
    DTM {
        @Override
        public StorageMethod getNonDeprecated() {
            return TRANSACTIONAL_MEMORY;
        }
    },
    TRANSACTIONAL_MEMORY, 
    HEAP,
    SHADOWING,
    ACTIVEVOICE;

    /**
     * Only MEMORY and DTM override this, so every other constant is already current.
     */
    public StorageMethod getNonDeprecated() {
        return this;
    }

    public boolean isTransactionalMemory() {
        // Both spellings count, so callers need not call getNonDeprecated first.
        return equals(DTM) || equals(TRANSACTIONAL_MEMORY);
    }
    
    public String getDescription() {
        String description = "";
        switch (this)
        {
            case   TRANSACTIONAL_MEMORY:
            case   DTM:
                description = "Transactional Memory";
                break;
            case   MEMORY:
            case   HEAP:
                description = "Heap";
                break;
            case   DISK:
                description = "Disk";
                break;
            case   SHADOWING: 
                description = "Shadow";
                break;
            case   ACTIVEVOICE:
                description = "Invalid";
                break;
            case   NONE:
                description = "None";
                break;
            // Each constant has its own case above, so this runs only for a constant added without
            // a case, and it fails when assertions are enabled.
            default:
                // Invalid, no description
                assert false : this;
                break;
        }
        return description;
    }
    
    
    /**
     * @return the corresponding StorageMethod
     * @throws TypecheckException if the given string doesn't correspond to a valid
     * StorageMethod
     */
    public static StorageMethod parse(String method) throws TypecheckException
    {
        // A null method gets past the first two checks, which call equalsIgnoreCase on the
        // literal, and then throws NullPointerException at the "disk" check.
        if ("heap".equalsIgnoreCase(method))
        {
            return HEAP;
        }
        if ("memory".equalsIgnoreCase(method))
        {
            // Returns HEAP, never MEMORY, so parse never yields the old constant.
            Msg.debug("usage of \"memory\" is deprecated. Please use \"heap\".");
            return HEAP;
        }
        else if (method.equalsIgnoreCase("disk"))
        {
            return DISK;
        }
        else if (method.equalsIgnoreCase("transactional_memory"))
        {
            return TRANSACTIONAL_MEMORY;
        }
        else if (method.equalsIgnoreCase("dtm"))
        {
            Msg.debug("usage of \"dtm\" is deprecated. Please use \"transactional_memory\".");
            // Returns TRANSACTIONAL_MEMORY rather than DTM, for example parse("DTM") gives
            // TRANSACTIONAL_MEMORY.
            return TRANSACTIONAL_MEMORY;
        }
        else if (method.equalsIgnoreCase("shadowing"))
        {
            return SHADOWING;
        }
        else if (method.equalsIgnoreCase("active-voice"))
        {
            // The accepted spelling has a hyphen, unlike the constant name ACTIVEVOICE.
            return ACTIVEVOICE;
        }
        else if (method.equalsIgnoreCase("none"))
        {
            return NONE;
        }
        else
        {
            // A plain string has no position, so the error is reported at Location.NOWHERE.
            throw new TypecheckException(Location.NOWHERE, Msg.format("Unknown storage type {0}", Util.quote(method)));
        }
    }
    
    /**
     * Parse a StorageMethod from the string of a located string.
     */
    public static StorageMethod parse(LocatedString method) throws TypecheckException {
        // The overload drops the string's location, so an error for unknown text still reports
        // Location.NOWHERE.
        return parse(method.getString());
    }
}
