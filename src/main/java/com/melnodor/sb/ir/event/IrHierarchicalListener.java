/*
 * Marks a listener that spreads itself over a whole subtree: addSubListeners attaches it below
 * root, and removeSubListeners detaches it again.
 */
package com.melnodor.sb.ir.event;

import com.melnodor.sb.ir.IrObj;

/**
 * A listener that, once added to an object, also attaches itself to the object's sub-objects.
 */
public interface IrHierarchicalListener extends IrListener
{
    void addSubListeners(IrObj root);

    void removeSubListeners(IrObj root);
}
