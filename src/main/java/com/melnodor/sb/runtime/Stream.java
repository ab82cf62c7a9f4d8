package com.melnodor.sb.runtime;

import com.melnodor.sb.Schema;
import com.melnodor.sb.SchemaUtil;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.Coercer;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.TupleHandle;
import com.melnodor.sb.expr.TupleItem;
import com.melnodor.sb.expr.mapper.FieldMapBuilder;
import com.melnodor.sb.expr.mapper.FieldMapUtil;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.util.Warning;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Streams represent a named connection between one arc output port and that
 * arc's descendent input ports.
 */
public class Stream extends ItemImpl implements TupleItem {

	/**
	 * Contains the CExpr object and string expression of a container
	 * connection, which is an arbitrary StreamBase expression, along with an
	 * optional where expression.
	 */
	public class ContainerConnectionExpression implements LocatedItem {
		private final CExpr expr;
		private final LocatedString stringExpr;
		private final CExpr whereExpr;
		private final LocatedString stringWhereExpr;

		/**
		 * Both expressions must be coercible to string, or an ExprException is thrown. The where
		 * expression is optional.
		 */
		ContainerConnectionExpression(LocatedString expression, LocatedString whereExpression) throws ExprException {
			stringExpr = expression;
			stringWhereExpr = whereExpression;
			// Parse the expression string into a C-Expression.
			ExprContext ctxt = getOwnerApp().newExprContext();
			// Add all fields in our schema if we have one yet.
			if (getSchema() != null) {
				// Field references exist only once a schema is set. Parsing before setSchema
				// leaves the stream's fields unresolvable in the expression.
				ctxt.addFieldReferences(Stream.this);
			}
			CExpr predicateExpr = ctxt.parse(stringExpr);
			// Make sure this expression evaluates to a string.
			if (Coercer.canCoerce(predicateExpr.getType(), CType.STRING)) {
				this.expr = Coercer.coerce(predicateExpr, CType.STRING);
			} else {
				throw new ExprException(predicateExpr.getLocation(), Msg.format(
						"stream {0}, expression \"{1}\" does not evaluate to {2} expression",
						Stream.this.getName(), predicateExpr.getStringRep(), CType.STRING.getDataType()));
			}
			// A null or empty where expression leaves whereExpr null, so callers of
			// getWhereExpression must handle null.
			if (!Util.isEmpty(whereExpression)) {
				CExpr whereExpr = ctxt.parse(stringWhereExpr);
				if (Coercer.canCoerce(whereExpr.getType(), CType.STRING)) {
					this.whereExpr = Coercer.coerce(whereExpr, CType.STRING);
				} else {
					throw new ExprException(whereExpr.getLocation(), Msg.format(
							"stream {0}, where expression \"{1}\" does not evaluate to {2} expression",
							Stream.this.getName(), whereExpr.getStringRep(), CType.STRING.getDataType()));
				}
			} else {
				this.whereExpr = null;
			}
		}

		public CExpr getExpression() {
			return expr;
		}

		public CExpr getWhereExpression() {
			return whereExpr;
		}

		/**
		 * @see com.melnodor.sb.util.LocatedItem#getLocation()
		 */
		public Location getLocation() {
			return stringExpr.getLocation();
		}

		public LocatedString getStringExpression() {
			return stringExpr;
		}

		public LocatedString getWhereStringExpression() {
			return stringWhereExpr;
		}

	}

	private final List<InputPort> targets = new ArrayList<InputPort>();
	private final List<Item> dynvars = new ArrayList<Item>();
	private Schema schema;
	private TypecheckStreamProperties streamProperties;
	private OutputPort source;
	boolean explicitOutputStream;
	boolean explicitInputStream;
	boolean excludeAsInputStream;
	boolean internallyGenerated;
	boolean fromInterface = false;
	boolean forwardDeclared = false;
	private byte[] byteStreamName;
	private boolean excludeAsOutputStream;
	private boolean disabled = false;
	private TupleHandle tupleHandle;
	boolean named = true;
	private boolean isErrorStream = false;
	private StreamPredicate streamPredicate;
	private Module.Scope scope;
	private ContainerConnectionExpression connection;
	private boolean strict = true;
	private String humanReadableName = null;

