/*
 * Generates the code for a cursor-driven query. Without aggregates, each matching row runs the
 * outputs and increments a rowNumber counter, and a block built from fallback values can run when
 * nothing matches. With aggregates, it declares a bucket class that holds an inUse flag and the
 * aggregate state. The cursor's match block increments the bucket, and its after block emits the
 * results. Group-by adds a HashMap from key objects to buckets, plus an invasive list through
 * which idle buckets are recycled. setupGenQuery must run before genQuery, because it sets the
 * cursor, the fallback bindings, outerJoin and noMatchOutput.
 */
package com.melnodor.sb.operators;

import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.control.If;
import com.melnodor.sb.codegen.cg.control.While;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.New;
import com.melnodor.sb.codegen.cg.expr.Op;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.codegen.cg.stmt.Block;
import com.melnodor.sb.codegen.cg.stmt.Comment;
import com.melnodor.sb.codegen.cg.stmt.Stmt;
import com.melnodor.sb.codegen.cg.structure.ClassDecl;
import com.melnodor.sb.codegen.cg.structure.FieldDecl;
import com.melnodor.sb.dataclass.DataClassCache;
import com.melnodor.sb.dataclass.DataClassGen;
import com.melnodor.sb.dataclass.DataClassWrapperGen;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.AggregateFunctionBase;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CExprList;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.NamedSimpleExprBinding;
import com.melnodor.sb.expr.NamedSimpleExprBindings;
import com.melnodor.sb.expr.TargetedExpr;
import com.melnodor.sb.expr.TupleFieldRef;
import com.melnodor.sb.expr.type.CUtil;
import com.melnodor.sb.invasive.InvLinkedList;
import com.melnodor.sb.qt.gen.PrimaryKeyUpdater;
import com.melnodor.sb.qt.gen.QueryCursor;
import com.melnodor.sb.typecheck.QueryTypecheckInfo;
import com.melnodor.sb.typecheck.QueryTypecheckInfoBase;
import com.melnodor.sb.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This is the code generator for cursor-based queries, which can include aggregate, no-match, or
 * delete queries.
 */
@SuppressWarnings("deprecation")
public class CursorQueryGen extends QueryGenerator {

    /**
     * Detached block of output statements built from fallback values; it is non-null only for
     * non-aggregate queries that have fallback values, and genQuery appends it to the cursor's
     * no-match block.
     */
    private Stmt noMatchOutput;
    private QueryCursor cursor;
    private NamedSimpleExprBindings noMatchNamedExprs;
    /**
     * Always true for non-aggregate queries; for aggregate queries it is true only when fallback
     * values exist, and then genQuery also emits the no-match aggregate bucket.
     */
    private boolean outerJoin;

    /**
     * Set only on the group-by path; genNoMatchAggr reads it together with findGroupKey when
     * group-by expressions are present.
     */
    private DataClassGen groupByKeyClass;
    /**
     * State field holding a reusable key object: it is filled from the group-by expressions before
     * each hash lookup, and replaced whenever its object becomes owned by a map entry.
     */
    private FieldDecl findGroupKey;

    /**
     * Bucket class shared by the main aggregate path and genNoMatchAggr, so it must be built
     * before genNoMatchAggr runs.
     */
    private DataClassWrapperGen groupByBucketClass;
    /**
     * Per-bucket copy of its group key, used to remove the old map entry on recycling and to
     * expose key values at output; only the group-by path creates it.
     */
    private FieldDecl gbbKeyField;
    /**
     * Flag on every bucket: generateAggrIncr sets it on the first row and initialises the
     * aggregates then; generateAggrOutput emits only when it is set and clears it.
     */
    private FieldDecl gbbInUse;

    private final QueryTypecheckInfoBase ti;
    
    private final int mods;

    public CursorQueryGen(QueryTypecheckInfoBase ti) {
        this.ti = ti;
        boolean isDtm = true;
        // isDtm is fixed to true, so mods is always 1; it is passed as the modifier argument of
        // every generated state field and of the group-by list.
        mods = isDtm ? 1 : 130;
    }

