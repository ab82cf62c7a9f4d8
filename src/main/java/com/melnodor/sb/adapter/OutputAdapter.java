/*
 * Adds nothing to Operator. Being this subtype marks a Java operator as an output adapter, which
 * takes tuples through processTuple.
 */
package com.melnodor.sb.adapter;

import com.melnodor.sb.operator.Operator;

/**
 * A Java operator that takes tuples out of an application (processTuple on its input ports). It
 * runs only while its container's dequeue status is ENABLED, and is shut down when dequeue is
 * disabled.
 */
public abstract class OutputAdapter extends Operator {
    private static final long serialVersionUID = 1L;
}
