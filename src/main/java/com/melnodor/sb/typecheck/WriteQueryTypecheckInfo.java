/*
 * Holds the typechecked form of a table write operator and turns it into either a code generator
 * or a StreamSQL statement. The constructor stores the key, insert, update and fallback bindings
 * and the output expressions, and builds the single output schema from the output expressions.
 * withCondition and rewriteThis then change that state in place, so anything that reads the object
 * later sees the rewritten bindings. createGenerator hands the whole object to WriteQueryGen.
 * printStreamSQLImpl first checks that the write can be expressed, then prints INSERT or REPLACE
 * with SELECT, ON DUPLICATE KEY UPDATE and RETURNING parts built from the same bindings.
 */
package com.melnodor.sb.typecheck;

import com.melnodor.sb.Schema;
import com.melnodor.sb.appgen.OpGenerator;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.convert.NoSQLRepException;
import com.melnodor.sb.convert.SQLRep;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.NamedSimpleExprBinding;
import com.melnodor.sb.expr.NamedSimpleExprBindings;
import com.melnodor.sb.expr.TargetedExpr;
import com.melnodor.sb.expr.TargetedSimpleExpr;
import com.melnodor.sb.expr.TupleFieldRef;
import com.melnodor.sb.expr.TupleHandle;
import com.melnodor.sb.expr.type.CUtil;
import com.melnodor.sb.qt.gen.PrimaryKeyUpdater;
import com.melnodor.sb.runtime.AppQueryTable;
import com.melnodor.sb.runtime.Operator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A query operator that writes one row per input tuple, found by its primary key: the key
 * bindings give the key, the insert bindings the row written when the key is absent (or always,
 * for a forced insert), the update bindings the row written when it is present. The output
 * expressions may read the written row ("new") and, for operations that can find one, the old
 * row ("old"). Writes that cannot be done output the fallback bindings, when there are any.
 */
public class WriteQueryTypecheckInfo extends QueryTypecheckInfo {

    /** What a write does depending on whether a row with its key exists. */
    public enum WriteOperation {
        /** Insert the row if the key is absent; otherwise do nothing. */
        INSERT(PrimaryKeyUpdater.Case.NOT_FOUND, false),
        /** Insert the row, replacing any row with the same key. */
        INSERT_FORCE(PrimaryKeyUpdater.Case.UNCONDITIONAL, true),
        /** Update the row if the key is present, insert it otherwise. */
        UPDATE_INSERT(PrimaryKeyUpdater.Case.FOUND, true),
        /** Update the row if the key is present; otherwise output the fallback values. */
        UPDATE_NO_MATCH(PrimaryKeyUpdater.Case.FOUND, true);

        /**
         * The PrimaryKeyUpdater case attached to the operation; UPDATE_INSERT and UPDATE_NO_MATCH
         * share FOUND and are told apart only by mayInsert.
         */
        private final PrimaryKeyUpdater.Case updateCase;
        /**
         * False only for INSERT; INSERT_FORCE keeps it true even though it replaces the row.
         */
        private final boolean outputIncludesOld;

        WriteOperation(PrimaryKeyUpdater.Case updateCase, boolean outputIncludesOld) {
            this.updateCase = updateCase;
            this.outputIncludesOld = outputIncludesOld;
        }

        /** The case in which the update bindings are written (FOUND when there are any). */
        public PrimaryKeyUpdater.Case getUpdateCase() {
            return updateCase;
        }

        /** Whether the output may read the row the write found ("old"). */
        public boolean outputIncludesOld() {
            return outputIncludesOld;
        }

        /** Whether the write may insert a row. */
        public boolean mayInsert() {
            // UPDATE_NO_MATCH is the only operation that never inserts; it outputs the fallback
            // values instead.
            return this != UPDATE_NO_MATCH;
        }

        /** Whether the write may change an existing row. */
        public boolean mayUpdate() {
            // INSERT is the only operation that leaves an existing row untouched.
            return this != INSERT;
        }
    }

