/*
 * Models a box's error port: a port fixed at number 1 that carries an optional description. The
 * description is added after the base port's children, and visitors reach the node through
 * acceptErrorPort.
 */
package com.melnodor.sb.ir;

import com.melnodor.sb.ir.metadata.AttrString;
import com.melnodor.sb.ir.metadata.Desc;
import com.melnodor.sb.ir.metadata.ElementDescriptor;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.util.LocatedItem;

import java.util.List;

/**
 * The error port of a box: errors raised while processing go to its stream.
 */
@ElementDescriptor(name = "error-port")
public class ErrorPortIr extends BasePortIr
{
    private static final Desc<String> DESCRIPTION = new Desc<String>("description").property();

    private final AttrString description;

    /**
     * Every error port is built with this descriptor, so its port number is always the default 1.
     */
    private static final Desc<Integer> SINGLE_PORT = new Desc<Integer>("port", 1).noSerializeDefault().xmlAttr();

    public ErrorPortIr(LocatedItem location)
    {
        super(SINGLE_PORT, location);
        // The description shares the port's location so that problems reported against it point at
        // the port's element.
        description = new AttrString(DESCRIPTION, location);
    }

    @Override
    public List<? extends IrObj> getChildren()
    {
        // The description comes after the parent's children, which fixes its place in the child
        // order used to pair nodes for copies, comparisons and diffs.
        return childrenWithSuper(super.getChildren(), description);
    }

    @Override
    public <T extends Exception> void visit(IrVisitor<T> visitor) throws T
    {
        visitor.acceptErrorPort(this);
    }

    @Override
    public String getParamName()
    {
        return "error-port";
    }

    public AttrString description()
    {
        return description;
    }
}
