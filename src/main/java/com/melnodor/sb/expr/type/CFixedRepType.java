/*
 * Base for types whose values are held in component fields and whose comparison and hashing go to
 * static methods on a helper class that each subclass names through getUtilClass. Both generated
 * calls are final, so every subclass shares them and supplies only the helper class. Clearing a
 * value without initializing reuses the ordinary setNull path.
 */
package com.melnodor.sb.expr.type;

import com.melnodor.sb.DataType;
import com.melnodor.sb.codegen.cg.IStmtContainer;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.StaticMethodCall;
import com.melnodor.sb.expr.CLValue;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.util.Util;

public abstract class CFixedRepType extends CType {

	public CFixedRepType(Class valueClass, DataType dataType, Class[] classes) {
		super(valueClass, dataType, classes);
	}

	/**
	 * Returns the implementation class associated with
	 * this fixed representation class.
	 */
	public abstract Class<?> getUtilClass();

	/*------------------------------------------------------------------------*\
	|* CType overrides
	\*------------------------------------------------------------------------*/
	@Override
	public final Expr compareToExpr(CValue lft, CValue rgt, GenerationContext genCtxt) {
		// The left value's component references come before the right's, so two-component values
		// produce a call shaped like compareTo(l0, l1, r0, r1).
		return new StaticMethodCall(
				getUtilClass(), "compareTo",
				Util.concat(lft.componentRefs(), rgt.componentRefs()));
	}

	@Override
	public final Expr hashExpr(IStmtContainer block, CValue value) {
		return new StaticMethodCall(getUtilClass(), "hashCode", value.componentRefs());
	}

	@Override
	public void setNullWithoutInitializing(IStmtContainer block, CLValue value) {
		// Defers to setNull, so subclasses need to override only that method.
		setNull(block, value);
	}
}
