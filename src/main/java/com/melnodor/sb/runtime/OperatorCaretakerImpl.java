/*
 * Wraps one operator instance and stands between it and the running module. The constructor
 * creates the operator by reflection and registers this object as its caretaker. Typecheck-time
 * calls (setParameters, addInputSchema, setOutputSchema, typecheck) record the port schemas.
 * init() then queues artifact tasks that build a data-class tuple factory and capture transformers
 * for each port, and a last task calls the operator's own init. At runtime, inbound data classes
 * or bytes become tuples for operator.processTuple. Outbound tuples are schema-checked, turned
 * back into data classes and handed on, either synchronously through sendOutputImplOther or
 * asynchronously through queued stream targets, while errors become AdapterExceptions passed to
 * the abstract emitError under the parallel root's lock.
 */
package com.melnodor.sb.runtime;

import com.lanbeto.platform.Transaction;
import com.melnodor.sb.Cancellable;
import com.melnodor.sb.CaptureTransformStrategy;
import com.melnodor.sb.Constants;
import com.melnodor.sb.ReadWriteTupleWrapper;
import com.melnodor.sb.Schema;
import com.melnodor.sb.SchemaUtil;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.StreamBaseRuntimeException;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleCaptureTransformer;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.TupleJSONUtil;
import com.melnodor.sb.client.ClientProperties;
import com.melnodor.sb.client.StreamBaseURI;
import com.melnodor.sb.client.internal.AbstractTransaction;
import com.melnodor.sb.client.internal.TransactionIsolationLevel;
import com.melnodor.sb.codegen.activevoice.DataClassTupleBase;
import com.melnodor.sb.codegen.artifact.ArtifactTaskManager;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.dataclass.activevoice.DataClassFactories;
import com.melnodor.sb.dataclass.activevoice.DataClassTupleFactory;
import com.melnodor.sb.dataclass.activevoice.FieldTransformer;
import com.melnodor.sb.expr.mapper.FieldMapUtil;
import com.melnodor.sb.ir.ClusterAwareIr;
import com.melnodor.sb.operator.AlreadyRegisteredException;
import com.melnodor.sb.operator.OperatorInternal;
import com.melnodor.sb.operator.ResourceNotFoundException;
import com.melnodor.sb.operator.TableAccessor;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.operator.internal.OperatorCaretaker;
import com.melnodor.sb.operator.internal.SBIntrospector;
import com.melnodor.sb.operator.parameter.ResourceFilePropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBBeanInfo;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.qt.dtm.runtime.DtmUtils;
import com.melnodor.sb.qt.runtime.RuntimeTable;
import com.melnodor.sb.qt.runtime.TableAccessorImpl;
import com.melnodor.sb.runtime.exceptions.AdapterException;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.CSV;
import com.melnodor.sb.util.ErrorFormatter;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Path;
import com.melnodor.sb.util.SBByteOrder;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.util.internal.InternalProperties;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.io.File;
import java.io.InputStream;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.sql.Connection;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;

/**
 * Subclasses supply the parameter schemas, the generated output schemas and the sink for
 * AdapterException. They may also override sendOutputImplOther and incrementOutputStats, which do
 * nothing in this class.
 */
public abstract class OperatorCaretakerImpl implements OperatorCaretaker, CallQueueTarget, InitLevels {
	
	/**
	 * Created once in the constructor. Lifecycle, state and cluster queries are all delegated to
	 * this instance.
	 */
	private final com.melnodor.sb.operator.Operator operator;
	
	/**
	 * Input schemas as given at typecheck time, kept in the order of addInputSchema calls. Port i
	 * is element i.
	 */
	private final List<Schema> inputSchemas = new ArrayList<Schema> (2);
	/**
	 * Output schemas as given at typecheck time. setOutputSchema only appends here, in strict port
	 * order, so the list size is the output port count.
	 */
	private final List<Schema> outputSchemas = new ArrayList<Schema>(2);
	/**
	 * Holds one list per output port, created empty by setOutputSchema. Entry 0 is the runtime
	 * schema that init's completion task adds. checkSchema appends further accepted schemas so
	 * later sends can match them by identity.
	 */
	private final List<ArrayList<Schema>> validatedOutputSchemas = new ArrayList<ArrayList<Schema>>(2);
	
	/**
	 * Holds the integer code from SBByteOrder.getOrder. processTuple(byte[]) converts it back to
	 * decode incoming bytes.
	 */
	private final int byteOrder;
	private final String operatorClassName;
	private final SBIntrospector introspector;
	private final Module module;
	private final Path operatorPath;
	/**
	 * Indexed by output port. createParallelStreamTarget uses it to name the queued stream target
	 * for asynchronous output.
	 */
	private final String[] outputStreamNames;
	
	private final com.melnodor.sb.operator.Operator.RuntimeEnvironment
		operatorRuntimeEnvironment = new RuntimeEnvImpl();
	
	//Cluster-aware attributes
	private final ClusterAwareIr.ClusterAwareType clusterAwareType;
	/**
	 * The quorum-lost flag and the active zone, node count and partitions below are only read when
	 * building the ClusterAware in init and in getClusterAwareAsString.
	 */
	private final boolean clusterAwareQuorumLost;
	private final String clusterAwareActiveAvailabilityZone;
	private final long clusterAwareActiveNodes;
	private final String[] clusterAwareActivePartitions;

	/**
	 * addInputSchema and clearInputSchemas keep this equal to inputSchemas.size(), but
	 * setInputPortCount can set it directly. init sizes every per-port input array from it.
	 */
	private int numInputs;
	
	// Generated resources, created in init()
	private Schema[] transformedInputSchemas;
	/**
	 * Per-port capture transformers for input. An entry stays null when the capture manager
	 * returns none, and processDataClass then skips the transform.
	 */
	private FieldTransformer[] transformersIn;
	/**
	 * Per-port factories that turn data classes into tuples the operator sees. These are filled
	 * only by init's completion tasks.
	 */
	private DataClassTupleFactory[] tupleFactoriesIn;
	/**
	 * One reusable tuple per input port. It is created on the first tuple and reset on later ones,
	 * and is used only when the operator asks to reuse tuples.
	 */
	private DataClassTupleBase[] reusedTuplesIn;
	/**
	 * One reusable wrapper per input port. It is reused under the same condition as reusedTuplesIn
	 * and is re-pointed at each new base tuple.
	 */
	private ReadWriteTupleWrapper[] reusedWrappers;
	/**
	 * Runtime output schemas, each an OutputSchema wrapping the capture-expanded schema. Set
	 * directly in init's loop, not in a completion task.
	 */
	private Schema[] transformedOutputSchemas;
	private FieldTransformer[] transformersOut;
	private DataClassTupleFactory[] tupleFactoriesOut;
	
	/**
	 * The thread currently inside operator.processTuple, or null. It is set for the duration of
	 * the call and cleared in finally, and inProcessTuple() compares it with the calling thread to
	 * pick a stream target holder.
	 */
	private Thread inProcessTuple = null;
	/**
	 * One flag per output port. setOutputSchema grows the array so warnNonGeneratedTupleUsed logs
	 * at most once per port.
	 */
	private AtomicBoolean[] nonGeneratedTupleWarning = new AtomicBoolean[0];
	
	/**
	 * Set only after operator.typecheck returns normally, so a failed typecheck may be retried,
	 * but a second successful one is refused.
	 */
	private boolean typechecked = false;
	/**
	 * Set inside init's last completion task, before operator.init runs. From then on
	 * getInputSchema and getOutputSchema return runtime schemas, and checkSchema lets sends
	 * through.
	 */
	private boolean initialized = false;
	/**
	 * Copied from the operator after its init. When true, sendOutputTupleImpl skips the
	 * inefficient-tuple check.
	 */
	private boolean isPassThru = false;
	private boolean isErrorReported = false; // an unexpected processTuple error was already reported in the current transaction

	/**
	 * Created in init only for the active cluster types or when quorum was lost. Otherwise it
	 * stays null, and shutdown cleans it up and clears it.
	 */
	private ClusterAware clusterAware;
	
	/**
	 * Cached on the first getDynvarsSchema call and never refreshed afterwards.
	 */
	private Schema dynvarsSchema = null;
	/**
	 * Targets used by the thread that is inside processTuple. The holder is created lazily on the
	 * first asynchronous send from that thread.
	 */
	private AsyncStreamTargetHolder streamTargets = null;
	/**
	 * Every other thread gets its own holder. It is sized by getOutputPortCount at that thread's
	 * first use and filled from the shared threadStreamTargetCache.
	 */
	private ThreadLocal<AsyncStreamTargetHolder> threadStreamTargets
		= new ThreadLocal<AsyncStreamTargetHolder> () {
		@Override
		protected AsyncStreamTargetHolder initialValue() {
			return new AsyncStreamTargetHolder();
		}};
	/**
	 * Shared across threads and sized by output port count in init. getTargetUseCache depends on
	 * it, so asynchronous sends from outside processTuple need init to have run.
	 */
	private AsyncStreamTargetCache threadStreamTargetCache;
		
