/*
 * Type-checks an operator that merges several input streams into one output ordered by a shared
 * merge field, optionally within groups, and rewrites it as generated table queries. The
 * constructor resolves the merge field in every input and the group-by fields in the first input,
 * reporting problems to the error collector rather than throwing. expand builds a buffer table of
 * pending tuples and a watermark table holding the latest merge value seen per input port (and per
 * group). Each arriving tuple updates its port's watermark and is buffered. Once every port has a
 * non-null watermark for that group, buffered rows at or below the smallest watermark are deleted
 * and emitted in ascending order.
 */
package com.melnodor.sb.typecheck;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Schema.Field;
import com.melnodor.sb.SchemaUtil.CoercionOptions;
import com.melnodor.sb.SemanticValidationException;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.appgen.OpGenerator;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.convert.NoSQLRepException;
import com.melnodor.sb.convert.SQLRep;
import com.melnodor.sb.eventflow.TypecheckErrors;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CTupleExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.TargetedExpr;
import com.melnodor.sb.expr.TypecheckEnv;
import com.melnodor.sb.expr.mapper.FieldMapBuilder;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.operators.Messages;
import com.melnodor.sb.qt.gen.QueryPlanner.RangeBoundPlan;
import com.melnodor.sb.qt.runtime.Direction;
import com.melnodor.sb.runtime.App;
import com.melnodor.sb.runtime.AppQueryTable;
import com.melnodor.sb.runtime.IndexType;
import com.melnodor.sb.runtime.InputPort;
import com.melnodor.sb.runtime.Item;
import com.melnodor.sb.runtime.Operator;
import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.typecheck.AppBuilder.UpdateInsertBuilder;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/**
 * Depends on groupBySchema being set or null consistently, because every table and query builder
 * below branches on it to add or leave out the groupBy column.
 */
public class MergeTypecheckInfo extends TypecheckInfo {
    /**
     * One slot per input schema; a slot stays null when that schema or the merge field is null or
     * the field lookup does not assign it.
     */
    private final Schema.Field[] inputMergeFields;
    /**
     * Copied from input 0's slot, so it is null whenever input 0's merge field could not be
     * resolved.
     */
    private final Schema.Field outputMergeField;
    private List<LocatedString> groupByList;
    /**
     * Null means no grouping; hasGroupBy and all the table and query builders test this field.
     */
    private Schema groupBySchema;
    private LocatedString mergeField;
    private final Schema outSchema;
    private final StorageMethod storageMethod;

