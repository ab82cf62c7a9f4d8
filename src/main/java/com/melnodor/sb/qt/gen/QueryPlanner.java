/*
 * Chooses how a query over a table will be executed. plan() calls each factory in
 * QUERY_PLAN_FACTORIES in turn with the WHERE expression. The factories add candidate plans to one
 * shared accumulator: primary-key equality, secondary-key equality per index, IN-list lookups,
 * ascending and descending range bounds per btree index, an OR of sub-plans, and a full table
 * scan. The accumulator enforces the plan limit and, under UPDATE, drops plans that cannot update.
 * plan() then wraps each plan whose order misses the requested order in a SortPlan when the
 * requested fields can be sorted, and skips it when they cannot. It picks the best score, or, when
 * the predicate carries a query hint, the first plan whose text matches the hint. OrPlan calls
 * plan() again for each disjunct, and the chosen plan later yields its cursor through getCursorGen
 * and execute.
 */
package com.melnodor.sb.qt.gen;

import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.appgen.AppGenerator;
import com.melnodor.sb.convert.SQLRep;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.ExprUtil;
import com.melnodor.sb.expr.NamedSimpleExprBindings;
import com.melnodor.sb.expr.TargetedSimpleExpr;
import com.melnodor.sb.expr.TupleHandle;
import com.melnodor.sb.expr.TupleItem;
import com.melnodor.sb.expr.op.CRelExpr;
import com.melnodor.sb.functions.QueryHint;
import com.melnodor.sb.qt.gen.PredicateInspector.BoundSplit;
import com.melnodor.sb.qt.gen.PredicateInspector.ContainsSplit;
import com.melnodor.sb.qt.gen.PredicateInspector.EqSplit;
import com.melnodor.sb.qt.runtime.Direction;
import com.melnodor.sb.qt.runtime.OrderDefinition;
import com.melnodor.sb.qt.runtime.OrderDefinition.OrderElement;
import com.melnodor.sb.runtime.AppQueryTable;
import com.melnodor.sb.runtime.CompilerProperties;
import com.melnodor.sb.runtime.IndexType;
import com.melnodor.sb.runtime.MetaDataEntry;
import com.melnodor.sb.runtime.Operator;
import com.melnodor.sb.runtime.TableIndex;
import com.melnodor.sb.typecheck.QueryTypecheckInfo;
import com.melnodor.sb.typecheck.QueryTypecheckInfo.QueryScope;
import com.melnodor.sb.util.Msg;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class QueryPlanner {
    /**
     * Modes for plan(). UPDATE keeps only plans whose canUpdate() is true, checked both in the
     * accumulator and during selection. AUTOINDEX first adds an index computed from the predicate
     * to an AppQueryTable. SORT_IF_FREE keeps a plan with a mismatched order as it is instead of
     * wrapping it in a SortPlan. NONE applies none of these.
     */
    public enum Flag {
        NONE, UPDATE, AUTOINDEX, SORT_IF_FREE
    }

    /**
     * Thrown by plan() when no candidate survives selection; OrPlan turns it into
     * PlanFailedException so that only the OR candidate is dropped.
     */
    public static class NoQueryPlanException extends Exception {
        public NoQueryPlanException(String msg) {
            super(msg);
        }
    }

    /**
     * Signals that one candidate cannot be built for this predicate or index; IndexFactory and
     * plan() log it at debug level and go on, so one unsuitable index does not stop the others.
     */
    public static class PlanFailedException extends Exception {
        public PlanFailedException(String msg) {
            super(msg);
        }
    }

    /**
     * A factory may add zero, one or several plans. A PlanFailedException only skips this factory,
     * while a PlanLimitExceededException makes plan() stop calling any further factory.
     */
    public interface QPFactory {
        void create(PlannableTable qt, CExpr where, QueryPlanAccumulator planAccumulator, QueryScope queryScope) throws PlanFailedException, PlanLimitExceededException;
    }

    /**
     * Shared by every factory during one plan() call, so the plan limit counts plans across all
     * factories together.
     */
    private static class QueryPlanAccumulator {

        private List<QueryPlan> plans = new ArrayList<QueryPlan>();
        private final int planLimit;
        private final Flag flag;

        public QueryPlanAccumulator(int planLimit, Flag flag) {
            this.planLimit = planLimit;
            this.flag = flag;
        }

        /**
         * A plan that cannot update is dropped under UPDATE before the limit check, so it does not
         * use up the limit. A limit of zero or less means no limit. With a limit of 3, the fourth
         * add throws and that plan is not stored.
         */
        public void add(QueryPlan plan) throws PlanLimitExceededException {
            if (this.flag == Flag.UPDATE && !plan.canUpdate()) {
                return;
            }
            if ((this.planLimit > 0) && (this.plans.size() >= this.planLimit)) {
                throw new PlanLimitExceededException(Msg.format("Reached plan limit of {0}. Not adding anymore plans", this.planLimit));
            }
            this.plans.add(plan);
        }

        public List<QueryPlan> getPlans() {
            return this.plans;
        }

    }

    /**
     * A subclass of StreamBaseException, declared by factories; plan() catches it, logs the
     * message and keeps the plans gathered so far.
     */
    private static class PlanLimitExceededException extends StreamBaseException {

        private static final long serialVersionUID = 1065886768211201693L;

        public PlanLimitExceededException(String msg) {
            super(msg);
        }

        public PlanLimitExceededException(String msg, Throwable cause) {
            super(msg, cause);
        }

        public PlanLimitExceededException(Throwable cause) {
            super(cause);
        }

    }

    /**
     * Plans enter the accumulator in this order, which matters in three ways. When the limit is
     * reached, later factories, TableScan last, are never called. On equal scores, isBetter keeps
     * the earlier plan unless the later one alone meets the requested order. With a hint, the
     * first matching plan in this order wins.
     */
    private static QPFactory[] QUERY_PLAN_FACTORIES = new QPFactory[]{PrimaryEqualityPlan.FACTORY, SecondaryEqualityPlan.FACTORY,
            InKeyPlan.FACTORY, RangeBoundPlan.FACTORY, OrPlan.FACTORY, TableScan.FACTORY};

    /**
     * Keeps the WHERE expression the plan was built from. It is null for plans built from ready
     * bindings or a ready bound split, and printing then falls back to printArtificialWhere.
     */
    private static abstract class PredicateQueryPlan extends QueryPlan {
        private final CExpr where;
        protected PredicateQueryPlan(PlannableTable qt, CExpr where, QueryScope queryScope) {
            super(qt, queryScope);
            this.where = where;
        }
        public CExpr getPredicate() {
            return this.where;
        }
        /**
         * A present predicate is printed with the word "current" replaced by the table name and
         * with fields qualified against the table's visible schema. Because this method is final,
         * subclasses change only the null case, through printArtificialWhere.
         */
        @Override
        public final void printWhere(SQLRep rep, Operator op) {
            if (this.where != null) {
                String name = SQLRep.getTableName(this.qt);
                rep.print("WHERE ")
                    .print(this.where,
                           op,
                           null, new SQLRep.CompoundStringProcessor(
                                       new SQLRep.WordSubstitutor(new String[]{"current", name}),
                                       new QueryTypecheckInfo.FieldQualifier(qt.getVisibleSchema(), name))).println();
            } else {
                printArtificialWhere(rep, op);
            }
        }
        @Override
        protected TableIndex getIndex() {
            return null;
        }
        /**
         * OrPlan calls this on each of its parts, so each part it combines must be a
         * PredicateQueryPlan.
         */
        public abstract TableCursorGen getCursorGen(TableConsumerGen tc, CursorContext ctxt);

        /**
         * The default prints nothing, so a plan with no predicate and no override shows no WHERE
         * clause.
         */
        public void printArtificialWhere(SQLRep rep, Operator op) {
        }
    }

    /**
     * Looks rows up by equality on the key fields of one index, keeping the leftover conditions
     * for filtering.
     */
    private static abstract class KeyEqualityPlan extends PredicateQueryPlan {
        protected final NamedSimpleExprBindings keyExprs;
        protected final CExpr predicate;
        protected final TableIndex index;

        /**
         * Gathers the key field names in key order and asks PredicateInspector to split the
         * predicate into equalities on those fields and a remainder. Fields are bound against the
         * metadata tuple for metadata indexes and against the table otherwise. The equality values
         * become keyExprs, named after the key fields.
         */
        protected KeyEqualityPlan(PlannableTable qt, CExpr where, TableIndex index, QueryScope queryScope) throws PlanFailedException {
            super(qt, where, queryScope);
            this.index = index;
            Schema schema = index.getKeySchema();
            String[] fieldNames = new String[schema.getFieldCount()];
            for (int i = 0; i < fieldNames.length; i++) {
                fieldNames[i] = schema.getField(i).getName();
            }
            PredicateInspector ei = new PredicateInspector(where);
            EqSplit split = ei.splitEquality(index, getTupleHandleForIndex(qt, index), fieldNames);
            this.predicate = split.getRemainingPredicate();
            this.keyExprs = new NamedSimpleExprBindings(getTupleItemForIndex(qt, index), split.getNamedCExpr());
        }
        /**
         * When fewer values are bound than the key has fields, the index order is copied and its
         * first n elements are marked EQUAL. For example, a key (a,b,c) with a and b bound gives a
         * EQUAL, b EQUAL, then c as the index sorts it. Cloning leaves the index's own array
         * untouched. When every key field is bound, the order is EQUAL on the whole key schema,
         * tagged "metadata" for a metadata index.
         */
        public OrderDefinition getOrder() {
            int n = this.keyExprs.exprCount();
            if (n < this.index.getKeySchema().getFieldCount()) {
                OrderElement[] elts = this.index.getOrder().getElements().clone();
                for (int i = 0; i < n && i < elts.length; i++) {
                    elts[i] = new OrderElement(elts[i].getField(), Direction.EQUAL);
                }
                return new OrderDefinition(elts);
            }
            return new OrderDefinition(this.index.getKeySchema(), Direction.EQUAL, this.index.isMetaDataIndex() ? "metadata" : "");
        }

        /**
         * Builds the plan from ready bindings with no predicate, so printWhere prints the bindings
         * through printArtificialWhere.
         */
        protected KeyEqualityPlan(PlannableTable qt, NamedSimpleExprBindings bindings, TableIndex index, QueryScope queryScope) {
            super(qt, null, queryScope);
            this.predicate = null;
            this.keyExprs = bindings;
            this.index = index;
        }

        /**
         * Prints one "table.field == value" line per binding, with the first line starting "WHERE
         * " and the rest "   && ". For bindings a and b this gives WHERE t.a == x and then && t.b
         * == y. No bindings print nothing.
         */
        @Override
        public void printArtificialWhere(SQLRep rep, Operator op) {
            boolean first = true;
            for (TargetedSimpleExpr expr : this.keyExprs.getExprs()) {
                if (first) {
                    first = false;
                    rep.print("WHERE ");
                } else {
                    rep.print("   && ");
                }
                rep.printTableName(this.qt).print(".")
                        .printIdentifier(expr.getNameString());
                rep.print(" == ");
                rep.print(expr.getOnlyChild(), op, null, new QueryTypecheckInfo.FieldQualifier(op)).println();
            }
        }
        /**
         * Equality plans print no ORDER BY.
         */
        @Override
        public void printOrderBy(SQLRep rep, Operator op) {
        }
        @Override
        protected TableIndex getIndex() {
            return this.index;
        }
    }


    /**
     * Its factory tries only the table's primary index; SecondaryEqualityPlan also tries the
     * primary index, at a lower score.
     */
    public static class PrimaryEqualityPlan extends KeyEqualityPlan {

        public PrimaryEqualityPlan(PlannableTable qt, CExpr where, QueryScope queryScope) throws PlanFailedException {
            super(qt, where, qt.getPrimaryIndex(), queryScope);
        }

        public PrimaryEqualityPlan(PlannableTable qt, NamedSimpleExprBindings bindings, QueryScope queryScope) {
            super(qt, bindings, qt.getPrimaryIndex(), queryScope);
        }

        /**
         * Fixed at 100, above SecondaryEqualityPlan and InKeyPlan at 50 and TableScan at 0.
         * RangeBoundPlan starts at -1 and gains 10 per bounded side per key field, so it outranks
         * 100 only with at least 11 such sides.
         */
        @Override
        public long score() {
            return 100L;
        }
        public boolean canUpdate() {
            return true;
        }

        /**
         * The row populator fills a key row from keyExprs, and the equals cursor finds matches
         * through the index's number.
         */
        @Override
        public TableCursorGen getCursorGen(TableConsumerGen tc, CursorContext ctxt) {
            RowPopulator vp = tc.createRowPopulator(this.keyExprs);
            return new FactoriedEqualsCursorGen(tc, this.index.getNumber(), vp, getQueryScope());
        }
        @Override
        public String explain() {
            return MessageFormat.format("primary key equality on {0}",
                                        ExprUtil.getStringReps(this.keyExprs.getExprs()));
        }

        public NamedSimpleExprBindings getKeyExprs() {
            return this.keyExprs;
        }

        /** The rest of the condition, which the row found must also meet; null when there is none. */
        public CExpr getRemainingPredicate() {
            return this.predicate;
        }

        /**
         * Reports EQUAL over every visible field instead of the key-prefix order computed in
         * KeyEqualityPlan.
         */
        @Override
        public OrderDefinition getOrder() {
            return new OrderDefinition(this.qt.getVisibleSchema(), Direction.EQUAL, "");
        }

        /**
         * Unlike the other plans, this one returns the table's primary-key updater, passing the
         * remaining predicate, rather than an ObjectQueryCursor.
         */
        @Override
        public QueryCursor execute(TableConsumerGen tc, CursorContext cursorCtxt) {
            RowPopulator vp = tc.createRowPopulator(this.keyExprs);
            return tc.getPrimaryKeyUpdater(cursorCtxt, vp, this.predicate);
        }
        /**
         * A PlanFailedException from the constructor reaches plan(), which logs it and moves to
         * the next factory.
         */
        private static final QPFactory FACTORY =
            new QPFactory() {
            public void create(PlannableTable qt, CExpr where, QueryPlanAccumulator planAccumulator, QueryScope queryScope) throws PlanFailedException, PlanLimitExceededException {
                planAccumulator.add(new PrimaryEqualityPlan(qt, where, queryScope));
            }
        };
    }




    /**
     * Runs createImpl for each index from getIndexes and then for the primary index. A
     * PlanFailedException is caught per index so that the other indexes are still tried, while a
     * PlanLimitExceededException passes up to plan().
     */
    private static abstract class IndexFactory
        implements QPFactory {
        public void create(PlannableTable qt, CExpr where, QueryPlanAccumulator planAccumulator, QueryScope queryScope) throws PlanLimitExceededException {
            for (TableIndex index : qt.getIndexes()) {
                createSafe(qt, where, index, planAccumulator, queryScope);
            }
            // consider the primary index as well
            createSafe(qt, where, qt.getPrimaryIndex(), planAccumulator, queryScope);
        }
        /**
         * Wraps one createImpl call so that a failure is logged with its index and swallowed.
         */
        protected void createSafe(PlannableTable qt, CExpr where, TableIndex index, QueryPlanAccumulator planAccumulator, QueryScope queryScope) throws PlanLimitExceededException {
            try {
                createImpl(qt, where, index, planAccumulator, queryScope);
            } catch (PlanFailedException e) {
                Msg.debug2("key plan failed for index {0} due to {1}", index, e);
            }
        }
        protected abstract void createImpl(PlannableTable qt, CExpr where, TableIndex index, QueryPlanAccumulator planAccumulator, QueryScope queryScope) throws PlanFailedException, PlanLimitExceededException;
    }

    /**
     * Also built for the primary index, because IndexFactory includes it; that copy scores 50 and
     * so loses to PrimaryEqualityPlan.
     */
    public static class SecondaryEqualityPlan extends KeyEqualityPlan {

        public SecondaryEqualityPlan(PlannableTable qt, CExpr where, TableIndex index, QueryScope queryScope) throws PlanFailedException {
            super(qt, where, index, queryScope);
        }

        public SecondaryEqualityPlan(PlannableTable qt, NamedSimpleExprBindings bindings, TableIndex index, QueryScope queryScope) {
            super(qt, bindings, index, queryScope);
        }

        @Override
        public String explain() {
            return MessageFormat.format("secondary key equality on {0}", this.index.getKeySchema());
        }
        @Override
        protected String getAttributes() {
            return " index=" + this.index;
        }
        /**
         * Ties with InKeyPlan; its factory runs first, so it wins ties unless only the InKeyPlan
         * meets the requested order.
         */
        @Override
        public long score() {
            return 50L;
        }

        /**
         * The index cursor supplies candidate rows, and the ObjectQueryCursor keeps those that
         * also meet the remaining predicate.
         */
        @Override
        public QueryCursor execute(TableConsumerGen tc, CursorContext cursorCtxt) {
            TableCursorGen tcg = getCursorGen(tc, cursorCtxt);
            return new ObjectQueryCursor(tc, cursorCtxt, tcg, this.predicate);
        }

        /**
         * Adds one plan per index where the equality split succeeds.
         */
        private static final IndexFactory FACTORY =
            new IndexFactory() {
            protected void createImpl(PlannableTable qt, CExpr where, TableIndex index, QueryPlanAccumulator planAccumulator, QueryScope queryScope) throws PlanFailedException, PlanLimitExceededException {
                planAccumulator.add(new SecondaryEqualityPlan(qt, where, index, queryScope));
            }
        };
        /**
         * With every key field bound, an equals cursor is used. With only a prefix bound, the same
         * populator and prefix length n serve as both the lower and the upper bound of an
         * ascending range. For example, a key (a,b) with only a bound gives a prefix length of 1
         * at both ends.
         */
        @Override
        public TableCursorGen getCursorGen(TableConsumerGen tc, CursorContext ctxt) {
            RowPopulator vp = tc.createRowPopulator(this.keyExprs);
            int n = this.keyExprs.exprCount();
            if (n < this.index.getKeySchema().getFieldCount()) {
                // a prefix of a btree's key: the rows whose first n key fields equal it
                return new FactoriedRangeCursorGen(tc, this.index.getNumber(), vp, n, vp, n, Direction.ASCENDING, getQueryScope());
            }
            return new FactoriedEqualsCursorGen(tc, this.index.getNumber(), vp, getQueryScope());
        }
    }

    /**
     * Answers a disjunction by planning each disjunct separately and merging their cursors.
     */
    private static class OrPlan extends PredicateQueryPlan {
        private final List<QueryPlan> parts = new ArrayList<QueryPlan>();

        /**
         * Converts the predicate to disjunctive normal form, capped by PLAN_LIMIT, and turns a
         * StreamBaseException into PlanFailedException. Fewer than two terms fail, since a single
         * term is already covered by the other factories. Each term is planned by a recursive
         * plan() call with no order and Flag.NONE. A term whose best plan is a TableScan fails the
         * whole OR, because a scan would read every row anyway.
         */
        protected OrPlan(PlannableTable qt, CExpr where, QueryScope queryScope) throws PlanFailedException {
            super(qt, where, queryScope);
            try {
                List<AggregateExpr> subExprs;
                try {
                    subExprs =
                        PredicateInspector.disjunctiveNormalForm(where,
                                                                 EnumSet.noneOf(PredicateInspector.DNFOptions.class),
                                                                 CompilerProperties.getInstance().SBD.PLAN_LIMIT);
                } catch (StreamBaseException e) {
                    throw new PlanFailedException(e.getMessage());
                }

                if (subExprs.size() < 2) {
                    throw new PlanFailedException("Not enough terms for an OR plan to make sense");
                } else {
                    for (AggregateExpr ex : subExprs) {
                        QueryPlan subPlan = QueryPlanner.plan(qt, (CExpr)ex, OrderDefinition.NONE, Flag.NONE, queryScope);
                        if (subPlan instanceof TableScan) {
                            throw new PlanFailedException("A single table scan makes optimizing the OR query impossible");
                        } else {
                            this.parts.add(subPlan);
                        }
                    }
                }
            } catch (NoQueryPlanException ex) {
                throw new PlanFailedException(ex.getMessage());
            }
        }

        @Override
        public OrderDefinition getOrder() {
            return OrderDefinition.NONE;
        }
        /**
         * The lowest part score minus one, so the OR ranks just below its weakest part; parts
         * scoring 100 and 50 give 49. The assertion holds because the constructor never finishes
         * with fewer than two parts.
         */
        @Override
        public long score() {
            Long minScore = null;
            for (QueryPlan part : this.parts) {
                if (minScore == null || (part.score() < minScore)) {
                    minScore = Long.valueOf(part.score());
                }
            }
            assert minScore != null;
            return minScore.longValue() - 1L;
        }

        @Override
        public void printOrderBy(SQLRep rep, Operator op) {
        }

        /**
         * The merged cursor yields rows matching any disjunct, and each row is then checked
         * against the full original WHERE expression.
         */
        @Override
        public QueryCursor execute(TableConsumerGen tc, CursorContext cursorCtxt) {
            TableCursorGen tcg = getCursorGen(tc, cursorCtxt);
            return new ObjectQueryCursor(tc, cursorCtxt, tcg, getPredicate());
        }
        /**
         * Groups the part cursors by uniqueString() and counts repeats. Two disjuncts that produce
         * the same cursor string give one wrapper with a count of 2. OrCursorGen receives that map
         * together with the total number of parts. A part that is not a PredicateQueryPlan raises
         * a RuntimeException.
         */
        @Override
        public TableCursorGen getCursorGen(TableConsumerGen tc, CursorContext cursorCtxt) {
            Map<String, OrCursorGen.CursorGenWrapper> stats = new HashMap<String, OrCursorGen.CursorGenWrapper>();
            for (QueryPlan plan : this.parts) {
                if (!(plan instanceof PredicateQueryPlan)) {
                    throw new RuntimeException("All OR queries must be using PredicateQueryPlan");
                }
                PredicateQueryPlan pqp = (PredicateQueryPlan)plan;
                TableCursorGen cursor = pqp.getCursorGen(tc, cursorCtxt);
                OrCursorGen.CursorGenWrapper wrapper = stats.get(cursor.uniqueString());
                if (wrapper == null) {
                    stats.put(cursor.uniqueString(), new OrCursorGen.CursorGenWrapper(cursor, 1));
                } else {
                    wrapper.incrCount(1);
                }
            }
            return new OrCursorGen(tc, stats, this.parts.size());
        }
        /**
         * Lists each part's own explanation, for example "OR (primary key equality on ..., IN on
         * ...)".
         */
        @Override
        public String explain() {
            StringBuilder ret = new StringBuilder("OR (");
            boolean first = true;
            for (QueryPlan part : this.parts) {
                if (!first) {
                    ret.append(", ");
                }
                first = false;
                ret.append(part.explain());
            }
            ret.append(")");
            return ret.toString();
        }
        @Override
        protected TableIndex getIndex() {
            return null;
        }
        /**
         * Overrides create so that createImpl runs once rather than once per index. The primary
         * index is passed only to fill the parameter; createImpl does not use it.
         */
        public static final IndexFactory FACTORY =
            new IndexFactory() {
            protected void createImpl(PlannableTable qt, CExpr where, TableIndex index, QueryPlanAccumulator planAccumulator, QueryScope queryScope) throws PlanFailedException, PlanLimitExceededException {
                planAccumulator.add(new OrPlan(qt, where, queryScope));
            }
            @Override
            public void create(PlannableTable qt, CExpr where, QueryPlanAccumulator planAccumulator, QueryScope queryScope) throws PlanLimitExceededException {
                createSafe(qt, where, qt.getPrimaryIndex(), planAccumulator, queryScope);
            }
        };
    }

    /*
     * Handles keyfields IN (list)
     */
    public static class InKeyPlan extends PredicateQueryPlan {
        private TableIndex index;  // Can be either secondary or primary
        protected final CExpr inList;  // NOT optional.
        /**
         * The conditions left over after the IN-list is taken out; each row from the IN cursor is
         * filtered by them.
         */
        private final CExpr predicate;

        /**
         * Key field names are collected in key order, and splitContains looks for an IN-list test
         * on them. When none matches, the constructor fails, so this index yields no InKeyPlan.
         */
        protected InKeyPlan(PlannableTable qt, CExpr where, TableIndex index, QueryScope queryScope) throws PlanFailedException {
            super(qt, where, queryScope);
            this.index = index;
            Schema schema = index.getKeySchema();
            String[] fieldNames = new String[schema.getFieldCount()];
            for (int i = 0; i < fieldNames.length; i++) {
                fieldNames[i] = schema.getField(i).getName();
            }
            PredicateInspector ei = new PredicateInspector(where);
            ContainsSplit split = ei.splitContains(index, getTupleHandleForIndex(qt, index), fieldNames);
            if (split.getInList() == null) {
                throw new PlanFailedException("Did not find a contains expression that matched for the InKeyPlan");
            } else {
                this.predicate = split.getPredicate();
                this.inList = split.getInList();
            }
        }

        @Override
        public String explain() {
            return MessageFormat.format("IN on {0}",
                                        this.index.getKeySchema());
        }
        @Override
        protected String getAttributes() {
            return " index=" + this.index;
        }
        @Override
        protected TableIndex getIndex() {
            return this.index;
        }
        /**
         * Same score as SecondaryEqualityPlan, whose factory runs earlier, so on a tie the earlier
         * plan is kept unless only this one meets the requested order.
         */
        @Override
        public long score() {
            return 50L;
        }
        @Override
        public QueryCursor execute(TableConsumerGen tc, CursorContext cursorCtxt) {
            TableCursorGen tcg = getCursorGen(tc, cursorCtxt);
            return new ObjectQueryCursor(tc, cursorCtxt, tcg, this.predicate);
        }
        public static final IndexFactory FACTORY =
            new IndexFactory() {
            protected void createImpl(PlannableTable qt, CExpr where, TableIndex index, QueryPlanAccumulator planAccumulator, QueryScope queryScope) throws PlanFailedException, PlanLimitExceededException {
                planAccumulator.add(new InKeyPlan(qt, where, index, queryScope));
            }
        };
        @Override
        public OrderDefinition getOrder() {
            return OrderDefinition.NONE;
        }

        @Override
        public void printOrderBy(SQLRep rep, Operator op) {
        }
        /**
         * The cursor generator receives the index object, its number and the IN-list expression.
         */
        @Override
        public TableCursorGen getCursorGen(TableConsumerGen tc, CursorContext ctxt) {
            return new FactoriedInCursorGen(tc,
                                            this.index,
                                            this.index.getNumber(), this.inList, getQueryScope());
        }
    }


    /**
     * Metadata indexes bind their key fields against the table's metadata tuple item, fetched with
     * the same argument 2 that plan() passes to getApplicableMetaData. Other indexes bind against
     * the table itself.
     */
    private static TupleItem getTupleItemForIndex(PlannableTable qt, TableIndex index) {
        assert qt != null;
        if (index.isMetaDataIndex()) {
            return qt.getMetaDataTupleItem(2);
        } else {
            return qt;
        }
    }

    private static TupleHandle getTupleHandleForIndex(PlannableTable qt, TableIndex index) {
        return getTupleItemForIndex(qt, index).getTupleHandle();
    }

    /**
     * Scans a btree index between per-key-field lower and upper bounds, in ascending or descending
     * direction.
     */
    public static class RangeBoundPlan extends PredicateQueryPlan {
        private final TableIndex index;
        private final RangeBoundSpec[] lowerSpec;
        private final RangeBoundSpec[] upperSpec;
        private final CExpr predicate;
        /**
         * Computed once in the constructor from how many leading key fields have usable bounds.
         */
        private final int score;
        private final Direction direction;
        private final OrderDefinition order;

        /**
         * Key field names are gathered in key order, and PredicateInspector splits the predicate
         * into lower bounds, upper bounds and a remainder.
         */
        private static BoundSplit makeBoundSplit(PlannableTable qt, CExpr where, TableIndex index) throws PlanFailedException {
            Schema schema = index.getKeySchema();
            String[] fieldNames = new String[schema.getFieldCount()];
            for (int i = 0; i < fieldNames.length; i++) {
                fieldNames[i] = schema.getField(i).getName();
            }
            PredicateInspector ei = new PredicateInspector(where);
            return ei.splitBounds(index, getTupleHandleForIndex(qt, index), fieldNames);
        }
        public RangeBoundPlan(PlannableTable qt, TableIndex index, Direction direction, CExpr where, QueryScope queryScope)
            throws PlanFailedException {
            this(qt, index, direction, where, makeBoundSplit(qt, where, index), queryScope);
        }
        /**
         * Built from a ready split with no predicate, so printWhere prints the bounds through
         * printArtificialWhere.
         */
        public RangeBoundPlan(PlannableTable qt, TableIndex index, Direction direction, BoundSplit split, QueryScope queryScope)
            throws PlanFailedException {
            this(qt, index, direction, null, split, queryScope);
        }
        /**
         * Only BTREE indexes pass; any other index type makes this candidate fail.
         */
        private RangeBoundPlan(PlannableTable qt, TableIndex index, Direction direction, CExpr where, BoundSplit split, QueryScope queryScope)
            throws PlanFailedException {
            super(qt, where, queryScope);
            if (index.getType() != IndexType.BTREE) {
                throw new PlanFailedException("Can only do RangeBound plans on btree indexes.");
            }
            this.index = index;
            this.direction = direction;

            OrderElement[] orderElts = index.getOrder().getElements();
            // Starting at -1 means a plan with no usable bound on any field scores below
            // TableScan's 0, and explain() then warns that it is likely slow.
            int score = -1;
            boolean lowerScan = false;

            boolean upperScan = false;

            this.lowerSpec = split.getLowerBound();
            this.upperSpec = split.getUpperBound();
            assert this.lowerSpec.length == this.upperSpec.length;

            // Walks the key fields in order. Once a field has no lower bound, lowerScan stops
            // lower-side scoring for all later fields, and upperScan does the same for the upper
            // side. The loop ends when both have stopped. Each counted side adds 10: bounds on
            // both sides of a, and none on b, give -1 + 20 = 19.
            for (int i = 0; i < this.lowerSpec.length; i++) {
                if (!lowerScan && (this.lowerSpec[i].getBound() != null)) {
                    // Lower bound exists
                    score += 10;

                    // A lower EQ or EQ_NOT_NULL marks that order element as EQUAL or
                    // EQUAL_NOT_NULL, so the plan's order reflects the pinned field. Any other op
                    // except BEGIN needs a lexically comparable field type, or the plan fails.
                    if (this.lowerSpec[i].getOp() == RangeBoundOp.EQ && (i < orderElts.length)) {
                        String field = this.lowerSpec[i].getField();
                        assert orderElts[i].getField().equals(field) : "order elt " + orderElts[i].getField() + " field " + field;
                        orderElts[i] = new OrderElement(field, Direction.EQUAL);
                    } else if (this.lowerSpec[i].getOp() == RangeBoundOp.EQ_NOT_NULL && (i < orderElts.length)) {
                        String field = this.lowerSpec[i].getField();
                        assert orderElts[i].getField().equals(field) : "order elt " + orderElts[i].getField() + " field " + field;
                        orderElts[i] = new OrderElement(field, Direction.EQUAL_NOT_NULL);
                    } else if (this.lowerSpec[i].getOp() != RangeBoundOp.BEGIN && (i < orderElts.length)) {
                        DataType typ = index.getKeySchema().getField(i).getDataType();
                        if (!typ.isLexicallyComparable()) {
                            throw new PlanFailedException(Msg.format("Cannot execute a range bound plan on a {0} field",
                                                                            typ.getName()));
                        }
                    }
                } else {
                    lowerScan = true;
                }
                // The upper side also counts when its op is NONE, even with no bound. The
                // lexical-type check is skipped for NONE and END.
                if (!upperScan && ((this.upperSpec[i].getBound() != null) || (this.upperSpec[i].getOp() == RangeBoundOp.NONE))) {
                    DataType typ = index.getKeySchema().getField(i).getDataType();
                    if (this.upperSpec[i].getOp() != RangeBoundOp.NONE &&
                        this.upperSpec[i].getOp() != RangeBoundOp.END &&
                        !typ.isLexicallyComparable()) {
                        throw new PlanFailedException(Msg.format("Cannot execute a range bound plan on a {0} field",
                                                                        typ.getName()));
                    }
                    score += 10;
                } else {
                    upperScan = true;
                }
                if (upperScan && lowerScan) {
                    break;
                }
            }
            this.score = score;
            this.predicate = split.getPredicate();

            // Built from the adjusted order elements and reversed for a descending scan, so plan()
            // compares the order the rows will actually arrive in.
            OrderDefinition order = new OrderDefinition(orderElts);
            if (direction == Direction.DESCENDING) {
                order = order.reverse();
            }
            this.order = order;
            Msg.debug2("Constructed plan {0} with lower={1} and upper={2}", this, Arrays.asList(this.lowerSpec), Arrays.asList(this.upperSpec));
        }

        private Direction getDirection() {
            return this.direction;
        }
        @Override
        public OrderDefinition getOrder() {
            return this.order;
        }

        @Override
        public long score() {
            return this.score;
        }

        @Override
        protected String getAttributes() {
            return " index=" + this.index;
        }

        @Override
        protected TableIndex getIndex() {
            return this.index;
        }

        /**
         * The extra predicates of both range ends and the remaining predicate are each rewritten
         * to identity versions and ANDed together. The ObjectQueryCursor filters the index rows by
         * that combined test.
         */
        @Override
        public QueryCursor execute(TableConsumerGen tc, CursorContext cursorCtxt) {
            RangeBound lower = new RangeBound(this.qt, this.index, this.lowerSpec);
            RangeBound upper = new RangeBound(this.qt, this.index, this.upperSpec);
            CExpr totalPredicate = PredicateInspector.andTogether(Arrays.asList(new CExpr[]{(CExpr)rewriteRelExprsToIdentity(lower.getExtraPredicate()),
                                                                                            (CExpr)rewriteRelExprsToIdentity(upper.getExtraPredicate()),
                                                                                            (CExpr)rewriteRelExprsToIdentity(this.predicate)}));

            TableCursorGen tcg = getCursorGen(tc, cursorCtxt);
            return new ObjectQueryCursor(tc, cursorCtxt, tcg, totalPredicate);
        }

        /**
         * Walks the expression tree, replacing each CRelExpr with its createIdentityVersion() and
         * rewriting children recursively. A null input, or a null identity version, returns null.
         * When any child comes back as a different object, the expr is copied with the new
         * children. An ExprException is rethrown unchecked.
         */
        private AggregateExpr rewriteRelExprsToIdentity(AggregateExpr expr) {
            final AggregateExpr ret;
            try {
                if (expr instanceof CRelExpr) {
                    CRelExpr relExpr = (CRelExpr) expr;
                    ret = relExpr.createIdentityVersion();
                } else {
                    ret = expr;
                }

                if (ret == null) {
                    return ret;
                }

                boolean changed = false;
                List<AggregateExpr> children = new ArrayList<AggregateExpr>(expr.getChildCount());
                for (int i = 0; i < expr.getChildCount(); i++) {
                    AggregateExpr child = expr.getChild(i);
                    AggregateExpr rewrite = rewriteRelExprsToIdentity(child);
                    children.add(rewrite);
                    changed |= (child != rewrite);
                }
                return changed ? expr.copyWithDifferentChildren(children) : ret;
            } catch (ExprException e) {
                throw new RuntimeException(e);
            }
        }

        /**
         * The text says "primary" only when the index is the very same object as the table's
         * primary index.
         */
        @Override
        public String explain() {
            StringBuffer buf = new StringBuffer();
            buf.append(MessageFormat.format("{0} key range bound on {1}",
                                            ((this.index == this.qt.getPrimaryIndex()) ? "primary" : "secondary"),
                                            this.index));

            if (score() < 0L) {
                buf.append(", which is likely to be slow; an order specification on this query may be preventing StreamBase from optimizing the query using the predicate.");
            }
            return buf.toString();
        }


        /**
         * For each key field the lower spec is printed before the upper one. A spec whose op has
         * no SQL form prints nothing and leaves "WHERE " for the next printed line.
         */
        @Override
        public void printArtificialWhere(SQLRep rep, Operator op) {
            boolean first = true;
            for (int i = 0; i < this.lowerSpec.length; i++) {
                RangeBoundSpec l = this.lowerSpec[i];
                if (l != null) {
                    if (printSpec(rep, op, this.index.getKeySchema().getField(i).getName(), l, first)) {
                        first = false;
                    }
                }
                RangeBoundSpec r = this.upperSpec[i];
                if (r != null) {
                    if (printSpec(rep, op, this.index.getKeySchema().getField(i).getName(), r, first)) {
                        first = false;
                    }
                }
            }
        }
        @Override
        public void printOrderBy(SQLRep rep, Operator op) {
            printOrderByForIndex(rep, op, this.index, getDirection());
        }
        /**
         * Returns whether a line was printed, so the caller knows when to switch from "WHERE " to
         * "   && ".
         */
        private boolean printSpec(SQLRep rep, Operator op, String field, RangeBoundSpec spec, boolean first) {
            String sql = spec.getOp().getSQLOp();
            if (sql == null) {
                return false;
            }
            rep.print(first ? "WHERE " : "   && ")
                    .printTableName(this.qt).print(".").printIdentifier(field)
                    .print(" ").print(sql).print(" ").print(spec.getBound(), op, null, new QueryTypecheckInfo.FieldQualifier(op)).println();
            return true;
        }

        /**
         * Adds two plans per eligible index, ascending and descending, and both count toward the
         * plan limit. A failed ascending build skips the descending one too.
         */
        public static final IndexFactory FACTORY =
            new IndexFactory() {
            @Override
            protected void createImpl(PlannableTable qt, CExpr where, TableIndex index, QueryPlanAccumulator planAccumulator, QueryScope queryScope) throws PlanFailedException, PlanLimitExceededException {
                planAccumulator.add(new RangeBoundPlan(qt, index, Direction.ASCENDING, where, queryScope));
                planAccumulator.add(new RangeBoundPlan(qt, index, Direction.DESCENDING, where, queryScope));
            }
        };
        /**
         * Each RangeBound turns its specs into a row populator and a prefix length for its end of
         * the scan.
         */
        @Override
        public TableCursorGen getCursorGen(TableConsumerGen tc, CursorContext ctxt) {
            RangeBound lower = new RangeBound(this.qt, this.index, this.lowerSpec);
            RangeBound upper = new RangeBound(this.qt, this.index, this.upperSpec);
            return new FactoriedRangeCursorGen(tc,
                                                this.index.getNumber(),
                                         lower.getRowPopulator(tc),
                                         lower.getPrefixLength(),
                                         upper.getRowPopulator(tc),
                                         upper.getPrefixLength(),
                                         this.direction,
                                         getQueryScope());
        }
    }

    /**
     * Reads every row and filters it with the whole predicate; it is the last factory in
     * QUERY_PLAN_FACTORIES.
     */
    public static class TableScan
        extends PredicateQueryPlan {

        /**
         * Used only by getOrder to pick an entry from getIndexes; the factory passes 0, and the
         * cursor always uses index number 0.
         */
        private final int index;

        public TableScan(PlannableTable qt, int index, CExpr where, QueryScope queryScope) {
            super(qt, where, queryScope);
            this.index = index;
        }
        @Override
        public String explain() {
            return "table scan";
        }
        @Override
        protected TableIndex getIndex() {
            return null;
        }
        /**
         * Zero ranks a scan below every index plan except a RangeBoundPlan with no usable bounds.
         */
        @Override
        public long score() {
            return 0L;
        }

        /**
         * Reports the order of entry `index` of getIndexes, which is the first entry as built by
         * the factory.
         */
        @Override
        public OrderDefinition getOrder() {
            return this.qt.getIndexes().get(this.index).getOrder();
        }

        @Override
        public QueryCursor execute(TableConsumerGen tc, CursorContext cursorCtxt) {
            return new ObjectQueryCursor(tc, cursorCtxt, getCursorGen(tc, cursorCtxt), getPredicate());
        }
        @Override
        public void printOrderBy(SQLRep rep, Operator op) {
        }

        public static final QPFactory FACTORY =
            new QPFactory() {
            public void create(PlannableTable qt, CExpr where, QueryPlanAccumulator planAccumulator, QueryScope queryScope) throws PlanLimitExceededException {
                planAccumulator.add(new TableScan(qt, 0, where, queryScope));
            }
        };
        /**
         * The cursor walks all rows of index 0 with no direction, and execute filters them with
         * the full predicate.
         */
        @Override
        public TableCursorGen getCursorGen(TableConsumerGen tc, CursorContext ctxt) {
            return new FactoriedAllRowsCursorGen(tc, 0, Direction.NONE, getQueryScope());
        }
    }

    /**
     * A null predicate becomes the literal true, so every factory receives an expression and a
     * scan keeps every row.
     */
    public static QueryPlan plan(PlannableTable qt, CExpr wherePart, OrderDefinition order, Flag flag, QueryScope queryScope) throws NoQueryPlanException {
        if (wherePart == null) {
            wherePart = CValue.literal(true);
        }
        // The index is added before the factories run, and only an AppQueryTable accepts it.
        if (flag == Flag.AUTOINDEX) {
            if (!(qt instanceof AppQueryTable)) {
                throw new IllegalArgumentException("AUTOINDEX only supported with AppQueryTable");
            }
            addOptimalIndex((AppQueryTable)qt, wherePart, order);
        }
        int planLimit = CompilerProperties.getInstance().SBD.PLAN_LIMIT;
        QueryPlanAccumulator planAccumulator = new QueryPlanAccumulator(planLimit, flag);
        // A PlanFailedException skips only the failing factory. A PlanLimitExceededException ends
        // the loop, and the plans already gathered are kept.
        for (int i = 0; i < QUERY_PLAN_FACTORIES.length; i++) {
            QPFactory f = QUERY_PLAN_FACTORIES[i];
            try {
                f.create(qt, wherePart, planAccumulator, queryScope);
            } catch (PlanFailedException e) {
                Msg.debug2("Plan factory {0} failed with {1}", f, e);
            } catch (PlanLimitExceededException e) {
                Msg.debug(e.getMessage());
                break;
            }
        }
        List<QueryPlan> allPlans = planAccumulator.getPlans();
        Msg.debug("Got {0} plans", allPlans.size());
        Msg.debug2("Got plans {0}", allPlans);
        // Searched once for the whole predicate; a non-null result changes selection from scoring
        // to regex matching.
        Pattern hint = getHint(wherePart);
        QueryPlan bestPlan = null;
        QUERYNEXT: for (QueryPlan qp : allPlans) {
            OrderDefinition rewrittenOrder = order;
            // The index may map the requested order into its own terms. When it cannot, the
            // original order is used.
            if (qp.getIndex() != null) {
                try {
                    rewrittenOrder = qp.getIndex().transformOrder(order);
                } catch (ExprException e) {
                    // Ignore, use original order
                }
            }
            // Unless the flag is SORT_IF_FREE, the plan is kept only if sorting is possible, and
            // it is then wrapped in a SortPlan with the rewritten order. A plain field must be in
            // the hidden schema. A metadata field needs an applicable metadata entry with that
            // alias whose source is TABLE.
            if (!rewrittenOrder.isCompatible(qp.getOrder())) {
                if (flag != Flag.SORT_IF_FREE) {
                    boolean canSort = true;
                    for (OrderElement oe : rewrittenOrder.getElements()) {
                        if (!oe.isMetadata() && (!qt.getHiddenSchema().hasField(oe.getField()))) {
                            canSort = false;
                        } else if (oe.isMetadata()) {
                            canSort = false;
                            for (MetaDataEntry ent : qt.getApplicableMetaData(2)) {
                                if (oe.getField().equals(ent.getAlias()) && (ent.getSource() == QueryMetaData.Source.TABLE)) {
                                    canSort = true;
                                }
                            }
                        }
                    }

                    if (!canSort)
                      continue QUERYNEXT;
                    qp = new SortPlan(qp, rewrittenOrder, queryScope);
                }
            }
            // Checked again here because a SortPlan wrapper is a new plan that did not pass
            // through the accumulator's filter.
            if (flag == Flag.UPDATE && !qp.canUpdate()) {
                Msg.debug2("Dropping plan {0} because it is not updatable", qp);
            } else {
                // With no hint, isBetter decides. With a hint, the first plan whose toString()
                // contains a regex match is taken and the search stops. When no plan matches,
                // bestPlan stays null and NoQueryPlanException is thrown.
                if (hint == null) {
                    if (bestPlan == null) {
                        bestPlan = qp;
                    } else if (isBetter(bestPlan, qp, order)) {
                        bestPlan = qp;
                    }
                } else if (hint.matcher(qp.toString()).find()) {
                    bestPlan = qp;
                    break;
                }
            }
        }
        if (bestPlan == null) {
            throw new NoQueryPlanException("Unable to execute the specified query with the specified order restriction");
        } else {
            String msg = Msg.format("Table={0} Predicate=\"{1}\" Plan={2} ",
                                           qt.getFullyQualifiedPath(),
                                           wherePart,
                                           bestPlan);
            // The chosen plan is logged at notice level when INFO_QUERY_PLANS is set, and at debug
            // level otherwise.
            if (CompilerProperties.getInstance().SBD.INFO_QUERY_PLANS) {
                Msg.notice(msg);
            } else {
                Msg.debug(msg);
            }
            return bestPlan;
        }
    }

    /**
     * A strictly higher score wins. On equal scores, the new plan wins only when it meets the
     * requested order and the current best does not: two plans at 50, where only the new one is
     * compatible, pick the new one. The test uses the original order, not the index-rewritten one.
     */
    private static boolean isBetter(QueryPlan bestPlan, QueryPlan newPlan, OrderDefinition order) {
        long bestScore = bestPlan.score();
        long newScore = newPlan.score();
        if (newScore > bestScore) {
            return true;
        }
        else if (newScore == bestScore) {
            if (order.isCompatible(newPlan.getOrder()) && !order.isCompatible(bestPlan.getOrder())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The assertions require no requested order and no GEN_KEY property on the table. The index
     * chosen by PredicateInspector, given the current index count, is added through
     * updateIndexList, and any StreamBaseException is rethrown unchecked.
     */
    private static void addOptimalIndex(AppQueryTable qt, CExpr where, OrderDefinition order) {
        assert (order == OrderDefinition.NONE);
        assert (qt.getProperty(AppGenerator.GEN_KEY) == null);
        PredicateInspector pi = new PredicateInspector(where);
        TableIndex ind = pi.calculateBestIndex(qt, qt.getIndexCount());

        try {
            qt.updateIndexList(ind);
        } catch (StreamBaseException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Searches the tree depth-first and returns the first QueryHint found, compiling its regex
     * with Pattern.compile, which throws PatternSyntaxException for an invalid pattern. Returns
     * null when the tree holds no hint.
     */
    private static Pattern getHint(AggregateExpr where) {
        if (where instanceof QueryHint) {
            String hint = ((QueryHint)where).getRegex();
            return Pattern.compile(hint);
        }

        for (int i = 0; i < where.getChildCount(); i++) {
            Pattern p = getHint(where.getChild(i));
            if (p != null) {
                return p;
            }
        }

        return null;
    }
}
