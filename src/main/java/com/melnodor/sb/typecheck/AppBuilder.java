/*
 * Assembles parts of a streaming application in code. Most public methods wrap one or more input
 * streams in a new Operator, configured by a TypecheckInfo such as union, map, filter, split,
 * sequence, metronome or a query read or write. The private newOperator chain creates one fresh
 * internal output stream per output schema the info reports, so callers can chain the returned
 * streams into a graph. Operators, their output streams, query tables, materialized windows,
 * dynamic variables and module references made here are recorded in an insertion-ordered item map,
 * named through uniqueItemName. The nested MapBuilder, UpdateInsertBuilder and ReadDeleteBuilder
 * collect expressions step by step and build their operator only when createStream is called.
 */
package com.melnodor.sb.typecheck;

import com.melnodor.sb.ApplicationValidationException;
import com.melnodor.sb.Schema;
import com.melnodor.sb.SchemaUtil;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.appgen.OpGenerator;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.eventflow.TypecheckErrors;
import com.melnodor.sb.expr.AggregateContext;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CExprList;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.Interval;
import com.melnodor.sb.expr.IntervalExpr;
import com.melnodor.sb.expr.NamedSimpleExprBindings;
import com.melnodor.sb.expr.TargetedExpr;
import com.melnodor.sb.expr.TargetedSimpleExpr;
import com.melnodor.sb.expr.TupleFieldRef;
import com.melnodor.sb.expr.TypecheckEnv;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.ir.parameters.QueryDataParamsIr;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.qt.dtm.runtime.DTMTablePartitioning;
import com.melnodor.sb.qt.gen.QueryPlan;
import com.melnodor.sb.qt.gen.QueryPlanner;
import com.melnodor.sb.qt.runtime.Direction;
import com.melnodor.sb.qt.runtime.OrderDefinition;
import com.melnodor.sb.runtime.App;
import com.melnodor.sb.runtime.AppMaterializedWindow;
import com.melnodor.sb.runtime.AppQueryTable;
import com.melnodor.sb.runtime.ConcreteQueryTable;
import com.melnodor.sb.runtime.IndexImpl;
import com.melnodor.sb.runtime.IndexType;
import com.melnodor.sb.runtime.Item;
import com.melnodor.sb.runtime.ModuleDispatchDescriptor;
import com.melnodor.sb.runtime.ModuleDynamicVariable;
import com.melnodor.sb.runtime.ModuleReference;
import com.melnodor.sb.runtime.Operator;
import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.runtime.TableIndex;
import com.melnodor.sb.runtime.TableVisibility;
import com.melnodor.sb.runtime.Window;
import com.melnodor.sb.runtime.WindowTypes;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AppBuilder {

    /**
     * Starts from an identity projection of the input stream, with each input field mapped to a
     * reference to itself under its own name. Callers then add, rename, modify or remove output
     * fields, and createStream hands the resulting name-to-expression map to AppBuilder.mapStream.
     */
    public static class MapBuilder {
        private final AppBuilder builder;
        private final Stream stream;
        private final ExprContext ctxt;
        /**
         * Insertion order here becomes the output field order in mapStream, so where a field is
         * added or renamed decides its position in the output schema.
         */
        private Map<String,CExpr> fields = new LinkedHashMap<String,CExpr>();
        /**
         * Set by every mutator, including the addField calls the constructor makes for each input
         * field, and read only by createStream.
         */
        private boolean changed = false;

        public MapBuilder(AppBuilder builder, Stream stream) {
            this.builder = builder;
            this.stream = stream;
            // The context comes from the owning App and registers the input stream's fields
            // without a qualifier, so string expressions can name input fields directly.
            this.ctxt = builder.newExprContext();
            this.ctxt.addFieldReferences(stream);
            for (final Schema.Field field : stream.getSchema().getFields()) {
                addField(field.getName(), new TupleFieldRef(stream.getTupleHandle(), field));
            }
        }

        /**
         * Parsing happens before the map is touched, so a parse failure throws ExprException and
         * leaves the field set unchanged; the source text is kept on the expression as its string
         * form.
         */
        public void addField(String name, String stringExpr) throws ExprException {
            final CExpr expr = ctxt.parse(stringExpr);
            expr.setStringRep(stringExpr);
            addField(name, expr);
            changed = true;
        }
        
        /**
         * The no-duplicate and non-null checks are assertions only; with assertions off, put
         * replaces an existing entry's expression and LinkedHashMap keeps that entry at its
         * original position.
         */
        public void addField(String name, CExpr expr) {
            assert !fields.containsKey(name);
            assert expr != null;
            fields.put(name, expr);
            changed = true;
        }

        /**
         * Putting the new key and then removing the old one moves the field to the end of the
         * order. Example: fields a, b, c with renameField("a", "x") end up as b, c, x. When the
         * names are equal, the map is left as is.
         */
        public void renameField(String oldName, String newName) {
            assert fields.containsKey(oldName);
            if (!oldName.equals(newName)) {
                fields.put(newName, fields.get(oldName));
                fields.remove(oldName);
            }
            changed = true;
        }

        /**
         * Unlike the CExpr overload, this one does not assert that the name exists, so an unknown
         * name appends a new field at the end; it also does not record the source text on the
         * parsed expression.
         */
        public void modifyField(String name, String newValue) throws ExprException {
            fields.put(name, ctxt.parse(newValue));
            changed = true;
        }
        
        public void modifyField(String name, CExpr expr) throws ExprException {
            assert fields.containsKey(name);
            assert expr != null;
            fields.put(name, expr);
            changed = true;
        }
        
        public void removeField(String name) {
            assert fields.containsKey(name);
            fields.remove(name);
            changed = true;
        }

        /**
         * A fresh map is installed, so later addField calls define the output from scratch, while
         * the context can still resolve every input field.
         */
        public void removeAllFields() {
            fields = new LinkedHashMap<String,CExpr>();
            changed = true;
        }

        /**
         * Returns the original input stream only while changed is false; otherwise it builds a map
         * operator from the current field expressions.
         */
        public Stream createStream() throws TypecheckException {
            return changed ? builder.mapStream(stream, fields) : stream;
        }
    }
    
    /**
     * Collects key, insert-value, update-value and output expressions for an update-or-insert
     * write into a query table, then builds one query operator from them in createStream.
     */
    public static class UpdateInsertBuilder {
        private final AppBuilder builder;
        private final Stream stream;
        private final AppQueryTable qt;
        private final ExprContext ctxt;

        private final List<TargetedSimpleExpr> keyExprs = new ArrayList<TargetedSimpleExpr>();
        private final List<TargetedSimpleExpr> valueExprs = new ArrayList<TargetedSimpleExpr>();
        private final List<TargetedSimpleExpr> updateExprs = new ArrayList<TargetedSimpleExpr>();
        private final List<TargetedExpr> outputExprs = new ArrayList<TargetedExpr>();
        
        public UpdateInsertBuilder(AppBuilder builder, Stream stream, AppQueryTable qt) {
            this.builder = builder;
            this.stream = stream;
            this.qt = qt;            
            // Uses the builtin typecheck environment rather than the App's. The qualifier "old"
            // refers to the table's old-tuple item and "input" to the incoming stream, so
            // expressions are written as old.x or input.y.
            this.ctxt = new ExprContext(TypecheckEnv.getBuiltinTypecheckEnv());
            this.ctxt.addFieldReferences("old",     qt.getOldTupleItem());
            this.ctxt.addFieldReferences("input",  stream);
        }
        
        public ExprContext getExprContext() { return ctxt; }

        /**
         * One targeted expression goes into the key, insert and update lists, so a key field is
         * written the same way whether the row is inserted or updated.
         */
        public void key(String name, CExpr expr) {
            final TargetedSimpleExpr tgt = expr.createNamedSimpleExpr(name);
            keyExprs.add   (tgt);
            valueExprs.add (tgt);
            updateExprs.add(tgt);
        }

        public void key(String name, String expr) throws ExprException {
            key(name, ctxt.parse(expr));
        }
        
        /**
         * Adds a named variable to the shared context; it must be declared before any expression
         * that uses it is parsed.
         */
        public void declare(String name, String expr) throws ExprException {
            ctxt.addVariable(name, ctxt.parse(expr));
        }

        public void value(String name, CExpr expr) {
            value(name, expr, expr);
        }

        /**
         * The first expression goes into the value bindings and the second into the update
         * bindings passed to WriteQueryTypecheckInfo, so the two write paths can store different
         * values under the same field name.
         */
        public void value(String name, CExpr insert, CExpr update) {
            valueExprs.add (insert.createNamedSimpleExpr(name));
            updateExprs.add(update.createNamedSimpleExpr(name));
        }

        public void value(String name, String expr) throws ExprException {
            value(name, expr, expr);
        }
        
        public void value(String name, String insert, String update) throws ExprException {
            value(name, ctxt.parse(insert), ctxt.parse(update));
        }
        
        /**
         * The update side is old.<name>, which re-reads the table's old-tuple field. Example:
         * valueOnlyIfNew("count", "1") stores 1 in the value bindings and old.count in the update
         * bindings.
         */
        public void valueOnlyIfNew(String name, String insert) throws ExprException {
            value(name, insert, "old." + name);
        }
        
        public void valueOnlyIfNew(String name, CExpr insert) throws ExprException {
            value(name, insert, ctxt.parse("old." + name));
        }

        /**
         * Output expressions are kept separate from the written values and become the fields of
         * the operator's output stream.
         */
        public void output(String name, CExpr expr) {
            outputExprs.add(expr.createNamedExpr(name));
        }
        
        public void output(String name, String expr) throws ExprException {
            output(name, ctxt.parse(expr));
        }
        
        /**
         * Builds the WriteQueryTypecheckInfo with UPDATE_INSERT and the three binding sets, each
         * bound to the table. The operator's base name is "insert", made unique by uniqueItemName,
         * and exactly one output stream is expected.
         */
        public Stream createStream() throws TypecheckException {
            TypecheckInfo typecheckInfo = new WriteQueryTypecheckInfo(
                WriteQueryTypecheckInfo.WriteOperation.UPDATE_INSERT,
                qt,
                new NamedSimpleExprBindings(qt, keyExprs),
                outputExprs,
                new NamedSimpleExprBindings(qt, valueExprs),
                new NamedSimpleExprBindings(qt, updateExprs),
                null);
            Operator writeOp = builder.newOperator(stream, typecheckInfo, "query","insert");
            assert writeOp.getOutputCount() == 1;
            return writeOp.getOutputStreams().get(0);
        }
    }
    
    /**
     * Fluent builder for a query that reads or, when delete is set, deletes table rows for each
     * input tuple. Expressions use the qualifiers "current" for the table row and "input" for the
     * stream. Each setter returns this, and createStream plans the query and builds the operator.
     */
    public static class ReadDeleteBuilder {
        private final boolean delete;
        private final AppBuilder builder;
        private final Stream stream;
        private final AppQueryTable qt;
        private final ExprContext ctxt;
        private CExpr where;
        private OrderDefinition order;
        /**
         * Passed unchanged to the planner by createStream; it starts as NONE here, whereas
         * readDeleteQueryTable plans with AUTOINDEX.
         */
        private QueryPlanner.Flag flag;
        private final List<TargetedExpr> outputExprs = new ArrayList<TargetedExpr>();
        /**
         * Kept index-aligned with outputExprs by every output overload; createStream builds the
         * output schema from this list.
         */
        private final List<Schema.Field> outputFields = new ArrayList<Schema.Field>();
        /**
         * Optional QueryPlan subclass that the planner's chosen plan must be an instance of; null
         * skips the check.
         */
        private Class<? extends QueryPlan> planAssert = null;
        
        private ReadDeleteBuilder(boolean delete, AppBuilder builder,  Stream stream, AppQueryTable qt) {
            this.delete = delete;
            this.builder = builder;
            this.stream = stream;
            this.qt = qt;
            this.ctxt = new ExprContext(TypecheckEnv.getBuiltinTypecheckEnv());
            this.order = OrderDefinition.NONE;
            this.flag = QueryPlanner.Flag.NONE;
            this.ctxt.addFieldReferences("current", qt);
            this.ctxt.addFieldReferences("input" ,  stream);
        }
        
        private static ReadDeleteBuilder read(AppBuilder builder, Stream stream, AppQueryTable qt) {
            return new ReadDeleteBuilder(false, builder, stream, qt);
        }
        
        private static ReadDeleteBuilder delete(AppBuilder builder, Stream stream, AppQueryTable qt) {
            return new ReadDeleteBuilder(true, builder, stream, qt);
        }

        /**
         * Parsed in this builder's context, so the predicate can use current.* and input.* fields;
         * if this is never called, where stays null when it is passed to the planner.
         */
        public ReadDeleteBuilder where(String where) throws ExprException {
            this.where = ctxt.parse(where);
            return this;
        }
        
        public ExprContext getExprContext() { return ctxt; }
        
        public ReadDeleteBuilder declare(String name, CExpr expr) {
            ctxt.addVariable(name, expr);
            return this;
        }
        
        /**
         * Lets a caller require a particular plan kind; createStream fails with a RuntimeException
         * if the planner chooses a different one.
         */
        public ReadDeleteBuilder assertPlan(Class<? extends QueryPlan> planAssert) {
            this.planAssert = planAssert;
            return this;
        }
        
        /**
         * Adds the expression and a field typed from it under the same name, which keeps the two
         * lists aligned; converting the type to a field may throw ApplicationValidationException
         * before either list changes.
         */
        public ReadDeleteBuilder output(String name, CExpr expr) throws ApplicationValidationException {
            outputExprs.add(expr.createNamedExpr(name));
            outputFields.add(expr.getType().toField(name));
            return this;
        }
        
        public ReadDeleteBuilder output(String name, String expr) throws ApplicationValidationException {
            return output(name, ctxt.parse(expr));
        }
        
        public ReadDeleteBuilder output(List<TargetedExpr> exprs) throws ApplicationValidationException {
            for (final TargetedExpr expr : exprs) {
                outputExprs.add(expr);
                outputFields.add(expr.getType().toField(expr.getName()));
            }
            return this;
        }

        /**
         * Planning failures are wrapped in an unchecked RuntimeException, so callers never see
         * NoQueryPlanException from this builder.
         */
        public Stream createStream() throws TypecheckException {
            QueryPlan plan;
            try {
                plan = QueryPlanner.plan(qt, where, order, flag, QueryTypecheckInfo.QueryScope.LOCAL_NODE);
            }
            catch (QueryPlanner.NoQueryPlanException e) {
                throw new RuntimeException("Can't plan query", e);
            }
            
            if(planAssert != null) {
                try {
                    // Class.cast throws ClassCastException when the plan is not an instance of the
                    // required class, and that is turned into a RuntimeException.
                    planAssert.cast(plan);
                }
                catch (final ClassCastException e) {
                    throw new RuntimeException("Query plan assert failed", e);
                }                
            }
            
            // The output expressions and a schema named "query", built from the aligned
            // outputFields, go into the info; the two other slots stay null.
            final ReadDeleteQueryTypecheckInfo info =
                new ReadDeleteQueryTypecheckInfo(
                    qt,
                    plan,
                    null,
                    null,
                    new CExprList(outputExprs),
                    new Schema("query", outputFields));
            
            // The same info describes a read unless it is switched to delete here, before the
            // operator is created.
            if (delete) {
                info.setDelete();
            }
            
            final Operator op = builder.newOperator(stream, info, "query", "builder");
            assert op.getOutputCount() == 1;
           
            return op.getOutputStreams().get(0);
        }
        
        /**
         * Replaces any earlier ordering: all listed fields are sorted in the one given direction,
         * in the order they are listed.
         */
        public ReadDeleteBuilder order(Direction dir, String... fields) {
            order = new OrderDefinition(fields, dir);
            return this;
        }
    }

    /**
     * Entry point for a read query; the table and stream given here decide what the current and
     * input qualifiers resolve to.
     */
    public ReadDeleteBuilder read(Stream stream, AppQueryTable qt) {
        return ReadDeleteBuilder.read(this, stream, qt);
    }
    
    public ReadDeleteBuilder delete(Stream stream, AppQueryTable qt) {
        return ReadDeleteBuilder.delete(this, stream, qt);
    }
    
    private final App app;
    /**
     * Prepended to every name produced by uniqueItemName, so two builders with different prefixes
     * on one App generate distinct names.
     */
    private final String prefix;
    /**
     * Items keyed by name in creation order; getItems returns a snapshot in that order.
     */
    private final LinkedHashMap<String,Item> items = new LinkedHashMap<String,Item>();

    public AppBuilder(App app) throws StreamBaseException {
        this(app, "");
    }

    public AppBuilder(App app, String prefix) throws StreamBaseException {
        this.app = app;
        this.prefix = prefix;
    }

    public List<Item> getItems() {
        return new ArrayList<Item>(items.values());
    }

    /**
     * Looks the name up in the App, not in this builder's map, and turns a missing stream into a
     * TypecheckException that names it.
     */
    public Stream getStream(String name) throws TypecheckException {
        final Stream stream = app.getStream(name);
        if (stream == null) {
            throw new TypecheckException(Msg.format("Reference to undeclared stream \"{0}\"", name));
        }
        return stream;
    }
    
    /**
     * Joins an existing input stream to an existing output stream through a one-input union,
     * without creating a new stream.
     */
    public void connectStreams(Stream inputStream, Stream outputStream)
        throws TypecheckException {
        
        final StorageMethod storageMethod = StorageMethod.HEAP;
        
        final UnionTypecheckInfo info;
        // If the output has no schema yet, the union is built from the input schema alone and the
        // output adopts the input's schema. Otherwise the output's existing schema is passed to
        // the union as its target.
        if (outputStream.getSchema() == null) {            
            info = new UnionTypecheckInfo(inputStream.getLocation(),
                new Schema[] { inputStream.getSchema() },
                false,
                storageMethod,
                app.getErrors());
            outputStream.setSchema(inputStream.getSchema());
        }
        else {
            info = new UnionTypecheckInfo(inputStream.getLocation(),
                new Schema[] { inputStream.getSchema() },
                outputStream.getSchema(),
                true,
                storageMethod,
                app.getErrors());
        }
        
        final List<Stream> inputStreams = Collections.singletonList(inputStream);
        final List<Stream> outputStreams = Collections.singletonList(outputStream);
        
        newOperator(inputStreams, outputStreams, info, "union");
    }

    public Stream unionStreams(Stream stream1, Stream stream2) throws TypecheckException {
        return unionStreams(Arrays.asList(stream1, stream2));
    }

    public Stream unionStreams(List<Stream> streams) throws TypecheckException {
        return unionStreams(streams, StorageMethod.HEAP);
    }
    
    /**
     * Builds one union operator over all the streams, using a location that covers them all, and
     * returns its first output.
     */
    public Stream unionStreams(List<Stream> streams, StorageMethod storageMethod) throws TypecheckException {
        List<Schema> schemas = new ArrayList<Schema>();
        for (Stream is : streams) schemas.add(is.getSchema());

        UnionTypecheckInfo unionTC =
            new UnionTypecheckInfo(Location.superSet(streams),
                                   schemas.toArray(new Schema[0]),
                                   false,
                                   storageMethod,
                                   app.getErrors());
        Operator unionOp = newOperator(streams, unionTC, "union");
        Stream unionStream = unionOp.getOutput(0).getStream();
        return unionStream;
    }
    
    public Stream unionStreams(Stream... streams) throws TypecheckException {
        return unionStreams(Util.asList(streams));
    }

    /**
     * A one-input union used as a field mapper: the stream is fitted to outSchema under the given
     * coercion options. Errors go to the supplied typecheckErrors rather than the App's.
     */
    public Stream fieldMapStream(Stream stream, Schema outSchema, EnumSet<SchemaUtil.CoercionOptions> options, TypecheckErrors typecheckErrors)
        throws TypecheckException {

        final StorageMethod storageMethod = StorageMethod.HEAP;

        final UnionTypecheckInfo union =
            new UnionTypecheckInfo(stream.getLocation(),
                new Schema[] { stream.getSchema() },
                outSchema,
                options,
                storageMethod,
                typecheckErrors);

        final Operator unionOp =
            newOperator(Util.asList(new Stream[] { stream }), union, "fieldMap");

        return unionOp.getOutput(0).getStream();
    }
    
    /**
     * Passes n copies of the input schema to SplitTypecheckInfo. Example: n = 3 gives three schema
     * entries, and newOperator makes one output stream per output schema the info reports.
     */
    public List<Stream> splitStream(Stream inputStream, int n) throws TypecheckException {
        final Schema[] outputSchemas = new Schema[n];
        for (int i = 0; i < n; i++) {
            outputSchemas[i] = inputStream.getSchema();
        }
        
        final SplitTypecheckInfo info = new SplitTypecheckInfo(outputSchemas);
        final Operator op = newOperator(inputStream, info, "split");
        return op.getOutputStreams();
    }

    /**
     * Wraps the stream in a DelayTypecheckInfo with the given delay expression and returns the
     * operator's first output.
     */
    public Stream delayStream(Stream inputStream, CExpr delay) throws TypecheckException {
        final DelayTypecheckInfo info = new DelayTypecheckInfo(inputStream.getSchema(), delay);
        final Operator op = newOperator(inputStream, info, "split");
        return op.getOutputStreams().get(0);
    }
    
    /**
     * Item names derive from the stream name. Example: stream "trades" with an empty prefix gives
     * "trades:window" and "trades:cache", or "trades:cache2" if that name is taken. Only the
     * materialized window is added to this builder's item map.
     */
    public AppMaterializedWindow makeMaterializedWindow(Stream stream,
                                                        Loc<WindowTypes> windowType,
                                                        String windowSize,
                                                        StorageMethod storageType) throws StreamBaseException {
        final String streamName = stream.getName();
        
        final LocatedString windowName = uniqueItemName(streamName + ":window");
        final LocatedString matWinName = uniqueItemName(streamName + ":cache");
        
        Window windowDefinition =
            new Window(app, windowName,
                       windowType,
                       LocatedString.wrap(windowSize), null);
        final AppMaterializedWindow mw =
            new AppMaterializedWindow(app, matWinName, storageType, windowDefinition,
                                      stream, TableVisibility.NONE, windowType);
        addItem(mw);
        return mw;
    }
    
    /**
     * Same as the full overload, with empty preloaded data.
     */
    public AppQueryTable makeQueryTable(Schema rowSchema, StorageMethod storageMethod, Schema keySchema,
                                        IndexType keyType, boolean doTruncate) throws StreamBaseException {
        return makeQueryTable(rowSchema, storageMethod, keySchema,
                              keyType, doTruncate, QueryDataParamsIr.PreloadedData.createEmpty());
    }
    
    public AppQueryTable makeQueryTable(Schema rowSchema, StorageMethod storageMethod, Schema keySchema,
                                        IndexType keyType, boolean doTruncate, 
                                        QueryDataParamsIr.PreloadedData preloadedData) throws StreamBaseException {
        final LocatedString qtName = uniqueItemName("qt");
        
        // The table gets one index, numbered 0, over keySchema with the given index type.
        final TableIndex index = new IndexImpl (0,
                                                keySchema,
                                                keyType,
                                                true,
                                                Location.NOWHERE);
        
        // Named "qt", "qt2" and so on through uniqueItemName; truncation and preload settings are
        // applied before the table is recorded.
        final ConcreteQueryTable qt =
            new ConcreteQueryTable(app, qtName,
                                   null,
                                   rowSchema,
                                   storageMethod,
                                   Arrays.asList(index),
                                   TableVisibility.NONE,
                                   null);
        qt.setTruncate(doTruncate);
        qt.setPreloadData(preloadedData);
        if (!app.getDataDistributionPolicy().isEmpty() && storageMethod.isTransactionalMemory()) {
            // Transactional-memory tables inherit the application's data distribution policy.
            DTMTablePartitioning tablePartitioning = new DTMTablePartitioning(qtName.getString(), app.getDataDistributionPolicy());
            qt.setTablePartitioning(tablePartitioning);
        }
        addItem(qt);
        return qt;
    }

    /**
     * The setter stream's field supplies both the variable's type reference and its update source.
     * The initial value is parsed in a fresh App context with no field references, so it cannot
     * name stream fields.
     */
    public ModuleDynamicVariable makeDynamicVariable(Stream setterStream, String fieldName, String initialValue) throws StreamBaseException {
        final ExprContext exprCtxt = newExprContext();
        final Schema.Field field = setterStream.getSchema().getField(fieldName);
        final TupleFieldRef fieldRef = new TupleFieldRef(setterStream.getTupleHandle(), field);
        final CExpr initExpr = exprCtxt.parse(initialValue);
        
        final ModuleDynamicVariable dynVar =
            new ModuleDynamicVariable(app, fieldRef, initExpr, false,
                                      app.getModuleStorageMethod());
        
        dynVar.addSetter(setterStream);
        addItem(dynVar);
        return dynVar;
    }

    /**
     * Reads matching rows and emits input fields followed by table fields, each renamed with its
     * prefix. Example: prefixes "in_" and "t_", with a field id on both sides, give in_id and
     * t_id. Unlike ReadDeleteBuilder, this lets NoQueryPlanException reach the caller.
     */
    public Stream readQueryTable(Stream inputStream, AppQueryTable qt, String inputPrefix, String tablePrefix,
                                 CExpr where, OrderDefinition order, CExprList groupByExprs)
        throws TypecheckException, QueryPlanner.NoQueryPlanException {
        
        return readDeleteQueryTable(inputStream, qt, inputPrefix, tablePrefix, where, order, groupByExprs, false, true);
    }

    public Stream aggregateQueryTable(Stream inputStream, AppQueryTable qt, String name, String aggExpr)
        throws TypecheckException {
        // A literal true predicate makes every table row count toward the aggregate.
        return aggregateQueryTable(inputStream, qt, name, aggExpr, CValue.literal(true));
    }

    /**
     * Emits one aggregate value named name, plus a copy of each listed input field under its own
     * name. Example: preserve "id" adds input.id as field id.
     */
    public Stream aggregateQueryTable(Stream inputStream, AppQueryTable qt, String name, String aggExpr, CExpr where, String... preserve)
        throws TypecheckException {
        final ExprContext context = new ExprContext(TypecheckEnv.getBuiltinTypecheckEnv());
        final Location loc = qt.getLocation();
        
        final ArrayList<TargetedExpr> aggExprs = new ArrayList<TargetedExpr>();
        final AggregateContext aggCtxt = new AggregateContext(context);
        aggCtxt.addFieldReferences("current", qt);
        aggCtxt.addFieldReferences("input", inputStream);
        // The aggregate expression is parsed with the table's location, so errors in it point at
        // the table.
        aggExprs.add(aggCtxt.parseAggregate(LocatedString.wrap(aggExpr, loc)).createNamedExpr(name));
        for (String p : preserve) {
            aggExprs.add(aggCtxt.parse("input." + p).createNamedExpr(p));            
        }
        
        QueryPlan plan;
        try {
            plan = QueryPlanner.plan(qt, where, OrderDefinition.NONE, QueryPlanner.Flag.NONE, QueryTypecheckInfo.QueryScope.LOCAL_NODE);
        } catch (QueryPlanner.NoQueryPlanException e) {
            throw new RuntimeException("Can't plan query for aggregate", e);
        }
        // The output schema is built and validated from the expressions themselves, so field types
        // follow the parsed aggregate and preserved fields.
        final Schema schema = TypecheckInfo.createValidatedSchema(loc, aggExprs, true);
        // The expressions go into the info's third slot, the one AppBuilder fills only for
        // aggregates, while the output-expression slot stays null.
        final ReadDeleteQueryTypecheckInfo tcinfo = new ReadDeleteQueryTypecheckInfo(qt,
                                                                                     plan,
                                                                                     aggExprs,
                                                                                     null,
                                                                                     null,
                                                                                     schema);
        final Operator op = newOperator(inputStream, tcinfo, "query", "envelope");
        assert op.getOutputCount() == 1;
        return op.getOutput(0).getStream();
    }
    
    /**
     * Delete with output disabled: the operator gets an empty output schema and no output
     * expressions, and the empty prefixes are never used.
     */
    public void deleteQueryTable(Stream inputStream, AppQueryTable qt,
                                 CExpr where, OrderDefinition order, CExprList groupByExprs)
        throws TypecheckException, QueryPlanner.NoQueryPlanException {
        readDeleteQueryTable(inputStream, qt, "", "", where, order, groupByExprs, true, false);
    }
    
    public ModuleReference addModuleReference(App subApp, String name, String refersTo, ModuleDispatchDescriptor parallel) throws StreamBaseException {        
        final ModuleReference mod = new ModuleReference(app, uniqueItemName(name),
                                                        refersTo, subApp, parallel, null);
        addItem(mod);
        return mod;
    }

    /**
     * The anonymous TypecheckInfo's generator only sets the explanation and reports heap storage.
     * The operator has no input or output streams, is not added to the item map, and its name is
     * used as given, not made unique.
     */
    public Operator makePlaceHolderOperator(String name, LocatedString type, final String explanation) throws TypecheckException {
        final TypecheckInfo tcinfo = new TypecheckInfo() {            
            @Override
            public OpGenerator createGenerator() {
                return new OpGenerator() {                    
                    @Override
                    protected void generateForwards() {
                        setExplanation(explanation);
                    }
                };
            }

            @Override
            public StorageMethod getDataStorageMethod() {
                return StorageMethod.HEAP;
            }            
        };
        
        final Operator placeholder =
            new Operator(app, LocatedString.wrap(name), type, tcinfo, new Stream[0], new Stream[0]);

        return placeholder;
    }

    /**
     * Registers the stream through the App under a unique name; it is not added to this builder's
     * item map.
     */
    public Stream makeStream(String name, Schema schema) throws StreamBaseException {
        return app.addStream(uniqueItemName(name), schema);
    }

    /**
     * Shared by readQueryTable and deleteQueryTable. When output is true, fields and expressions
     * come from the same two loops in the same order, so outputExprs[i] always describes
     * outputFields[i].
     */
    private Stream readDeleteQueryTable(Stream inputStream, AppQueryTable qt, String inputPrefix, String tablePrefix,
                                        CExpr where, OrderDefinition order, CExprList groupByExprs, boolean delete, boolean output)
        throws QueryPlanner.NoQueryPlanException, TypecheckException {

        final List<Schema.Field> outputFields = new ArrayList<Schema.Field>();
        if (output) {
            for (final Schema.Field inputField : inputStream.getSchema().getFields()) {
                final String name = inputPrefix + inputField.getName();
                outputFields.add(new Schema.Field(name, inputField));
            }
            for (final Schema.Field tableField : qt.getSchema().getFields()) {
                final String name = tablePrefix + tableField.getName();
                outputFields.add(new Schema.Field(name, tableField));
            }
        }
        // The schema name goes through uniqueItemName, giving "schema", "schema2" and so on, even
        // when the schema has no fields.
        final Schema outputSchema = new Schema(Loc.unwrap(uniqueItemName("schema")), outputFields);

        final List<CExpr> outputExprs = new ArrayList<CExpr>(outputFields.size());
        if (output) {
            for (final Schema.Field inputField : inputStream.getSchema().getFields()) {
                final CExpr fieldRef = new TupleFieldRef(inputStream.getTupleHandle(), inputField);
                outputExprs.add(fieldRef);
            }
            for (final Schema.Field tableField : qt.getSchema().getFields()) {
                final CExpr fieldRef = new TupleFieldRef(qt.getTupleHandle(), tableField);
                outputExprs.add(fieldRef);
            }
        }

        // AUTOINDEX is passed here, unlike in the builders, and a planning failure is thrown to
        // the caller unwrapped.
        final QueryPlan plan =
            QueryPlanner.plan(qt, where, order, QueryPlanner.Flag.AUTOINDEX, QueryTypecheckInfo.QueryScope.LOCAL_NODE);

        final ReadDeleteQueryTypecheckInfo typecheckInfo =
            new ReadDeleteQueryTypecheckInfo(qt,
                                             plan,
                                             null,
                                             groupByExprs,
                                             new CExprList(outputExprs),
                                             outputSchema);

        // The operator's base name records whether it reads or deletes, which keeps the generated
        // names distinguishable.
        String stringType = "readQuery";
        if (delete) {
            typecheckInfo.setDelete();
            stringType = "deleteQuery";
        }
        
        final Operator op = newOperator(inputStream, typecheckInfo, "query", stringType);
        return op.getOutput(0).getStream();
    }

    /**
     * Writes each input tuple into the table and echoes it on the output. The input must have the
     * same fields as the table, a rule checked only by assertion.
     */
    public Stream insertQueryTable(Stream inputStream, AppQueryTable qt, boolean overwriteIfExists) throws TypecheckException {
        assert inputStream.getSchema().sameFieldsAs(qt.getSchema());

        final List<TargetedSimpleExpr> outputExprs = new ArrayList<TargetedSimpleExpr>();
        // Arrays are sized from the table's key and row field counts and filled in input field
        // order. Example: a table (id key, name) gives keys [id], values [id, name] and outputs
        // [id, name].
        final TargetedSimpleExpr[] keyExprs = new TargetedSimpleExpr[qt.getKeySchema().getFieldCount()];
        final TargetedSimpleExpr[] valueExprs = new TargetedSimpleExpr[qt.getSchema().getFieldCount()];
        int iKey = 0;
        int iValue = 0;
        for (final Schema.Field field : inputStream.getSchema().getFields()) {
            final CExpr fieldRef = new TupleFieldRef(inputStream.getTupleHandle(), field);
            final TargetedSimpleExpr namedExpr = fieldRef.createNamedSimpleExpr(field.getName());

            if (qt.getKeySchema().hasField(field.getName())) {
                keyExprs[iKey++] = namedExpr;
            }
            valueExprs[iValue++] = namedExpr;
            outputExprs.add(namedExpr);
        }
        // overwriteIfExists chooses INSERT_FORCE over INSERT. The update bindings are empty
        // because plain inserts have no update path.
        final TypecheckInfo typecheckInfo =
            new WriteQueryTypecheckInfo(overwriteIfExists ?
                    WriteQueryTypecheckInfo.WriteOperation.INSERT_FORCE : WriteQueryTypecheckInfo.WriteOperation.INSERT,
                    qt,
                    new NamedSimpleExprBindings(qt, keyExprs), 
                    outputExprs, 
                    new NamedSimpleExprBindings(qt, valueExprs), 
                    new NamedSimpleExprBindings(), 
                    null);
        
        final Operator op = newOperator(inputStream, typecheckInfo, "query","insertQuery");
        return op.getOutput(0).getStream();
    }

    /**
     * One sequence operator serves all the input streams: their schemas go into one
     * SequenceTypecheckInfo, and every output stream of that operator is returned.
     */
    public List<Stream> addSequenceId(List<Stream> inputStreams,
                                                  String fieldName, StorageMethod storageMethod) throws TypecheckException {
        final List<Schema> inputSchemas = new ArrayList<Schema>(inputStreams.size());
        
        for (final Stream inputStream : inputStreams) {
            inputSchemas.add(inputStream.getSchema());
        }

        final SequenceTypecheckInfo info = new SequenceTypecheckInfo(inputSchemas, LocatedString.wrap(fieldName),
                                                                     storageMethod);
        final Operator op = newOperator(inputStreams, info, "sequence");
        return op.getOutputStreams();
    }

    /**
     * As above, but also passes a period, a sequence field name and a delta field name to the
     * sequence info.
     */
    public List<Stream> addSequenceId(List<Stream> inputStreams,
                                                  String fieldName,
                                                  String sequenceField, Interval period, String deltaFieldName,
                                                  StorageMethod storageMethod) throws TypecheckException {
        final List<Schema> inputSchemas = new ArrayList<Schema>(inputStreams.size());
        
        for (final Stream inputStream : inputStreams) {
            inputSchemas.add(inputStream.getSchema());
        }

        final SequenceTypecheckInfo info = new SequenceTypecheckInfo(inputSchemas, LocatedString.wrap(fieldName),
                                                                    period, sequenceField, false, deltaFieldName,
                                                                    storageMethod);
        final Operator op = newOperator(inputStreams, info, "sequence");
        return op.getOutputStreams();
    }
    
    /**
     * A source operator with no inputs: its schema holds the one named field, and it takes the
     * interval and the App's current-time implementation.
     */
    public Stream addMetronome(String fieldName, Interval interval) throws TypecheckException {
        final Schema schema = MetronomeTypecheckInfo.makeSchema(LocatedString.wrap(fieldName));
        final MetronomeTypecheckInfo info = new MetronomeTypecheckInfo(schema, new IntervalExpr(interval),
                                                                       app.getTypecheckEnv().getNowImpl(),
                                                                       Loc.wrap(false, interval.getLocation()),
                                                                       -1,
                                                                       StorageMethod.HEAP);
        final List<Stream> inputStreams = Collections.emptyList();
        final Operator op = newOperator(inputStreams, info, "metronome");
        return op.getOutput(0).getStream();
    }
    
    /**
     * The predicate text is parsed with the input fields registered unqualified, so it can say,
     * for example, price > 10 rather than input.price.
     */
    public Stream filterStream(Stream inputStream, String predicate)
        throws TypecheckException, ExprException {        
        final ExprContext exprCtxt = newExprContext();
        exprCtxt.addFieldReferences(inputStream);
        final CExpr exprPredicate = exprCtxt.parse(predicate);
        return filterStream(inputStream, exprPredicate);        
    }

    /**
     * A single predicate in a filter with no storage, returning the operator's first output
     * stream.
     */
    public Stream filterStream(Stream inputStream, CExpr predicate)
        throws TypecheckException {        
        final FilterTypecheckInfo info =
            new FilterTypecheckInfo(inputStream.getSchema(),
                                    new CExprList(new CExpr[] { predicate }),
                                    StorageMethod.NONE,
                                    StorageMethod.NONE);
        final Operator op = newOperator(inputStream, info, "filter");
        return op.getOutput(0).getStream();
    }
    
    /**
     * All predicates go into one filter operator, and every output stream that operator gets is
     * returned, in order.
     */
    public List<Stream> multiFilterStream(Stream inputStream,CExpr ... predicates)
        throws TypecheckException {                
        final FilterTypecheckInfo info =
            new FilterTypecheckInfo(inputStream.getSchema(),
                                    new CExprList(predicates),
                                    StorageMethod.NONE,
                                    StorageMethod.NONE);
        final Operator op = newOperator(inputStream, info, "filter");
        return op.getOutputStreams();
    }

    /**
     * Each map entry becomes one output field, named by its key and typed from its expression, in
     * the map's iteration order. A null expression is caught only by the assertion.
     */
    public Stream mapStream(Stream inputStream, Map<String, CExpr> fields) throws TypecheckException {
        final List<Schema.Field> outputFields = new ArrayList<Schema.Field>();
        final List<CExpr> fieldValues = new ArrayList<CExpr>();
        
        for (final Map.Entry<String,CExpr> entry : fields.entrySet()) {
            final String name = entry.getKey();
            final CExpr value = entry.getValue();
            assert value != null : "Field " + name + " has no value";                    
            fieldValues.add(value);
            final CType type = value.getType();
            outputFields.add(type.toField(name));            
        }

        // The output schema's name is made unique through uniqueItemName, like every other
        // generated name.
        final Schema outputSchema = new Schema(Loc.unwrap(uniqueItemName("schema")), outputFields);
        
        final MapTypecheckInfo info =
            new MapTypecheckInfo(outputSchema,
                                 new CExprList(fieldValues),
                                 StorageMethod.NONE);

        final Operator op = newOperator(inputStream, info, "map");
        return op.getOutput(0).getStream();
    }

    public ExprContext newExprContext() {

        return app.newExprContext();
    }

    /**
     * The short newOperator overloads use opType as the base name when none is given and wrap a
     * single input stream in a singleton list.
     */
    private Operator newOperator(Stream inputStream,
                                 TypecheckInfo info,
                                 String opType
        ) throws TypecheckException {
        return newOperator(inputStream, info, opType, opType);
    }

    private Operator newOperator(Stream inputStream,
                                 TypecheckInfo info,
                                 String opType,
                                 String opName
                                 ) throws TypecheckException {
        return newOperator(Collections.singletonList(inputStream), info, opType, opName);
    }
    
    private Operator newOperator(List<Stream> inputStreams,
                                        TypecheckInfo info,
                                        String opType) throws TypecheckException {
        return newOperator(inputStreams, info, opType, opType);
    }
    
    /**
     * Creates one fresh internal output stream for each schema the info reports, in order, before
     * building the operator, so the returned streams match the operator's output order.
     */
    private Operator newOperator(List<Stream> inputStreams,
                                        TypecheckInfo info,
                                        String opType,
                                 String opName
                                 ) throws TypecheckException {
        final List<Stream> outputStreams = new ArrayList<Stream>(info.getOutputSchemaCount());        
        for (final Schema outputSchema : info.getOutputSchemas()) {
            outputStreams.add(newOutputStream(outputSchema));
        }        
        return newOperator(inputStreams, outputStreams, info, opType, opName);
    }

    private Operator newOperator(List<Stream> inputStreams,
                                 List<Stream> outputStreams,
                                 TypecheckInfo info,
                                 String opType
        ) throws TypecheckException {
        return newOperator(inputStreams, outputStreams, info, opType, opType);
    }


    private Operator newOperator(List<Stream> inputStreams,
                                 List<Stream> outputStreams,
                                 TypecheckInfo info,
                                 String opType,
                                 String opName
                                 ) throws TypecheckException {

        // The operator's name is opName made unique, while opType is stored unchanged as its kind;
        // the operator is recorded in the item map before it is returned.
        final Operator op = new Operator(app, uniqueItemName(opName),
                                         LocatedString.wrap(opType), info, inputStreams.toArray(new Stream[0]),
                                         outputStreams.toArray(new Stream[0]));
        addItem(op);
        return op;
    }

    /**
     * Output streams are named "strm", "strm2" and so on (with the prefix) and marked as
     * internally generated.
     */
    private Stream newOutputStream(Schema schema) throws TypecheckException {
        final LocatedString streamName = uniqueItemName("strm");
        final Stream outputStream = new Stream(app, streamName, schema);
        outputStream.setInternallyGenerated(true);
        addItem(outputStream);
        return outputStream;
    }

    /**
     * Keyed by item name; a second item with the same name would replace the first, which
     * uniqueItemName prevents for names generated here.
     */
    private void addItem(Item item) {
        items.put(item.getName(), item);
    }

    /**
     * Applies the prefix, then checks both the App and this builder's map. On a clash it tries
     * suffixes from 2 upward, so "p_strm" becomes "p_strm2" and then "p_strm3"; there is never a
     * "1" suffix. The loop ends at the first name free in both places.
     */
    private LocatedString uniqueItemName(String name) {
        name = prefix + name;
        
        if (app.getItem(name) != null || items.containsKey(name)) {
            int n = 2;
            while (true) {
                final String newName = name + n;
                if (!items.containsKey(newName) && app.getItem(newName) == null) {
                    name = newName;
                    break;
                }
                n++;
            }            
        }
        
        return LocatedString.wrap(name);
    }
}