    public MergeTypecheckInfo(FieldMapBuilder mapperBuilder,
                              Schema[] inputSchemas,
                              LocatedString mergeField,
                              List<LocatedString> groupByList,
                              StorageMethod storageMethod,
                              TypecheckErrors errors) {
        super(mapperBuilder.getOutputSchema());
        this.storageMethod = storageMethod;

        Schema outSchema = null;
        try {
            // A mapping failure is recorded rather than thrown, leaving outSchema null, so the
            // remaining checks still run and report their own errors.
            outSchema = mapperBuilder.build(inputSchemas)[0].getOutputSchema();
        } catch (TypecheckException e) {
            errors.error(e);
        }
        this.outSchema = outSchema;

        inputMergeFields = new Schema.Field[inputSchemas.length];
        for (int input=0; input<inputSchemas.length; input++) {
            Schema schema = inputSchemas[input];
            if (schema != null && mergeField != null) {
                int index = schema.getFieldIndex(mergeField.getString());
                // The error message numbers inputs from 1, so the first input is reported as input
                // 1.
                if (errors.errorIfTrue(index < 0, mergeField,
                                       Msg.format(Messages.getString("MergeGenerator.MissingOrderOnFieldException"),
                                                  mergeField,
                                                  new Integer(input+1)))) {
                    inputMergeFields[input] = schema.getField(index);
                    // A boolean merge field is reported as an error but is still recorded in the
                    // slot.
                    if (DataType.BOOL.equals(inputMergeFields[input].getDataType())) {
                        errors.error(mergeField, Msg.format(Messages.getString("MergeGenerator.OrderOnBadTypeException"),
                                                      inputMergeFields[input].getName(),
                                                      inputMergeFields[input].getDataType()));
                    }
                }
            }
        }

        // Compares every later input's merge field with input 0's using equals; the check is
        // skipped when either side is null, so a field missing from an input is reported only by
        // the lookup above.
        for (int i=1; i<inputSchemas.length; i++) {
            errors.errorIfTrue( 
                ((inputMergeFields[0] != null) && (inputMergeFields[i] != null) &&
                 !inputMergeFields[0].equals(inputMergeFields[i])), 
                this, 
                Msg.format(Messages.getString("MergeGenerator.FieldMismatchException"),
                           (inputMergeFields[i] == null ? "" : inputMergeFields[i].getName()))
            );
        }
        outputMergeField = inputMergeFields[0];

        this.mergeField = mergeField;
        Msg.debug("GROUP BY LIST: {0}", groupByList);
        this.groupByList = groupByList;

        // An empty group-by list leaves groupBySchema null, meaning no grouping.
        if (Util.isEmpty(groupByList)) {
            groupBySchema = null;
        } else {
            List<Schema.Field> fields = new ArrayList<Field>(groupByList.size());
            for (int i=0; i<groupByList.size(); i++) {
                // Group-by names are looked up only in input 0; the other inputs are reached
                // through outSchema after field mapping.
                int index = inputSchemas[0].getFieldIndex(groupByList.get(i).getString());
                if (index < 0) {
                    errors.error( new SemanticValidationException(groupByList.get(i).getLocation(), 
                                         Msg.format(Messages.getString("FieldMapper.MissingFieldException"),
                                                    groupByList.get(i))));
                }
                else {
                    fields.add(inputSchemas[0].getField(index));
                }
            }
            // Unknown names are reported and left out, so if none resolve the schema has zero
            // fields but is still non-null, and hasGroupBy returns true.
            groupBySchema = new Schema(null, fields);
        }
    }

    public boolean hasGroupBy() {
        return (groupBySchema != null);
    }

    public Schema.Field getInputMergeField(int i) {
        assert(i < inputMergeFields.length) : i;
        return inputMergeFields[i];
    }

    public Schema.Field getOutputMergeField() {
        return outputMergeField;
    }

    /**
     * Ports are numbered from 1 in the name, so inputName(0) returns "input1".
     */
    public static String inputName(int i) {
        return "input"+(i+1);
    }

    @Override
    protected void printStreamSQLImpl(SQLRep rep, Operator operator)
        throws NoSQLRepException
    {
        // Prints for example "MERGE a, b USING ts GROUP BY sym INTO out", with one stream name per
        // input.
        rep.print("MERGE ");
        for (int i=0; i<inputMergeFields.length; i++) {
            if (i!=0) {
                rep.print(", ");
            }
            rep.printStreamName(operator.getInput(i).getStream());
        }
        rep.print(" USING ").printIdentifier(outputMergeField.getName());
        if (hasGroupBy()) {
            rep.print(" GROUP BY ");
            for (int i=0; i<groupBySchema.getFieldCount(); i++) {
                if (i!=0) {
                    rep.print(", ");
                }
                rep.printIdentifier(groupBySchema.getField(i).getName());
            }
        }
        rep.print(" INTO ").printStreamName(operator.getOutput(0).getStream());
    }

