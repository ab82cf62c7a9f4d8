/*
 * Plans a pattern leaf that matches single events from one input stream under an alias. The tuple
 * handle is private to this template, and the input's schema is kept under it. A first template
 * reads live events through plan, renaming each field with an alias-based mangled name. A later
 * template reads the context's cached copy of the stream through continuePlan, joined to the
 * incoming stream and limited by window-order or sequence-id bounds. The same alias-based mangling
 * names the output fields, the SEQ_ID bound field and the table prefix, so the two paths and
 * getOutputSchema agree on field names.
 */
package com.melnodor.sb.pattern;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.convert.NoSQLRepException;
import com.melnodor.sb.convert.SQLRep;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CExprList;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.TupleHandle;
import com.melnodor.sb.expr.TupleItem;
import com.melnodor.sb.expr.TupleItemFactory;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.qt.gen.PredicateInspector;
import com.melnodor.sb.qt.gen.QueryPlanner;
import com.melnodor.sb.qt.runtime.OrderDefinition;
import com.melnodor.sb.runtime.AppQueryTable;
import com.melnodor.sb.runtime.AppUtil;
import com.melnodor.sb.runtime.InputPort;
import com.melnodor.sb.runtime.Operator;
import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.typecheck.AppBuilder;
import com.melnodor.sb.util.Msg;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;

public class StreamTemplate extends Template {
    private final InputStreamRef inputStream;
    private final String         streamAlias;

    /**
     * Made per template from the alias, so two templates over the same input stream still have
     * distinct handles for predicate rewriting.
     */
    private final TupleHandle    uniqueTupleHandle;
    /**
     * Pairs the unique handle with the input stream's schema; this item is what getAliases and
     * setupExprContext publish for the alias.
     */
    private final TupleItem      uniqueTupleItem;

    public StreamTemplate(InputStreamRef inputStream, String streamAlias) {
        this(inputStream,
             streamAlias,
             new TupleHandle("StreamTemplate_" + streamAlias),
             null);
    }

    private StreamTemplate(InputStreamRef inputStream,
                           String streamAlias,
                           TupleHandle tupleHandle,
                           ParsedPredicate predicate)
    {

        this.inputStream = inputStream;
        this.streamAlias = streamAlias;
        this.uniqueTupleHandle = tupleHandle;
        // Requires the input reference to already carry a tuple item with a schema; the
        // constructor dereferences it immediately.
        Schema schema = this.inputStream.getTupleItem().getSchema();
        uniqueTupleItem = TupleItemFactory.create(uniqueTupleHandle, schema);
    }

    @Override
    protected void getAliases(Map<String,TupleItem> result)
        throws TypecheckException
    {

        // Aliases share one map across a whole pattern, so two references to the same stream
        // without distinct aliases fail here.
        if (result.containsKey(streamAlias)) {
            throw new TypecheckException(getLocation(),
                                         Msg.format("Stream {0} was referenced more than once, you must use an alias.",
                                                    streamAlias));
        }
        result.put(streamAlias, uniqueTupleItem);
    }

    public String getAlias() {
        return streamAlias;
    }

    @Override
    protected Collection<Template> extractDisjunctions()
        throws StreamBaseException
    {
        Collection<Template> result = new ArrayList<Template>();
        // A single stream reference is one disjunct with no OR inside it.
        result.add(this);
        return result;
    }

    @Override
    protected Template extractNegations(Bound minBound,
                                        Bound maxBound,
                                        Collection<OrderedTemplate> outNegatives)
        throws StreamBaseException
    {
        // A stream reference is always positive, so it is returned whole and no negatives are
        // added.
        return this;
    }

    @Override
    protected Bound getMinBound(Bound.Type type, TemplatePlanContext ctxt) {
        // A sequence-id bound refers to this alias's mangled SEQ_ID field. Any other type uses the
        // context's order field for this alias.
        if (type == Bound.Type.TYPE_SEQ_ID) {
            return new Bound(type, mangleFieldName(SEQ_ID));
        }
        else {
            return new Bound(type, ctxt.getOrderField(streamAlias));
        }
    }

