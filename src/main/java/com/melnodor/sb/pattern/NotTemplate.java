/*
 * Represents a negated pattern element. Normalization strips it from the positive tree, and it
 * cannot be planned alone. continuePlan filters the incoming matches of the positive part. For
 * each match it counts the cached rows of the negated stream that satisfy the rewritten predicate
 * and bounds. It keeps the matches whose count is zero and then removes the count field, so the
 * output schema is the incoming schema.
 */
package com.melnodor.sb.pattern;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.convert.NoSQLRepException;
import com.melnodor.sb.convert.SQLRep;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.TupleHandle;
import com.melnodor.sb.expr.TupleItem;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.qt.gen.PredicateInspector;
import com.melnodor.sb.runtime.AppQueryTable;
import com.melnodor.sb.runtime.Operator;
import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.expr.NamedSimpleExprBindings;
import com.melnodor.sb.expr.TargetedSimpleExpr;
import com.melnodor.sb.typecheck.AppBuilder;
import com.melnodor.sb.typecheck.ReadDeleteQueryTypecheckInfo;
import com.melnodor.sb.typecheck.TypecheckInfo;
import com.melnodor.sb.util.Msg;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * "NOT A": matches where no tuple of A occurs within the bounds the surrounding template gives.
 * Normalization moves it out of the tree into the negatives of a PositiveNegativeTemplate, which
 * plans it after the positive part: an incoming match passes when the cache of A holds no row
 * within the bounds that satisfies the predicate.
 */
public class NotTemplate extends Template {
    private final Template template;

    public NotTemplate(Template template) {
        this.template = template;
        // Error messages about the negation point at the wrapped template's location.
        setLocation(template.getLocation());
    }

    /** The negated aliases may be named by the predicate, so they are registered too. */
    @Override protected void getAliases(Map<String, TupleItem> result) throws TypecheckException {
        template.getAliases(result);
    }

    /** The negation is kept whole: NOT (A OR B) stays one negative. */
    @Override protected Collection<Template> extractDisjunctions() throws StreamBaseException {
        return Collections.<Template>singletonList(this);
    }

    /** Hands the negated template, with the bounds around it, to outNegatives; nothing positive is left. */
    @Override protected Template extractNegations(Bound minBound, Bound maxBound, Collection<OrderedTemplate> outNegatives)
            throws StreamBaseException {
        // Returning null removes the NOT from the positive tree; it survives only as this negative
        // entry with its surrounding bounds.
        outNegatives.add(new OrderedTemplate(template, minBound, maxBound));
        return null;
    }

    /** A negation has no position of its own. */
    @Override protected Bound getMinBound(Bound.Type type, TemplatePlanContext ctxt) {
        return null;
    }

    @Override protected Bound getMaxBound(Bound.Type type, TemplatePlanContext ctxt) {
        return null;
    }

    /**
     * Reached only when nothing positive surrounds the negation, since negatives are otherwise
     * planned through continuePlan.
     */
    @Override Stream plan(TemplatePlanContext ctxt, ParsedPredicate predicate) throws StreamBaseException {
        throw new TypecheckException(getLocation(),
                Msg.format("Negative pattern {0} must be preceded or followed by a positive pattern", this));
    }

