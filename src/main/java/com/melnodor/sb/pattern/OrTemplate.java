/*
 * Matches "A OR B" by typechecking and planning each side on its own and then joining the two
 * results. getAliases merges the alias bindings of both sides and rejects an alias that the two
 * sides bind to different tuple items. plan and continuePlan send the same context, predicate and
 * bounds to both sides and pass the two resulting streams to union. union builds one field list:
 * A's fields in order, then B's fields whose names A lacks. widen maps each side onto that list,
 * so the two streams have identical schemas before AppBuilder.unionStreams joins them.
 * addOutputFields uses the same name-based merge, so the declared output order matches the planned
 * one.
 */
package com.melnodor.sb.pattern;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.convert.NoSQLRepException;
import com.melnodor.sb.convert.SQLRep;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.TupleFieldRef;
import com.melnodor.sb.expr.TupleHandle;
import com.melnodor.sb.expr.TupleItem;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.runtime.Operator;
import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.typecheck.AppBuilder;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.TextLocation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * "A OR B": matches where either sub-template matches. Both sides are planned on their own and
 * unioned; each side's result is widened to the fields of both, the other side's fields null.
 */
public class OrTemplate extends Template {
    private final Template templateA;
    private final Template templateB;

    public OrTemplate(Template templateA, Template templateB) {
        this.templateA = templateA;
        this.templateB = templateB;
        // The node's location spans both sides, so an error reported at this OR covers the whole
        // disjunction text.
        setLocation(TextLocation.superSet(templateA.getLocation(), templateB.getLocation()));
    }

    /**
     * Each side may use an alias once. After normalization both sides can hold the same stream
     * template (A THEN (B OR C) becomes (A THEN B) OR (A THEN C)), so an alias both sides bind to
     * the same tuple item counts once; bound to different ones it is an error.
     */
    @Override protected void getAliases(Map<String, TupleItem> result) throws TypecheckException {
        // Each side gets its own copy of the aliases already bound, so an alias bound on A alone
        // is not seen as a repeat on B.
        Map<String, TupleItem> a = new LinkedHashMap<String, TupleItem>(result);
        templateA.getAliases(a);
        Map<String, TupleItem> b = new LinkedHashMap<String, TupleItem>(result);
        templateB.getAliases(b);
        for (Map.Entry<String, TupleItem> e : b.entrySet()) {
            TupleItem other = a.get(e.getKey());
            // This compares identity, not equals: after normalization both sides can hold the very
            // same tuple item. For example, X bound on both sides to the same TupleItem is
            // accepted, but X bound to two distinct items throws.
            if (other != null && other != e.getValue())
                throw new TypecheckException(getLocation(),
                        Msg.format("Stream {0} was referenced more than once, you must use an alias.", e.getKey()));
        }
        // A shared key maps to the same item in both maps at this point, so the order of the two
        // putAll calls does not change a value.
        result.putAll(a);
        result.putAll(b);
    }

    /** The disjunctions of A followed by those of B. */
    @Override protected Collection<Template> extractDisjunctions() throws StreamBaseException {
        Collection<Template> result = new ArrayList<Template>(templateA.extractDisjunctions());
        result.addAll(templateB.extractDisjunctions());
        return result;
    }

    /** Only reached inside a negation (NOT (A OR B)): the OR is kept whole as one positive. */
    @Override protected Template extractNegations(Bound minBound, Bound maxBound, Collection<OrderedTemplate> outNegatives)
            throws StreamBaseException {
        return this;
    }

    /** Either side may be the one that matched, so no common bound is known. */
    @Override protected Bound getMinBound(Bound.Type type, TemplatePlanContext ctxt) {
        return null;
    }

    @Override protected Bound getMaxBound(Bound.Type type, TemplatePlanContext ctxt) {
        return null;
    }

    @Override Stream plan(TemplatePlanContext ctxt, ParsedPredicate predicate) throws StreamBaseException {
        // Both sides receive the whole predicate; each side picks out the conjuncts it can apply.
        return union(ctxt, templateA.plan(ctxt, predicate), templateB.plan(ctxt, predicate));
    }