    @Override
    protected Bound getMaxBound(Bound.Type type, TemplatePlanContext ctxt) {
        // One event has a single position, so its earliest and latest bounds are the same field.
        return getMinBound(type, ctxt);
    }

    @Override
    public Stream plan(TemplatePlanContext ctxt, ParsedPredicate predicate)
        throws TypecheckException
    {
        AppBuilder builder = ctxt.getBuilder();
        Stream eventStream =
            ctxt.getEventStream(new AliasedInputStreamRef(inputStream,
                                                          streamAlias));
        // Renaming every field of the event stream to its alias-mangled name keeps fields from
        // different aliases apart once streams are combined.
        AppBuilder.MapBuilder mapBuilder = new AppBuilder.MapBuilder(builder, eventStream);
        for (com.melnodor.sb.Schema.Field field : eventStream.getSchema()
                .getFields()) {
            mapBuilder.renameField(field.getName(), mangleFieldName(field.getName()));
        }

        Stream results = mapBuilder.createStream();
        if (predicate != null) {
            // The predicate is rewritten against the renamed stream, so it must refer only to
            // fields that this template exposes.
            results =
                builder.filterStream(results, predicate.rewrite(results));
        }
        return results;
    }

    @Override
    public Stream continuePlan(TemplatePlanContext ctxt,
                               Stream incoming,
                               Bound minMinBound,
                               Bound maxMinBound,
                               Bound maxMaxBound,
                               ParsedPredicate predicate,
                               Set<TupleHandle> incomingAliases)
        throws StreamBaseException
    {

        AppBuilder builder = ctxt.getBuilder();

        // Get cached stream
        AppQueryTable qt =
            ctxt.getStreamCache(new AliasedInputStreamRef(inputStream,
                                                          streamAlias));

        // Set up strings for building query expression
        String inputPrefix = "";
        // Uses the same mangling as plan's field renames, applied to an empty name.
        String tablePrefix = mangleFieldName("");
        // Bounds compare against the cached row's sequence id or window order field, which is
        // registered under the "cache" qualifier below.
        String mySeqId = "cache." + SEQ_ID;
        String myWindowOrder = "cache." + ctxt.getOrderField();

        ExprContext exprCtxt = builder.newExprContext();
        // Field references from both the incoming stream and the cache table are registered so
        // that the bound expressions can name either one.
        exprCtxt.addFieldReferences(incoming);
        exprCtxt.addFieldReferences("cache", qt);

        List<CExpr> predicates = new ArrayList<CExpr>();
        if (predicate != null) {
            // The predicate is rewritten so that references to this template's handle go to the
            // query table's handle, with other fields resolved from the incoming stream.
            predicates.add(predicate.rewrite(uniqueTupleHandle,
                                             qt.getTupleHandle(),
                                             incoming));
        }
        // Cached rows must be strictly after minMinBound, at or before maxMinBound and strictly
        // before maxMaxBound. Each check is added only when its bound is present, and uses the
        // field matching its bound type.
        if (minMinBound != null) {
            String myField =
                minMinBound.getType() == Bound.Type.TYPE_SEQ_ID ? mySeqId
                                                                : myWindowOrder;
            String strPredicate =
                "(" + myField + " > " + minMinBound.getExpr() + ")";
            predicates.add(exprCtxt.parse(strPredicate));
        }
        if (maxMinBound != null) {
            String myField =
                maxMinBound.getType() == Bound.Type.TYPE_SEQ_ID ? mySeqId
                                                                : myWindowOrder;
            String strPredicate =
                "(" + myField + " <= " + maxMinBound.getExpr() + ")";
            predicates.add(exprCtxt.parse(strPredicate));
        }
        if (maxMaxBound != null) {
            String myField =
                maxMaxBound.getType() == Bound.Type.TYPE_SEQ_ID ? mySeqId
                                                                : myWindowOrder;
            String strPredicate =
                "(" + myField + " < " + maxMaxBound.getExpr() + ")";
            predicates.add(exprCtxt.parse(strPredicate));
        }

        if (predicates.isEmpty()) {
            // With no predicate and no bounds, a literal true makes the query read every cached
            // row for each incoming tuple.
            predicates.add(CValue.literal(true));
        }

        CExpr where = PredicateInspector.andTogether(predicates);
        OrderDefinition order = OrderDefinition.NONE;
        CExprList groupBy = null;

        // Generate query expression over cached stream
        try {
            // Each incoming tuple is joined with the matching cache rows, with no ordering and no
            // grouping.
            return builder.readQueryTable(incoming,
                                          qt,
                                          inputPrefix,
                                          tablePrefix,
                                          where,
                                          order,
                                          groupBy);
        }
        catch (QueryPlanner.NoQueryPlanException e) {
            // A missing query plan is reported as a typecheck error naming the alias, with the
            // planner's exception as its cause.
            throw new TypecheckException(Msg.format("Internal error generating cache for stream {0}",
                                                    streamAlias),
                                         e);
        }
    }

