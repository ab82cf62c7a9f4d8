/*
 * Builds a bsort operator from a parsed SORT clause. The constructor parses the size text into an
 * Interval and packs the group-by entries into a CExprList. modifyApp then resolves the source
 * stream and wraps these parts, with no storage, in BSortTypecheckInfo to create the operator that
 * feeds the given output. The output schema is the source stream's own schema, so sorting leaves
 * the tuple shape unchanged, and error-stream settings are passed on to the source stream.
 */
package com.melnodor.sb.streamsql;

import antlr.collections.AST;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CExprList;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.Interval;
import com.melnodor.sb.expr.IntervalFormatException;
import com.melnodor.sb.expr.ParseDescriptor;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.typecheck.BSortTypecheckInfo;
import com.melnodor.sb.util.LocUtil;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;

import java.util.ArrayList;

/**
 * Encapsulates information about an SSQL SORT expression component
 *
 * 
 */
public class SSQLBSortExpression extends SSQLExpression {

    private final SSQLStream stream;
    private final CExpr orderOn;
    // Either a tuple count or a range of the sort field's values
    private final Interval range;
    private final CExprList groupBy;
    private final boolean byValue;

    public SSQLBSortExpression(
            SSQLStream stream,
            CExpr orderOn,
            AST range,
            boolean byValue,
            ArrayList groupEntries) throws ExprException, SSQLException {
        this.stream = stream;
        this.orderOn = orderOn;
        this.byValue = byValue;

        // The size is parsed in the sort expression's own type when sorting by value; otherwise it
        // is a tuple count, so a size of "10" becomes an INT interval of 10 tuples.
        CType parseType;
        if (byValue) {
            parseType = orderOn.getType();
        } else {
            parseType = CType.INT;
        }
        try {
            this.range = Interval.parse(parseType, range.getText(),
                    new ParseDescriptor("size", orderOn.getLocation()));
        } catch (IntervalFormatException ife) {
            throw new SSQLException(Msg.format(
                    "Invalid expression \"{0}\" for sort field size of type: {1}",
                    range.getText(), parseType),
                    LocUtil.fromAST(range)
            );
        } catch (UnsupportedOperationException uoe) {
            throw new SSQLException(Msg.format(
                    "Sort field can''t be of type: {0}",
                    parseType),
                    orderOn.getLocation()
            );
        }

        // groupEntries is a raw list, so each element is cast to CExpr; an empty list gives an
        // empty group-by.
        CExpr[] exprs = new CExpr[groupEntries.size()];
        for(int i = 0; i < exprs.length; i++) {
          exprs[i] = (CExpr)groupEntries.get(i);
        }
        
        this.groupBy = new CExprList(exprs);
    }

    @Override
    public Schema getOutputSchema() {
        return stream.getSchema();
    }

    @Override
    public void modifyApp(SSQLApplication app, Stream output)
            throws StreamBaseException {

        // The source stream is resolved against the application only now, when the operator is
        // created.
        Stream input = stream.getStream(app);
        BSortTypecheckInfo ti = new BSortTypecheckInfo(
                input.getSchema(), byValue, orderOn,
                groupBy, range, StorageMethod.NONE);

        createOperator(app, "bsort", ti, input, output);
    }

    @Override
    public void setErrorStream(Stream s, Location l) throws SSQLException {
        super.setErrorStream(s, l);
        // The source stream may be null, so only the operator's own error stream is set in that
        // case.
        if (stream != null) {
            stream.setErrorStream(s, l);
        }
    }
}
