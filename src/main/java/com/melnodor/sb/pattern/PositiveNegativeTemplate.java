/*
 * Holds a pattern in normal form: one positive template plus negative templates that must not
 * match near it, and plans it into streams. Planning runs the positive template first, then
 * filters its output through a NotTemplate for each negative in turn, and finally applies whatever
 * predicate is left. Each negative needs a lower and an upper window-order bound. Missing bounds
 * come from bounds passed in or from fields added to the stream. When no upper bound exists,
 * matching is driven by the polling stream so that negatives are judged only after the window has
 * passed.
 */
package com.melnodor.sb.pattern;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.expr.TupleHandle;
import com.melnodor.sb.expr.TupleItem;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.typecheck.AppBuilder;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.TextLocation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PositiveNegativeTemplate extends GeneratedTemplate {

    private final Template                    positive;
    /**
     * Each entry pairs a negative template with its own optional min and max bounds; a null bound
     * means the shared bound computed during planning is used.
     */
    private final Collection<OrderedTemplate> negatives;

    public PositiveNegativeTemplate(Template positive,
                                    Collection<OrderedTemplate> negatives)
    {
        assert positive != null;
        this.positive = positive;
        this.setLocation(positive.getLocation());
        this.negatives = negatives;

        // Widens the location so that errors cover the whole text span of the positive template
        // and every negative.
        for (OrderedTemplate neg : negatives) {
            setLocation(TextLocation.superSet(neg.getTemplate().getLocation(),
                                              this.getLocation()));
        }
    }

    @Override
    protected void getAliases(Map<String,TupleItem> result)
        throws TypecheckException
    {
        // Only the positive template's aliases are exposed to callers.
        positive.getAliases(result);
        for (OrderedTemplate negative : negatives) {
            // Negatives are checked against a copy, so a reused stream alias still raises
            // StreamTemplate's duplicate error. Their own aliases stay out of the caller's map.
            Map<String,TupleItem> unused = new HashMap<String,TupleItem>(result);
            negative.getTemplate().getAliases(unused);
        }
    }

    /**
     * Template.normalize builds this type from the results of disjunction and negation extraction.
     * This method and the next three throw UnsupportedOperationException if called.
     */
    @Override
    protected Collection<Template> extractDisjunctions()
        throws StreamBaseException
    {
        throw new UnsupportedOperationException();
    }

    @Override
    protected Template extractNegations(Bound minBound,
                                        Bound maxBound,
                                        Collection<OrderedTemplate> outNegatives)
        throws StreamBaseException
    {
        throw new UnsupportedOperationException();
    }

    @Override
    protected Bound getMinBound(Bound.Type type, TemplatePlanContext ctxt) {
        throw new UnsupportedOperationException();
    }

    @Override
    protected Bound getMaxBound(Bound.Type type, TemplatePlanContext ctxt) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Stream plan(TemplatePlanContext ctxt, ParsedPredicate predicate)
        throws StreamBaseException
    {
        // A top-level plan has no incoming stream, no bounds and no aliases bound by earlier
        // templates.
        return continuePlan(ctxt,
                            null,
                            null,
                            null,
                            null,
                            predicate,
                            new HashSet<TupleHandle>());
    }

    @Override
    public Stream continuePlan(TemplatePlanContext ctxt,
                               Stream _incoming,
                               Bound _minMinBound,
                               Bound _maxMinBound,
                               Bound _maxMaxBound,
                               ParsedPredicate predicate,
                               Set<TupleHandle> incomingAliases)
        throws StreamBaseException
    {
        // Split off the part of the predicate that applies to the positive template
        ParsedPredicate posPred = null;

        if (predicate != null) {
            // The predicate part that mentions only the positive template's handles and incoming
            // aliases is pushed into positive planning. The rest is saved for the negatives and
            // the final filter.
            ParsedPredicate.SplitPredicate splitPositive =
                predicate.specializeWithUnion(positive.getTupleHandles(),
                                              incomingAliases);
            if (splitPositive.specialized != null) {
                posPred = splitPositive.specialized;
                predicate = splitPositive.leftover;
            }
        }

        AppBuilder builder = ctxt.getBuilder();

        // Both flags stay true when there are no negatives. A negative counts as bounded on a side
        // if it has its own bound there or a bound was passed in.
        boolean allMinBounded = true;
        boolean allMaxBounded = true;
        for (OrderedTemplate negative : negatives) {
            if (negative.getMinBound() == null && _minMinBound == null) {
                allMinBounded = false;
            }

            if (negative.getMaxBound() == null && _maxMaxBound == null) {
                allMaxBounded = false;
            }
        }

        Stream positiveResults;
        // Every negative has an upper limit, so the positive template is planned directly on its
        // input, or continued from the incoming stream when one exists.
        if (allMaxBounded) {
            if (_incoming == null) {
                positiveResults = positive.plan(ctxt, posPred);
            }
            else {
                positiveResults =
                    positive.continuePlan(ctxt,
                                          _incoming,
                                          _minMinBound,
                                          _maxMinBound,
                                          _maxMaxBound,
                                          posPred,
                                          incomingAliases);
            }

            // Needed if there is no minimum minBound
            if (!allMinBounded) {
                AppBuilder.MapBuilder minBoundAdder =
                    new AppBuilder.MapBuilder(builder, positiveResults);
                // Including the identity hash code gives this instance's added field its own name.
                // The suffix matches Template.WINDOW_ORDER.
                String minBoundFieldName =
                    "__min" + System.identityHashCode(this) + "__WINDOW_ORDER__";
                // The lower limit is the positive match's latest window order minus the window
                // size. With a max of 50 and a window of 10, negatives must be after 40.
                String minBoundFieldValue =
                    Msg.formatSourceCode("{0} - {1}",
                                         positive.getMaxBound(Bound.Type.TYPE_WINDOW,
                                                              ctxt).getExpr(),
                                         ctxt.getWindowSize());
                minBoundAdder.addField(minBoundFieldName, minBoundFieldValue);
                positiveResults = minBoundAdder.createStream();
                _minMinBound = new Bound(Bound.Type.TYPE_WINDOW, minBoundFieldName);
            }
        }
        else {
            // Here at least one negative has no upper limit; if one also lacks a lower limit,
            // nothing can bound it at all.
            if (!allMinBounded) {
                throw new TypecheckException(getLocation(),
                                             "Negative patterns must be preceded or followed by a positive pattern");
            }

            Stream pollingStream = ctxt.getPollingStream();

            // This branch only occurs when no incoming bounds exist: an incoming max bound would
            // have made every negative max-bounded.
            assert _maxMaxBound == null;
            assert _minMinBound == null;
            assert _maxMinBound == null;

            AppBuilder.MapBuilder minBoundAdder = new AppBuilder.MapBuilder(builder, pollingStream);
            String minMinFieldName =
                "__minMin" + System.identityHashCode(this) + "__WINDOW_ORDER__";
            // Each polling tuple selects positive matches whose window order lies in (pollingTime
            // - window - interval, pollingTime - window]. With time 100, window 10 and interval 2,
            // that is (88, 90], so each match is planned once its window has closed.
            String minMinExpr =
                Msg.format("{0} - {1} - {2}",
                           ctxt.getPollingTimeField(),
                           ctxt.getWindowSize(),
                           ctxt.getActualPollingInterval());
            minBoundAdder.addField(minMinFieldName, minMinExpr);
            _minMinBound = new Bound(Bound.Type.TYPE_WINDOW, minMinFieldName);

            String maxMinFieldName =
                "__maxMin" + System.identityHashCode(this) + "__WINDOW_ORDER__";
            String maxMinExpr = Msg.format("{0} - {1}",
                                           ctxt.getPollingTimeField(),
                                           ctxt.getWindowSize());
            minBoundAdder.addField(maxMinFieldName, maxMinExpr);
            _maxMinBound = new Bound(Bound.Type.TYPE_WINDOW, maxMinFieldName);

            Stream minStream = minBoundAdder.createStream();

            // The positive template is continued from the polling stream, so its matches arrive
            // only when a poll makes them old enough for a negative check.
            positiveResults =
                positive.continuePlan(ctxt,
                                      minStream,
                                      _minMinBound,
                                      _maxMinBound,
                                      _maxMaxBound,
                                      posPred,
                                      incomingAliases);

            AppBuilder.MapBuilder maxBoundAdder =
                new AppBuilder.MapBuilder(builder, positiveResults);
            String maxFieldName =
                "__max" + System.identityHashCode(this) + "__WINDOW_ORDER__";
            // The upper limit for negatives is the positive match's earliest window order plus the
            // window size. A match starting at 89 with a window of 10 gives 99.
            String maxFieldValue =
                Msg.format("{0} + {1}",
                           positive.getMinBound(Bound.Type.TYPE_WINDOW, ctxt).getExpr(),
                           ctxt.getWindowSize());
            maxBoundAdder.addField(maxFieldName, maxFieldValue);
            positiveResults = maxBoundAdder.createStream();
            _maxMaxBound = new Bound(Bound.Type.TYPE_WINDOW, maxFieldName);
        }

        Stream filteredResults = positiveResults;

        for (OrderedTemplate negative : negatives) {
            ParsedPredicate negPred = null;
            if (predicate != null) {
                // Each negative takes the predicate part over incoming, positive and its own
                // handles. The leftover shrinks as negatives are processed, so an earlier negative
                // gets shared conjuncts first.
                ParsedPredicate.SplitPredicate splitNegative =
                    predicate.specializeWithUnion(incomingAliases,
                                                  positive.getTupleHandles(),
                                                  negative.getTemplate().getTupleHandles());
                negPred = splitNegative.specialized;
                predicate = splitNegative.leftover;
            }

            Bound myMinBound = negative.getMinBound();
            Bound myMaxBound = negative.getMaxBound();

            // A negative's own bounds take precedence; otherwise the shared bounds computed above
            // apply, and no max-min bound is passed.
            if (myMinBound == null) {
                myMinBound = _minMinBound;
            }

            if (myMaxBound == null) {
                myMaxBound = _maxMaxBound;
            }

            // The NotTemplate keeps only the tuples of filteredResults for which the negative
            // finds no match within the bounds. Chaining them applies every negative in list
            // order.
            Template t = new NotTemplate(negative.getTemplate());
            filteredResults =
                t.continuePlan(ctxt,
                               filteredResults,
                               myMinBound,
                               null,
                               myMaxBound,
                               negPred,
                               incomingAliases);
        }

        // Conjuncts not claimed by the positive template or by any negative are applied to the
        // final stream.
        return filter(ctxt, filteredResults, predicate);
    }

    @Override
    public String toString() {
        if (negatives.size() > 0) {
            // Negatives print through the collection's own toString, for example "(A WITHOUT
            // [B])".
            return "(" + positive + " WITHOUT " + negatives + ")";
        }

        return positive.toString();
    }

    @Override
    public List<StreamTemplate> getStreamTemplates() {
        List<StreamTemplate> ret = new ArrayList<StreamTemplate>();
        // The positive template's stream templates come first, then those of each negative in
        // iteration order.
        ret.addAll(positive.getStreamTemplates());
        for (OrderedTemplate o : negatives)
            ret.addAll(o.getTemplate().getStreamTemplates());
        return ret;
    }

}