    @Override
    protected void genQuery(GenerationContext inputGenCtxt, CExpr limit) {
        // Unregistration is generated for all three cases up front, so it is present whichever
        // branch below runs.
        if (cursor instanceof PrimaryKeyUpdater) {
            // unregister the cursor for every case
            PrimaryKeyUpdater upd = (PrimaryKeyUpdater)cursor;
            upd.genUnregisterCursor(PrimaryKeyUpdater.Case.UNCONDITIONAL);
            upd.genUnregisterCursor(PrimaryKeyUpdater.Case.FOUND);
            upd.genUnregisterCursor(PrimaryKeyUpdater.Case.NOT_FOUND);
        }
        // Non-null aggregate targets choose an aggregate path; group-by expressions then choose
        // hashed buckets over a single bucket, and outerJoin adds a second bucket fed from the
        // no-match block.
        if (ti.getAggTargets() != null) {
            // Aggregation case
            if (ti.getGroupByExprs() != null)
                genAggrGroupByQuery(limit);
            else
                genAggrQuery(limit);
            if (outerJoin) {
                genNoMatchAggr();
            }
        }
        else {
            // Normal case: select statement and delete statement
            GenerationContext genCtxt = inputGenCtxt.push(cursor.matchBlock());
            // Binds the cursor's row fields, at metadata index 2, in the match block so that the
            // output expressions can read them.
            cursor.defineFields(genCtxt, 2);
            callOutputs(genCtxt, ti.getOutputExprs());
            ((QueryTypecheckInfo) getTypecheckInfo()).getCounter("rowNumber").increment(genCtxt);
            // A missing fallback leaves the no-match block untouched, so a cursor with no match
            // produces no output.
            if (null != noMatchOutput) {
                cursor.noMatchBlock().add(noMatchOutput);
            }
            // Runs last, after the match and no-match blocks are filled.
            finishCursorSetup(limit);
        }
    }

    @Override
    public String toString() {
        return "CursorQueryGen [" + "noMatchOutput=" + noMatchOutput + ", cursor=" + cursor
               + ", noMatchNamedExprs=" + noMatchNamedExprs + ", outerJoin=" + outerJoin
               + ", groupByKeyClass=" + groupByKeyClass + ", findGroupKey=" + findGroupKey
               + ", groupByBucketClass=" + groupByBucketClass + ", gbbKeyField=" + gbbKeyField
               + ", gbbInUse=" + gbbInUse + ", ti=" + ti + "]->" + super.toString();
    }

    /**
     * Applies the limit only when one is given, then adds the cursor to a fresh depth-0 method
     * context before finishSetup, so the limit is in place when setup completes.
     */
    private void finishCursorSetup(CExpr limit) {
        GenerationContext methodContext = newGenerationContext(0);
        if (limit != null) {
            cursor.setLimit(limit);
        }
        methodContext.add(cursor);
        cursor.finishSetup(getCursorContext());
    }

    /**
     * Single-bucket aggregation: one bucket lives in a state field, each matching row increments
     * it, and the after block emits it once.
     */
    private void genAggrQuery(CExpr limit) {
        groupByBucketClass = DataClassWrapperGen.createDataClassWrapper(getStateClassDecl(), null);
        ClassDecl gbbInnerClass = groupByBucketClass.getClassDecl();

        gbbInUse = new FieldDecl(Type.BOOLEAN, "inUse", 1);
        gbbInnerClass.add(gbbInUse);

        // Each aggregate function adds its fields to the bucket class; populate runs only after
        // every field, inUse included, has been added.
        AggregateFunctionBase.setupInnerDataClass(ti.getAggTargets(), groupByBucketClass);
        groupByBucketClass.populate();

        // The bucket is a state field created once, so its inUse flag and its totals persist
        // between cursor runs until output clears the flag.
        FieldDecl gbb = new FieldDecl(groupByBucketClass.getType(), createName("groupByBucket"),
                                      mods, groupByBucketClass.New());
        addByReferenceAnnotationIfNeeded(gbb);

        getStateClassDecl().add(gbb);

        // Generate aggregates code for cursor loop
        GenerationContext genCtxt = newGenerationContext(0).push(cursor.matchBlock()).pushWindow(
                gbb);
        cursor.defineFields(genCtxt, 2);
        // Increments run inside the match block with the bucket as the window, so aggregate fields
        // resolve to this bucket.
        generateAggrIncr(genCtxt, gbb.ref(getStateClassRef()), ti.getAggTargets());

        finishCursorSetup(limit);

        // Generate aggregates output code after end of cursor loop
        genCtxt = newGenerationContext(0).push(cursor.afterBlock()).pushWindow(gbb);
        // The after block sees the cursor's metadata through rowValue; if no row matched, inUse is
        // still false and generateAggrOutput emits nothing.
        cursor.defineMetaData(genCtxt, 2, cursor.rowValue());
        generateAggrOutput(genCtxt, gbb.ref(getStateClassRef()), ti.getAggTargets(), null, null);
    }

