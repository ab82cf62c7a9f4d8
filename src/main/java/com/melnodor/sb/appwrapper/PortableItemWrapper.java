/*
 * Holds a portable item and answers the name, original-name and import questions from it.
 * Subclasses supply only the schema and the kind.
 */
package com.melnodor.sb.appwrapper;

import com.melnodor.sb.runtime.Item;
import com.melnodor.sb.runtime.PortableItem;

/**
 * Wrapper of an item that can be exported and imported between applications.
 */
abstract class PortableItemWrapper<T extends PortableItem> extends AppItemWrapper {
    /**
     * Typed as T, so subclasses can call item-specific getters such as getSchema without casting.
     */
    protected final T item;

    PortableItemWrapper(T item) {
        this.item = item;
    }

    @Override
    public String getName() {
        return item.getName();
    }

    @Override
    public String getOriginalName() {
        return item.getOriginalName();
    }

    @Override
    public String getImportedFrom() {
        return item.getImportedFrom();
    }

    @Override
    public Item getItem() {
        return item;
    }

    @Override
    public String toString() {
        // Uses the subclass's kind, for example "schema Trade".
        return getKind() + " " + getName();
    }
}