	/**
	 * Records the configuration, creates the operator through its no-argument constructor, sets
	 * its path and start flag, registers this caretaker and builds the introspector used for
	 * parameter access.
	 */
	public OperatorCaretakerImpl(Module module, Path operatorPath, String[] outputStreamNames,
								 Class<? extends com.melnodor.sb.operator.Operator> operatorClass,
								 boolean startWithApp, ClusterAwareIr.ClusterAwareType clusterAwareType,
								 boolean clusterAwareQuorumLost, String clusterAwareActiveAvailabilityZone,
								 long clusterAwareActiveNodes, String[] clusterAwareActivePartitions, ByteOrder byteOrder)
		throws StreamBaseException {

		this.module = module;
		this.byteOrder = SBByteOrder.getOrder(byteOrder);
		this.operatorClassName = operatorClass.getName();
		this.operatorPath = operatorPath;
		this.outputStreamNames = outputStreamNames;
		this.clusterAwareType = clusterAwareType;
		this.clusterAwareQuorumLost = clusterAwareQuorumLost;
		this.clusterAwareActiveAvailabilityZone = clusterAwareActiveAvailabilityZone;
		this.clusterAwareActiveNodes = clusterAwareActiveNodes;
		this.clusterAwareActivePartitions = clusterAwareActivePartitions;
		
		try {
			// A failure to instantiate becomes a StreamBaseException naming the class. Other
			// exceptions from the operator's constructor are not caught here.
			this.operator = operatorClass.newInstance();
		} catch (InstantiationException | IllegalAccessException e) {
			throw new StreamBaseException("Could not instantiate class " + operatorClassName, e);
		}
		operator.setPath(operatorPath);
		// Start-with-app is honoured only for START_WITH_MODULE and TRUE. For example, ACTIVE_ZONE
		// with startWithApp true still gives setStartWithApp(false).
		if (clusterAwareType != ClusterAwareIr.ClusterAwareType.START_WITH_MODULE
				&& clusterAwareType != ClusterAwareIr.ClusterAwareType.TRUE) {
			operator.setStartWithApp(false);
		} else {
			operator.setStartWithApp(startWithApp);
		}
		// Must come before the introspector is built so the operator can reach this caretaker from
		// then on.
		OperatorInternal.setCaretaker(operator, this);
		introspector = new SBIntrospector(operator);
	}

	/**
	 * Return true if the operatorName is in this array.
	 */
	public static boolean operatorNameInArray(String[] stringArray, String operatorName) {
		// Null elements are skipped harmlessly, since equals is called on operatorName. A null
		// operatorName throws NullPointerException once the array is non-empty.
		for (int i = stringArray.length - 1; i >= 0; i--) { // search from the end of the array
			if (operatorName.equals(stringArray[i]))
				return true;
		}
		return false;
	}
	/**
	 * Maps each cluster type to a fixed display text, with the paired aliases sharing one text. A
	 * type outside these cases yields "", and a null type makes the switch throw
	 * NullPointerException.
	 */
	public String getClusterAwareAsString() {
		switch (this.clusterAwareType) {
			case ACTIVE_MULTIPLE_NODES:
				return "Active on " + this.clusterAwareActiveNodes + " nodes";
			case ACTIVE_PARTITIONS:
				return "Active on partitions " + Arrays.toString(this.clusterAwareActivePartitions);
			case ACTIVE_SINGLE_NODE:
				return "Active on single node";
			case ACTIVE_ZONE:
				return "Active on zone " + this.clusterAwareActiveAvailabilityZone;
			case DONT_AUTOSTART:
			case FALSE:
				return "Dont autostart";
			case START_WITH_MODULE:
			case TRUE:
				return "Start with module";
		}
		return "";
	}
                    
	/**
	 * Keeps only the message of the original exception, not the exception itself, and adds
	 * operator class, path, port index and direction ("input" or "output").
	 */
	private StreamBaseException createTransformError(
			StreamBaseException t, int port, String type) {
		String msg = t.getMessage();
		return new StreamBaseException(
				MessageFormat.format(
						"In operator {0} at {1} port {2} cannot represent its runtime {3} schema: {4}. " +
						"Try calling setCaptureStrategy(CaptureTransformStrategy.NEST) in your typecheck method.",
						getOperatorClassName(),
						getOperatorPath(),
						port,
						type,
						msg));
	}

	/**
	 * Can be called once. The per-port factories, transformers and validated schemas are assigned
	 * only inside completion tasks given to the ArtifactTaskManager, not in this method's body, so
	 * they stay null until those tasks run.
	 */
	public void init() throws StreamBaseException {
		if(this.initialized)
			throw new StreamBaseException(
				MessageFormat.format(
					"Attempted to initialize operator {0} twice", 
					this.operatorPath));
		
		// Called before the try, so without a module the UnsupportedOperationException from
		// getCaptureManager propagates unwrapped and no error is emitted.
		CaptureManager cm = getCaptureManager();
		assert cm != null : this;

		try {
			// Sized from getInputPortCount, while the loop below walks inputSchemas, so the two
			// counts are expected to agree.
			transformedInputSchemas = new Schema[getInputPortCount()];
			transformersIn = new FieldTransformer[getInputPortCount()];
			tupleFactoriesIn = new DataClassTupleFactory[getInputPortCount()];
			reusedTuplesIn = new DataClassTupleBase[getInputPortCount()];
			reusedWrappers = new ReadWriteTupleWrapper[getInputPortCount()];

			ArtifactTaskManager artifactTaskManager = MainModule.getArtifactTaskManager();

			// Must exist before any asynchronous send from a thread other than the one in
			// processTuple.
			threadStreamTargetCache = new AsyncStreamTargetCache(getOutputPortCount());

			int i = 0;
			for (final Schema s : inputSchemas) {
				// The lambda runs later and i keeps changing, so each port's index is copied into
				// an effectively final variable.
				final int current = i;
				try {
					// The schema the operator sees for this port under the operator's capture
					// strategy. The null argument is passed as given.
					final Schema topSchema = cm.getSchemaOfTop(getCaptureStrategy(), null, s);

					artifactTaskManager.makeDataClassFactoryTask(topSchema, topSchema);
					artifactTaskManager.makeFullTransformerFromInternalTasks(
							cm, getCaptureStrategy(), s);
					artifactTaskManager.addCompletionTask(() -> {
						DataClassTupleFactory tupleFactory = DataClassFactories.getTupleFactory(topSchema, getRuntimeEnv(), cm);
						tupleFactoriesIn[current] = tupleFactory; 
						Schema tupleSchema = tupleFactory.newDataClassTuple().getSchema();
						// Checks that the factory's tuple schema has the same fields as the top
						// schema. The factory's own schema object is what getRuntimeInputSchema
						// returns.
						assert tupleSchema.sameFieldsAs(topSchema);
						transformedInputSchemas[current] = tupleSchema;
						transformersIn[current] = cm.getFullTransformerFromInternal(
								getCaptureStrategy(), s);
					});
					
					// Incremented only after the port's tasks are registered, so on failure the
					// catch reports the index of the port that failed.
					i++;
				} catch (StreamBaseException t) {
					throw createTransformError(t, i, "input");
				}
			}

			transformedOutputSchemas = new Schema[getOutputPortCount()];
			transformersOut = new FieldTransformer[getOutputPortCount()];
			tupleFactoriesOut = new DataClassTupleFactory[getOutputPortCount()];

			i = 0;
			for (final Schema s : outputSchemas) {
				final int current = i;
				try {
					// Wrapping in OutputSchema makes createTuple on the runtime output schema
					// return generated tuples when the compiler property allows it.
					final Schema actualSchema = newOutputSchema(i, 
							cm.getSchemaOfTop(getCaptureStrategy(), null, s));
					transformedOutputSchemas[i] = actualSchema;

					artifactTaskManager.makeDataClassFactoryTask(
							actualSchema, actualSchema);
					artifactTaskManager.makeFullTransformerToInternalTasks(
							cm, getCaptureStrategy(), s);
					artifactTaskManager.addCompletionTask(() ->{
						DataClassTupleFactory tupleFactory = DataClassFactories.getTupleFactory(actualSchema, getRuntimeEnv(), cm);
						tupleFactoriesOut[current] = tupleFactory;
						Schema tupleFactorySchema = tupleFactory.newDataClassTuple().getSchema();
						assert tupleFactorySchema.sameFieldsAs(actualSchema) :
							"Actual schema: " + actualSchema.toHumanString() + "tupleFactory schema: " + tupleFactorySchema;
						// This becomes entry 0 of the port's validated list, the reference
						// checkSchema compares other schemas against.
						validatedOutputSchemas.get(current).add(actualSchema);
						transformersOut[current] = cm.getFullTransformerToInternal(getCaptureStrategy(), s);
					});
					
					i++;
				} catch (StreamBaseException t) {
					throw createTransformError(t, i, "output");
				}
			}

			// Added after all per-port tasks. It dumps parameters, marks the caretaker initialized
			// so the operator's init can use runtime schemas and send output, runs that init, then
			// reads the pass-through flag.
			artifactTaskManager.addCompletionTask(() -> {
				dumpParameters(operator);
				initialized = true;
				operator.init();
				this.isPassThru = operator.isPassthruOperator();
				// && binds tighter than ||, so ClusterAware is built when the type is none of the
				// four start flags or when quorum was lost. For example, TRUE with quorum lost
				// true builds one, and TRUE with false does not.
				if (clusterAwareType != ClusterAwareIr.ClusterAwareType.DONT_AUTOSTART &&
						clusterAwareType != ClusterAwareIr.ClusterAwareType.START_WITH_MODULE &&
						clusterAwareType != ClusterAwareIr.ClusterAwareType.FALSE &&
						clusterAwareType != ClusterAwareIr.ClusterAwareType.TRUE ||
						clusterAwareQuorumLost) {
					clusterAware =  new ClusterAware(operator.getName(), module, clusterAwareType, clusterAwareActiveNodes, clusterAwareActiveAvailabilityZone, clusterAwareActivePartitions, clusterAwareQuorumLost);
				}
			});
		} catch (Throwable t) {
			// Anything thrown while queuing tasks is unwrapped from a transaction exception,
			// logged, reported as a fatal error and rethrown. A failure inside emitError is
			// attached as suppressed rather than replacing the first error.
			Throwable cause = DtmUtils.checkForTransactionException(t);
			String msg = formatException("Init", cause);
			Msg.debug(cause);
			StreamBaseException exception = new StreamBaseException(msg, cause);
			try {
				emitError(true, msg);
			} catch (Throwable e) {
				cause = DtmUtils.checkForTransactionException(e);
				exception.addSuppressed(cause);
			}
			throw exception;
		}
	}

	
	@Override
	public boolean isDesignTime() {
		return module == null;
	}