    private final WriteOperation op;
    /**
     * Each binding set may be null, which rewrite and the getters pass through; the sets are
     * reassigned by rewriteThis, so they are not final.
     */
    private NamedSimpleExprBindings key;
    private List<TargetedExpr> outputExprs;
    private NamedSimpleExprBindings insert;
    private NamedSimpleExprBindings update;
    private NamedSimpleExprBindings fallback;
    /**
     * Set only through withCondition; while null, the key alone decides whether a row is found.
     */
    private CExpr condition;

    public WriteQueryTypecheckInfo(WriteOperation op, AppQueryTable qt, NamedSimpleExprBindings key,
            List<? extends TargetedExpr> outputExprs, NamedSimpleExprBindings insert, NamedSimpleExprBindings update,
            NamedSimpleExprBindings fallback) {
        // The base class gets a one-element schema array, built from the output expressions, or
        // holding null when there are none.
        super(new Schema[] { outputExprs == null ? null : CUtil.getSchema(outputExprs, null) }, qt);
        this.op = op;
        this.key = key;
        // Kept in its own list, so later changes to the caller's list do not reach this object.
        this.outputExprs = outputExprs == null ? null : new ArrayList<TargetedExpr>(outputExprs);
        this.insert = insert;
        this.update = update;
        this.fallback = fallback;
    }

    /** The kind of write; null when typechecking could not decide it. */
    public WriteOperation getOperation() {
        return op;
    }

    /** The key of the row written, bound to the table's key fields. */
    public NamedSimpleExprBindings getKey() {
        return key;
    }

    /** The values output per tuple written; empty when there are none. */
    public List<TargetedExpr> getOutputExprs() {
        return outputExprs == null ? Collections.<TargetedExpr>emptyList() : outputExprs;
    }

    /** The row written when inserting (all of it, the key included); null when the write never inserts. */
    public NamedSimpleExprBindings getInsertValues() {
        return insert;
    }

    /** The row written when updating; null when the write never updates through a target list. */
    public NamedSimpleExprBindings getUpdateValues() {
        return update;
    }

    /** What the row found must also meet to count as found; null when the key is all. */
    public CExpr getCondition() {
        return condition;
    }

    /** Sets what the row found must also meet (the rest of an UPDATE's WHERE); @return this */
    public WriteQueryTypecheckInfo withCondition(CExpr condition) {
        // Changes this object and returns it, so the call can be chained right after the
        // constructor.
        this.condition = condition;
        return this;
    }

    /** The values output when the write cannot be done; null to output nothing. */
    public NamedSimpleExprBindings getFallbackValues() {
        return fallback;
    }

    @Override
    protected NamedSimpleExprBindings getExceptionValues() {
        // The fallback bindings double as the base class's exception values, so getFallbackValues
        // and getExceptionValues always return the same object.
        return fallback;
    }

    /** Moves the reads of tuple from (the input, usually) to tuple to, renaming fields by fieldNameMap. */
    public void rewriteThis(TupleHandle from, TupleHandle to, Map<String, String> fieldNameMap) throws ExprException {
        // Every expression holder is rewritten, including the limit kept by the base class and the
        // condition, so all of them move to the new handle together.
        key = rewrite(key, from, to, fieldNameMap);
        insert = rewrite(insert, from, to, fieldNameMap);
        update = rewrite(update, from, to, fieldNameMap);
        fallback = rewrite(fallback, from, to, fieldNameMap);
        if (outputExprs != null) {
            // Results are collected in a new list that is swapped in only after every rewrite has
            // succeeded, so an ExprException partway through leaves the old list in place.
            List<TargetedExpr> rewritten = new ArrayList<TargetedExpr>(outputExprs.size());
            for (TargetedExpr e : outputExprs)
                rewritten.add(e.rewrite(from, to, fieldNameMap));
            outputExprs = rewritten;
        }
        if (getLimit() != null)
            setLimit((CExpr) getLimit().rewrite(from, to, fieldNameMap));
        if (condition != null)
            condition = (CExpr) condition.rewrite(from, to, fieldNameMap);
    }

