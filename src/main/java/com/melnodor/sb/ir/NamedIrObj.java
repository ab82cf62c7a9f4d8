/*
 * The base for IR objects that carry a name held in an AttrString child. The name also serves as
 * the object's GUID segment and appears in toString, so renaming through setName changes both.
 */
package com.melnodor.sb.ir;

import com.melnodor.sb.ir.metadata.AttrString;
import com.melnodor.sb.ir.metadata.Desc;
import com.melnodor.sb.ir.metadata.GuidSegmentProvider;
import com.melnodor.sb.util.LocatedItem;

import java.util.List;

/**
 * An IR object with a name, stored as the XML attribute "name".
 */
public abstract class NamedIrObj extends BaseIr implements GuidSegmentProvider
{
    private static final Desc<String> NAME = new Desc<String>("name").xmlAttr();

    /**
     * Built from whichever descriptor the constructor received. Subclasses such as SchemaFieldIr
     * and ParameterBindingIr pass their own.
     */
    private final AttrString name;

    public NamedIrObj(LocatedItem location)
    {
        this(location, NAME);
    }

    /**
     * With a name descriptor of the subclass's own (e.g. an identifier name).
     */
    public NamedIrObj(LocatedItem location, Desc<String> nameDesc)
    {
        super(location);
        name = new AttrString(nameDesc, location);
    }

    @Override
    public List<? extends IrObj> getChildren()
    {
        // Only the name is a child here; subclasses list their own children after it.
        return children(name);
    }

    public AttrString name()
    {
        return name;
    }

    public String getName()
    {
        return name.get();
    }

    public void setName(String value)
    {
        name.set(value);
    }

    @Override
    public String getGuidSegment()
    {
        return getName();
    }

    @Override
    public String toString()
    {
        // For a NoteIr named n1 this gives "NoteIr(n1)".
        return getClass().getSimpleName() + "(" + getName() + ")";
    }
}
