/*
 * Generates the per-tuple code for a materialized window operator. Each input tuple is inserted
 * into the window's table, and then a delete query removes rows that have fallen out of the
 * window. generateForwards drives the steps in order: it declares windowSize, builds the sequence
 * id counter, computes the time or value offset, emits the insertion and then the deletion, and
 * increments the counter last. The sequenceIdCounter field is shared by the key expressions, the
 * cursor metadata and the delete predicate, so it must exist before any of them is built.
 * Partitioned windows count per partition and add the partition to both the key and the delete
 * predicate.
 */
package com.melnodor.sb.operators;

import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.appgen.AppGenUtil;
import com.melnodor.sb.appgen.AppGenerator;
import com.melnodor.sb.appgen.OpGenerator;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.control.If;
import com.melnodor.sb.codegen.cg.control.Throw;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.New;
import com.melnodor.sb.codegen.cg.expr.This;
import com.melnodor.sb.codegen.cg.stmt.Block;
import com.melnodor.sb.codegen.cg.structure.FieldDecl;
import com.melnodor.sb.dataclass.DataClassCache;
import com.melnodor.sb.dataclass.DataClassGen;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CExprList;
import com.melnodor.sb.expr.CFieldDecl;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.NamedSimpleExprBindings;
import com.melnodor.sb.expr.TargetedSimpleExpr;
import com.melnodor.sb.expr.TupleFieldRef;
import com.melnodor.sb.expr.type.CTupleType;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.expr.type.CUtil;
import com.melnodor.sb.qt.gen.BucketedCounterGen;
import com.melnodor.sb.qt.gen.CounterGen;
import com.melnodor.sb.qt.gen.CursorContext;
import com.melnodor.sb.qt.gen.PlannableTable;
import com.melnodor.sb.qt.gen.PrimaryKeyUpdater;
import com.melnodor.sb.qt.gen.QueryCursor;
import com.melnodor.sb.qt.gen.QueryMetaData;
import com.melnodor.sb.qt.gen.QueryPlan;
import com.melnodor.sb.qt.gen.QueryPlanner;
import com.melnodor.sb.qt.gen.RowPopulator;
import com.melnodor.sb.qt.gen.TableConsumerGen;
import com.melnodor.sb.qt.runtime.OrderDefinition;
import com.melnodor.sb.qt.runtime.RuntimeBucketedCounter;
import com.melnodor.sb.runtime.AppMaterializedWindow;
import com.melnodor.sb.runtime.MaterializedWindowTypes;
import com.melnodor.sb.runtime.MetaDataEntry;
import com.melnodor.sb.runtime.Relation;
import com.melnodor.sb.runtime.exceptions.OutOfOrderException;
import com.melnodor.sb.typecheck.MaterializedWindowTypecheckInfo;
import com.melnodor.sb.typecheck.QueryTypecheckInfo;
import com.melnodor.sb.util.Msg;

import java.util.ArrayList;
import java.util.List;

/**
 * Operator generator whose code emission is driven entirely by generateForwards.
 */
public class MaterializedWindowGenerator extends OpGenerator {

    /**
     * Set by createSequenceIdCounter and null before that call; key building, cursor metadata and
     * the delete predicate all read it.
     */
    private CounterGen sequenceIdCounter;

