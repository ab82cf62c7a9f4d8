package com.melnodor.sb.expr;

import com.melnodor.sb.ByteArrayView;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.codegen.cg.IStmtContainer;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.Op;
import com.melnodor.sb.codegen.cg.stmt.StmtSequence;
import com.melnodor.sb.expr.type.CBoolType;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.expr.type.CUtil;
import com.melnodor.sb.runtime.CompilerProperties;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.lang.reflect.ParameterizedType;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/**
 * CValue is the high level representation of one or more internal expressions
 * with this type.
 * 
 * Each CValue has a corresponding CType that defines the behavior of it's
 * sub-expressions or properties.
 */
public abstract class CValue extends CExpr {
	protected CValue(Location loc, CType type) {
		super(loc, type);
	}

	/**
	 * Provides a reference to the ith sub-expression. Note that this should only
	 * be called with i < getDeclCount().
	 */
	public abstract Expr componentRef(int i);

	/**
	 * Returns references to the constituent components of the data type.
	 * Leave this as concrete method so that other types don't have to implement it.
	 */
	public Expr[] componentRefs() {
		// A value with no components gets the shared empty array, not a new one.
		int count;
		if ( (count = getDeclCount()) == 0) {
			return Expr.EMPTY_EXPR_ARRAY;
		}
		Expr ret[] = new Expr[count];
		for (int i = 0; i < count; i++) {
			ret[i] = this.componentRef(i);
		}
		return ret;
	}

	public final Expr nullExpr() {
		return getType().nullExpr(this);
	}

	/*
	 * The beauty of CValue is that all the information is stored in the CExprs
	 * inside.
	 * 
	 * However, for some values, because we don't references to them, we don't
	 * actually want to calculate their guts until we actually need them, in
	 * which case we need to cache their internal expressions. This is a problem
	 * for say a tuple value expression that's going to be used in a projection.
	 * We want to make sure that those expressions are only computed once, not
	 * for each projecttion.
	 */
	@Override
	protected final CValue calculateImpl(GenerationContext genCtxt) {
		// Something like an immediate value!
		return this;
	}

	/*
	 * Literal Generation functions
	 */
	/**
	 * Create a literal integer CValue
	 * 
	 * @param value
	 *            literal value
	 */
	static public CValue literal(int value) {
		return literal(Location.NOWHERE, value);
	}

	static public CValue literal(Location loc, int value) {
		return new CIntValue(loc, value);
	}

	/**
	 * Create a literal double CValue
	 * 
	 * @param value
	 *            literal value
	 */
	static public CValue literal(double value) {
		return literal(Location.NOWHERE, value);
	}

	static public CValue literal(Location loc, double value) {
		return new CDoubleValue(loc, value);
	}

	/**
	 * Create a literal long CValue.
	 * 
	 * @param value
	 *            literal value
	 */
	static public CValue literal(long value) {
		return literal(Location.NOWHERE, value);
	}

	static public CValue literal(Location loc, long value) {
		return new CLongValue(loc, value);
	}

	/**
	 * Create a literal boolean CValue.
	 * 
	 * @param value
	 *            literal value
	 */
	static public CValue literal(boolean value) {
		return literal(Location.NOWHERE, value);
	}

	static public CValue literal(Location loc, boolean value) {
		return new CBoolLiteralValue(loc, value);
	}

	static public CValue literal(Timestamp value) {
		return literal(Location.NOWHERE, value);
	}

	static public CValue literal(Location loc, Timestamp value) {
		return new CTimestampLiteralValue(loc, value);
	}

	static public CValue literal(ByteArrayView view) {
		return new CBlobLiteralValue(Location.NOWHERE, CType.BLOB, view);
	}
	/**
	 * Create a literal string CValue
	 * 
	 * @param value
	 *            literal value
	 */
	static public CValue literal(String value) {
		return literal(Location.NOWHERE, value);
	}

	static public CValue literal(Location loc, String value) {
		return new CStringValue(loc, value);
	}

	static public final EnumSet<DataType> SUPPORTED_LITERALS = EnumSet.of( //
			DataType.BOOL, //
			DataType.DOUBLE, //
			DataType.INT, //
			DataType.LONG, //
			DataType.STRING, //
			DataType.TIMESTAMP);

