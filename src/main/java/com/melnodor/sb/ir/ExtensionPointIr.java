/*
 * Models an extension point as a reference that adds two attributes: an extension point id and an
 * externally-defined flag. Both attributes sit after the base reference's children in the child
 * order, and they are exposed as attribute nodes that callers read or set. Visitors reach the node
 * through acceptExtensionPoint.
 */
package com.melnodor.sb.ir;

import com.melnodor.sb.ir.metadata.AttrBool;
import com.melnodor.sb.ir.metadata.AttrString;
import com.melnodor.sb.ir.metadata.Desc;
import com.melnodor.sb.ir.metadata.ElementDescriptor;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.util.LocatedItem;

import java.util.List;

/**
 * A place where implementations of an interface are plugged in: either the module instances listed
 * in its multiplicity, or, when externally defined, instances named by an extension point id.
 */
@ElementDescriptor(name = "extension-point")
public class ExtensionPointIr extends BaseReferenceIr
{
    private static final Desc<String> EXTENSION_POINT_ID = new Desc<String>("extension-point-id").xmlAttr();
    /**
     * Defaults to false and is flagged noSerializeDefault, so an extension point that is not
     * externally defined carries no explicit attribute.
     */
    private static final Desc<Boolean> EXTERNALLY_DEFINED =
        new Desc<Boolean>("externally-defined", false).noSerializeDefault().xmlAttr();

    private final AttrString extensionPoint;
    private final AttrBool externallyDefined;

    public ExtensionPointIr(LocatedItem location)
    {
        super(location);
        extensionPoint = new AttrString(EXTENSION_POINT_ID, location);
        externallyDefined = new AttrBool(EXTERNALLY_DEFINED, location);
    }

    @Override
    public List<? extends IrObj> getChildren()
    {
        // The order is the base reference's children, then the id, then the flag; copies and diffs
        // pair children by this position.
        return childrenWithSuper(super.getChildren(), extensionPoint, externallyDefined);
    }

    @Override
    public <T extends Exception> void visit(IrVisitor<T> visitor) throws T
    {
        visitor.acceptExtensionPoint(this);
    }

    public AttrString extensionPoint()
    {
        return extensionPoint;
    }

    /**
     * Despite the "is" prefix, this returns the attribute node itself rather than a boolean.
     */
    public AttrBool isExternallyDefined()
    {
        return externallyDefined;
    }
}
