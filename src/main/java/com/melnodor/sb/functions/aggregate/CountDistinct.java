/*
 * Counts distinct non-null values by keeping each one seen in a hash set. accumulate adds values,
 * calculate reports the set's size, and both init and release empty it.
 */
package com.melnodor.sb.functions.aggregate;

import com.melnodor.sb.expr.op.COp;
import com.melnodor.sb.operator.AggregateWindow;

import java.util.HashSet;
import java.util.Set;

/** count_distinct(e): the number of distinct non-null values of e (an int). */
public final class CountDistinct {

    public static final String NAME = "count_distinct";
    public static final COp COUNT_DISTINCT_OPS = new WindowAggregateOp(NAME, Window.class);

    private CountDistinct() {
    }

    public static class Window extends AggregateWindow {
        private static final long serialVersionUID = 1L;
        /**
         * Distinctness follows the values' equals and hashCode.
         */
        private final Set<Object> seen = new HashSet<Object>();

        @Override
        public void init() {
            seen.clear();
        }

        public void accumulate(Object v) {
            // Nulls are never counted, and a repeated value is stored once: 1, 1, null, 2 gives 2.
            if (v != null)
                seen.add(v);
        }

        public int calculate() {
            return seen.size();
        }

        @Override
        public void release() {
            // Also empties the set, so the values are not kept after the window is released.
            seen.clear();
        }
    }
}
