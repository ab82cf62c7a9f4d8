/*
 * Defines the pattern template tree: alias collection, window bounds, output schema and the
 * planning calls that turn a pattern into streams. normalize rewrites any tree into an OR of
 * positive-with-negatives templates: it splits the tree into disjuncts, then pulls negations out
 * of each disjunct. The public getters create an empty collection and let the abstract protected
 * methods fill it in recursively. Planning starts with plan on the first template and continues
 * with continuePlan, passing the incoming stream, bounds and aliases already bound. filter applies
 * any leftover predicate at the end.
 */
package com.melnodor.sb.pattern;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.convert.NoSQLRepException;
import com.melnodor.sb.convert.SQLRep;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.TupleHandle;
import com.melnodor.sb.expr.TupleItem;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.runtime.Operator;
import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.streamsql.SSQLElement;
import com.melnodor.sb.typecheck.AppBuilder;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class Template extends SSQLElement {
    /**
     * Name of the per-event sequence-id field; bounds of type TYPE_SEQ_ID compare against it.
     */
    public static final String SEQ_ID = "__SEQ_ID__";
    /**
     * Suffix shared by the window-order fields that PositiveNegativeTemplate adds to streams.
     */
    public static final String WINDOW_ORDER = "__WINDOW_ORDER__";

    public final Map<String, TupleItem> getAliases()
            throws TypecheckException {
        // A LinkedHashMap keeps aliases in the order the subclasses add them.
        Map<String, TupleItem> aliases = new LinkedHashMap<String, TupleItem>();
        getAliases(aliases);
        return aliases;
    }

    protected abstract void getAliases(Map<String, TupleItem> result)
            throws TypecheckException;

    protected final Set<TupleHandle> getTupleHandles()
            throws TypecheckException {
        Set<TupleHandle> tupleHandles = new HashSet<TupleHandle>();
        // Handles are gathered into a set, so two aliases that map to the same handle count once.
        Map<String, TupleItem> aliases = getAliases();

        for (TupleItem tupleItem : aliases.values()) {
            tupleHandles.add(tupleItem.getTupleHandle());
        }

        return tupleHandles;
    }

    /** Get the minimum bound of the given type */
    protected abstract Bound getMinBound(Bound.Type type, TemplatePlanContext ctxt);

    /** Get the maximum bound of the given type */
    protected abstract Bound getMaxBound(Bound.Type type, TemplatePlanContext ctxt);

    /**
     * Put all disjunctions on top, and separate out the negations of each
     * disjunction
     * 
     * @throws StreamBaseException
     */
    public final Template normalize() throws StreamBaseException {
        // Each disjunct holds no OR, so negation extraction below can work on it alone.
        Collection<Template> disjunctions = extractDisjunctions();

        Msg.debug(Msg.format("Template {0} in disjunction form is {1}",
                             this,
                             Util.join(" OR ", disjunctions)));

        Template normalized = null;
        for (Template disjunction : disjunctions) {
            Collection<OrderedTemplate> negatives =
                new ArrayList<OrderedTemplate>();
            // extractNegations returns the positive remainder and adds the negative parts to
            // negatives. A null result means the disjunct is purely negative.
            Template positive =
                disjunction.extractNegations(null, null, negatives);
            if (positive == null) {
                throw new TypecheckException(this,
                                             Msg.format("Negative pattern {0} must be preceded or followed by a positive pattern",
                                                        disjunction));
            }

            Template t = new PositiveNegativeTemplate(positive, negatives);
            // The OR is built left-nested: disjuncts A, B, C give Or(Or(A', B'), C'). When there
            // are no disjuncts, normalize returns null.
            normalized = normalized == null ? t : new OrTemplate(normalized, t);
        }

        Msg.debug(Msg.format("Template {0} in normal form is {1}",
                             this,
                             normalized));

        return normalized;
    }

    protected abstract Collection<Template> extractDisjunctions()
            throws StreamBaseException;

    protected abstract Template extractNegations(Bound minBound,
                                                 Bound maxBound,
                                                 Collection<OrderedTemplate> outNegatives)
            throws StreamBaseException;

    abstract Stream plan(TemplatePlanContext ctxt,
                         ParsedPredicate predicate) throws StreamBaseException;

    abstract Stream continuePlan(TemplatePlanContext ctxt,
                                 Stream incoming,
                                 Bound minMinBound,
                                 Bound maxMinBound,
                                 Bound maxMaxBound,
                                 ParsedPredicate predicate,
                                 Set<TupleHandle> incomingAliases)
            throws StreamBaseException;

    abstract void printStreamSQL(SQLRep rep, Operator operator)
            throws NoSQLRepException;

    public final Schema getOutputSchema() {
        ArrayList<Schema.Field> fields = new ArrayList<Schema.Field>();
        addOutputFields(fields);
        // The schema is built from the fields the subclasses add, with a null first argument.
        return new Schema(null, fields);
    }

    protected abstract void addOutputFields(ArrayList<Schema.Field> fields);

    public abstract void setupExprContext(ExprContext ctxt);

    public final List<InputStreamRef> getInputStreamItems() {
        ArrayList<InputStreamRef> ret = new ArrayList<InputStreamRef>();
        addInputStreamItems(ret);
        return ret;
    }

    protected abstract void addInputStreamItems(ArrayList<InputStreamRef> ret);

    protected Stream filter(TemplatePlanContext ctxt,
                            Stream stream,
                            ParsedPredicate predicate)
            throws StreamBaseException {
        // A null predicate means nothing is left to apply, so the stream is returned as is.
        if (predicate == null) {
            return stream;
        }

        AppBuilder builder = ctxt.getBuilder();
        CExpr rewrittenPredicate = null;
        try {
            rewrittenPredicate = predicate.rewrite(stream);
        }
        catch (TypecheckException ex) {
            // Rewrite errors are thrown again with this template's location, so users see where in
            // the pattern the failure arose.
            throw new TypecheckException(this.getLocation(), ex);
        }
        return builder.filterStream(stream, rewrittenPredicate);
    }

    public abstract List<StreamTemplate> getStreamTemplates();
}
