package com.melnodor.sb.client.internal;

import com.lanbeto.platform.Transaction;
import com.melnodor.sb.StreamBaseException;

import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class that encapsulates capability to run under transactional memory.
 */
public abstract class AbstractTransaction extends Transaction {
    /**
     * Runtime representation of whether we're running on the transactional runtime.
     */
    private static boolean m_transactionalRuntime = false;
    /** Value of m_transactionalRuntime before it was overridden,
     *  so that we can restore the value after running
     *  within a simulation. */
    private static boolean m_originalRuntimeValue;

    /** Unit tests only.
     *  Allows us to test transaction functionality without having to embed
     *  them in the transactional runtime itself.
     */
    private static boolean m_simulation = false;

    private static final Logger _LOGGER = LoggerFactory.getLogger(AbstractTransaction.class);

    private final TransactionIsolationLevel level;

    private final String id;

    private static final ThreadLocal<Boolean> ABSTRACT_TRANSACTION_ACTIVE =
            ThreadLocal.withInitial(() -> Boolean.FALSE);

    /**
     * Deferred actions to run on cleanup.
     */
    private final List<Runnable> taskFinalizers = new LinkedList<>();

    /**
     * If a task recursively calls another, the outer task is stored here
     * so that it can be restored when this task finishes.
     */
    private AbstractTransaction encompassingTask;

    // Task currently running on this thread, or null if none
    private static final ThreadLocal<AbstractTransaction> CURRENT_TASK =
            ThreadLocal.withInitial(() -> null);

    static {
        // The runtime is detected only once, at class load, by the presence of this system
        // property.
        m_transactionalRuntime = System.getProperty("com.lanbeto.platform.engine.name") != null;
        // This is kept so that resetTransactionalRuntime() can undo setTransactionalRuntime() or
        // forceTransactionalRuntime().
        m_originalRuntimeValue = m_transactionalRuntime;
        if (m_transactionalRuntime) {
            _LOGGER.debug("Transactional services available");
        } else {
            _LOGGER.warn("Transactional services not available");
        }
    }

    /**
     * Execute arbitrary code that manipulates state transactionally.
     * See {@link #executeTask()} for details on when, in the process,
     * it gets run.
     * @throws StreamBaseException
     */
    public abstract void executeTaskImpl() throws StreamBaseException;

    /**
     * @param id Uniquely identifies the transaction.
     * @param isolationLevel The desired isolation level, or NONE to delegate
     *   to {@link TransactionIsolationLevel#getDefaultValue()}
     */
    public AbstractTransaction(String id, TransactionIsolationLevel isolationLevel) {
        super(id);
        this.id = id;
        // Null and NONE both become the default, so level is never NONE. This matters because
        // NONE.createTransactionProperties throws.
        this.level = (isolationLevel == null || isolationLevel == TransactionIsolationLevel.NONE) ?
                TransactionIsolationLevel.getDefaultValue() : isolationLevel;
    }

    /**
     * Runs the transactional activity, wrapping any StreamBaseException in a Rollback.
     */
    @Override
    public void run() throws Rollback {
        try
        {
            // A StreamBaseException becomes a Rollback that carries the transaction id. Other
            // exceptions propagate unchanged.
            executeTaskImpl();
        }
        catch(StreamBaseException e)
        {
            throw new Rollback("Aborting transaction " + id,e );
        }
    }

