/*
 * Callback run for each tuple arriving at a SimplePassthroughOperator; it gets the operator, so
 * that it can send output, plus the input port and the tuple.
 */
package com.melnodor.sb.ir.builder.operator;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;

/**
 * What a SimplePassthroughOperator does with each tuple it receives.
 */
@FunctionalInterface
public interface ITupleOperatorProcessor
{
    void process(SimplePassthroughOperator operator, int inputPort, Tuple tuple) throws StreamBaseException;
}
