package com.melnodor.sb.expr;

import antlr.ANTLRException;
import antlr.ASTFactory;
import antlr.CommonAST;
import antlr.LLkParser;
import antlr.NoViableAltException;
import antlr.Parser;
import antlr.RecognitionException;
import antlr.TokenStreamException;
import antlr.TokenStreamRecognitionException;
import antlr.TreeParser;
import antlr.collections.AST;

import com.melnodor.sb.ApplicationValidationException;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.SchemaUtil;
import com.melnodor.sb.SemanticValidationException;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.StreamBaseIllegalArgumentException;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.IStmtContainer;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.control.If;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.FormatExpr;
import com.melnodor.sb.codegen.cg.expr.StaticMethodCall;
import com.melnodor.sb.expr.gen.ExprLexer;
import com.melnodor.sb.expr.gen.ExprParser;
import com.melnodor.sb.expr.gen.ExprWalker;
import com.melnodor.sb.expr.op.CLogicalOp;
import com.melnodor.sb.expr.type.CNullType;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.expr.type.CUtil;
import com.melnodor.sb.runtime.TimestampOps;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.streamsql.SSQLException;
import com.melnodor.sb.streamsql.SSQLUtil;
import com.melnodor.sb.streamsql.gen.StreamSQLLexer;
import com.melnodor.sb.streamsql.gen.StreamSQLParser;
import com.melnodor.sb.streamsql.gen.StreamSQLWalker;
import com.melnodor.sb.util.LocUtil;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Path;
import com.melnodor.sb.util.TextLocation;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.util.XmlLocation;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ExprUtil {
	/**
	 * Denotes how an expression in a projection is represented in a manner that
	 * is easy for packing-style operators to interpret.
	 *
	 */
	public static enum ProjectionType {
		/**
		 * This is an aggregate function call or aggregate expression (an
		 * expression where one or more aggregate function call is coerced)
		 */
		AGGREGATE,
		/**
		 * This is a simple calculation that contains no aggregate expression
		 */
		SIMPLE_CALCULATED,
		/**
		 * Same as SIMPLE_FIELD_REFS, but one or more field was given an
		 * explicit alias
		 */
		SIMPLE_FIELD_ALIAS,
		/**
		 * The expression is a simple field reference, or a star, and doesn't
		 * renaming any fields
		 */
		SIMPLE_FIELD_REFS;
	}

	/**
	 * List of literals as defined in the ANTLR grammar.
	 * <tt>ExprParser._tokenNames</tt> contains an entry for each token
	 * defined in the grammar. String literals usually appear as:
	 * <pre>
	 * &quot;null&quot;
	 * </pre>
	 * That is, they are quoted with an escaped double-quote. This
	 * list contains each such entry, without the quotes.
	 */
	private static final List<String> literals = new ArrayList<String>();
	static {
	    // Only token names wrapped in double quotes are kept, with the quotes removed: the entry
	    // "null", written with its quotes, is stored as null.
	    for (final String token : ExprParser._tokenNames) {
	        if (token.startsWith("\"") && token.endsWith("\"")) {
	            literals.add(token.substring(1, token.length() - 1));
	        }
	    }
	}

	//
	// Parsing
	//
	private static ThreadLocal<Map<String, ExprParser>> parserCache = new ThreadLocal<Map<String, ExprParser>> () {
		@Override
		protected synchronized Map<String, ExprParser> initialValue() {
			// Each thread gets its own map, so a cached ANTLR parser and its AST are never shared
			// between threads.
			return new HashMap<String, ExprParser>();
		}
	};

	// Parsers built by parseExprList hold an expression-list tree, so they are kept apart from
	// the single-expression parsers above.
	private static ThreadLocal<Map<String, ExprParser>> listParserCache = new ThreadLocal<Map<String, ExprParser>> () {
		@Override
		protected synchronized Map<String, ExprParser> initialValue() {
			return new HashMap<String, ExprParser>();
		}
	};

	/**
	 * Makes a simple ExprContext (an instance of AggregateContext for <code>isAgg</code> is true) populated with a single
	 * TupleHandle, representing the stream, or table in which the tuples that will
	 * be represented as input will be represented.
	 *
	 * @param scm The schema of the tuples to prepare
	 * @param isAgg True to generate an instance of AggregateContext
	 * @return The newly allocated, populated context.
	 */
	public static ExprContext prepareContext(Schema scm, boolean isAgg) {
		ExprContext ctxt = isAgg ? new AggregateContext(TypecheckEnv.getStaticBuiltinTypecheckEnv())
		                         : new ExprContext(TypecheckEnv.getStaticBuiltinTypecheckEnv());
		// The handle name is derived from the schema's text, and the tuple is registered under the
		// name "row".
		TupleHandle physicalArgsTH  = new TupleHandle("hdl" + scm.toHumanString());
		TupleItem physicalArgsTupleItem = TupleItemFactory.create(physicalArgsTH, scm);
		ctxt.addFieldReferences("row", physicalArgsTupleItem);
		return ctxt;
	}

	/**
	 * For the given SBExpr, that was an individual item in a projection list, it
	 * will return the ProjectionType of the given expression.
	 * @param sbe SBExpr to be interrogated for its ProjectionType
	 * @param bound PostBoundExpr being used for current context (if available, or null)
	 * @param scm The schema of the target of the projection.
	 * @param ctxt If a one element array and ctxt[0] is NULL, a new
	 *             AggregateContext will be created and populated using
	 *             Schema scm, returning it in ctxt[0].  On subsequent calls, on
	 *             the same array with the same Schema, <code>ctxt[0]</code>
	 *             will naturally reflect the type(s) of the prior call(s))
	 * @param groupBy Group-by expressions whose values are marked constant in a newly created context, or null
	 * @return The ProjectionType of the expression
	 * @throws ExprException if binding the expression fails
	 */
	private static ProjectionType handleExpr(SBExpr sbe, AggregateExpr bound, Schema scm, ExprContext[] ctxt, List<SBExpr> groupBy) throws ExprException
	{
		if (sbe instanceof UnboundAs) {
			AsTarget target = ((UnboundAs)sbe).getTarget();
			ProjectionType ret;
			SBExpr child;
			assert sbe.getChildCount() == 1 : "expected 1 child got " + sbe.getChildCount();
			// Nested aliases such as (x as a) as b are skipped down to the innermost expression,
			// and that expression is what gets classified.
			for (child = sbe.getChild(0);
					child instanceof UnboundAs;
					child = child.getChild(0))
				// Loop
				;
			ret = handleExpr(child, null, scm, ctxt, groupBy);

			// If it was a simple field reference (aka t.y=t.x), then it becomes a
			// field alias.
			if (ret == ProjectionType.SIMPLE_FIELD_REFS &&         //Nested as or complicated
					!target.getLeafName().getString().equals(child.getNameString())) //rename to same thing
			{
				// Only a plain field reference given a different leaf name counts as an alias, so
				// "x as x" stays SIMPLE_FIELD_REFS.
				return ProjectionType.SIMPLE_FIELD_ALIAS;
			}
			return ret;
		}
		else if (sbe instanceof UnboundFieldReference) {
			return ProjectionType.SIMPLE_FIELD_REFS;
		} else if (sbe instanceof UnboundMemberReference) {
			return ProjectionType.SIMPLE_FIELD_ALIAS;
		} else {
			if (bound == null) {
				if (sbe.isBound()) {
					bound = (AggregateExpr) sbe;
				} else {
					// The aggregate context is built once, on the first expression that needs
					// binding, and is reused through ctxt[0] for the rest of the projection.
					// Group-by expressions are bound and marked constant only at that moment.
					if (ctxt[0] == null) {
						ctxt[0] = (AggregateContext)prepareContext(scm, true);
						if ((groupBy != null) && !groupBy.isEmpty()) {
							AggregateExpr[] boundExpr = bindExprs(groupBy, ctxt[0], false);
							ExprUtil.markExprsConstant(boundExpr, (AggregateContext)ctxt[0]);
						}
					}
					bound = sbe.bindSingle(ctxt[0]);
				}
			}

			// The aggregate test comes first, so an aliased or wrapped aggregate is still reported
			// as AGGREGATE.
			if (AggregateContext.hasAnyAggregateExpr(bound)) {
				return ProjectionType.AGGREGATE;
			} else if (bound instanceof TargetedSimpleExpr) {
				return ProjectionType.SIMPLE_FIELD_ALIAS;
			} else if (bound.getUnwrappedVersion() instanceof TupleFieldRef) {
				return ProjectionType.SIMPLE_FIELD_REFS;
			}

			return ProjectionType.SIMPLE_CALCULATED;
		}
	}

	/**
	 * For a given SBExpr projection list, it will return a
	 * ProjectionType (defined within this class, not Projection). This
	 * can then be used to infer the type of Projection a Projection Query operator
	 * is.
	 *
	 * @param projection Projection to be parsed and interrogated
	 * @param tableSchema Schema of the target of the Projection
	 * @param groupBy The Expression List to insert into. Null if all records go to
	 *                  the aggregate.
	 * @return The enum ProjectionType.
	 * @throws ExprException if parsing or binding fails
	 */
	public static ProjectionType getProjectionType(String projection, Schema tableSchema, String groupBy)
			throws EvalException, ExprException, RecognitionException, TokenStreamException
	{
		// A null groupBy string parses to null, which means there are no group-by constants.
		return getProjectionType(parseExprList(projection), tableSchema, parseExprList(groupBy));
	}

	public static ProjectionType getExprType(SBExpr sbe, AggregateExpr bound, Schema scm, ExprContext[] ctx) throws ExprException
	{
		return handleExpr(sbe, bound, scm, ctx, null);
	}

	public static ProjectionType getProjectionType(List<SBExpr> parsedProj, Schema tableSchema, List<SBExpr> groupBy)
			throws EvalException, ExprException, RecognitionException, TokenStreamException
	{
		boolean hasCalcExprs=false, hasAlias = false;
		ProjectionType ret;
		ExprContext[] ctxt = new ExprContext[1];
		// A star reached before any aggregate returns SIMPLE_FIELD_REFS at once, and the first
		// AGGREGATE also returns at once. Otherwise SIMPLE_CALCULATED beats SIMPLE_FIELD_ALIAS,
		// which beats SIMPLE_FIELD_REFS. An empty list yields SIMPLE_FIELD_REFS. The one-element
		// array carries the lazily created context from one iteration to the next.
		for (SBExpr sbe : parsedProj) {
			if (sbe.isStarExpr()) {
				return ProjectionType.SIMPLE_FIELD_REFS;
			}
			ret = handleExpr(sbe, null, tableSchema, ctxt, groupBy);
			switch(ret) {
			case AGGREGATE:
				return ret;  //Winner
			case SIMPLE_CALCULATED:
				hasCalcExprs = true;
				break;
			case SIMPLE_FIELD_ALIAS:
				hasAlias = true;
				break;
			default:
			}
		}
		if (hasCalcExprs) {
			return ProjectionType.SIMPLE_CALCULATED;
		}
		if (hasAlias) {
			return ProjectionType.SIMPLE_FIELD_ALIAS;
		}
		return ProjectionType.SIMPLE_FIELD_REFS;
	}

	/**
	 * in the groupBy context the expression is the groupby value that will be valid for any expression with the same/similar fieldref.
	 * so if you have a.x accross all "a" tuples, then a.xAlias will also be the same so make a.x as constant and alias as constant.
	 * @param groupBy The bound group-by expressions, or null
	 * @param ctx The context in which the variables are marked constant
	 * @throws ExprException
	 */
	public static void markExprsConstant(AggregateExpr[] groupBy, AggregateContext ctx) throws ExprException {
		if (groupBy == null)
			return;
		// A group-by field reference has one value per group, so it is marked constant. If it
		// carries a different alias (a.x as y), the aliased expression is also registered and
		// marked constant, so references to y count as constant too. A group-by expression that is
		// not a field reference is marked constant as a whole.
		for (AggregateExpr expr : groupBy) {
			TupleFieldRef ref = expr.getInnerFieldReference();
			if (ref != null) {
				ctx.markVariableConstant(ref);
				String refName   = ref.getNameString();
				String aliasName = expr.getNameString();
				if ((aliasName != null) && !aliasName.equals(refName)) {
					ExprUtil.markConstant((CExpr)expr, ctx);
				}
			} else {
				markConstant(expr, ctx);
			}
		}
	}

	public static void markConstant(AggregateExpr e, AggregateContext ac) throws ExprException {
		// The unwrapped expression is marked constant. When the expression is named, the name is
		// also added as a variable bound to that expression, and that variable is marked constant.
		ac.markVariableConstant((CExpr)e.getUnwrappedVersion());
		LocatedString name = e.getName();
		if (name != null) {
			ac.addVariable(name.getString(), (CExpr) e.getUnwrappedVersion());
			ac.markVariableConstant(ac.getVariable(name));
		}
	}

	public static List<String> toListOfStrings(Collection<SBExpr> exprs) {
		if (exprs == null)
			return null;
		List<String> ret = new ArrayList<String>(exprs.size());
		for (SBExpr e : exprs) {
			ret.add(e.getStringRep());
		}
		return ret;
	}

	public static String toString(SBExpr expr) {
		return expr == null ? null : expr.getStringRep();
	}


	static public String toString(SBExpr ... exprs) {
		// Null or an empty array returns null.
		if (exprs == null || exprs.length == 0)
			return null;
		StringBuilder bd = new StringBuilder(exprs[0].getStringRep());
		for (int i=1;i<exprs.length;i++) {
			bd.append(", ").append(exprs[i].getStringRep());
		}
		return bd.toString();
	}

	/**
	 * convert a list of strings into a comma seperated string.
	 * @param str The strings to join
	 * @return The joined string, empty if there are no strings
	 */
	static public String toString(Iterable<String> str) {
		// An empty iterable gives "", whereas the Collection overload returns null.
		StringBuilder ret = new StringBuilder();
		Iterator<String> iter = str.iterator();
		if (iter.hasNext())
			ret.append(iter.next());
		while (iter.hasNext()) {
			ret.append(", ").append(iter.next());
		}
		return ret.toString();
	}
	/**
	 * convert a list of SBExpr expressions into a comma seperated string.
	 * @param exprs The expressions to join
	 * @return The joined string, or null if there are no expressions
	 */
	static public String toString(Collection<SBExpr> exprs) {
		// Null or empty input returns null, not "".
		if (exprs == null || exprs.isEmpty())
			return null;
		Iterator<SBExpr> iter = exprs.iterator();
		StringBuilder bd = new StringBuilder(iter.next().getStringRep());
		while (iter.hasNext()) {
			bd.append(", ").append(iter.next().getStringRep());
		}
		return bd.toString();
	}

	/**
	 * Parses an expression and returns the expression parser for
	 * the string.
	 *
	 * @param exprString  An expression string.
	 * @return The parser for the expression string.
	 */
	public static com.melnodor.sb.expr.gen.ExprParser getParser(String exprString) throws RecognitionException, TokenStreamException {
		// Parsers are cached per thread, keyed by the exact expression text, and later calls read
		// the AST back from the cached parser. So a given string is lexed and parsed only once per
		// thread. Nothing in this class removes entries.
		ExprParser parser = parserCache.get().get(exprString);
		if (parser == null) {
			// Parse the input expression using the ANTLR-generated parser
			ExprLexer  lexer   = new ExprLexer(new StringReader(exprString));
			parser  = new ExprParser(lexer);
			// useLineAST is installed before expr() runs, so every AST node built during the parse
			// is a LineAST carrying the parser's filename.
			useLineAST(parser);
			parser.expr();
			parserCache.get().put(exprString, parser);
		}
		return parser;
	}


	/**
	 * Take an expression that has not been bound to a context yet, and
	 * parse it (aka take the string, and make a list of strongly typed items.
	 *
	 * @param projectionStr The expression to be parsed
	 * @return list of unbound expressions
	 */
	public static List<SBExpr> parseExprList(String projectionStr) throws RecognitionException, TokenStreamException, ExprException {
		// A null string returns null rather than an empty list; getProjectionType passes that on
		// as "no group-by".
		if (projectionStr == null)
			return null;
		ExprParser parser = listParserCache.get().get(projectionStr);
		if (parser == null) {
			parser = new ExprParser(new ExprLexer(new StringReader(projectionStr)));
			parser.expr_list();
			listParserCache.get().put(projectionStr, parser);
		}

		// The walk is repeated on every call; only the parse is cached.
		return new ExprWalker().expr_list(parser.getAST(), Location.NOWHERE);
	}


	/**
	 * This takes a projection string, and a context, to both parse
	 * and bind the array of expressions (e.g., chars to strings, and
	 * strings to functions).
	 *
	 * @param str The expression to be parsed
	 * @param ctxt The context from which names within the expression will be
	 *             drawn upon for binding.
	 * @return list of bound expressions
	 */
	public static AggregateExpr[] parseAndBindProjection(String str, ExprContext ctxt, boolean isAgg) throws EvalException {
		try {
			// Every failure, including the one from a null str (parseExprList returns null), is
			// reported as an EvalException that names the projection text.
			return bindExprs(parseExprList(str), ctxt, isAgg);
		} catch (Exception e) {
			throw new EvalException(Msg.format("Error parsing projection string \"{0}\", caused by {1}", str, e.toString()), e);
		}
	}

	public static AggregateExpr[] bindExprs(List<SBExpr> parsedProj, ExprContext ctxt, boolean isAgg) throws ExprException {
		AggregateExpr[] ret = new AggregateExpr[parsedProj.size()];
		// With isAgg set, ctxt must be an AggregateContext or this cast fails. Each bound
		// expression must then be an aggregate expression, and the first one that is not aborts
		// with its index. An empty list gives an empty array.
		AggregateContext aggCtxt = isAgg ? (AggregateContext)ctxt : null;
		int i=0;
		for (SBExpr expr : parsedProj) {
			ret[i] = expr.bindSingle(ctxt);
			if (isAgg && !aggCtxt.isAggregateExpr(ret[i])) {
				throw new ExprException(Location.NOWHERE,Msg.format("Expression \"{0}\" at index {1} in the projection is not a proper aggregate expression", expr, i));
			}
			++i;
		}
		return ret;
	}

	public static GenerationContext genHandleNullCase(GenerationContext genCtxt, Expr nullExpr, CLValue result) {
		// The else block is pushed as the new generation context.
		return genCtxt.push(genHandleNullCase((IStmtContainer) genCtxt, nullExpr, result));
	}

	public static IStmtContainer genHandleNullCase(IStmtContainer genCtxt, Expr nullExpr, CLValue result) {
		// The result is set to null in the branch where nullExpr holds. Generation continues in
		// the returned else block, so code added afterwards runs only for non-null inputs.
		If nullCheck = new If().addTo(genCtxt);
		result.setNull(nullCheck.addCondition(nullExpr));

		// Continue code generation in else block
		return nullCheck.getElseBlock();
	}

	/**
	 * Make a Java String expression using a format string, and a list of arguments.
	 *
	 * @param block Routine in which to assemble code.  This argument may be null if all arguments
	 *              are already raw Java expressions (e.g., will not generate computations)
	 * @param format Format string (hcharacters '{' and '}' must be escaped)
	 * @param args Argument list, all optional, and can be Java or schema expression trees.
	 * @return The Java expression which calculates the formated string.
	 */
	public static Expr msgFormat(IStmtContainer block, String format, Object ... args) {
		GenerationContext genCtxt = new GenerationContext(block, null);
		Expr formatArgs[] = new Expr[args.length];
		for (int i=0; i<args.length; i++) {
			Object arg = args[i];
			Expr stringArg;

			// Expr is tested before CExpr and CValue. A null argument fails every instanceof test
			// and becomes the Java null literal. Any other object becomes a string literal of its
			// toString at generation time.
			if (arg instanceof Expr) {
				stringArg = new StaticMethodCall(Type.STRING, "valueOf", (Expr)arg);
			} else
				if (arg instanceof CExpr) {
					// CExpr and CValue arguments generate code into block through genCtxt.
					stringArg =  ((CExpr)arg).calculate(genCtxt).stringExpr(genCtxt);
				} else
					if (arg instanceof CValue) {
						stringArg = ((CValue)arg).stringExpr(genCtxt);
					} else
						if (arg instanceof Object) {
							stringArg = CG.literal(arg.toString());
						} else
							if (arg == null) {
								stringArg = CG.Null;
							} else {
								throw new IllegalArgumentException("Unsupported argument type " + args.getClass().getName());
							}
			formatArgs[i] = stringArg;
		}

		return new FormatExpr(format, formatArgs);
	}

	/**
	 * Creates an instance of {@code Schema} from an array of expressions.
	 *
	 * <p>Expressions without a name get the field name <i>f</i> followed by
	 * their index in the array.</p>
	 *
	 * @param exprs
	 *            A set of non-{@code null} {@code AggregateExpr}s to derive fields from.
	 * @param ignoreNullTypes
	 *            Ignore expressions that report a {@code CNullType}.
	 * @return A {@code Schema} with {@code Field}s corresponding to the given expressions.
	 */
	public static final Schema schemaFor(final AggregateExpr[] exprs,
			final boolean ignoreNullTypes) throws ApplicationValidationException {
		final List<Schema.Field> fields = new ArrayList<Schema.Field>();
		for (int i = 0; i < exprs.length; ++i) {
			final TypedExpr expr = exprs[i];
			if (ignoreNullTypes && CType.NULL.equals(expr.getType())) {
				continue;
			}
			// The default name uses the array index i, which still counts skipped entries, so
			// names can have gaps. If a null-typed expression at index 1 is skipped, unnamed
			// expressions at 0 and 2 become f0 and f2.
			fields.add(expr.getType().toField(
					expr.getName() == null ? LocatedString.wrap("f" + i) :
						Util.forceValidIdentifier(expr.getName())));
		}
		try {
			return new Schema(null, fields);
		} catch (final StreamBaseIllegalArgumentException e) {
			throw new ApplicationValidationException(Location.superSet(exprs), e);
		}
	}

	/**
	 * Creates an instance of {@code Schema} from a list of expressions.
	 *
	 * <p>Expressions without a name get the field name <i>f</i> followed by
	 * their index in the list.</p>
	 *
	 * @param exprs
	 *            A set of non-{@code null} {@code AggregateExpr}s to
	 *            derive fields from.
	 * @param ignoreNullTypes
	 *            Ignore expressions that report a {@code CNullType}.
	 * @return A {@code Schema} with {@code Field}s corresponding to the given
	 *         expressions.
	 */
	public static final Schema schemaFor(final List<? extends AggregateExpr> exprs,
			final boolean ignoreNullTypes) throws ApplicationValidationException {
		return schemaFor(exprs.toArray(new AggregateExpr[exprs.size()]), ignoreNullTypes);
	}

	/**
	 * Creates an instance of {@code Schema} from an array of types.
	 *
	 * <p>No guarantee is made about the names of the generated {@code Field}s, other
	 * than they will be generated from an incremented integer (i.e. <i>f0, f1, ...</i>)</p>
	 *
	 * @param types
	 *            A set of non-{@code null} {@code CType}s.
	 * @param ignoreNullTypes
	 *            Ignore types that are {@code CNullType}.
	 * @return A {@code Schema} with {@code Field}s corresponding to the given types.
	 */
	public static final Schema schemaFor(final CType[] types, final boolean ignoreNullTypes)
	throws ApplicationValidationException {
		final List<Schema.Field> fields = new ArrayList<Schema.Field>(types.length);
		// Names use n, which advances only for types that are kept, so they stay contiguous. Types
		// {int, null, string} with ignoreNullTypes set give f0 and f1.
		for (int i = 0, n = 0; i < types.length; ++i) {
			if (ignoreNullTypes && CType.NULL.equals(types[i])) {
				continue;
			}
			fields.add(types[i].toField("f" + n));
			++n;
		}
		return new Schema(null, fields);
	}

	private static String stripTrailingL(final String longRep) {
		final int lastIdx = longRep.length() - 1;
		switch (longRep.charAt(lastIdx)) {
		case 'L':
		case 'l':
			return longRep.substring(0, lastIdx);
		default:
			return longRep;
		}
	}

	/**
	 * Parse a string for use with a CLongValue
	 *
	 * @throws ExprException if there is a problem parsing.  Location of the exception will be stringValue.getLocation()
	 */
	public static long parseLong(final LocatedString stringValue) throws ExprException {
		return parseLong(stringValue.getString(), stringValue.getLocation());
	}

	public static CValue makeIntOrLong(final String stringValue, final Location loc) throws ExprException {
		CValue ret = null;
		try {
			// A value that fits in 32 bits becomes an int literal; anything else is retried as a
			// long, so "3000000000" becomes a long literal. If the long parse also fails, the
			// original int error is rethrown, and its message is the one the caller sees.
			ret = CValue.literal(loc, parseInt(stringValue, loc));
		} catch (ExprException ex) {
			// upgrade to a long if it doesn't fit in an int
			try {
				ret = CValue.literal(loc, parseLong(stringValue, loc));
			} catch (ExprException ex2) {
				//throw the original
				throw ex;
			}
		}
		return ret;
	}

	/**
	 *
	 * @param stringValue The string to be converted, with its location
	 * @return An int literal, or a long literal if the value doesn't fit in an int
	 * @throws ExprException Location will be stringValue.getLocation() in the event of the exception
	 */
	public static CValue makeIntOrLong(final LocatedString stringValue) throws ExprException {
		return makeIntOrLong(stringValue.getString(), stringValue.getLocation());
	}

	public static int parsePositiveInt(final LocatedString stringValue) throws ExprException {
		return parsePositiveInt(stringValue.getString(), stringValue.getLocation());
	}

	public static int parsePositiveInt(final String stringValue, final Location location) throws ExprException {
		final int v = parseInt(stringValue, location);
		// Zero and negative values are rejected with the positive-integer message. Text that does
		// not parse keeps the message from parseInt.
		if (v > 0) {
			return v;
		} else {
			throw new ExprException(location,
					Msg.format(Messages.getString("ExprWalker.InvalidPositiveIntegerException"), stringValue));
		}
	}

	/**
	 * Figure out the base to use for conversions from an expression string.
	 *
	 * Finds the correct base (hex, octal, binary or decimal) by looking for a prefix,
	 * then strips it for use with parseLong or parseInt.
	 *
	 * @param str string to convert to long-like value
	 * @param radix the radix to use(set from the prefix)
	 * @return a substring of str without the radix.
	 */
	private static String findRadix(String str, final int []radix) {
		// Only the prefix picks the base, and a leading '0' keeps its digits and switches to
		// octal. So "017" is 15 and "0" alone is 0. "0x1F" becomes "1F" in base 16 (31) and
		// "0b101" becomes "101" in base 2 (5). A sign is not skipped, so "-0x10" stays base 10 and
		// then fails to parse. An empty string throws StringIndexOutOfBoundsException from charAt,
		// and callers turn that into ExprException.
		if (str.startsWith("0x") || str.startsWith("0X")) {
			str = str.substring(2);
			radix[0] = 16;
		} else
			if (str.startsWith("0b") || str.startsWith("0B")) {
				str = str.substring(2);
				radix[0] = 2;
			} else
				if (str.charAt(0) == '0') {
					radix[0] = 8;
				} //radix[0] and str are initialized for us to work properly
		return str;
	}



	/**
	 * Parse a string into a 32 bit int (accepting 0x,0b and 0 as radix prefixes)
	 * @param stringValue - the string to be converted
	 * @param location - information about where in a p/q file the int originated
	 * @return 32 bit int representation of stringValue
	 * @throws ExprException if the value can't be represented in 32 bits.
	 */
	public static final int parseInt(String stringValue, final Location location) throws ExprException {
		final int []radix = {10};
		try {
			final String adjustedText = findRadix(stringValue, radix);

			// radix[0] is set before parsing, so the error message below reports the base actually
			// tried, for example 16 for "0xZZ".
			return Integer.parseInt(adjustedText, radix[0]);
		} catch (final NumberFormatException e) {
			throw new ExprException(location,
					Msg.format(Messages.getString("ExprWalker.InvalidIntegerWithBaseException"),
							radix[0],
							stringValue));
		} catch (final StringIndexOutOfBoundsException e) {
			throw new ExprException(location,
					Msg.format(Messages.getString("ExprWalker.InvalidIntegerException"), stringValue));
		}
	}

	/**
	 * See parseInt(String, Location) above.
	 *
	 * @throws ExprException if there is a problem parsing.  Location of the exception will be stringValue.getLocation()
	 */
	public static final int parseInt(final LocatedString stringValue) throws ExprException {
		return parseInt(stringValue.getString(), stringValue.getLocation());
	}

	/**
	 * Parse a string into a 64 bit long (accepting 0x,0b and 0 as radix prefixes, and an optional trailing L)
	 * @param stringValue - the string to be converted
	 * @return 64 bit long representation of stringValue
	 */
	public static final long parseLong(final String stringValue, Location location) throws ExprException {
		try {
			final int []radix = {10};
			final String stringValue1=stringValue;
			// The trailing L is removed before the prefix is examined. "0x1FL" becomes "0x1F",
			// then "1F" in base 16, giving 31. An empty string fails inside stripTrailingL and is
			// reported through the StringIndexOutOfBoundsException handler below.
			return Long.parseLong(findRadix(stripTrailingL(stringValue1), radix), radix[0]);
		} catch (final NumberFormatException e) {
			throw new ExprException(location,
					Msg.format(Messages.getString("ExprWalker.InvalidLongException"), stringValue));
		} catch (final StringIndexOutOfBoundsException e) {
			throw new ExprException(location,
					Msg.format(Messages.getString("ExprWalker.InvalidLongException"), stringValue));
		}
	}

	public static final double parseDouble(final String stringValue, final Location location) throws ExprException {
		try {
			return Double.parseDouble(stringValue);
		} catch (final NumberFormatException e) {
			throw new ExprException(location,
					Msg.format(Messages.getString("ExprWalker.InvalidFPException"), stringValue));
		}
	}

	public static final double parseDouble(final LocatedString stringValue) throws ExprException {
		return parseDouble(stringValue.getString(), stringValue.getLocation());
	}

	private ExprUtil() {}

	private static ASTFactory createLineASTFactory(final String filename) {
		final ASTFactory astFactory = new ASTFactory() {
			@Override
			protected AST create(final Class c) {
				// The cast holds because setASTNodeClass(LineAST.class) makes this factory create
				// LineAST nodes. Every node gets the filename captured when the factory was made.
				final AST ast = super.create(c);
				((LineAST)ast).setFilename(filename);
				return ast;
			}
		};

		astFactory.setASTNodeClass(LineAST.class);
		return astFactory;
	}

	public static void useLineAST(final Parser parser) {
		parser.setASTFactory(createLineASTFactory(parser.getFilename()));
	}

	public static void useLineAST(final TreeParser parser, final String filename) {
		parser.setASTFactory(createLineASTFactory(filename));
	}

	public static String quote(final String s) {
		final StringBuilder output = new StringBuilder("\"");

		// Only tab, backspace, CR, LF, form feed, double quote and backslash are escaped; every
		// other character is copied as it is. For example, a"b followed by a tab becomes "a\"b\t"
		// including the outer quotes.
		for (int i = 0; i < s.length(); i++) {
			final char ch = s.charAt(i);
			switch(ch) {
			case '\t':
				output.append("\\t");
				break;
			case '\b':
				output.append("\\b");
				break;
			case '\r':
				output.append("\\r");
				break;
			case '\n':
				output.append("\\n");
				break;
			case '\f':
				output.append("\\f");
				break;
			case '"':
			case '\\':
				output.append('\\').append(ch);
				break;
			default:
				output.append(ch);
			}
		}
		output.append('"');

		return output.toString();
	}

	public static ExprException wrapException(final Exception e,
			final String inWhat,
			final ParseDescriptor desc,
			final String expression) {
		Location loc = extractLocation(e);
		// extractLocation returns null for exception types it does not recognise.
		assert(loc != null);

		if (e instanceof ANTLRException) {
			String message = e.getMessage();
			// ANTLR messages are rewritten into user terms before formatting. A bare "unexpected
			// token: null" becomes "unexpected end of expression", and end-of-file wording is
			// replaced by the localized fragments.
			if (message.equals("unexpected token: null")) {
				message = "unexpected end of expression";
			}
			message = message.replaceAll("found 'null'$", Messages.getString("ExprContext.FoundEmptyStringFragment"));
			message = message.replaceAll(" (EOF|end of file|'<EOF>')", Messages.getString("ExprContext.EndOfExpressionFragment"));
			message = message.replaceAll("expecting end of expression, found (.+)", Messages.getString("ExprContext.IncompleteExpressionFragment"));
			message = Msg.format(Messages.getString("ExprContext.ParseException"),
					Util.quote(expression),
					message);
			if (desc != null) {
				// The ANTLR text position is placed inside the descriptor's location when
				// maybeRefine allows it.
				loc = maybeRefine(desc.getLocation(), loc);
			}
			return new ExprException(loc, message, e);
		} else {
			// Non-ANTLR errors with no descriptor, or with a descriptor that is only the NOWHERE
			// location, are passed through. An ExprException is returned unchanged and anything
			// else is wrapped with the extracted location. Otherwise the message is built from
			// inWhat and desc.
			if (desc == null ||
					(desc.isJustLocation() &&
							desc.getLocation() == Location.NOWHERE)) {
				if (e instanceof ExprException) {
					return (ExprException)e;
				} else {
					return new ExprException(loc, e);
				}
			}
		}
		loc = maybeRefine(desc.getLocation(), loc);
		return new ExprException(loc, Msg.format(inWhat, desc), e);
	}

	/**
	 * Similar to Location.refineLocation, but ignore if we are NOWHERE or XmlLocation/QueryBasedLocation mismatched.
	 * @param general Desired area into which specific should be inserted (must contain text ranges or whole range)
	 * @param specific Target position to insert into general... can be anything
	 * @return The refined location, or specific if no refinement applies
	 */
	private static Location maybeRefine(final Location general, final Location specific) {
		// Refinement applies only when general is an XmlLocation and specific is a TextLocation.
		// In every other case specific is returned unchanged.
		if (general != Location.NOWHERE &&
				general != null &&
				general instanceof XmlLocation &&
				specific instanceof TextLocation) {
			return general.refineLocation((TextLocation)specific);
		} else {
			return specific;
		}
	}

	Location getLocation(final LocatedItem li) {
		if (li == null) {
			return Location.NOWHERE;
		} else {
			return li.getLocation();
		}
	}

	/**
	 * Converts a statically evaluatable string expression into a
	 * timestamp literal.
	 *
	 * @param stringArg The expression holding the string to convert
	 * @return The timestamp literal, or throws an exception if it can't
	 */
	public static AggregateExpr forceTimestampConversion(final AggregateExpr stringArg) throws ExprException {
		if (!stringArg.isStaticallyEvaluatable()) {
			throw new ExprException(stringArg, "Implicit string conversion to timestamp is only guaranteed for string literals");
		}
		try {
			// The static value must be a String. Timestamp parse failures become an ExprException
			// located at stringArg.
			final String val = (String)stringArg.getStaticValue();
			final Timestamp stamp = Timestamp.setValue(TimestampOps.parse(val));
			return new CTimestampLiteralValue(stringArg.getLocation(), stamp);

		} catch (final EvalException ex) {
			throw new ExprException(stringArg, ex);
		}
	}

	public static Schema findSchema(final List<? extends AggregateExpr> exprs) throws ApplicationValidationException {
		return findSchema(exprs, null);
	}

	public static Schema findSchema(List<? extends AggregateExpr> exprs, final Schema backupSchema) throws ApplicationValidationException {
		final List<Schema.Field> fields = new ArrayList<Schema.Field>();
		for (AggregateExpr expr : exprs) {
			// A null-typed expression whose name matches a field of backupSchema is coerced to
			// that field's type, so the schema gets a concrete type instead of the null type.
			// Without backupSchema, null types are kept as they are.
			if ((expr.getType() instanceof CNullType) && backupSchema != null && backupSchema.hasField(expr.getNameString())) {
				try {
					expr = Coercer.coerce(expr,CUtil.toCType(backupSchema.getField(expr.getNameString())) ).createNamedExpr(expr.getNameString());
				} catch (final TupleException e) {
					throw new RuntimeException("Unreachable", e);
				}
			}

			final Schema.Field field = expr.getType().toField(expr.getName());
			fields.add(field);
		}
		try {
			return new Schema(null, fields);
		} catch (final StreamBaseIllegalArgumentException e) {
			throw new SemanticValidationException(Location.superSet(exprs), e.getCause());
		}
	}

	/**
	 * This function will either add a Location to the exception, or cause it to capture an existing one.
	 *
	 * @param ex  The exception onto which to add the location
	 * @param li   The locatable object used to populate the location
	 * @throws T  Rather than returning, we choose to throw to get to the compiler
	 */
	public static <T extends StreamBaseException> void throwWithLocation(T ex, LocatedItem li) throws T {
		// An existing location is kept. li supplies one only when none is set, and must be
		// non-null in that case.
		if (ex.getLocation() == null) { // add location when we unwind
			ex.setLocation(li.getLocation());
		}
		throw ex;
	}

	/**
	 * This function will either add a Location to the exception, or cause it to capture an existing one.
	 *
	 * @param ex   The exception onto which to add the location
	 * @param ast   The locatable AST node used to populate the location
	 * @throws T  Rather than returning, we choose to throw to get to the compiler
	 */
	public static <T extends StreamBaseException> void throwWithLocation(T ex, AST ast) throws T {
		throwWithLocation(ex, LocUtil.fromAST(ast));
	}

	/**
	 * Helper to create strongly typed stars in the right place
	 *
	 * @param q(optional) no prefix implies no qualifier (so projects all tables in the context)
	 * @return The star expression
	 */
	public static UnboundStar createStarFromQualifier(LocatedString q) throws ExprException {
		if (q == null)
			return new UnboundStar(null, Location.NOWHERE);
		return new UnboundStar(new UnboundFieldReference(q), q.getLocation());
	}

	/**
	 * Items are joined with ',' and no space, unlike the toString overloads, which use ", ".
	 */
	public static String getStringReps(final Iterable<? extends CExpr> exprs) {
		final StringBuilder explain = new StringBuilder();
		boolean first = true;
		for (final CExpr expr : exprs) {
			if (first) {
				first = false;
			} else {
				explain.append(',');
			}
			explain.append(expr.getStringRep());
		}
		return explain.toString();
	}

	/**
	 * This can be handed a Projection argument(which usually contains
	 * either a null or a CExpr), and get the right string.  All callers
	 * were generating this code in some form.
	 *
	 * @return The string rep for legal expressions, and null for
	 *   null expressions.
	 */
	public static String getStringRep(final SBExpr expr) {
		if (expr == null) {
			return null;
		}
		return expr.getStringRep();
	}

	/**************** CExpr Support */

	/**
	 * Can do a strict check for integer format (aka no trailing doubles,
	 * or non numerics)
	 * @throws ExprException If the string is unparsable as an int.
	 */
	public static CValue parseInt(final Location parent, final AST ast) throws ExprException {
		// This returns a long literal when the text does not fit in an int, as decided by
		// makeIntOrLong.
		return makeIntOrLong(ast.getText(), LocUtil.fromAST(parent, ast));
	}

	/**
	 * Can do a strict check for integer format (aka no trailing doubles,
	 * or non numerics)
	 * @throws ExprException If the string is unparsable as an long.
	 */
	public static CValue parseLong(final Location parent, final AST ast) throws ExprException {
		final Location loc = LocUtil.fromAST(parent, ast);
		// This always produces a long value, even when the text would fit in an int.
		return new CLongValue(loc, parseLong(ast.getText(), loc));
	}

	public static CValue parseDouble(final Location parent, final AST ast) throws ExprException {
		final Location loc = LocUtil.fromAST(parent, ast);
		try {
			final double d = Double.parseDouble(ast.getText());
			return new CDoubleValue(loc, d);
		} catch (final NumberFormatException e) {
			throw new ExprException(loc, Msg.format(Messages.getString("ExprWalker.InvalidFPException"), ast.getText()));
		}
	}

	public static CValue parseString(final Location parent, final AST ast) throws ExprException {
		final Location loc = LocUtil.fromAST(parent, ast);
		final String unquoted = unquote(ast.getText());

		return CValue.literal(loc, unquoted);
	}

	public static CValue parseTrue (final Location parent, final AST ast) throws ExprException {
		final Location loc = LocUtil.fromAST(parent, ast);
		return new CBoolLiteralValue(loc, true);
	}

	public static CValue parseFalse (final Location parent, final AST ast) throws ExprException {
		final Location loc = LocUtil.fromAST(parent, ast);
		return new CBoolLiteralValue(loc,false);
	}

	public static CValue parseNull (final Location parent, final AST ast) throws ExprException {
		final Location loc = LocUtil.fromAST(parent, ast);
		return new CNullValue(loc);
	}

	// figure out how to get the grammar do this fo me
	public static String unquote(final String s) {
		// This drops the first and last characters without checking them, so the quoted text "ab"
		// becomes ab. Strings shorter than two characters throw StringIndexOutOfBoundsException.
		return s.substring(1, s.length()-1);
	}

	/**
	 * Attemps to extract a location useable in an error message about the cause of the given Throwable.
	 *
	 * @param cause the Throwable to analyze
	 * @return a Location for the cause, or <code>null</code> if none could be found
	 */
	public static Location extractLocation(final Throwable cause) {
		if (cause instanceof NoViableAltException) {
			final NoViableAltException e = (NoViableAltException) cause;
			if (e.token != null && e.token.getText() != null) {
				return new TextLocation(e.fileName, e.line, e.column, e.line, e.column + e.token.getText().length());
			}
			return new TextLocation(e.fileName, e.line, e.column);
		}
		if (cause instanceof RecognitionException) {
			final RecognitionException e = (RecognitionException) cause;
			return new TextLocation(e.getFilename(), e.getLine(), e.getColumn());
		}
		if (cause instanceof TokenStreamRecognitionException) {
			final TokenStreamRecognitionException tsre = (TokenStreamRecognitionException) cause;
			final RecognitionException e = tsre.recog;
			return new TextLocation(e.getFilename(), e.getLine(), e.getColumn());
		}
		if (cause instanceof StreamBaseException) {
			final StreamBaseException e = (StreamBaseException) cause;
			return e.getLocation();
		}
		return null;
	}

	public static TupleFieldRef makeFieldReference(final TupleHandle handle, final String qualifier, final Schema.Field f) {
		final TupleFieldRef v = new TupleFieldRef(Location.NOWHERE, handle, f);
		// The qualifier changes only the string representation: qualifier t and field x give
		// "t.x". A null or empty qualifier keeps the default representation.
		if (!Util.isEmpty(qualifier)) {
			v.setStringRep(qualifier+"."+f.getName());
		}
		return v;
	}

	public static AggregateExpr substitute (final TupleHandle handle, final Map<String,AggregateExpr> substitutes, final AggregateExpr from)
	throws ExprException {
		return from.substitute(handle, substitutes);
	}


	public static CExpr unwrap(final CExpr expr) {
		if (expr == null) {
			return null;
		} else {
			// We know that UnwrappedVersion is
			// always calcuable.
			return (CExpr) expr.getUnwrappedVersion();
		}
	}

	public static AggregateExpr unwrap(final AggregateExpr expr) {
		if (expr == null) {
			return null;
		} else {
			return expr.getUnwrappedVersion();
		}
	}

	public static SBExpr parseUnboundOptional(final LocatedString exprString) throws ExprException {
		if (Util.isEmpty(exprString)) {
			return null;
		}
		else {
			return parseUnbound(exprString);
		}
	}

	public static SBExpr parseUnbound(final LocatedString exprString) throws ExprException {
		return parseUnbound(LocatedString.unwrap(exprString), new ParseDescriptor(exprString.getLocation()));
	}

	public static SBExpr parseUnbound(final String exprString, final ParseDescriptor desc) throws ExprException {
		// An empty string is rejected before parsing with the missing-something message. Every
		// parse, walk or binding failure goes through wrapException with the descriptor.
		if ("".equals(exprString)) {
			throw new ExprException(desc, Msg.format(Messages.getString("ExprContext.MissingSomethingException"), desc));
		}
		try {
			// Parse the input expression using the ANTLR-generated parser
			final ExprParser parser = getParser(exprString);
			final CommonAST t = (CommonAST)parser.getAST();
			final ExprWalker walker = new ExprWalker();
			return walker.expr(t, desc.getLocation());
		} catch (final TokenStreamException e) {
			throw wrapException(e, Messages.getString("ExprContext.InFragment"), desc, exprString);
		} catch (final RecognitionException e) {
			throw wrapException(e, Messages.getString("ExprContext.InFragment"), desc, exprString);
		}catch (final ExprException e) {
			throw wrapException(e, Messages.getString("ExprContext.InFragment"), desc, exprString);
		}
	}

	public static AsTarget parseAsTarget(final LocatedString name) throws ExprException {
		return parseAsTarget(LocatedString.unwrap(name), new ParseDescriptor(name.getLocation()));
	}

	public static AsTarget parseAsTarget(final String name, final ParseDescriptor desc) throws ExprException {
		final ParseImpl<AsTarget> schemaParser = new ParseImpl<AsTarget>(true) {

			@Override
			public void parseImpl(final LLkParser parser) throws SSQLException, RecognitionException, TokenStreamException {
				((ExprParser)parser).qualified_name();
			}

			@Override
			public AsTarget walkImpl(final TreeParser walker, final CommonAST ast, final Object ... extras) throws ExprException, SSQLException, RecognitionException {
				return ((ExprWalker)walker).qualified_name(ast, (Location)extras[0]);
			}
		};
		// extras[0] is the location read back in walkImpl.
		return schemaParser.parseAndWalk(name, desc, desc.getLocation());
	}


	/**
	 * Simple operation to create a Schema object from a string that contains an expression in SSQL format.
	 *
	 * @param name The name to be given to the created schema
	 * @param ssqlSchemaDef SSQL Schema fragment of the formate '( field1Name type1, ...)', etc.
	 * @return a valid Schema object
	 * @throws SSQLException if the schema can't be parsed
	 */
	public static Schema parseNamedSchema(final String name, final String ssqlSchemaDef) throws SSQLException {
		final Schema s = parseSchema(ssqlSchemaDef);
		// The schema is parsed without a name, then copied under the given name.
		return new Schema(name,s);
	}

	public static Schema parseSchema(final String ssqlSchemaDef) throws SSQLException {
		try {
			// There is no location and NULL_SCHEMA_PROVIDER is used; expression errors are
			// converted to SSQLException.
			return parseSchema(Location.NOWHERE, ssqlSchemaDef, SchemaUtil.NULL_SCHEMA_PROVIDER);
		} catch (final ExprException e) {
			throw new SSQLException(e);
		}
	}

	public static Schema parseSchema(final Location loc, final String schemaString, final SchemaUtil.SchemaProvider schemaProvider) throws ExprException, SSQLException {
		final ParseImpl<Schema> schemaParser = new ParseImpl<Schema>(false) {

			@Override
			public void parseImpl(final LLkParser parser) throws SSQLException, RecognitionException, TokenStreamException {
				((StreamSQLParser)parser).schema();
			}

			@Override
			public Schema walkImpl(final TreeParser walker, final CommonAST ast, final Object ... extras) throws ExprException, SSQLException, RecognitionException {
				return ((StreamSQLWalker)walker).schema(ast, (SchemaUtil.SchemaProvider)extras[0], null);
			}
		};
		// extras[0] is the schema provider read back in walkImpl.
		return schemaParser.parseAndWalk(schemaString, new ParseDescriptor(loc), schemaProvider);
	}

	public static CompleteDataType parseCompleteType(final Location loc, final String name, final SchemaUtil.SchemaProvider schemaProvider)
	throws ExprException, SSQLException {
		final ParseImpl<CompleteDataType> typeParser = new ParseImpl<CompleteDataType>(false) {
			@Override
			public void parseImpl(final LLkParser parser) throws SSQLException, RecognitionException, TokenStreamException {
				((StreamSQLParser)parser).toplevel_field_type();
			}

			@Override
			public CompleteDataType walkImpl(final TreeParser walker, final CommonAST ast, final Object ... extras) throws ExprException, SSQLException, RecognitionException {
				return ((StreamSQLWalker)walker).toplevel_field_type(ast, (SchemaUtil.SchemaProvider)extras[0]);
			}
		};
		return typeParser.parseAndWalk(name, new ParseDescriptor(loc), schemaProvider);
	}

	private static abstract class ParseImpl<T> {
		private final boolean usesExprParser;

		public ParseImpl(final boolean useExprParser) {
			this.usesExprParser = useExprParser;
		}

		public T parseAndWalk(final String name, final ParseDescriptor desc, final Object ... extras) throws ExprException {
			// An empty name is rejected before any parsing. Nothing is cached here: a new lexer
			// and parser are created on every call, chosen by usesExprParser. The walker is chosen
			// the same way, so parseImpl and walkImpl must cast to the matching pair.
			if (Util.isEmpty(name)) {
				throw new ExprException(desc, Msg.format(Messages.getString("ExprContext.MissingSomethingException"), desc));
			}
			try {
				final LLkParser parser;
				if (this.usesExprParser) {
					final ExprLexer lexer = new ExprLexer(new StringReader(name.toString()));
					parser = new ExprParser(lexer);
				} else {
					final StreamSQLLexer lexer = new StreamSQLLexer(new StringReader(name));
					parser = new StreamSQLParser(lexer);
				}
				useLineAST(parser);
				parseImpl(parser);

				final CommonAST t = (CommonAST)parser.getAST();
				final TreeParser walker = this.usesExprParser ? new ExprWalker() : new StreamSQLWalker();
				return walkImpl(walker, t, extras);
			} catch (final TokenStreamException e) {
				throw wrapException(e, Messages.getString("ExprContext.InFragment"), desc, name);
			} catch (final RecognitionException e) {
				throw wrapException(e, Messages.getString("ExprContext.InFragment"), desc, name);
			} catch (final SSQLException e) {
				throw wrapException(e, Messages.getString("ExprContext.InFragment"), desc, name);
			} catch (final ExprException e) {
				throw wrapException(e, Messages.getString("ExprContext.InFragment"), desc, name);
			}
		}

		public abstract void parseImpl(LLkParser parser) throws RecognitionException, TokenStreamException, SSQLException;
		public abstract T walkImpl(final TreeParser walker, final CommonAST ast, final Object ... extras)
		throws ExprException, SSQLException, RecognitionException;
	}

	public static AggregateExpr orExprs(final AggregateExpr ... exprs) {
		AggregateExpr ret = null;
		for (final AggregateExpr expr : exprs) {
			if (expr == null) {
				continue;
			}
			if (ret == null) {
				ret = expr;
			} else {
				// Nulls are skipped and the rest are combined left to right: (a, null, b, c) gives
				// Or(Or(a, b), c). With no non-null argument the result is null. Each Or's
				// location spans both of its operands.
				ret = new CLogicalOp.Or( Location.superSet(ret, expr), ret, expr);
			}
		}

		return ret;
	}

	/**
	 * This is per thread and defaults to false. It affects handleExoticIdentifier and
	 * createFieldAlias only on the thread that set it.
	 */
	private static final ThreadLocal<Boolean> needToHandleExoticIdentifiers = new ThreadLocal<Boolean>() {
		@Override
		protected synchronized Boolean initialValue() {
			return Boolean.FALSE;
		}
	};

	public static void setIsHandleExoticIdentifiers(final boolean handleExoticIdentifiers) {
		needToHandleExoticIdentifiers.set(handleExoticIdentifiers);
	}

	public static boolean isHandleExoticIdentifiers() {
		return needToHandleExoticIdentifiers.get().booleanValue();
	}

	public static String handleExoticIdentifier(final String identifier) {
		return isHandleExoticIdentifiers() ? SSQLUtil.maybeQuoteIdentifier(identifier) : identifier;
	}

	public static Schema createSchema(final AggregateExpr[] aggExprs) throws ExprException {
		return createSchema(null, null, aggExprs);
	}

	public static Schema createSchema(final String schemaName, final Location loc, final AggregateExpr[] args)
	throws ExprException {
		final Set<String> usedNames = new HashSet<>(args.length);
		final List<Schema.Field> fields = new ArrayList<Schema.Field>(args.length);
		int i = 0;
		for (final AggregateExpr expr : args) {
			// Prevent duplicate field names.
			LocatedString name = expr.getName();
			if (name == null) {
				// i advances only for unnamed expressions, so named ones consume no number: (a as
				// x, b, c) yields x, expr_0, expr_1.
				name = LocatedString.wrap("expr_"+(i++), expr.getLocation());
			}
			final Schema.Field f = expr.getType().createField(name);
			if (f == null) {
				throw new ExprException(loc, Msg.format("tuple sub-expression ''{0}'' has type ''{1}'' which is invalid for a field.  Try casting it with a type conversion function (such as int() or double()).",
						expr.getStringRep(),
						expr.getType().toStringExternal()));
			} else
				if (usedNames.contains(f.getName())) {
					throw new ExprException(loc, Msg.format("tuple expression has multiple fields named ''{0}''", f.getName()));
				} else {
					// f might have a different name than name.
					// keep track of the names used so we don't allow

					// duplicates like
					// "1 as foo, 2 as FOO"
					fields.add(f);
					usedNames.add(f.getName());
				}
		}

		return new Schema(schemaName, fields);
	}

	/**
	 * Utility to pick the right field name, or Schema name, quoting each
	 * component that is an exotic identifier when exotic identifiers are handled.
	 *
	 * @param strTarget The target name; stars are kept as they are
	 * @return The field alias.
	 */
	static String createFieldAlias(final String strTarget) {
		String fieldAlias;

		// A bare star, or any target containing a star, is returned unchanged. Otherwise each
		// dot-separated component goes through handleExoticIdentifier separately, so in a.b both a
		// and b may be quoted.
		if ("*".equals(strTarget)) {
			fieldAlias = "*";
		} else
			if (strTarget.contains("*")) {
				fieldAlias = strTarget;
			} else
				if (strTarget.contains(".")) {
					final Path sbPath  = new Path(strTarget);
					final StringBuilder sb = new StringBuilder();
					boolean isFirst = true;
					for (final String component : sbPath.getComponents()) {
						if (isFirst) {
							isFirst = false;
						} else {
							sb.append(".");
						}
						final String temp = "*".equals(component) ? "*" : handleExoticIdentifier(component);

						sb.append(temp);
					}
					fieldAlias = sb.toString();
				} else {
					fieldAlias = handleExoticIdentifier(strTarget);
				}

		return fieldAlias;
	}

	public static List<String> getLiterals() {
	    // This returns the shared static list itself, not a copy.
	    return literals;
	}
}
