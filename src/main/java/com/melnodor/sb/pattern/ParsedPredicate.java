/*
 * Holds a pattern's WHERE predicate as a list of conjuncts, each paired with the set of tuple
 * handles it reads. The public constructor splits a bool predicate on its top-level ANDs.
 * specialize divides the conjuncts into those whose handles lie within a given set and the rest,
 * wrapping each part in a new ParsedPredicate that shares the handle-to-alias map. The two rewrite
 * methods rebuild the AND of the conjuncts and move its field reads onto a planned stream, or
 * partly onto a cache table. For an object made by specialize, originalExpr holds that subset's
 * AND rather than the user's text.
 */
package com.melnodor.sb.pattern;

import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.TupleHandle;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.qt.gen.PredicateInspector;
import com.melnodor.sb.runtime.Stream;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The WHERE predicate of a pattern, kept as its conjuncts (the operands of its top-level ANDs)
 * with the tuple handles each one reads. Planning a pattern applies each conjunct as early as
 * possible: {@link #specialize} picks the conjuncts that only read a given set of handles, and
 * {@link #rewrite(Stream)} moves a predicate onto a planned stream, whose fields are named
 * {@code AppUtil.mangleFieldName(alias, field)} after the alias of the handle they came from.
 */
public class ParsedPredicate {

    /** A predicate split in two: the part over given handles and the rest (either may be null). */
    public static class SplitPredicate {
        /**
         * Holds the conjuncts over the requested handles; null when none qualified.
         */
        public final ParsedPredicate specialized;
        /**
         * Holds the remaining conjuncts; null when every conjunct qualified.
         */
        public final ParsedPredicate leftover;

        public SplitPredicate(ParsedPredicate specialized, ParsedPredicate leftover) {
            this.specialized = specialized;
            this.leftover = leftover;
        }
    }

    private final CExpr originalExpr;
    /**
     * The public constructor copies this map. Predicates made by specialize share the same copy,
     * and nothing in this class changes it afterwards.
     */
    private final Map<TupleHandle, String> handleNames;
    /** Each conjunct with the handles it reads, in the predicate's order. */
    private final List<Map.Entry<CExpr, Set<TupleHandle>>> conjuncts;

    /**
     * @param predicate a bool expression
     * @param tupleHandleToStreamName the alias (stream name) of every tuple handle the predicate may read
     */
    public ParsedPredicate(CExpr predicate, Map<TupleHandle, String> tupleHandleToStreamName) {
        this.originalExpr = predicate;
        // Copying the map means later changes to the caller's map do not alter how this
        // predicate's reads are renamed.
        this.handleNames = new HashMap<TupleHandle, String>(tupleHandleToStreamName);
        this.conjuncts = new ArrayList<Map.Entry<CExpr, Set<TupleHandle>>>();
        // a predicate that is not bool is kept whole, for the typechecker to report
        for (CExpr c : CType.BOOL.equals(predicate.getType()) ? new PredicateInspector(predicate).splitAnds() : new CExpr[] { predicate })
            conjuncts.add(new java.util.AbstractMap.SimpleImmutableEntry<CExpr, Set<TupleHandle>>(c, PredicateInspector.getTupleHandles(c)));
    }

    private ParsedPredicate(CExpr expr, Map<TupleHandle, String> handleNames, List<Map.Entry<CExpr, Set<TupleHandle>>> conjuncts) {
        this.originalExpr = expr;
        this.handleNames = handleNames;
        this.conjuncts = conjuncts;
    }

    /** The predicate as written (for printing it back). */
    public CExpr getOriginalExpr() {
        return originalExpr;
    }

    /** The predicate this object stands for: the AND of its conjuncts. */
    public CExpr getExpr() {
        // The expression is rebuilt from the conjunct list each time, so it reflects only the
        // conjuncts this object holds.
        return PredicateInspector.andTogether(keys(conjuncts));
    }

    /** Every tuple handle the predicate reads. */
    public Set<TupleHandle> getTupleHandles() {
        // This is the union over all conjuncts, so the predicate "a.x > 1 AND b.z = 0" yields {a,
        // b}.
        Set<TupleHandle> ret = new HashSet<TupleHandle>();
        for (Map.Entry<CExpr, Set<TupleHandle>> e : conjuncts)
            ret.addAll(e.getValue());
        return ret;
    }

    /**
     * Splits off the conjuncts that read only tuple handles in handles (conjuncts reading no
     * handle at all go with them); the rest is the leftover.
     */
    public SplitPredicate specialize(Set<TupleHandle> handles) {
        List<Map.Entry<CExpr, Set<TupleHandle>>> in = new ArrayList<Map.Entry<CExpr, Set<TupleHandle>>>();
        List<Map.Entry<CExpr, Set<TupleHandle>>> out = new ArrayList<Map.Entry<CExpr, Set<TupleHandle>>>();
        for (Map.Entry<CExpr, Set<TupleHandle>> e : conjuncts)
            (handles.containsAll(e.getValue()) ? in : out).add(e);
        // Either part can come back null, so callers must check both specialized and leftover.
        return new SplitPredicate(create(in), create(out));
    }

    /** {@link #specialize} over the union of the given sets of handles. */
    @SafeVarargs
    public final SplitPredicate specializeWithUnion(Set<TupleHandle>... handleSets) {
        Set<TupleHandle> all = new HashSet<TupleHandle>();
        for (Set<TupleHandle> s : handleSets)
            if (s != null)
                all.addAll(s);
        return specialize(all);
    }

    private ParsedPredicate create(List<Map.Entry<CExpr, Set<TupleHandle>>> parts) {
        // An empty part yields null rather than a predicate with no conjuncts.
        if (parts.isEmpty())
            return null;
        CExpr expr = PredicateInspector.andTogether(keys(parts));
        // The new object shares this object's handle map and owns the list it is given.
        return new ParsedPredicate(expr, handleNames, parts);
    }

    /**
     * The predicate over stream: every field the predicate reads from an aliased tuple becomes
     * the stream's field of that alias.
     *
     * @throws TypecheckException when the stream does not carry a field the predicate reads
     */
    public CExpr rewrite(Stream stream) throws TypecheckException {
        return (CExpr) getExpr().rewrite(stream, handleNames);
    }

    /**
     * The predicate with the reads of tuple orig moved to tuple replacement (a cache table of
     * orig's stream, whose fields keep their names) and every other aliased read moved onto incoming.
     */
    public CExpr rewrite(TupleHandle orig, TupleHandle replacement, Stream incoming) throws TypecheckException {
        // The reads of orig move to replacement first. The empty map passed here keeps field names
        // as they are, because the cache table's fields keep orig's names.
        AggregateExpr expr = getExpr().rewrite(orig, replacement, Collections.<String, String>emptyMap());
        Map<TupleHandle, String> others = new HashMap<TupleHandle, String>(handleNames);
        // orig and replacement leave the map so that the second rewrite moves only the other
        // aliased handles onto incoming. Otherwise it would also remap the reads just pointed at
        // the cache table.
        others.remove(orig);
        others.remove(replacement);
        return (CExpr) expr.rewrite(incoming, others);
    }

    @Override
    public String toString() {
        // String.valueOf prints "null" if getExpr returns null rather than throwing.
        return String.valueOf(getExpr());
    }

    /** The conjuncts, for tests and tools. */
    public List<CExpr> getConjuncts() {
        return keys(conjuncts);
    }

    private static List<CExpr> keys(List<Map.Entry<CExpr, Set<TupleHandle>>> parts) {
        List<CExpr> ret = new ArrayList<CExpr>(parts.size());
        for (Map.Entry<CExpr, Set<TupleHandle>> e : parts)
            ret.add(e.getKey());
        return ret;
    }
}
