package com.melnodor.sb.jdbc.activevoice;

import com.lanbeto.ktvm.transaction.DeadlockError;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.jdbc.DataSourceInfo;
import com.melnodor.sb.runtime.CompilerProperties;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Util;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class provides the base functionality necessary for executing pre-compiled SQL statements
 */

public abstract class JdbcBase {

    private final static Logger _LOGGER = LoggerFactory.getLogger(JdbcBase.class);

    // Maximum sleep time between retries, in milliseconds
    private final static int MAX_SLEEP_TIME = 60000;

    private final RuntimeEnv runtimeEnv;

    /** SQL to prepare */
    private String sql;

    private final DataSourceInfo dataSourceInfo;

    private boolean useCallableStatements;

    private TimeoutConnection conn;

    private int connectionHash;

    protected Statement executeStatement;

    private final boolean usePrepareCall;

    private final int queryTimeoutMs;

    /**
     * Last exception that caused a retry; used to detect repeated exceptions.
     */
    private Exception lastExecuteQueryException = null;

    /** Number of times we've seen exceptions with the same message in a row */
    private int numRepeatExceptions = 0;

    private int numReplays = 0;


    /**
     * Default constructor for all JdbcXXX classes. The paramaters come from operator attributes which are set at compile
     * time and modifed as appropriate by the code generator.
     *
     * @param runtimeEnv
     * @param sql
     * @param dataSourceInfo
     * @param useCallableStatements
     * @param usePrepareCall
     * @param originalDataSourceEncoding
     * @param queryTimeoutMs
     * @throws StreamBaseException if the data source has changed since compilation
     */
    public JdbcBase(RuntimeEnv runtimeEnv, String sql, DataSourceInfo dataSourceInfo,
            boolean useCallableStatements, boolean usePrepareCall, String originalDataSourceEncoding,
            int queryTimeoutMs) throws StreamBaseException {

        this.runtimeEnv = runtimeEnv;
        this.sql = sql;
        this.dataSourceInfo = dataSourceInfo;
        this.useCallableStatements = useCallableStatements;
        this.usePrepareCall = usePrepareCall;
        this.queryTimeoutMs = queryTimeoutMs;

        // originalDataSourceEncoding must not be null. Any difference from the data source's
        // current encoded text rejects the operator at construction, before any connection is
        // opened.
        if(!originalDataSourceEncoding.equals(dataSourceInfo.getEncodedText())) {
            throw new StreamBaseException(MessageFormat.format("data-source {0} has been modified since this application was compiled: previously {1}\n now {2}",
                    dataSourceInfo.getDataSourceName(),
                    originalDataSourceEncoding,
                    dataSourceInfo.getEncodedText()));
        }
    }

    /**
     * This method must wrap all jdbc operations since the connections that we use can exhibit non-deterministic
     * behavior.
     *
     * @param input Locals and inputs for this tuple.
     * @throws EvalException
     */
    public void run(DataClassBase input)
      throws EvalException
    {
        // DeadlockError is caught in its own clause because it is not an Exception subclass;
        // otherwise this code would not compile. numReplays counts consecutive runs that ended in
        // a runtime replay, and any other outcome resets it to zero.
        boolean replayTransaction = false;
        try {
            setStatementFromInput(input);
            execRetryLoop(input);
            produceOutputs(input);
        } catch (Exception ex) {
            throwEvalException(ex);
        } catch (DeadlockError deadlock) {
            // Count consecutive replays of the runtime transaction.
            replayTransaction = true;
            throw deadlock;
        } finally {
            if(replayTransaction) {
                ++numReplays;
            } else {
                numReplays = 0;
            }
            // The connection goes back to the data source after every tuple, whether the tuple
            // succeeded, failed or is being replayed.
            releaseConnection();
        }
    }

    /**
     * Set the Statement from the Input.
     */
    protected void setStatementFromInput(DataClassBase input) throws EvalException { callSetStatement(input); }

    public void registerOutParameter(int outputColumn) throws SQLException, StreamBaseException {
        getCallableStatement(outputColumn).registerOutParameter(
                outputColumn,
                getDataSourceInfo().storedProcReturnType());
    }

    /**
     * Sets the statement parameters from the input.
     *
     * @param input Locals and inputs for this tuple.
     * @throws EvalException
     */
    public abstract void callSetStatement(DataClassBase input)
        throws EvalException;

    protected abstract void callHandleError(EvalException e);