    /**
     * Builds a fresh bindings object. Each binding's expression array is cloned and its non-null
     * entries are rewritten. A new binding is then made with the same tuple item and bind context,
     * with that array as its only row. Null in gives null out.
     */
    private static NamedSimpleExprBindings rewrite(NamedSimpleExprBindings bindings, TupleHandle from, TupleHandle to,
            Map<String, String> fieldNameMap) {
        if (bindings == null)
            return null;
        NamedSimpleExprBindings ret = new NamedSimpleExprBindings();
        for (NamedSimpleExprBinding b : bindings) {
            // Cloned so the rewritten entries do not overwrite the array that getExprs returned.
            TargetedSimpleExpr[] exprs = b.getExprs().clone();
            for (int i = 0; i < exprs.length; i++)
                if (exprs[i] != null)
                    exprs[i] = (TargetedSimpleExpr) exprs[i].rewrite(from, to, fieldNameMap);
            ret.add(new NamedSimpleExprBinding(b.getTupleItem(), b.getBindContext(), new TargetedSimpleExpr[][] { exprs }));
        }
        return ret;
    }

    @Override
    public StorageMethod getDataStorageMethod() {
        // The operator keeps no data of its own; the rows live in the table.
        return StorageMethod.HEAP;
    }

    @Override
    public OpGenerator createGenerator() {
        return new com.melnodor.sb.qt.gen.WriteQueryGen(this);
    }

    /**
     * REPLACE INTO table SELECT row FROM input (a forced insert), INSERT INTO table SELECT row FROM
     * input [ON DUPLICATE KEY UPDATE field = value, ...], with RETURNING outputs that read the
     * written row; other writes, outputs that read the input or the old row, and updates that read
     * an input field the insert does not write unchanged under its name, have no form.
     */
    @Override
    protected void printStreamSQLImpl(SQLRep rep, Operator operator) throws NoSQLRepException {
        // Rejected up front: undecided operations, UPDATE_NO_MATCH, and any write with at least
        // one fallback binding; an empty fallback set still passes, because only hasNext is
        // tested.
        if (op == null || op == WriteOperation.UPDATE_NO_MATCH || (fallback != null && fallback.iterator().hasNext()))
            throw new NoSQLRepException("This table write has no StreamSQL representation");
        String table = SQLRep.getTableName(qt);
        for (TargetedExpr e : getOutputExprs())
            if (e.getStringRep().matches("(?s).*\\b(input\\d*|old)\\b.*"))
                throw new NoSQLRepException("A table write whose output reads the input or the old row has no StreamSQL representation");
        // Only an insert-or-update with update bindings needs this check; the other operations
        // print no ON DUPLICATE KEY UPDATE clause.
        if (op == WriteOperation.UPDATE_INSERT && update != null) {
            // StreamSQL's update reads the row the insert writes, not the input
            TupleHandle input = operator.getInput(0).getTupleHandle();
            // Collects the input fields read by the non-key update values; key fields are skipped
            // here, just as they are left out of the printed SET list.
            Set<String> reads = new HashSet<String>();
            for (NamedSimpleExprBinding b : update)
                for (TargetedSimpleExpr e : b.getExprs())
                    if (!qt.getKeySchema().hasField(e.getNameString()))
                        addInputReads(e, input, reads);
            // Removes each field that the insert binds to the input field of the same name, e.g.
            // count bound to input.count; the update's read of count then gets that same value
            // from the inserted row.
            if (insert != null)
                for (NamedSimpleExprBinding b : insert)
                    for (TargetedSimpleExpr e : b.getExprs())
                        if (e != null && e.getNameString().equals(inputField(e, input)))
                            reads.remove(e.getNameString());
            // Example: update count = input.count + 1 with insert count = input.count leaves reads
            // empty and the statement prints; with insert count = 0, reads stays {count} and the
            // write is rejected.
            if (!reads.isEmpty())
                throw new NoSQLRepException("An insert-or-update whose update reads input fields " + reads
                        + " that the insert does not write unchanged has no StreamSQL representation");
        }
        // INSERT_FORCE prints REPLACE INTO; INSERT and UPDATE_INSERT print INSERT INTO.
        rep.print(op == WriteOperation.INSERT_FORCE ? "REPLACE INTO " : "INSERT INTO ").printTableName(qt).println();
        rep.print("SELECT ");
        Schema ts = qt.getSchema();
        // One SELECT item per table field in schema order, each taken from the insert binding of
        // that name; bound throws when a field has no binding, so every table field must be
        // written.
        for (int i = 0; i < ts.getFieldCount(); i++) {
            String name = ts.getField(i).getName();
            rep.print(i > 0 ? ", " : "").print(bound(insert, name), name, operator, null, null);
        }
        rep.println().print("FROM ").printStreamName(operator.getInput(0).getStream()).println();
        // Used for RETURNING: old, new and current all become the table name, that is, the row as
        // written.
        SQLRep.StringProcessor row = new SQLRep.WordSubstitutor(new String[] { "old", table, "new", table, "current", table });
        if (op == WriteOperation.UPDATE_INSERT && update != null) {
            // the update reads the input as _SB_intermediate, the row the insert writes, and leaves the key alone
            SQLRep.StringProcessor set = new SQLRep.WordSubstitutor(new String[] { "old", table, "input", "_SB_intermediate", "input1", "_SB_intermediate" });
            rep.print("ON DUPLICATE KEY UPDATE ");
            boolean first = true;
            for (NamedSimpleExprBinding b : update)
                for (TargetedSimpleExpr e : b.getExprs()) {
                    // Key fields are skipped even when bound, so the printed update never changes
                    // the row's key.
                    if (qt.getKeySchema().hasField(e.getNameString()))
                        continue;
                    // unwrapTargets strips the target wrappers, so only the value expression is
                    // printed after the field name.
                    rep.print(first ? "" : ", ").printIdentifier(e.getNameString()).print(" = ").print(unwrapTargets(e), null, set, null);
                    first = false;
                }
            rep.println();
        }
        if (!getOutputExprs().isEmpty())
            rep.print("RETURNING ").print(getOutputExprs(), operator, getOutputSchema(0), row, null).println();
        rep.printInto(operator);
    }

