/*
 * Compiles a PreparedQuery class at runtime for a predicate over a table. Callers set options
 * through the chained setters, then call generate. generate typechecks the predicate, gets a plan
 * from QueryPlanner and builds a class that extends RuntimePreparedQuery, with isShareable,
 * createArgumentTuple and runLoop. runLoop binds the argument fields, runs the plan's QueryCursor
 * and passes each row, as rowTuple's read-only copy, to the consumer. The class is compiled with
 * the class loader of a table row, and the static helpers are the calls the generated code makes
 * back into this class.
 */
package com.melnodor.sb.qt.gen;

import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.codegen.CGCompilationResults;
import com.melnodor.sb.codegen.CompilationUnit;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.control.Return;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.codegen.cg.structure.MainClassDecl;
import com.melnodor.sb.codegen.cg.structure.MethodDecl;
import com.melnodor.sb.codegen.activevoice.DataClassTupleBase;
import com.melnodor.sb.dataclass.DataClassCache;
import com.melnodor.sb.dataclass.DataClassGen;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.dataclass.activevoice.DataClassFactories;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.TupleItem;
import com.melnodor.sb.expr.TupleItemFactory;
import com.melnodor.sb.expr.TypecheckEnv;
import com.melnodor.sb.operator.PreparedQuery;
import com.melnodor.sb.operator.RowConsumer;
import com.melnodor.sb.qt.runtime.OrderDefinition;
import com.melnodor.sb.qt.runtime.RuntimePreparedQuery;
import com.melnodor.sb.qt.runtime.RuntimeTable;
import com.melnodor.sb.typecheck.QueryTypecheckInfo.QueryScope;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.lang.reflect.Modifier;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Generates (and compiles) the class of a query prepared on a running table (the Java operator
 * API's TableAccessor.prepare): a {@link RuntimePreparedQuery} whose runLoop plans the predicate
 * over the table (fields of the row unqualified or as current.f, argument fields as input.f),
 * walks the plan's cursor and hands a read-only copy of each row found to the
 * consumer (deleting it too for a delete query). The class is constructed with the table and the
 * argument schema.
 */
public class PreparedQueryGen {
    /**
     * Numbers the generated classes so that each generate call gets a distinct class name, even
     * across threads.
     */
    private static final AtomicInteger COUNTER = new AtomicInteger();

    private final TypecheckEnv typecheckEnv;
    private final PlannableTable table;
    private final QueryScope queryScope;
    /**
     * Optional. When null, the sample row used for the class loader comes from the data class of
     * the hidden schema.
     */
    private RuntimeTable runtimeTable;
    private Schema args = Schema.EMPTY_SCHEMA;
    private String predicate;
    private int limit = -1;
    private OrderDefinition order = OrderDefinition.NONE;
    private QueryPlanner.Flag flag = QueryPlanner.Flag.NONE;
    private boolean delete;
    private String[] aggregateExpressions;
    private String[] groupByExpressions;
    private boolean shared;

    public PreparedQueryGen(TypecheckEnv typecheckEnv, PlannableTable table, QueryScope queryScope) {
        this.typecheckEnv = typecheckEnv;
        this.table = table;
        // A null scope falls back to LOCAL_NODE, which is then handed to the planner.
        this.queryScope = queryScope == null ? QueryScope.LOCAL_NODE : queryScope;
    }

    /** The running table the query reads (its rows' class loader compiles the query). */
    public PreparedQueryGen setDTMTable(RuntimeTable runtimeTable) {
        this.runtimeTable = runtimeTable;
        return this;
    }

    public PreparedQueryGen setArgs(Schema args) {
        this.args = args == null ? Schema.EMPTY_SCHEMA : args;
        return this;
    }

    public PreparedQueryGen setPredicate(String predicate) {
        this.predicate = predicate;
        return this;
    }

    /** @param limit the most rows the query returns (negative: no limit) */
    public PreparedQueryGen setLimit(int limit) {
        this.limit = limit;
        return this;
    }

    public PreparedQueryGen setOrder(OrderDefinition order) {
        this.order = order == null ? OrderDefinition.NONE : order;
        return this;
    }

    public PreparedQueryGen setQueryPlannerFlag(QueryPlanner.Flag flag) {
        this.flag = flag == null ? QueryPlanner.Flag.NONE : flag;
        return this;
    }

    public PreparedQueryGen setDelete(boolean delete) {
        this.delete = delete;
        return this;
    }

    public PreparedQueryGen setAggregate(String[] aggregateExpressions, String[] groupByExpressions) {
        this.aggregateExpressions = aggregateExpressions;
        this.groupByExpressions = groupByExpressions;
        return this;
    }

    /** Makes the query shareable: it may run on another table of the same schema. */
    public PreparedQueryGen setToBeShared(boolean shared) {
        this.shared = shared;
        return this;
    }

    /** @return a read-only copy of a row of table, as a tuple (used by the generated code) */
    public static Tuple rowTuple(RuntimeTable table, DataClassBase row) {
        // Each call makes a fresh adapter around the row, so the consumer receives a read-only
        // tuple rather than the stored row object.
        DataClassTupleBase adapter = table.createTupleAdapter();
        adapter.setDataClass(row);
        return adapter.createReadOnlyTuple();
    }

    /** Generates and compiles the query's class. */
    public Class<? extends PreparedQuery> generate() throws StreamBaseException {
        // Aggregate queries are refused before any parsing or planning work is done.
        if (aggregateExpressions != null && aggregateExpressions.length > 0) {
            throw new StreamBaseException("Aggregate prepared queries are not supported on table " + table.getName());
        }
        ExprContext exprCtxt = new ExprContext(typecheckEnv);
        TupleItem argsItem = TupleItemFactory.create(args, "input");
        CExpr where = null;
        try {
            // Three ways to name a field are registered: unqualified on the table's handle,
            // current.f, and input.f for the arguments. The predicate may use any of them.
            exprCtxt.addFieldReferences(table.getTupleHandle(), table.getSchema(), (String) null);
            exprCtxt.addFieldReferences("current", table);
            exprCtxt.addFieldReferences("input", argsItem);
            // A null or blank predicate leaves where as null and skips parsing and the type check.
            if (predicate != null && !predicate.trim().isEmpty()) {
                where = exprCtxt.parse(predicate, "predicate");
                // Only BOOL predicates pass. For example, "x + 1" fails here with the wrong-type
                // message, which is then wrapped as a bad-predicate error.
                if (where.getType().getDataType() != DataType.BOOL) {
                    throw new ExprException(where.getLocation(), Msg.format(
                        "Expression {0} returns the wrong type.  Expected {1}, got {2}", predicate, DataType.BOOL.getName(), where.getType()));
                }
            }
        } catch (ExprException e) {
            throw new StreamBaseException("Bad predicate \"" + predicate + "\" on table " + table.getName() + ": "
                + e.getMessage(), e);
        }
        QueryPlan plan;
        try {
            // The planner picks the cursor strategy (scan, key lookup, OR union) that plan.execute
            // later turns into a QueryCursor. If no plan exists, its exception is rewrapped.
            plan = QueryPlanner.plan(table, where, order, flag, queryScope);
        } catch (QueryPlanner.NoQueryPlanException e) {
            throw new StreamBaseException(e.getMessage(), e);
        }

        // The argument data class is created before compiling, because runLoop casts its args
        // parameter to it.
        DataClassGen argsClass = DataClassCache.createSharedDataClass(args);
        // the data classes must be loadable before the query's class is compiled against them
        DataClassFactories.getDataClass(args);
        // This row's class loader is the one the query is compiled with, so the generated code can
        // refer to the table's row class.
        DataClassBase sampleRow = runtimeTable != null ? runtimeTable.createRow() : DataClassFactories.getDataClass(table.getHiddenSchema());

        MainClassDecl clazz = new MainClassDecl(Type.forNameNonCached("com.melnodor.cache.PreparedQuery_"
            + COUNTER.incrementAndGet()), Modifier.PUBLIC | Modifier.FINAL, RuntimePreparedQuery.class);
        clazz.addSuperConstructorCall();

        MethodDecl shareable = clazz.add(new MethodDecl("isShareable", Modifier.PUBLIC, boolean.class));
        // The shared flag is baked into the class as a constant return value.
        shareable.add(new Return(CG.literal(shared)));

        MethodDecl createArgs = clazz.add(new MethodDecl("createArgumentTuple", Modifier.PUBLIC,
            com.melnodor.sb.CompiledTuple.class));
        createArgs.add(new Return(CG.staticCall(PreparedQueryGen.class, "argumentTuple", CG.literal(args),
            new com.melnodor.sb.codegen.cg.expr.This().call("getCaptureManager"))));

        VarDecl argsArg = new VarDecl(DataClassBase.class, "args");
        VarDecl tableArg = new VarDecl(RuntimeTable.class, "accessor");
        VarDecl consumerArg = new VarDecl(RowConsumer.class, "consumer");
        MethodDecl runLoop = clazz.add(new MethodDecl("runLoop", Modifier.PROTECTED, void.class, argsArg, tableArg,
            consumerArg));
        runLoop.addThrows(StreamBaseException.class);

        GenerationContext genCtxt = new GenerationContext(runLoop, clazz);
        // Each argument field becomes input.f for expressions, read by index from the cast args
        // object.
        VarDecl argsVar = argsClass.cast(genCtxt, argsArg.ref());
        for (int i = 0; i < args.getFieldCount(); i++) {
            genCtxt.defineField(argsItem.getTupleHandle(), args.getField(i).getName(), argsClass.getValue(argsVar.ref(), i));
        }

        Expr tableExpr = tableArg.ref();
        // The table is runLoop's accessor parameter, not a field, so one compiled class can run
        // against whichever table is passed in.
        TableConsumerGen tc = new TableConsumerGen(table, tableExpr);
        CursorContext cursorCtxt = new CursorContext(null, genCtxt, null, null, null).setTableExpr(tableExpr);
        QueryCursor cursor = plan.execute(tc, cursorCtxt);
        // Delete and limit are set before finishSetup, because the cursor's code is written from
        // these flags at that point.
        if (delete) {
            cursor.setDeleteCursor();
        }
        if (limit >= 0) {
            cursor.setLimit(CValue.literal(limit));
        }
        // The consumer is called inside the match block, once per row found and before any delete
        // of that row.
        cursor.matchBlock().add(consumerArg.ref().call("consume",
            CG.staticCall(PreparedQueryGen.class, "rowTuple", tableExpr, cursor.rowValue())));
        // The cursor is itself a block. Adding it places its code in runLoop, and finishSetup then
        // fills it.
        genCtxt.add(cursor);
        cursor.finishSetup(cursorCtxt);

        try {
            CGCompilationResults results = CompilationUnit.compile(clazz, sampleRow.getClass().getClassLoader());
            @SuppressWarnings("unchecked")
            Class<? extends PreparedQuery> ret = (Class<? extends PreparedQuery>) clazz.getType()
                .getRuntimeClass(results.getClassLoader());
            return ret;
        } catch (ClassNotFoundException e) {
            throw new StreamBaseException("Cannot load the prepared query on table " + table.getName(), e);
        } catch (com.melnodor.sb.codegen.CompilationException e) {
            throw new StreamBaseException("Cannot compile the prepared query on table " + table.getName() + ": "
                + e.getMessage(), e);
        }
    }

    /** @return an empty argument tuple of the schema (used by the generated code) */
    public static com.melnodor.sb.CompiledTuple argumentTuple(Schema args, com.melnodor.sb.runtime.CaptureManager cm) {
        // A new tuple of the argument schema, wrapped around a new data class of the same schema.
        DataClassTupleBase t = DataClassFactories.getTupleFactory(args, null).newDataClassTuple();
        t.setDataClass(DataClassFactories.getDataClass(args));
        return t;
    }

    @Override
    public String toString() {
        return "PreparedQueryGen[" + table.getName() + " where " + predicate + "]";
    }
}