	@Override
	public boolean isRuntime() {
		return module != null;
	}
	
	private String formatException(String methodName, Throwable t) {
		return Msg.format(
		"{0} exception for {1} : {2}", methodName, getName(), ErrorFormatter.format(t));
	}
	
	@Override
	public Cancellable scheduleCancellable(Timestamp msecs, final Runnable runner) {
		return module.getParallelRoot().scheduleCancellable(
				msecs, new ModuleRunnable()	{
			@Override public void run() { runner.run(); }
		});
	}

	
	@Override
	public final void setManagedState(String key, Serializable value) {
		// These preconditions are checked only with assertions enabled. Without them, a call
		// outside a transaction or without a module reaches module.setManagedState directly.
		assert getDataStorageMethod().isTransactionalMemory() : this;
		assert Transaction.isActive() : this;
		assert module != null : this;
		module.setManagedState(key, value);
	}

	
	@Override
	public final Serializable getManagedState(String key) {
		assert getDataStorageMethod().isTransactionalMemory() : this;
		assert Transaction.isActive() : this;
		assert module != null : this;
		return module.getManagedState(key);
	}

	
	@Override
	public final boolean isConcurrentByDefault() {
		return getOperator().isConcurrentByDefault();
	}

	
	@Override
	public String eval(String st, Tuple t) throws StreamBaseException {
		if (module == null)
			throw new UnsupportedOperationException(
				"Cannot evaluate an expression in an environment without a module");
		Object ret = module.evaluateExprInContext(st, t);
		if (ret==null)
			return null;
		return ret.toString();
	}

	@Override
	public void setDynamicVariable(String name, Object value) throws StreamBaseException {
		if (module == null)
			throw new UnsupportedOperationException(
				"Cannot set a dynamic variable's value in an environment without a module");
		module.setDynamicVariable(name, value);
	}

	@Override
	public Schema getNamedSchema(String name) {
		if (module != null)
			return module.getEnv().getTypecheckEnv().getNamedSchema(name);
		throw new UnsupportedOperationException(
			"Cannot get a named-schema in an environment without a module");
	}

	/**
	 * The first call fixes the schema. A module with no dynamic variables yields EMPTY_SCHEMA, and
	 * a TupleException becomes an unchecked StreamBaseRuntimeException.
	 */
	@Override
	public Schema getDynvarsSchema() {
		if (module != null) {
			try {
				if (dynvarsSchema == null) {
					Tuple t = module.getDynamicVariables();
					dynvarsSchema = (t == null ? Schema.EMPTY_SCHEMA : t.getSchema());
				}
				return dynvarsSchema;
			}
			catch (TupleException e) {
				throw new StreamBaseRuntimeException("Error retrieving dynvars schema", e);
			}
		}
		throw new UnsupportedOperationException(
			"Cannot get acess dynamic variables schema in an environment without a module");
	}

	@Override
	public Tuple getDynvars() throws TupleException {
		if (module != null) {
			Tuple ret = module.getDynamicVariables();
			// A module without dynamic variables yields EMPTY_TUPLE rather than null.
			return ret == null ? Tuple.EMPTY_TUPLE : ret;
		}
		throw new UnsupportedOperationException(
			"Cannot get acess dynamic variables in an environment without a module," +
			" that is, when the server is not running");
	}

	@Override
	public Schema getSchemaForCapture(String captureName, int depth) {
		if (module != null) {
			// The path passed is the module's own, so the first loop stops at once and the lookup
			// effectively finds the nearest module at or above this one that has a capture
			// manager.
			Module m = getHygienicParentWithPath(module.getPath());
			return m.getCaptureManager().getSchemaOfCapture(captureName, depth);
		}
		throw new UnsupportedOperationException(
			"Cannot get schema for capture in an environment without a module");
	}

	@Override
	public boolean supportsTransactionalMemory() { return false; }

	public CaptureManager getCaptureManager() {
		if (module != null)
			return module.getCaptureManager();
		throw new UnsupportedOperationException(
			"Cannot get schema for capture in an environment without a module");
	}

	/**
	 * First walks up the parents until a module with path p is found, then keeps walking up until
	 * one has a capture manager. It returns null if either walk runs off the top.
	 */
	private Module getHygienicParentWithPath(Path p) {
		Module m = module;
		while( m != null && !m.getPath().equals(p) ) m = m.getParent(); // find the module at p
		while( m != null && m.getCaptureManager() == null ) m = m.getParent(); // move upstream til someone with a CM
		return m;
	}
	
	/**
	 * Lets a tuple through when its schema is one already accepted for the port, by identity, or
	 * when it is equal to or has the same field types as entry 0. For example, a second schema
	 * object with the same field types passes once and is then appended, so later sends match by
	 * identity.
	 */
	private void checkSchema(int port, Schema current, String method) throws StreamBaseException {
		// initialized is false until init's last task runs, so any send before then, including
		// from the operator's typecheck, is refused.
		if (!this.initialized)
			throw new IllegalStateException(MessageFormat.format(
				"sendOutput called during typecheck of the Java Operator {0}",
				this.operatorClassName));
		
		// With two output ports, a send on port 2 fails with "Port number 2 > max port number 1".
		if (port >= this.getOutputPortCount())	
			throw new StreamBaseException(
				Msg.format("Port number {0} > max port number {1}",
						port,this.getOutputPortCount()-1));			

		boolean found = false;
		ArrayList<Schema> validated = this.validatedOutputSchemas.get(port);
		int size = validated.size();
		for(int i=0;i<size; i++) { 
			if(validated.get(i) == current) { found = true; break; }
		}
		
		if(!found) {
			// accept schemas that are equal to, or have the same field types as, the port schema
			if(!(validated.get(0).equals(current) ||
				 validated.get(0).sameFieldTypes(current)))
				throw new StreamBaseException(
					Msg.format("Illegal schema for tuple in {0} for port {1}.  Expected {2}, given {3}",
							method, 
							port, 
							getOutputSchema(port).toHumanString(), 
							current.toHumanString()));
			
			validated.add(current);
		}
	}
	
