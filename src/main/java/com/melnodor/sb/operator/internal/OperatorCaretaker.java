/*
 * Contract between a Java operator and the host that runs it. One object supplies port counts and
 * schemas, accepts outgoing tuples and errors, and opens resources, tables and data source
 * connections. It also evaluates expressions, holds dynamic variables and string-keyed managed
 * state, and schedules timed work. The same interface serves design time and run time, and
 * isDesignTime and isRuntime report which one applies.
 */
package com.melnodor.sb.operator.internal;

import com.melnodor.sb.Cancellable;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleCaptureTransformer;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.client.internal.TransactionIsolationLevel;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.ResourceNotFoundException;
import com.melnodor.sb.operator.TableAccessor;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.runtime.ParallelModule;
import com.melnodor.sb.util.Path;

import java.io.File;
import java.io.InputStream;
import java.io.Serializable;
import java.sql.Connection;
import java.util.List;
import java.util.concurrent.locks.Lock;

/**
 * What a Java {@link Operator} asks of the server: its schemas, sending output, resources,
 * tables, dynamic variables, shared state. The server (and the typechecker) implement it; the
 * operator reaches it through {@link com.melnodor.sb.operator.OperatorInternal}.
 */
public interface OperatorCaretaker {
    boolean isDesignTime();

    boolean isRuntime();

    Path getPath();

    int getInputPortCount();

    void setInputPortCount(int numPorts);

    int getOutputPortCount();

    /**
     * Ports are numbered by int, and each input and output port has three schema getters: general,
     * typecheck and runtime.
     */
    Schema getInputSchema(int port);

    Schema getTypecheckInputSchema(int port);

    Schema getRuntimeInputSchema(int port);

    Schema getOutputSchema(int port);

    Schema getTypecheckOutputSchema(int port);

    Schema getRuntimeOutputSchema(int port);

    /**
     * Returns a Schema and may throw TypecheckException, so a rejected output schema surfaces as a
     * typecheck error.
     */
    Schema setOutputSchema(int port, Schema s) throws TypecheckException;

    void sendOutput(int port, Tuple tuple) throws StreamBaseException;

    void sendOutput(int port, List<Tuple> tuples) throws StreamBaseException;

    void sendOutputAsync(int port, Tuple tuple) throws StreamBaseException;

    void sendOutputAsync(int port, List<Tuple> tuples) throws StreamBaseException;

    void emitError(boolean fatal, String message);

    void emitError(boolean isFatal, Throwable throwable, int port, Tuple tuple);

    InputStream getResourceContents(String name) throws StreamBaseException;

    /**
     * Unlike getResourceContents, this method declares ResourceNotFoundException, so callers can
     * catch a missing resource separately from other failures.
     */
    File getResourceFile(String name) throws ResourceNotFoundException, StreamBaseException;

    TableAccessor getTableAccessor(String name) throws StreamBaseException;

    Connection getDataSourceConnection(String datasource) throws StreamBaseException;

    String eval(String st, Tuple t) throws StreamBaseException;

    void setDynamicVariable(String name, Object value) throws StreamBaseException;

    Schema getDynvarsSchema();

    Tuple getDynvars() throws TupleException;

    Schema getNamedSchema(String name);

    Schema getSchemaForCapture(String captureName, int depth);

    TupleCaptureTransformer getTupleCaptureTransformer(Schema internalSchema) throws StreamBaseException;

    Cancellable scheduleCancellable(Timestamp msecs, Runnable runner);

    /**
     * Managed state is keyed by string and accepts only Serializable values.
     */
    void setManagedState(String key, Serializable value);

    Serializable getManagedState(String key);

    boolean isConcurrentByDefault();

    boolean supportsTransactionalMemory();

    /**
     * These StorageMethod and TransactionIsolationLevel types are imported from the
     * client.internal package, not the operator-package enums that share their names.
     */
    StorageMethod getStorageMethod();

    StorageMethod getDataStorageMethod();

    StorageMethod getQueueStorageMethod();

    TransactionIsolationLevel getTransactionIsolationLevel();

    void registerThread(String name);

    void unregisterThread();

    ParallelModule getParallelRoot();

    Lock getLock();

    Operator.RuntimeEnvironment getRuntimeEnvironment();

    Operator.ConfigurationAccessor getOperatorConfigurationAccessor();
}
