/*
 * Generates, compiles and instantiates a Java class extending DynAggregateAccumulator for one
 * aggregate query over a row schema, optionally with a distinct physical schema. The static create
 * method wraps a generator in a Builder and hands it to BinDirManager. buildArtifact runs
 * preGenSetup, which binds the group-by and projection expressions, rewrites them for
 * case-insensitive fields and ordering, and computes the result schema. It then runs generate,
 * which emits every overridden method. The class name comes from an MD5 of the query text, so
 * create can load the compiled class by that name and call its no-arg constructor.
 */
package com.melnodor.sb.runtime.dynagg;

import com.melnodor.sb.ByteArrayView;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Schema.Field;
import com.melnodor.sb.SchemaUtil;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.StreamBaseRuntimeException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.appgen.ArtifactBuilder;
import com.melnodor.sb.appgen.BinDirManager;
import com.melnodor.sb.codegen.CGCompilationResults;
import com.melnodor.sb.codegen.CGUtil;
import com.melnodor.sb.codegen.CompilationException;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.IStmtContainer;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.control.Return;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.FieldRef;
import com.melnodor.sb.codegen.cg.expr.MethodCall;
import com.melnodor.sb.codegen.cg.expr.Op;
import com.melnodor.sb.codegen.cg.expr.StaticMethodCall;
import com.melnodor.sb.codegen.cg.expr.StaticVarRef;
import com.melnodor.sb.codegen.cg.expr.This;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.codegen.cg.stmt.Assert;
import com.melnodor.sb.codegen.cg.stmt.CallConstructor;
import com.melnodor.sb.codegen.cg.structure.ClassDecl;
import com.melnodor.sb.codegen.cg.structure.CtorMethodDecl;
import com.melnodor.sb.codegen.cg.structure.FieldDecl;
import com.melnodor.sb.codegen.cg.structure.InnerClassDecl;
import com.melnodor.sb.codegen.cg.structure.MainClassDecl;
import com.melnodor.sb.codegen.cg.structure.MethodDecl;
import com.melnodor.sb.codegen.cg.structure.TopClassDecl;
import com.melnodor.sb.dataclass.DataClassCache;
import com.melnodor.sb.dataclass.DataClassGen;
import com.melnodor.sb.dataclass.DataClassWrapperGen;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.dataclass.activevoice.DataClassFactories;
import com.melnodor.sb.dataclass.activevoice.DataClassTupleFactory;
import com.melnodor.sb.expr.AggregateContext;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.AggregateFunctionBase;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CLValue;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.CVarDecl;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.ExprUtil;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.SBExpr;
import com.melnodor.sb.expr.TupleFieldRef;
import com.melnodor.sb.expr.TupleHandle;
import com.melnodor.sb.expr.TupleItem;
import com.melnodor.sb.expr.TupleItemFactory;
import com.melnodor.sb.expr.TypecheckEnv;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.expr.util.StrGen;
import com.melnodor.sb.functions.RewritePredicateCaseInsensitive;
import com.melnodor.sb.qt.gen.StateRetriever;
import com.melnodor.sb.qt.gen.VariableDefiner;
import com.melnodor.sb.runtime.CompilerProperties;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.streamsql.SSQLUtil;
import com.melnodor.sb.util.ByteArrayUtils;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Future;

/**
 * Holds the bound expressions and the code-generation handles for one query. An instance is meant
 * for a single build, because preGenSetup and generate append to its lists and to the class
 * declaration instead of resetting them.
 */
public class DynAggregateAccumulatorGen {
	/**
	 * Package and name prefix of every generated class; the prefix is also reused to name the
	 * tuple handles for the logical and physical row schemas.
	 */
	private static final String _DEFAULT_PACKAGE_NAME = "com.tibco.dynagg";
	private static final String _DEFAULT_CLASS_NAME_PREFIX = "DynAggregateAccumulator";

	/**
	 * Declaration of the class being generated; it is created as a MainClassDecl, which is what
	 * buildArtifact casts it back to.
	 */
	final private ClassDecl clazz;
	/**
	 * Assigned in preGenSetup and read by every method body that binds an input row; it carries
	 * physical accessors only when a distinct physical schema was given.
	 */
	private VariableDefiner valueDefiner;

	/**
	 * Logical-only definer whose physical accessors return null, meaning "no physical schema". Its
	 * fields are initialised from the outer schema at construction, so it can only be created
	 * after the constructor has stored schema.
	 */
	private class VariableDefinerBase implements VariableDefiner {
		final DataClassGen argsDC = DataClassCache.createSharedDataClass(schema);
		final TupleHandle argsTH = new TupleHandle(_DEFAULT_CLASS_NAME_PREFIX + schema.toHumanString());
		final TupleItem argsTupleItem = TupleItemFactory.create(argsTH, schema);

		@Override
		public Type getArgumentType() {
			return argsDC.getType();
		}

		/**
		 * Maps the row tuple handle's fields onto the fields of rowInstance, so bound expressions
		 * that refer to "row" fields read from that data-class value.
		 */
		public void defineValues(GenerationContext genCtxt, Expr rowInstance) {
			genCtxt.defineFields(argsTH, argsDC, rowInstance);
		}

		@Override
		public Schema getRowSchema() {
			return schema;
		}

		@Override
		public TupleItem getArgsTupleItem() {
			return argsTupleItem;
		}

		@Override
		public Type getPhysicalArgumentType() {
			return null;
		}

		public void definePhysicalValues(GenerationContext genCtxt, Expr rowInstance) {
			// no physical schema, do nothing
		}

		@Override
		public Schema getPhysicalRowSchema() {
			return null;
		}

		@Override
		public TupleItem getPhysicalArgsTupleItem() {
			return null;
		}
	}

	/**
	 * Adapts the generator to ArtifactBuilder. The two constructors take either the string form or
	 * the parsed form of the query, with nulls for the other form. The hash it reports is also the
	 * fully qualified name of the generated class.
	 */
	private static class Builder implements ArtifactBuilder<DynAggregateAccumulatorGen> {
		private final DynAggregateAccumulatorGen privateGen;

		public Builder(String tableName, String projectionString, String[] groupByExprs, Schema tblSchema, Schema physicalSchema, List<String> caseInsensitiveFields) {
			this.privateGen = new DynAggregateAccumulatorGen(tableName, projectionString, null, groupByExprs, null,
					tblSchema, physicalSchema, caseInsensitiveFields);
		}

		public Builder(String tableName, List<SBExpr> projectionString, List<SBExpr> groupByExprs, Schema tblSchema, Schema physicalSchema, List<String> caseInsensitiveFields) {
			this.privateGen = new DynAggregateAccumulatorGen(tableName, null, projectionString, null, groupByExprs,
					tblSchema, physicalSchema, caseInsensitiveFields);
		}

		/**
		 * preGenSetup must run before generate because it fills exprs, groupBy, the case flags and
		 * resultSchema, all of which generate reads.
		 */
		@Override
		public TopClassDecl buildArtifact() {
			this.privateGen.preGenSetup();
			this.privateGen.generate();
			return (MainClassDecl) this.privateGen.clazz;
		}

		/**
		 * Returns the package-qualified class name built from the query's MD5, which create also
		 * uses as the name to load.
		 */
		@Override
		public String getHash() {
			return this.privateGen.queryRepMD5Hash;
		}

		@Override
		public DynAggregateAccumulatorGen getGenerator() {
			return this.privateGen;
		}

		/**
		 * Attaches the compilation future to the generated class's Type, so code that refers to
		 * this type can be tied to the pending build.
		 */
		@Override
		public void setBuildPromise(Future<?> buildPromise) {
			this.privateGen.clazz.getType().setTypePromise(buildPromise);
		}
	}

	/**
	 * Builds a string-form generator without a Builder; neither preGenSetup nor generate is run
	 * here.
	 */
	static DynAggregateAccumulatorGen createDynAccumulatorGen(String name, String projection, String[] groupByExprs,
			Schema schema, Schema physicalSchema, List<String> caseInsensitiveFields) {
		return new DynAggregateAccumulatorGen(name, projection, null, groupByExprs, null, schema, physicalSchema, caseInsensitiveFields);
	}