    @Override
    protected void generateForwards() {
        MaterializedWindowTypecheckInfo myinfo = (MaterializedWindowTypecheckInfo) getTypecheckInfo();

        GenerationContext genCtxt = newGenerationContext(INPUT(0));

        // The generator stored on the window's query table under GEN_KEY; it supplies the key
        // schema, the plannable table, the row populators and the primary key updater used below.
        TableConsumerGen tc = (TableConsumerGen) myinfo.getQueryTable().getProperty(AppGenerator.GEN_KEY);

        AppGenUtil.debugMessage(genCtxt, "MatWin Op type {0}, window-size {1} received input", //$NON-NLS-1$
                myinfo.getType().name(), new Double(myinfo.getWindowSize()));

        // The first-time field is added to the containing module only when typechecking created
        // one; generateTimeSinceFirst asserts it exists for time and value windows.
        if (myinfo.getFirstTimeField() != null) {
            myinfo.getFirstTimeField().add(getItemGenerationContext().getContainingModule());
        }

        // Initialize windowSize to value specified in this operator
        FieldDecl windowSizeCGField = new FieldDecl(Type.DOUBLE, createName("windowSize"), 26, //$NON-NLS-1$
                CG.literal(myinfo.getWindowSize()));
        // The delete predicate uses this field as the window size.
        getClassDecl().add(windowSizeCGField);

        myinfo.setRowNumber(QueryMetaData.newRowNumber(getClassDecl()));

        CExpr partitionByExpr = myinfo.getPartitionByExpr();
        // Must run before the key, metadata and delete code, because all of them read
        // sequenceIdCounter.
        createSequenceIdCounter(genCtxt, partitionByExpr);

        // Key field 0 holds the time or value offset for time and value windows and the sequence
        // id for tuple windows; only time and value windows use it as the time key.
        Schema timeSchema = tc.getKeySchema();
        Schema.Field timeSequenceKeyField = timeSchema.getField(0);

        // Null for tuple windows, which have no offset.
        CFieldDecl timeSinceFirstCField = generateTimeSinceFirst(myinfo, genCtxt, timeSequenceKeyField);

        // Insertion is emitted before deletion, and the counter increments afterwards, so the new
        // row's key and the delete bound use the same counter value. Example for a tuple window of
        // size 3: the row inserted with id 5 deletes ids up to 2, leaving ids 3, 4 and 5.
        generateInsertion(myinfo, tc, genCtxt, partitionByExpr, timeSinceFirstCField);

        generateDeletion(myinfo, tc, genCtxt, windowSizeCGField, partitionByExpr, timeSequenceKeyField,
                         timeSinceFirstCField);

        // Advances the counter (per partition when it is bucketed) so that the next tuple gets the
        // next id.
        sequenceIdCounter.increment(genCtxt);
    }

    /**
     * Emits a delete cursor whose predicate is key <= left - right. Here key is a row's sequence
     * id or time offset, left is the current sequence id or timeSinceFirst, and right is
     * windowSize. Partitioned windows also require the row's partition to equal the current one.
     */
    private void generateDeletion(MaterializedWindowTypecheckInfo myinfo, TableConsumerGen tc,
            GenerationContext genCtxt, FieldDecl windowSizeCGField, CExpr partitionByExpr,
            Schema.Field timeSequenceKeyField, CFieldDecl timeSinceFirstCField) {
        QueryCursor deleteCursor = null;

        try {
            TupleFieldRef discriminator = null;

            PlannableTable appTable = tc.getPlannableTable();
            if (myinfo.getType() == MaterializedWindowTypes.TUPLES) {
                discriminator = MetaDataEntry.SEQ_ID.fieldReference(appTable);
            }
            else if ((myinfo.getType() == MaterializedWindowTypes.TIME)
                    || ((myinfo.getType() == MaterializedWindowTypes.VALUE))) {
                // Time and value windows compare on the first key field, read through metadata
                // tuple item 7.
                discriminator = new TupleFieldRef(appTable.getMetaDataTupleItem(7).getTupleHandle(),
                                                  timeSequenceKeyField);
            }

            // Each of the three window types sets a discriminator; any other type fails here when
            // assertions are enabled.
            assert ((discriminator) != null);

            ExprContext ct = newExprContext();
            ct.addVariable("key", discriminator); //$NON-NLS-1$

            CExpr top = (myinfo.getType() == MaterializedWindowTypes.TUPLES) ? sequenceIdCounter.cExpr() : timeSinceFirstCField.select(new This(
                    getClassDecl().getType()));
            ct.addVariable("left", top); //$NON-NLS-1$
            ct.addVariable("right", CValue.simple(CType.DOUBLE, windowSizeCGField.ref())); //$NON-NLS-1$

            CExpr expr = null;
            try {
                String exprStr;
                // Time windows, and value windows over a TIMESTAMP field, convert windowSize with
                // seconds(); tuple windows and other value windows subtract it directly. Example
                // for a value window of size 10: at offset 25, rows with keys up to 15 are
                // deleted.
                if (!((myinfo.getType() == MaterializedWindowTypes.TIME) || ((myinfo.getType() == MaterializedWindowTypes.VALUE) && (timeSequenceKeyField.getDataType() == DataType.TIMESTAMP)))) {
                    exprStr = "key <= (left - right)"; //$NON-NLS-1$
                }
                else {
                    exprStr = "key <= left - seconds(right)"; //$NON-NLS-1$
                }

                if (partitionByExpr != null) {
                    // The partition follows the sequence id in the key: field 1 of a tuple window's key,
                    // field 2 of a time or value window's.
                    ct.addVariable("rowPartition", new TupleFieldRef(appTable.getMetaDataTupleItem(7).getTupleHandle(),
                                                                     tc.getKeySchema().getField(myinfo.getType() == MaterializedWindowTypes.TUPLES ? 1 : 2))); //$NON-NLS-1$
                    ct.addVariable("thisPartition", partitionByExpr); //$NON-NLS-1$
                    exprStr = Msg.format("{0} && rowPartition == thisPartition", exprStr); //$NON-NLS-1$
                }

                // A parse failure becomes an unchecked exception and aborts generation.
                expr = ct.parse(exprStr, "delPolicy"); //$NON-NLS-1$
            }
            catch (ExprException e) {
                throw new RuntimeException(e);
            }

            OrderDefinition none = OrderDefinition.NONE;
            // Planned with no ordering and for the local node only; if no plan is found,
            // generation fails with the internal error below.
            QueryPlan plan = QueryPlanner.plan(appTable, expr, none, QueryPlanner.Flag.NONE,
                    QueryTypecheckInfo.QueryScope.LOCAL_NODE);

            CursorContext ctxt = makeCursorContext(myinfo, tc, genCtxt);

            // The cursor is marked for deletion and finished with the same cursor context before
            // it is added to the generated code.
            deleteCursor = plan.execute(tc, ctxt);
            deleteCursor.setDeleteCursor();

            deleteCursor.finishSetup(ctxt);

            genCtxt.add(deleteCursor);
        }
        catch (QueryPlanner.NoQueryPlanException e1) {
            throw new RuntimeException("Internal error retrieving delete query plan during " + //$NON-NLS-1$
                    "materialized window maintenance", e1); //$NON-NLS-1$
        }
    }

