/*
 * Supplies visibility storage for relations and reports every one as not an input placeholder;
 * subclasses provide the rest of Relation.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.util.LocatedString;

/**
 * Base of {@link Relation}s: a data construct with a visibility (private, shared, exposed).
 */
public abstract class RelationImpl extends DataImpl implements Relation {
    private TableVisibility visibility;

    protected RelationImpl(App app, LocatedString name, String description, TableVisibility visibility) {
        super(app, name, description);
        // Null becomes NONE here and in setVisibility, so getVisibility never returns null.
        this.visibility = visibility == null ? TableVisibility.NONE : visibility;
    }

    public TableVisibility getVisibility() {
        return visibility;
    }

    public void setVisibility(TableVisibility visibility) {
        this.visibility = visibility == null ? TableVisibility.NONE : visibility;
    }

    public boolean isInput() {
        return false;
    }
}