	/**
	 * Compiles (or reuses) the generated accumulator class for the given aggregate query and returns a new instance of it.
	 * The query is given either as a projection string with group by strings, or as parsed projection and group by expressions.
	 *
	 * @return a dynamic accumulator instance for the aggregate expressions of the query
	 */
	public static DynAggregateAccumulator create(String name, String projection, List<SBExpr> proExprs, String[] groupBy, List<SBExpr> parsedGroupBy,
			Schema schema, Schema physicalSchema, List<String> caseInsensitiveFields) throws CompilationException, StreamBaseException, IOException,
					InstantiationException, IllegalAccessException, InvocationTargetException,
					NoSuchMethodException, SecurityException, ClassNotFoundException {
		// A non-null projection selects the string form and ignores proExprs and parsedGroupBy;
		// otherwise the parsed lists are used and groupBy is ignored.
		final Builder builder;
		if (projection != null) {
			builder = new Builder(name, projection, groupBy, schema, physicalSchema, caseInsensitiveFields);
		} else {
			builder = new Builder(name, proExprs, parsedGroupBy, schema, physicalSchema, caseInsensitiveFields);
		}
		CGCompilationResults results = null;
		try {
			// Expression failures during generation surface as StreamBaseRuntimeException, because
			// preGenSetup wraps them that way. When the cause is a StreamBaseException it is
			// rethrown unwrapped, so callers receive the checked exception declared by this
			// method.
			results = BinDirManager.getManager().compileImmediately(BinDirManager.getManager().getClassLoader(), builder, true);
		} catch (final StreamBaseRuntimeException e) {
			final Throwable cause = e.getCause();
			if (cause != null && StreamBaseException.class.isAssignableFrom(cause.getClass())) {
				throw (StreamBaseException) cause;
			}
			throw e;
		}
		final String fullClassName = builder.getHash();

		final ClassLoader loader;
		// When compilation returns no results, the manager's own class loader is used to find the
		// class instead.
		if (results != null) {
			loader = results.getClassLoader();
		} else {
			loader = BinDirManager.getManager().getClassLoader();
		}
		assert loader != null : "expected non-null classloader";
		// Loads the class by the hash name and invokes the public no-arg constructor emitted by
		// generateConstructor.
		return (DynAggregateAccumulator) loader.loadClass(fullClassName).getConstructor().newInstance();
	}

	/**
	 * Logical projection expressions after both rewrites. Index i here and index i in
	 * physicallyBoundExprs describe the same output column, and resultSchema follows the same
	 * order.
	 */
	private final List<AggregateExpr> exprs = new ArrayList<>();
	private final List<AggregateExpr> physicallyBoundExprs = new ArrayList<>();
	/**
	 * Bound group-by expressions. Index i also indexes needLowering, physicalGroupBy,
	 * groupByOffset and the fields of the key data class.
	 */
	private AggregateExpr[] groupBy;
	/**
	 * One flag per group-by, true when that group-by is a reference to a case-insensitive field.
	 * The array is null when no group-by needs lowering, and every use checks for null first.
	 */
	private boolean[] needLowering;
	/**
	 * Group-by expressions bound against the physical schema; allocated only when a physical
	 * schema is present.
	 */
	private CExpr[] physicalGroupBy;

	private Schema resultSchema;
	/**
	 * Canonical query text from buildQuery. It is hashed into the class name, added as a comment
	 * on the class and returned by the generated describe method.
	 */
	private final String query;
	private final String queryRepMD5Hash;
	private final boolean hasOuter;
	private final String projection;
	private final String groupByExprs[];
	private final List<SBExpr> projExprs;
	private final List<SBExpr> parsedGroupByExprs;
	private final Schema schema;
	private final Schema physicalSchema;
	private final Set<String> caseInsensitiveFields;
	/**
	 * The overflow, underflow and unmanaged-state flags are derived in preGenSetup from the final
	 * exprs and baked into the generated code as constants. cacheSize is taken from the last
	 * expression in exprs that can overflow.
	 */
	private boolean canUnderflow = false;
	private boolean canOverflow = false;
	private boolean usesUnmanagedState;
	private int cacheSize = 0;

	/**
	 * Data class holding each group's state: the state of every aggregate plus one managed slot
	 * for each group-by value.
	 */
	private DataClassWrapperGen valueClass;
	/**
	 * Managed-field index in valueClass for each group-by. Code that copies group-by values skips
	 * any entry equal to -1.
	 */
	private int[] groupByOffset;
	private DataClassGen resultClass;
	private DataClassGen keyClass;
	private FieldDecl groupByKey;
	private FieldDecl valueTupleFactory;
	private FieldDecl keySchema;
	private FieldDecl approxKeySize;
	private FieldDecl approxValueSize;
	private FieldDecl groupByKeyTupleFactory;
	/**
	 * Local variable declared by setupAddRemoveMethod for add methods. It is then read by
	 * setupWindow and generateAddExpressions, so it always refers to the add method currently
	 * being generated.
	 */
	private VarDecl overflow;
	/**
	 * Created by generateDoMergeValue and reused by generateCopyUnmanaged and
	 * setupMergeSetSerialisedBlobTuple. This is why generate emits doMergeValue before those
	 * methods.
	 */
	private StateRetriever retriever;

	/**
	 * Private constructor for the builder pattern
	 */
	private DynAggregateAccumulatorGen(String name, String projection, List<SBExpr> projectionExprs, String groupByExprs[], List<SBExpr> groupByTokens, Schema schema,
			Schema physicalSchema, List<String> caseInsensitiveFields) {
		// The query is built first because the class name, and therefore the type of the
		// declaration, is derived from it.
		query = buildQuery(name, projection, projectionExprs, groupByExprs, groupByTokens, schema, caseInsensitiveFields);
		// Equal query text gives the same class name. Because buildQuery includes the schema and
		// the case-insensitive field list, changing either of them gives a different name.
		queryRepMD5Hash = _DEFAULT_PACKAGE_NAME + "." + _DEFAULT_CLASS_NAME_PREFIX + CGUtil.getMD5(query);
		hasOuter = false;
		clazz = new MainClassDecl(Type.forName(queryRepMD5Hash), Modifier.PUBLIC, DynAggregateAccumulator.class);
		clazz.addComment(query);
		// A physical schema equal to the logical schema is treated as absent, so every physical
		// branch is skipped for it.
		if (physicalSchema != null && !physicalSchema.equals(schema)) {
			clazz.addComment(" physical schema: " + physicalSchema.toHumanString());
			this.physicalSchema = physicalSchema;
		} else {
			this.physicalSchema = null;
		}

		this.projection = projection;
		this.groupByExprs = groupByExprs;

		this.projExprs = projectionExprs;
		this.parsedGroupByExprs = groupByTokens;
		this.schema = schema;
		// The copy into a HashSet requires a non-null list; an empty list disables all
		// case-insensitive handling.
		this.caseInsensitiveFields = new HashSet<>(caseInsensitiveFields);
	}

	/**
	 * Example for the string form: projection "sum(x) AS s", group-by {"a","b"} and name "t" give
	 * "sum(x) AS s GROUP BY a, b FROM t", followed by the schema's human-readable form and "
	 * case-insensitive-fields: [...]". With no group-by strings the text keeps " GROUP BY " with
	 * nothing after it.
	 */
	private String buildQuery(String name, String projection, List<SBExpr> projectionExprs, String[] groupByExprs, List<SBExpr> groupByTokens, Schema schema,
			List<String> caseInsensitiveFields) {
		final StringBuilder builder;
		if (projection != null) {
			builder = new StringBuilder(projection);
			builder.append(" GROUP BY ");
			if (groupByExprs != null && groupByExprs.length > 0) {
				builder.append(groupByExprs[0]);
				for (int i = 1; i < groupByExprs.length; i++) {
					builder.append(", ").append(groupByExprs[i]);
				}
			}
		} else {
			assert projectionExprs != null : "expected projection exprs list to be non null";
			builder = new StringBuilder(ExprUtil.toString(projectionExprs));
			final String rep = ExprUtil.toString(groupByTokens);
			// A null rendering of the parsed group-by list is treated as an empty string, so the
			// text keeps the same shape as the string form.
			builder.append(" GROUP BY ").append(rep == null ? "" : rep);
		}

		builder.append(" FROM ");
		builder.append(name).append(schema.toHumanString());
		builder.append(" case-insensitive-fields: ").append(caseInsensitiveFields.toString());
		return builder.toString().trim();
	}

