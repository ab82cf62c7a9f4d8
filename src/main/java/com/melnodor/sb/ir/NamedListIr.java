/*
 * Adds name-based access to a list of named IR objects: lookup, containment and removal by name,
 * renaming, name views and sorting by name. Lookup either scans the elements or, after
 * createNameMap, consults a cached map from located name to element. Changes still run through the
 * inherited hooks, except for doSet's internal steps and sorting, as noted below.
 */
package com.melnodor.sb.ir;

import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.melnodor.sb.ir.metadata.ListDesc;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Util;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An IR object representing a list of objects which also have name attributes.
 */
public class NamedListIr<T extends NamedIrObj> extends ListIrObjs<T> {

    /**
     * Null until createNameMap runs, and then a snapshot; later additions, removals or renames are
     * not reflected until createNameMap is called again.
     */
    private Map<LocatedString, T>                            nameMap;
    private static final Function<NamedIrObj, LocatedString> NAMED_IR_TO_LOCATED_NAME = new Function<NamedIrObj, LocatedString>() {
                                                                                            @Override
                                                                                            public LocatedString apply(final NamedIrObj member) {
                                                                                                return member.name()
                                                                                                        .getLocated();
                                                                                            }
                                                                                        };
    private static final Function<NamedIrObj, String>        NAMED_IR_TO_NAME    = new Function<NamedIrObj, String>() {
                                                                                            @Override
                                                                                            public String apply(final NamedIrObj member) {
                                                                                                return member.name()
                                                                                                        .get();
                                                                                            }
                                                                                        };

    public NamedListIr(final ListDesc<T> tListDesc, final LocatedItem location) {
        super(tListDesc, location);
    }

    @Override
    public <E extends Exception> void visit(final IrVisitor<E> visitor) throws E {
        visitor.acceptNamedList(this);
    }

    @Override
    public void doSet(final List<T> value) {
        // Clears and refills the existing backing list instead of replacing it; both steps skip
        // the hooks, and ListIr.set calls onSet afterwards to report the change.
        doClear();
        doAddAll(size(), value);
    }

    /**
     * Creates a map from names to objects, to accelerate the {@link #getByName} method.
     */
    public void createNameMap() {
        this.nameMap = getNameMap();
    }

    public T getByName(final CharSequence name) {
        LocatedString lookup;

        // With the map, a plain CharSequence is wrapped with this list's location to form the key.
        // Without the map, each member's located name is compared through Util.equalsWithCase, and
        // the first match wins.
        if (this.nameMap != null) {
            if (name instanceof LocatedString) {
                lookup = (LocatedString) name;
            } else {
                // A null name returns early only on the map path.
                if (name == null) {
                    return null;
                }
                lookup = LocatedString.wrap(name.toString(), this.getLocation());
            }
            return this.nameMap.get(lookup);
        } else {
            for (final T member : this) {
                if (Util.equalsWithCase(name, member.name().getLocated())) {
                    return member;
                }
            }
        }

        return null;
    }

    public void rename(final T item, final String newName) {
        // The new name takes this list's location, not the item's.
        item.name().set(LocatedString.wrap(newName, this.getLocation()));
    }

    /**
     * For LocatedString and String arguments, these overloads are chosen over contains(Object), so
     * they test names rather than element equality.
     */
    public boolean contains(final LocatedString name) {
        return getByName(name) != null;
    }

    public boolean contains(final String name) {
        return getByName(name) != null;
    }

    /**
     * Returns the removed element, or null when no name matches; removal goes through
     * remove(Object), so the usual removal events fire.
     */
    public T remove(final String name) {
        final T item = getByName(name);
        if (item != null) {
            super.removeItem(item);
        }
        return item;
    }

    /**
     * Keys follow list order. When two located names are equal keys, the later element replaces
     * the earlier one's value while the key keeps its first position: [x1, y, x2] maps x to x2,
     * then y.
     */
    public LinkedHashMap<LocatedString, T> getNameMap() {
        final LinkedHashMap<LocatedString, T> ret = new LinkedHashMap<LocatedString, T>();
        for (final T obj : this) {
            ret.put(obj.name().getLocated(), obj);
        }
        return ret;
    }

    public List<LocatedString> getNamesLocated() {
        // Guava's transform returns a lazy view, so the names are read from the current elements
        // on each access.
        return Lists.transform(this, NAMED_IR_TO_LOCATED_NAME);
    }

    public List<String> getNames() {
        return Lists.transform(this, NAMED_IR_TO_NAME);
    }

    public void sort() {
        // Collections.sort goes through toArray and listIterator, and the list iterator writes the
        // backing list directly, so sorting fires no change events. The sort is stable, so members
        // with equal names keep their relative order.
        Collections.sort(this, new Comparator<T>() {
            @Override
            public int compare(final T lhs, final T rhs) {
                return Util.compare(lhs.getName(), rhs.getName());
            }
        });
    }
}
