/*
 * Collects every argument value, nulls included, into a list that calculate returns as a copy. The
 * engine resets the window with init, calls accumulate once per row and then calls calculate. The
 * resolve method, named by the annotation on accumulate, gives the typechecker a result type that
 * is a list of the argument's type.
 */
package com.melnodor.sb.functions.aggregate;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.client.CustomFunctionResolver;
import com.melnodor.sb.operator.AggregateWindow;

import java.util.ArrayList;
import java.util.List;

/** aggregatelist(e): the list of every value of e (nulls included), in row order (an empty list when there are none). */
public class AggregateList extends WindowAggregateOp {

    public static final String NAME = "aggregatelist";

    public AggregateList() {
        super(NAME, Window.class);
    }

    public static class Window extends AggregateWindow {
        private static final long serialVersionUID = 1L;
        /**
         * Keeps the values in arrival order; init empties it rather than replacing it, which is
         * why it can be final.
         */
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
            values.add(v);
        }

        public List<Object> calculate() {
            // Returns a copy, so a list already handed out does not change when later accumulate
            // or init calls change this window.
            return new ArrayList<Object>(values);
        }
    }
}
