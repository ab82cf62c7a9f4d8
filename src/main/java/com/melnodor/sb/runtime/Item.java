/*
 * Defines the common contract of application items. It covers name and source location, the DOM
 * element an item came from, and a property map keyed by Key. It also links an item to the item it
 * was derived from and to its owning App, and provides the expand, postProcess and visit hooks
 * used after parsing.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Path;

import java.util.List;
import java.util.Set;

import org.w3c.dom.Element;

/**
 * An element of an application: a stream, an operator, a module reference, a table, a schema,
 * a constant, ... Items are built by the parsers, checked by {@link App} and visited by the
 * generators through {@link AppItemVisitor}.
 */
public interface Item extends LocatedItem {
    String getName();

    LocatedString getLocatedName();

    Location getLocation();

    void setLocation(Location location);

    Element getElement();

    void setElement(Element element);

    /** @return the description given to the item, or null */
    String describe();

    /** @return a short name of the kind of item, used in messages */
    String describeType();

    /**
     * Keys compare by name, so any Key with the same name reads the same property.
     */
    Object getProperty(Key key);

    Set<?> getPropertyKeys();

    Object setProperty(Key key, Object value);

    void reset();

    void setOriginalItem(Item original);

    Item getOriginalItem();

    boolean isOriginalItem();

    Item getUserVisibleItem();

    boolean isExported();

    boolean isImported();

    /**
     * Replace this item by the items it stands for (e.g. a parallel operator by a module reference).
     * @return the replacing items, or null when the item stays as it is
     */
    default List<Item> expand(App app) throws TypecheckException {
        // Returning null tells callers to keep the item unchanged; items that stand for others
        // override this to return their replacements.
        return null;
    }

    List<Item> postProcess() throws TypecheckException;

    App getOwnerApp();

    @Deprecated
    Path getFullyQualifiedPath();

    <E extends Exception, O> void visit(AppItemVisitor<E, O> visitor, O visitContext) throws E;
}