	public Stream(App ownerApp, LocatedString name, String description) {
		super(ownerApp, name, description);
		tupleHandle = new TupleHandle("Stream_" + name);
		// getBytes() without a charset encodes with the platform default charset.
		byteStreamName = name.getString().getBytes();
	}

	public Stream(App inApp, LocatedString name, Schema schema, String description) throws TypecheckException {
		this(inApp, name, description);
		setSchema(schema);
	}

	public Stream(App inApp, LocatedString name, Schema schema) throws TypecheckException {
		this(inApp, name, schema, null);
	}

	public Stream(App inApp, LocatedString name) throws TypecheckException {
		this(inApp, name, (String) null);
	}

	public void setStreamPredicate(StreamPredicate predicate) {
		// A stream takes only one predicate. The predicate is bound back to this stream before
		// being stored.
		assert streamPredicate == null;
		predicate.setStream(this);
		this.streamPredicate = predicate;
	}

	public StreamPredicate getStreamPredicate() {
		return this.streamPredicate;
	}

	/**
	 * Return a name for this stream which is more human readable. If it is an
	 * explicit input/output stream, this will give a simple human readable
	 * name, assuming the user would not have named their stream in an awful
	 * like way like that. For split steams, which just have an internally
	 * generated name, we give a human readable name that describes which
	 * operator is creating the stream.
	 */
	public String getHumanReadableName() {
		String result = null;
		if (isExplicitInputStream() || isExplicitOutputStream()) {
			result = getName();
		} else {
			// The derived name is cached on first use, so a later rename is not reflected.
			// Explicit input and output streams skip the cache and always return the current name.
			if (humanReadableName == null) {
				// Look for pattern:
				// <dont care>:<operator name>_<uniqifier>_<port#>
				int colonIdx = getName().indexOf(':');
				int underscoreIdx;
				// Example: the name "x:Filter1_3_0" has its colon at 1 and its last underscore
				// before "0", so this yields "Filter1_3, output port #0". The uniquifier stays in
				// the text because only the last underscore is split off.
				if (colonIdx > 0 && (underscoreIdx = getName().lastIndexOf('_')) > 0) {
					humanReadableName = getName().substring(colonIdx + 1, underscoreIdx) + ", output port #"
							+ getName().substring(underscoreIdx + 1);
				} else {
					humanReadableName = getName();
				}
			}
			result = humanReadableName;
		}
		return result;
	}

	public void setExcludeAsOutputStream(boolean excludeAsOutputStream) {
		this.excludeAsOutputStream = excludeAsOutputStream;
	}

	public void setDisabled() {
		disabled = true;
		// A disabled stream is also excluded as an output stream, so isOutputStream returns false
		// for it from now on.
		setExcludeAsOutputStream(true);
	}

	public boolean isDisabled() {
		return disabled;
	}

	/**
	 * @see com.melnodor.sb.expr.TupleItem#getSchema()
	 */
	public Schema getSchema() {
		return schema;
	}

	public void setIsStrictSchema(boolean overrideOldValue, boolean strict) {
		// When not overriding, the value is only compared by an assert. With assertions off, the
		// call changes nothing.
		if (overrideOldValue) {
			this.strict = strict;
		} else {
			// check that they really are the same.
			assert strict == this.strict : "setting param strict to different values";
		}
	}

	public boolean isStrictSchema() {
		return strict;
	}

	public TypecheckStreamProperties getStreamProperties() {
		return streamProperties;
	}

	public byte[] getByteStreamName() {
		return byteStreamName;
	}

	public OutputPort getSource() {
		return source;
	}

