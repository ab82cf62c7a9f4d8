package com.melnodor.sb.qt.gen;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CListExpr;
import com.melnodor.sb.expr.CTupleExpr;
import com.melnodor.sb.expr.Coercer;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.ExprUtil;
import com.melnodor.sb.expr.TargetedSimpleExpr;
import com.melnodor.sb.expr.TupleFieldRef;
import com.melnodor.sb.expr.TupleHandle;
import com.melnodor.sb.expr.TupleItem;
import com.melnodor.sb.expr.op.CAnyListOp;
import com.melnodor.sb.expr.op.CFunction;
import com.melnodor.sb.expr.op.CLogicalOp;
import com.melnodor.sb.expr.op.CRelExpr;
import com.melnodor.sb.expr.op.CUnaryOp;
import com.melnodor.sb.expr.type.CListType;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.runtime.IndexImpl;
import com.melnodor.sb.runtime.IndexType;
import com.melnodor.sb.runtime.TableIndex;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Inspects a boolean CExpr, split on its logical ANDs, for a tuple handle and
 * separates the parts usable against that tuple handle (equality, range bounds,
 * contains) from the leftover predicate.
 */
public class PredicateInspector {

    /**
     * The boolean predicate being inspected.
     */
    private CExpr expr;

    /**
     * Create a new inspector for an expression
     * 
     * @param expr
     */
    public PredicateInspector(CExpr expr) {
        // Only boolean predicates can be split on ANDs. Any other type is rejected here instead of
        // failing later in the splits.
        if (!expr.getType().equals(CType.BOOL))
            throw new IllegalArgumentException("Can't create a predicate inspector for types other than BOOL");
        this.expr = expr;
    }

    /**
     * Represents a predicate split by equality
     * 
     */
    public class EqSplit {
        private final String[] fieldNames;
        private final CExpr[] fieldValues;
        private final CExpr predicate;

        private EqSplit(String[] names, CExpr[] values, CExpr predicate) {
            predicate = ExprUtil.unwrap(predicate);
            assert (names.length == values.length);
            this.fieldNames = names;
            this.fieldValues = values;
            this.predicate = predicate;
        }

        /**
         * Values and names are paired by position, so both arrays must stay the same length and
         * order.
         */
        public TargetedSimpleExpr[] getNamedCExpr() {
            TargetedSimpleExpr[] ret = new TargetedSimpleExpr[fieldValues.length];
            for (int i = 0; i < ret.length; i++) {
                ret[i] = fieldValues[i].createNamedSimpleExpr(fieldNames[i]);
            }
            return ret;
        }

        public boolean hasRemainingPredicate() {
            return predicate != null;
        }

        public String[] getFieldNames() {
            return fieldNames;
        }

        public CExpr[] getFieldValues() {
            return fieldValues;
        }

        public CExpr getRemainingPredicate() {
            return predicate;
        }
    }

    /**
     * Determines if the expr is a relop comparing a field of the tuple handle
     * with an expression that is fully bound with respect to it.
     * 
     * @param op
     * @return true if the expression is usable against the tuple handle.
     */
    private static boolean isOpUsableInPredicate(CExpr op, TupleHandle predHandle, TableIndex index) {
        // The expression must already be flipped, with the field of predHandle on the left. It
        // must be a relop whose right side can be coerced to the field's type and references
        // nothing of predHandle.
        op = ExprUtil.unwrap(op);
        if (!(op instanceof CRelExpr))
            return false;
        CExpr constant = (CExpr) op.getRightChild();
        TupleFieldRef tf = getInnerFieldReference(op.getLeftChild(), predHandle, index);
        if (tf == null)
            return false;
        if (!Coercer.canCoerce(constant.getType(), tf.getType()))
            return false;
        if (!tf.getTupleHandle().equals(predHandle))
            return false;
        return fullyBound(predHandle, constant);
    }

    /**
     * With no index, the expression's own field reference is used. With an index, the index
     * decides which field the expression stands for. An ExprException there means "no field" and
     * makes the conjunct unusable rather than failing the plan.
     */
    private static TupleFieldRef getInnerFieldReference(AggregateExpr expr, TupleHandle predHandle, TableIndex index) {
        // a qualified name (T.k) is a member of a tuple of field references: the field is the member
        expr = ExprUtil.unwrap(expr);
        if (index == null)
            return expr.getInnerFieldReference();
        else {
            try {
                return index.getInnerFieldReference(expr, predHandle);
            } catch (ExprException e) {
                return null;
            }
        }
    }