	/**
	 * Runs once per generator. It creates the value definer, binds the group-by and projection
	 * expressions in a logical context (and a physical one when needed), rewrites them, and
	 * derives the flags and the result schema.
	 */
	protected void preGenSetup() {
		assert schema != null : "in builder pattern, expecting schema to be non-null";

		final AggregateContext ctxt = new AggregateContext(TypecheckEnv.getStaticBuiltinTypecheckEnv());
		// The physical context binds the same expressions against the physical layout, so each
		// logical expression has a physical twin at the same index.
		final AggregateContext physicallyBoundCtxt = physicalSchema == null ? null
				: new AggregateContext(TypecheckEnv.getStaticBuiltinTypecheckEnv());

		final boolean hasPhysical = physicalSchema != null;
		if (hasPhysical) {
			// Extends the logical definer with a data class, tuple handle and tuple item for the
			// physical schema, so add methods can read a physical row.
			valueDefiner = new VariableDefinerBase() {
				final DataClassGen physicalArgsDC = DataClassCache.createSharedDataClass(physicalSchema);
				final TupleHandle physicalArgsTH = new TupleHandle(_DEFAULT_CLASS_NAME_PREFIX + physicalSchema.toHumanString());
				final TupleItem physicalArgsTupleItem = TupleItemFactory.create(physicalArgsTH, physicalSchema);

				@Override
				public Type getPhysicalArgumentType() {
					return physicalArgsDC.getType();
				}

				@Override
				public void definePhysicalValues(GenerationContext genCtxt, Expr rowInstance) {
					genCtxt.defineFields(physicalArgsTH, physicalArgsDC, rowInstance);
				}

				@Override
				public Schema getPhysicalRowSchema() {
					return physicalSchema;
				}

				@Override
				public TupleItem getPhysicalArgsTupleItem() {
					return physicalArgsTupleItem;
				}
			};

			// Both contexts expose the input under the name "row", which is the name the query's
			// field references resolve against.
			ctxt.addFieldReferences("row", valueDefiner.getArgsTupleItem());
			physicallyBoundCtxt.addFieldReferences("row", valueDefiner.getPhysicalArgsTupleItem());
		} else {
			valueDefiner = new VariableDefinerBase();
			ctxt.addFieldReferences("row", valueDefiner.getArgsTupleItem());
		}

		// The string form is detected by projExprs being null; in that case group-by and
		// projection are parsed here from text.
		final boolean needsParsing = projExprs == null;

		// mark all groupby field references to be constants, this indicates that the value changes only after we are done
		AggregateExpr[] boundExprs = null;
		AggregateExpr[] physicalBoundExprs = null;

		if (needsParsing) {
			// In the string form the array is only sized here and is filled by parsing inside the
			// loop below.
			groupBy = new CExpr[groupByExprs == null ? 0 : groupByExprs.length];
		} else {
			try {
				// In the parsed form the group-by list is bound up front; a null list gives zero
				// group-by expressions.
				boundExprs = (parsedGroupByExprs != null ? ExprUtil.bindExprs(parsedGroupByExprs, ctxt, false) : new CExpr[0]);
				groupBy = new CExpr[boundExprs.length];
				if (hasPhysical) {
					physicalBoundExprs = (parsedGroupByExprs != null ? ExprUtil.bindExprs(parsedGroupByExprs, physicallyBoundCtxt, false) : new CExpr[0]);
				}
			} catch (final ExprException e) {
				throw new StreamBaseRuntimeException("error creating groupBy expr", e);
			}
		}
		boolean needLoweringAtLeastOnce = false;
		// The lowering flags are allocated only when case-insensitive fields exist, and the array
		// is dropped again after the loop if no group-by uses one.
		if (!caseInsensitiveFields.isEmpty()) {
			needLowering = new boolean[groupBy.length];
		}
		if (hasPhysical) {
			physicalGroupBy = new CExpr[groupBy.length];
		}
		// Each group-by is bound, checked for lowering and marked constant in the logical context
		// and, when present, in the physical context, so aggregate expressions treat group values
		// as fixed within a group.
		for (int i = 0; i < groupBy.length; i++) {
			try {
				groupBy[i] = (needsParsing ? ctxt.parse(groupByExprs[i]) : boundExprs[i]);
				final TupleFieldRef fieldRef = groupBy[i].getInnerFieldReference();
				if (fieldRef != null) {
					if (needLowering != null) {
						// Example: with case-insensitive fields {"Name"} and group-by [Name, id],
						// the flags become [true, false] and needLoweringAtLeastOnce becomes true.
						needLoweringAtLeastOnce |= needLowering[i] = caseInsensitiveFields.contains(fieldRef.getNameString());
						assert !caseInsensitiveFields.contains(fieldRef.getNameString()) || CType.STRING.equals(groupBy[i].getType()) :
							"expected string type but got " + groupBy[i].getType();
					}
					ctxt.markVariableConstant(fieldRef);
					final String refName = fieldRef.getNameString();
					final String aliasName = groupBy[i].getNameString();
					// When a field-reference group-by carries an alias different from the field
					// name, the whole expression is also marked constant, so references through
					// the alias are treated as constant as well.
					if (aliasName != null && !aliasName.equals(refName)) {
						ExprUtil.markConstant((CExpr) groupBy[i], ctxt);
					}
				} else {
					// A computed group-by that is not a field reference is marked constant as an
					// expression.
					ExprUtil.markConstant((CExpr) groupBy[i], ctxt);
				}
				if (hasPhysical) {
					// The physical twin is bound from the same source (text or parsed list) so
					// that it lines up index for index with the logical group-by.
					physicalGroupBy[i] = (needsParsing ? physicallyBoundCtxt.parse(groupByExprs[i]) : (CExpr) physicalBoundExprs[i]);
					final TupleFieldRef physicalRef = physicalGroupBy[i].getInnerFieldReference();
					if (physicalRef != null) {
						physicallyBoundCtxt.markVariableConstant(physicalRef);
						final String refName = fieldRef.getNameString();
						final String aliasName = physicalGroupBy[i].getNameString();
						if (aliasName != null && !aliasName.equals(refName)) {
							ExprUtil.markConstant(physicalGroupBy[i], physicallyBoundCtxt);
						}
					} else {
						ExprUtil.markConstant(physicalGroupBy[i], physicallyBoundCtxt);
					}
				}

			} catch (final ExprException e) {
				throw new StreamBaseRuntimeException(e);
			}
		}
		// Clearing the array makes every later null check skip the lowering code entirely.
		if (!needLoweringAtLeastOnce) {
			needLowering = null;
		}

		try {
			// Projection expressions are parsed and bound from text in the string form, or bound
			// from the parsed list otherwise.
			final AggregateExpr[] rawExprs = (needsParsing ? SSQLUtil.parseAndBindProjection(projection, ctxt, true)
					: ExprUtil.bindExprs(projExprs, ctxt, true));
			final AggregateExpr[] rawPhysicallyBound = hasPhysical ?
					(needsParsing ? SSQLUtil.parseAndBindProjection(projection, physicallyBoundCtxt, true)
							: ExprUtil.bindExprs(projExprs, physicallyBoundCtxt, true)) : null;
			// The bound arrays are copied into lists, and caseSensitivityRewrite appends them to
			// exprs and physicallyBoundExprs. Those fields start empty, so running this step twice
			// would duplicate every column.
			final List<AggregateExpr> original = new ArrayList<>();
			Collections.addAll(original, rawExprs);
			final List<AggregateExpr> boundPhysical = new ArrayList<>();
			if (hasPhysical) {
				Collections.addAll(boundPhysical, rawPhysicallyBound);
			}
			final Optional<List<AggregateExpr>> physical = hasPhysical ? Optional.of(boundPhysical) : Optional.empty();
			caseSensitivityRewrite(original, physical);

			// Runs after the case rewrite because it replaces entries of exprs and
			// physicallyBoundExprs in place.
			rewriteExpressions(ctxt, hasPhysical ? Optional.of(physicallyBoundCtxt) : Optional.empty());

			usesUnmanagedState = false;
			// Example: if the first and third expressions can overflow, with cache sizes 10 and
			// 20, canOverflow becomes true and cacheSize ends at 20.
			for (final AggregateExpr expr : exprs) {
				if (expr.canOverflow()) {
					canOverflow = true;
					cacheSize = expr.getCacheSize();
				}
				if (expr.canUnderflow()) {
					canUnderflow = true;
				}
				if (expr.usesUnmanagedState()) {
					usesUnmanagedState = true;
				}
			}
		} catch (final StreamBaseException e) {
			throw new StreamBaseRuntimeException(e);
		}

		try {
			final AggregateExpr[] empty = {};
			final AggregateExpr[] expressions = exprs.toArray(empty);
			// The result schema is built from the final exprs, so output field i corresponds to
			// exprs.get(i), which generateCalculate relies on when it assigns results by index.
			resultSchema = ExprUtil.createSchema(expressions);
		} catch (final ExprException ex) {
			throw new StreamBaseRuntimeException(ex);
		}

	}

	/**
	 * Looks up the configured unique-id field in each context. If the field is absent, the lookup
	 * failure is only logged and the rewriter receives an empty Optional. Each expression is then
	 * replaced by that rewriter's result, with the physical list rewritten at the same index.
	 */
	private void rewriteExpressions(AggregateContext logical, Optional<AggregateContext> physical) throws ExprException {
		final String orderId = CompilerProperties.getInstance().CODEGEN.UNIQUE_ID_FIELD_NAME;
		Optional<AggregateExpr> logicalOrderId = Optional.empty();
		Optional<AggregateExpr> physicalOrderId = Optional.empty();

		try {
			logicalOrderId = Optional.of(logical.parseSimpleOrAggregate(LocatedString.wrap(orderId)));
			if (physical.isPresent()) {
				physicalOrderId = Optional.of(physical.get().parseSimpleOrAggregate(LocatedString.wrap(orderId)));
			}
		} catch (final ExprException e) {
			Msg.debug("ordering field {0} not found {0}", orderId, e);
		}

		final DynAggregationExpressionRewriter logicalRewriter = new DynAggregationExpressionRewriter(logicalOrderId);
		final DynAggregationExpressionRewriter physicalRewriter = new DynAggregationExpressionRewriter(physicalOrderId);
		//2-lists at the same position have the same type
		//we rewrite the physical version for any rewritable function based on the rewritable logical version
		for (int i = 0; i < exprs.size(); i++) {
			exprs.get(i).accept(logicalRewriter);
			exprs.set(i, logicalRewriter.getResult());
			if (physical.isPresent()) {
				physicallyBoundExprs.get(i).accept(physicalRewriter);
				physicallyBoundExprs.set(i, physicalRewriter.getResult());
			}
		}
	}

