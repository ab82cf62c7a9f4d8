/*
 * Represents a suppress-warning annotation whose name attribute holds a Warning.WarningKind key;
 * setWarningKind writes the key and getWarningKind maps the stored name back to a kind through
 * Util.extractEnum.
 */
package com.melnodor.sb.ir;

import com.melnodor.sb.ir.metadata.ElementDescriptor;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.util.Warning;

@ElementDescriptor(name = "suppress-warning")
public class SuppressWarningIr extends AnnotationIr {

    public SuppressWarningIr(LocatedItem location) {
        super(location);
    }

    /**
     * Builds the annotation at Location.NOWHERE, so it carries no source position, then records
     * the given kind.
     */
    public SuppressWarningIr(Warning.WarningKind warning) {
        this(Location.NOWHERE);
        setWarningKind(warning);
    }

    @Override
    public <T extends Exception> void visit(IrVisitor<T> visitor) throws T {
        visitor.acceptSuppressWarning(this);
    }

    public Warning.WarningKind getWarningKind() {
        return Util.extractEnum(Warning.WarningKind.class, name().get());
    }

    /**
     * Stores the kind's key string, which getWarningKind later reads back from the name attribute.
     */
    public void setWarningKind(Warning.WarningKind kind) {
        name().set(kind.getKey());
    }

}
