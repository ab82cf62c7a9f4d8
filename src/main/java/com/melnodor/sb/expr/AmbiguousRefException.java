/*
 * Error for a name that matches fields of several tuples. It keeps the offending name and a
 * sorted, unmodifiable set of the qualifiers that would resolve it. It also holds an optional
 * section and entry index, which are set after construction, so the error can later be reported
 * against one target-list entry.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Msg;

import java.util.Collection;
import java.util.Collections;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * A name that matches fields of several tuples (a.x and b.x for x) with no unqualified match.
 * Target-list builders record where it happened (the section and the index of the entry) so
 * that the error can be turned into a warning naming the qualifiers to use.
 */
public class AmbiguousRefException extends ExprException {

    private static final long serialVersionUID = 1L;

    private final LocatedString fieldName;
    /**
     * Sorted copy of the given prefixes. For example, b and a become [a, b], while the message
     * keeps the order the collection was given in.
     */
    private final SortedSet<String> possiblePrefixes;
    /**
     * The section stays null and the index stays -1 until the setters record where the error
     * occurred.
     */
    private LocatedString section;
    private int index = -1;

    public AmbiguousRefException(LocatedString name, Collection<String> prefixes) {
        super(name.getLocation(), Msg.format("Ambiguous reference to \"{0}\"; use one of the qualifiers {1}", name, prefixes));
        this.fieldName = name;
        this.possiblePrefixes = Collections.unmodifiableSortedSet(new TreeSet<String>(prefixes));
    }

    public LocatedString getFieldName() {
        return fieldName;
    }

    public SortedSet<String> getPossiblePrefixes() {
        return possiblePrefixes;
    }

    public LocatedString getSection() {
        return section;
    }

    public void setSection(LocatedString section) {
        this.section = section;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }
}