	/**
	 * see {@link RewritePredicateCaseInsensitive}
	 *
	 * @param original
	 * @param physical
	 * @throws ExprException
	 */
	private void caseSensitivityRewrite(List<AggregateExpr> original, Optional<List<AggregateExpr>> physical) throws ExprException {
		if (caseInsensitiveFields.isEmpty()) {
			exprs.addAll(original);
			if (physical.isPresent()) {
				physicallyBoundExprs.addAll(physical.get());
			}
			return;
		}
		final RewritePredicateCaseInsensitive.ReuseableRewriteCaseIns rewriter = new RewritePredicateCaseInsensitive.ReuseableRewriteCaseIns(caseInsensitiveFields);
		for (int i = 0; i < original.size(); i++) {
			exprs.add(rewriter.transformExpr(original.get(i)));
			if (physical.isPresent()) {
				physicallyBoundExprs.add(rewriter.transformExpr(physical.get().get(i)));
			}
		}
	}

	/**
	 * Returns the internal list itself, so changes made by a caller alter what generate emits.
	 */
	protected List<AggregateExpr> getExprs() {
		return exprs;
	}

	/**
	 * The order matters. The constructor and data classes come first, because valueClass,
	 * groupByOffset, keyClass and the static fields are used by the method bodies. doMergeValue
	 * precedes the serialised-blob methods and copyUnmanaged, because it creates the shared
	 * retriever.
	 */
	private void generate() {
		if (hasOuter) {
			((InnerClassDecl) clazz).getOuter().add((InnerClassDecl) clazz);
		}
		generateConstructor();
		generateDataClass();
		generateValueManagement();
		generateDoAdd();
		generateDoRemove();
		generateDoMergeValue();
		generateCalculate();
		generateMergeSerialisedBlobStates();
		generateGetGroupByExprs();
		generateGetValueFactory();
		generateGetKeySchema();
		generateGetValueSchema();
		generateGetValueTupleSchema();
		generateHasGroupBy();
		generateCanUnderflow();
		generateCanOverflow();
		generateGetCacheSize();
		generateSetSerialisedBlobState();
		generateDoMarkDirty();
		generateDoGetKeyFromValue();
		generateGetApproximateKeySize();
		generateGetApproximateValueSize();
		generateGetGroupByKeyTupleFactory();
		generateCopyUnmanaged();
		generateDescribe();
	}

	/**
	 * Emits a public no-arg constructor calling super, which is the constructor create invokes by
	 * reflection.
	 */
	private void generateConstructor() {
		final CtorMethodDecl constructor = new CtorMethodDecl(clazz, Modifier.PUBLIC);
		constructor.add(new CallConstructor.CallSuper());
		clazz.add(constructor);
	}

	/**
	 * Registers each aggregate's state in the value wrapper, first for the logical expressions and
	 * then for their physical twins. It then reserves one managed field per group-by, finalises
	 * the layout with populate, and gets the shared result data class for resultSchema.
	 */
	private void generateDataClass() {
		valueClass = DataClassWrapperGen.createDataClassWrapper(hasOuter ? ((InnerClassDecl) clazz).getOuter() : clazz, null);
		AggregateFunctionBase.setupInnerDataClass(exprs, valueClass);
		if (physicallyBoundExprs != null) {
			final AggregateExpr[] empty = {};
			AggregateFunctionBase.setInnerDataClass(physicallyBoundExprs.toArray(empty), valueClass);
		}

		if (hasGroupBy()) {
			groupByOffset = new int[groupBy.length];
			// Allocate space for groupby
			for (int i = 0; i < groupBy.length; i++) {
				groupByOffset[i] = valueClass.addManagedField(groupBy[i].getType(), "groupBy[" + i + "] = " + groupBy[i].getStringRep());
			}
		}
		valueClass.populate();
		resultClass = DataClassCache.createSharedDataClass(resultSchema);
	}

	/**
	 * True when there is at least one group-by expression. When false, the single-global-value
	 * code paths are chosen throughout the generator.
	 */
	private boolean hasGroupBy() {
		return !Util.isEmpty(groupBy);
	}

	/**
	 * Builds the key schema and key data class from the group-by types, named by alias or, failing
	 * that, by string form. It emits static fields for the key schema, key tuple factory and
	 * approximate key size, and an instance scratch key. The value factory and approximate value
	 * size are emitted in every case, and getInitialValue follows.
	 */
	private void generateValueManagement() {
		keyClass = null;
		if (hasGroupBy()) {
			final CType[] groupByTypes = new CType[groupBy.length];
			final List<Field> fields = new ArrayList<>(groupBy.length);
			for (int i = 0; i < groupBy.length; i++) {
				final String name = groupBy[i].getNameString();
				fields.add(new Field(name == null ? groupBy[i].getStringRep() : name, (groupByTypes[i] = groupBy[i].getType()).createCompleteDataType()));
			}
			final Schema groupbyKeySchema = new Schema("groupByKey", fields);
			keyClass = DataClassCache.createSharedDataClass(groupByTypes, groupbyKeySchema, false);

			int modifier = Modifier.STATIC | Modifier.PRIVATE | Modifier.FINAL;
			keySchema = new FieldDecl(Schema.class, "_KEY_SCHEMA", modifier, CG.literal(groupbyKeySchema));
			clazz.add(keySchema);

			final StaticVarRef runtimeEnv = new StaticVarRef(RuntimeEnv.class, "DEFAULT_STATIC");
			final StaticMethodCall tupleFactoryCall = new StaticMethodCall(DataClassFactories.class, "getTupleFactory", CG.literal(groupbyKeySchema),
					runtimeEnv);
			groupByKeyTupleFactory = new FieldDecl(DataClassTupleFactory.class, "_GROUP_BY_KEY_VALUE_FACTORY", modifier, tupleFactoryCall);
			clazz.add(groupByKeyTupleFactory);

			final StaticMethodCall approxKeySizeCall = new StaticMethodCall(SchemaUtil.class, "getApproximateSize", CG.literal(keyClass.getSchema()));
			approxKeySize = new FieldDecl(Type.INT, "_APPROXIMATE_KEY_SIZE_BYTES", modifier, approxKeySizeCall);
			clazz.add(approxKeySize);

			modifier = Modifier.PRIVATE;
			// The scratch key that add and remove fill with the current row's group values before
			// looking up its bucket.
			groupByKey = new FieldDecl(keyClass.getType(), "m_groupByKey", modifier, keyClass.New());
			clazz.add(groupByKey);
		}

		final int modifier = Modifier.STATIC | Modifier.PRIVATE | Modifier.FINAL;
		// The value tuple factory is built from the result schema, whereas the approximate value
		// size below is measured on the internal value wrapper's schema.
		final StaticMethodCall tupleFactoryCall = new StaticMethodCall(DataClassFactories.class, "getTupleFactory", CG.literal(resultSchema),
				new StaticVarRef(RuntimeEnv.class, "DEFAULT_STATIC"));
		valueTupleFactory = new FieldDecl(DataClassTupleFactory.class, "_VALUE_FACTORY", modifier, tupleFactoryCall);
		clazz.add(valueTupleFactory);

		final StaticMethodCall approxValueSizeCall = new StaticMethodCall(SchemaUtil.class, "getApproximateSize", CG.literal(valueClass.getDataClassSchema()));
		approxValueSize = new FieldDecl(Type.INT, "_APPROXIMATE_VALUE_SIZE_BYTES", modifier, approxValueSizeCall);
		clazz.add(approxValueSize);

		generateGetInitialValue();
	}