    /**
     * Run execute with repeated attempts. This method should be called instead of an attempt to execute.
     *
     * @param input Locals and inputs for this tuple.
     * @throws Exception
     */
    protected final void execRetryLoop(DataClassBase input) throws Exception {

        int numRetries = 0;

        // This is the back-off in milliseconds, doubled by retry() and capped at MAX_SLEEP_TIME.
        // The sleeps run 1, 2, 4, ..., 32768, then 60000 from then on.
        int sleepTime = 1;
        ExecutorService executorService = runtimeEnv.getExecutorService();

        while(true) {
            // Each attempt runs on the executor with a fresh latch, so this thread can stop
            // waiting once the query timeout passes.
            CountDownLatch finished = new CountDownLatch(1);
            ExecuteRunnable runnable = new ExecuteRunnable(finished);
            executorService.submit(runnable);

            boolean completedSafely;
            if(getQueryTimeoutMs() == 0L) {
                // No timeout: wait until the statement completes.
                finished.await();
                completedSafely = true;
            } else {
                completedSafely = finished.await(getQueryTimeoutMs(), TimeUnit.MILLISECONDS);
            }
            if(!completedSafely) {
                // The statement is not cancelled and may still finish. The flag only makes the
                // runnable skip its commit.
                synchronized (this) {
                    runnable.timeout = true; //Safe to ignore any ultimate return
                }
                throwExecException(new SQLException(
                        MessageFormat.format("Query timeout after {0} milliseconds", getQueryTimeoutMs())));
            } else if(runnable.ex == null) {
                //success!
                break;
            } else if(canRetry(numRetries)) {
                // The "attempt reconnect" error tuple is sent once per loop, on the first retry,
                // and never when the runtime owns the transaction.
                if(numRetries == 0 && !dataSourceInfo.useRuntimeTransactionBoundary()) {
                    emitReconnectAttemptErrorTuple(runnable.ex);
                }
                _LOGGER.debug("Retry number {}", numRetries + 1);
                // retry() may end the loop by throwing, including a DeadlockError that asks the
                // runtime to replay.
                sleepTime = retry(sleepTime, runnable.ex, input);
                numRetries++;
            } else {
                rollback();
                throwExecException(runnable.ex);
            }
        }

        // The "success reconnect" tuple is only sent when at least one retry happened before this
        // success.
        if(numRetries != 0) {
            emitReconnectSuccessErrorTuple();
        }

        // After a success, the next failure starts a new run of repeated-message counting.
        lastExecuteQueryException = null; // reset so we don't throw an exception for a repeated message.
        numRepeatExceptions = 0;
    }


    /**
     * With maxRetries() at 3, failures at numRetries 0, 1 and 2 are retried and the fourth is
     * thrown. The exception is a closed connection, which is always retried. A value of -1 retries
     * without limit.
     */
    private boolean canRetry(int numRetries) {
        return (
            // Retry if FEWER than X retries
            (numRetries < maxRetries()) ||
            // If X == -1 keep going
            (maxRetries() == -1) ||
            // Always try a reconnect if the connection is closed
            (conn != null && conn.isClosed())
        );
    }

    /** Executes the statement; implemented by subclasses */
    protected abstract void execute() throws SQLException, StreamBaseException;

    /**
     * Produces the outputs for this tuple.
     *
     * @param input Locals and inputs for this tuple. Output and locals will be set before returning.
     * @throws SQLException
     * @throws EvalException
     */
    protected void produceOutputs(DataClassBase input) throws SQLException, EvalException {
        callPushNullOutput(input);
    }

    public abstract void callPushNullOutput(DataClassBase input)
        throws EvalException;

    public void shutdown() {
        close();
    }

    public Statement getStatement() throws StreamBaseException, SQLException {

        // Java reads connectionHash before getConnection() runs. If getConnection() replaces the
        // connection, the old hash is compared with the new one and the statement is rebuilt, so
        // the operand order matters here.
        if(executeStatement == null || connectionHash != getConnection().hashCode()) {
            // The Vertica path builds a plain Statement from the data source and sets no query
            // timeout on it.
            if (getDataSourceInfo().isVertica()) {
                executeStatement = dataSourceInfo.getStatement(getConnection());
                _LOGGER.debug("Vertica statement create, source {}, sql {} for {}",
                        dataSourceInfo.getDataSourceName(), sql, this);
            }
            else {
                executeStatement = getPreparedStatement();
            }
        }
        return executeStatement;
    }