    /**
     * Entry point for operating within an already existing transaction
     * or inaugurating a new one.
     * Registered task finalizers are run when this method completes.
     * @throws StreamBaseException generic exception thrown if transaction fails.
     */
    public final void executeTask() throws StreamBaseException
    {
        try
        {
            // Tasks nest per thread as a stack. The outer task is saved here and put back in the
            // finally block.
            AbstractTransaction currentTask = CURRENT_TASK.get();
            if (currentTask != null)
            {
                // If we're nested within another task, keep track
                this.encompassingTask = currentTask;
            }
            // Mark us as currently active
            CURRENT_TASK.set(this);
            if (m_transactionalRuntime)
            {
                // Inside an active transaction, the task runs inline so its work joins the outer
                // transaction instead of starting a new one.
                if (isTransactionActive())
                {
                    // Already in a transaction, so need to directly execute
                    executeTaskImpl();
                }
                else
                {
                    try
                    {
                        // Create the transaction properties and start the transaction.
                        start(this.level.createTransactionProperties(this.id));
                    }
                    catch(InvocationRunException exception)
                    {
                        rethrowException(exception);
                    }
                }
            }
            else
            {
                // Without the runtime, the task runs directly with no transactional isolation.
                executeTaskImpl();
            }
        }
        catch(UnsatisfiedLinkError e)
        {
            // A missing native link for the transactional layer is reported as a
            // StreamBaseException rather than as an Error.
            throw new StreamBaseException(
                    "Attempted to use a transactional service and not running on the transactional runtime", e);
        }
        finally
        {
            // Finalizers run in registration order, even when the task threw. Clearing them keeps
            // a reused task from running them again. If a finalizer throws, the later ones and the
            // restore below are skipped.
            taskFinalizers.forEach(Runnable::run);
            taskFinalizers.clear();
            // Restore the encompassing task if one exists
            assert CURRENT_TASK.get() == this : this + " vs " + CURRENT_TASK.get();
            // This restores the outer task, or null if this task was the outermost one.
            CURRENT_TASK.set(encompassingTask);
        }
    }

    /**
     * Tells us if we are running on the transactional runtime, not simulating,
     * and a transaction is active.
     */
    public static boolean isTransactionActive() {
        // In simulation this is always false, so a nested task goes through start() again, which
        // runs it directly.
        return transactionAvailable() && !m_simulation && isActive();
    }

    /**
     * This throws IllegalStateException when the runtime is unavailable. In simulation it returns
     * a fixed name.
     */
    public static String getAbstractTransactionIdentifier() {
        if (transactionAvailable()) {
            if (!m_simulation) {
                return Transaction.getIdentifier().toString();
            } else {
                assert m_simulation == true;
                return "SimulatedTransactionForTesting";
            }
        } else {
            throw new IllegalStateException("Cannot get transaction identifier if no transaction available");
        }
    }

    /**
     * Register a clean up process as being deferred until the current task is complete.
     * @param runnable Clean-up code to run.
     */
    public static void addTaskFinalizer(Runnable runnable) {
        // This must be called on the thread that is inside executeTask(). With assertions
        // disabled, a call outside a task raises NullPointerException.
        AbstractTransaction currentTask = CURRENT_TASK.get();
        assert currentTask != null : "Cannot add task finalizer outside of task";
        currentTask.taskFinalizers.add(runnable);
    }

    /**
     * Turns on simulation for unit tests: transactions are reported as inactive and tasks run
     * directly. The prior value is saved for the reset.
     */
    public static void setTransactionalRuntime() {
        assert m_simulation == false : "Setting transactional runtime twice.";
        m_originalRuntimeValue = m_transactionalRuntime;
        m_simulation = true;
        m_transactionalRuntime = true;
    }

    /**
     * Sets the flag without entering simulation, so start() still calls execute() with real
     * properties.
     */
    public static void forceTransactionalRuntime() {
        m_originalRuntimeValue = m_transactionalRuntime;
        m_transactionalRuntime = true;
    }

    /** Ends simulation and restores the original runtime value. */
    public static void resetTransactionalRuntime() {
        // This also undoes forceTransactionalRuntime(), because both setters save
        // m_originalRuntimeValue.
        m_simulation = false;
        m_transactionalRuntime = m_originalRuntimeValue;
    }

    public static boolean isSimulation() {
        return m_simulation;
    }

    /**
     * Start the new transaction. If we're in simulation mode (as opposed
     * to running in the real environment) we will simulate the transaction.
     * @param properties  Information on type of transaction to start.
     * @throws StreamBaseException
     * @throws InvocationRunException
     */
    void start(Transaction.Properties properties) throws StreamBaseException
    {
        // In simulation the properties are ignored and the task runs in place.
        if (m_simulation)
        {
            executeTaskImpl();
        }
        else
        {
            execute(properties);
        }
    }

    private void rethrowException(InvocationRunException exception)
    {
        // An Error cause is unwrapped. Any other cause is rethrown still wrapped in the original
        // InvocationRunException.
        assert exception.getCause() != null : exception;
        Throwable e = exception.getCause();
        _LOGGER.debug( "Transaction " + this.id + " aborted ", e);
        // Errors are rethrown directly; anything else keeps its wrapper
        if(e instanceof Error)
        {
            throw(Error)e;
        }
        throw exception;
    }

    public static boolean transactionAvailable() {
        return m_transactionalRuntime;
    }
}