    /**
     * Splits equality predicates out for the associated field names
     * 
     * @param fieldNames
     *            the field names to find values for if(fieldNames.length == 1)
     *            {
     *            test.product_code == "AMAL"
     *            }
     *            else{
     *            pk.a == "AMAL" && pk.b == 19;
     *            }
     * @return the fields, the values, and if there were any, the remaining
     *         predicate.
     * @throws QueryPlanner.PlanFailedException
     */
    public EqSplit splitEquality(TupleHandle tupleHandle, String[] fieldNames) throws QueryPlanner.PlanFailedException {
        return splitEquality(null, tupleHandle, fieldNames);
    }

    public EqSplit splitEquality(TableIndex index, TupleHandle tupleHandle, String[] fieldNames)
            throws QueryPlanner.PlanFailedException {
        // Conjuncts are flipped before matching so that "5 == t.x" is seen with the field on the
        // left. The checks below only look for the field in the left child.
        CExpr[] exprs = splitAnds();
        exprs = flipRelOps(tupleHandle, exprs, index);
        CExpr[] constants = new CExpr[fieldNames.length];
        ArrayList<CExpr> leftovers = new ArrayList<CExpr>();
        for (int i = 0; i < exprs.length; i++) {
            boolean matched = false;
            CExpr expr = ExprUtil.unwrap(exprs[i]);
            if (isOpUsableInPredicate(expr, tupleHandle, index)) {
                if (expr instanceof CRelExpr.Equal) {
                    CExpr constant = (CExpr) expr.getRightChild();
                    TupleFieldRef tf = getInnerFieldReference(expr.getLeftChild(), tupleHandle, index);
                    String tfName = tf.getFieldName();
                    for (int j = 0; j < fieldNames.length; j++) {
                        if (tfName.equals(fieldNames[j])) {
                            // If the same key field is compared to a second constant, only the
                            // first is used. The later conjunct stays unmatched, so it lands in
                            // the remaining predicate and is still evaluated.
                            if (constants[j] == null) {
                                constants[j] = constant;
                                matched = true;
                            } else {
                                Msg.debug("Found two constants for field {0}", tfName);
                            }
                        }
                    }
                }
            }
            if (!matched) {
                // The conjunct is kept in its original, possibly wrapped, form.
                leftovers.add(exprs[i]);
            }
        }

        // Make sure we found all the expression fields
        for (int i = 0; i < constants.length; i++) {
            // Every requested key field needs its own equality. A partial key fails the plan
            // rather than returning a half-filled EqSplit.
            if (constants[i] == null)
                throw new QueryPlanner.PlanFailedException("Plan requires a match for all key members");
        }
        CExpr predicate = andTogether(leftovers);
        return new EqSplit(fieldNames, constants, predicate);
    }

    /**
     * Null entries are skipped. An empty or all-null list gives null, which callers read as "no
     * remaining predicate". The tree is left-deep: [a, b, c] becomes And(And(a, b), c).
     */
    public static CExpr andTogether(List<CExpr> exprs) {
        CExpr ret = null;
        for (CExpr e : exprs) {
            if (e != null)
                ret = ret == null ? e : new CLogicalOp.And(Location.superSet(ret, e), ret, e);
        }
        return ret;
    }

    /**
     * Nested ANDs are flattened in left-to-right order, so (a && b) && c gives [a, b, c]. Every
     * other node, an OR included, is kept as one conjunct.
     */
    private static void splitAndsHelper(CExpr expr, ArrayList<CExpr> components) {
        expr = ExprUtil.unwrap(expr);
        if (expr instanceof CLogicalOp.And) {
            for (int i = 0; i < expr.getChildCount(); i++) {
                splitAndsHelper((CExpr) expr.getChild(i), components);
            }
        } else
            components.add(expr);
    }

    /**
     * Turns a tree of logical ANDS in to a list. Really just a tree flattening.
     * 
     * @return An array of the conjuncts of the predicate, none of them an AND.
     */
    public CExpr[] splitAnds() {
        ArrayList<CExpr> ret = new ArrayList<CExpr>();
        splitAndsHelper(expr, ret);
        return ret.toArray(new CExpr[0]);
    }

