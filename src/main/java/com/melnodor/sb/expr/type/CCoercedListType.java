/*
 * Wraps a source list type so that its elements are read as a target element type. Each element
 * read goes to the source type and then through the target's coerceFrom. The reported data type is
 * a list of the target element type.
 */
package com.melnodor.sb.expr.type;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.expr.CValue;

/**
 * The type of a list value seen as a list of another (wider) element type without copying it:
 * the value keeps the representation of its source list type, and each element read is coerced
 * to the target element type.
 */
public class CCoercedListType extends CListType {

    private final CListType source;
    private final CType target;

    public CCoercedListType(CListType source, CType targetElementType) {
        super(targetElementType);
        this.source = source;
        this.target = targetElementType;
    }

    /** The list type the value is held as. */
    public CListType getSourceType() {
        return source;
    }

    /** The element type elements are read as. */
    public CType getTargetElementType() {
        return target;
    }

    @Override
    public CValue getElementValue(CValue value, Expr elementIndex) {
        // For example, with an int list seen as a long list, each element is read as an int and
        // then widened to a long.
        return target.coerceFrom(source.getElementValue(value, elementIndex));
    }

    /** Copying into a list of the target type converts element by element. */
    @Override
    public boolean needsNormalization() {
        // Normalization is needed when the element types differ, for example int elements read as
        // long, or when the base list type needs it anyway.
        return !target.equals(source.getElementType()) || super.needsNormalization();
    }

    @Override
    public CompleteDataType createCompleteDataType() {
        return CompleteDataType.forList(target.createCompleteDataType());
    }
}