    private void genNoMatchAggr() {
        // A separate bucket of the same class keeps the no-match totals apart from the match
        // bucket; it relies on groupByBucketClass already being set.
        FieldDecl gbb = new FieldDecl(groupByBucketClass.getType(), createName("noMatchBucket"),
                                      mods, groupByBucketClass.New());
        addByReferenceAnnotationIfNeeded(gbb);

        getStateClassDecl().add(gbb);

        // Generate aggregates code for the no-match block
        GenerationContext genCtxt = newGenerationContext(0).push(cursor.noMatchBlock()).pushWindow(
                gbb);
        // define all metadata fields as null values
        genCtxt.defineNullFields(tc.getPlannableTable().getMetaDataTupleItem(2));

        // Without named bindings, all fields at index 2 are bound to null; otherwise each fallback
        // binding supplies its tuple's values.
        if (noMatchNamedExprs == null) {
            tc.defineNullFields(genCtxt, 2);
        }
        else {
            for (NamedSimpleExprBinding b : noMatchNamedExprs) {
                genCtxt.defineFields(b.getTupleItem().getTupleHandle(), b.getExprs());
            }
        }

        // Increment and output happen in the same block, so each no-match pass emits one row at
        // once and leaves inUse false again.
        generateAggrIncr(genCtxt, gbb.ref(getStateClassRef()), ti.getAggTargets());

        // With group by, set gbbKeyField to the current group key while
        // outputting the outer join aggregates, then clear it again
        if (ti.getGroupByExprs() != null) {
            // Builds the key from the group-by expressions as bound to the fallback values, in the
            // same scratch object the match loop uses.
            groupByKeyClass.callSetFields(genCtxt, findGroupKey.ref(getStateClassRef()),
                                          ti.getGroupByExprs());
            genCtxt.add(gbbKeyField.assign(gbb.ref(getStateClassRef()),
                                           findGroupKey.ref(getStateClassRef())));
            generateAggrOutput(genCtxt, gbb.ref(getStateClassRef()), ti.getAggTargets(),
                               findGroupKey.ref(getStateClassRef()), ti.getGroupByExprs());
            genCtxt.add(gbbKeyField.assign(gbb.ref(getStateClassRef()), CG.Null));
        }
        else
            generateAggrOutput(genCtxt, gbb.ref(getStateClassRef()), ti.getAggTargets(), null,
                               null);
    }