    /**
     * As a helper method, this will flip over a group of relops
     * 
     * @param exprs
     * @return
     */
    private static CExpr[] flipRelOps(TupleHandle th, CExpr[] exprs, TableIndex index) {
        CExpr[] ret = new CExpr[exprs.length];
        for (int i = 0; i < ret.length; i++)
            ret[i] = flipRelOp(th, exprs[i], index);
        return ret;
    }

    /**
     * Flips the arguments to a relational expression if the RHS refers to a
     * field of the tuple handle and the LHS is fully bound.
     * 
     * @param th
     * @param expr
     * @return
     */
    private static CExpr flipRelOp(TupleHandle th, CExpr expr, TableIndex index) {
        assert (expr.getType().equals(CType.BOOL));
        expr = ExprUtil.unwrap(expr);
        if (expr instanceof CRelExpr) {
            // The relop is flipped only when the field of th is on the right and the left side
            // does not depend on th. "5 < t.x" is turned around, while "t.y < t.x" is left as is.
            TupleFieldRef tfr = getInnerFieldReference(expr.getRightChild(), th, index);
            if (tfr != null && tfr.getTupleHandle().equals(th)) {
                if (fullyBound(th, (CExpr) expr.getLeftChild()))
                    return ((CRelExpr) expr).flip();
            }
        }
        return expr;
    }

    /**
     * Fully bound means that the CExpr and its children reference no field of
     * the given tuple handle.
     * 
     * @param tupleHandle
     * @param e
     * @return
     */
    private static boolean fullyBound(TupleHandle tupleHandle, CExpr e) {
        // Any reference to this handle, at any depth, makes the expression unbound. References to
        // other tuple handles are allowed.
        TupleFieldRef t = e.getInnerFieldReference();
        if (t != null && t.getTupleHandle().equals(tupleHandle)) {
            return false;
        }
        for (int i = 0; i < e.getChildCount(); i++) {
            if (!fullyBound(tupleHandle, (CExpr) e.getChild(i))) {
                return false;
            }
        }
        return true;
    }

    public static class BoundSplit {
        // one for each field
        private final RangeBoundSpec lowerBound[], upperBound[];
        private final CExpr predicate;

        public BoundSplit(RangeBoundSpec lowerBound[], RangeBoundSpec upperBound[], CExpr predicate) {
            // Both arrays hold one entry per key field, in the order of fieldNames.
            assert (lowerBound.length == upperBound.length);
            this.lowerBound = lowerBound;
            this.upperBound = upperBound;
            this.predicate = predicate;
        }

        public RangeBoundSpec[] getLowerBound() {
            return lowerBound;
        }

        public RangeBoundSpec[] getUpperBound() {
            return upperBound;
        }

        public CExpr getPredicate() {
            return predicate;
        }
    }

