/*
 * Base for box ports: it adds the port number, the connected stream and a disabled flag to the
 * named object's children, and builds a GUID segment from the parameter name and port number.
 */
package com.melnodor.sb.ir;

import com.melnodor.sb.ir.metadata.AttrBool;
import com.melnodor.sb.ir.metadata.AttrInt;
import com.melnodor.sb.ir.metadata.AttrString;
import com.melnodor.sb.ir.metadata.Desc;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.util.LocatedItem;

import java.util.List;

/**
 * A port of a box: its 1-based number ("port"), the stream it is connected to ("stream") and, for
 * module references, the name of the stream inside the module ("name").
 */
public abstract class BasePortIr extends NamedIrObj
{
    /**
     * Shared by ordinary ports; single ports pass their own descriptor to the protected
     * constructor.
     */
    private static final Desc<Integer> PORT = new Desc<Integer>("port").xmlAttr();
    private static final Desc<String> STREAM = new Desc<String>("stream").xmlAttr();
    /**
     * Disabled defaults to false.
     */
    private static final Desc<Boolean> DISABLED = new Desc<Boolean>("disabled", false).noSerializeDefault().xmlAttr();

    private final AttrInt port1Based;
    private final AttrString stream;
    private final AttrBool disabled;

    public BasePortIr(LocatedItem location)
    {
        // The public constructor uses the shared PORT descriptor.
        this(PORT, location);
    }

    /**
     * With a port descriptor of its own (a single port, such as an error port, is number 1 by
     * default).
     */
    protected BasePortIr(Desc<Integer> portDesc, LocatedItem location)
    {
        super(location);
        port1Based = new AttrInt(portDesc, location);
        stream = new AttrString(STREAM, location);
        disabled = new AttrBool(DISABLED, location);
    }

    @Override
    public List<? extends IrObj> getChildren()
    {
        // Inherited children, then port number, stream and disabled flag.
        return childrenWithSuper(super.getChildren(), port1Based, stream, disabled);
    }

    @Override
    public <T extends Exception> void visit(IrVisitor<T> visitor) throws T
    {
        visitor.acceptBasePort(this);
    }

    public AttrInt port1Based()
    {
        return port1Based;
    }

    public AttrString stream()
    {
        return stream;
    }

    public String getStream()
    {
        return stream.get();
    }

    public AttrBool disabled()
    {
        return disabled;
    }

    @Override
    public String getGuidSegment()
    {
        // Adds the port number only when it is set. Example: a parameter name "in" with port 2
        // gives "in2", and with no port just "in".
        return getParamName() + (port1Based.isEmpty() ? "" : port1Based.get().toString());
    }
}
