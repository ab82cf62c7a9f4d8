/*
 * Holds one application annotation by name in the IR and dispatches to the visitor's annotation
 * callback.
 */
package com.melnodor.sb.ir;

import com.melnodor.sb.ir.metadata.ElementDescriptor;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.util.LocatedItem;

/**
 * An application annotation, named by "name" (e.g. hygienic).
 */
@ElementDescriptor(name = "annotation")
public class AnnotationIr extends NamedIrObj
{
    public AnnotationIr(LocatedItem location)
    {
        super(location);
    }

    @Override
    public <T extends Exception> void visit(IrVisitor<T> visitor) throws T
    {
        visitor.acceptAnnotation(this);
    }
}
