/*
 * Streams a table to subscribers. On subscribe, while holding the module's parallel root lock, it
 * sends a snapshot start marker, each row returned by a query prepared from the subscription
 * expression, and a snapshot end marker. It then registers a delta listener for later table
 * changes. Every tuple goes out through the one reused outTuple, carrying a control code plus the
 * row nested in the contained data field. sendToOneSubscription serializes it into the shared
 * buffer under the queue lock. Listeners are stored by connection id and logical path so
 * unsubscribe can find and stop them. runtimePredicateManager compiles the predicate managers used
 * for filtering.
 */
package com.melnodor.sb.runtime.tablestream;

import com.melnodor.sb.CaptureTransformStrategy;
import com.melnodor.sb.CompiledTuple;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.NullValueException;
import com.melnodor.sb.Schema;
import com.melnodor.sb.SchemaUtil;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.StreamProperties;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.client.internal.AbstractTransaction;
import com.melnodor.sb.codegen.CGCompilationResults;
import com.melnodor.sb.codegen.CompilationException;
import com.melnodor.sb.codegen.CompilationUnit;
import com.melnodor.sb.codegen.activevoice.DataClassTupleBase;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.control.Return;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.New;
import com.melnodor.sb.codegen.cg.structure.InnerClassDecl;
import com.melnodor.sb.codegen.cg.structure.MainClassDecl;
import com.melnodor.sb.codegen.cg.structure.MethodDecl;
import com.melnodor.sb.codegen.cg.structure.TopClassDecl;
import com.melnodor.sb.containers.Container;
import com.melnodor.sb.dataclass.activevoice.DataClassFactories;
import com.melnodor.sb.dataclass.activevoice.DataClassTupleFactory;
import com.melnodor.sb.expr.RuntimeExpr;
import com.melnodor.sb.operator.PreparedQuery;
import com.melnodor.sb.operator.RowConsumer;
import com.melnodor.sb.qt.runtime.PreparedQueryFactory;
import com.melnodor.sb.qt.runtime.RuntimeTable;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.runtime.StreamInfo;
import com.melnodor.sb.runtime.TableIndex;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.runtime.filtersub.FSPredicate;
import com.melnodor.sb.runtime.filtersub.FSPredicateImpl;
import com.melnodor.sb.runtime.filtersub.FSPredicateManager;
import com.melnodor.sb.sbd.OutputQueue;
import com.melnodor.sb.sbd.TupleQueue;
import com.melnodor.sb.typecheck.QueryTypecheckInfo;
import com.melnodor.sb.util.ByteString;
import com.melnodor.sb.util.Path;
import com.melnodor.sb.util.Util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;

/**
 * Table stream outputs a sequence of tuples indicating initial insert of row, 
 * followed by sequences of tuples containing operations against the table.
 * The outputstream schema holds a TransferControlField and the row in ContainedData.
 * 
 * Avoid referencing outTuple directly as it is reused.
 *
 */
public class TableOutputQueue extends OutputQueue {

  public static final String CONTAINED_DATA_FIELD = "ContainedData";
  public static final String TRANSFER_CONTROL_FIELD = "TransferControlField";
  /**
   * Control codes written into the transfer control field: SNAPSHOT_START and SNAPSHOT_END bracket
   * the initial snapshot, and each snapshot row between them is sent as SNAPSHOT_VALUE.
   */
  public static final int TRANSFERCONTROL_SNAPSHOT_START = 1;
  public static final int TRANSFERCONTROL_SNAPSHOT_END = 2;
  public static final int TRANSFERCONTROL_SNAPSHOT_VALUE = 3;
  public static final int TRANSFERCONTROL_INSERT = 4;
  public static final int TRANSFERCONTROL_UPDATE = 5;
  public static final int TRANSFERCONTROL_DELETE = 6;
  private RuntimeTable table;
  private Schema tableSchema;
  private Schema transferSchema;
  private DataClassTupleFactory factory;
  /**
   * A single tuple shared by sendControlVal, the row consumer and every delta listener; its
   * contents hold only until the next send overwrites them.
   */
  private DataClassTupleBase outTuple;
  private FSPredicateManager fsPredicateManager;
  /**
   * Holds the listener most recently created by installTableDeltaListener; subscribe reads it
   * straight after installing so it can record it in deltaListeners.
   */
  private TableStreamTableDeltaListener deltaListener;
  /**
   * Keys are two-element lists [connection_id, logicalPath]; List equality compares elements, so
   * unsubscribe can rebuild an equal key with Arrays.asList.
   */
  private final Map<List<?>, TableStreamTableDeltaListener> deltaListeners =
      Collections.synchronizedMap(new HashMap<List<?>, TableStreamTableDeltaListener>());

