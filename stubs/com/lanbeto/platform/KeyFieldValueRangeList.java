// Stand-in for the node runtime: the in-process, single-node replacement of the native platform API.
package com.lanbeto.platform;

import java.util.ArrayList;
import java.util.List;

/** Field comparisons of a range query over an ordered key. */
public class KeyFieldValueRangeList {
    static final class Term {
        final String field;
        final Object value;
        final KeyComparisonOperator op;

        Term(String field, Object value, KeyComparisonOperator op) {
            this.field = field;
            this.value = value;
            this.op = op;
        }

        @Override
        public String toString() {
            return field + " " + op + " " + value;
        }
    }

    final List<Term> m_terms = new ArrayList<>();

    public void add(String fieldName, Object value, KeyComparisonOperator op) {
        m_terms.add(new Term(fieldName, value, op));
    }

    @Override
    public String toString() {
        return m_terms.toString();
    }
}
