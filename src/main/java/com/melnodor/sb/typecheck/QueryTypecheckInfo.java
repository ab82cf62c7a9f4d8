/*
 * Base for query-table operators (read, write, delete). It also defines the enums that name their
 * settings. Its state includes the table, the query scope, the optional row limit, the target list
 * and counters that generators register by name. getOperationExceptionValues is the public entry
 * for exception-path outputs. It delegates to getExceptionValues, which subclasses override, and
 * returns null by default. FieldQualifier rewrites printed expression text so that bare table
 * fields are qualified by the table's name.
 */
package com.melnodor.sb.typecheck;

import com.melnodor.sb.Schema;
import com.melnodor.sb.convert.SQLRep;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.NamedSimpleExprBinding;
import com.melnodor.sb.expr.NamedSimpleExprBindings;
import com.melnodor.sb.expr.TargetList;
import com.melnodor.sb.expr.TargetedSimpleExpr;
import com.melnodor.sb.expr.TupleItem;
import com.melnodor.sb.expr.type.CUtil;
import com.melnodor.sb.ir.parameters.QueryOperatorParamsIr;
import com.melnodor.sb.runtime.AppQueryTable;
import com.melnodor.sb.runtime.Operator;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * What typechecking a query operator (read, write, delete on a query table) found, and the
 * settings of such operators: the parameter values are the enum constants, matched in XML by
 * name (case-insensitive, '-' for '_').
 */
public abstract class QueryTypecheckInfo extends TypecheckInfo {

    /** What the query does to the table. */
    public enum QueryOperation {
        READ, WRITE, DELETE
    }

    /** Which rows a read or delete visits. */
    public enum WhereMode {
        PRIMARY_KEY, SECONDARY_KEY, ALL_ROWS, EXPRESSION
    }

    /** Whether a write inserts or updates. */
    public enum WriteType {
        INSERT, UPDATE
    }

    /** What a write does when its row does (insert) or does not (update) exist. */
    public enum WriteFailMode {
        IGNORE, FORCE, INSERT, UPDATE, OUTPUT_NO_MATCH
    }

    /** What a read outputs when no row matches. */
    public enum NoMatchMode {
        NOTHING, NULL, EXPLICIT
    }

    public enum OrderByDirection {
        NONE, ASCENDING, DESCENDING
    }

    /** Which copies of a replicated table a query sees. */
    public enum QueryScope {
        LOCAL_NODE, CLUSTER_WIDE
    }

    /** Where a table's initial rows come from. */
    public enum PreloadedMode {
        EMPTY, TEXT, FILE
    }

    public enum PreloadFormat {
        CSV, TSV, JSON
    }

    /** Whether preloaded text starts with a header line to skip. */
    public enum PreloadHeaderHandling {
        NONE, IGNORE
    }

    /**
     * Prefixes the table name to the table's fields in expression text printed as StreamSQL
     * (x becomes t.x), leaving qualified names and other words alone.
     */
    public static class FieldQualifier implements SQLRep.StringProcessor {

        /**
         * The pattern matches a word that is not preceded by a dot, a word character or a double
         * quote, and is not followed by optional spaces and "(". This way already-qualified names
         * and function names are skipped.
         */
        private static final Pattern WORD = Pattern.compile("(?<![.\\w\"])(\\w+)\\b(?!\\s*\\()");

        private final Schema schema;
        private final String tableName;

        public FieldQualifier(Schema schema, String tableName) {
            this.schema = schema;
            this.tableName = tableName;
        }

        /** Qualifies with the table the query operator op works on. */
        public FieldQualifier(Operator op) {
            // The table is looked up twice, through the operator's typecheck info, which must be a
            // QueryTypecheckInfo or the cast fails.
            this(tableOf(op).getSchema(), SQLRep.getTableName(tableOf(op)));
        }

        private static AppQueryTable tableOf(Operator op) {
            return ((QueryTypecheckInfo) op.getTypecheckInfo()).getQueryTable();
        }

        public String process(String input) {
            Matcher m = WORD.matcher(input);
            StringBuffer sb = new StringBuffer();
            // Only words that are fields of the schema are prefixed. For example, with table t and
            // fields x and z, "x + t.y + f(z) + 2" becomes "t.x + t.y + f(t.z) + 2".
            while (m.find()) {
                String w = m.group(1);
                // quoteReplacement keeps any $ or backslash in the table or field name literal,
                // instead of being read as a group reference.
                m.appendReplacement(sb, Matcher.quoteReplacement(schema.hasField(w) ? tableName + "." + w : w));
            }
            m.appendTail(sb);
            return sb.toString();
        }
    }

    protected final AppQueryTable qt;
    /**
     * Queries see only the local node unless the scope is set to cluster-wide.
     */
    private QueryScope queryScope = QueryScope.LOCAL_NODE;
    private CExpr limit;
    private TargetList targetList;
    /**
     * Counters are keyed by name. Registering a name again replaces the earlier counter.
     */
    private final java.util.Map<String, com.melnodor.sb.qt.gen.CounterGen> counters =
            new java.util.HashMap<String, com.melnodor.sb.qt.gen.CounterGen>();

    protected QueryTypecheckInfo(Schema[] outputSchemas, AppQueryTable qt) {
        super(outputSchemas);
        this.qt = qt;
    }

    /** The table the query works on. */
    public AppQueryTable getQueryTable() {
        return qt;
    }

    public QueryScope getQueryScope() {
        return queryScope;
    }

    public void setQueryScope(QueryScope queryScope) {
        this.queryScope = queryScope;
    }

    /** The most rows visited, or null for no limit. */
    public CExpr getLimit() {
        return limit;
    }

    public void setLimit(CExpr limit) {
        this.limit = limit;
    }

    /** The counter of the given name the operator's generator registered (e.g. "rowNumber"); null when none. */
    public com.melnodor.sb.qt.gen.CounterGen getCounter(String name) {
        return counters.get(name);
    }

    /** Registers a counter (before generating the code that reads it). */
    public void setCounter(String name, com.melnodor.sb.qt.gen.CounterGen counter) {
        counters.put(name, counter);
    }

    /** The output target list of the operator (with its defaults filled in), when it has one. */
    public TargetList getTargetList() {
        return targetList;
    }

    public void setTargetList(TargetList targetList) {
        this.targetList = targetList;
    }

    /**
     * The values output on the operator's exception path (a read or delete that matched no row,
     * a write that could not be done), or null when the operation has none.
     */
    public NamedSimpleExprBindings getOperationExceptionValues(QueryOperatorParamsIr params) {
        // The params argument is not read. The result depends only on the subclass's
        // getExceptionValues.
        return getExceptionValues();
    }

    /** The exception-path output values of this query; null unless the operation has them. */
    protected NamedSimpleExprBindings getExceptionValues() {
        return null;
    }

    /** Every field of the table's rows, given null (the output of a read that matched nothing). */
    public static NamedSimpleExprBinding createNoMatchNulls(TupleItem qt) {
        Schema s = qt.getSchema();
        TargetedSimpleExpr[] nulls = new TargetedSimpleExpr[s.getFieldCount()];
        // Each null is stored at its field's index, so the bindings follow schema order whatever
        // order getFields returns.
        for (Schema.Field f : s.getFields())
            nulls[f.getIndex()] = CUtil.toCType(f).createNullValue().createNamedSimpleExpr(f.getName());
        return new NamedSimpleExprBinding(qt, nulls);
    }
}
