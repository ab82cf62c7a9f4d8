/*
 * Models a canvas note with a name, a text property and a BoxLayoutIr for its layout. Walkers
 * reach all three through getChildren, and visitors reach the note through acceptNote.
 */
package com.melnodor.sb.ir;

import com.melnodor.sb.ir.metadata.AttrString;
import com.melnodor.sb.ir.metadata.Desc;
import com.melnodor.sb.ir.metadata.ElementDescriptor;
import com.melnodor.sb.ir.parameters.BoxLayoutIr;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.util.LocatedItem;

import java.util.List;

/**
 * A note on the canvas: text at a place. It takes no part in the application.
 */
@ElementDescriptor(name = "note")
public class NoteIr extends NamedIrObj
{
    /**
     * Declared with property() rather than xmlAttr(), so the text is described differently from
     * the name attribute.
     */
    private static final Desc<String> TEXT = new Desc<String>("text").property();

    private final AttrString text;
    private final BoxLayoutIr boxLayout;

    public NoteIr(LocatedItem location)
    {
        super(location);
        text = new AttrString(TEXT, location);
        // The layout object is created with the note and kept for its whole life, because the
        // field is final; callers change it in place.
        boxLayout = new BoxLayoutIr(location);
    }

    @Override
    public List<? extends IrObj> getChildren()
    {
        return childrenWithSuper(super.getChildren(), text, boxLayout);
    }

    @Override
    public <T extends Exception> void visit(IrVisitor<T> visitor) throws T
    {
        visitor.acceptNote(this);
    }

    public AttrString text()
    {
        return text;
    }

    public BoxLayoutIr boxLayout()
    {
        return boxLayout;
    }
}