    @Override
    public String toString() {
        return streamAlias;
    }

    @Override
    void printStreamSQL(SQLRep rep, Operator operator) throws NoSQLRepException {
        Stream s = null;
        TupleHandle th = inputStream.getTupleItem().getTupleHandle();
        // Finds the operator input that carries this template's input stream by comparing tuple
        // handles.
        for (InputPort ip : operator.getInputs()) {
            if (ip.getTupleHandle().equals(th)) {
                s = ip.getStream();
                break;
            }
        }
        // If no input carries the stream, a warning line and the bare alias are printed, and
        // printing then goes on with no stream.
        if (s == null) {
            rep.addLineWarning(Msg.format("Stream \"{0}\" was not properly substituted",
                                          streamAlias));
            rep.printStreamName(streamAlias);
        }
        // When the alias matches Pattern.INPUT_NUM_PATTERN, its first group is read as a 1-based
        // input number. If that input carries this stream, the stream name alone is printed.
        Matcher m = Pattern.INPUT_NUM_PATTERN.matcher(streamAlias);
        if (m.matches()) {
            int num = Integer.parseInt(m.group(1));
            if (operator.getInput(num - 1).getStream() == s) {
                // We don't need an alias
                rep.printStreamName(s);
                return;
            }
        }
        // Otherwise the stream is printed with an explicit "AS alias" clause.
        rep.printStreamName(s).print(" AS ").print(streamAlias);
    }

    private String mangleFieldName(String fieldName) {
        return AppUtil.mangleFieldName(streamAlias, fieldName);
    }

    @Override
    protected void addOutputFields(ArrayList<Schema.Field> fields) {
        // The output schema lists every input field under its alias-mangled name, the same names
        // that plan produces by renaming.
        for (Schema.Field f : inputStream.getTupleItem().getSchema().getFields()) {
            fields.add(renameField(f));
        }

    }

    private Schema.Field renameField(Schema.Field f) {
        // Builds a field with the new name from the existing field.
        return new Schema.Field(mangleFieldName(f.getName()), f);
    }

    @Override
    public void setupExprContext(ExprContext ctxt) {
        // Lets expressions name this stream's fields through the alias, resolved against the
        // template's unique tuple item.
        ctxt.addFieldReferences(streamAlias, uniqueTupleItem);

    }

    @Override
    protected void addInputStreamItems(ArrayList<InputStreamRef> ret) {
        ret.add(inputStream);
    }

    @Override
    public List<StreamTemplate> getStreamTemplates() {
        List<StreamTemplate> ret = new ArrayList<StreamTemplate>();
        ret.add(this);
        return ret;
    }

}
