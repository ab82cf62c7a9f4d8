package com.melnodor.sb.operators;

import com.melnodor.sb.expr.ParseDescriptor;
import com.melnodor.sb.util.Msg;

/**
 * A descriptor to use for parsing aggregate expressions.
 */
public class AggregateParseDescriptor extends ParseDescriptor {
	/**
	 * The label names the aggregate as belonging to what, for use in parse messages.
	 */
	public AggregateParseDescriptor(String what) {
		super(Msg.format("aggregate expression for {0}", what));
	}
}
