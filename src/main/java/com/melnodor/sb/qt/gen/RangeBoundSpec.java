/*
 * Holds one range bound as given at construction: the bound expression, the operator, the field it
 * constrains, and the location copied from the supplied item.
 */
package com.melnodor.sb.qt.gen;

import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;

public class RangeBoundSpec implements LocatedItem {

	private final Location location;
	
	private final CExpr bound;
	
	private final RangeBoundOp op;
	
	private final String field;
	
	public RangeBoundSpec(LocatedItem loc, CExpr bound, RangeBoundOp op, String field) {
		this.location = loc.getLocation();
		this.bound = bound;
		this.op = op;
		this.field = field;
	}
	
	@Override
	public String toString() {
		// Renders as bound, operator and field joined by hyphens.
		return Msg.format("{0}-{1}-{2}", getBound(), getOp(), getField());
	}
	
	public CExpr getBound() {
		return bound;
	}

	public RangeBoundOp getOp() {
		return op;
	}

	public String getField() {
		return field;
	}

	@Override
	public Location getLocation() {
		return location;
	}
	
}
