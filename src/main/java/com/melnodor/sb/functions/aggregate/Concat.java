/*
 * Concatenates the non-null string arguments in row order. The builder exists only after the first
 * non-null string, and that is how calculate tells "no strings" (null) from strings that were all
 * empty.
 */
package com.melnodor.sb.functions.aggregate;

import com.melnodor.sb.operator.AggregateWindow;

/** The aggregate concat(s): the non-null strings s, concatenated in row order; null when there are none. */
public class Concat extends WindowAggregateOp {

    public static final String NAME = "concat";

    public Concat() {
        super(NAME, Window.class);
    }

    public static class Window extends AggregateWindow {
        private static final long serialVersionUID = 1L;
        /**
         * Stays null until a non-null string arrives: a window whose only strings are "" returns
         * "", not null.
         */
        private StringBuilder text;

        @Override
        public void init() {
            text = null;
        }

        public void accumulate(String s) {
            if (s == null)
                return;
            if (text == null)
                text = new StringBuilder();
            text.append(s);
        }

        public String calculate() {
            return text == null ? null : text.toString();
        }
    }
}
