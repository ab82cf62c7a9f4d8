/*
 * A string attribute type kept separate for the name under which captured fields are bound; it
 * adds no behavior.
 */
package com.melnodor.sb.ir;

import com.melnodor.sb.ir.metadata.AttrString;
import com.melnodor.sb.ir.metadata.Desc;
import com.melnodor.sb.util.LocatedItem;

/**
 * The type name of a capture field (the name under which captured fields are bound).
 */
public class CaptureNameIr extends AttrString
{
    public CaptureNameIr(Desc<String> desc, LocatedItem location)
    {
        super(desc, location);
    }
}