  public TableOutputQueue(com.melnodor.sb.runtime.Module module, RuntimeTable table, RuntimeEnv env) throws StreamBaseException {
    // The base class gets a predicate manager compiled against the transfer schema, whereas
    // fsPredicateManager below is compiled against the hidden table schema, so each queue compiles
    // two generated classes.
    super(env, new TableStreamInfo(module, table),runtimePredicateManager(makeTransferSchema(table), module)); 
    this.table = table;
    TableIndex primaryIndex = table.getPlannableTable().getPrimaryIndex();
    primaryIndex.createIndexFieldArray();
    tableSchema = table.getHiddenSchema();
    fsPredicateManager = runtimePredicateManager(tableSchema, module);
    transferSchema = makeTransferSchema(table);
    factory = DataClassFactories.getTupleFactory(transferSchema, new RuntimeEnv(), table.getCaptureManager());
    outTuple = factory.newDataClassTuple();
    // Replaces the computed schema with the one the generated data class reports, so later field
    // lookups use the schema outTuple actually has.
    transferSchema = outTuple.getSchema();
  }

  @Override
  public Subscription subscribe(Container container, Path logicalPath,
      StreamProperties props, String expression, TupleQueue queue, ByteString connection_id)
      throws StreamBaseException {
    // The expression is passed to the base as null; filtering instead comes from the prepared
    // snapshot query and from fsPredicate in the delta listener.
    Subscription subscription = super.subscribe(container, logicalPath,
        props, null, queue, connection_id); 
    final PreparedQueryFactory qFactory = new PreparedQueryFactory(table);
    final PreparedQuery preparedQuery;
    final FSPredicate fsPredicate;
    String qfExpression;
    // An empty expression or the literal "true" yields no delta predicate and a snapshot query of
    // "true".
    if (Util.isEmpty(expression) || expression.equals("true")) {
      fsPredicate = null;
      qfExpression = "true";
    } else {
      qfExpression = expression;
      fsPredicate = fsPredicateManager.create(expression);
    }
    preparedQuery = qFactory.prepare(qfExpression, 
        SchemaUtil.EMPTY_SCHEMA, QueryTypecheckInfo.QueryScope.LOCAL_NODE);
    final TableStreamRowConsumer rowConsumer = new TableStreamRowConsumer(this, subscription, outTuple);
    // The lock is held from the start marker until the listener is recorded, and the finally block
    // releases it even when the query or a send throws.
    Lock lock = container.getModule().getParallelRoot().getLock();
    lock.lock();
    try {
      sendControlVal(subscription, TRANSFERCONTROL_SNAPSHOT_START);
      // The query was prepared with an empty argument schema, so this argument tuple carries no
      // values.
      final CompiledTuple argumentTuple = preparedQuery.createArgumentTuple();
      /*
       * Runs the snapshot query inside a transaction, sending each row
       * to the subscriber.
       */
      new AbstractTransaction("subscribe " + container.getName(),
          table.getContainingModule().getTransactionIsolationLevel()
          ) {
       
        @Override
        public void executeTaskImpl() throws StreamBaseException {
          preparedQuery.execute(argumentTuple, rowConsumer);
        }
      }.executeTask();
      sendControlVal(subscription, TRANSFERCONTROL_SNAPSHOT_END);
      installTableDeltaListener(subscription, fsPredicate);
      deltaListeners.put(Arrays.asList(connection_id, logicalPath), deltaListener);
    } finally {
      lock.unlock();
    }
    return subscription;
  }

