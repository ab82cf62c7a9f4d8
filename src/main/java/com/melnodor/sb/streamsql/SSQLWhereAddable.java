package com.melnodor.sb.streamsql;

import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.util.Location;

/**
 * An expression that can send its result to further streams under further conditions:
 * {@code ... INTO a WHERE p INTO b}.
 */
public interface SSQLWhereAddable {

    /** The context the extra conditions are bound in. */
    ExprContext getWhereContext();

    /** Also sends the tuples for which {@code where} holds to {@code stream}. */
    void addWhereInto(Location location, CExpr where, Stream stream) throws SSQLException;
}