	@Override
	public final void sendOutput(int port, Tuple tuple) throws StreamBaseException {
		// Whether a plain sendOutput is treated as asynchronous is fixed by the system property.
		sendOutput(InternalProperties.System.JAVA_SEND_ALL_ASYNC, port, tuple);
	}
	
	/**
	 * Takes the parallel root's lock only for synchronous sends from an operator-owned thread with
	 * a module, when the send-all-async property is off, the avoid-deadlock property is on and the
	 * root actually has a lock.
	 */
	private boolean shouldAvoidDeadlock(Thread t,boolean async) {
		return !async && 
				module != null &&
				t instanceof 
					com.melnodor.sb.operator.Operator.OperatorThread 
				&& !InternalProperties.System.JAVA_SEND_ALL_ASYNC && 
				InternalProperties.System.JAVA_AVOID_DEADLOCK &&
				module.getParallelRoot().getLock() != null;
	}

	/**
	 * Each attempt waits stateChangeTimeout/5 + 1 ms; for example, a timeout of 10000 waits 2001
	 * ms. Interrupts are swallowed, and between attempts a thread told to stop gets a
	 * StreamBaseException instead of the lock. The caller must unlock the returned lock.
	 */
	private Lock avoidDeadlock(
			com.melnodor.sb.operator.Operator.OperatorThread ot) throws StreamBaseException {
		Lock l = module.getParallelRoot().getLock();
		boolean locked = false;
		while (!locked) {
			try {
				locked = l.tryLock(
					operator.getStateChangeTimeout()/5 + 1, 
					TimeUnit.MILLISECONDS);
			}
			catch (InterruptedException e) {
				// retry until locked or the thread is told to stop
			}
			if (! locked) {
				if (!ot.shouldRun()) {
					throw new StreamBaseException(
						Msg.format("Operator thread {0} shut down while trying to send output", 
								ot.getName()));
				}
			}
		}
		return l;
	}
	
	@Override
	public void sendOutput(int port, List<Tuple> tuples) throws StreamBaseException {
		sendOutput(InternalProperties.System.JAVA_SEND_ALL_ASYNC,port,tuples);
	}

	/**
	 * Only the first tuple's schema is checked, and the lock, if taken, is held across the whole
	 * list. An empty list sends nothing and checks nothing.
	 */
	private void sendOutput(boolean async, int port, List<Tuple> tuples) 
		throws StreamBaseException {
		
		if (!Util.isEmpty(tuples)) {
			checkSchema(port, tuples.get(0).getSchema(), outputFunctionName(async));
			Thread t = Thread.currentThread();
			if (shouldAvoidDeadlock(t,async)) {
				com.melnodor.sb.operator.Operator.OperatorThread 
					ot = (com.melnodor.sb.operator.Operator.OperatorThread)t;
				Lock l = avoidDeadlock(ot);
				
				try {
					for (Tuple tup : tuples) 
						sendOutputTupleImpl(async,port,tup);
				}
				finally {
					l.unlock();
				}
			}
			else {
				for (Tuple tup : tuples)
					sendOutputTupleImpl(async,port,tup);
			}
		}
		
	}

	/**
	 * Used only in checkSchema's error text, so it names the public method the operator called.
	 */
	public String outputFunctionName(boolean async) {
		return async ? "sendOutputAsync" : "sendOutput";
	}
	
	/**
	 * The single-tuple path checks the schema, then sends under the parallel root's lock when
	 * shouldAvoidDeadlock says so, releasing it in finally.
	 */
	private void sendOutput(boolean async, int port, Tuple tuple) throws StreamBaseException {
		checkSchema(port, tuple.getSchema(), outputFunctionName(async));
		
		Thread t = Thread.currentThread();
		if(shouldAvoidDeadlock(t,async)) {
			com.melnodor.sb.operator.Operator.OperatorThread ot = 
				(com.melnodor.sb.operator.Operator.OperatorThread)t;

			Lock l = avoidDeadlock(ot);				
			try { sendOutputTupleImpl(async,port,tuple); }
			finally { l.unlock(); }
		}
		else {
			sendOutputTupleImpl(async,port,tuple);
		}
	}

	/*
	 * Converts the tuple to the port's data class representation, applies the
	 * port's transformer if any, and sends the result onward.
	 */
	protected void sendOutputTupleImpl(boolean async,int port, Tuple tuple) 
		throws StreamBaseException
	{
		// A wrapper is unwrapped first so the factory sees the underlying tuple when it judges and
		// converts it.
		Tuple baseTuple = tuple;
		if (tuple instanceof ReadWriteTupleWrapper)
			baseTuple = ((ReadWriteTupleWrapper)tuple).getBaseTuple();
		DataClassTupleFactory factory = tupleFactoriesOut[port];
		// A tuple the factory cannot represent efficiently triggers the once-per-port warning,
		// unless the operator declared itself pass-through.
		if (!this.isPassThru && !factory.isEfficientRepresentation(baseTuple)) {
			warnNonGeneratedTupleUsed(port);
		}
		DataClassBase dc = factory.fromTuple(baseTuple);
		FieldTransformer t = transformersOut[port];
		// A null transformer means the port needs no capture transformation, so the data class is
		// sent as converted.
		DataClassBase transformed = t == null ? dc : t.transform(dc);

		sendOutputExecution(async,port, transformed);
	}

	
	@Override
	public void sendOutputAsync(int port, Tuple tuple) throws StreamBaseException {
		sendOutput(true,port,tuple);
	}
	
	@Override
	public void sendOutputAsync(int port, List<Tuple> tuples) throws StreamBaseException {
		sendOutput(true,port,tuples);
	}
	
	
	/**
	 * Asynchronous sends are silently dropped while shouldDropOutputTuple holds. Otherwise, inside
	 * their own transaction, they update statistics and enqueue on the port's queued stream
	 * target.
	 */
	private void sendOutputExecution(boolean async,final int portNum, final DataClassBase tuple) throws StreamBaseException {
		
		if (async){
			if (shouldDropOutputTuple())
				return;
			
			AbstractTransaction tx = new AbstractTransaction (
					"sendOutputAsync - " + getName(), 
					getTransactionIsolationLevel()) {
				@Override
				public void executeTaskImpl() throws StreamBaseException {
					OperatorCaretakerImpl.this.incrementOutputStats(portNum);
					getParallelStreamTarget(portNum).enqueue(tuple);
				}
			};
			tx.executeTask();
		} else {
			// Read before the new transaction starts, so only an outermost send, one not already
			// inside a transaction, checks the parallel root for a pending deadlock.
			final boolean active = AbstractTransaction.isTransactionActive();
			AbstractTransaction tx = new AbstractTransaction(
					"sendOutput - " + getName(), 
					getTransactionIsolationLevel()) {
				@Override
				public void executeTaskImpl() throws StreamBaseException {
					sendOutputImplOther(async,portNum, tuple);
					if (!active) {
						getParallelRoot().checkPendingDeadlock();
					}
				}
			};
			tx.executeTask();
		}
	}
	
	/**
	 * Subclasses that deliver synchronous output override this. In this class synchronous sends go
	 * nowhere.
	 */
	public void sendOutputImplOther(boolean async, int portNum, DataClassBase t) throws StreamBaseException {
		return; // no-op by default
	}
	
	
	@Override
	public TransactionIsolationLevel getTransactionIsolationLevel() {
		// Without a module the default level is used and a debug message is logged.
		if (module != null) {
			return module.getTransactionIsolationLevel();
		}
		Msg.debug("getTransactionIsolationLevel is called in a context without a module");
		return TransactionIsolationLevel.getDefaultValue();
	}	

	
	/**
	 * The thread inside processTuple uses the caretaker's own holder. Any other thread uses its
	 * thread-local holder, which fills empty slots from the shared cache.
	 */
	private StreamTarget getParallelStreamTarget(int portNum) {
		if (inProcessTuple()) {
			if (streamTargets == null) { // lazily created
				streamTargets = new AsyncStreamTargetHolder();
			}
			return streamTargets.getTarget(portNum);
		}
		return threadStreamTargets.get().getTargetUseCache(portNum);
	}
	
	/**
	 * Registers a queued target named after the port's output stream and wraps it in a new stream
	 * target. This needs a module.
	 */
	private StreamTarget createParallelStreamTarget(int portNum) {
		String streamName = outputStreamNames[portNum];
		return module.newQueuedStreamTarget(
			module.registerQueuedStreamTarget(streamName, true, null, this, streamName));
	}

	protected void incrementOutputStats(int portNum) {
		return; // no-op by default
	}
	
	/**
	 * Builds a generated tuple for the port's runtime schema. Both arrays are filled by init, so
	 * calling this earlier fails.
	 */
	public Tuple createOutputTuple(final int outputPort) {
		return tupleFactoriesOut[outputPort].newDataClassTupleSchema(transformedOutputSchemas[outputPort]);
	}	
	