	/**
	 * Emits getInitialValue. It creates a fresh value, runs every expression's init against it
	 * and, when the key argument is a non-null key instance, copies each group value into its
	 * slot, lowering case-insensitive ones.
	 */
	private void generateGetInitialValue() {
		final MethodDecl method = MethodDecl.override(DynAggregateAccumulator.class, "getInitialValue");
		clazz.add(method);
		GenerationContext genCtxt = new GenerationContext(method, clazz);

		final VarDecl initialValue = new VarDecl(valueClass.getType(), "initialValue", valueClass.New());
		genCtxt.add(initialValue);

		genCtxt = genCtxt.pushWindow(initialValue);
		for (final AggregateExpr expr : exprs) {
			expr.init(genCtxt);
		}
		if (hasGroupBy()) {
			final VarDecl castedKey = new VarDecl(keyClass.getType(), "castedKey", method.getArg(0).cast(keyClass.getType()));
			genCtxt.add(castedKey);
			genCtxt = genCtxt.startIf(castedKey.isNotNull());
			for (int i = 0; i < groupBy.length; i++) {
				if (groupByOffset[i] != -1) {
					valueClass.assignValue(genCtxt, groupByOffset[i], initialValue,
							(needLowering != null && needLowering[i] ? convertToLowerCase(keyClass.getValue(castedKey, i), i, genCtxt)
									: keyClass.getValue(castedKey, i)));
				}
			}
			genCtxt = genCtxt.endIf();
		}

		genCtxt.add(new Return(initialValue));
	}

	/**
	 * Does nothing when underflow is impossible, because then no before-value local exists.
	 * Otherwise it clones the current value, merges unmanaged state into the copy separately, and
	 * records the copy with setSavedValue.
	 */
	private void saveValue(GenerationContext context, VarDecl beforeValue, Expr source) {
		if (beforeValue == null)
			return;

		context.add(beforeValue.assign(source.call("cloneDCB").cast(valueClass.getType())));

		if (usesUnmanagedState) {
			for (final AggregateExpr expr : exprs) {
				expr.mergeUnmagedState(context.pushWindow(beforeValue), source.cast(valueClass.getType()));
			}
		}
		context.add(new This().call("setSavedValue", beforeValue));
	}

	/**
	 * Without group-by, the window is the single value from getValue. It is marked dirty and its
	 * size moves by one. On add, overflow becomes true once getSize reaches getCacheSize; for
	 * example a size of 100 with a cache size of 100 sets it, and the ternary keeps it true once
	 * set.
	 */
	private GenerationContext setupWindow(GenerationContext genCtxt, boolean isAdd, VarDecl beforeValue, boolean isLogical) {
		if (!hasGroupBy()) {
			if (canOverflow && isAdd) {
				genCtxt.add(overflow
						.assign(new Op.Ternary(Op.GTE(new This().call("getSize"), new This().call("getCacheSize")), CG.BOOL_TRUE, overflow)));
			}
			GenerationContext ret = genCtxt.pushWindow(new This().call("getValue").cast(valueClass.getType()));

			saveValue(ret, beforeValue, new This().call("getValue"));

			ret.add(new This().call("setDirty"));
			if (isAdd) {
				ret.add(new This().call("incrementSize"));
			} else {
				ret.add(new This().call("decrementSize"));
			}
			return ret;
		}

		// With group-by, the row's key is computed into the scratch key. The overflow test then
		// uses the size of that key's group, and the key becomes the current key before its bucket
		// is looked up.
		final CValue[] groupByVals = generateAssignKeyFromValue(genCtxt, isLogical, groupByKey);

		if (canOverflow && isAdd) {
			genCtxt.add(overflow
					.assign(new Op.Ternary(Op.GTE(new This().call("getSize", groupByKey), new This().call("getCacheSize")), CG.BOOL_TRUE, overflow)));
		}
		genCtxt.add(new This().call("setCurrentKey", groupByKey));

		final VarDecl value = valueClass.VarDecl("value", new This().call("getValueByKey", groupByKey).cast(valueClass.getType())).addTo(genCtxt);
		genCtxt = genCtxt.pushWindow(value);
		// First row for a key: its size is adjusted, an identifier is set, and a new value is
		// initialised from the logical or physical expressions. The group values are then copied
		// into it, and it is stored and marked dirty.
		genCtxt = genCtxt.startIf(value.isNull());

		genCtxt.add(new This().call(isAdd ? "incrementSize" : "decrementSize", groupByKey));
		genCtxt.add(new This().call("setKeyIdentifier", groupByKey));
		genCtxt.add(value.assign(valueClass.New()));
		if (isLogical) {
			for (final AggregateExpr expr : exprs) {
				expr.init(genCtxt);
			}
		} else {
			for (final AggregateExpr expr : physicallyBoundExprs) {
				expr.init(genCtxt);
			}
		}
		for (int i = 0; i < groupBy.length; i++) {
			if (groupByOffset[i] != -1) {
				valueClass.assignValue(genCtxt, groupByOffset[i], value, groupByVals[i]);
			}
		}
		genCtxt.add(new This().call("setValue", groupByKey, value));
		genCtxt.add(new This().call("setDirty", groupByKey));

		// Existing bucket: the before-value is saved, the group size is adjusted, and the bucket
		// is marked dirty only if it is not already dirty.
		genCtxt = genCtxt.addElse();
		saveValue(genCtxt, beforeValue, value);

		if (isAdd) {
			genCtxt.add(new This().call("incrementSize", groupByKey));
		} else {
			genCtxt.add(new This().call("decrementSize", groupByKey));
		}

		genCtxt = genCtxt.startIf(Op.NOT(new This().call("isDirty", groupByKey)));
		genCtxt.add(new This().call("setDirty", groupByKey));
		genCtxt = genCtxt.endIf();

		genCtxt = genCtxt.endIf();

		// A fresh key replaces the scratch key, so the next row fills a new object rather than the
		// one just passed to setCurrentKey, setValue and setDirty.
		genCtxt.add(groupByKey.assign(keyClass.New()));
		return genCtxt;
	}

	/**
	 * Evaluates each group-by, logical or physical, against the bound row and lowers it when
	 * flagged. The result goes into key slot i, and the values are returned so the caller can copy
	 * them into a new bucket's group-by slots. changed is called on the key after all slots are
	 * written.
	 */
	private CValue[] generateAssignKeyFromValue(GenerationContext genCtxt, boolean isLogical, VarDecl key) {
		final CValue[] groupByVals = new CValue[groupBy.length];
		if (isLogical) {
			for (int i = 0; i < groupBy.length; i++) {
				final CValue origVal = groupBy[i].calculate(genCtxt);

				final CValue val = needLowering != null && needLowering[i] ? convertToLowerCase(origVal, i, genCtxt) : origVal;

				keyClass.assignValue(genCtxt, i, key, val);
				groupByVals[i] = val;
			}
		} else {
			for (int i = 0; i < physicalGroupBy.length; i++) {
				final CValue origVal = physicalGroupBy[i].calculate(genCtxt);

				final CValue val = needLowering != null && needLowering[i] ? convertToLowerCase(origVal, i, genCtxt) : origVal;
				keyClass.assignValue(genCtxt, i, key, val);
				groupByVals[i] = val;
			}
		}
		genCtxt.add(key.call("changed"));
		return groupByVals;
	}

	/**
	 * Emits a fresh string local named from "lowerfield" plus the index, holding null for a null
	 * input or the result of String.toLowerCase otherwise; for example "ABC" becomes "abc". Only
	 * string-typed values are accepted.
	 */
	private CValue convertToLowerCase(CValue orig, int i, GenerationContext genCtxt) {
		assert CType.STRING.equals(orig.getType()) : "expected type string but got " + orig.getType();
		final Expr strExpr = orig.toExternalExpression(genCtxt);
		return new CVarDecl(CType.STRING, CG.unique("lowerfield" + i), genCtxt, StrGen.toCV(orig.getLocation(),
				Op.TERNARY(strExpr.isNull(), strExpr, strExpr.call("toLowerCase"))));
	}

	/**
	 * Without a physical schema, doAdd is generated directly. With one, private addLogical and
	 * addPhysical methods are generated, and doAdd dispatches by testing whether the argument is
	 * an instance of the logical row data class; any other argument goes to the physical path.
	 */
	private void generateDoAdd() {
		if (physicalSchema == null) {
			generateAddExpressions(MethodDecl.override(DynAggregateAccumulator.class, "doAdd"), true);
		} else {
			final MethodDecl logical = new MethodDecl("addLogical", Modifier.PRIVATE, Type.BOOLEAN, new VarDecl[] {
					new VarDecl(DataClassBase.class, "logicalValue"), });
			logical.addThrows(EvalException.class);
			logical.addThrows(CloneNotSupportedException.class);
			generateAddExpressions(logical, true);

			final MethodDecl physical = new MethodDecl("addPhysical", Modifier.PRIVATE, Type.BOOLEAN, new VarDecl[] {
					new VarDecl(DataClassBase.class, "physicalValue"), });
			physical.addThrows(EvalException.class);
			physical.addThrows(CloneNotSupportedException.class);
			generateAddExpressions(physical, false);

			final MethodDecl doAdd = MethodDecl.override(DynAggregateAccumulator.class, "doAdd");

			clazz.add(doAdd);
			GenerationContext genCtxt = new GenerationContext(doAdd, clazz);
			genCtxt = genCtxt.startIf(new Op.InstanceOf(doAdd.getArg(0), valueDefiner.getArgumentType()));
			genCtxt.add(new Return(logical.call(null, doAdd.getArg(0))));
			genCtxt = genCtxt.addElse();
			genCtxt.add(new Return(physical.call(null, doAdd.getArg(0))));
		}

	}

