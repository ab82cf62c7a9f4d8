/*
 * Adapts the generic ListIr to string items that carry source locations, converting to and from
 * plain strings. getStrings unwraps each item in list order. set and setStrings both wrap plain
 * strings and pass the whole list to the inherited set; they differ only in which location the new
 * items get.
 */
package com.melnodor.sb.ir.parameters;

import com.melnodor.sb.ir.metadata.ListDesc;
import com.melnodor.sb.ir.ListIr;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of strings stored as indexed params: name.0, name.1, ...
 */
public class ListStringParamIr extends ListIr<LocatedString>
{
    public ListStringParamIr(ListDesc<LocatedString> desc, LocatedItem location)
    {
        super(desc, location);
    }

    @Override
    public <E extends Exception> void visit(IrVisitor<E> visitor) throws E
    {
        visitor.acceptListStringParam(this);
    }

    /**
     * The items as plain strings.
     */
    public List<String> getStrings()
    {
        // Presized to the item count; a new list on each call, so changes to it do not alter this
        // IR.
        List<String> ret = new ArrayList<String>(size());
        for (LocatedString s : this)
            ret.add(LocatedString.unwrap(s));
        return ret;
    }

    /**
     * Sets the items to the given strings, located at location.
     */
    public void set(List<String> values, LocatedItem location)
    {
        List<LocatedString> located = new ArrayList<LocatedString>(values.size());
        // Every new item gets the same caller-given location.
        for (String v : values)
            located.add(LocatedString.wrap(v, location));
        set(located);
    }

    public void setStrings(List<String> values)
    {
        // Items are located at this list itself, for strings that have no source position of their
        // own.
        List<LocatedString> located = new ArrayList<LocatedString>(values.size());
        for (String v : values)
            located.add(LocatedString.wrap(v, this));
        set(located);
    }
}
