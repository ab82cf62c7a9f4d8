/*
 * Holds an application's layout entries in one named list. The list is created empty with the
 * object and never replaced, so callers add and remove entries through components(). It is the
 * only child reported by getChildren, visitors are sent to acceptAppLayout, and isEmpty lets a
 * writer tell whether there is any layout to emit.
 */
package com.melnodor.sb.ir.layout;

import com.melnodor.sb.ir.BaseIr;
import com.melnodor.sb.ir.IrObj;
import com.melnodor.sb.ir.NamedListIr;
import com.melnodor.sb.ir.metadata.ElementDescriptor;
import com.melnodor.sb.ir.metadata.ListDesc;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.util.LocatedItem;

import java.util.List;

/**
 * The GUI layout of an application kept apart from the boxes: one component layout per item.
 */
@ElementDescriptor(name = "layout")
public class AppLayoutIr extends BaseIr
{
    /**
     * The list name is ComponentLayoutIr's ElementDescriptor name, or its simple class name when
     * it has none.
     */
    private static final ListDesc<ComponentLayoutIr> COMPONENTS = ListDesc.create(ComponentLayoutIr.class);

    private final NamedListIr<ComponentLayoutIr> components;

    public AppLayoutIr(LocatedItem location)
    {
        super(location);
        components = new NamedListIr<ComponentLayoutIr>(COMPONENTS, location);
    }

    @Override
    public List<? extends IrObj> getChildren()
    {
        return children(components);
    }

    @Override
    public <T extends Exception> void visit(IrVisitor<T> visitor) throws T
    {
        visitor.acceptAppLayout(this);
    }

    public NamedListIr<ComponentLayoutIr> components()
    {
        return components;
    }

    public boolean isEmpty()
    {
        return components.isEmpty();
    }
}
