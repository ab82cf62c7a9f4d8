/*
 * Base class for queries prepared against a RuntimeTable. The constructor records the argument
 * schema and builds the result tuple. Both execute overloads accept only a DataClassTupleBase
 * whose schema equals that argument schema, unwrap its data class, and hand it to the subclass's
 * runLoop. One overload runs against the table captured at construction and stores the consumer in
 * a field. The other requires isShareable() and runs against the table behind the supplied
 * accessor.
 */
package com.melnodor.sb.qt.runtime;

import com.melnodor.sb.CompiledTuple;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.codegen.activevoice.DataClassTupleBase;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.operator.PreparedQuery;
import com.melnodor.sb.operator.RowConsumer;
import com.melnodor.sb.operator.TableAccessor;
import com.melnodor.sb.runtime.CaptureManager;

/**
 *  A prepared query for {@link RuntimeTable}s.
 */
public abstract class RuntimePreparedQuery implements PreparedQuery {

    private final Schema argsSchema;    
    protected final RuntimeTable table;
    public final DataClassTupleBase resultTuple;
    protected RowConsumer consumer;

    public RuntimePreparedQuery(RuntimeTable table, Schema argsSchema) {
        this.argsSchema = argsSchema;
        this.table = table;
        // Overrides of createResultTuple run here, before any subclass field is initialized.
        resultTuple = createResultTuple();
    }

    public RuntimeTable getTable() {
        return table;
    }

    public abstract CompiledTuple createArgumentTuple();

    public DataClassTupleBase createResultTuple() {
        return table.createTupleAdapter();
    }

    public final void execute(CompiledTuple args, TableAccessor accessor, RowConsumer consumer) throws StreamBaseException {
        if (isShareable()) {
            if (args instanceof DataClassTupleBase && args.getSchema().equals(argsSchema)){
                DataClassTupleBase dcArgs = (DataClassTupleBase) args;
                // The accessor must be a TableAccessorImpl, or this cast fails. Unlike the other
                // overload, the consumer is not stored in the field.
                runLoop(dcArgs.getDataClass(), ((TableAccessorImpl) accessor).getRuntimeTable(), consumer);
            } else {
                throw new StreamBaseException("Argument tuple to PreparedQuery.execute must come from PreparedQuery.createArgumentTuple");
            }
        } else {
            throw new StreamBaseException("This PreparedQuery is not shareable, therefore, calling this method is not supported. Please use the other execute()");
        }
    }

    public final void execute(CompiledTuple args, RowConsumer consumer) throws StreamBaseException {
        // Stored before the arguments are checked, so the field is set even when the call is
        // rejected.
        this.consumer = consumer;
        if (args instanceof DataClassTupleBase && args.getSchema().equals(argsSchema)) {
            DataClassTupleBase dcArgs = (DataClassTupleBase) args;
            runLoop(dcArgs.getDataClass(), table, consumer);
        } else {
            throw new StreamBaseException("Argument tuple to PreparedQuery.execute must come from PreparedQuery.createArgumentTuple");
        }
    }

    protected CaptureManager getCaptureManager() {
        return table.getCaptureManager();
    }

    abstract protected void runLoop(DataClassBase args, RuntimeTable accessor, RowConsumer consumer) throws StreamBaseException;

}