    /**
     * Expands the merge into buffered tuples plus per-input watermarks; tuples are
     * flushed in order once every input has reported a watermark at or beyond them.
     */
    @Override
    public List<Item> expand(Operator op, App app) throws TypecheckException {
        // The generated chain is field map, watermark update, union, sequence id, buffer insert,
        // watermark count, all-inputs filter, min watermark, flush.
        try {
            AppBuilder builder = new AppBuilder(app);

            AppQueryTable qt = makeTable(op, builder);
            AppQueryTable watermark = makeWatermarkTable(op, builder);
            // Both helper tables are emptied on shutdown.
            qt.setTruncateOnShutdown(true);
            watermark.setTruncateOnShutdown(true);

            List<Stream> outs = new ArrayList<Stream>();

            for (InputPort i : op.getInputs()) {
                // Each input is mapped to the shared outSchema with no coercion options, so all
                // branches have one schema before the union.
                Stream postFieldMap = builder.fieldMapStream(i.getStream(), outSchema, EnumSet.<CoercionOptions>noneOf(CoercionOptions.class), app.getErrors());
                // Each branch updates its own port's watermark row before its tuple reaches the
                // buffer.
                Stream postWatermark = makeWatermarkQuery(i, postFieldMap, watermark, op, builder);
                outs.add(postWatermark);
            }
            Stream unionOuts = builder.unionStreams(outs);
            // The sequence id added after the union gives each tuple a distinct "seq" value, used
            // as the buffer's id key column so equal merge values from the same port do not
            // collide.
            Stream postSequence = builder.addSequenceId(Util.asList(new Stream[]{unionOuts}), "seq", getDataStorageMethod()).get(0);
            Stream postInsert = makeInsertQuery(postSequence, qt, op, builder);
            Stream postCount = makeCountWatermarksQuery(postInsert, watermark, op, builder);
            Stream postFilter = makeSeenAllInputsFilter(postCount, op, builder);
            Stream postMin = makeMinWatermarkQuery(postFilter, watermark, op, builder);
            Stream postFlush = makeFlushQuery(postMin, qt, op, builder);
            // The flushed stream is wired to the operator's single output.
            builder.connectStreams(postFlush, op.getOutput(0).getStream());
            return builder.getItems();
        }
        catch (StreamBaseException e) {
            throw new TypecheckException(e);
        }
    }

    /**
     * Parses prefix plus each group-by name, e.g. prefix "input.tuple" and field "sym" give
     * "input.tuple.sym", and packs the results into a tuple named groupBy with groupBySchema. It
     * iterates groupByList, so callers invoke it only when groupBySchema is non-null.
     */
    private CExpr calculateGroupByTuple(ExprContext ctxt, String prefix, Operator op) throws ExprException {
        List<CExpr> exprs = new ArrayList<CExpr>();
        for (LocatedString field : groupByList) {
            exprs.add(ctxt.parse(prefix + "." + field.getString()));
        }
        return new CTupleExpr(op.getLocation(), LocatedString.wrap("groupBy", op.getLocation()), groupBySchema, exprs);
    }

    /**
     * Key columns run groupBy, orderBy, port, id, the same order the flush query sorts by, so a
     * group's rows are ordered by merge value inside the BTREE key.
     */
    private AppQueryTable makeTable(Operator op, AppBuilder builder) throws StreamBaseException {
        List<Schema.Field> fields = new ArrayList<Schema.Field>();

        if (groupBySchema != null)
            fields.add(new Field("groupBy", CompleteDataType.forTuple(groupBySchema)));
        fields.add(new Field("orderBy", outputMergeField));
        fields.add(new Field("port", CompleteDataType.forLong()));
        fields.add(new Field("id", CompleteDataType.forLong()));
        // Holds the whole mapped output tuple so the flush can rebuild every output field from it.
        fields.add(new Field("tuple", CompleteDataType.forTuple(outSchema)));

        Schema schema = new Schema(null, fields);
        List<Schema.Field> indexFields = new ArrayList<Schema.Field>();
        if (groupBySchema != null)
            indexFields.add(schema.getField("groupBy"));
        indexFields.add(schema.getField("orderBy"));
        indexFields.add(schema.getField("port"));
        indexFields.add(schema.getField("id"));

        Schema key = new Schema(null, indexFields);

        return builder.makeQueryTable(schema, getDataStorageMethod(), key, IndexType.BTREE, false);
    }

