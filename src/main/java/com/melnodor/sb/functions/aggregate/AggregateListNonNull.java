/*
 * Collects the non-null argument values into a list that calculate returns as a copy. The engine
 * resets the window with init, calls accumulate once per row and then calls calculate. The resolve
 * method, named on accumulate, makes the result a list of the argument's type.
 */
package com.melnodor.sb.functions.aggregate;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.client.CustomFunctionResolver;
import com.melnodor.sb.operator.AggregateWindow;

import java.util.ArrayList;
import java.util.List;

/** aggregatelistnonnull(e): the list of the non-null values of e, in row order (an empty list when there are none). */
public class AggregateListNonNull extends WindowAggregateOp {

    public static final String NAME = "aggregatelistnonnull";

    public AggregateListNonNull() {
        super(NAME, Window.class);
    }

    public static class Window extends AggregateWindow {
        private static final long serialVersionUID = 1L;
        private final List<Object> values = new ArrayList<Object>();

        /** The result is a list of the argument's type. */
        public static CompleteDataType resolve(CompleteDataType element) {
            return CompleteDataType.forList(element);
        }

        @Override
        public void init() {
            values.clear();
        }

        @CustomFunctionResolver("resolve")
        public void accumulate(Object v) {
            // Dropping nulls here is the only difference from aggregatelist: a window that saw
            // only nulls yields an empty list, not null.
            if (v == null)
                return;
            values.add(v);
        }

        public List<Object> calculate() {
            // Returns a copy, so a list already handed out does not change when the window changes
            // later.
            return new ArrayList<Object>(values);
        }
    }
}
