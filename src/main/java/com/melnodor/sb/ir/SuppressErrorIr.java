/*
 * Represents a suppress-error annotation whose name attribute holds an ErrorKind key; setErrorKind
 * writes the key and getErrorKind maps the stored name back to an ErrorKind through
 * Util.extractEnum.
 */
package com.melnodor.sb.ir;

import com.melnodor.sb.ir.metadata.ElementDescriptor;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.util.ErrorKind;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Util;

@ElementDescriptor(name = "suppress-error")
public class SuppressErrorIr extends AnnotationIr {

    public SuppressErrorIr(LocatedItem location) {
        super(location);
    }

    public SuppressErrorIr(ErrorKind error) {
        this(Location.NOWHERE);
        setErrorKind(error);
    }

    @Override
    public <T extends Exception> void visit(IrVisitor<T> visitor) throws T {
        visitor.acceptSuppressError(this);
    }

    public ErrorKind getErrorKind() {
        return Util.extractEnum(ErrorKind.class, name().get());
    }

    /**
     * Stores the kind's key string rather than the constant, since the name attribute is the only
     * state getErrorKind reads back.
     */
    public void setErrorKind(ErrorKind kind) {
        name().set(kind.getKey());
    }

}