    /**
     * Keyed by port, plus group when grouping, so it holds one watermark row per input per group.
     */
    private AppQueryTable makeWatermarkTable(Operator op, AppBuilder builder) throws StreamBaseException {
        List<Field> fields = new ArrayList<Schema.Field>();

        fields.add(new Field("port", CompleteDataType.forInt()));
        if (groupBySchema != null)
            fields.add(new Field("groupBy", CompleteDataType.forTuple(groupBySchema)));
        fields.add(new Field("orderBy", outputMergeField));
        Schema schema = new Schema(null, fields);

        Schema.Field[] keyfields;
        if (groupBySchema != null)
            keyfields = new Schema.Field[] {schema.getField("port"),
                                            schema.getField("groupBy")};
        else
            keyfields = new Schema.Field[] {schema.getField("port")};
        Schema key = new Schema(null, keyfields);
        AppQueryTable wm = builder.makeQueryTable(schema, getDataStorageMethod(), key, IndexType.BTREE, false);

        ExprContext context = new ExprContext(TypecheckEnv.getBuiltinTypecheckEnv());
        // The extra HASH index on groupBy serves the count and min queries, which match a group
        // across all ports.
        if (groupBySchema != null)
            wm.addIndex(IndexType.HASH, context, LocatedString.wrap("groupBy", op.getLocation()));

        return wm;
    }

    private Stream makeWatermarkQuery(
        InputPort i, 
        Stream s, 
        AppQueryTable wm, 
        Operator op,
        AppBuilder builder) throws TypecheckException {

        UpdateInsertBuilder query = new UpdateInsertBuilder(builder, s, wm);
        // Each branch writes under its own port index as a literal, so inputs never overwrite each
        // other's watermark.
        query.key("port", CValue.literal(i.getIndex()));
        if (groupBySchema != null)
            query.key("groupBy", calculateGroupByTuple(query.getExprContext(), "input", op));

        query.declare("inputOrderBy", "input." + mergeField.getString());
        // The watermark only moves forward: old 10 with input 7 stays 10, old 10 with input 12
        // becomes 12, and a null input keeps 10.
        query.declare("orderBy", "if isnull(inputOrderBy) then old.orderBy else max(old.orderBy, inputOrderBy)");

        query.value("orderBy", "inputOrderBy", "orderBy");
        // The whole input tuple, its port and the declared orderBy go on for buffering.
        query.output("tuple", "input");
        query.output("port", CValue.literal(i.getIndex()));
        query.output("orderBy", "orderBy");

        return query.createStream();
    }

    private Stream makeInsertQuery(
        Stream s,
        AppQueryTable qt, 
        Operator op,
        AppBuilder builder) throws TypecheckException {

        UpdateInsertBuilder query = new UpdateInsertBuilder(builder, s, qt);
        // The sequence id is the row key, so each tuple gets its own buffer row.
        query.key("id", "input.seq");
        query.value("tuple", "input.tuple");
        if (groupBySchema != null)
            query.value("groupBy", calculateGroupByTuple(query.getExprContext(), "input.tuple", op));
        query.value("orderBy", "input.orderBy");
        query.value("port", "input.port");
        // Only the tuple is passed on; the flush query later recomputes the group from it.
        query.output("tuple", "input.tuple");
        return query.createStream();
    }

    private Stream makeCountWatermarksQuery(
        Stream s,
        AppQueryTable wm, 
        Operator op,
        AppBuilder builder) throws TypecheckException {

        ExprContext context = new ExprContext(TypecheckEnv.getBuiltinTypecheckEnv());
        context.addFieldReferences("current", wm);
        context.addFieldReferences("input", s);

        if (groupBySchema != null) {
            // Counts watermark rows whose groupBy equals the arriving tuple's group; without
            // grouping every row is counted.
            context.addVariable("groupByMatch", calculateGroupByTuple(context, "input.tuple", op));

            return builder.aggregateQueryTable(s, wm, "count", "count(current)",
                                              context.parse("groupByMatch = current.groupBy"),
                                              "tuple");
        }
        else {
            return builder.aggregateQueryTable(s, wm, "count", "count(current)",
                                              CValue.literal(true),
                                              "tuple");
        }
    }