	public void setSource(OutputPort source) {
		this.source = source;
	}

	public List<InputPort> getTargets() {
		// The read-only view still reflects targets added later through addTarget.
		return Collections.unmodifiableList(targets);
	}

	public boolean hasMultipleTargets() {
		// Any dynamic variable consumer counts as an extra target, so one input port plus one
		// dynamic variable reports multiple targets.
		return hasDynamicVariableConsumers() || getTargets().size() > 1;
	}

	public boolean hasDynamicVariableConsumers() {
		return dynvars.size() > 0;
	}

	public boolean isBoundaryStream() {
		return !isInternallyGenerated() && isOriginalItem() && (isInputStream() || isOutputStream());
	}

	/**
	 * Used to determine whether the given stream is an input stream. Does not
	 * check whether the stream is enqueueable.
	 * 
	 * @return True if the stream is not excluded as an input stream and is
	 *         either an explicit input stream or has no source.
	 */
	public boolean isInputStream() {
		// Exclusion takes precedence over the explicit flag. Without either flag, any stream with
		// no source is an input stream.
		if (excludeAsInputStream) {
			return false;
		} else if (explicitInputStream) {
			return true;
		} else {
			return (source == null);
		}
	}

	public boolean isOutputStream() {
		if (excludeAsOutputStream) {
			return false;
		} else if (explicitOutputStream) {
			return true;
		} else {
			// A stream with no targets is an output stream unless it was generated internally.
			return (targets.isEmpty()) && !internallyGenerated;
		}
	}

	/**
	 * @return true if this stream requires a call queue to support enqueues
	 *         and/or dequeues.
	 */
	public boolean requiresCallQueue() {
		if (isInputStream()) {
			return true; // user enqueue
		} else if (isOutputStream()) {
			return true; // user dequeue
		} else if (getOwnerApp().intermediateStreamDequeueEnabled()) { // intermediate
																		// stream
																		// dequeue
			return CompilerProperties.getInstance().CODEGEN.INTERMEDIATE_STREAM_DEQUEUE_REGEX
					.matcher(streamProperties.getQualifiedName()).find();
		} else {
			return false;
		}
	}

	/**
	 * @return true if this stream is enqueuable.
	 */
	public boolean isEnqueueable() {
		if (scope == Module.Scope.PUBLIC) {
			return requiresCallQueue();
		} else if (getOwnerApp().isMainModule() && scope != Module.Scope.PRIVATE) {
			return requiresCallQueue();
		} else {
			return false;
		}
	}

	/**
	 * @return true if this stream is dequeuable.
	 */
	public boolean isDequeueable() {
		// Unlike isEnqueueable, the intermediate-stream regex applies here even outside the main
		// module, and to private streams in the main module.
		if (scope == Module.Scope.PUBLIC) {
			return requiresCallQueue();
		} else if (getOwnerApp().isMainModule() && scope != Module.Scope.PRIVATE) {
			return requiresCallQueue();
		} else if (getOwnerApp().intermediateStreamDequeueEnabled()) { // intermediate
																		// stream
																		// dequeue
			return CompilerProperties.getInstance().CODEGEN.INTERMEDIATE_STREAM_DEQUEUE_REGEX
					.matcher(streamProperties.getQualifiedName()).find();
		} else {
			return false;
		}
	}

	/**
	 * @return True when this stream is excluded as an input stream.
	 */
	public boolean excludeAsInputStream() {
		return excludeAsInputStream;
	}

	public boolean isExplicitOutputStream() {
		return explicitOutputStream;
	}

	public void setExplicitOutputStream(boolean explicitOutputStream) {
		this.explicitOutputStream = explicitOutputStream;
	}

	public void setExcludeAsInputStream(boolean excludeAsInputStream) {
		this.excludeAsInputStream = excludeAsInputStream;
	}

	public boolean isErrorStream() {
		return isErrorStream;
	}