    private void genAggrGroupByQuery(CExpr limit) {
        // Maps group key objects to buckets; it lives in the state class, so groups survive
        // between cursor runs.
        FieldDecl groupHash = new FieldDecl(HashMap.class, createName("groupHash"), mods,
                                            new New(HashMap.class));
        addByReferenceAnnotationIfNeeded(groupHash);

        getStateClassDecl().add(groupHash);
        // Shared key class whose field types come from the group-by expressions; getValues later
        // returns its values in the same order.
        groupByKeyClass = DataClassCache.createSharedDataClass(CUtil.toCTypes(ti.getGroupByExprs()));

        groupByBucketClass = DataClassWrapperGen.createDataClassWrapper(getStateClassDecl(), null);
        ClassDecl gbbInnerClass = groupByBucketClass.getClassDecl();

        gbbInUse = new FieldDecl(Type.BOOLEAN, "inUse", 1);
        gbbInnerClass.add(gbbInUse);

        gbbKeyField = new FieldDecl(groupByKeyClass.getType(), "groupKey", 1);
        gbbInnerClass.add(gbbKeyField);

        AggregateFunctionBase.setupInnerDataClass(ti.getAggTargets(), groupByBucketClass);
        groupByBucketClass.populate();

        // Invasive list that holds buckets in the order they last became in use; idle buckets stay
        // on it, and its head is the candidate for recycling.
        InvLinkedList gbbList = new InvLinkedList(createName("GroupByList"),
                                                  groupByBucketClass.getClassDecl(), mods,
                                                  groupByBucketClass.isManaged());

        getStateClassDecl().add(gbbList.getState());

        // Points to the first bucket activated since the last output pass; the after block starts
        // its walk there.
        FieldDecl groupsInUse = new FieldDecl(groupByBucketClass.getType(),
                                              createName("groupsInUse"), mods, CG.Null);
        addByReferenceAnnotationIfNeeded(groupsInUse);

        getStateClassDecl().add(groupsInUse);
        findGroupKey = new FieldDecl(groupByKeyClass.getType(), createName("findGroupKey"), mods,
                                     groupByKeyClass.New());
        addByReferenceAnnotationIfNeeded(findGroupKey);
        getStateClassDecl().add(findGroupKey);

        // Generate aggregates code for cursor loop
        GenerationContext genCtxt = newGenerationContext(0).push(cursor.matchBlock());

        cursor.defineFields(genCtxt, 2);

        // get gbb from hash map

        genCtxt.add(new Comment("find group key in hashmap"));
        // The scratch key is filled from the current row before the lookup, so no new key object
        // is allocated for each row.
        groupByKeyClass.callSetFields(genCtxt, findGroupKey.ref(getStateClassRef()),
                                      ti.getGroupByExprs());

        VarDecl gbb = new VarDecl(gbbInnerClass.getType(), "gbb");
        genCtxt.add(gbb);

        Expr gbbLookup = groupHash.ref(getStateClassRef()).call("get",
                                                                findGroupKey.ref(getStateClassRef()));
        gbbLookup = gbbLookup.cast(gbbInnerClass.getType());
        genCtxt.add(gbb.assign(gbbLookup));

        // if gbb not found, recycle gbb from oldest group if not in use

        genCtxt.add(new Comment("if group not found, recycle oldest groupby bucket if not in use"));
        If ifNoHash = new If();
        genCtxt.add(ifNoHash);
        // No entry in the map: a bucket is reused only when the list is non-empty and its head is
        // idle; otherwise gbb stays null and a new bucket is allocated below.
        Block noHashBlock = ifNoHash.addCondition(new Op.Equal(gbb.ref(), CG.Null));

        If ifRecycle = new If();
        noHashBlock.add(ifRecycle);
        Block recycleBlock = ifRecycle.addCondition(new Op.And(new Op.Not(gbbList.isEmpty(getStateClassRef())),
                                                               new Op.Not(gbbInUse.ref(gbbList.getFirst(getStateClassRef())))));

        recycleBlock.add(gbb.assign(gbbList.getFirst(getStateClassRef())));
        VarDecl tempKey = new VarDecl(groupByKeyClass.getType(), "tempKey",
                                      gbbKeyField.ref(gbb));
        recycleBlock.add(tempKey);
        recycleBlock.add(groupHash.ref(getStateClassRef()).call("remove", tempKey));
        recycleBlock.add(gbbKeyField.assign(gbb, findGroupKey.ref(getStateClassRef())));
        recycleBlock.add(groupHash.ref(getStateClassRef()).call("put",
                                                                findGroupKey.ref(getStateClassRef()),
                                                                gbb));
        // The scratch object now belongs to the new map entry, so the freed old key becomes the
        // scratch key; skipping this would let the next row overwrite a live key.
        recycleBlock.add(findGroupKey.ref(getStateClassRef()).assign(tempKey));

        // if gbb available and not already in use, then remove from gbb list
        // otherwise allocate

        genCtxt.add(new Comment("if groupby bucket available then remove from gbb list if not already in use"));
        If ifgbb = new If();
        genCtxt.add(ifgbb);
        // A found or recycled bucket that is idle leaves its place in the list, so that it can be
        // appended again at the tail below.
        Block ifgbbBlock = ifgbb.addCondition(new Op.NotEqual(gbb.ref(), CG.Null));

        If ifNotInUse = new If();
        ifgbbBlock.add(ifNotInUse);
        Block ifNotInUseBlock = ifNotInUse.addCondition(new Op.Not(gbbInUse.ref(gbb)));
        // Example: for keys A, B, A in one run, the second A finds a bucket already in use and
        // leaves the list unchanged.
        ifNotInUseBlock.add(gbbList.remove(getStateClassRef(), gbb));

        // gbb originally not found in hash, so create new gbb

        ifgbb.getElseBlock().add(new Comment("if no groupby bucket then allocate new and add to hashmap"));
        // The new bucket takes the scratch key object as its own key.
        ifgbb.getElseBlock().add(gbb.assign(groupByBucketClass.New()));
        ifgbb.getElseBlock().add(gbbKeyField.assign(gbb, findGroupKey.ref(getStateClassRef())));

        // add gbb to groupHash, reset hash key, and fall through to add to
        // gbbList

        ifgbb.getElseBlock().add(groupHash.ref(getStateClassRef()).call("put",
                                                                        findGroupKey.ref(getStateClassRef()),
                                                                        gbb));
        // The scratch object now keys the map, so a fresh one replaces it for the next lookup.
        ifgbb.getElseBlock().add(findGroupKey.assign(getStateClassRef(), groupByKeyClass.New()));

        // if gbb not already inUse, then add to gbb list

        genCtxt.add(new Comment("if groupby bucket not already in use then add to gbb list"));
        If ifNeedsInit = new If();
        genCtxt.add(ifNeedsInit);
        // Only a bucket that is not yet in use is appended; this keeps every bucket active in this
        // run reachable by walking the list from groupsInUse.
        Block ifNeedsInitBlock = ifNeedsInit.addCondition(new Op.Not(gbbInUse.ref(gbb)));

        ifNeedsInitBlock.add(gbbList.addLast(getStateClassRef(), gbb));
        If ifFirstInUse = new If();
        ifNeedsInitBlock.add(ifFirstInUse);
        // Set only for the first bucket activated in a run; later ones are appended after it.
        Block ifFirstInUseBlock = ifFirstInUse.addCondition(new Op.Equal(groupsInUse.ref(getStateClassRef()),
                                                                         CG.Null));
        ifFirstInUseBlock.add(groupsInUse.assign(getStateClassRef(), gbb));

        // have gbb, now increment aggregates!

        generateAggrIncr(genCtxt.push(cursor.matchBlock()).pushWindow(gbb), gbb, ti.getAggTargets());

        finishCursorSetup(limit);

        // Generate aggregates output code after end of cursor loop
        VarDecl outgbb = new VarDecl(groupByBucketClass.getType(), "outgbb",
                                     groupsInUse.ref(getStateClassRef()));
        cursor.afterBlock().add(outgbb);
        // Cleared before the walk so that the next run records its own first active bucket.
        cursor.afterBlock().add(groupsInUse.assign(getStateClassRef(), CG.Null));
        While whileInUse = new While(new Op.NotEqual(outgbb, CG.Null));
        cursor.afterBlock().add(whileInUse);
        // Walks from groupsInUse through the list; buckets that are idle but still listed fail the
        // inUse test and emit nothing.
        generateAggrOutput(genCtxt.push(whileInUse), outgbb.ref(), ti.getAggTargets(),
                           gbbKeyField.ref(outgbb), ti.getGroupByExprs());
        whileInUse.add(outgbb.assign(gbbList.next(outgbb)));
    }