    /**
     * Binds each metadata entry the window declares for item 7 to the value that fills it: SEQ_ID
     * to the sequence counter, the partition alias to the partition expression, valueId to the
     * input tuple's value field, and every other entry to nothing. Insertion and deletion each
     * call this, and each call builds a fresh list and a pushed generation context.
     */
    private CursorContext makeCursorContext(MaterializedWindowTypecheckInfo myinfo, TableConsumerGen tc,
            GenerationContext genCtxt) {
        List<QueryMetaData.Entry> metaData = new ArrayList<QueryMetaData.Entry>();

        AppMaterializedWindow win = (AppMaterializedWindow) tc.getPlannableTable().getOriginalItem();
        List<MetaDataEntry> entries = win.getApplicableMetaData(7);
        for (MetaDataEntry entry : entries) {
            if (entry.equals(MetaDataEntry.SEQ_ID)) {
                metaData.add(new QueryMetaData.Entry(entry, sequenceIdCounter, null));
            }
            else if (entry.getAlias().equals("partition")) {
                // Unpartitioned windows pass a null partition expression here.
                metaData.add(new QueryMetaData.Entry(entry, null, myinfo.getPartitionByExpr()));
            }
            else if (entry.getAlias().equals("valueId")) {
                TupleFieldRef valueField = new TupleFieldRef(getInputTupleItem(INPUT(0)).getTupleHandle(),
                                                             myinfo.getValueField());
                metaData.add(new QueryMetaData.Entry(entry, null, valueField));
            }
            else {
                metaData.add(new QueryMetaData.Entry(entry, null, null));
            }
        }

        CursorContext ctxt = new CursorContext(getItemGenerationContext(), genCtxt.push(null), metaData,
                getOperator(), getInputMethod(0));
        return ctxt;
    }

