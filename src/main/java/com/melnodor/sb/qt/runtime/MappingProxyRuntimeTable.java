/*
 * Shows a target table under this table's own hidden schema by converting every row that passes
 * between them. installTarget picks two field transformers from how the two tables' capture
 * managers are related: toTarget turns this table's rows into the target's shape, and toThis does
 * the reverse. It then allocates one scratch row of each shape. Lookups, deletes, updates,
 * inserts, cursors and delta notifications all run against the target. Keys and values go in
 * through toTarget and results come back through toThis, so every data operation relies on
 * installTarget having run first.
 */
package com.melnodor.sb.qt.runtime;

import com.melnodor.sb.CaptureTransformStrategy;
import com.melnodor.sb.Schema;
import com.melnodor.sb.SchemaUtil;
import com.melnodor.sb.SemanticValidationException;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.dataclass.activevoice.DataClassFactories;
import com.melnodor.sb.dataclass.activevoice.FieldTransformer;
import com.melnodor.sb.runtime.CaptureManager;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.typecheck.QueryTypecheckInfo;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Path;

import java.util.EnumSet;
import java.util.Set;

/**
 * This class manages a proxy table that is bidirectionally mapped to a target table
 */
public class MappingProxyRuntimeTable extends ProxyRuntimeTable {

    /**
     * Options for toThis when the target's capture manager is this one's parent and the implied
     * external schema fits inside the target schema. They pair flat-to-raw capture conversion with
     * superset coercion.
     */
    private static final Set<SchemaUtil.CoercionOptions> CAPTURE_AND_SUPERSET =
        EnumSet.of(SchemaUtil.CoercionOptions.CAPTURE_FLAT_TO_RAW, SchemaUtil.CoercionOptions.SUPERSET);
    /**
     * The matching options for toTarget in that same case, converting captured fields from raw to
     * flat.
     */
    private static final Set<SchemaUtil.CoercionOptions> RELEASE_AND_SUPERSET =
        EnumSet.of(SchemaUtil.CoercionOptions.CAPTURE_RAW_TO_FLAT, SchemaUtil.CoercionOptions.SUPERSET);
    
    /**
     * Converts a target-shaped row into this table's hidden schema; it stays null until
     * installTarget runs.
     */
    private FieldTransformer toThis;
    private FieldTransformer toTarget = null;
    /**
     * One reusable row per schema, filled by the transformers in key lookups, deletes and
     * notifications. Each call overwrites them, so a row returned from getPrimary or delete is
     * valid only until the next such call.
     */
    private DataClassBase  targetScratchTuple;
    private DataClassBase  thisScratchTuple;
    