    /**
     * Emits an init guarded by inUse, then an unconditional increment for every non-simple
     * aggregate; simple expressions get neither and are resolved at output from group-by values or
     * calculate.
     */
    private void generateAggrIncr(GenerationContext genCtxt, Expr gbb, List<TargetedExpr> aggTargets) {
        If ifNeedsInit = new If();
        genCtxt.add(ifNeedsInit);
        Block ifNeedsInitBlock = ifNeedsInit.addCondition(new Op.Not(gbbInUse.ref(gbb)));

        ifNeedsInitBlock.add(gbbInUse.assign(gbb, CG.literal(true)));
        ifNeedsInitBlock.add(new Comment("init aggregates"));
        for (TargetedExpr agg : aggTargets) {
            if (agg.isSimpleExpr())
                continue;
            // Init code goes inside the guard with the bucket as window, so it runs only on the
            // first row after creation or output.
            agg.init(genCtxt.push(ifNeedsInitBlock).pushWindow(gbb));
        }

        genCtxt.add(new Comment("incr aggregates"));
        // The caller's parking-spot setting is saved and restored, so only the increments run with
        // it set.
        boolean oldVal = genCtxt.isParkingSpot();
        GenerationContext incrGen = genCtxt.pushWindow(gbb);
        incrGen.setIsParkingSpot(true);
        for (TargetedExpr agg : aggTargets) {
            if (agg.isSimpleExpr())
                continue;
            agg.incr(incrGen);
        }
        // Clears the marks left on nodes by the increments before control returns.
        genCtxt.unmarkIncredNodes();
        genCtxt.setIsParkingSpot(oldVal);
        genCtxt.add(new Comment("DONE incr aggregates"));
    }

