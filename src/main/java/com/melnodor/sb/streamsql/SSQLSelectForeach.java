/*
 * Compiles a FOREACH select into one iterate operator. The constructor must work in order: it
 * first gets the item's tuple handle from the list expression, then binds the targets and the
 * condition in the same context, so both can name the item. The output schema is fixed at that
 * point. modifyApp then hands the list, the item handle, the condition and the bound targets to
 * the operator, which is fed by the source stream.
 */
package com.melnodor.sb.streamsql;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.eventflow.IterateOpTypechecker;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CExprList;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.TargetList;
import com.melnodor.sb.expr.TargetListUtil;
import com.melnodor.sb.expr.TargetedExpr;
import com.melnodor.sb.expr.TupleHandle;
import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.typecheck.IterateOpTypecheckInfo;
import com.melnodor.sb.util.Location;

import java.util.List;

/**
 * SELECT targets FROM stream FOREACH list AS item [WHERE condition]: an "iterate" operator that
 * emits one tuple per element of the list.
 */
public class SSQLSelectForeach extends SSQLAbstractSelect {

    private final ExprContext ctxt;
    private final TargetList targetList;
    private final List<TargetedExpr> targets;
    private final Schema schema;
    private final CExpr listExpr;
    private final TupleHandle item;
    private final CExpr where;
    private final String itemName;

    public SSQLSelectForeach(SSQLApplication app, SSQLStream stream, ExprContext ctxt,
            TargetList target, CExpr listExpr, String itemName, CExpr where) throws SSQLException {
        super(stream);
        this.ctxt = ctxt;
        this.targetList = target;
        this.listExpr = listExpr;
        this.itemName = itemName;
        try {
            // The walker has put the item into the context; this returns its handle.
            this.item = IterateOpTypechecker.injectEachItemIntoExprContext("iterate", ctxt, listExpr,
                    listExpr.toString(), itemName);
            // Targets are bound only after the item is in the context, so they can refer to it by
            // itemName.
            this.targets = target.bindExprs(ctxt, null);
            this.schema = TargetListUtil.toSchemaForSSQL(targets);
            // A missing WHERE becomes a constant true expression, so the operator always receives
            // a condition.
            this.where = where != null ? where : ctxt.parse("true");
        } catch (StreamBaseException e) {
            // A failure in injecting the item, binding the targets or parsing the condition is
            // reported at the target list.
            throw new SSQLException(e, target);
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
            throw new SSQLException("FOREACH select cannot take further target list entries", this);
        }
        return this;
    }

    @Override
    public void modifyApp(SSQLApplication app, Stream output) throws StreamBaseException {
        IterateOpTypecheckInfo ti = new IterateOpTypecheckInfo(schema, listExpr, ctxt.parse("true"),
                false, where, item, targetList, new CExprList(targets), null,
                StorageMethod.NONE, StorageMethod.NONE);
        ti.setItemAlias(itemName);
        // Reads the source stream. For a subquery source, the first such call adds the subquery's
        // operators.
        createOperator(app, "iterate", ti, stream.getStream(app), output);
        // An output whose schema is already set keeps it.
        if (output.getSchema() == null) {
            output.setSchema(schema);
        }
    }

    @Override
    public void setErrorStream(Stream s, Location l) throws SSQLException {
        super.setErrorStream(s, l);
        stream.setErrorStream(s, l);
    }
}
