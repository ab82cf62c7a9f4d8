/*
 * Holds one parsed import declaration as located strings. It records the module imported from,
 * then either a single item's name with an optional alias or, when that name is null, an import of
 * everything with an optional prefix and postfix. The String accessors unwrap the located strings
 * and keep null as null. isImportEverything is the test for the null name. getLocation picks the
 * most specific part that was written.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;

/**
 * One import declaration of an application: either a single item ({@code what}, optionally
 * renamed to {@code as}) or everything a module exports (with an optional name prefix/postfix).
 */
public class Import implements LocatedItem {
    private final LocatedString source;
    private final LocatedString what;
    private final LocatedString as;
    private final LocatedString prefix;
    private final LocatedString postfix;

    public Import(LocatedString source, LocatedString what, LocatedString as,
                  LocatedString prefix, LocatedString postfix) {
        this.source = source;
        this.what = what;
        this.as = as;
        this.prefix = prefix;
        this.postfix = postfix;
    }

    /**
     * Passes null through, so parts that were not written stay null.
     */
    private static String str(LocatedString s) {
        return s == null ? null : s.getString();
    }

    /** @return the module imported from, as written */
    public LocatedString getFileFrom() {
        return source;
    }

    public String getSourceName() {
        return str(source);
    }

    /** @return the imported item's name as written, or null when everything is imported */
    public LocatedString getWhat() {
        return what;
    }

    /** @return the name of the imported item in its module, or null when everything is imported */
    public String getOriginalName() {
        return str(what);
    }

    /** @return the name the item is imported as, or null when it keeps its own */
    public String getAlias() {
        return str(as);
    }

    /** @return the prefix put before the names of everything imported, or null */
    public String getPrefix() {
        return str(prefix);
    }

    /** @return the postfix put after the names of everything imported, or null */
    public String getPostfix() {
        return str(postfix);
    }

    public boolean isImportEverything() {
        return what == null;
    }

    public Location getLocation() {
        // Prefers the imported name's location, then the source module's, then Location.NOWHERE
        // when neither was written.
        if (what != null) {
            return what.getLocation();
        }
        return source == null ? Location.NOWHERE : source.getLocation();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("import ");
        // Prints e.g. "import foo as bar from mod", or "import * from mod" for everything. Prefix
        // and postfix are not shown, and a null source prints as "null".
        sb.append(what == null ? "*" : what.getString());
        if (as != null) {
            sb.append(" as ").append(as.getString());
        }
        sb.append(" from ").append(getSourceName());
        return sb.toString();
    }
}
