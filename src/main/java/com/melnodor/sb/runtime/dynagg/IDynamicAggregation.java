package com.melnodor.sb.runtime.dynagg;

import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CValue;

/**
 * An aggregate that can be kept up to date incrementally in a dynamic (query-table) aggregation:
 * it is described by expressions over its state (written in the expression language, with
 * _state, _arg, _arg1, ...) for adding a value, removing one, computing the result, making the
 * state of one value and merging two states.
 */
public interface IDynamicAggregation {
    /** The number of values an overflowing aggregate keeps before it must be recomputed. */
    int DEFAULT_CACHE_SIZE = 64;

    /** @return the state of an empty aggregate */
    CValue getInitialState();

    /** @return the expression computing the new state when a value is added */
    String getIncrExpr();

    /** @return the expression computing the new state when a value is removed */
    String getDecrExpr();

    /** @return the expression computing the result from the state */
    String getResultExpr();

    /** @return the expression computing the state of a single value */
    String getAggStateExpr();

    /** @return the expression merging two states (_state1, _state2) */
    String getMergeExpr();

    /** @return the aggregate expression itself */
    AggregateExpr getExpr();
}