    public BoundSplit splitBounds(TableIndex index, TupleHandle tupleHandle, String[] fieldNames)
            throws QueryPlanner.PlanFailedException {
        CExpr[] exprs = splitAnds();
        exprs = flipRelOps(tupleHandle, exprs, index);
        RangeBoundSpec[] lowerBounds = new RangeBoundSpec[fieldNames.length];
        RangeBoundSpec[] upperBounds = new RangeBoundSpec[fieldNames.length];
        ArrayList<CExpr> leftovers = new ArrayList<CExpr>();
        for (int i = 0; i < exprs.length; i++) {
            CExpr expr = ExprUtil.unwrap(exprs[i]);

            // if it is not usable, put it in leftovers, and continue
            if (!isOpUsableInPredicate(expr, tupleHandle, index)) {
                leftovers.add(expr);
            }
            else {
                CExpr constant = (CExpr) expr.getRightChild();
                TupleFieldRef tf = getInnerFieldReference(expr.getLeftChild(), tupleHandle, index);
                boolean matched = false;
                String tfName = tf.getFieldName();
                // Check all the fields that we might possibly be a range bound
                // spec for
                for (int j = 0; j < fieldNames.length; j++) {
                    if (tfName.equals(fieldNames[j])) {
                        if (expr instanceof CRelExpr.Equal) {
                            // An equality fixes both ends of the range at once. It is taken only
                            // while neither bound is set. If either bound was already set by an
                            // earlier conjunct, the equality stays in the leftovers.
                            if (lowerBounds[j] == null && upperBounds[j] == null) {
                                lowerBounds[j] = new RangeBoundSpec(expr, constant, RangeBoundOp.EQ, tfName);
                                upperBounds[j] = new RangeBoundSpec(expr, constant, RangeBoundOp.NONE, tfName);
                                matched = true;
                            }
                        } else if (expr instanceof CRelExpr.CNulSafeEqual) {
                            if (lowerBounds[j] == null && upperBounds[j] == null) {
                                // A null-safe equality is recorded as EQ_NOT_NULL, not EQ, so that
                                // the range step can tell the two forms apart.
                                lowerBounds[j] = new RangeBoundSpec(expr, constant, RangeBoundOp.EQ_NOT_NULL, tfName);
                                upperBounds[j] = new RangeBoundSpec(expr, constant, RangeBoundOp.NONE, tfName);
                                matched = true;
                            }
                        } else {
                            // A relop with no matching range operator gets a null here. It matches
                            // nothing and is kept in the leftovers.
                            RangeBoundOp op = RangeBoundOp.fromCExprClass(expr.getClass());
                            if (op != null) {
                                // Each field has one lower and one upper slot, and the first
                                // conjunct to claim a slot wins. In "t.x > 1 && t.x > 5" the
                                // second bound is left in the predicate.
                                if (op.isLower()) {
                                    // There could multple constants that
                                    // overlap, take the first
                                    if (lowerBounds[j] == null) {
                                        lowerBounds[j] = new RangeBoundSpec(expr, constant, op, tfName);
                                        matched = true;
                                    }
                                } else {
                                    // There could multple constants that
                                    // overlap, take the first
                                    if (upperBounds[j] == null) {
                                        upperBounds[j] = new RangeBoundSpec(expr, constant, op, tfName);
                                        matched = true;
                                    }
                                }
                            }
                        }
                    }
                }
                if (!matched) {
                    leftovers.add(exprs[i]);
                }
            }
        }

        // make sure every field has at least a beginning end end marker.
        for (int i = 0; i < lowerBounds.length; i++) {
            // Unbounded sides are filled with BEGIN/END markers carrying a null constant. After
            // this loop neither array holds a null entry.
            if (lowerBounds[i] == null) {
                lowerBounds[i] = new RangeBoundSpec(expr, null, RangeBoundOp.BEGIN, fieldNames[i]);
            }
            if (upperBounds[i] == null) {
                upperBounds[i] = new RangeBoundSpec(expr, null, RangeBoundOp.END, fieldNames[i]);
            }
        }

        // The result is null when every conjunct became a bound.
        CExpr predicate = andTogether(leftovers);

        return new BoundSplit(lowerBounds, upperBounds, predicate);

    }

    /**
     * Pull out the schema fields that would be desirable for this predicate to
     * optimize over.
     * 
     * @param ti
     * @param piece
     * @return
     */
    private static Schema.Field extractSchemaField(TupleItem ti, CExpr piece) {
        piece = ExprUtil.unwrap(piece);
        if (piece instanceof CRelExpr) {
            // A not-equal comparison cannot narrow an index lookup, so its field is not proposed
            // as a key.
            if (piece instanceof CRelExpr.NotEqual) {
                return null;
            }
            TupleFieldRef tf = piece.getLeftChild().getInnerFieldReference();
            if (tf == null)
                return null;
            CExpr constant = (CExpr) piece.getRightChild();
            TupleHandle th = ti.getTupleHandle();
            if (tf.getTupleHandle().equals(th) && fullyBound(th, constant)) {
                String tfName = tf.getFieldName();
                try {
                    return ti.getSchema().getField(tfName);
                } catch (TupleException e) {
                    // A field found by reference but missing from the schema is rethrown
                    // unchecked, since this method declares no checked exception.
                    throw new RuntimeException(e);
                }
            }
        }
        return null;
    }

