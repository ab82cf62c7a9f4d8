/*
 * Compiles a SELECT over a stream without a window into operators. The constructor checks the
 * WHERE condition and binds the targets, which fixes the output schema. addWhereInto may then
 * queue extra condition and stream pairs. modifyApp, called after they are all added, builds
 * either a lone map or one filter with an output per condition, each output feeding its own map.
 * The lists of extra conditions and extra outputs are kept in step, index for index.
 */
package com.melnodor.sb.streamsql;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CExprList;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.TargetList;
import com.melnodor.sb.expr.TargetListUtil;
import com.melnodor.sb.expr.TargetedExpr;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.typecheck.FilterTypecheckInfo;
import com.melnodor.sb.typecheck.MapTypecheckInfo;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;

import java.util.ArrayList;
import java.util.List;

/**
 * SELECT targets FROM stream [WHERE condition] over a stream without a window: a "map" of the
 * target list, behind a "filter" when there is a condition. Further {@code WHERE p INTO s}
 * clauses add filter outputs, each mapped the same way into its own stream.
 */
public class SSQLSelectExpr extends SSQLAbstractSelect implements SSQLWhereAddable {

    protected final ExprContext ctxt;
    protected final List<TargetedExpr> targets;
    protected final Schema schema;
    private final CExpr where;
    /**
     * Parallel to extraOutputs: entry i routes to output i.
     */
    private final List<CExpr> extraWheres = new ArrayList<CExpr>();
    private final List<Stream> extraOutputs = new ArrayList<Stream>();

    public SSQLSelectExpr(SSQLApplication app, SSQLStream stream, ExprContext ctxt,
            TargetList target, CExpr where) throws SSQLException {
        super(stream);
        this.ctxt = ctxt;
        this.where = where;
        checkBoolean(where);
        try {
            this.targets = target.bindExprs(ctxt, null);
            this.schema = TargetListUtil.toSchemaForSSQL(targets);
        } catch (StreamBaseException e) {
            throw new SSQLException(e, target);
        }
    }

    private static void checkBoolean(CExpr where) throws SSQLException {
        if (where != null && !where.getType().equals(CType.BOOL)) {
            throw new SSQLException(Msg.format("WHERE clause must be boolean, not {0}", where.getType()),
                    where.getLocation());
        }
    }

    @Override
    public Schema getOutputSchema() {
        return schema;
    }

    @Override
    public List<TargetedExpr> getTargets() {
        return targets;
    }

    @Override
    public void populateWithInputReferences(ExprContext returningCtxt) {
    }

    @Override
    public SSQLAbstractSelect expandVirtual(List<TargetedExpr> entries) throws SSQLException {
        // Only an empty list is accepted, and then the same object is returned.
        if (!entries.isEmpty()) {
            throw new SSQLException("This select cannot take further target list entries", this);
        }
        return this;
    }

    @Override
    public ExprContext getWhereContext() {
        return ctxt;
    }

    @Override
    public void addWhereInto(Location location, CExpr extraWhere, Stream output) throws SSQLException {
        // Checked as it is added, so a bad extra WHERE fails at its own location rather than
        // inside modifyApp.
        checkBoolean(extraWhere);
        extraWheres.add(extraWhere);
        extraOutputs.add(output);
    }

    @Override
    public void modifyApp(SSQLApplication app, Stream output) throws StreamBaseException {
        Stream input = stream.getStream(app);
        // With no condition at all, no filter is created and the map reads the source stream.
        if (where == null && extraWheres.isEmpty()) {
            map(app, input, output);
            return;
        }
        List<CExpr> predicates = new ArrayList<CExpr>();
        List<Stream> outputs = new ArrayList<Stream>();
        // When only extra WHEREs exist, a constant true predicate lets the main output receive
        // every tuple. It also keeps predicate 0 paired with the main output.
        predicates.add(where != null ? where : ctxt.parse("true"));
        outputs.add(output);
        // Appending in the same order as the outputs keeps predicate i matched with output i. For
        // example, one WHERE and two extras give three filter outputs.
        predicates.addAll(extraWheres);
        outputs.addAll(extraOutputs);
        // The filter passes each tuple to every output whose predicate holds; each output is
        // then projected through the target list.
        Stream[] filtered = new Stream[predicates.size()];
        for (int i = 0; i < filtered.length; i++) {
            filtered[i] = app.createAnonymousStream("filter", this);
            // Filter outputs carry the input's handle and schema because the targets mapped next
            // were bound in ctxt against the source tuples.
            filtered[i].setTupleHandle(input.getTupleHandle());
            filtered[i].setSchema(input.getSchema());
        }
        FilterTypecheckInfo ti = new FilterTypecheckInfo(input.getSchema(),
                new CExprList(predicates.toArray(new CExpr[predicates.size()])),
                StorageMethod.NONE, StorageMethod.NONE);
        createOperator(app, "filter", ti, toStreamArray(input), filtered);
        for (int i = 0; i < filtered.length; i++) {
            // Each filtered branch gets its own map, so every output stream gets the same target
            // schema.
            map(app, filtered[i], outputs.get(i));
        }
    }

    /** Projects {@code input} through the target list into {@code output}. */
    protected void map(SSQLApplication app, Stream input, Stream output) throws StreamBaseException {
        MapTypecheckInfo ti = new MapTypecheckInfo(schema, new CExprList(targets), StorageMethod.NONE);
        createOperator(app, "map", ti, input, output);
        // An output whose schema is already set keeps it.
        if (output.getSchema() == null) {
            output.setSchema(schema);
        }
    }

    @Override
    public void setErrorStream(Stream s, Location l) throws SSQLException {
        super.setErrorStream(s, l);
        // The source stream gets the error stream too, so a subquery source reports to the same
        // place.
        stream.setErrorStream(s, l);
    }
}