    /** The input field that e is under its targets (input.f, (input).f or a bare f), or null. */
    private static String inputField(AggregateExpr e, TupleHandle input) {
        // Targets are stripped first, so a wrapped field reference is still recognised.
        e = unwrapTargets(e);
        AggregateExpr u = e.getUnwrappedVersion();
        // A direct field reference counts only when it reads this very input handle; a reference
        // to any other handle gives null.
        if (u instanceof TupleFieldRef)
            return ((TupleFieldRef) u).getTupleHandle() == input ? ((TupleFieldRef) u).getFieldName() : null;
        String s = e.getStringRep();
        // Otherwise the printed text decides: "(input1).price" yields price, while "(input1).price
        // + 1" does not match the whole pattern and yields null.
        return s != null && s.matches("\\(input\\d*\\)\\.\\w+") ? s.substring(s.indexOf(").") + 2) : null;
    }

    /** The value under e's targets. */
    private static AggregateExpr unwrapTargets(AggregateExpr e) {
        // Descends while the node or its single child is a TargetedExpr; a node with two or more
        // children stops the walk.
        while (e.getChildCount() == 1 && (e instanceof TargetedExpr || e.getOnlyChild() instanceof TargetedExpr))
            e = e.getOnlyChild();
        return e;
    }

    /** Adds to fields the input fields that e reads. */
    private static void addInputReads(AggregateExpr e, TupleHandle input, Set<String> fields) {
        // The recursion stops at any node that is itself an input field, so that node's children
        // are not searched; every other node has each of its children searched in turn.
        String f = inputField(e, input);
        if (f != null)
            fields.add(f);
        else
            for (AggregateExpr c : e.getChildren())
                addInputReads(c, input, fields);
    }

    /**
     * Returns the first non-null expression bound under the field's name and ignores any later
     * duplicates; null bindings throw just like a missing field.
     */
    private static TargetedSimpleExpr bound(NamedSimpleExprBindings bindings, String name) throws NoSQLRepException {
        if (bindings != null)
            for (NamedSimpleExprBinding b : bindings)
                for (TargetedSimpleExpr e : b.getExprs())
                    if (e != null && name.equals(e.getNameString()))
                        return e;
        throw new NoSQLRepException("No value written to table field " + name);
    }
}
