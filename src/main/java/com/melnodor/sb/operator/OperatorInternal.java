/*
 * Static bridge that lets server code reach an operator's caretaker and state, which the
 * operator's API does not expose; each method forwards directly to the matching call on the given
 * operator.
 */
package com.melnodor.sb.operator;

import com.melnodor.sb.operator.internal.OperatorCaretaker;

/**
 * Server-side access to the parts of an {@link Operator} that its API does not publish.
 */
public final class OperatorInternal {
    private OperatorInternal() {
    }

    /** Binds the operator to the caretaker that runs it. */
    public static void setCaretaker(Operator operator, OperatorCaretaker caretaker) {
        operator.setCaretaker(caretaker);
    }

    public static OperatorCaretaker getCaretaker(Operator operator) {
        return operator.getCaretaker();
    }

    /** @return the operator's state, one of the {@code Operator.STATE_*} constants */
    public static int getState(Operator operator) {
        return operator.getState();
    }
}
