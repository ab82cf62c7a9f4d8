/*
 * Holds an application's import elements as a list that can be put into a fixed order.
 */
package com.melnodor.sb.ir;

import com.melnodor.sb.ir.metadata.ListDesc;
import com.melnodor.sb.util.LocatedItem;

/**
 * The imports of an application ("import" elements).
 */
public class ImportsIr extends ListIrObjs<ImportIr>
{
    private static final ListDesc<ImportIr> IMPORTS = ListDesc.create(ImportIr.class);

    public ImportsIr(LocatedItem location)
    {
        super(IMPORTS, location);
    }

    public ImportsIr(ListDesc<ImportIr> desc, LocatedItem location)
    {
        super(desc, location);
    }

    /**
     * Orders the imports (by module, then imported name).
     */
    public void sort()
    {
        // Sorts the list in place by the natural ordering of ImportIr, which IrObj requires
        // through Comparable.
        java.util.Collections.sort(this);
    }
}