    public PreparedStatement getPreparedStatement() throws SQLException, StreamBaseException {

        // connectionHash changes only when getConnection() opens a new connection. A statement
        // bound to the old connection is then re-prepared.
        if(executeStatement == null || connectionHash != getConnection().hashCode()) {
            if(usePrepareCall) {
                executeStatement = dataSourceInfo.getCallableStatement(getConnection(), sql);
            } else {
                executeStatement = dataSourceInfo.getPreparedStatement(getConnection(), sql);
            }

            _LOGGER.debug("Statement create, source {}, sql {} for {}",
                dataSourceInfo.getDataSourceName(), sql, this);

            // JDBC query timeouts are given in whole seconds
            if(getQueryTimeoutMs() > 0L) {
                // The value is rounded up so the driver timeout is never shorter than the wait in
                // execRetryLoop. For example, 1500 ms becomes 2 s and 1 ms becomes 1 s.
                int queryTimeoutSeconds = (int) Math.ceil(getQueryTimeoutMs() / 1000.0);
                executeStatement.setQueryTimeout(queryTimeoutSeconds);
            }
        }
        return (PreparedStatement)executeStatement;
    }

    protected CallableStatement getCallableStatement(int outputColumn) throws SQLException, StreamBaseException {
        PreparedStatement stmt = getPreparedStatement();
        // The statement is only a CallableStatement when usePrepareCall made it through
        // getCallableStatement on the data source.
        if(stmt instanceof CallableStatement) {
            return (CallableStatement) stmt;
        } else {
            throw new StreamBaseException(
                    "Invalid stored procedure, check type of output parameter to ensure that it is a resultset.");
        }
    }

    protected ResultSet getCallableResultSet(int outputColumn) throws SQLException, StreamBaseException {
        Object outputResult = getCallableStatement(outputColumn).getObject(outputColumn);
        if(outputResult instanceof ResultSet) {
            return (ResultSet) outputResult;
        } else {
            throw new InvalidStoredProcedureOutput(outputColumn);
        }
    }

    protected final Connection getConnection() throws SQLException, StreamBaseException {

        if(conn == null || conn.isClosed()) {
            // A closed connection is handed back to the data source before a replacement is
            // opened.
            if(conn != null) {
                _LOGGER.debug("Connection recreate because it is closed for {}", this);
                dataSourceInfo.actuallyReleaseConnection(conn.getConnection());
            }
            conn = new TimeoutConnection(dataSourceInfo);
            _LOGGER.debug("Connection create, source {} for {}",
                dataSourceInfo.getDataSourceName(), this);
            // This hash is recorded so that getStatement and getPreparedStatement notice the new
            // connection.
            connectionHash = conn.getConnection().hashCode();
            // initConnection runs once per new connection; subclasses use it to set connection
            // state such as auto-commit.
            initConnection(conn.getConnection());
        }
        return conn.getConnection();
    }

    protected void initConnection(Connection conn) throws SQLException {
        // A failure to set the isolation level is only logged, and the connection is used as it
        // is.
        try {
            if(dataSourceInfo.attemptTransactionIsolation() &&
               conn.getTransactionIsolation() != Connection.TRANSACTION_READ_COMMITTED) {
                conn.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
            }
        } catch(Throwable e) {
            _LOGGER.warn("Failed to set transaction isolation: {}", e.getMessage(), e);
        }
    }

    protected void releaseConnection() {
        // The statement and connection are dropped only when the data source took the connection
        // back. Otherwise both stay cached for the next tuple.
        if(conn != null && dataSourceInfo.releaseIfPooled(conn.getConnection(), executeStatement, sql)) {
            executeStatement = null;
            conn = null;
            connectionHash = 0;
        }
    }

    /**
     * Close all Connections, Statements and ResultSets
     */
    protected void close() {
        closeStatement();
        closeConnection();
    }

    /**
     * Close all Statements and ResultSets
     */
    protected void closeStatement() {
        Util.close(executeStatement);
        executeStatement = null;
    }

    /**
     * Close the Connection
     */
    protected void closeConnection() {

        if(conn != null) {
            conn.close();
            conn = null;
        }
    }

    /**
     * When the runtime transaction boundary is in use, committing is left to the runtime. Either
     * way the connection is then offered back through releaseConnection.
     */
    protected void commit() throws SQLException {
        // When we don't rely on the runtime to commit, execute each statement in its own transaction.
        if(conn != null && !conn.getAutoCommit() &&
                !dataSourceInfo.useRuntimeTransactionBoundary()) {
            conn.commit();

            _LOGGER.debug("Connection commit, source {} for {}",
                dataSourceInfo.getDataSourceName(), this);
        }
        releaseConnection();
    }