    /**
     * For time and value windows, declares timeSinceFirst, records the first row value while the
     * first-time field is still null, runs the out-of-order check, and then sets timeSinceFirst to
     * the row value minus the first value. Example: with a first value of 100 and a current value
     * of 130 the offset is 30, and the first row itself gets 0. Tuple windows get null back and no
     * code.
     */
    private CFieldDecl generateTimeSinceFirst(MaterializedWindowTypecheckInfo myinfo, GenerationContext genCtxt,
            Schema.Field timeSequenceKeyField) {
        CFieldDecl timeSinceFirstCField = null;

        if ((myinfo.getType() == MaterializedWindowTypes.TIME) || ((myinfo.getType() == MaterializedWindowTypes.VALUE))) {
            CFieldDecl.CSelectedField firstTimeCField = null;

            // Initialized to the zero of the key field's type, so it reads 0 before any row is
            // processed.
            timeSinceFirstCField = new CFieldDecl(timeSequenceKeyField, createName("timeSinceFirst"), //$NON-NLS-1$
                    2, CUtil.toCType(timeSequenceKeyField).zero());
            timeSinceFirstCField.add(getClassDecl());

            CFieldDecl firstTimeCFieldDecl = myinfo.getFirstTimeField();
            assert firstTimeCFieldDecl != null;
            // The first-time field is read through this class's this reference.
            firstTimeCField = firstTimeCFieldDecl.select(new This(getClassDecl().getType()));

            CExpr thisRowVal;
            // time window: the row value is now(); value window: the value field of the input tuple
            switch (myinfo.getType()) {
                case TIME: {
                    try {
                        ExprContext ct = newExprContext();
                        thisRowVal = ct.parse("now()", "now").calculate(genCtxt); //$NON-NLS-1$ //$NON-NLS-2$
                    }
                    catch (ExprException e) {
                        throw new RuntimeException(e);
                    }
                    break;
                }
                case VALUE: {
                    thisRowVal = new TupleFieldRef(getInputTupleItem(INPUT(0)).getTupleHandle(), myinfo.getValueField());
                    break;
                }
                default: {
                    // Unreachable, since the enclosing check admits only TIME and VALUE.
                    throw new RuntimeException("Should only be in here for TIME and VALUE"); //$NON-NLS-1$
                }
            }

            // If no first time has been recorded yet (null), set it to this row's value
            If ifStmt = new If();
            genCtxt.add(ifStmt);
            // The assignment is emitted inside the null branch, so the first row fixes the first
            // value and later rows leave it unchanged.
            Block initFirstTime = ifStmt.addCondition(firstTimeCField.nullExpr());
            firstTimeCField.assignFrom(initFirstTime, thisRowVal.calculate(genCtxt.push(initFirstTime)));

            // Emitted after the first value is recorded and before the offset is computed, so an
            // out-of-order row throws before timeSinceFirst changes.
            genOutOfOrderCheck(myinfo, genCtxt, timeSequenceKeyField, thisRowVal, firstTimeCField.nullExpr());

            // Now, generate the statement thisrowval - first
            // timeSinceFirst = thisRowVal - first;
            CExpr ex = null;
            try {
                ExprContext ct = newExprContext();
                ct.addVariable("val", thisRowVal); //$NON-NLS-1$
                ct.addVariable("first", firstTimeCField); //$NON-NLS-1$
                ex = ct.parse("val - first", "rel"); //$NON-NLS-1$ //$NON-NLS-2$
            }
            catch (ExprException e) {
                throw new RuntimeException(e);
            }
            // The result is stored on this instance's field, which getKeyExpressions then binds to
            // key field 0.
            timeSinceFirstCField.select(new This(getClassDecl().getType())).assignFrom(genCtxt, ex.calculate(genCtxt));
        }
        return timeSinceFirstCField;
    }