	protected abstract List<Schema> getParamSchemas();

	protected abstract Schema getGeneratedOutputSchema(int port);
	
	/**
	 * A suspended operator drops output only if it is also set to drop tuples. For example,
	 * suspended but not dropping keeps output, while shutdown or not yet started always drops it.
	 */
	public boolean shouldDropOutputTuple() {
		return (this.operator.isSuspended() && this.operator.isDroppingTuples() ||
				this.operator.isShutdown() || 
				this.operator.hasNotYetStarted());
	}

	/**
	 * Shuts the operator down first. ClusterAware is released only when the main module is no
	 * longer started.
	 */
	public void shutdown() {
		this.operator.shutdownImpl();
		if (! this.module.getMainModule().isStarted()){
			if (clusterAware != null){
				clusterAware.cleanup();
				clusterAware = null;
			}
		}
	}
	
	public void processDataClass(int inputPort, DataClassBase dc) throws StreamBaseException {
		// This gate is the negation of shouldDropOutputTuple: a suspended operator still gets
		// tuples unless it is dropping them.
		if ((!this.operator.isSuspended() || !this.operator.isDroppingTuples()) &&
				!this.operator.isShutdown() && !this.operator.hasNotYetStarted()) {
			FieldTransformer t = transformersIn[inputPort];
			if (t != null)
				dc = t.transform(dc);
			
			DataClassTupleFactory toTuple = this.tupleFactoriesIn[inputPort];
			DataClassTupleBase reuse;
			// With reuse on, one tuple and one wrapper per port are reset and refilled for each
			// call, so a tuple kept by the operator changes when the next one arrives.
			if (reuseTuple()) {
				reuse = reusedTuplesIn[inputPort];
				if (reuse == null) {
					reuse = toTuple.newDataClassTuple();
					reusedTuplesIn[inputPort] = reuse;
				} else {
					reuse.reset();
				}
			} else {
				// With reuse off, each call gets a fresh tuple and a clone of the data class. A
				// failed clone is wrapped as StreamBaseException.
				reuse = toTuple.newDataClassTuple();
				try {
					dc = dc.clone();
				} catch (CloneNotSupportedException e) {
					throw new StreamBaseException(e);
				}
			}
			
			Tuple tup = toTuple.toTuple(dc, reuse);
			ReadWriteTupleWrapper wrapper = null;
			if (reuseTuple()) {
				wrapper = reusedWrappers[inputPort];
				if (wrapper == null) {
					wrapper = new ReadWriteTupleWrapper(tup);
					reusedWrappers[inputPort] = wrapper;
				} else {
					wrapper.setBaseTuple(tup);
				}
			} else {
				wrapper = new ReadWriteTupleWrapper(tup);
			}
			processTupleImpl(inputPort, wrapper);
		}
	}

	/**
	 * Applies the same gate as processDataClass, then hands the tuple to the operator unchanged,
	 * with no conversion.
	 */
	public void processTuple(int inputPort, Tuple tuple) throws StreamBaseException {
		if ((!operator.isSuspended() || !operator.isDroppingTuples()) &&
				!operator.isShutdown() && !operator.hasNotYetStarted())
			processTupleImpl(inputPort, tuple);
	}

	
	/**
	 * Records the calling thread so asynchronous sends made during the call use streamTargets. All
	 * errors are reported as non-fatal and never rethrown.
	 */
	protected void processTupleImpl(int inputPort, Tuple tuple) {
		try {
			inProcessTuple = Thread.currentThread();
			operator.processTuple(inputPort, tuple);
		} catch (StreamBaseException e) {
			emitError(false, e, inputPort, tuple);
			return;
		} catch (Throwable throwable) {
			// An unexpected Throwable is reported only once per transaction. The flag is reset by
			// a finalizer registered on the current transaction, so later throwables in the same
			// transaction are swallowed silently.
			Throwable cause = DtmUtils.checkForTransactionException(throwable);
			if (!isErrorReported) {
				isErrorReported = true;
				AbstractTransaction.addTaskFinalizer(() -> isErrorReported = false);
				emitError(false, new StreamBaseException(cause), inputPort, tuple);
			}
			return;
		}
		finally {
			inProcessTuple = null;
		}
	}
	
	/**
	 * Runs the operator's resume inside its own transaction. Any failure, checked or not, is
	 * unwrapped and reported as a fatal error instead of propagating.
	 */
	public void resume(final boolean throwOnInvalidState) {
		try {
			AbstractTransaction tx = new AbstractTransaction("resume", getTransactionIsolationLevel()) {
				@Override
				public void executeTaskImpl() throws StreamBaseException {
					try {
						operator.resumeImpl(throwOnInvalidState);
					} catch (Exception e) {
						throw new StreamBaseException(e);
					}
				}
			};
			tx.executeTask();
		} catch (Throwable throwable) {
			Throwable cause = DtmUtils.checkForTransactionException(throwable);
			Msg.debug(cause);
			emitError(true, formatException("Resume", cause));
		}
	}

	/**
	 * Unlike resume, runs outside a transaction and reports failures as non-fatal.
	 */
	public void suspend(boolean throwOnInvalidState) {
		try {
			operator.suspendImpl(throwOnInvalidState);
		} catch (Throwable throwable) {
			Throwable cause = DtmUtils.checkForTransactionException(throwable);
			Msg.debug(cause);
			emitError(false, formatException("Suspend", cause));
		}
	}

	/**
	 * The cluster notifications from here through partitionNotActive are passed straight to the
	 * operator.
	 */
	public void remoteNodeActive(String remoteNodeName){
		operator.remoteNodeActive(remoteNodeName);
	}
	
	public void remoteNodeUnavailable(String remoteNodeName){
		operator.remoteNodeUnavailable(remoteNodeName);
	}
	
	public void remoteQuorumLost(String availabilityZoneName, String reason){
		operator.remoteQuorumLost(availabilityZoneName, reason);
	}
	
	public void partitionActive(String name){
		operator.partitionActive(name);
	}
	
	public void partitionNotActive(String name){
		operator.partitionNotActive(name);
	}
	
	/**
	 * A null byte array is ignored. Otherwise the bytes are read as a read-only tuple in the input
	 * schema and stored byte order, then go through processTuple's gate.
	 */
	public void processTuple(int inputPort, byte[] b) throws StreamBaseException {
		Tuple tuple = null;
		try {
			inProcessTuple = Thread.currentThread();
			if (Msg.debug2())
				Msg.debug2("OperatorCaretaker.processTuple(byte[],int {0} {1}",b , String.valueOf(inputPort));
			if (b != null) {
				tuple = getInputSchema(inputPort).
				createReadOnlyTuple(b, 0, SBByteOrder.getOrder(byteOrder));
				processTuple(inputPort, tuple);
			}
		} catch (StreamBaseException e) {
			// If decoding itself failed, tuple is still null and the error is reported without
			// tuple text.
			emitError(false, e, inputPort, tuple);
			return;
		} catch (Throwable throwable) {
			Throwable cause = DtmUtils.checkForTransactionException(throwable);
			emitError(false, new StreamBaseException(cause), inputPort, tuple);
			return;
		}
		finally { inProcessTuple = null; }
	}
	
	public int size() {
		return operator.size();
	}
	
	/**
	 * The single sink for all errors. The public emitError overloads build the AdapterException
	 * and call this while holding the parallel root's lock.
	 */
	protected abstract void emitError(boolean b, AdapterException ae);
	
	/*
	 * Reports an error raised by the operator as an adapter error, together
	 * with the input port and the offending tuple, if any.
	 */
	@Override
	public void emitError(boolean isFatal, Throwable throwable, int port, Tuple tuple) {
		// Controlled by a system property. It logs the operator path and full stack trace before
		// the error is emitted.
		if (InternalProperties.System.JAVA_OPERATOR_STACKTRACE_ON_WARN) {
			Msg.warn("Operator {0} reports exception: {1}", operator != null ? operator.getPath() : "", ErrorFormatter.format(throwable));
			Msg.warn(throwable);
		}

		// The parallel root's lock serializes error emission with other work on that root. It is
		// acquired unconditionally, so this blocks until available.
		Lock l = getParallelRoot().getLock();
		l.lock();
		try {
			AdapterException ae = new AdapterException(throwable);
			// The offending tuple is recorded as JSON text, or "" when there is none.
			ae.setTupleString(tuple == null ? "" : TupleJSONUtil.toJSONMapString(tuple));
			ae.setInputPort(port);
			ae.setOperatorPath(operator.getPath());
			emitError(isFatal, ae);
		} finally {
			l.unlock();
		} 
	}