  @Override
  protected boolean unsubscribe(ByteString connection_id, Path logicalPath) {
    // When no listener is stored under this key, for example after a second unsubscribe, only the
    // base unsubscribe runs.
    TableStreamTableDeltaListener listener = deltaListeners.remove(Arrays.asList(connection_id, logicalPath));
    if (listener != null) {
      table.unregisterTableDeltaListener(listener);
      listener.shutDown();
    }
    return super.unsubscribe(connection_id, logicalPath);
  }
 
  /**
   * Sends a marker tuple whose contained data is null, such as SNAPSHOT_START before any rows.
   */
  public void sendControlVal(final Subscription subscription, int controlVal)
      throws TupleException, NullValueException, EvalException {
    outTuple.setInt(TRANSFER_CONTROL_FIELD, controlVal);
    outTuple.setNull(CONTAINED_DATA_FIELD);
    sendToOneSubscription(subscription, outTuple);
  }

  public void installTableDeltaListener(Subscription subscription,
      FSPredicate fsPredicate) {
    deltaListener = new TableStreamTableDeltaListener(this, subscription,
        fsPredicate, outTuple);
    table.registerTableDeltaListener(deltaListener);
  }

  /**
   * Serializes the tuple into the shared buffer with the next tuple id and enqueues that byte
   * count. The lock keeps other sends from overwriting the buffer in between. Nothing is enqueued
   * when the queue is closed, or when the subscription has a predicate that is not satisfied.
   */
  public void sendToOneSubscription(Subscription subscription,
      DataClassTupleBase outTuple) throws EvalException {
    synchronized (getLock()) {
      int size = outTuple.getDataClass().serializeToBytes(getBuffer(), info.getNextTupleId());
      checkQueue();
      if (!closed()) {
        FSPredicate predicate = subscription.getPredicate();
        if (predicate == null || predicate.isSatisfied()) {
          subscription.enqueue(size);
        }
        doneAllSubscriptions();
      }
    }
  }

  /**
   * Consumes the result of look up performed by subscription processing
   * and sends to client transformed to tupleStream schema.
   *
   */
  private static final class TableStreamRowConsumer implements RowConsumer {
    
    /**
     * Field positions are resolved once here so consume can use index-based setters for every row.
     */
    int controlFieldIndex;
    int containedDataFieldIndex;
    private Subscription subscription;
    private DataClassTupleBase outTuple;
    private TableOutputQueue tableOutputQueue;
    
    public TableStreamRowConsumer(TableOutputQueue tableOutputQueue, Subscription subscription, DataClassTupleBase outTuple) {
      this.tableOutputQueue = tableOutputQueue;  
      this.subscription = subscription;
      this.outTuple = outTuple;
      Schema schema = outTuple.getSchema();
      controlFieldIndex = schema.getFieldIndex(TRANSFER_CONTROL_FIELD);
      containedDataFieldIndex = schema.getFieldIndex(CONTAINED_DATA_FIELD);
    }
    
    /**
     * Turns each snapshot row into a SNAPSHOT_VALUE tuple with the row nested in the contained
     * data field, then sends it only to the subscription being set up.
     */
    @Override
    public void consume(Tuple row) throws StreamBaseException {
      outTuple.setInt(controlFieldIndex, TRANSFERCONTROL_SNAPSHOT_VALUE); // snapshot value
      outTuple.setTuple(containedDataFieldIndex, row);
      tableOutputQueue.sendToOneSubscription(subscription, outTuple);
    }
  }

  /**
   * Simply wraps super's implementation.
   *
   */
  public static class TableStreamInfo extends StreamInfo {
    /**
     * Properties come from makeStreamProperties, and the stream is given PRIVATE scope.
     */
    public TableStreamInfo(com.melnodor.sb.runtime.Module module, RuntimeTable table) throws StreamBaseException {
      super(module, makeStreamProperties(table),
          true,
          true,
          false,
          com.melnodor.sb.runtime.Module.Scope.PRIVATE,
          null,
          null,
          null
      );
    }
  }