	/**
	 * Applies each expression's incr inside the window set up for the row's bucket and returns the
	 * overflow flag computed by setupWindow.
	 */
	private void generateAddExpressions(MethodDecl method, boolean isLogical) {
		final GenerationContext genCtxt = setupAddRemoveMethod(true, method, isLogical);
		genCtxt.addComment("execute add expressions");
		genCtxt.setIsParkingSpot(true);
		if (isLogical) {
			for (final AggregateExpr expr : exprs) {
				expr.incr(genCtxt);
			}
		} else {
			for (final AggregateExpr expr : physicallyBoundExprs) {
				expr.incr(genCtxt);
			}
		}
		genCtxt.add(new Return(overflow));
	}

	/**
	 * Emits doRemove: the row is bound and its bucket looked up as for add, then each logical
	 * expression's decr is applied. No overflow local is declared for removes.
	 */
	private void generateDoRemove() {
		final MethodDecl method = MethodDecl.override(DynAggregateAccumulator.class, "doRemove");
		final GenerationContext genCtxt = setupAddRemoveMethod(false, method, true);
		genCtxt.addComment("execute remove expressions");
		for (final AggregateExpr expr : exprs) {
			expr.decr(genCtxt);
		}
	}

	/**
	 * Adds the method and declares the before-value local only when some expression can underflow.
	 * For adds, overflow starts as whether the current cache state equals OVERFLOW. The argument
	 * is then cast to the logical or physical row type and its fields are defined, so the bound
	 * expressions can read it.
	 */
	private GenerationContext setupAddRemoveMethod(boolean isAdd, MethodDecl method, boolean isLogical) {
		clazz.add(method);
		final GenerationContext context = new GenerationContext(method, clazz);

		/**
		 * Before we process an add or remove, we will save the old value off to another tuple. If need be, we'll pass this to the calculate method so it knows what the value was
		 * before we applied this add or remove.
		 */
		VarDecl beforeValue = null;

		if (canUnderflow) {
			beforeValue = new VarDecl(valueClass.getType(), "beforeValue", CG.Null);
			context.add(beforeValue);
		}

		if (isAdd) {
			overflow = new VarDecl(boolean.class, "overflow", new MethodCall("getCurrentCacheState")
					.call("equals", CG.literal(DynAggregateAccumulator.CacheState.OVERFLOW)));
			context.add(overflow);
		}

		if (isLogical) {
			final Type valueType = valueDefiner.getArgumentType();
			final VarDecl value = valueType.VarDecl("inputValue", method.getArg(0).cast(valueType)).addTo(context);
			valueDefiner.defineValues(context, value);
		} else {
			final Type valueType = valueDefiner.getPhysicalArgumentType();
			final VarDecl value = valueType.VarDecl("inputValue", method.getArg(0).cast(valueType)).addTo(context);
			valueDefiner.definePhysicalValues(context, value);
		}
		// Setup the accumulation window
		return setupWindow(context, isAdd, beforeValue, isLogical);
	}

	/**
	 * Emits calculate. The argument is cast to the value wrapper. With group-by, the group-by
	 * references are mapped onto the stored group slots, since no input row exists here. Each
	 * expression's unwrapped form is then computed with caching and written to result field index
	 * i, matching resultSchema's order.
	 */
	private void generateCalculate() {
		final MethodDecl calculate = MethodDecl.override(DynAggregateAccumulator.class, "calculate");
		clazz.add(calculate);
		final VarDecl bucket = valueClass.VarDecl("bucket", calculate.getArg(0).cast(valueClass.getType())).addTo(calculate);

		GenerationContext genCtxt = new GenerationContext(calculate, clazz);

		if (hasGroupBy()) {
			defineGroupBy(genCtxt, bucket, true);
		}
		genCtxt = genCtxt.pushWindow(bucket);
		genCtxt.setUseCache(true);

		final VarDecl ret = resultClass.varDecl("ret", resultClass.New()).addTo(genCtxt);
		int index = 0;
		for (final AggregateExpr expr : exprs) {
			genCtxt.addComment(expr.getStringRep());
			final CValue result = genCtxt.calculateWithCaching(expr.getUnwrappedVersion(), true);
			resultClass.assignValue(genCtxt, index, ret, result);
			index++;
		}
		genCtxt.add(new Return(ret));

	}

	/**
	 * Emits doSetSerializedBlobValue, which resurrects a key and state from a blob tuple and
	 * passes them to setNewValue together with the tuple's "_id".
	 */
	private void generateSetSerialisedBlobState() {
		setupMergeSetSerialisedBlobTuple("doSetSerializedBlobValue", "setNewValue", true);
	}

	/**
	 * Emits doMergeSerializedBlobTuple, which resurrects a key and state and passes them to
	 * doMergeValue without an id.
	 */
	private void generateMergeSerialisedBlobStates() {
		setupMergeSetSerialisedBlobTuple("doMergeSerializedBlobTuple", "doMergeValue", false);
	}

	/**
	 * Emits doMergeValue(key, state, groupSize). A null state does nothing. The retriever reads
	 * managed fields from the incoming state cast to the value wrapper, and each aggregate's merge
	 * consumes it.
	 */
	private void generateDoMergeValue() {
		final MethodDecl mergeIn = MethodDecl.override(DynAggregateAccumulator.class, "doMergeValue", true);
		clazz.add(mergeIn);

		final VarDecl key = mergeIn.getArg(0);
		final VarDecl stateArg = mergeIn.getArg(1);
		final VarDecl groupSize = mergeIn.getArg(2);

		final Type wrapperType = valueClass.getType();

		retriever = new StateRetriever() {
			final Expr state = new VarDecl(wrapperType, "_state2", stateArg.cast(wrapperType)).addTo(mergeIn);

			@Override
			public CLValue getState(int index) {
				return valueClass.getValue(state, index);
			}

			@Override
			public CLValue getState(Expr obj, int index) {
				return valueClass.getValue(obj, index);
			}

			@Override
			public Expr getUnmanagedState() {
				return state;
			}
		};

		GenerationContext genCtxt = new GenerationContext(mergeIn, clazz);

		genCtxt = genCtxt.startIf(Op.NOT(stateArg.isNull()));
		// Without group-by, the key must be null and the incoming state is merged into the single
		// global value.
		if (!hasGroupBy()) {
			genCtxt.add(new Assert(key.isNull()));
			GenerationContext window = genCtxt.pushWindow(new This().call("getValue").cast(valueClass.getType()));
			generateActualMerge(window, retriever, new This().call("getValue"));
			genCtxt.add(new This().call("setDirty"));
			genCtxt.add(new This().call("incrementSize"));
		} else {
			VarDecl bucketKey = new VarDecl(keyClass.getType(), null, key.cast(keyClass.getType())).addTo(genCtxt);
			VarDecl cloneBucketKey = null;
			final boolean canUseCloneKey;
			final VarDecl gbb;

			// When lowering applies, the key is cloned and its flagged slots are lowered before
			// lookup. For example, incoming keys ("ABC") and ("abc") both look up the bucket for
			// ("abc").
			if (needLowering != null) {
				canUseCloneKey = true;
				cloneBucketKey = new VarDecl(bucketKey.getType(), null, bucketKey.call("clone").cast(bucketKey.getType()));
				genCtxt.add(cloneBucketKey);

				// Check the groupby fields in the key
				for (int i = 0; i < groupBy.length; i++) {
					if (groupByOffset[i] != -1 && needLowering[i]) {
						keyClass.assignValue(genCtxt, i, cloneBucketKey, convertToLowerCase(keyClass.getValue(cloneBucketKey, i), i, genCtxt));
					}
				}

				gbb = valueClass.VarDecl(null, new This().call("getValueByKey", cloneBucketKey).cast(valueClass.getType())).addTo(genCtxt);
			} else {
				canUseCloneKey = false;
				gbb = valueClass.VarDecl(null, new This().call("getValueByKey", bucketKey).cast(valueClass.getType())).addTo(genCtxt);
			}
			// No existing bucket: a clone of the incoming state becomes the bucket, with its
			// unmanaged state merged in and its group slots lowered. It is stored under a cloned
			// key with the given group size.
			genCtxt = genCtxt.startIf(gbb.isNull());
			if (cloneBucketKey == null) {
				cloneBucketKey = new VarDecl(bucketKey.getType(), null, bucketKey.call("clone").cast(bucketKey.getType()));
				genCtxt.add(cloneBucketKey);
			}
			genCtxt.add(gbb.assign(stateArg.call("cloneDCB").cast(valueClass.getType())));

			for (final AggregateExpr expr : exprs) {
				expr.mergeUnmagedState(genCtxt.pushWindow(gbb), retriever.getUnmanagedState());
			}
			//Apply lowering
			if (needLowering != null) {
				for (int i = 0; i < groupBy.length; i++) {
					final int offset = groupByOffset[i];
					if (offset != -1 && needLowering[i]) {
						final CValue newVal = valueClass.getValue(gbb, offset);
						valueClass.assignValue(genCtxt, offset, gbb, convertToLowerCase(newVal, i, genCtxt));
					}
				}
			}

			genCtxt.add(new This().call("setValue", cloneBucketKey, gbb));
			genCtxt.add(new This().call("setSize", cloneBucketKey, groupSize));
			genCtxt.add(new This().call("setKeyIdentifier", cloneBucketKey));
			genCtxt.add(new This().call("setDirty", cloneBucketKey));

			// Existing bucket: a zero group size skips both the size change and the merge. For
			// example, groupSize 0 only results in dirty marking.
			genCtxt = genCtxt.addElse();
			genCtxt = genCtxt.startIf(Op.NOT(Op.EQ_0(groupSize)));
			genCtxt.add(new This().call("incrementSize", canUseCloneKey ? cloneBucketKey : bucketKey, groupSize));
			final GenerationContext windowGenCtxt = genCtxt.pushWindow(gbb);
			generateActualMerge(windowGenCtxt, retriever, gbb);
			genCtxt = genCtxt.endIf();
			// The bucket is marked dirty only if it is not dirty already; without lowering, a
			// clone of the key is passed rather than the caller's key.
			genCtxt = genCtxt
					.startIf(Op.NOT(new This().call("isDirty", canUseCloneKey ? cloneBucketKey : bucketKey)));
			genCtxt.add(new This().call("setDirty", canUseCloneKey ? cloneBucketKey
					: bucketKey.call("clone").cast(bucketKey.getType())));
			genCtxt = genCtxt.endIf();

			genCtxt = genCtxt.endIf();
		}
		genCtxt = genCtxt.endIf();
	}

