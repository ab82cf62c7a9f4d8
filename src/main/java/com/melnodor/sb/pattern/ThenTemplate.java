/*
 * Composes two templates so that a match of the first one (A) comes before a match of the second
 * (B). Planning runs in reverse order: B is planned first, and A then continues on B's output
 * stream. A is limited to sequence ids below B's minimum and to window values no earlier than B's
 * maximum minus the window size. Incoming predicates are split three ways: the part that touches
 * only B, the part that touches both sides, and a leftover. Disjunctions are expanded as a cross
 * product, and negations are pushed into each side with bounds taken from the neighbour. The
 * remaining methods delegate to A and then B, in that order.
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
import com.melnodor.sb.pattern.Bound.Type;
import com.melnodor.sb.pattern.ParsedPredicate.SplitPredicate;
import com.melnodor.sb.runtime.Operator;
import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.TextLocation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ThenTemplate extends Template {

    private final Template templateA;
    private final Template templateB;

    public ThenTemplate(Template templateA, Template templateB) {
        this.templateA = templateA;
        this.templateB = templateB;
        setLocation(TextLocation.superSet(templateA.getLocation(), 
                                          templateB.getLocation()));
    }

    @Override
    protected void getAliases(Map<String, TupleItem> result) throws TypecheckException {
        // A's aliases go into the shared map before B's.
        this.templateA.getAliases(result);
        this.templateB.getAliases(result);
    }


    @Override
    protected Collection<Template> extractDisjunctions()
        throws StreamBaseException
    {
        // Distribute the disjunctions across the template
        Collection<Template> result = new ArrayList<Template>();
        // Each alternative of A is paired with each alternative of B. For example, 2 alternatives
        // for A and 3 for B give 6 templates, and an empty list on either side gives none.
        for (Template subA : this.templateA.extractDisjunctions()) {
            for (Template subB : this.templateB.extractDisjunctions()) {
                result.add(new ThenTemplate(subA, subB));
            }
        }
        return result;
    }

    @Override
    protected Template extractNegations(Bound minBound,
                                        Bound maxBound,
                                        Collection<OrderedTemplate> outNegatives)
        throws StreamBaseException
    {
        // Just push the negations as far in as you can
        final Type type = Bound.Type.TYPE_SEQ_ID;
        // Check for Not then Not
        if (this.templateA.getMaxBound(type, null) == null &&
            this.templateB.getMinBound(type, null) == null)
        {
            throw new TypecheckException(this.getLocation(), 
                                         Msg.format("Pattern {1} cannot " +
                                                    "follow pattern {0}, " +
                                                    "because a negative " +
                                                    "cannot follow a " +
                                                    "negative", 
                                                    this.templateA, 
                                                    this.templateB));
        }
        // A's negations may reach at most B's earliest sequence id, and B's may start no earlier
        // than A's latest.
        Template positiveA =
            this.templateA.extractNegations(minBound, 
                                            this.templateB.getMinBound(type, null),
                                            outNegatives);
        Template positiveB =
            this.templateB.extractNegations(this.templateA.getMaxBound(type, null),
                                            maxBound,
                                            outNegatives);
        // A null side had no positive part left, so the other side alone is returned, without any
        // THEN wrapper.
        if (positiveA == null) {
            return positiveB;
        } else if (positiveB == null) {
            return positiveA;
        }
        return new ThenTemplate(positiveA, positiveB);
    }

    @Override
    protected Bound getMinBound(Type type, TemplatePlanContext ctxt) {
        // The earliest bound comes from A when A has one, and falls back to B.
        if (this.templateA.getMinBound(type, ctxt) != null) {
            return this.templateA.getMinBound(type, ctxt);
        } else {
            return this.templateB.getMinBound(type, ctxt);
        }
    }

    @Override
    protected Bound getMaxBound(Type type, TemplatePlanContext ctxt) {
        // The latest bound comes from B when B has one, and falls back to A.
        if (this.templateB.getMaxBound(type, ctxt) != null) {
            return this.templateB.getMaxBound(type, ctxt);
        } else {
            return this.templateA.getMaxBound(type, ctxt);
        }
    }


    // Look for a before all b's by planning on the b's, then
    // finding the a's before min(b's) and after max(b's) - windowSize
    @Override
    public Stream plan(TemplatePlanContext ctxt, ParsedPredicate predicate)
        throws StreamBaseException
    {
        // Split off the predicates that involve only B, then those involving A and B:
        ParsedPredicate bPred = null;
        ParsedPredicate bothPred = null;
        if (predicate != null) {
            // Conjuncts that use only B's tuple handles are applied while planning B. Conjuncts
            // over A and B together are kept for A's continuation, which sees B's tuples.
            SplitPredicate splitB = predicate.specialize(this.templateB.getTupleHandles());
            bPred = splitB.specialized;
            predicate = splitB.leftover;
            if (predicate != null) {
                SplitPredicate splitBoth = 
                    predicate.specializeWithUnion(this.templateA.getTupleHandles(),
                                                  this.templateB.getTupleHandles());
                bothPred = splitBoth.specialized;
                predicate = splitBoth.leftover;
            }

            
        }

        // plan on B
        Stream justB = this.templateB.plan(ctxt, bPred);

        // Now plan on A.
        Bound aMinMinBound = 
            new Bound(Type.TYPE_WINDOW,
                      Msg.formatSourceCode("{0} - {1}", this.templateB.getMaxBound(Type.TYPE_WINDOW, ctxt).getExpr(),
                                           ctxt.getWindowSize()));
        // A's sequence ids must stay below B's earliest sequence id, which keeps A before B.
        Bound aMaxMaxBound =
            this.templateB.getMinBound(Type.TYPE_SEQ_ID, ctxt);
        // B's handles are passed as incoming aliases so that bothPred can refer to B's fields
        // while A is planned.
        return this.templateA.continuePlan(ctxt, justB,
                                           aMinMinBound, null, aMaxMaxBound,
                                           bothPred,
                                           this.templateB.getTupleHandles());
    }

    @Override
    public Stream continuePlan(TemplatePlanContext ctxt, Stream incoming,
                               Bound minMinBound, Bound maxMinBound, Bound maxMaxBound,
                               ParsedPredicate predicate,
                               Set<TupleHandle> incomingAliases)
        throws StreamBaseException
    {
        this.templateA.getMaxBound(Type.TYPE_SEQ_ID, ctxt);
        // Split off the predicates that involve only the incoming aliases and B,
        // then those involving A, B and the incoming aliases:
        ParsedPredicate bPred = null;
        ParsedPredicate bothPred = null;
        if (predicate != null) {
            // The B-level split also allows the aliases of earlier templates, since their tuples
            // are already in the incoming stream.
            SplitPredicate splitB = 
                predicate.specializeWithUnion(incomingAliases,
                                              this.templateB.getTupleHandles());
            bPred = splitB.specialized;
            predicate = splitB.leftover;
            if (predicate != null) {
                SplitPredicate splitBoth = 
                    predicate.specializeWithUnion(this.templateA.getTupleHandles(),
                                                  this.templateB.getTupleHandles(),
                                                  incomingAliases);
                bothPred = splitBoth.specialized;
                predicate = splitBoth.leftover;

            }
        }

        // B inherits the caller's bounds unchanged, because it is the part joined to the incoming
        // stream first.
        Stream justB = 
            this.templateB.continuePlan(ctxt, incoming,
                                        minMinBound, maxMinBound, maxMaxBound,
                                        bPred, incomingAliases);

        Bound aMaxMaxBound =
            this.templateB.getMinBound(Type.TYPE_SEQ_ID, ctxt);
        // A caller's lower window bound takes precedence. Only without one is the bound derived
        // from B's latest window bound minus the window size, as in plan.
        Bound aMinMinBound = minMinBound;
        if (aMinMinBound == null) {
            String minMinExpr =
                Msg.formatSourceCode("({0} - {1})",
                                     this.templateB.getMaxBound(Type.TYPE_WINDOW, ctxt).getExpr(),
                                     ctxt.getWindowSize());
            aMinMinBound = new Bound(Type.TYPE_WINDOW, minMinExpr);
        }
        // This is a copy, so adding B's handles leaves the caller's set unchanged.
        Set<TupleHandle> aIncoming = new HashSet<>(incomingAliases);
        aIncoming.addAll(this.templateB.getTupleHandles());
        return this.templateA.continuePlan(ctxt, justB,
                                           aMinMinBound, maxMinBound, 
                                           aMaxMaxBound,
                                           bothPred,
                                           aIncoming);
    }


    @Override
    public String toString() {
        return "(" + this.templateA + " THEN " + this.templateB + ")";
    }

    @Override
    void printStreamSQL(SQLRep rep, Operator operator)
        throws NoSQLRepException 
    {
        // Produces the same "(A THEN B)" form as toString.
        rep.print("(");
        this.templateA.printStreamSQL(rep, operator);
        rep.print(" THEN ");
        this.templateB.printStreamSQL(rep, operator);
        rep.print(")");
    }

    @Override
    protected void addOutputFields(ArrayList<Schema.Field> fields) {
        this.templateA.addOutputFields(fields);
        this.templateB.addOutputFields(fields);
    }

    @Override
    public void setupExprContext(ExprContext ctxt) {
        this.templateA.setupExprContext(ctxt);
        this.templateB.setupExprContext(ctxt);
    }

    @Override
    protected void addInputStreamItems(ArrayList<InputStreamRef> ret) {
        this.templateA.addInputStreamItems(ret);
        this.templateB.addInputStreamItems(ret);
    }
    @Override
    public List<StreamTemplate> getStreamTemplates() {
        List<StreamTemplate> ret = new ArrayList<StreamTemplate>();
        // A's stream templates come first, then B's.
        ret.addAll(this.templateA.getStreamTemplates());
        ret.addAll(this.templateB.getStreamTemplates());
        return ret;
    }
}