  private static StreamProperties makeStreamProperties(RuntimeTable table) throws StreamBaseException {
    return new StreamProperties(table.getPath(), makeTransferSchema(table), false, true, CaptureTransformStrategy.FLATTEN);
  }

  /**
   * Builds a two-field schema: an int control field and a tuple field of the table's visible
   * schema. The name gets a suffix, so a schema named "orders" gives "orders_transfer". The first
   * field's literal equals TRANSFER_CONTROL_FIELD.
   */
  public static Schema makeTransferSchema(RuntimeTable table) {
    Schema tableSchema = table.getVisibleSchema();
    List<Schema.Field> fields = new ArrayList<Schema.Field>();
    fields.add(new Schema.Field("TransferControlField", CompleteDataType.forInt()));
    fields.add(new Schema.Field(CONTAINED_DATA_FIELD, CompleteDataType.forTuple(tableSchema)));
    return new Schema(tableSchema.getName() + "_transfer", fields);
  }

  /**
   * Base class for the generated class; createFactory is the single hook used to obtain a
   * predicate manager from compiled code.
   */
  public static abstract class EvaluatorFactoryFactory {
    public abstract FSPredicateManager createFactory(RuntimeEnv env, ClassLoader cl);
  }

  /**
   * Compiles a predicate manager whose predicates are evaluated against
   * tuples of the given schema.
   * @param schema - schema of tuple being tested for subscription 
   */
  public static FSPredicateManager runtimePredicateManager(Schema schema, com.melnodor.sb.runtime.Module module) {
    // Type.unique gives each call its own class name, so every call compiles and loads a fresh
    // class.
    TopClassDecl clazz =  new MainClassDecl(
        Type.unique("cm.runtimepredicate", "RuntimePredicateManager"), 
        Modifier.PUBLIC, 
        EvaluatorFactoryFactory.class);
    // Generates an inner FSPredicate class whose boolean process method evaluates expressions over
    // tuples of the given schema; its constructor takes an FSPredicateManager and a String.
    final RuntimeExpr predicateEvaluatorClass = new RuntimeExpr(clazz, "FSPredicate", FSPredicateImpl.class, "process", boolean.class, null, schema, 
        new Class[] { FSPredicateManager.class, String.class });
        

    final InnerClassDecl predicateClass = predicateEvaluatorClass.getClassDecl();
    clazz.add(predicateClass);
    // The generated createFactory returns a new FSPredicateManager built from the predicate
    // class's factory plus the env and class loader passed in.
    MethodDecl createFactory = MethodDecl.override(EvaluatorFactoryFactory.class, "createFactory");
    createFactory.add(new Return(new New(
        FSPredicateManager.class,
        new Expr[] {
            predicateEvaluatorClass.getFactory(), createFactory.getArg(0), createFactory.getArg(1)
        }
        )));
    clazz.add(createFactory);
    
    final CompilationUnit cu = new CompilationUnit(clazz);
    try {
      // Compiles against the module's class loader, loads the class by name from the result's
      // loader, creates it through its no-argument constructor and calls createFactory with the
      // module's env.
      CGCompilationResults results = cu.compile(module.getClass().getClassLoader());
      final Class<?> runtimeClass = results.getClassLoader().loadClass(clazz.getType().getName());
      final EvaluatorFactoryFactory factoryFactory = (EvaluatorFactoryFactory) runtimeClass.getConstructor().newInstance();
      return factoryFactory.createFactory(module.getEnv(), results.getClassLoader());
    } catch (CompilationException e) {
      throw new RuntimeException(e);
    } catch (ClassNotFoundException e) {
      throw new RuntimeException(e);
    } catch (IllegalArgumentException e) {
      throw new RuntimeException(e);
    } catch (SecurityException e) {
      throw new RuntimeException(e);
    } catch (InstantiationException e) {
      throw new RuntimeException(e);
    } catch (IllegalAccessException e) {
      throw new RuntimeException(e);
    } catch (InvocationTargetException e) {
      throw new RuntimeException(e);
    } catch (NoSuchMethodException e) {
      throw new RuntimeException(e);
    }
  }

}
