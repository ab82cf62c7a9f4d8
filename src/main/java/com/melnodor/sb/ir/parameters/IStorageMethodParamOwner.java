/*
 * Lets callers fetch where a stateful operator keeps its state without knowing its params class;
 * gather and iterate implement it.
 */
package com.melnodor.sb.ir.parameters;

import com.melnodor.sb.ir.metadata.AttrStorageMethod;

/**
 * Parameters of a stateful operator, which say where its state is kept.
 */
public interface IStorageMethodParamOwner
{
    AttrStorageMethod getAttrStorageMethod();
}
