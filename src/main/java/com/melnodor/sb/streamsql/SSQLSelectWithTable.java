/*
 * Builds every query setting in the constructor and only places the operator in modifyApp. The
 * constructor derives the output schema from the targets and decides whether the read aggregates.
 * It then picks the matching SSQLQueryTypecheckInfo form and sets the outer flag and an optional
 * limit on it. modifyApp wires the source stream into a query operator that uses that info.
 */
package com.melnodor.sb.streamsql;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CExprList;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.TargetListUtil;
import com.melnodor.sb.expr.TargetedExpr;
import com.melnodor.sb.qt.runtime.OrderDefinition;
import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.typecheck.SSQLQueryTypecheckInfo;
import com.melnodor.sb.util.Location;

import java.util.ArrayList;
import java.util.List;

/**
 * SELECT ... FROM stream, table [WHERE ...] [GROUP BY ...] [ORDER BY ...] [LIMIT n]: for each
 * tuple on the stream, a "query" operator reads the matching rows of the table. With OUTER a
 * tuple that matches no row still produces one output tuple.
 */
public class SSQLSelectWithTable extends SSQLAbstractSelect {

    private final List<TargetedExpr> targets;
    private final Schema schema;
    private final SSQLQueryTypecheckInfo typecheckInfo;

    public SSQLSelectWithTable(SSQLApplication app, SSQLStream stream, SSQLTable table, boolean outer,
            List<TargetedExpr> target, CExpr where, List<?> groupBy, OrderDefinition orderBy, CExpr limit)
            throws SSQLException {
        super(stream);
        this.targets = target;
        try {
            this.schema = TargetListUtil.toSchemaForSSQL(target);
            // A GROUP BY on its own makes the read aggregate.
            boolean aggregate = groupBy != null;
            for (TargetedExpr e : target) {
                // So does any target whose isSimpleExpr is false. For example, no GROUP BY and one
                // such target give an aggregating read with an empty group list.
                aggregate |= !e.isSimpleExpr();
            }
            if (aggregate) {
                List<CExpr> groups = new ArrayList<CExpr>();
                if (groupBy != null) {
                    // The group items arrive untyped and are cast to CExpr, so every item must be
                    // a CExpr.
                    for (Object g : groupBy) {
                        groups.add((CExpr) g);
                    }
                }
                typecheckInfo = new SSQLQueryTypecheckInfo(schema, "read", table, target, where,
                        new CExprList(groups.toArray(new CExpr[groups.size()])), orderBy);
            } else {
                // The plain form takes the targets as an expression list and no groups.
                typecheckInfo = new SSQLQueryTypecheckInfo(schema, "read", table,
                        new CExprList(target), where, orderBy);
            }
        } catch (StreamBaseException e) {
            // Schema and typecheck errors are located at the table.
            throw new SSQLException(e, table);
        }
        typecheckInfo.setOuterJoin(outer);
        // Without a LIMIT, the info's limit is never set.
        if (limit != null) {
            typecheckInfo.setLimit(limit);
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
    public void populateWithInputReferences(ExprContext ctxt) {
    }

    @Override
    public SSQLAbstractSelect expandVirtual(List<TargetedExpr> entries) throws SSQLException {
        if (!entries.isEmpty()) {
            throw new SSQLException("A table select cannot take further target list entries", this);
        }
        return this;
    }

    @Override
    public void modifyApp(SSQLApplication app, Stream output) throws StreamBaseException {
        createOperator(app, "query", typecheckInfo, stream.getStream(app), output);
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