    /**
     * Emits a primary key update whose key comes from getKeyExpressions. Only when no row has that
     * key does the value populator write the key fields plus every input field, matched by name.
     */
    private void generateInsertion(MaterializedWindowTypecheckInfo myinfo, TableConsumerGen tc,
            GenerationContext genCtxt, CExpr partitionByExpr, CFieldDecl timeSinceFirstCField) throws Error {

        Schema inputSchema = getInputSchema(INPUT(0));
        CValue[] inputArgs = getInputArgs(INPUT(0)).getCValues();

        RowPopulator keyPopulator = null;
        List<TargetedSimpleExpr> namedKeyCExprs = getKeyExpressions(myinfo, tc, partitionByExpr,
                timeSinceFirstCField);

        Relation appTable = tc.getPlannableTable();
        // This populator binds only the key expressions to metadata tuple item 7 and is what the
        // updater uses to find the row.
        keyPopulator = tc.createRowPopulator(new NamedSimpleExprBindings(appTable.getMetaDataTupleItem(7),
                                                                         namedKeyCExprs.toArray(new TargetedSimpleExpr[namedKeyCExprs.size()])));

        assert keyPopulator != null && namedKeyCExprs.size() > 0;

        CursorContext cursorCtxt = makeCursorContext(myinfo, tc, genCtxt);
        PrimaryKeyUpdater pkeyUpdater = tc.getPrimaryKeyUpdater(cursorCtxt, keyPopulator, null);
        pkeyUpdater.setWriteCursor();

        // A second binding set built from the same key expressions is extended below with the
        // input values and feeds the value populator, so the written row carries both.
        NamedSimpleExprBindings bindings = new NamedSimpleExprBindings(appTable.getMetaDataTupleItem(7),
                                                                       namedKeyCExprs.toArray(new TargetedSimpleExpr[0]));

        List<TargetedSimpleExpr> valueExprs = new ArrayList<TargetedSimpleExpr>();
        // Each input field is bound under its own name to the input argument at that field's
        // index.
        for (Schema.Field f : inputSchema.getFields()) {
            CValue inputFieldCValue = inputArgs[f.getIndex()];

            valueExprs.add(inputFieldCValue.createNamedSimpleExpr(f.getName()));
        }

        bindings.add(appTable, valueExprs.toArray(new TargetedSimpleExpr[0]));

        // Added to the generated code before genUpdate and finishSetup configure it.
        genCtxt.add(pkeyUpdater);

        // Create the value populator to update the non-key fields
        RowPopulator valuePopulator = tc.createRowPopulator(bindings);
        // Only the NOT_FOUND case is generated, so nothing is emitted for a key that already
        // exists.
        pkeyUpdater.genUpdate(genCtxt, PrimaryKeyUpdater.Case.NOT_FOUND, valuePopulator);

        pkeyUpdater.finishSetup(cursorCtxt);
    }

    /**
     * Returns key expressions in key schema order: tuple windows bind the sequence id and then the
     * partition. The partition is appended only when partitioned, giving one to three entries, and
     * any other window type raises an Error.
     */
    private List<TargetedSimpleExpr> getKeyExpressions(MaterializedWindowTypecheckInfo myinfo, TableConsumerGen tc,
            CExpr partitionByExpr, CFieldDecl timeSinceFirstCField) throws Error {
        List<TargetedSimpleExpr> namedKeyCExprs = new ArrayList<TargetedSimpleExpr>();

        Schema keySchema = tc.getKeySchema();

        switch (myinfo.getType()) {
            case TIME:
            case VALUE: {
                // Time and value windows key on (timeSinceFirst, sequence id), so two rows with
                // the same time offset stay distinct, then on the partition if partitioned, whose
                // sequence ids count apart.
                namedKeyCExprs.add(timeSinceFirstCField.select(new This(getClassDecl().getType())).createNamedSimpleExpr(keySchema.getField(0).getName()));
                namedKeyCExprs.add(sequenceIdCounter.cExpr().createNamedSimpleExpr(keySchema.getField(1).getName()));
                if (partitionByExpr != null) {
                    namedKeyCExprs.add(partitionByExpr.createNamedSimpleExpr(keySchema.getField(2).getName()));
                }
                break;
            }
            case TUPLES: {
                namedKeyCExprs.add(sequenceIdCounter.cExpr().createNamedSimpleExpr(keySchema.getField(0).getName()));
                if (partitionByExpr != null) {
                    namedKeyCExprs.add(partitionByExpr.createNamedSimpleExpr(keySchema.getField(1).getName()));
                }
                break;
            }
            default:
                throw new Error(Msg.format("Unhandled pattern type: {0}", myinfo.getType()));
        }
        return namedKeyCExprs;
    }

