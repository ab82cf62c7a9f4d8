/*
 * Adds no members to Operator. The subtype alone marks a Java operator as an input adapter that
 * feeds tuples in through sendOutput.
 */
package com.melnodor.sb.adapter;

import com.melnodor.sb.operator.Operator;

/**
 * A Java operator that brings tuples into an application from outside it (sendOutput on its
 * output ports). It runs only while its container's enqueue status is ENABLED, and is shut down
 * when enqueue is disabled.
 */
public abstract class InputAdapter extends Operator {
    private static final long serialVersionUID = 1L;
}