    public MappingProxyRuntimeTable(Path path, Schema hidden, Schema visible, StorageMethod storageMethod,
            com.melnodor.sb.runtime.Module containingModule, Path sourcePath) {
        super(path, hidden, visible, storageMethod, containingModule, sourcePath);
        toThis   = null;
    }
    
    
    public MappingProxyRuntimeTable(Path path, Schema hidden, Schema visible, StorageMethod storageMethod,
            com.melnodor.sb.runtime.Module containingModule, Path sourcePath, CaptureTransformStrategy conversionStrategy) {
        this(path, hidden, visible, storageMethod, containingModule, sourcePath);
    }

    
    @Override
    protected void checkValidTarget(RuntimeTable t) throws EvalException {
        // Any target is accepted.
    }

    
    /**
     * Runs super.installTarget first, then derives both transformers from the capture-manager
     * hierarchy. An unrecognised relationship, or a SemanticValidationException while building
     * transformers, ends in an EvalException before the scratch rows are allocated.
     */
    @Override
    protected synchronized void installTarget(RuntimeTable target) throws EvalException {
        super.installTarget(target);
        
        CaptureManager thisCM   = getCaptureManager();
        CaptureManager targetCM = target.getCaptureManager();

        Schema targetHidden  = target.getHiddenSchema();
        Schema thisHidden    = getHiddenSchema();
        
        //Case 1: target is inner to this table
        if (thisCM == targetCM.getParent()) {
            Msg.debug("target {0} is inner to mapping table {1}. Target schema {2} proxy table schema {3}",
                    target.getPath(), getPath(), targetHidden.toHumanString(), getHiddenSchema().toHumanString());
            // The target is inner, so the target's capture manager supplies one-step transformers
            // between its internal form and its flattened form.
            try {
                toThis     = targetCM.getStepTransformerFromInternal( CaptureTransformStrategy.FLATTEN, targetHidden);
                        toTarget = targetCM.getStepTransformerToInternal(CaptureTransformStrategy.FLATTEN, targetHidden);
            } catch (SemanticValidationException e) {
                String msg = Msg.format("Unable to create mapping to target {0} from {1}",
                                target.getPath(), getPath());
                throw new EvalException(msg, e);
            }
        } else if (targetCM == thisCM.getParent()) { // Case two: target is parent of this table
            Msg.debug("target {0} is outer to mapping table {1}. Target schema {2} proxy table schema {3}",
                    target.getPath(), getPath(), targetHidden.toHumanString(), getHiddenSchema().toHumanString());

            try {
                // When the implied external schema is a subset of the target's schema, map fields
                // directly with superset coercion; otherwise step through the capture manager.
                Schema impliedExternalSchema = thisCM.findExternalSchema(CaptureTransformStrategy.FLATTEN, thisHidden);
                if (impliedExternalSchema.isSubsetOf(targetHidden)) {
                    toThis   = DataClassFactories.getFieldTransformer(targetHidden, thisHidden, CAPTURE_AND_SUPERSET, thisCM.getCapturedSchemas() );
                    toTarget = DataClassFactories.getFieldTransformer(thisHidden, targetHidden, RELEASE_AND_SUPERSET, thisCM.getCapturedSchemas() );
                } else {
                    // Here this table's manager steps the other way: toThis goes into its internal
                    // form and toTarget comes back out, because this table is the inner one.
                    toThis     = thisCM.getStepTransformerToInternal( CaptureTransformStrategy.FLATTEN, thisHidden);
                    toTarget = thisCM.getStepTransformerFromInternal(CaptureTransformStrategy.FLATTEN, thisHidden);
                }
            } catch (SemanticValidationException e) {
                String msg = Msg.format("Unable to create mapping to target {0} from {1}",
                                target.getPath(), getPath());
                throw new EvalException(msg, e);
            }
        } else if (thisCM.getParent() == null) {    //Case 3: target has no known relationship, and this is top level.
            Msg.debug("target {0} is inner, this is top level {1}. Target schema {2} proxy table schema {3}",
                    target.getPath(), getPath(), targetHidden.toHumanString(), getHiddenSchema().toHumanString());
            // This side has no parent and no direct link to the target, so the target's manager
            // converts across all capture levels at once.
            try{
                getPath().getLastComponent();
                        toThis = targetCM.getFullTransformerFromInternal( CaptureTransformStrategy.FLATTEN, targetHidden);
                      toTarget = targetCM.getFullTransformerToInternal(CaptureTransformStrategy.FLATTEN, targetHidden);
            } catch (SemanticValidationException e) {
                String msg = Msg.format("Unable to create mapping to target {0} from {1}",
                        target.getPath(), getPath());
                throw new EvalException(msg, e);
            }
        } else {
            // Reached when this table's manager has a parent that is not the target's manager, and
            // this manager is not the target's parent either, for example two siblings under one
            // parent.
            throw new EvalException(Msg.format("Cannot determine relationships between capture managers {0} and {1} or it is too complicated", thisCM, targetCM));
        }
        
        thisScratchTuple = createRow();
        targetScratchTuple = target.createRow();
        // With assertions on, checks that each transformer fills and returns the destination row
        // it is given; getPrimary, delete and update use that return value.
        assert (toThis.transform(targetScratchTuple, thisScratchTuple) == thisScratchTuple);
        assert (toTarget.transform(thisScratchTuple, targetScratchTuple) == targetScratchTuple);
    }

    
    @Override
    public void assertCompatibleSchemas(RuntimeTable target){
        // Any schemas may be mapped.
    }
    
    
    /**
     * Converts the key into the target scratch row and looks it up through the inherited
     * getPrimary. It then copies the found row into thisScratchTuple, which is what the caller
     * receives.
     */
    @Override
    public DataClassBase getPrimary(DataClassBase pkey, QueryTypecheckInfo.QueryScope queryScope) throws EvalException {
        toTarget.transform(pkey, targetScratchTuple);
        DataClassBase ret = super.getPrimary(targetScratchTuple, queryScope);
        return toThis.transform(ret, thisScratchTuple);
    }

