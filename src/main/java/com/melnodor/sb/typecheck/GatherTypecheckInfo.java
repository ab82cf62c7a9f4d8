/*
 * Describes a gather operator that joins tuples sharing a key across all of its input ports. It is
 * expanded into a submodule of query tables and queries rather than generated directly. Each
 * port's tuples are upserted into one row per key, with a bitmask recording which ports have
 * contributed; when a timeout is set, the stream then updates a per-port order-by watermark table.
 * The merged stream is split into four drivers, each feeding one optional deletion query
 * (completion, order-by timeout, wall-clock timeout, predicate), and the rows these delete become
 * the output tuples. The same settings decide whether a StreamSQL GATHER statement can be printed.
 */
package com.melnodor.sb.typecheck;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.appgen.OpGenerator;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.convert.NoSQLRepException;
import com.melnodor.sb.convert.SQLRep;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.Interval;
import com.melnodor.sb.expr.TargetedExpr;
import com.melnodor.sb.expr.TupleFieldRef;
import com.melnodor.sb.expr.TupleHandle;
import com.melnodor.sb.expr.TypecheckEnv;
import com.melnodor.sb.expr.op.CallJavaMethodCallExpr;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.ir.parameters.GatherParamsIr;
import com.melnodor.sb.ir.parameters.QueryDataParamsIr;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.qt.runtime.Direction;
import com.melnodor.sb.runtime.App;
import com.melnodor.sb.runtime.AppQueryTable;
import com.melnodor.sb.runtime.IndexType;
import com.melnodor.sb.runtime.InputPort;
import com.melnodor.sb.runtime.Item;
import com.melnodor.sb.runtime.Operator;
import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.runtime.exceptions.OutOfOrderException;
import com.melnodor.sb.util.LocatedString;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GatherTypecheckInfo extends TypecheckInfo implements OperatorWithData {
    public static final String DEFAULT_LAST_TIME_FIELD_NAME = "last_time";
    /**
     * Output expressions with this name are replaced by the stored orderByLatest value when
     * outputLastTime is set; see outputExprsForTable.
     */
    private final String lastTimeFieldName = DEFAULT_LAST_TIME_FIELD_NAME;
    private final List<TargetedExpr> exprs;
    private final CType keyType;
    private final LocatedString keyField;
    private final GatherParamsIr.ReplacementType replacementPolicy;
    private final boolean emitOnCompletion;
    private final Interval timeout;
    /**
     * One order-by expression per input port, indexed by port index; only element 0 supplies the
     * column types and the StreamSQL TIMEOUT clause. Null means no order-by column or index is
     * created.
     */
    private final CExpr[] orderBy;
    private final Interval wallTimeout;
    private final CExpr predicate;
    /**
     * Tuple handle that predicate refers to; makePredicateQuery rewrites it onto the query table's
     * row handle.
     */
    private final TupleHandle fakeQtHandle;
    private final boolean outputLastTime;
    private final StorageMethod dataStorageMethod;

    public GatherTypecheckInfo(Schema schema, List<TargetedExpr> exprs,
            CType keyType, LocatedString keyField,
            GatherParamsIr.ReplacementType replacementPolicy, CExpr[] orderBy, Interval timeout,
            boolean emitOnCompletion, CExpr predicate,
            TupleHandle fakeQtHandle, boolean outputLastTime,
            Interval wallTimeout, StorageMethod dataStorageMethod) {
        super(schema);

        this.exprs = exprs;
        this.keyType = keyType;
        this.keyField = keyField;
        this.orderBy = orderBy;
        this.timeout = timeout;
        this.predicate = predicate;
        this.fakeQtHandle = fakeQtHandle;
        this.emitOnCompletion = emitOnCompletion;
        this.outputLastTime = outputLastTime;
        this.wallTimeout = wallTimeout;
        this.replacementPolicy = replacementPolicy;
        this.dataStorageMethod = dataStorageMethod;
    }

    @Override
    protected void printStreamSQLImpl(final SQLRep rep, final Operator operator)
        throws NoSQLRepException
    {
        printStreamSQLHonorKeywords(new GatherGenerateSSQL(rep, operator, this));
    }

    private class GatherGenerateSSQL extends GenerateSSQL<GatherTypecheckInfo> {
        public GatherGenerateSSQL(SQLRep rep, Operator op, GatherTypecheckInfo typecheckInfo) {
            super(rep, op, typecheckInfo);
        }

        @Override
        public void generate() throws NoSQLRepException {
            // StreamSQL GATHER only covers completion-based emission with keep-last, or with
            // keep-first when a timeout is present; every other combination is rejected before
            // anything is printed.
            if (outputLastTime)
                throw new NoSQLRepException("Gather with output-last-time is not supported in StreamSQL");
            if (wallTimeout != null)
                throw new NoSQLRepException("Gather with wall timeout is not supported in StreamSQL");
            if (! emitOnCompletion)
                throw new NoSQLRepException("Gather without emission on completion is not supported in StreamSQL");
            if (timeout != null && replacementPolicy != GatherParamsIr.ReplacementType.KEEP_FIRST)
                throw new NoSQLRepException("Gather with timeout and a non-keep-first policy not supported in StreamSQL");
            if (timeout == null && replacementPolicy != GatherParamsIr.ReplacementType.KEEP_LAST)
                throw new NoSQLRepException("Gather without timeout and a non-keep-last policy not supported in StreamSQL");
            if (predicate != null)
                throw new NoSQLRepException("Gather with predicate not supported in StreamSQL");

            rep.print("GATHER ").print(exprs, operator, getOutputSchema(0)).println();
            rep.printFrom(operator).println();
            rep.print("USING ").printIdentifier(keyField.toString()).println();

            // Only the first port's order-by expression is printed in the TIMEOUT ... ON clause.
            if (timeout != null) {
                rep.print("TIMEOUT ").print(timeout.toSQLRep()).
                    print(" ON ").print(orderBy[0], operator).println();
            }
            rep.printInto(operator);
        }
    }

    // Called from the generated filter when an order-by value is null
    public static class ThrowOutOfOrderException {
        /**
         * Declared as returning boolean so the call can stand as a filter predicate; it never
         * returns normally.
         */
        public static boolean run() throws OutOfOrderException {
            throw new OutOfOrderException("Null order-by value");
        }
    }

    /**
     * makeTable must run before any query, since every query reads or deletes its rows, and the
     * watermark table exists only with a timeout. The union is always split into four streams even
     * when some paths are disabled: index 0 feeds completion, 1 the order-by timeout, 2 the
     * wall-clock alarm and 3 the predicate. Builder failures are rethrown as TypecheckException.
     */
    @Override
    public List<Item> expand(Operator op, App app) throws TypecheckException {
        try {
            final AppBuilder builder = new AppBuilder(app);
            final AppQueryTable qt = makeTable(op, builder, getDataStorageMethod());
            final AppQueryTable wm = timeout != null ?
                makeWatermarkTable(op, builder) : null;
            final List<Stream> outs = new ArrayList<Stream>();
            for (InputPort i : op.getInputs()) {
                final Stream postInsert = makeInsertQuery(i, i.getStream(), qt,
                        op, builder);
                final Stream postWatermark =
                    timeout != null ? makeWatermarkQuery(i.getIndex(),
                            postInsert, wm, builder) : postInsert;
                outs.add(postWatermark);
            }
            // Merging all ports into one stream lets every deletion path check a key as soon as
            // any port updates it.
            final Stream unioned = builder.unionStreams(outs, getDataStorageMethod());
            final List<Stream> drivers = builder.splitStream(unioned, 4);
            final List<Stream> tups = new ArrayList<Stream>();

            if (emitOnCompletion) {
                tups.add(makeFlushQuery(drivers.get(0), qt, op, builder));
            }
            if (timeout != null) {
                tups.add(makeTimeoutQuery(drivers.get(1), wm, qt, op, builder));
            }
            if (wallTimeout != null) {
                final Stream postAlarmWidget = makeAlarmWidget(drivers.get(2), qt, builder);
                tups.add(makeWallExpire(postAlarmWidget, qt, op, builder));
            }
            if (predicate != null) {
                tups.add(makePredicateQuery(drivers.get(3), qt, op, builder));
            }

            // The outputs of all enabled deletion paths are merged into the operator's single
            // output stream.
            builder.connectStreams(builder.unionStreams(tups, getDataStorageMethod()),
                                   op.getOutput(0).getStream());
            return builder.getItems();
        } catch (StreamBaseException e) {
            throw new TypecheckException(e);
        }
    }

    @Override
    public StorageMethod getDataStorageMethod() {
        return dataStorageMethod;
    }

    /**
     * Row layout is the key column id, the seen-ports bitfield, optional walltime and
     * orderBy/orderByLatest columns, then one tuple-typed column per input port named by its
     * default name. The primary BTREE key is id alone, so each key has at most one pending row.
     */
    private AppQueryTable makeTable(Operator op, AppBuilder builder, StorageMethod storageMethod) throws StreamBaseException {
        final List<Schema.Field> qtfields = new ArrayList<Schema.Field>();
        qtfields.add(keyType.createField("id"));
        qtfields.add(new Schema.Field("bitfield", CompleteDataType.forLong()));
        if (wallTimeout != null)
            qtfields.add(new Schema.Field("walltime", CompleteDataType.forTimestamp()));
        if (orderBy != null) {
            qtfields.add(orderBy[0].getType().createField("orderBy"));
            if (outputLastTime)
                qtfields.add(orderBy[0].getType().createField("orderByLatest"));
        }
        for (InputPort i : op.getInputs()) {
            qtfields.add(new Schema.Field(i.getDefaultName(), CompleteDataType.forTuple(i.getSchema())));
        }
        final Schema qtschema = new Schema(null, qtfields);
        final Schema qtkey = new Schema(null, qtschema.getField("id"));
        final AppQueryTable qt = builder.makeQueryTable(qtschema, storageMethod, qtkey, IndexType.BTREE, false);
        // Secondary BTREE indexes on walltime and orderBy serve the wall-clock expiry and the
        // ordered timeout delete.
        if (wallTimeout != null) {
            final ExprContext context = new ExprContext(TypecheckEnv.getBuiltinTypecheckEnv());
            qt.addIndex(IndexType.BTREE, context,
                        LocatedString.wrap("walltime", op.getLocation()));
        }
        if (orderBy != null) {
            final ExprContext context = new ExprContext(TypecheckEnv.getBuiltinTypecheckEnv());
            qt.addIndex(IndexType.BTREE, context,
                        LocatedString.wrap("orderBy", op.getLocation()));
        }
        return qt;
    }

    /**
     * Holds one row per input port, hashed on the port index, with the largest order-by value seen
     * on that port.
     */
    private AppQueryTable makeWatermarkTable(final Operator op, final AppBuilder builder) throws StreamBaseException {
        assert(orderBy != null);
        final List<Schema.Field> wmfields = new ArrayList<Schema.Field>();
        wmfields.add(new Schema.Field("input", CompleteDataType.forInt()));
        wmfields.add(new Schema.Field("orderBy", orderBy[0].getType().createField("orderBy")));
        final Schema wmschema = new Schema(null, wmfields);
        final Schema wmkey = new Schema(null, Collections.singletonList(wmschema.getField("input")));
        return builder.makeQueryTable(wmschema, dataStorageMethod, wmkey, IndexType.HASH, false, makeWatermarkTablePreload(op));
    }

    /**
     * Preloads a null watermark row per port so the watermark update finds an existing row. With
     * three ports the text is [0,null],[1,null],[2,null]: a comma goes before every entry except
     * port 0.
     */
    private QueryDataParamsIr.PreloadedData makeWatermarkTablePreload(final Operator op ) {
        final QueryDataParamsIr.PreloadedData preload =
            QueryDataParamsIr.PreloadedData.createEmpty();
        preload.preloadMode().set(QueryTypecheckInfo.PreloadedMode.TEXT);
        preload.format().set(QueryTypecheckInfo.PreloadFormat.JSON);
        StringBuilder sb = new StringBuilder();
        for (InputPort i : op.getInputs()) {
            if (i.getIndex() != 0)
                sb.append(',');
            sb.append("[" + i.getIndex() + ",null]");
        }
        preload.textForRows().set(sb.toString());
        return preload;
    }

    private Stream makeInsertQuery(final InputPort i, final Stream q, final AppQueryTable qt, final Operator op,
            final AppBuilder builder) throws StreamBaseException {
        final Stream s;
        if (orderBy != null) {
            // Null input orderBys raise an error instead of being inserted
            final ExprContext context = new ExprContext(TypecheckEnv.getBuiltinTypecheckEnv());
            // The variable lets the null check refer to this port's order-by expression rewritten
            // onto stream q.
            context.addVariable("currentOrderBy", orderByForStream(i, q));
            final CExpr currentOrderByNotNull = context.parse("notnull(currentOrderBy)");
            final CExpr throwError = CallJavaMethodCallExpr.makeMethodCallOp
                (op.getLocation(), ThrowOutOfOrderException.class, "run", new CExpr[0]);
            // Only the first output, tuples whose order-by is non-null, continues to the insert;
            // tuples with a null order-by reach the throwing call instead.
            s = builder.multiFilterStream(q, currentOrderByNotNull, throwError).get(0);
        }
        else {
            s = q;
        }

        // Each port owns one bit of the mask: port 0 gets 1 and port 2 gets 4.
        final long bitfield = 1L << i.getIndex();
        if (bitfield == 0)
            throw new TypecheckException("Gather has too many input ports");

        final AppBuilder.UpdateInsertBuilder insert = new AppBuilder.UpdateInsertBuilder(builder, s, qt);
        insert.getExprContext().addVariable("mask", CValue.literal(bitfield));
        if (orderBy != null) {
            insert.getExprContext().addVariable("currentOrderBy",
                                                orderByForStream(i, s));
        }
        // unseen is true when this port has not yet contributed to the existing row; for example,
        // mask 4 against old.bitfield 3 gives bitand 0.
        insert.getExprContext().addVariable("unseen", insert.getExprContext().parse("bitand(mask, old.bitfield) = 0"));
        insert.key("id", "input." + keyField.getString());
        // A new row starts with just this port's bit, and an existing row gets it ORed in, so
        // bitfield 1 updated from port 1 becomes 3.
        insert.value("bitfield", "mask", "bitor(mask, old.bitfield)");
        for (InputPort j : op.getInputs()) {
            if (i == j) {
                String updateExpr;
                // The replacement policy applies only to the arriving port's column. Keep-first
                // retains the stored tuple on repeats, keep-last always overwrites, and strict
                // keep-first throws on a repeat.
                switch (replacementPolicy) {
                    case KEEP_FIRST:
                        updateExpr = "if unseen then input else old." + j.getDefaultName();
                        break;
                    case KEEP_LAST:
                        updateExpr = "input";
                        break;
                    case STRICT_KEEP_FIRST:
                        updateExpr = "if unseen then input else throw('Received duplicate tuple while in strict mode')";
                        break;
                    default:
                        updateExpr = null;
                        assert(false);
                }

                insert.value(j.getDefaultName(), "input", updateExpr);
            }
            else {
                // Other ports' columns start null on a new row and are left untouched on updates.
                insert.valueOnlyIfNew(j.getDefaultName(), CValue.NULL);
            }
        }
        if (orderBy != null) {
            // orderBy keeps the first contributor's value, which the timeout delete compares
            // against. orderByLatest starts at the creating tuple's value and takes the maximum
            // with each port's first arrival.
            insert.valueOnlyIfNew("orderBy", "currentOrderBy");
            if (outputLastTime)
                insert.value("orderByLatest", "currentOrderBy", "if unseen then max(old.orderByLatest, currentOrderBy) else old.orderByLatest");
        }
        // walltime is set only when the row is created, so later updates never postpone the
        // wall-clock expiry.
        if (wallTimeout != null)
            insert.valueOnlyIfNew("walltime", "now()");
        // Downstream queries receive only the key and, if present, the order-by value.
        insert.output("id", "input." + keyField.getString());
        if (orderBy != null)
            insert.output("orderBy", "currentOrderBy");
        return insert.createStream();
    }

    /**
     * Advances port i's watermark to the maximum order-by seen on that port. The insert branch
     * throws because the preloaded row is expected to exist. The key and order-by pass through
     * unchanged for the timeout query.
     */
    private Stream makeWatermarkQuery(final int i, final Stream s, final AppQueryTable wm,
            final AppBuilder builder) throws StreamBaseException {
        final AppBuilder.UpdateInsertBuilder insert = new AppBuilder.UpdateInsertBuilder(builder, s, wm);
        insert.key("input", CValue.literal(i));
        insert.value("orderBy", "throw('Internal error did not find row')",
                     "if isnull(old.orderBy) then input.orderBy else max(input.orderBy, old.orderBy)");
        insert.output("id", "input.id");
        insert.output("orderBy", "input.orderBy");
        return insert.createStream();
    }

    private Stream makeFlushQuery(final Stream stream, final AppQueryTable qt,
            final Operator op, final AppBuilder builder)
            throws StreamBaseException {
        // fullmask has one bit per port (3 ports give 7), so a row is removed and emitted only
        // once every port has contributed for that key.
        return builder.delete(stream, qt).declare("fullmask", CValue.literal((1L << op.getInputCount()) - 1))
            .where("current.id = input.id && current.bitfield = fullmask")
            .output(outputExprsForTable(op, qt)).createStream();
    }

    private Stream makeTimeoutQuery(final Stream stream, final AppQueryTable wm,
            final AppQueryTable qt, final Operator op,
            final AppBuilder builder) throws StreamBaseException {
        // Computes the global watermark as the minimum across ports, or null while any port has no
        // watermark yet. The null is then filtered out, so nothing expires until every port has
        // reported.
        final Stream postEnvelope = builder.aggregateQueryTable(stream, wm, "orderBy",
            "if andall(notnull(current.orderBy)) then min(current.orderBy) else null");
        final Stream postNullCheck = builder.filterStream(postEnvelope, "notnull(orderBy)");
        // Deletes every row whose first order-by lags the watermark by at least timeout, oldest
        // first. For example, watermarks 10 and 15 with timeout 3 give a minimum of 10, expiring
        // rows with orderBy up to 7.
        return builder.delete(postNullCheck, qt).declare("timeout", timeout.value())
            .where("current.orderBy <= input.orderBy - timeout")
            .order(Direction.ASCENDING, "orderBy")
            .output(outputExprsForTable(op, qt)).createStream();
    }

    private Stream makeAlarmWidget(final Stream stream, final AppQueryTable qt, final AppBuilder builder)
            throws TypecheckException, TupleException {
        // Looks up the row's creation walltime and holds the request back for wallTimeout before
        // it reaches the expiry delete.
        final Stream reqLastTime = builder.read(stream, qt)
            .where("input.id = current.id")
            .output("walltime", "current.walltime")
            .output("id", "input.id").createStream();
        return builder.delayStream(reqLastTime, wallTimeout.value());
    }

    private Stream makeWallExpire(final Stream stream, final AppQueryTable qt, final Operator op, final AppBuilder builder)
            throws TypecheckException, TupleException {
        // Matching on walltime means a delayed request only removes the row it was created for. A
        // row that was deleted and later recreated for the same key carries the later creation
        // time and does not match.
        return builder.delete(stream, qt)
            .where("input.id = current.id && current.walltime = input.walltime")
            .output(outputExprsForTable(op, qt)).createStream();
    }

    private Stream makePredicateQuery(final Stream stream, final AppQueryTable qt, final Operator op, final AppBuilder builder)
            throws TupleException, TypecheckException {
        // The predicate is moved from its placeholder handle onto the table row, so it is
        // evaluated against the stored per-port tuples of the key being touched.
        return builder.delete(stream, qt)
            .declare("predicate", (CExpr)predicate.rewrite(fakeQtHandle, qt.getTupleHandle(), null))
            .where("current.id = input.id && predicate")
            .output(outputExprsForTable(op, qt)).createStream();
    }

    /**
     * Rewrites every output expression so that each reference to an input port's tuple reads that
     * port's stored column in the deleted row.
     */
    private List<TargetedExpr> outputExprsForTable(final Operator op,
            final AppQueryTable qt) throws TupleException, ExprException {

        ExprContext ctxt = new ExprContext(TypecheckEnv.getBuiltinTypecheckEnv());
        ctxt.addFieldReferences("current", qt);

        final List<TargetedExpr> outExprs = new ArrayList<TargetedExpr>();

        for (TargetedExpr expr : exprs) {
            // Rewrite the expressions to instead refer to expression
            // in the QueryTable entry.

            if (outputLastTime &&
                lastTimeFieldName.equals(expr.getNameString())) {
                // The last_time output is taken from orderByLatest instead of from any input
                // tuple.
                expr = ctxt.parse("current.orderByLatest").createNamedExpr(lastTimeFieldName);
            }

            for (InputPort i : op.getInputs()) {
                expr = expr.rewrite(i.getTupleHandle(),
                                    new TupleFieldRef(qt.getTupleHandle(),
                                                      qt.getSchema().getField(i.getDefaultName())));
            }

            outExprs.add(expr);
        }

        return outExprs;
    }

    /**
     * Picks this port's order-by expression and retargets it from the port's tuple handle to
     * stream s.
     */
    private CExpr orderByForStream(final InputPort i, final Stream s) {
        return (CExpr)orderBy[i.getIndex()].
            rewrite(i.getTupleHandle(), s.getTupleHandle(), null);
    }

    @Override
    public boolean expandInSubmodule() { return true; }

    /**
     * Gather is realised only through expand in a submodule, so requesting a generator is an
     * error.
     */
    @Override
    public OpGenerator createGenerator() {
        throw new RuntimeException("Cannot expand a GatherTypecheckInfo");
    }
}