    /**
     * Calculates the best index to use in an immediate query to satisfy this
     * predicate. Essentially, return an btree with the fields in the same order
     * they appear in the predicate.
     * 
     * @param ti
     * @param indexNum
     * @return
     */
    public TableIndex calculateBestIndex(TupleItem ti, int indexNum) {
        CExpr[] ands = splitAnds();
        // No index is passed, so field references are taken from the expressions themselves.
        ands = flipRelOps(ti.getTupleHandle(), ands, null);
        // Keep in order, but do unique
        LinkedHashSet<Schema.Field> fields = new LinkedHashSet<Schema.Field>();
        // Pull the fields out
        for (CExpr expr : ands) {
            Schema.Field f = extractSchemaField(ti, expr);
            if (f != null)
                fields.add(f);
        }

        // If no conjunct is usable, the index is built over an empty field list.
        return new IndexImpl(indexNum, new Schema(null, new ArrayList<Schema.Field>(fields)), IndexType.BTREE, true,
                Location.NOWHERE);
    }

    /**
     * Holds the split based on a tuple handle specializing what is left out of
     * it's predecessor.
     * 
     */
    public class SpecializedSplit {
        public CExpr specialized;
        public CExpr leftover;

        public SpecializedSplit(CExpr specialized, CExpr leftover) {
            super();
            this.specialized = specialized;
            this.leftover = leftover;
        }
    }

    /**
     * From a list of ands break out the tree that will specilized those
     * tupleHandles, and the tree that is leftover.
     * 
     * @param tupleHandles
     * @return
     */
    public SpecializedSplit specializeWithAnd(Collection<TupleHandle> tupleHandles) {
        CExpr[] ands = splitAnds();
        List<CExpr> specialized = new ArrayList<CExpr>();
        List<CExpr> leftovers = new ArrayList<CExpr>();
        for (CExpr and : ands) {
            // getTupleHandles returns a fresh set, so removing the specialized handles does not
            // touch the expression. A conjunct that references no handle at all ends up in the
            // specialized side.
            Set<TupleHandle> handles = getTupleHandles(and);
            handles.removeAll(tupleHandles);
            // if there are no handles left, there are no handles aside from the
            // ones we're specializing on
            if (handles.isEmpty())
                specialized.add(and);
            else // We found a handle we don't specialize on. Make this the
                 // leftovers
                leftovers.add(and);
        }
        // Either side is null when no conjunct fell into it.
        return new SpecializedSplit(andTogether(specialized), andTogether(leftovers));
    }

    /**
     * Get the tuple handles referenced by the field references in the
     * expression.
     * 
     * @param expr
     * @return
     */
    public static Set<TupleHandle> getTupleHandles(AggregateExpr expr) {
        Set<TupleHandle> result = new HashSet<TupleHandle>();

        List<TupleFieldRef> refs = expr.subExprsOfType(TupleFieldRef.class);
        for (TupleFieldRef r : refs) {
            result.add(r.getTupleHandle());
        }
        return result;
    }

    public static enum DNFOptions {
        BREAK_CONTAINS;
    }

    /**
     * With no limit given, the normalization is bounded only by Integer.MAX_VALUE terms.
     */
    public static List<AggregateExpr> disjunctiveNormalForm(AggregateExpr in, Set<DNFOptions> opt)
            throws StreamBaseException {
        return disjunctiveNormalForm(in, opt, Integer.MAX_VALUE);
    }