    /**
     * The new value goes into a fresh target row rather than a scratch row, because
     * targetScratchTuple is already passed to the target as the old value. The stored row fetched
     * from the local node by that key is recycled to the target afterwards.
     */
    @Override
    public void update(DataClassBase oldValue, DataClassBase newValue) throws EvalException {
        DataClassBase toInsert = getTarget().createRow();
        DataClassBase oldRowInTable = null;

        oldValue = toTarget.transform(oldValue, targetScratchTuple);

        if (oldValue != null) {
            oldRowInTable = getTarget().getPrimary(targetScratchTuple, QueryTypecheckInfo.QueryScope.LOCAL_NODE);
        }

        toTarget.transform(newValue, toInsert);
        getTarget().update(oldValue, toInsert);

        if (oldRowInTable != null) {
            getTarget().recycleRow(oldRowInTable);
        }
    }

    /**
     * Same as update, except that the old value is converted and looked up only when one is given;
     * a plain insert passes null to the target.
     */
    @Override
    public void insert(DataClassBase oldValue, DataClassBase newValue) throws EvalException {
        DataClassBase toInsert = getTarget().createRow();
        DataClassBase oldRowInTable = null;

        if (oldValue != null) {
            oldValue = toTarget.transform(oldValue, targetScratchTuple);
            oldRowInTable = getTarget().getPrimary(targetScratchTuple, QueryTypecheckInfo.QueryScope.LOCAL_NODE);
        }

        toTarget.transform(newValue, toInsert);
        getTarget().insert(oldValue, toInsert);

        if (oldRowInTable != null) {
            getTarget().recycleRow(oldRowInTable);
        }
    }

    @Override
    public void notifyDelete(DataClassBase oldValue) throws EvalException {
        toTarget.transform(oldValue, targetScratchTuple);
        getTarget().notifyDelete(targetScratchTuple);
    }

    /**
     * Deletes by the converted key and maps the removed target row back into thisScratchTuple.
     */
    @Override
    public DataClassBase delete(DataClassBase pkey, QueryTypecheckInfo.QueryScope queryScope) throws EvalException {
        toTarget.transform(pkey, targetScratchTuple);

        return toThis.transform(getTarget().delete(targetScratchTuple, queryScope), thisScratchTuple);
    }

    @Override
    public void recycleRow(DataClassBase row) {
        // Do nothing as we don't put these rows back into our factory.
    }

    /**
     * Listener placed on the target. Rows in each delta are converted with toThis before reaching
     * this table's listeners, while the table argument is passed on unchanged. oldValue is
     * converted once and shared, and newValue is converted once per listener.
     */
    @Override
    protected TableDeltaListener createTableDeltaListener() {
        return new TableDeltaListener() {
            @Override
            public void notifyTableDelta( RuntimeTable table, DeltaStreamOperation operation, DataClassBase oldValue, DataClassBase newValue ) throws EvalException {
                DataClassBase oldValueTransformed  = MappingProxyRuntimeTable.this.toThis.transform(oldValue);

                for (TableDeltaListener listener : MappingProxyRuntimeTable.this.getListeners()) {
                    listener.notifyTableDelta(
                            table, 
                            operation, 
                            oldValueTransformed, 
                            MappingProxyRuntimeTable.this.toThis.transform(newValue));
                }
            }
        };
    }
    
    /**
     * Each cursor factory wraps the inherited cursor in a MappingCursor that holds both
     * transformers.
     */
    @Override
    public RuntimeCursor createEqualityCursor(int indexNum, QueryTypecheckInfo.QueryScope queryScope) throws EvalException {
        return new MappingCursor(super.createEqualityCursor(indexNum, queryScope), 
                toThis, toTarget);
    }

    @Override
    public RuntimeCursor createInCursor(int indexNum, QueryTypecheckInfo.QueryScope queryScope) throws EvalException {
        return new MappingCursor(super.createInCursor(indexNum, queryScope), 
                toThis, toTarget);
    }

    @Override
    public RuntimeCursor createRangeCursor(int indexNum, Direction dir, QueryTypecheckInfo.QueryScope queryScope) throws EvalException {
        return new MappingCursor(super.createRangeCursor(indexNum, dir, queryScope), 
                toThis, toTarget);
    }

    @Override
    public RuntimeCursor createAllRowsCursor(int indexNum, Direction dir, QueryTypecheckInfo.QueryScope queryScope) throws EvalException {
        return new MappingCursor(super.createAllRowsCursor(indexNum, dir, queryScope), 
                toThis, toTarget);
    }
    
    
    @Override
    public void unregisterTableDeltaListener(TableDeltaListener listener) {
        getListeners().remove(listener);
    }

}