	/**
	 * A null value always yields the type's null value, whatever the type. Otherwise the value
	 * must be the boxed class matching the data type, or the cast throws ClassCastException. Data
	 * types outside SUPPORTED_LITERALS throw UnsupportedOperationException, including BLOB, which
	 * has its own literal overload.
	 */
	static public CValue literal(Location loc, Object value, CType type) {
		if (value == null) {
			return type.createNullValue();
		}

		switch (type.getDataType()) {
		case BOOL:
			return literal(loc, ((Boolean) value).booleanValue());
		case DOUBLE:
			return literal(loc, ((Double) value).doubleValue());
		case INT:
			return literal(loc, ((Integer) value).intValue());
		case LONG:
			return literal(loc, ((Long) value).longValue());
		case STRING:
			return literal(loc, (String) value);
		case TIMESTAMP:
			return literal(loc, (Timestamp) value);
		default:
			throw new UnsupportedOperationException(MessageFormat.format("No support for {0} literals", type.getDataType().getName()));
		}
	}

	/*
	 * Some good ole evaluate functions
	 */
	/**
	 * Parses and evaluates the expression in the context of the block with no
	 * dependent variables
	 * 
	 * @param genCtxt
	 *            The generation context
	 * @param expr
	 *            The expression to parse
	 * @param ctxt
	 *            The context
	 * @return the resulting CValue representing the temporary
	 */
	public static CValue eval(GenerationContext genCtxt, String expr, ExprContext ctxt) {
		// A parse failure is rethrown unchecked, wrapping the ExprException.
		try {
			return ctxt.parse(expr, (String) null).calculate(genCtxt);
		} catch (ExprException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Parses and evaluates the expression in the context of the block
	 * 
	 * @param blk
	 *            The statement block
	 * @param expr
	 *            The expression to parse
	 * @param ctxt
	 *            The context
	 * @return the resulting CValue representing the temporary
	 */
	@Deprecated
	public static CValue eval(IStmtContainer blk, String expr, ExprContext ctxt) {
		return eval(new GenerationContext(blk, null), expr, ctxt);
	}

	/**
	 * Parses and evaluates the expression in the context of the block. A
	 * shortcut to build a CExpr from java.
	 * 
	 * The values are bound to variables named "a0", "a1", ... and the
	 * expression template refers to them through the placeholders {0}, {1}, ...
	 * 
	 * @param genCtxt
	 *            The generation context
	 * @param expr
	 *            The expression template, using placeholders referencing
	 *            the values
	 * @param values
	 *            The values bound to the placeholders
	 * @return the resulting CValue
	 */

	public static CValue eval(GenerationContext genCtxt, String expr, CValue... values) {
		// Each value is bound to a new context as a0, a1, and so on, and the placeholders are
		// replaced by those names. For example, eval(ctx, "{0} + {1}", x, y) parses "a0 + a1" with
		// a0 bound to x and a1 bound to y. Only these variables are visible to the expression.
		int valCnt = values.length;
		String names[] = new String[valCnt];
		ExprContext ctxt = new ExprContext(new TypecheckEnv());
		for (int i = 0; i < valCnt; i++) {
			ctxt.addVariable(names[i] = "a" + Integer.toString(i), values[i]);
		}

		return eval(genCtxt, Msg.format(expr, (Object[]) names), ctxt);

	}

	/*
	 * Some useful constants
	 */
	static public CValue nullValue(CType type) {
		return type.createNullValue();
	}

	static public CValue nullValue(Schema.Field type) {
		return CUtil.toCType(type).createNullValue();
	}

	static public CValue simple(CType type, Expr expr) {
		return simple(Location.NOWHERE, type, expr);
	}

	static public CValue simple(Location loc, CType type, Expr expr) {
		// Boolean types get CBoolValue. Every other type gets CSimpleValue.
		if (type instanceof CBoolType) {
			return new CBoolValue(loc, expr);
		} else {
			return new CSimpleValue(loc, type, expr);
		}
	}

	/**
	 * One shared instance, not a new null value per use.
	 */
	static public final CValue NULL = new CNullValue(Location.NOWHERE);

	static public CValue createNullValue(CType toType) {
		return toType.createNullValue();
	}

	/*
	 * Some context dependent functions
	 */
	public Expr hashExpr(IStmtContainer block) {
		return getType().hashExpr(block, this);
	}

	public Expr hashExprFlat(IStmtContainer outerBlock, IStmtContainer block, Expr parentNotNullExpr) {
		// Valid only when refactoring is enabled. The check runs only with assertions on.
		assert CompilerProperties.getInstance().CODEGEN.ALLOW_REFACTORING : block;
		return getType().hashExprFlat(outerBlock, block, this, parentNotNullExpr);
	}

	public Expr equalsExpr(CValue other, GenerationContext genCtxt) {
		return this.getType().equalsExpr(this, other, genCtxt);
	}

	public Expr compareToExpr(CValue other, GenerationContext genCtxt) {
		return this.getType().compareToExpr(this, other, genCtxt);
	}

	public Expr compareToExprWithReturn(CValue other, GenerationContext genCtxt) {
		return this.getType().compareToExprWithReturn(this, other, genCtxt);
	}

	/** Creates the Java String comparable expression. */
	public Expr stringExpr(GenerationContext genCtxt) {
		return getType().stringExpr(this, genCtxt);
	}

	/*
	 * Some Helper functions
	 */

	public static Expr[] toNormalizedSimpleExpressions(IStmtContainer block, CValue[] values) {
		return toNormalizedSimpleExpressions(block, Util.iter(values));
	}

	/**
	 * Each value is normalized before its components are read. All components are then flattened
	 * in order, so values with 2 and 3 decls give 5 expressions. Empty input gives an empty array.
	 */
	public static Expr[] toNormalizedSimpleExpressions(IStmtContainer block, Iterable<CValue> values) {
		List<Expr> ret = new ArrayList<Expr>();

		for (CValue value : values) {
			value = value.normalize(block);
			int declCount = value.getDeclCount();
			for (int j = 0; j < declCount; j++) {
				ret.add(value.componentRef(j));
			}
		}
		return ret.toArray(new Expr[ret.size()]);
	}

	/*
	 * Helpers from CTypes
	 */

	/**
	 * Naively convert this value to boolean by simply calling "asBool(false)"
	 * (i.e. no reasonable for null).
	 */
	public Expr asPrimitiveBool() {
		return asBool(false);
	}

	/**
	 * Return this value as a boolean expression, substituting the provided
	 * boolean value if it is null. Throws an exception if this value is not a
	 * boolean value.
	 */
	public Expr asBool(boolean valueIfNull) {
		// The type must equal CType.BOOL exactly. Any other type throws IllegalArgumentException.
		if (!getType().equals(CType.BOOL)) {
			throw new IllegalArgumentException(Msg.format("Expression does not return a boolean value. Returns {0}.", getType()));
		}

		Expr isTrue = toExternalExpression(null);
		// With valueIfNull true, a null value counts as true through "isNull OR isTrue". With
		// false, the raw expression is returned and no null test is added.
		if (valueIfNull) {
			Expr isNull = nullExpr();
			return Op.OR(isNull, isTrue);
		} else {
			return isTrue;
		}
	}

	/**
	 * Callers should check this before calling collectExternalExpressions, which throws unless a
	 * subclass overrides both.
	 */
	public boolean collectExternalExpressionsImplemented() {
		return false;
	}

	public Expr[] collectExternalExpressions(Expr targetedObj) {
		throw new UnsupportedOperationException("not implemented");
	}

	/**
	 * Provides a java object expression for this value, delegating to its type.
	 */
	public Expr toExternalExpressionFlat(StmtSequence decls, GenerationContext genCtxt, Expr cond) {
		return getType().toExternalExpressionFlat(decls, this, genCtxt, cond);
	}

	public Expr toExternalExpression(GenerationContext genCtxt) {
		return getType().toExternalExpression(this, genCtxt, RuntimeException.class);
	}

	public Expr toExternalExpression(GenerationContext genCtxt, Class<?> targetType) {
		return getType().toExternalExpression(this, genCtxt, RuntimeException.class, targetType);
	}

	public Expr toExternalExpression(GenerationContext genCtxt, ParameterizedType targetType) {
		return getType().toExternalExpression(this, genCtxt, RuntimeException.class, targetType);
	}

	public Expr toExternalListElement(GenerationContext genCtxt, Class<? extends Throwable> promoteExceptionsTo, Class<?> targetType) {
		return getType().toJavaObject(this, genCtxt, promoteExceptionsTo, targetType);
	}

	public Expr toExternalListElement(GenerationContext genCtxt, Class<? extends Throwable> promoteExceptionsTo) {
		return getType().toJavaObject(this, genCtxt, promoteExceptionsTo);
	}

	public Expr toExternalListElementFlat(StmtSequence varDecls, GenerationContext genCtxt, Class<? extends Throwable> promoteExceptionsTo, Expr cond) {
		return getType().toExternalExpressionFlat(varDecls, this, genCtxt, cond);
	}

	@Override
	public CValue copyWithDifferentChildren(List<AggregateExpr> children) {
		// CValue has no children built in. It only has internal expressions,
		// which may be other children.
		assert children.isEmpty();
		// Always returns this, since a CValue has no child expressions to replace.
		return this;
	}

	/*
	 * Normalization support
	 */

	/**
	 * The default behavior for normalize() is to use the the CType's
	 * normalization capabilities. Simple types should not need to refactor
	 * anything. If that's not adequate, it can be overriden.
	 */
	public CValue normalize(IStmtContainer block) {
		// Types that need no normalization return this unchanged.
		if (getType().needsNormalization() ) {
			return getType().normalize(block, this);
		} else {
			return this;
		}
	}

	/**
	 * The base value is never modified, so the count is always 0.
	 */
	public int getModificationCount() {
		return 0;
	}
}