    /**
     * Keeps the incoming tuples for which the negated stream's cache holds no row above minMin,
     * at most maxMin and below maxMax that satisfies the predicate.
     */
    @Override Stream continuePlan(TemplatePlanContext ctxt, Stream incoming, Bound minMinBound, Bound maxMinBound,
            Bound maxMaxBound, ParsedPredicate predicate, Set<TupleHandle> incomingAliases) throws StreamBaseException {
        // Only a single stream can be negated, so a compound such as NOT (A THEN B) is rejected.
        if (!(template instanceof StreamTemplate))
            throw new TypecheckException(getLocation(),
                    Msg.format("Only a single stream can be negated, not {0}", template));
        StreamTemplate st = (StreamTemplate) template;
        AppBuilder builder = ctxt.getBuilder();
        // The cache is looked up by the first input stream item together with the alias, the same
        // key used when the cache was made.
        AppQueryTable qt = ctxt.getStreamCache(new AliasedInputStreamRef(st.getInputStreamItems().get(0), st.getAlias()));
        TupleHandle aliasHandle = st.getAliases().get(st.getAlias()).getTupleHandle();

        ExprContext exprCtxt = builder.newExprContext();
        exprCtxt.addFieldReferences(incoming);
        // Cache fields are registered under the "cache" prefix, which the field names built in
        // addBound rely on.
        exprCtxt.addFieldReferences("cache", qt);

        List<CExpr> predicates = new ArrayList<CExpr>();
        // The predicate is rewritten so that references to the negated alias read the cache row's
        // handle instead.
        if (predicate != null)
            predicates.add(predicate.rewrite(aliasHandle, qt.getTupleHandle(), incoming));
        // A cached row counts only if it lies strictly above the minimum-minimum bound, at or
        // below the maximum-minimum bound and strictly below the maximum-maximum bound. A null
        // bound adds no condition.
        addBound(predicates, exprCtxt, ctxt, minMinBound, ">");
        addBound(predicates, exprCtxt, ctxt, maxMinBound, "<=");
        addBound(predicates, exprCtxt, ctxt, maxMaxBound, "<");
        // With no predicate and no bounds, every cached row counts against the match.
        if (predicates.isEmpty())
            predicates.add(CValue.literal(true));
        CExpr where = PredicateInspector.andTogether(predicates);

        // The count field's name is built from this object's identity hash.
        String countField = "__not" + System.identityHashCode(this) + "_count__";
        List<String> preserve = new ArrayList<String>();
        for (Schema.Field f : incoming.getSchema().getFields())
            preserve.add(f.getName());
        // count(field) counts the matching cached rows; when there is none the query's no-match
        // values (the cache row as nulls) are aggregated instead, which counts 0, so every
        // incoming tuple gets a count.
        Stream counted = builder.aggregateQueryTable(incoming, qt, countField, "count(current." + SEQ_ID + ")", where,
                preserve.toArray(new String[preserve.size()]));
        TypecheckInfo countInfo = null;
        // The operator that aggregateQueryTable created is found as the one whose only output is
        // the counted stream; if several match, the last one wins.
        for (com.melnodor.sb.runtime.Item item : builder.getItems())
            if (item instanceof Operator && ((Operator) item).getOutputCount() == 1
                    && ((Operator) item).getOutput(0).getStream() == counted)
                countInfo = ((Operator) item).getTypecheckInfo();
        // The null no-match row is attached only when that operator's typecheck info is a
        // ReadDeleteQueryTypecheckInfo.
        if (countInfo instanceof ReadDeleteQueryTypecheckInfo) {
            NamedSimpleExprBindings nulls = new NamedSimpleExprBindings();
            List<TargetedSimpleExpr> values = new ArrayList<TargetedSimpleExpr>();
            for (Schema.Field f : qt.getSchema().getFields())
                values.add(CValue.nullValue(f).createNamedSimpleExpr(f.getName()));
            nulls.add(qt, values.toArray(new TargetedSimpleExpr[values.size()]));
            ((ReadDeleteQueryTypecheckInfo) countInfo).addNoMatch(nulls);
        }
        // Matches with any qualifying cached row are dropped here. The count field is then removed
        // so downstream sees the incoming schema.
        Stream unmatched = builder.filterStream(counted, countField + " == 0");
        AppBuilder.MapBuilder drop = new AppBuilder.MapBuilder(builder, unmatched);
        drop.removeField(countField);
        return drop.createStream();
    }

    private static void addBound(List<CExpr> predicates, ExprContext exprCtxt, TemplatePlanContext ctxt,
            Bound bound, String op) throws StreamBaseException {
        if (bound == null)
            return;
        // A sequence-id bound compares the cache's SEQ_ID field, while a window bound compares the
        // plan's order field.
        String field = bound.getType() == Bound.Type.TYPE_SEQ_ID ? "cache." + SEQ_ID : "cache." + ctxt.getOrderField();
        // This produces, for example, "(cache.F > x)", where F is the chosen field and x is the
        // bound's text.
        predicates.add(exprCtxt.parse("(" + field + " " + op + " " + bound.getExpr() + ")"));
    }

    @Override public String toString() {
        return "NOT " + template;
    }

    @Override void printStreamSQL(SQLRep rep, Operator operator) throws NoSQLRepException {
        rep.print("NOT ");
        template.printStreamSQL(rep, operator);
    }

    /** A pattern that matched outputs nothing of what did not occur. */
    @Override protected void addOutputFields(ArrayList<Schema.Field> fields) {
    }

    @Override public void setupExprContext(ExprContext ctxt) {
        // Expression setup, input items and stream templates all come from the negated template,
        // so its alias stays known to the predicate.
        template.setupExprContext(ctxt);
    }

    @Override protected void addInputStreamItems(ArrayList<InputStreamRef> ret) {
        template.addInputStreamItems(ret);
    }

    @Override public List<StreamTemplate> getStreamTemplates() {
        return template.getStreamTemplates();
    }
}