	/**
	 * Emits an adapter error with the given message.
	 * 
	 * @param fatal
	 * @param message
	 */
	@Override
	public void emitError(boolean fatal, String message) {
		// Same path as the throwable overload, but with no tuple text and no input port.
		Lock l = getParallelRoot().getLock();
		l.lock();
		try {
			AdapterException ae = new AdapterException(message);
			ae.setTupleString("");
			ae.setOperatorPath(operator.getPath());
			emitError(fatal, ae);
		} finally {
			l.unlock();
		} 
	}
	
	
	@Override
	public InputStream getResourceContents(String name)
		throws ResourceNotFoundException, StreamBaseException {
		// This class has no resources, so every name is reported as not found unless a subclass
		// overrides the lookup.
		throw new ResourceNotFoundException(name);
	}

	@Override
	public File getResourceFile(String name)
		throws ResourceNotFoundException, StreamBaseException {
		throw new ResourceNotFoundException(name);
	}

	
	/**
	 * A TypecheckException passes through unchanged. Any other Throwable is unwrapped from a
	 * transaction exception and wrapped as a TypecheckException.
	 */
	public void typecheck() throws TypecheckException {
	    try {
	        if (typechecked)
	            throw new TypecheckException(Msg.format("Attempted to typecheck operator {0} more than once", getName()));
	        operator.typecheck();
			typechecked = true;
	        return;
	    }
	    catch (TypecheckException e) {
		    throw e;
	    }
	    catch (Throwable e) {
	    	Throwable cause = DtmUtils.checkForTransactionException(e);
	    	throw new TypecheckException(cause);
	    }
	}

	
	@Override
	public int getInputPortCount() { return numInputs; }

	
	@Override
	public void setInputPortCount(int numPorts) { this.numInputs = numPorts; }

	/**
	 * The output port count is the number of schemas set so far, not a separate counter.
	 */
	@Override
	public int getOutputPortCount() { return this.outputSchemas.size(); }
	
	public String getOperatorClassName() { return operatorClassName; }

	public void setStateChangeTimeout(int stateChangeTimeout) {
		operator.setStateChangeTimeout(stateChangeTimeout);
	}

	public boolean reuseTuple() {
		return operator.getReuseTuple();
	}
	
	/**
	 * Resets both the schemas and the count so addInputSchema can rebuild them from port 0.
	 */
	public void clearInputSchemas() {
		inputSchemas.clear();
		numInputs = 0;
	}
	
	public void addInputSchema(Schema s) throws TypecheckException {
		if (Msg.debug2()) {
			Msg.debug2("OperatorCaretaker.addInputSchema: schema {0}", s.getName());
			if (Msg.debug2()) {
				Schema.Field[] fields = s.getFields();
				for (int i = 0; i < fields.length; i++) {
					Msg.debug2("Field: {0} type {1}", fields[i].getName(), fields[i].getDataType());
				}
			}
		}
		// numInputs follows the list size, so inputs are numbered in the order they are added.
		inputSchemas.add(s);
		numInputs = inputSchemas.size();
	}

    public CaptureTransformStrategy getCaptureStrategy() {
        return operator.getCaptureStrategy();
    }

    /**
     * Before init this returns the typecheck schema, afterwards the factory's runtime schema.
     */
    @Override
    public Schema getInputSchema(int port) {
    	if (!initialized)
    		return getTypecheckInputSchema(port);
    	return getRuntimeInputSchema(port);
    }
    
	@Override
	public Schema getTypecheckInputSchema(int port) {
		return inputSchemas.get(port);
	}
	
	@Override
    public Schema getRuntimeInputSchema(int port) {
		// Runtime schemas exist only once init's completion tasks have run.
		if (!initialized)
			throw new IllegalStateException(
				"getRuntimeInputSchema may only be called at runtime, not at typecheck time");
        return transformedInputSchemas[port];
    }

	@Override
	public Schema getTypecheckOutputSchema(int port) {
		return outputSchemas.get(port);
	}

	@Override
	public Schema getRuntimeOutputSchema(int port) {
		if (!initialized)
			throw new IllegalStateException(
				"getRuntimeOutputSchema may only be called at runtime, not at typecheck time");
		return transformedOutputSchemas[port];
	}

	/**
	 * Switches between typecheck and runtime schemas on the same initialized flag as
	 * getInputSchema.
	 */
	@Override
	public Schema getOutputSchema(int port) {
		if (!initialized)
			return getTypecheckOutputSchema(port);
		return getRuntimeOutputSchema(port);
	}
	
	/**
	 * Refused after typecheck and accepted only for the next port in order. For example, with
	 * ports 0 and 1 set, only port 2 is accepted. A generated schema for the port must unite
	 * strictly with the given one, and the given schema object is returned unchanged.
	 */
	@Override
	public Schema setOutputSchema(int port, Schema s) throws TypecheckException {
		if(this.typechecked)
			throw new TypecheckException(
					Msg.format("Attempted to set output port {0} after operator {1} was already typechecked", 
							port, getName()));		
	    if (outputSchemas.size() != port)
	    	throw new TypecheckException(operator, "Must set ports sequentially, next port is "+
	            outputSchemas.size()+" not "+port);
		Schema generatedSchema = getGeneratedOutputSchema(port);
		if (generatedSchema != null) {
			try {
				FieldMapUtil.strictUnion(operator, generatedSchema, s)
					.build(generatedSchema, s);
			} catch (TypecheckException e) {
				throw new TypecheckException(operator, "on output port " + port, e);
			}
		}
		outputSchemas.add(s);
		// Grows the flag array to cover this port and fills new slots with false. For example, an
		// empty array and port 0 gives one flag.
		if (port+1 > nonGeneratedTupleWarning.length) {
			nonGeneratedTupleWarning = Arrays.copyOf(nonGeneratedTupleWarning, port+1);
			for (int i=0; i<nonGeneratedTupleWarning.length; i++) {
				if (nonGeneratedTupleWarning[i] == null) nonGeneratedTupleWarning[i] = new AtomicBoolean(false);
			}
		}
		// The empty list gets its first entry from init's completion task, so checkSchema on this
		// port needs init to have finished.
		ArrayList<Schema> valid = new ArrayList<Schema>(2);
		validatedOutputSchemas.add(valid);
		return s;
	}

	/**
	 * Subclasses can override this to choose the runtime output schema type that init records.
	 */
	protected Schema newOutputSchema(int port, Schema s) {
		return new OutputSchema(port, s);
	}		
	
	/**
	 * Returns the backing array itself, without copying, only when the buffer spans the whole
	 * array from offset and position 0. Otherwise it copies the remaining bytes and advances the
	 * position; for example, a 100-byte array at position 10 gives a 90-byte copy.
	 */
	public byte[] getBytes(ByteBuffer buf) throws StreamBaseException {
		try {
			// try to get the backing bytes directly, to avoid copying:
			if (buf.hasArray() && buf.arrayOffset() == 0 && buf.position() == 0
					&& buf.remaining() == buf.array().length)
				return buf.array();
			int size = buf.remaining();
			Msg.debug("OperatorCaretaker.getBytes: size {0}", size);
			if (size <= 0)
				return new byte[0];
			byte[] data = new byte[size];
			buf.get(data);
			return data;
		} catch (Exception e) {
			throw new StreamBaseException(e);
		}
	}
	
	/**
	 * Failures other than TypecheckException become a TypecheckException whose text is the cause's
	 * message plus its top stack frame.
	 */
	public Object getParameter(String propertyName) throws TypecheckException {
		Msg.debug("OperatorCaretaker.getParameter");
		try {
			return introspector.getParameter(propertyName);
		} catch (TypecheckException te) {
			throw te;
		} catch (Throwable t) {
			Throwable cause = DtmUtils.checkForTransactionException(t);
			Msg.debug(cause);
			throw new TypecheckException(operator, cause.getMessage() + " at " + cause.getStackTrace()[0].toString());
		}
	}
	
