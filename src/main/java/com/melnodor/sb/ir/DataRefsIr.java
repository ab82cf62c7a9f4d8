/*
 * The list of an operator's data references, with a lookup by the operator-local id.
 */
package com.melnodor.sb.ir;

import com.melnodor.sb.ir.metadata.ListDesc;
import com.melnodor.sb.util.LocatedItem;

/**
 * The data references of an operator.
 */
public class DataRefsIr extends ListIrObjs<DataRefIr>
{
    private static final ListDesc<DataRefIr> DATA_REFS = ListDesc.create(DataRefIr.class);

    public DataRefsIr(LocatedItem location)
    {
        super(DATA_REFS, location);
    }

    /**
     * Lets a caller give a different list descriptor.
     */
    public DataRefsIr(ListDesc<DataRefIr> desc, LocatedItem location)
    {
        super(desc, location);
    }

    /**
     * The reference with the given id, or null.
     */
    public DataRefIr getById(String id)
    {
        // Linear search returning the first match; a null id never matches.
        for (DataRefIr ref : this)
            if (id != null && id.equals(ref.id().get()))
                return ref;
        return null;
    }
}