	/**
	 * Rebinds the bucket's group-by values for the expressions without selective caching. It
	 * overwrites the bucket's group slots with the incoming state's values, lowered when flagged,
	 * and then lets every aggregate merge its own state through the retriever.
	 */
	private void generateActualMerge(GenerationContext genCtxt, StateRetriever retriever, Expr bucket) {
		if (hasGroupBy()) {
			genCtxt.addComment("maintaining groupby fields in merge");
			defineGroupBy(genCtxt, bucket, false);
			for (int i = 0; i < groupBy.length; i++) {
				final int offset = groupByOffset[i];
				if (offset != -1) {
					final CValue newVal = retriever.getState(offset);
					valueClass.assignValue(genCtxt, offset, bucket,
							(needLowering != null && needLowering[i] ? convertToLowerCase(newVal, i, genCtxt) : newVal));
				}
			}
		}

		for (final AggregateExpr expr : exprs) {
			expr.merge(genCtxt, retriever);
		}
	}

	/**
	 * Emits getGroupByExprs as a static list of strings: the original group-by strings in the
	 * string form, or each bound expression's string form otherwise. Collections.EMPTY_LIST is
	 * returned when there is no group-by.
	 */
	private void generateGetGroupByExprs() {
		final MethodDecl getGroupByExprsMethod = MethodDecl.override(DynAggregateAccumulator.class, "getGroupByExprs");
		clazz.add(getGroupByExprsMethod);

		if (hasGroupBy()) {
			final Expr[] exprs = new Expr[groupBy.length];
			final boolean needsParsing = projection != null;

			for (int i = 0; i < exprs.length; i++) {
				// needsParsing here means the string form was used, so the original group-by text
				// is available by the same index.
				exprs[i] = CG.literal(needsParsing ? this.groupByExprs[i] : groupBy[i].getStringRep());
			}

			final FieldDecl groupByExprs = new FieldDecl(List.class, "m_groupByExpressions", Modifier.STATIC | Modifier.PRIVATE | Modifier.FINAL,
					new StaticMethodCall(Arrays.class, "asList", exprs));

			clazz.add(groupByExprs);
			getGroupByExprsMethod.add(new Return(groupByExprs));
		} else {
			getGroupByExprsMethod.add(new Return(new StaticVarRef(Collections.class, "EMPTY_LIST")));
		}

	}

	private void generateGetValueFactory() {
		final MethodDecl getFactMethod = MethodDecl.override(DynAggregateAccumulator.class, "getValueFactory");
		clazz.add(getFactMethod);
		getFactMethod.add(new Return(valueTupleFactory));
	}

	private void generateGetKeySchema() {
		final MethodDecl method = MethodDecl.override(DynAggregateAccumulator.class, "getKeySchema");
		clazz.add(method);

		if (hasGroupBy()) {
			method.add(new Return(keySchema));
		} else {
			method.add(new Return(CG.Null));
		}
	}

	private void generateGetValueSchema() {
		final int modifier = Modifier.STATIC | Modifier.PRIVATE | Modifier.FINAL;
		final FieldDecl schema = new FieldDecl(Schema.class, "_VALUE_SCHEMA", modifier, CG.literal(resultSchema));
		clazz.add(schema);

		final MethodDecl method = MethodDecl.override(DynAggregateAccumulator.class, "getValueSchema");
		clazz.add(method);
		method.add(new Return(schema));
	}

	private void generateGetValueTupleSchema() {
		final int modifier = Modifier.STATIC | Modifier.PRIVATE | Modifier.FINAL;
		final FieldDecl schema = new FieldDecl(Schema.class, "_VALUE_TUPLE_SCHEMA", modifier, CG.literal(valueDefiner.getRowSchema()));
		clazz.add(schema);

		final MethodDecl method = MethodDecl.override(DynAggregateAccumulator.class, "getValueTupleSchema");
		clazz.add(method);
		method.add(new Return(schema));
	}

	/**
	 * Emits copyUnmanaged. Without unmanaged state the argument is returned as is, and a null
	 * argument is always returned unchanged. Otherwise each expression copies its state into the
	 * same wrapper object, which is returned.
	 */
	private void generateCopyUnmanaged() {
		final MethodDecl copy = MethodDecl.override(DynAggregateAccumulator.class, "copyUnmanaged");
		clazz.add(copy);
		GenerationContext genCtxt = new GenerationContext(copy, clazz);
		if (!usesUnmanagedState) {
			genCtxt.add(new Return(copy.getArg(0)));
			return;
		}

		genCtxt = genCtxt.startIf(copy.getArg(0).isNull());
		genCtxt.add(new Return(copy.getArg(0)));
		genCtxt = genCtxt.endIf();

		final VarDecl input = new VarDecl(valueClass.getType(), null, copy.getArg(0).cast(valueClass.getType()));
		genCtxt.add(input);

		for (final AggregateExpr expr : exprs) {
			expr.copyState(genCtxt, input, retriever);
		}
		genCtxt.add(new Return(input));
	}

	private void generateDescribe() {
		final MethodDecl describe = MethodDecl.override(DynAggregateAccumulator.class, "describe");
		clazz.add(describe);

		// describe returns the same canonical query text that was hashed into the class name.
		describe.add(new Return(CG.literal(query)));

	}

	/**
	 * hasGroupBy, canOverflow, getCacheSize and canUnderflow return constants fixed at generation
	 * time from preGenSetup's results.
	 */
	private void generateHasGroupBy() {
		final MethodDecl method = MethodDecl.override(DynAggregateAccumulator.class, "hasGroupBy");
		clazz.add(method);
		method.add(new Return(CG.literal(hasGroupBy())));
	}

	private void generateCanOverflow() {
		final MethodDecl method = MethodDecl.override(DynAggregateAccumulator.class, "canOverflow");
		clazz.add(method);
		method.add(new Return(CG.literal(canOverflow)));
	}

	private void generateGetCacheSize() {
		final MethodDecl method = MethodDecl.override(DynAggregateAccumulator.class, "getCacheSize");
		clazz.add(method);
		method.add(new Return(CG.literal(cacheSize)));
	}

	private void generateCanUnderflow() {
		final MethodDecl method = MethodDecl.override(DynAggregateAccumulator.class, "canUnderflow");
		clazz.add(method);
		method.add(new Return(CG.literal(canUnderflow)));
	}

	/**
	 * Emits doMarkDirty(Tuple). With group-by, it rebuilds the key from the tuple's blob and marks
	 * that key dirty; otherwise it marks the single value dirty.
	 */
	private void generateDoMarkDirty() {
		final MethodDecl method = MethodDecl.override(DynAggregateAccumulator.class, "doMarkDirty", Tuple.class);
		clazz.add(method);

		GenerationContext genCtxt = new GenerationContext(method, clazz);

		if (hasGroupBy()) {
			genCtxt.add(new MethodCall("markDirty", resurrectBlobKey(method, method.getArg(0))));
		} else {
			genCtxt.add(new This().call("setDirty"));
		}
	}