    /**
     * Value windows only: declares lastVal, initially null, and throws OutOfOrderException when
     * the incoming value is null or smaller than lastVal; otherwise it stores the value in
     * lastVal. Example: with lastVal 50, a value of 40 throws and a value of 50 passes, because
     * equal values are allowed. Time windows emit nothing.
     */
    private void genOutOfOrderCheck(MaterializedWindowTypecheckInfo myinfo, GenerationContext genCtxt,
            Schema.Field timeSequenceKeyField, CExpr valueFieldExpr, Expr myPred) {
        CFieldDecl lastValCField;
        if (myinfo.getType() == MaterializedWindowTypes.VALUE) {
            lastValCField = new CFieldDecl(timeSequenceKeyField, createName("lastVal"), //$NON-NLS-1$
                    2, CUtil.toCType(timeSequenceKeyField).createNullValue());

            lastValCField.add(getClassDecl());

            try {
                ExprContext ct = newExprContext();
                ct.addVariable("val", valueFieldExpr); //$NON-NLS-1$
                ct.addVariable("last", lastValCField.selectThis()); //$NON-NLS-1$
                // The first row passes unless its value is null, because last is still null at
                // that point.
                myPred = ct.parse("if (isnull(val) || (not(isnull(last)) && (val < last))) then true else false", (String) null).calculate(genCtxt).asPrimitiveBool(); //$NON-NLS-1$
            }
            catch (ExprException e) {
                throw new RuntimeException(e);
            }

            If ooCheck = new If();
            genCtxt.add(ooCheck);
            Block ooCheckFailed = ooCheck.addCondition(myPred);
            ooCheckFailed.add(new Throw(OutOfOrderException.class,
                    CG.literal("The value of the field used for the window is out of order"))); //$NON-NLS-1$

            // Reached only when the check passes, because the throw leaves the generated method
            // first.
            lastValCField.selectThis().assignFrom(genCtxt, valueFieldExpr.calculate(genCtxt));
        }
    }

    // Creates a counter or a bucketcounter used for sequencing resultIds
    private void createSequenceIdCounter(GenerationContext genCtxt, CExpr partitionByExpr) {
        // Partitioned windows keep a separate count per partition key; unpartitioned windows use
        // one counter for all tuples.
        if (partitionByExpr != null) {
            CTupleType partitionByType = (CTupleType) partitionByExpr.getType();
            // An instance of this shared data class, built for the partition tuple's schema, is
            // the lookup key into the bucketed counter.
            DataClassGen partitionByKeyClass = DataClassCache.createSharedDataClass(partitionByType.getSchema());

            FieldDecl partitionBy = new FieldDecl(RuntimeBucketedCounter.class, createName("partitionBy"), //$NON-NLS-1$
                    16, new New(RuntimeBucketedCounter.class));
            getClassDecl().add(partitionBy);

            FieldDecl partitionByKey = new FieldDecl(partitionByKeyClass.getType(), createName("partitionByKey"), //$NON-NLS-1$
                    16, partitionByKeyClass.New());
            getClassDecl().add(partitionByKey);

            CExprList partitionExprList = new CExprList(partitionByType.createSubExprs(partitionByExpr));
            // The key object is reused: the code emitted here overwrites its fields from the
            // partition expression on each tuple, ahead of the key, metadata and delete code that
            // reads the counter.
            partitionByKeyClass.callSetFields(genCtxt, partitionByKey.ref(), partitionExprList);

            // Both counter kinds are created with an initial value of 0, so the first tuple, or
            // the first tuple of a partition, gets id 0.
            sequenceIdCounter = new BucketedCounterGen(getClassDecl(),
                    createName("bucketedCounter"), 0L, partitionBy.ref(), partitionByKey.ref()); //$NON-NLS-1$
        }
        else {
            sequenceIdCounter = new CounterGen(getClassDecl(), createName("sequenceId"), 0L) { //$NON-NLS-1$

                // The counter's field is reached through this of the class that encloses the
                // generation context given to createSequenceIdCounter.
                @Override
                protected Expr thisExpr() {
                    return new This(genCtxt.getEnclosingClass().getType());
                }
            };
        }
    }
}