	public void setErrorStream(boolean isErrorStream) throws TypecheckException {
		// Both the schema merge and the input exclusion run regardless of the flag value passed
		// in.
		this.isErrorStream = isErrorStream;

		/*
		 * An error stream should have at least the error schema.
		 */
		mergeSchema(getLocation(), SystemApp.getErrorSchema(), true);

		setExcludeAsInputStream(true);
	}

	public void setSchema(Schema schema) throws TypecheckException {
		setSchema(getLocation(), schema);

	}

	public void setSchema(LocatedItem loc, Schema schema) throws TypecheckException {
		// A null schema leaves any existing schema in place.
		if (schema == null) {
			// Some streams take on a result schema later in the compilation
			// process. Open policy for now.
		} else {
			if (this.schema != null) {
				// FIXME - directly merge two schemas
				FieldMapBuilder mapper = FieldMapUtil.strictUnion(loc, this.schema, schema);
				mapper.build(loc, this.schema, schema);
				overrideSchema(mapper.getOutputSchema());
			} else {
				overrideSchema(schema);
			}
		}
	}

	/**
	 * Check to see if adding a particular schema to a result stream is allowed,
	 * i.e. does the new schema already exist, if it already exists will the
	 * additional field start mappings be allowed.
	 * 
	 * @param loc
	 *            location for error messages
	 * @param schema
	 *            the schema to check
	 * @param schemaName
	 *            user friendly schema name for error messages
	 * @throws TypecheckException
	 *             thrown if schema addition is not allowed.
	 */
	public void setSchema(LocatedItem loc, Schema schema, String schemaName) throws TypecheckException {
		if (schema == null) {
			// Some streams take on a result schema later in the compilation
			// process. Open policy for now.
		} else {
			if (this.schema != null) {
				// This variant names the stream and the schema in union error messages.
				FieldMapBuilder mapper = FieldMapUtil.strictUnion(loc, getHumanReadableName(), this.schema, schema);
				mapper.build(schema, schemaName, 0, loc);
				overrideSchema(mapper.getOutputSchema());
			} else {
				overrideSchema(schema);
			}
		}
	}

	/**
	 * With strict set, the schemas are unioned; otherwise strictSuperset is used. With no current
	 * schema, the new one is taken as is.
	 */
	public void mergeSchema(LocatedItem loc, Schema newSchema, boolean strict) throws TypecheckException {
		if (schema == null) {
			overrideSchema(newSchema);
		} else {
			FieldMapBuilder mapper;
			if (strict) {
				mapper = FieldMapUtil.strictUnion(loc, newSchema, schema);
			} else {
				mapper = FieldMapUtil.strictSuperset(loc, newSchema, schema);
			}
			mapper.build(loc, newSchema, schema);
			overrideSchema(mapper.getOutputSchema());
		}
	}

	/**
	 * Just like the name says, this schema will override the current schema, or
	 * set it if one does not exist. This should be used with great care, as it
	 * can make datatypes change after a schema has been bound.
	 * 
	 * @param schema
	 *            the schema that will override the current schema.
	 * @throws TypecheckException
	 */
	@Deprecated
	public void overrideSchema(Schema schema) throws TypecheckException {
		// The schema is assigned before the multi-capture check, so a stream that fails the check
		// still holds the new schema when the exception propagates.
		this.schema = schema;
		if (isExplicitInputStream() && SchemaUtil.hasMultiCapture(schema)) {
			throw new TypecheckException(getLocation(),
					Msg.format("Schema {0} for input stream {1} has more than one capture field at the same level.",
							schema.toHumanString(), getName()));
		}
		this.getOwnerApp().getTypecheckEnv().addAnonSchema(schema);
		// The properties capture input/output status as of now. Later changes to targets, source
		// or exclusion flags are not reflected until the schema is overridden again.
		streamProperties = new TypecheckStreamProperties(getName(), schema, isInputStream(), isOutputStream());
	}

	public boolean isInternallyGenerated() {
		return internallyGenerated;
	}