	/**
	 * Each entry reads "name : value". Null becomes "", a String[] becomes one CSV-formatted line,
	 * and anything else uses toString. The order follows the introspector map's iteration.
	 */
	public String[] getParameters() throws TypecheckException {
		Msg.debug("OperatorCaretaker.getParameters");
		try {
			Map<String,Object> parameters = introspector.getParameters();
			String[] parametersAsStrings = new String[parameters.size()];
			Iterator<Map.Entry<String,Object>> parametersIter = parameters.entrySet().iterator();
			int i=0;
			while (parametersIter.hasNext()) {
				Map.Entry<String,Object> entry = parametersIter.next();
				String name = entry.getKey();
				Object value = entry.getValue();
				String valueAsString = null;
				if (value == null) {
					valueAsString = "";
				}
				else if (value instanceof String[]) {
					StringBuilder buf = new StringBuilder();
					for (String v: (String[])value) {
						if (buf.length() > 0) buf.append(',');
						CSV.writeField(buf,CSV.DEFAULT_FORMAT, false, v, true);
					}
					valueAsString = buf.toString();
				} 
				else {
					valueAsString = value.toString();
				}
				parametersAsStrings[i] = name + " : " + valueAsString;
				i++;
			}
			return parametersAsStrings;
		} catch (TypecheckException te) {
			throw te;
		} catch (Throwable t) {
			Throwable cause = DtmUtils.checkForTransactionException(t);
			Msg.debug(cause);
			throw new TypecheckException(operator, cause.getMessage() + " at " + cause.getStackTrace()[0].toString());
		}
	}
	
	/**
	 * Parameter values are passed as strings and converted by the introspector. Failures are
	 * wrapped as in getParameter.
	 */
	public void setParameter(String parameterName, String parameterValue) throws TypecheckException {
		Msg.debug2("OperatorCaretaker.setParameter: {0} with {1}", parameterName, parameterValue);
        try {
            introspector.setParameter(parameterName, parameterValue);
        } catch (TypecheckException e) {
        	throw e;
		} catch (Throwable e) {
			Throwable cause = DtmUtils.checkForTransactionException(e);
        	Msg.debug(cause);
			throw new TypecheckException(operator, cause.getMessage() + " at " + cause.getStackTrace()[0].toString());
		}
	}
	
	/**
	 * Sets the parameters, records the location, then runs typecheck, so calling this twice fails
	 * on the second typecheck. Schema lookups during parameter setting go to this operator's
	 * parameter schemas first and to the caller's provider second.
	 */
	public void setParameters(LocatedItem loc, Map<String,String> parameters, final SchemaUtil.SchemaProvider schemaProvider) throws TypecheckException {
		Msg.debug2("OperatorCaretaker.setParameters: {0}", parameters);
        try {
            introspector.setParameters(parameters, new SchemaUtil.SchemaProvider() {
            	final Map<Object,Schema> schemas = new HashMap<Object,Schema>();
				
				{
					for (Schema schema : getParamSchemas()) {
						// Unnamed schemas are registered only under their hash string.
						if (!Util.isEmpty(schema.getName()))
							schemas.put(schema.getName(), schema);
						schemas.put(schema.getHashString(), schema);
					}					
				}
				
				@Override
				public Schema getNamedSchema(String name) {
					Schema s = schemas.get(name);
					if (s == null) 
						s = schemaProvider.getNamedSchema(name);
					return s;
				}
				
				@Override
				public Schema getSchemaByHash(byte[] hash) throws StreamBaseException {
					// The byte hash is turned into text with Util.toHexString, so these entries
					// are found only where that text equals getHashString.
					Schema s = schemas.get(Util.toHexString(hash));
					if (s == null) 
						s = schemaProvider.getSchemaByHash(hash);
					return s;
				}
			});
            operator.setLocation(loc);
			typecheck();
        } catch (TypecheckException e) {
            // The location is attached to typecheck errors, including one thrown by typecheck()
            // below. Other failures are wrapped with class name, message or "(No Message)", and
            // the top frame.
            e.maybeSetLocation(loc);
        	throw e;
		} catch (Throwable e) {
			Throwable cause = DtmUtils.checkForTransactionException(e);
        	Msg.debug(cause);
			throw new TypecheckException(loc, cause.getClass().getName() + ": " +
					(cause.getMessage() == null ? "(No Message)" : cause.getMessage()) + " at " + cause.getStackTrace()[0].toString(), cause);
		}
	}
	
	public void setParameters(LocatedItem loc, String xmlString, SchemaUtil.SchemaProvider schemaProvider) throws TypecheckException {
		Msg.debug2("setParameters: {0}", xmlString);
		// Parses the XML into a name-to-value map, then follows the map overload.
		setParameters(loc, SBIntrospector.parseParameters(xmlString), schemaProvider);
	}
	
	public String getParameterName(String displayName) throws TypecheckException {
		Msg.debug2("OperatorCaretaker.getParameterName");
        try {
            return introspector.getParameterName(displayName);
        } catch (TypecheckException te) {
            throw te;
        } catch (Throwable t) {
        	Throwable cause = DtmUtils.checkForTransactionException(t);
        	Msg.debug(cause);
			throw new TypecheckException(operator, cause.getMessage() + " at " + cause.getStackTrace()[0].toString());
        }
	}

	/**
	 * The operator's name is the last component of its path.
	 */
	public String getName() { return operatorPath.getLastComponent(); }

	public com.melnodor.sb.operator.Operator getOperator() { return operator; }
	
	/*
	 * Passes an expression evaluation error on to the module.
	 */
	public final void reportError(EvalException e) { module.reportError(e); }
	
	/**
	 * Logs each operator parameter at the configured level: 1 error, 2 warn, 3 notice, and any
	 * other non-OFF value logs nothing. Arrays are joined with ", ", masked strings show as
	 * asterisks, and read failures skip that parameter.
	 */
	private void dumpParameters(com.melnodor.sb.operator.Operator op) {
        if (ClientProperties.Logging.DUMP_OPERATOR_PARAMETERS_LOG_LEVEL == com.melnodor.sb.operator.Operator.LogLevel.OFF.ordinal())
        	return;
        
        SBBeanInfo beanInfo = null;
        PropertyDescriptor[] props = null;
		try {
			beanInfo = SBIntrospector.getBeanInfo(op.getClass());
		    props = beanInfo.getPropertyDescriptorsChecked();
		} catch (IntrospectionException e) {
			Msg.debug(e);
			return;
		}
        if (props != null) {
	        for (int i = 0; i < props.length; i++) {
	        	if (props[i] instanceof SBPropertyDescriptor) {
	        		SBPropertyDescriptor sbPD = (SBPropertyDescriptor)props[i];
		        	Method getReadMethod = sbPD.getReadMethod();
		        	if (getReadMethod == null) {
		        		Msg.debug(Msg.format("{0}: read method not found for {1} property", op.getName(), sbPD.getName()));
					} else {
			        	Object val = null;
			        	try {
							val = getReadMethod.invoke(op);
						} catch (Exception e) {
							Msg.debug(e);
							continue;
						}
						String stringVal = "";
						if (val instanceof Object[]) {
							Object[] o = (Object[]) val;
							stringVal = Util.join(", ", o);						
						} else if (val instanceof String && sbPD.getUIHints().maskStringDisplay) {
							stringVal = "********";
						} else {
							stringVal = val == null? "" : val.toString();
							// In this class getResourceFile always throws, so the plain value is
							// logged unless a subclass resolves the resource to an absolute path.
							if (val != null && sbPD instanceof ResourceFilePropertyDescriptor) {
								try {
									File file = getResourceFile(stringVal);
									stringVal = String.format("%s -> %s", stringVal, file.getAbsolutePath());
								} catch (Exception e) {
								}
							}
						}
						String msg = String.format("Operator: %s, Parameter: %s, Value: '%s'", op.getName(),sbPD.getName(), stringVal);
						switch (ClientProperties.Logging.DUMP_OPERATOR_PARAMETERS_LOG_LEVEL) {
						case 1:
							Msg.error(msg);
							break;
						case 2:
							Msg.warn(msg);
							break;
						case 3:
							Msg.notice(msg);
							break;
						}
					}
	        	}
	        }
        }
	}
	
	public int getOperatorState() {
		return OperatorInternal.getState(operator);
	}

	@Override
	public void registerThread(String name) {
		// Without a module, thread registration is silently skipped, and the same holds for
		// unregisterThread.
		if (module != null)
			module.getEnv().registerThread(name);
	}
	
	@Override
	public void unregisterThread() {
		if (module != null)
			module.getEnv().unregisterThread();
	}

	/**
	 * True only on the thread currently running operator.processTuple through this caretaker.
	 */
	public boolean inProcessTuple() {
		return inProcessTuple == Thread.currentThread();
	}

	@Override
	public ParallelModule getParallelRoot() { return module.getParallelRoot(); }


