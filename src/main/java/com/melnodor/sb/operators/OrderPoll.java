/*
 * Decides when a sequence operator polls on an order field by comparing each order value with the
 * value at the last poll.
 */
package com.melnodor.sb.operators;

import com.melnodor.sb.Timestamp;

/**
 * The polling of a sequence operator on an order field (value windows of patterns): it follows the
 * greatest order value seen and tells, each time the value has advanced by more than the period,
 * how far it advanced since the last poll. The first value only sets the start.
 */
public final class OrderPoll {
    private final double period;
    private Object last;

    /** @param period the period (in seconds for timestamp order values) */
    public OrderPoll(double period) {
        this.period = period;
    }

    /** @return the advance since the last poll when order polls now, else null */
    public Object advance(Object order) {
        // A null order is ignored and changes no state.
        if (order == null)
            return null;
        if (last == null) {
            last = order;
            return null;
        }
        // The type of the new order picks the subtraction, so last must be of the same type. With
        // period 10 and last 100, order 105 gives 5, which does not poll; order 111 gives 11,
        // which polls, returns 11 and moves last to 111. A smaller order gives a negative delta
        // and never polls.
        Object delta = difference(order, last);
        // A Timestamp delta is compared in seconds: toMsecs divided by 1000.
        double d = delta instanceof Timestamp ? ((Timestamp) delta).toMsecs() / 1000.0 : ((Number) delta).doubleValue();
        if (d <= period)
            return null;
        last = order;
        return delta;
    }

    private static Object difference(Object a, Object b) {
        if (a instanceof Integer)
            return (Integer) a - (Integer) b;
        if (a instanceof Long)
            return (Long) a - (Long) b;
        if (a instanceof Double)
            return (Double) a - (Double) b;
        return ((Timestamp) a).subtract((Timestamp) b);
    }
}