	/**
	 * Emits doGetKeyFromValue. It returns null without group-by. Otherwise it obtains a key
	 * instance for the key schema, binds the argument as a logical row, and fills each key slot
	 * from the evaluated group-by, lowered when flagged.
	 */
	private void generateDoGetKeyFromValue() {
		final MethodDecl method = MethodDecl.override(DynAggregateAccumulator.class, "doGetKeyFromValue");
		clazz.add(method);

		if (!hasGroupBy()) {
			method.add(new Return(CG.Null));
			return;
		}

		GenerationContext context = new GenerationContext(method, clazz);

		final VarDecl key = keyClass.varDecl("key",
				new StaticMethodCall(DataClassFactories.class, "getDataClass", new This().call("getKeySchema")).cast(keyClass.getType())).addTo(context);

		final Type valueType = valueDefiner.getArgumentType();
		final VarDecl value = valueType.VarDecl("value", method.getArg(0).cast(valueType)).addTo(context);

		valueDefiner.defineValues(context, value);
		for (int i = 0; i < groupBy.length; i++) {
			final CValue origVal = groupBy[i].calculate(context);
			final CValue val = (needLowering != null && needLowering[i] ? convertToLowerCase(origVal, i, context) : origVal);
			keyClass.assignValue(context, i, key, val);
		}
		method.add(new Return(key));
	}

	private void generateGetApproximateKeySize() {
		final MethodDecl method = MethodDecl.override(DynAggregateAccumulator.class, "getApproximateKeySize");
		clazz.add(method);

		if (hasGroupBy()) {
			method.add(new Return(approxKeySize));
		} else {
			// Without group-by there is no key, so its approximate size is reported as 0.
			method.add(new Return(CG.literal(0)));
		}
	}

	private void generateGetApproximateValueSize() {
		final MethodDecl method = MethodDecl.override(DynAggregateAccumulator.class, "getApproximateValueSize");
		clazz.add(method);
		method.add(new Return(approxValueSize));
	}

	private void generateGetGroupByKeyTupleFactory() {
		final MethodDecl method = MethodDecl.override(DynAggregateAccumulator.class, "getGroupByKeyTupleFactory");
		clazz.add(method);
		if (hasGroupBy()) {
			method.add(new Return(groupByKeyTupleFactory));
		} else {
			method.add(new Return(CG.Null));
		}
	}

	/**
	 * Makes group-by references resolve to the bucket's stored slots. A group-by is simplified
	 * first; if that fails, the failure is logged and the original is kept. A plain field
	 * reference becomes a field definition on its tuple handle, while a computed group-by is
	 * cached so expressions reuse the stored value instead of recomputing it.
	 */
	private void defineGroupBy(GenerationContext genCtxt, Expr bucket, boolean setupSelectiveCaching) {
		assert hasGroupBy() : this;
		for (int i = 0; i < groupBy.length; i++) {
			AggregateExpr simplified = groupBy[i];
			try {
				simplified = simplified.simplify();
			} catch (final ExprException e) {
				Msg.debug(e);
			}
			final AggregateExpr unwrapped = simplified.getUnwrappedVersion();
			if (unwrapped instanceof TupleFieldRef) {
				final TupleFieldRef tfr = (TupleFieldRef) unwrapped;
				final CValue val = valueClass.getValue(bucket, groupByOffset[i]);
				genCtxt.defineField(tfr.getTupleHandle(), tfr.getName(), val);
			} else {
				final CValue val = valueClass.getValue(bucket, groupByOffset[i]);
				genCtxt.cache(unwrapped, val);
			}
		}
	}

	/**
	 * Emits code that creates a key and fills it from a copy of the bytes in the tuple's
	 * "_groupBykey" blob, starting at offset 0. changed is called after the bytes are loaded.
	 */
	private Expr resurrectBlobKey(IStmtContainer block, Expr keyStateTuple) {
		final Expr key = new VarDecl(keyClass.getType(), "key", keyClass.New());
		block.add(key);

		final VarDecl keyByteView = new VarDecl(ByteArrayView.class, "keyByteView", keyStateTuple.call("getBlobBuffer",
				CG.literal("_groupBykey")));
		block.add(keyByteView);

		block.add(key.call("populateFromBytes", keyByteView.call("copyBytes"), new StaticMethodCall(ByteArrayUtils.class, "get"), CG.literal(0),
				new FieldRef(Type.forClass(RuntimeEnv.class), "DEFAULT_STATIC")));
		block.add(key.call("changed"));

		return key;
	}

	/**
	 * Emits code that creates a value wrapper and populates it from the tuple's "_state" blob.
	 */
	private VarDecl resurrectBlobState(IStmtContainer block, Expr keyStateTuple) {
		final VarDecl stateWrapperDecl = new VarDecl(valueClass.getType(), "value", valueClass.getType().New());
		block.add(stateWrapperDecl);
		block.add(stateWrapperDecl.call("populate", keyStateTuple.call("getBlobBuffer",
				CG.literal("_state"))));
		return stateWrapperDecl;
	}

	/**
	 * The key is null without group-by. Unmanaged state is restored into the resurrected state,
	 * and flagged group slots are lowered in both key and state. The tuple's "_refCount" is passed
	 * as the group size, and the call to the workhorse method is wrapped in a try/catch.
	 */
	private void setupMergeSetSerialisedBlobTuple(String methodName, String workhorseMethodName, boolean needsId) {
		final MethodDecl method = MethodDecl.override(DynAggregateAccumulator.class, methodName);
		clazz.add(method);
		GenerationContext genCtxt = new GenerationContext(method, clazz);

		final VarDecl keyStateTuple = method.getArg(0);

		final Expr keyDCB = hasGroupBy() ? resurrectBlobKey(method, keyStateTuple) : CG.Null;
		final VarDecl stateDCB = resurrectBlobState(method, keyStateTuple);

		if (usesUnmanagedState) {
			for (final AggregateExpr expr : exprs) {
				expr.unCopyState(genCtxt, stateDCB, retriever);
			}
		}
		if (needLowering != null) {
			// convert key and value to lowercase
			for (int i = 0; i < groupBy.length; i++) {
				if (needLowering[i]) {
					keyClass.assignValue(genCtxt, i, keyDCB, convertToLowerCase(keyClass.getValue(keyDCB, i), i, genCtxt));

					final int offset = groupByOffset[i];
					if (offset != -1) {
						valueClass.assignValue(genCtxt, offset, stateDCB, convertToLowerCase(valueClass.getValue(stateDCB, offset), i, genCtxt));
					}
				}
			}
		}

		final Expr groupSize = keyStateTuple.call("getInt", CG.literal("_refCount"));

		final Expr methodCall = needsId ? new MethodCall(workhorseMethodName, keyDCB, stateDCB, groupSize,
				keyStateTuple.call("getLong", CG.literal("_id"))) : new MethodCall(workhorseMethodName, keyDCB, stateDCB, groupSize);
		method.add(CG.wrapInTryCatch(methodCall, null, false));
	}

	/**
	 * Used as the assertion message in defineGroupBy, so it reports all generation state.
	 */
	@Override
	public String toString() {
		return "DynAggregateAccumulatorGen [clazz=" + clazz + ", valueDefiner=" + valueDefiner + ", exprs=" + exprs + ", physicallyBoundExprs="
				+ physicallyBoundExprs + ", groupBy=" + Arrays.toString(groupBy) + ", needLowering=" + Arrays.toString(needLowering) + ", physicalGroupBy="
				+ Arrays.toString(physicalGroupBy) + ", resultSchema=" + resultSchema + ", query=" + query + ", queryRepMD5Hash=" + queryRepMD5Hash
				+ ", hasOuter=" + hasOuter + ", projection=" + projection + ", groupByExprs=" + Arrays.toString(groupByExprs) + ", projExprs=" + projExprs
				+ ", parsedGroupByExprs=" + parsedGroupByExprs + ", schema=" + schema + ", physicalSchema=" + physicalSchema + ", caseInsensitiveFields="
				+ caseInsensitiveFields + ", canOverflow=" + canOverflow + ", canUnderflow=" + canUnderflow + ", usesUnmanagedState=" + usesUnmanagedState
				+ ", valueClass=" + valueClass + ", groupByOffset=" + Arrays.toString(groupByOffset) + ", resultClass=" + resultClass + ", keyClass=" + keyClass
				+ ", bucketKey=" + groupByKey + ", valueTupleFactory=" + valueTupleFactory + ", keySchema=" + keySchema + ", approxKeySize=" + approxKeySize
				+ ", approxValueSize=" + approxValueSize + ", groupByKeyTupleFactory=" + groupByKeyTupleFactory + ", overflow=" + overflow + ", retriever="
				+ retriever + "]";
	}

}
