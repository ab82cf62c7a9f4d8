/*
 * Sets the contract every application-model node meets: visiting, listing its children, copying,
 * cloning, relocating and managing listeners. Being Comparable lets lists of nodes be sorted in
 * place, as ImportsIr does.
 */
package com.melnodor.sb.ir;

import com.melnodor.sb.ir.event.IrListener;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.util.LocatedItem;

import java.util.List;

/**
 * A node of the application model. Each node knows its location, its children (in a fixed order
 * used to pair nodes for copies, comparisons and diffs), how to visit itself and who listens to it.
 */
public interface IrObj extends LocatedItem, Comparable<IrObj>, Cloneable
{
    <T extends Exception> void visit(IrVisitor<T> visitor) throws T;

    List<? extends IrObj> getChildren();

    /**
     * Makes this object equal to other; children are shared (shallow copy).
     */
    void set(IrObj other);

    /**
     * An implementation such as FunctionArgumentSchemaReferenceIr builds a new node of its own
     * type at the given location and deep-copies this node's state into it.
     */
    IrObj clone(LocatedItem newLocatedItem) throws CloneNotSupportedException;

    IrObj clone() throws CloneNotSupportedException;

    /**
     * Port classes return the element name here, for example "input" or "error-port".
     */
    String getParamName();

    void setLocation(LocatedItem value);

    void addListener(IrListener listener);

    void doAddListener(IrListener listener);

    void removeListener(IrListener listener);

    void doRemoveListener(IrListener listener);
}
