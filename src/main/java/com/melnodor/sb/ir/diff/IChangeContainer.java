/*
 * Narrows IChangeElement for changes that hold nested changes: both values are typed as IrObj, and
 * the nested changes are listed in order.
 */
package com.melnodor.sb.ir.diff;

import com.melnodor.sb.ir.IrObj;

import java.util.List;

/**
 * A change that groups the changes found below an object. Its values are the IR objects compared.
 */
public interface IChangeContainer<T> extends IChangeElement<T>
{
    @Override
    IrObj getCurrentValue();

    @Override
    IrObj getOldValue();

    List<IChangeElement<?>> getChildren();
}
