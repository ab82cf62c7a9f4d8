/*
 * Joins non-null values as text in row order, using the separator given by the first row. The
 * builder is created on the first non-null value, and the separator goes in before each later
 * value, so it never leads.
 */
package com.melnodor.sb.functions.aggregate;

import com.melnodor.sb.expr.op.COp;
import com.melnodor.sb.operator.AggregateWindow;

/**
 * join(separator, e): the non-null values of e as strings, in row order, separated by
 * separator (the first row's); null when there are none.
 */
public final class Join {

    public static final String NAME = "join";
    public static final COp JoinAggOp = new WindowAggregateOp(NAME, Window.class);

    private Join() {
    }

    public static class Window extends AggregateWindow {
        private static final long serialVersionUID = 1L;
        private StringBuilder text;
        /**
         * Taken from the first accumulate call and kept for the whole window; a null separator
         * becomes "".
         */
        private String separator;

        @Override
        public void init() {
            text = null;
            separator = null;
        }

        public void accumulate(String sep, Object v) {
            // Set even when v is null, so a first row with a null value still fixes the separator.
            if (separator == null)
                separator = sep == null ? "" : sep;
            if (v == null)
                return;
            // Example with separator ",": rows a, null, b build "a" and then "a,b".
            if (text == null)
                text = new StringBuilder();
            else
                text.append(separator);
            text.append(v);
        }

        public String calculate() {
            return text == null ? null : text.toString();
        }
    }
}