	public void setInternallyGenerated(boolean internallyGenerated) {
		this.internallyGenerated = internallyGenerated;
	}

	public TupleHandle getTupleHandle() {
		return tupleHandle;
	}

	public void setTupleHandle(TupleHandle handle) {
		this.tupleHandle = handle;
	}

	/**
	 * Validate that this stream is correctly and completely defined.
	 * 
	 * @throws TypecheckException
	 */
	public void validate() throws TypecheckException {
		// An output stream lacking both schema and source gets the more specific error. Every
		// other stream without a schema fails in the second check.
		if (!isInternallyGenerated() && isOutputStream() && schema == null && source == null) {
			throw new TypecheckException(getLocation(),
					Msg.format("Output stream \"{0}\" has no source defined", getName()));
		} else {
			if (schema == null) {
				throw new TypecheckException(getLocation(),
						Msg.format("Stream \"{0}\" has no schema defined", getName()));
			}
		}
	}

	public void setNamed(boolean named) {
		this.named = named;
	}

	public boolean isNamed() {
		return named;
	}

	public boolean isExplicitInputStream() {
		// A forward-declared stream counts as explicit input only while it still qualifies as
		// input and is not marked as explicit output.
		return explicitInputStream || (isForwardDeclared() && isInputStream() && !isExplicitOutputStream());
	}

	public void setExplicitInputStream(boolean explicitInputStream) {
		this.explicitInputStream = explicitInputStream;
	}

	public boolean isForwardDeclared() {
		return forwardDeclared;
	}

	public void setForwardDeclared(boolean forwardDeclared) {
		this.forwardDeclared = forwardDeclared;
	}

	public void setScope(Module.Scope scope) {
		// A null scope is ignored, leaving the previous scope.
		if (scope != null) {
			this.scope = scope;
		}
	}

	public Module.Scope getScope() {
		return this.scope;
	}

	/**
	 * @see com.melnodor.sb.runtime.AppItem#visit(com.melnodor.sb.runtime.AppItemVisitor,
	 *      java.lang.Object)
	 */
	public <E extends Exception, O> void visit(AppItemVisitor<E, O> visitor, O visitContext) throws E {
		visitor.visitStream(this, visitContext);

	}

	public String describeType() {
		return "stream";
	}

	@Override
	public List<Item> postProcess() throws TypecheckException {
		// A container connection is rejected unless the stream is an input or output stream at
		// post-processing time.
		if ((connection != null) && !isOutputStream() && !isInputStream()) {
			throw new TypecheckException(connection, invalidConnectionExpressionMessage(getName(), connection.stringExpr.toString()));
		}
		
		// An error stream that is neither connected nor an explicit output produces a warning
		// rather than an error.
		if (this.isErrorStream() && 
				!this.isExplicitOutputStream() &&
				Util.isEmpty(getTargets()) ) {
			getOwnerApp().addWarning(Warning.WarningKind.UNCONNECTED_ERROR_PORT_OR_STREAM, getLocation(),
					MessageFormat.format(
							"The error stream {0} is unconnected; errors will not be handled",
							this.getName()));
		}
		return super.postProcess();
	}

	public static String invalidConnectionExpressionMessage(String name, String expression) {
		return Msg.format(
				"Stream \"{0}\", container-connection \"{1}\": connections are only valid for public input and output streams",
				name, expression);
	}

	public ContainerConnectionExpression getConnection() {
		return connection;
	}

	public void setConnection(LocatedString conn, LocatedString whereExpression) throws StreamBaseException {
		// A null or empty connection string leaves any existing connection unchanged.
		if (!Util.isEmpty(conn)) {
			this.connection = new ContainerConnectionExpression(conn, whereExpression);
		}
	}

	public void addTarget(InputPort target) {
		this.targets.add(target);
	}

	public void addDynvar(DynamicVariable dynamicVariable) {
		dynvars.add(dynamicVariable);
	}

}
