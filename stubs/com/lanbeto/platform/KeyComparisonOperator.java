// Stand-in for the node runtime: the in-process, single-node replacement of the native platform API.
package com.lanbeto.platform;

/** Comparison of a key field with a value in a range query. */
public enum KeyComparisonOperator {
    EQ, GT, GTE, LT, LTE;

    boolean accepts(int cmp) {
        switch (this) {
        case EQ: return cmp == 0;
        case GT: return cmp > 0;
        case GTE: return cmp >= 0;
        case LT: return cmp < 0;
        default: return cmp <= 0;
        }
    }
}