    protected void rollback() throws SQLException {
        if(conn != null && !conn.isClosed() && !conn.getAutoCommit() &&
                !dataSourceInfo.useRuntimeTransactionBoundary()) {
            // Rollback errors are logged and swallowed, so the original failure still decides
            // whether to retry.
            try {
                conn.rollback();

                _LOGGER.debug("Connection rollback, source {} for {}",
                        dataSourceInfo.getDataSourceName(), this);
            } catch(Exception ex) {
                // Nothing to be done; just log the error
                _LOGGER.warn("Connection rollback failed: {}", ex.getMessage(), ex);
            }
        }
    }

    /**
     * Executes a reconnection attempt if reconnect is enabled, and we got some sort of connection error. This will
     * also throw an exception after all reconnect attempts have been exausted.
     *
     * @param sleepTime the previous sleepTime. This will sleep if a connection Exception was detected.
     * @param ex the exception that was caught
     * @param input Locals and inputs for this tuple.
     * @throws Exception
     */
    protected int retry(int sleepTime, Exception ex, DataClassBase input) throws Exception {
        SQLException se = (ex instanceof SQLException) ? (SQLException)ex : null;
        // The failed statement's work is rolled back first, so a retry does not commit it together
        // with the retried statement.
        rollback();

        // This ensures we try at least once to reconnect if we know the connection is closed.
        boolean reconnect =
                conn.isClosed() || (getDataSourceInfo().canReconnect() &&
                    dataSourceInfo.isReconnectError(ex.getMessage()));

        boolean replayRuntimeTransaction = dataSourceInfo.useRuntimeTransactionBoundary() &&
                                           !conn.getAutoCommit();
        if(reconnect) {
            _LOGGER.error("Lost connection to DB {} for {}", dataSourceInfo.getDataSourceName(), this);
        }

        // This branch is for a lost connection under a runtime transaction. The connection is
        // released when the transaction completes, and the DeadlockError below makes the runtime
        // replay it. This is bounded by numReplays, which run() keeps, and it is not used when
        // retries are unlimited (-1). No back-off sleep happens here.
        if (reconnect && replayRuntimeTransaction && maxRetries() != -1 && numReplays < maxRetries()) {
            // The connection was lost. Release the connection and fail this transaction. The runtime will restart
            // the transaction at the source. We'll get a new connection in the new transaction and replay all the
            // enqueued commands.
            dataSourceInfo.actuallyReleaseConnectionAtTransactionComplete(conn.getConnection());
            checkRepeatedException(ex);

        } else if(reconnect && !replayRuntimeTransaction) {

            if(!reconnect()) {
                /* If we got here, we tried to reconnect, but the new connection failed */
                throwExecException(ex);
            }
            checkRepeatedException(ex);
            // A new statement has no parameters set, so they are bound again from the input. In
            // JdbcBatchUpdate the input is null and this call does nothing.
            setStatementFromInput(input);

        } else if(se != null) {

            // The exception is retried only if every distinct non-null SQLState in the chain is a
            // retry state. For a chain of states A, A, B with only A listed, there are 2 distinct
            // states and 1 match, so it is thrown. A chain with no states is always thrown.
            int retryMatches = 0;
            ArrayList<String> sqlStates = new ArrayList<String>();
            SQLException e = se;
            do {
                if(e.getSQLState() != null && !sqlStates.contains(e.getSQLState())) {
                    sqlStates.add(e.getSQLState());
                    if(getDataSourceInfo().getRetrySQLStates().contains(e.getSQLState())) {
                        retryMatches++;
                    }
                }
                e = e.getNextException();
            } while(e != null);

            if(sqlStates.size() == 0 || retryMatches < sqlStates.size()) {
                e = new SQLException(
                        MessageFormat.format("SQLSTATES: {0} REASON: {1}", sqlStates, se.getMessage()));
                // The original exception stays reachable as the next exception of the summary.
                e.setNextException(se);
                throwExecException(e);
            }
            // Only this branch sleeps before the next attempt.
            Util.sleep(sleepTime);

        } else {
            throwExecException(ex);
        }

        sleepTime = Math.min(MAX_SLEEP_TIME,sleepTime * 2);
        // This is recorded before any replay throw below, so checkRepeatedException can compare
        // against it on the next failure.
        lastExecuteQueryException = ex;

        if(replayRuntimeTransaction) {
            // Thrown after the bookkeeping so that run() counts the replay.
            throw new DeadlockError("Replay after failure: " + ex.getMessage());
        }

        return sleepTime;
    }