	/**
	 * Without a module a fresh RuntimeEnv is built for each call. A checked StreamBaseException
	 * becomes an unchecked RuntimeException.
	 */
	private RuntimeEnv getRuntimeEnv() {
		try {
			RuntimeEnv env = module == null ? new RuntimeEnv() : module.getEnv();
			return env;
		} catch (StreamBaseException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public Path getPath() {
		return operator.getPath();
	}

	
	@Override
	public com.melnodor.sb.operator.Operator.RuntimeEnvironment getRuntimeEnvironment() {
		return operatorRuntimeEnvironment;
	}

	/**
	 * Exposes module services to the operator, and every method dereferences module, so they work
	 * only at runtime. Shared objects live in the main module's manager and are therefore shared
	 * across the whole application.
	 */
	private class RuntimeEnvImpl implements com.melnodor.sb.operator.Operator.RuntimeEnvironment,
			com.melnodor.sb.operator.Operator.SharedObjectManager {

		@Override
		public Object xxgetInternalServerInstance() {
			return module.getEnv().getStreamBaseServer();
		}

		@Override
		public StreamBaseURI getURI() {
			return module.getEnv().getURI();
		}

		@Override
		public Constants.LeadershipStatus getLeadershipStatus() {
			return module.getEnv().getLeadershipStatus();
		}
		
		@Override
		public void registerSharedObject(Object key, com.melnodor.sb.operator.Operator.SharedObject value) throws AlreadyRegisteredException, StreamBaseException {
			module.getMainModule().getSharedObjectManager().registerSharedObject(key, value);
		}
		
		@Override
		public com.melnodor.sb.operator.Operator.SharedObject removeSharedObject(Object key) {
			return module.getMainModule().getSharedObjectManager().removeSharedObject(key);
		}

		@Override
		public com.melnodor.sb.operator.Operator.SharedObject.State getSharedObjectState(Object key) {
			return module.getMainModule().getSharedObjectManager().getSharedObjectState(key);
		}

		@Override
		public com.melnodor.sb.operator.Operator.SharedObject getSharedObject(Object key) {
			return module.getMainModule().getSharedObjectManager().getSharedObject(key);
		}

		@Override
		public com.melnodor.sb.operator.Operator.SharedObjectManager getSharedObjectManager() {
			return this;
		}

		@Override
		public ExecutorService createExecutor(int maxNumberOfWorkerThreads) {
			// Executor threads are named with the operator path followed by "-".
			return module.getEnv().createExecutor(operator.getPath() + "-", maxNumberOfWorkerThreads);
		}		

		@Override
		public void registerUnmanagedThread(String name) {
			// The registered name is a path built from this operator's path, its name and the
			// caller's name.
			module.getEnv().registerThread(new Path(OperatorCaretakerImpl.this.getPath().toString(),
					OperatorCaretakerImpl.this.getName(), name).toString());
		}

		@Override
		public void unregisterUnmanagedThread() {
			module.getEnv().unregisterThread();
		}

	}
	@Override
	public com.melnodor.sb.operator.Operator.ConfigurationAccessor getOperatorConfigurationAccessor() {
		return module.getEnv().getTypecheckEnv().getOperatorConfigurationAccessor();
	}

	@Override
	public Connection getDataSourceConnection(String datasource) throws StreamBaseException {
		return module.getEnv().getTypecheckEnv().getDataSource(datasource).getConnection();
	}

	protected void warnNonGeneratedTupleUsed(final int outputPort) {
		// Does nothing when the compiler property is off or the port already warned. The flag is
		// set only after logging.
		if ((!CompilerProperties.getInstance().OPERATOR.NOTE_INEFFICIENT_TUPLES) || nonGeneratedTupleWarning[outputPort].get()) 
			return;
		String msg = MessageFormat.format(
				"A Tuple at operator {0} (output port {1}) was emitted that may not provide optimal performance. "
						+ "This operator should create output Tuples at runtime (no earlier than init() is called) using the "
						+ "schema retrieved by #getOutputSchema(port) for higher performance.",
						this.getOperator().getPath(), outputPort);
		// Operators whose class is under com.melnodor log this only at debug level.
		if (this.getOperator().getClass().getName().startsWith("com.melnodor")) // built-in operators log this at debug level
			Msg.debug(msg);
		else
			Msg.info( msg);
		nonGeneratedTupleWarning[outputPort].set(true);
	}
	
	/**
	 * All components of the name but the last are child modules walked from this module, and the
	 * last is the table. For example, a path with components a, b, t descends into a, then b, and
	 * looks up t. A missing module or table raises a StreamBaseException naming the path.
	 */
	@Override
	public TableAccessor getTableAccessor(String name) throws StreamBaseException {
		Path p = new Path(name);
		Module m = module;
		Path mPath = Path.EMPTY_PATH;
		for (String modName : p.getAllButLastComponent().getComponents()) {
			m = m.getChild(modName);
			mPath = mPath.child(modName);
			if (m == null) {
				throw new StreamBaseException(Msg.format("No such module {0} while looking up table {1} in operator {2}",
						mPath, name, getPath()));
			}
		}
		RuntimeTable table = m.getTable(p.getLastComponent(), getCaptureStrategy());
		if (table == null)
			throw new StreamBaseException(Msg.format("No such table {0} in operator {1}",
					module.getPath().child(name), getPath()));
		return new TableAccessorImpl(table, module.getEnv());
	}

	public Path getOperatorPath() {
		return operatorPath;
	}

	protected Map<String, String> getOperatorParams() {
		return module.getOperatorParams(Util.forceValidIdentifier(getName()));
	}
	
	/**
	 * Builds the server schema, both transformers and two data-class instances once. Each expand
	 * or collapse repopulates those shared instances, so the returned transformer holds mutable
	 * state between calls.
	 */
	@Override
	public TupleCaptureTransformer getTupleCaptureTransformer(final Schema internalSchema)
			throws StreamBaseException {
		if (module == null) {
			throw new StreamBaseException(
					"To create a valid TupleCaptureTransformer, " +
					"this operator must first be installed in a StreamBase module");
		}
		
		final CaptureManager captureManager = module.getCaptureManager();
		final Schema forServer = module.getSchemaForServer("provided", internalSchema);
		final FieldTransformer toExternal = module.getTransformerToExternalForServer(null, internalSchema);
		final FieldTransformer toInternal = module.getTransformerToInternalForServer(null, internalSchema);
		final DataClassBase sourceDCB = DataClassFactories.getDataClass(internalSchema);
		final DataClassBase destDCB = DataClassFactories.getDataClass(forServer);

		return new TupleCaptureTransformer() {
			@Override // expand an tuple in the internal capture representation to a tuple in the server representation
			public Tuple expand(Tuple in) throws TupleException {
				sourceDCB.populateFromTuple(captureManager, in, getRuntimeEnv());
				DataClassBase result = toExternal.transform(sourceDCB, destDCB);
				return result.serializeToTuple(forServer, captureManager);
			}
			@Override // collapse a tuple in the server capture representation to a tuple in the internal representation
			public Tuple collapse(Tuple in) throws TupleException {
				destDCB.populateFromTuple(captureManager, in, getRuntimeEnv());
				DataClassBase result = toInternal.transform(destDCB);
				return result.serializeToTuple(internalSchema, captureManager);
			}
			@Override
			public Schema getCollapsedSchema() {
				return internalSchema;
			}
			@Override
			public Schema getExpandedSchema() {
				return forServer;
			}
		};
	}

	@Override
	public Lock getLock() {
		return module.getParallelRoot().getLock();
	}
	
	/**
	 * A copy of the port's schema that remembers its port. When the compiler property allows,
	 * createTuple returns a generated tuple built by createOutputTuple.
	 */
	private class OutputSchema extends Schema { 
	
		private int outputPort;
		
		private OutputSchema(int outputPort, Schema baseSchema) { 
			super(baseSchema);
			this.outputPort = outputPort; 
		}
		@Override
		public Tuple createTuple() {		
			return CompilerProperties.getInstance().OPERATOR.USE_GENERATED_TUPLES ? 
					createOutputTuple(this.outputPort) : super.createTuple(); 
		}
	}
	
	/**
	 * Lazily fills one stream target per output port. It is sized at construction from the output
	 * port count, so it must be created after all output schemas are set.
	 */
	private class AsyncStreamTargetHolder {
		final StreamTarget[] targets;
		AsyncStreamTargetHolder() {
			targets = new StreamTarget[getOutputPortCount()];
		}
		StreamTarget getTarget(int portNum) {
			StreamTarget ret = targets[portNum];
			if (ret == null) {
				ret = createParallelStreamTarget(portNum);
				targets[portNum] = ret;
			}
			return ret;
		}
		/**
		 * An empty slot is filled from the shared cache, so threads can reuse a target another
		 * thread already created for the same port.
		 */
		StreamTarget getTargetUseCache(int portNum) {
			StreamTarget ret = targets[portNum];
			if (ret == null) {
				ret = threadStreamTargetCache.getOrCreate(portNum, () -> {
					return createParallelStreamTarget(portNum);
				});
				targets[portNum] = ret;
			}
			return ret;
		}
	}
}
