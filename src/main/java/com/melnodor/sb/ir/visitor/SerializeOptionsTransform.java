/*
 * Filters what an XML transform writes using a fixed set of options. shouldOutputObject drops
 * whole IR objects by class, and shouldOutputAttribute drops single attributes by name.
 */
package com.melnodor.sb.ir.visitor;

import com.melnodor.sb.ir.IrObj;
import com.melnodor.sb.ir.DataRefIr;
import com.melnodor.sb.ir.layout.AppLayoutIr;
import com.melnodor.sb.ir.layout.ComponentLayoutIr;
import com.melnodor.sb.ir.parameters.BoxLayoutIr;

import java.util.EnumSet;

/**
 * A transform that writes only what its options ask for. Without INCLUDE_LAYOUT the GUI layout
 * (box positions, the application layout) is left out; without INCLUDE_CONNECTIONS the stream
 * connections of ports and data references are left out.
 */
public class SerializeOptionsTransform extends XmlVisitorIr.Transform
{
    public enum SerializeOptions
    {
        INCLUDE_LAYOUT,
        INCLUDE_CONNECTIONS
    }

    private final EnumSet<SerializeOptions> options;

    public SerializeOptionsTransform(EnumSet<SerializeOptions> options)
    {
        // The set is copied, so later changes to the caller's set do not change what is written.
        // This overload takes an EnumSet, so an empty set is accepted, and it means neither
        // option.
        this.options = EnumSet.copyOf(options);
    }

    public boolean has(SerializeOptions option)
    {
        return options.contains(option);
    }

    @Override
    public boolean shouldOutputObject(IrObj irObj)
    {
        // The check uses instanceof, so subclasses of these layout classes are dropped as well.
        if (!has(SerializeOptions.INCLUDE_LAYOUT)
                && (irObj instanceof BoxLayoutIr || irObj instanceof AppLayoutIr || irObj instanceof ComponentLayoutIr))
            return false;
        if (!has(SerializeOptions.INCLUDE_CONNECTIONS) && irObj instanceof DataRefIr)
            return false;
        return true;
    }

    @Override
    public boolean shouldOutputAttribute(String attrName, IrObj irObj)
    {
        // The name is matched exactly and with case on every object, so any attribute named
        // "stream" is dropped, not only those of ports.
        if (!has(SerializeOptions.INCLUDE_CONNECTIONS) && "stream".equals(attrName))
            return false;
        return true;
    }
}