    /**
     * Take a predicate q and return the list of conjunctive queries that are
     * satisfied. q = and( or(b,c), a) returns: [and(b,a), and(c,a)]
     * 
     * @param in
     * @return
     * @throws StreamBaseException
     *             if there are more plans than the limit.
     */
    public static List<AggregateExpr> disjunctiveNormalForm(AggregateExpr in, Set<DNFOptions> opt, int limit)
            throws StreamBaseException {
        in = ExprUtil.unwrap(in);
        if (in instanceof CLogicalOp.And) {
            List<AggregateExpr> ret = new ArrayList<AggregateExpr>();
            {
                List<AggregateExpr> a, b;
                {
                    // Each side is normalized on its own first. The results are then crossed, so
                    // the term count is the product of the two sides: (a || b) && (c || d) gives 2
                    // * 2 = 4 conjuncts. The limit is checked after every added term so a blow-up
                    // stops early.
                    a = disjunctiveNormalForm(in.getLeftChild(), opt, limit);
                    b = disjunctiveNormalForm(in.getRightChild(), opt, limit);
                }
                // And every left term with every right term
                for (AggregateExpr aTerm : a) {
                    for (AggregateExpr bTerm : b) {
                        ret.add(new CLogicalOp.And(in.getLocation(), aTerm, bTerm));
                        if (ret.size() > limit)
                            throw new StreamBaseException(Msg.format("Too many plans: {0} - {1}", ret.size(), limit));
                    }
                }
            }
            return ret;

        } else if (in instanceof CLogicalOp.Or) {
            List<AggregateExpr> ret = new ArrayList<AggregateExpr>();
            AggregateExpr a, b;
            {
                a = in.getLeftChild();
                b = in.getRightChild();
            }
            ret.addAll(disjunctiveNormalForm(a, opt, limit));
            if (ret.size() > limit)
                throw new StreamBaseException(Msg.format("Too many plans: {0}", ret.size()));
            ret.addAll(disjunctiveNormalForm(b, opt, limit));
            if (ret.size() > limit)
                throw new StreamBaseException(Msg.format("Too many plans: {0}", ret.size()));
            return ret;
        } else if (in instanceof CUnaryOp.Not) {
            // Push the not inward
            AggregateExpr inv = in.getOnlyChild();
            if (inv instanceof CUnaryOp.Not) {
                List<AggregateExpr> ret = disjunctiveNormalForm(inv.getOnlyChild(), opt, limit);
                if (ret.size() > limit)
                    throw new StreamBaseException(Msg.format("Too many plans: {0}", ret.size()));
                return ret;
            } else if (inv instanceof CLogicalOp.And) {
                List<AggregateExpr> ret = new ArrayList<AggregateExpr>();
                AggregateExpr a, b;
                {
                    a = inv.getLeftChild();
                    b = inv.getRightChild();
                }
                ret.addAll(disjunctiveNormalForm(new CUnaryOp.Not(a.getLocation(), a), opt, limit));
                if (ret.size() > limit)
                    throw new StreamBaseException(Msg.format("Too many plans: {0}", ret.size()));
                ret.addAll(disjunctiveNormalForm(new CUnaryOp.Not(b.getLocation(), b), opt, limit));
                if (ret.size() > limit)
                    throw new StreamBaseException(Msg.format("Too many plans: {0}", ret.size()));
                return ret;
            } else if (inv instanceof CLogicalOp.Or) {
                AggregateExpr a, b;
                {
                    a = inv.getLeftChild();
                    b = inv.getRightChild();
                }
                CLogicalOp.And and = new CLogicalOp.And(inv.getLocation(), new CUnaryOp.Not(a.getLocation(), a),
                        new CUnaryOp.Not(b.getLocation(), b));
                List<AggregateExpr> ret = disjunctiveNormalForm(and, opt, limit);
                if (ret.size() > limit)
                    throw new StreamBaseException(Msg.format("Too many plans: {0}", ret.size()));
                return ret;
            }
        } else if (opt.contains(DNFOptions.BREAK_CONTAINS)) {
            // Only a contains over a literal list is broken up, with child 0 the list and child 1
            // the item. contains(["a","b"], X) yields the two terms X == "a" and X == "b". An
            // empty literal list yields no terms at all.
            if (in instanceof CAnyListOp.ScanFunc.ListScanFunction
                    && ((CAnyListOp.ScanFunc.ListScanFunction) in).getOp() instanceof CAnyListOp.ContainsFunc
                    && in.getChild(0).getUnwrappedVersion() instanceof CListExpr) {
                // X = in.getChild(1)
                // => contains("a","b","c",...)
                // => X == "a" or X == "b" or ...
                AggregateExpr item = in.getChild(1);
                List<AggregateExpr> ret = new ArrayList<AggregateExpr>();
                for (AggregateExpr listChild : in.getChild(0).getUnwrappedVersion().getChildren()) {
                    ret.add(new CRelExpr.Equal(Location.NOWHERE, item, listChild));
                    if (ret.size() > limit)
                        throw new StreamBaseException(Msg.format("Too many plans: {0}", ret.size()));
                }
                return ret;
            }
        }
        // Don't know how to break in to pieces further
        return Arrays.asList(in);
    }

    public static class ContainsSplit {
        private final CExpr predicate;
        private final CExpr inList;

