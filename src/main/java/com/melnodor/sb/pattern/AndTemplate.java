/*
 * Combines two sub-templates into one that matches when both occur within the window, in either
 * order. Queries about aliases, output fields, expression context, input streams, stream templates
 * and SQL text are forwarded to templateA and then templateB. extractDisjunctions distributes the
 * AND over each side's alternatives, and extractNegations collects the negated parts of both
 * sides. plan builds an A-then-B chain and a B-then-A chain and unions them. continuePlan chains
 * both sides after an incoming stream, planning first whichever side the predicate can filter.
 */
package com.melnodor.sb.pattern;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.convert.NoSQLRepException;
import com.melnodor.sb.convert.SQLRep;
import com.melnodor.sb.expr.ExprContext;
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
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AndTemplate extends Template {
    private final Template templateA;
    private final Template templateB;
    
    public AndTemplate(Template templateA, Template templateB) {
        this.templateA = templateA;
        this.templateB = templateB;
        // The location spans from the start of one sub-template's location to the end of the
        // other's.
        setLocation(TextLocation.superSet(templateA.getLocation(), templateB.getLocation()));
    }
    
    @Override protected void getAliases(Map<String, TupleItem> result) throws TypecheckException {
        templateA.getAliases(result);
        templateB.getAliases(result);
    }
    

    @Override protected Collection<Template> extractDisjunctions() throws StreamBaseException {
        Collection<Template> result = new ArrayList<>();
        // Builds the cross product of both sides' alternatives. For example, 2 alternatives from A
        // and 3 from B give 6 AndTemplates, one per pair. If either side yields none, the result
        // is empty.
        for(Template subA : templateA.extractDisjunctions())
            for(Template subB : templateB.extractDisjunctions())
                result.add(new AndTemplate(subA, subB));
        return result;
    }
    
    @Override protected Template extractNegations(Bound minBound, Bound maxBound, Collection<OrderedTemplate> outNegatives) throws StreamBaseException {
        // Both sides append their negated parts to the shared outNegatives collection, A's before
        // B's. A null positive part means that side keeps no positive template, so the other side
        // is returned alone. If both are null, null is returned.
        Template positiveA = templateA.extractNegations(minBound, maxBound, outNegatives);
        Template positiveB = templateB.extractNegations(minBound, maxBound, outNegatives);
        if(positiveA == null)
            return positiveB;
        if(positiveB == null)
            return positiveA;
        
        return new AndTemplate(positiveA, positiveB);
    }

    /**
     * When both sides have a bound, their expressions are combined as "min(a, b)". A side without
     * a bound defers to the other, and the result is null if neither side has one. Each side's
     * bound is recomputed on every use rather than stored.
     */
    @Override protected Bound getMinBound(Bound.Type type, TemplatePlanContext ctxt) {
        if(templateA.getMinBound(type, ctxt) == null)
            return templateB.getMinBound(type, ctxt);
        if(templateB.getMinBound(type, ctxt) == null)
            return templateA.getMinBound(type, ctxt);
        String minExpr = Msg.formatSourceCode("min({0}, {1})", 
                templateA.getMinBound(type, ctxt).getExpr(), templateB.getMinBound(type, ctxt).getExpr());
        return new Bound(type, minExpr);
    }

    /**
     * Mirrors getMinBound but combines the expressions with "max(a, b)".
     */
    @Override public Bound getMaxBound(Bound.Type type, TemplatePlanContext ctxt) {
        if(templateA.getMaxBound(type, ctxt) == null)
            return templateB.getMaxBound(type, ctxt);
        if(templateB.getMaxBound(type, ctxt) == null)
            return templateA.getMaxBound(type, ctxt);
        String maxExpr = Msg.formatSourceCode("max({0}, {1})", 
                templateA.getMaxBound(type, ctxt).getExpr(), templateB.getMaxBound(type, ctxt).getExpr());
        return new Bound(type, maxExpr);
    }
    
    @Override public Stream plan(TemplatePlanContext ctxt, ParsedPredicate predicate) throws StreamBaseException {
        AppBuilder builder = ctxt.getBuilder();
        
        ParsedPredicate aFirst = null;
        ParsedPredicate aRest = null;
        ParsedPredicate bFirst = null;
        ParsedPredicate bRest = null;
        // Each side gets the part of the predicate that refers only to its own tuple handles, to
        // filter its own plan. The leftover is applied when the other side is joined on. Without a
        // predicate, all four parts stay null.
        if (predicate != null) {
            ParsedPredicate.SplitPredicate splitA = predicate.specialize(templateA.getTupleHandles());
            aFirst = splitA.specialized;
            aRest = splitA.leftover;
            ParsedPredicate.SplitPredicate splitB = predicate.specialize(templateB.getTupleHandles());
            bFirst = splitB.specialized;
            bRest = splitB.leftover;
        }
        
        Bound aMax = templateA.getMaxBound(Bound.Type.TYPE_WINDOW, ctxt);
        // B may only match from A's latest window value minus the window size. For example, if A's
        // max bound is "t" and the window size is 10, the bound is "t - 10". aMax must be non-null
        // here, or getExpr fails.
        Bound bMin = new Bound(Bound.Type.TYPE_WINDOW, aMax.getExpr() + " - " + ctxt.getWindowSize());
        // A's planned stream becomes B's incoming stream, with A's handles as incoming aliases, so
        // that aRest can refer to fields from both sides.
        Stream path1 = templateB.continuePlan(ctxt, templateA.plan(ctxt, aFirst), 
                        bMin, null, null, aRest, templateA.getTupleHandles());
        

        Bound bMax = templateB.getMaxBound(Bound.Type.TYPE_WINDOW, ctxt);
        // Mirror of path1: B is planned first, and A is bounded relative to B's latest window
        // value.
        Bound aMin = new Bound(Bound.Type.TYPE_WINDOW, bMax.getExpr() + " - " + ctxt.getWindowSize());
        Stream path2 = templateA.continuePlan(ctxt, templateB.plan(ctxt, bFirst), 
                        aMin, null, null, bRest, templateB.getTupleHandles());
        
        // The union covers both arrival orders, A before B and B before A.
        return builder.unionStreams(path1, path2);
    }

    @Override public Stream continuePlan(TemplatePlanContext ctxt, Stream incoming, Bound minMinBound, Bound maxMinBound,
            Bound maxMaxBound, ParsedPredicate predicate, Set<TupleHandle> incomingAliases)
            throws StreamBaseException {
        AppBuilder builder = ctxt.getBuilder();
        
        ParsedPredicate predFirst = null;
        Template firstPlanned = templateA;
        Template secondPlanned = templateB;
        // If no part of the predicate applies to the incoming aliases plus A's handles, B is
        // planned first so that its part can filter early. Otherwise A goes first. predicate is
        // reassigned to the leftover, which then filters the second side.
        if (predicate != null) {
            ParsedPredicate.SplitPredicate splitA = predicate.specializeWithUnion(incomingAliases, templateA.getTupleHandles());
            ParsedPredicate.SplitPredicate splitB = predicate.specializeWithUnion(incomingAliases, templateB.getTupleHandles());
            if (splitA.specialized == null) {
                predFirst = splitB.specialized;
                predicate = splitB.leftover;
                firstPlanned = templateB;
                secondPlanned = templateA;
            } else {
                predFirst = splitA.specialized;
                predicate = splitA.leftover;
            }
        }
        
        // maxMinBound is not passed down to either side. It is checked once, after both sides are
        // joined.
        Stream justFirst = firstPlanned.continuePlan(ctxt, incoming, minMinBound, null, maxMaxBound, predFirst, incomingAliases);
        // The second side receives incomingAliases together with the first side's tuple handles
        // as its incoming aliases.
        Set<TupleHandle> secondIncoming = new HashSet<>(incomingAliases);
        secondIncoming.addAll(firstPlanned.getTupleHandles());
        Stream aAndB = secondPlanned.continuePlan(ctxt, justFirst, minMinBound, 
                null, maxMaxBound, predicate, secondIncoming);
        
        String filterExpr = "";
        // When maxMinBound is given, the combined minimum of both sides must not exceed it, for
        // example "min(a, b) <= m". In that case getMinBound must return a non-null bound.
        if(maxMinBound != null)
            filterExpr = Msg.formatSourceCode("{0} <= {1}", getMinBound(maxMinBound.getType(), ctxt).getExpr(), maxMinBound.getExpr());
        if(!"".equals(filterExpr))
            return builder.filterStream(aAndB, filterExpr);
        
        return aAndB;
    }

    @Override public String toString() {
        return "(" + templateA + " AND " + templateB + ")";
    }

    

    /**
     * Prints the same parenthesized "A AND B" shape as toString, with each side printing its own
     * SQL.
     */
    @Override void printStreamSQL(SQLRep rep, Operator operator) throws NoSQLRepException {
        rep.print("(");
        templateA.printStreamSQL(rep, operator);
        rep.print(" AND ");
        templateB.printStreamSQL(rep, operator);
        rep.print(")");
    }

    @Override protected void addOutputFields(ArrayList<Schema.Field> fields) {
        templateA.addOutputFields(fields);
        templateB.addOutputFields(fields);
    }

    @Override public void setupExprContext(ExprContext ctxt) {
        templateA.setupExprContext(ctxt);
        templateB.setupExprContext(ctxt);
    }

    @Override protected void addInputStreamItems(ArrayList<InputStreamRef> ret) {
        templateA.addInputStreamItems(ret);
        templateB.addInputStreamItems(ret);
    }
    
    /**
     * A's stream templates come before B's, and any duplicates are kept.
     */
    @Override public List<StreamTemplate> getStreamTemplates() {
        List<StreamTemplate> ret = new ArrayList<>();
        ret.addAll(templateA.getStreamTemplates());
        ret.addAll(templateB.getStreamTemplates());
        return ret;
    }
}