    @Override Stream continuePlan(TemplatePlanContext ctxt, Stream incoming, Bound minMinBound, Bound maxMinBound,
            Bound maxMaxBound, ParsedPredicate predicate, Set<TupleHandle> incomingAliases) throws StreamBaseException {
        Stream a = templateA.continuePlan(ctxt, incoming, minMinBound, maxMinBound, maxMaxBound, predicate, incomingAliases);
        Stream b = templateB.continuePlan(ctxt, incoming, minMinBound, maxMinBound, maxMaxBound, predicate, incomingAliases);
        return union(ctxt, a, b);
    }

    /** Unions the two results after mapping both onto A's fields followed by B's other fields. */
    private static Stream union(TemplatePlanContext ctxt, Stream a, Stream b) throws TypecheckException {
        // The merged list is keyed by name, and a name already present from A is never replaced by
        // B's field. For example, A(x int, y string) and B(y string, z double) merge to x, y, z,
        // typed from A where the names overlap.
        Map<String, Schema.Field> all = new LinkedHashMap<String, Schema.Field>();
        for (Schema.Field f : a.getSchema().getFields())
            all.put(f.getName(), f);
        for (Schema.Field f : b.getSchema().getFields())
            if (!all.containsKey(f.getName()))
                all.put(f.getName(), f);
        AppBuilder builder = ctxt.getBuilder();
        // unionStreams gets two streams that widen has mapped onto the same ordered field list.
        return builder.unionStreams(widen(builder, a, all), widen(builder, b, all));
    }

    private static Stream widen(AppBuilder builder, Stream s, Map<String, Schema.Field> all) throws TypecheckException {
        AppBuilder.MapBuilder map = new AppBuilder.MapBuilder(builder, s);
        // Dropping the input's own fields first means the output holds exactly the merged fields,
        // in the merged order, whatever order the input had.
        map.removeAllFields();
        Map<String, Schema.Field> own = new LinkedHashMap<String, Schema.Field>();
        for (Schema.Field f : s.getSchema().getFields())
            own.put(f.getName(), f);
        for (Schema.Field f : all.values()) {
            Schema.Field mine = own.get(f.getName());
            // A field is carried over only when both name and complete type match the merged
            // field. For B's y against A's y, a string y is copied, while an int y becomes a null
            // string, so the union sees one type per column.
            if (mine != null && mine.getCompleteDataType().equals(f.getCompleteDataType()))
                map.addField(f.getName(), new TupleFieldRef(s.getTupleHandle(), mine));
            else
                map.addField(f.getName(), CValue.nullValue(f));
        }
        return map.createStream();
    }

    @Override public String toString() {
        return "(" + templateA + " OR " + templateB + ")";
    }

    @Override void printStreamSQL(SQLRep rep, Operator operator) throws NoSQLRepException {
        rep.print("(");
        templateA.printStreamSQL(rep, operator);
        rep.print(" OR ");
        templateB.printStreamSQL(rep, operator);
        rep.print(")");
    }

    /** A's fields, then those of B's that A does not have. */
    @Override protected void addOutputFields(ArrayList<Schema.Field> fields) {
        templateA.addOutputFields(fields);
        ArrayList<Schema.Field> more = new ArrayList<Schema.Field>();
        // B's fields are gathered into a separate list so that they can be checked against A's
        // fields by name before any are added.
        templateB.addOutputFields(more);
        for (Schema.Field f : more) {
            boolean seen = false;
            // A linear scan by name keeps A's field on a clash, the same rule union follows, so
            // the declared output matches the planned stream.
            for (Schema.Field g : fields)
                seen |= g.getName().equals(f.getName());
            if (!seen)
                fields.add(f);
        }
    }

    @Override public void setupExprContext(ExprContext ctxt) {
        templateA.setupExprContext(ctxt);
        templateB.setupExprContext(ctxt);
    }

    @Override protected void addInputStreamItems(ArrayList<InputStreamRef> ret) {
        templateA.addInputStreamItems(ret);
        templateB.addInputStreamItems(ret);
    }

    @Override public List<StreamTemplate> getStreamTemplates() {
        List<StreamTemplate> ret = new ArrayList<StreamTemplate>(templateA.getStreamTemplates());
        ret.addAll(templateB.getStreamTemplates());
        return ret;
    }
}