    private Stream makeSeenAllInputsFilter(Stream s, Operator op, AppBuilder builder)
        throws ExprException, TypecheckException {

        ExprContext context = new ExprContext(TypecheckEnv.getBuiltinTypecheckEnv());
        context.addFieldReferences("input", s);
        // allCount is the operator's input count, so a tuple passes only when every port has a
        // watermark row for its group. With 3 inputs and rows only for ports 0 and 2, the count is
        // 2 and the tuple is dropped, staying buffered.
        context.addVariable("allCount", CValue.literal(op.getInputCount()));
        return builder.filterStream(s, context.parse("input.count = allCount"));
    }

    private Stream makeMinWatermarkQuery(
        Stream s,
        AppQueryTable wm, 
        Operator op,
        AppBuilder builder) throws ExprException, TypecheckException {

        ExprContext context = new ExprContext(TypecheckEnv.getBuiltinTypecheckEnv());
        context.addFieldReferences("current", wm);
        context.addFieldReferences("input", s);

        // The minimum is produced only when every matching watermark is non-null, otherwise null:
        // watermarks 5, 8 and 12 give 5, while 5, null and 12 give null.
        String aggQuery = "if andall(notnull(current.orderBy)) then min(current.orderBy) else null";

        if (groupBySchema != null) {
            context.addVariable("groupByMatch", calculateGroupByTuple(context, "input.tuple", op));

            Stream postAgg = builder.aggregateQueryTable(s, wm, "min", aggQuery,
                                                         context.parse("groupByMatch = current.groupBy"),
                                                         "tuple");

            // A null minimum stops the flush, so nothing is emitted until all matching watermarks
            // hold values.
            return builder.filterStream(postAgg, "notnull(min)");
        }
        else {
            Stream postAgg = builder.aggregateQueryTable(s, wm, "min", aggQuery,
                                                         CValue.literal(true),
                                                         "tuple");
            return builder.filterStream(postAgg, "notnull(min)");
        }
    }

    private Stream makeFlushQuery(
        Stream s,
        AppQueryTable qt, 
        Operator op,
        AppBuilder builder) throws TypecheckException{

        ExprContext context = new ExprContext(TypecheckEnv.getBuiltinTypecheckEnv());
        context.addFieldReferences("current", qt);
        context.addFieldReferences("input", s);

        List<TargetedExpr> outExprs = new ArrayList<TargetedExpr>();
        // Rebuilds each outSchema field from the stored tuple column, so the output keeps the
        // mapped schema.
        for (Field f : outSchema.getFields()) { 
            outExprs.add(context.parse("current.tuple." + f.getName()).createNamedExpr(f.getName()));
        }

        if (groupBySchema != null) {
            // Deletes and emits the group's buffered rows with orderBy at or below the minimum
            // watermark, sorted by orderBy, then port, then id. With min 5 and rows at 3, 5 and 6,
            // the rows at 3 and 5 are emitted in that order and the row at 6 waits. The plan is
            // asserted to be a range-bound scan over the key.
            return builder.delete(s, qt)
                .declare("groupByMatch", calculateGroupByTuple(context, "input.tuple", op))
                .where("current.groupBy = groupByMatch && orderBy <= min")
                .order(Direction.ASCENDING, "orderBy", "port", "id")
                .output(outExprs)
                .assertPlan(RangeBoundPlan.class)
                .createStream();
        }
        else {
            // Same flush without grouping: the whole buffer is scanned by orderBy up to the
            // minimum.
            return builder.delete(s, qt)
                .where("orderBy <= min")
                .order(Direction.ASCENDING, "orderBy", "port", "id")
                .output(outExprs)
                .assertPlan(RangeBoundPlan.class)
                .createStream();
        }
    }

    @Override
    public boolean expandInSubmodule() {
        // The merge is expanded into a submodule of generated items.
        return true;
    }

    @Override
    public OpGenerator createGenerator() {
        // A merge has no generator of its own; it runs only through the items that expand returns.
        throw new RuntimeException("Cannot generate a MergeTypecheckInfo");
    }

    @Override
    public StorageMethod getDataStorageMethod() {
        // The same storage method is passed to both helper tables and the sequence-id step.
        return storageMethod;
    }
}
