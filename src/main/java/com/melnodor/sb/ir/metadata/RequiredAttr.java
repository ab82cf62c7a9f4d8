/*
 * Callback that builds the message for a required attribute left without a value.
 */
package com.melnodor.sb.ir.metadata;

import com.melnodor.sb.ir.IrObj;

import java.util.Deque;

/**
 * Produces the message reported when a required attribute has no value. The visit stack holds the
 * enclosing objects, newest first.
 */
public interface RequiredAttr
{
    String getRequiredMessage(String name, Deque<IrObj> visitStack);
}