    /**
     * Emits nothing for an idle bucket; it clears inUse before computing, so the next increment
     * re-initialises the aggregates. A null groupByKey means no group-by values are bound.
     */
    private void generateAggrOutput(GenerationContext genCtxt, Expr gbb,
                                    List<TargetedExpr> aggTargets, Expr groupByKey,
                                    CExprList groupByExprs) {
        If ifInUse = new If();
        genCtxt.add(ifInUse);
        Block ifInUseBlock = ifInUse.addCondition(gbbInUse.ref(gbb));
        ifInUseBlock.add(gbbInUse.assign(gbb, CG.literal(false)));
        genCtxt = genCtxt.push(ifInUseBlock).pushWindow(gbb);

        genCtxt.add(new Comment("calculate aggregates and output"));
        Map<String, CValue> groupByMap = new HashMap<String, CValue>();

        if (groupByKey != null) {
            // Key values come back in the same order as the group-by expressions, so index i pairs
            // value i with expression i.
            CValue[] groupByValue = groupByKeyClass.getValues(groupByKey);
            assert (groupByValue.length == groupByExprs.size());
            for (int i = 0; i < groupByValue.length; i++) {
                CExpr expr = groupByExprs.get(i);
                String groupByName = expr.getName().getValue();
                groupByMap.put(groupByName, groupByValue[i]);
                // Each key value is bound under the expression's name, under its unwrapped form
                // when that differs, and under its inner field reference when there is one, so
                // outputs that use any of these forms read the stored key instead of recomputing
                // it.
                genCtxt.defineField(((QueryTypecheckInfo) getTypecheckInfo()).getQueryTable().getTupleHandle(),
                                    groupByName, groupByValue[i]);

                AggregateExpr unwrapped = expr.getUnwrappedVersion();
                String qn = unwrapped.getStringRep();
                if (!qn.equals(groupByName)) {
                    groupByName = qn;
                    groupByMap.put(groupByName, groupByValue[i]);
                    genCtxt.defineField(((QueryTypecheckInfo) getTypecheckInfo()).getQueryTable().getTupleHandle(),
                                        groupByName, groupByValue[i]);
                }

                TupleFieldRef innerFieldReference = groupByExprs.get(i).getInnerFieldReference();
                if (innerFieldReference != null) {
                    genCtxt.defineField(innerFieldReference.getTupleHandle(),
                                        innerFieldReference.getFieldName(), groupByValue[i]);
                }
            }
        }

        List<CValue> values = new ArrayList<CValue>();
        CValue v;
        // Each target is looked up by name, then by its unwrapped form, and calculated only if
        // both fail; for example, a target that matches a group-by name takes that group's key
        // value.
        for (TargetedExpr aggEntry : aggTargets) {
            v = groupByMap.get(aggEntry.getName());
            if (v == null) {
                v = groupByMap.get(aggEntry.getUnwrappedVersion().getStringRep());
                if (v == null) {
                    v = aggEntry.calculate(genCtxt);
                }
            }
            values.add(v);
        }
        // Results go to the first output, and only when at least one output exists.
        if (getOutputCount() > 0) {
            CExprList exprs = new CExprList(values.toArray(new CExpr[values.size()]));
            callOutputs(genCtxt, OUTPUT(0), exprs);
        }
    }

    /**
     * Prepares the state that genQuery reads; the delete flag is set on the cursor before it is
     * stored.
     */
    @Override
    protected void setupGenQuery(QueryCursor cursor) {
        if (ti.doDelete()) {
            cursor.setDeleteCursor();
        }

        this.cursor = cursor;

        noMatchNamedExprs = ti.getFallbackValues();

        // For aggregates, no-match handling is left to genNoMatchAggr, so noMatchOutput stays
        // null.
        if (ti.isAggregate()) {
            noMatchOutput = null;
            outerJoin = !Util.isEmpty(noMatchNamedExprs);
        }
        else {
            // Non-aggregate queries always count as outer joins; only fallback values make the
            // no-match block produce output.
            outerJoin = true;

            if (Util.isEmpty(noMatchNamedExprs)) {
                noMatchOutput = null;
            }
            else {
                Block noMatchBlock = new Block();
                GenerationContext ctxt = getInputEnv().push(noMatchBlock);
                // Metadata index 2 matches the index used by defineFields and defineMetaData
                // elsewhere in this class. With no matching row, every metadata field is null.
                // define all metadata fields as null values
                ctxt.defineNullFields(tc.getPlannableTable().getMetaDataTupleItem(2));

                // Each fallback binding defines its tuple's fields, so the outputs below read the
                // fallback values in place of row values.
                for (NamedSimpleExprBinding b : noMatchNamedExprs) {
                    ctxt.defineFields(b.getTupleItem().getTupleHandle(), b.getExprs());
                }

                // Output calls are generated into the detached block here; genQuery later adds
                // this block to the cursor's no-match block.
                callOutputs(ctxt, ti.getOutputExprs());
                noMatchOutput = noMatchBlock;
            }
        }
    }
}
