/*
 * Holds a HOCON path as a list of elements and takes it apart one element at a time from either
 * end. Each derived path is a new instance over a copied list, so paths never share state. The
 * empty path stands for the value itself, and the accessors return null or -1 for it rather than
 * failing.
 */
package com.tibco.ep.dtm.configuration.hocon.schema;

import com.typesafe.config.ConfigUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * A path to a value inside a configuration, as HOCON path elements ({@code a.b."c.d"}); an array
 * element is given by its index ({@code list.0.name}). The empty path is the value itself.
 */
public class NavigatorPath
{
    /**
     * Never null. The empty list stands for the empty path.
     */
    private final List<String> elements;

    /**
     * @param path a HOCON path, or "" for the empty path
     */
    public NavigatorPath(String path)
    {
        // Null and "" both give the empty path. Other text is split by HOCON path rules, so
        // "a.\"c.d\"" has the two elements a and c.d.
        this(path == null || path.isEmpty() ? new ArrayList<>() : ConfigUtil.splitPath(path));
    }

    private NavigatorPath(List<String> elements)
    {
        this.elements = elements;
    }

    public boolean isEmpty()
    {
        return elements.isEmpty();
    }

    /** @return the first element, or null for the empty path */
    public String firstPathElement()
    {
        return elements.isEmpty() ? null : elements.get(0);
    }

    /** @return the first element as an array index, or -1 if it is not one */
    public int firstPathElementArrayIndex()
    {
        String first = firstPathElement();
        // At most nine digits are accepted, so parseInt cannot overflow; 999999999 is below
        // Integer.MAX_VALUE. For example, "3" gives 3, while "-1", "x" and a ten-digit string give
        // -1.
        if (first == null || !first.matches("\\d{1,9}"))
        {
            return -1;
        }
        return Integer.parseInt(first);
    }

    /** @return the last element, or null for the empty path */
    public String lastPathElement()
    {
        return elements.isEmpty() ? null : elements.get(elements.size() - 1);
    }

    /** @return the path without its first element, or null for the empty path */
    public NavigatorPath restOfPath()
    {
        // The sublist is copied so the new path does not hold a view of this one. For a.b.c the
        // result is b.c, and a one-element path gives the empty path, not null.
        return elements.isEmpty() ? null : new NavigatorPath(new ArrayList<>(elements.subList(1, elements.size())));
    }

    /** @return the path without its last element, or null for the empty path */
    public NavigatorPath startOfPath()
    {
        return elements.isEmpty() ? null : new NavigatorPath(new ArrayList<>(elements.subList(0, elements.size() - 1)));
    }

    @Override
    public String toString()
    {
        // The empty path prints as "", which the public constructor reads back as the empty path.
        return elements.isEmpty() ? "" : ConfigUtil.joinPath(elements);
    }
}
