/*
 * Groups three named lists (annotations, suppressed warnings, suppressed errors) under one
 * element, which the visitor reaches through acceptAnnotations. The lists are created once in the
 * constructor and are never replaced, so callers change them through the accessors.
 */
package com.melnodor.sb.ir;

import com.melnodor.sb.ir.metadata.ElementDescriptor;
import com.melnodor.sb.ir.metadata.ListDesc;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.util.LocatedItem;

import java.util.List;

/**
 * The "annotations" element: annotations and suppressed warnings and errors.
 */
@ElementDescriptor(name = "annotations")
public class AnnotationsIr extends BaseIr
{
    /**
     * Descriptors are static and shared by every instance; only the lists built from them are per
     * instance.
     */
    private static final ListDesc<AnnotationIr> ANNOTATIONS = ListDesc.create(AnnotationIr.class);
    private static final ListDesc<SuppressWarningIr> SUPPRESS_WARNINGS = ListDesc.create(SuppressWarningIr.class);
    private static final ListDesc<SuppressErrorIr> SUPPRESS_ERRORS = ListDesc.create(SuppressErrorIr.class);

    private final NamedListIr<AnnotationIr> annotations;
    private final NamedListIr<SuppressWarningIr> suppressWarnings;
    private final NamedListIr<SuppressErrorIr> suppressErrors;

    public AnnotationsIr(LocatedItem location)
    {
        super(location);
        // All three lists take the element's own location.
        annotations = new NamedListIr<AnnotationIr>(ANNOTATIONS, location);
        suppressWarnings = new NamedListIr<SuppressWarningIr>(SUPPRESS_WARNINGS, location);
        suppressErrors = new NamedListIr<SuppressErrorIr>(SUPPRESS_ERRORS, location);
    }

    @Override
    public List<? extends IrObj> getChildren()
    {
        // Children come in this fixed order: annotations, then warnings, then errors.
        return children(annotations, suppressWarnings, suppressErrors);
    }

    @Override
    public <T extends Exception> void visit(IrVisitor<T> visitor) throws T
    {
        visitor.acceptAnnotations(this);
    }

    public NamedListIr<AnnotationIr> annotations()
    {
        return annotations;
    }

    public NamedListIr<SuppressWarningIr> suppressWarnings()
    {
        return suppressWarnings;
    }

    public NamedListIr<SuppressErrorIr> suppressErrors()
    {
        return suppressErrors;
    }

    public boolean isEmpty()
    {
        // Empty only when none of the three lists holds an entry.
        return annotations.isEmpty() && suppressWarnings.isEmpty() && suppressErrors.isEmpty();
    }

    public void sort()
    {
        // Each list is sorted on its own; entries never move between lists.
        annotations.sort();
        suppressWarnings.sort();
        suppressErrors.sort();
    }
}