    private void checkRepeatedException(Exception ex) throws EvalException {
        if(lastExecuteQueryException != null) {
            if(lastExecuteQueryException.getMessage().equals(ex.getMessage())) {
                numRepeatExceptions++;
            } else {
                numRepeatExceptions = 0;
            }
            // A limit of 0 disables this check. The first failure after a success is not counted.
            // With a limit of 3, the fourth consecutive failure with the same message gives up.
            if((CompilerProperties.getInstance().JDBC.MAX_REPEATED_EXCEPTIONS != 0) &&
                    (numRepeatExceptions >= CompilerProperties.getInstance().JDBC.MAX_REPEATED_EXCEPTIONS)) {
                _LOGGER.debug("Giving up after {} repeated exceptions: {}",
                        numRepeatExceptions, ex.getMessage());
                throwEvalException(ex);
            }
        }
    }

    /**
     * This is a hook so subclasses can clean up before the exception leaves the retry loop.
     */
    protected void throwExecException(Exception ex) throws Exception {
        throw ex;
    }

    /**
     * Reconnect to the JDBC Data Source.
     *
     * @return true if the reconnection was successful
     */
    protected boolean reconnect() {
        try {
            closeStatement(); // statement usually not valid after failure, so try to close.
            closeConnection();  // there may be no sane way to do this with all JDBC drivers
            // Because the connection was closed just above, this opens a new connection and
            // prepares the statement on it. Any failure is reported as false rather than thrown.
            getStatement();    // attempt getting a new connection and re-create the prepared statement
            // we're still connected
            _LOGGER.debug("Reconnection success, source {} for {}", dataSourceInfo.getDataSourceName(), this);
            return true;
        } catch(Exception e) {
            _LOGGER.debug("Reconnection failed, source {} for {}", dataSourceInfo.getDataSourceName(), this, e);
            _LOGGER.error("Reconnection failed, source {} for {}: {}",
                            dataSourceInfo.getDataSourceName(), this, e.getMessage());
            return false;
        }
    }

    protected DataSourceInfo getDataSourceInfo() {
        return dataSourceInfo;
    }

    protected boolean getUseCallableStatements() {
        return useCallableStatements;
    }

    /**
     * @return the number of retries to attempt in {@link #retry(int, Exception, DataClassBase)}
     *
     */
    protected int maxRetries() {
        return getDataSourceInfo().numReconnectAttempts();
    }

    protected String getSql() {
        return sql;
    }

    public void setSql(String sql) {
        this.sql = sql;
    }

    /**
     * If the exception is an EvalException, it rethrows as is.
     * Otherwise, wraps a new EvalException(Exception) around, and throws that
     *
     * @param e exception that must be thrown.
     */
    protected void throwEvalException(Exception e) throws EvalException {
        if(e instanceof EvalException) {
            throw (EvalException)e;
        } else {
            throw new EvalException(e);
        }
    }

    protected long getQueryTimeoutMs() {
        // The operator's own timeout wins when it is positive; otherwise the data source value is
        // used. A result of 0 makes execRetryLoop wait with no limit.
        return (queryTimeoutMs > 0) ? queryTimeoutMs : dataSourceInfo.getQueryTimeoutMs();
    }

    private void emitReconnectAttemptErrorTuple(Exception ex) {
        callHandleError(new EvalException("Attempt reconnect to data source", ex));
    }

    private void emitReconnectSuccessErrorTuple() {
        callHandleError(new EvalException("Success reconnect to data source"));
    }


    private class ExecuteRunnable implements Runnable {
        private Exception ex;
        private volatile boolean timeout = false;
        private final CountDownLatch finished;

        public ExecuteRunnable(CountDownLatch finished) {
            this.finished = finished;
        }

        @Override
        public void run() {
            try {
                // ex is written before countDown, so the waiting thread sees it once the latch
                // releases.
                execute();
                synchronized (JdbcBase.this) {
                    if(!timeout) {
                        commit(); // skip commit if the caller already gave up waiting
                    }
                }
            } catch (Exception e) {
                ex = e;
            } finally {
                finished.countDown();
            }
        }
    }


    private class InvalidStoredProcedureOutput extends StreamBaseException {
        public InvalidStoredProcedureOutput(int outputColumn) {
            super(MessageFormat.format(
                    "Invalid stored procedure, check type of output parameter {0} to ensure " +
                            "that it is a resultset.", outputColumn));
        }
    }
}