        public ContainsSplit(CExpr inList, CExpr predicate) {
            super();
            this.inList = inList;
            this.predicate = predicate;
        }

        public CExpr getPredicate() {
            return predicate;
        }

        public CExpr getInList() {
            return inList;
        }
    }

    public ContainsSplit splitContains(TableIndex index, TupleHandle tupleHandle, String[] fieldNames) {
        CExpr inList = null;
        CExpr[] exprs = splitAnds();
        ArrayList<CExpr> leftovers = new ArrayList<CExpr>();
        for (int i = 0; i < exprs.length; i++) {
            CExpr expr = ExprUtil.unwrap(exprs[i]);
            // Only the first usable contains becomes the in-list. Later ones, usable or not, stay
            // in the predicate. inList stays null when none is found.
            if (isUsableContains(expr, tupleHandle, index, fieldNames) && inList == null) {
                inList = (CExpr) expr.getLeftChild();
            } else
                leftovers.add(expr);
        }
        CExpr predicate = andTogether(leftovers);
        return new ContainsSplit(inList, predicate);
    }

    /**
     * See if the predicate is a usable contains over the given list of fields.
     * 
     * @param op
     * @param predHandle
     * @param index
     * @param fieldNames
     * @return
     */
    private static boolean isUsableContains(CExpr op, TupleHandle predHandle, TableIndex index, String[] fieldNames) {
        op = ExprUtil.unwrap(op);
        if (!(op instanceof CAnyListOp.ScanFunc.ListScanFunction))
            return false;
        CAnyListOp.ScanFunc.ListScanFunction func = (CAnyListOp.ScanFunc.ListScanFunction) op;
        if (!(func.getOp() instanceof CAnyListOp.ContainsFunc))
            return false;

        // The haystack must be a list-typed field, a literal list, or a purely functional function
        // whose first argument is a literal list. Anything else cannot serve as an in-list.
        AggregateExpr haystack = ExprUtil.unwrap(func.getHaystack());
        CListType listType;
        if (haystack instanceof TupleFieldRef) {// List field
            TupleFieldRef ref = (TupleFieldRef) haystack;
            if (!ref.getType().isList())
                return false;
            listType = (CListType) ref.getType();
        } else if (haystack instanceof CListExpr) {// Constant List
            CListExpr listExpr = (CListExpr) haystack;
            listType = (CListType) listExpr.getType();
        } else if (haystack instanceof CFunction) {
            // only purely functional functions over a constant list are usable
            CFunction f = (CFunction) haystack;
            if (!(f.isPurelyFunctional() && f.getChild(0) instanceof CListExpr))
                return false;
            listType = (CListType) f.getChild(0).getType();
        } else
            return false;

        // For a tuple needle, the tuple must have exactly as many fields as fieldNames. Each name
        // must exist in both the index and the tuple. The index must be non-null on this path.
        if (func.getNeedle() instanceof CTupleExpr) {
            CTupleExpr tupleExpr = (CTupleExpr) func.getNeedle();
            Schema schema = tupleExpr.getSchema();
            if (fieldNames.length != schema.getFieldCount())
                return false;

            // they in a compatiable order
            if (!Coercer.canCoerce(listType.getElementType(), tupleExpr.getType()))
                return false;

            // every field is in the index and in the tuple
            for (String fieldName : fieldNames) {
                try {
                    if (index.findMatchingIndexField(LocatedString.wrap(fieldName)) == null)
                        return false;
                    if (!schema.hasField(fieldName))
                        return false;
                }
                catch (ExprException e) {
                    return false;
                }
            }

        } else { // not a tuple
            // A scalar needle can only cover a single-field key, and it must be that field of
            // predHandle.
            if (fieldNames.length != 1)
                return false;

            TupleFieldRef tf = getInnerFieldReference(func.getNeedle(), predHandle, index);
            if (tf == null)
                return false;

            if (!tf.getTupleHandle().equals(predHandle))
                return false;
            String tfName = tf.getFieldName();
            if (!tfName.equals(fieldNames[0]))
                return false;

            if (!Coercer.canCoerce(listType.getElementType(), tf.getType()))
                return false;
        }

        // The list itself must not depend on predHandle, or it could not be evaluated before the
        // lookup.
        return fullyBound(predHandle, (CExpr) haystack);
    }
}
