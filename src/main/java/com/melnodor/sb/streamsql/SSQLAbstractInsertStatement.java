package com.melnodor.sb.streamsql;

import antlr.collections.AST;

import com.melnodor.sb.Schema;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.NamedSimpleExprBindings;
import com.melnodor.sb.expr.TargetedExpr;
import com.melnodor.sb.expr.TupleFieldRef;
import com.melnodor.sb.expr.TupleHandle;
import com.melnodor.sb.expr.type.CUtil;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.typecheck.QueryTypecheckInfo;
import com.melnodor.sb.typecheck.WriteQueryTypecheckInfo;
import com.melnodor.sb.util.Msg;

import java.util.ArrayList;
import java.util.List;

/**
 * The SSQL statement for an "INSERT INTO" statement.
 * 
 */
public abstract class SSQLAbstractInsertStatement extends SSQLTableModifyStatement {

    /**
     * Null when no column list was given, so table field i takes insertTargets entry i. Otherwise
     * columnMap[i] is the insertTargets index for table field i.
     */
    protected int[] columnMap;
    protected final List<TargetedExpr> insertTargets;


    /**
     * The count checks use the insertTarget argument, but insertTargets is built from the input's
     * output schema. constructorHelper then repeats the checks against the built list.
     */
    public SSQLAbstractInsertStatement(AST ast, SSQLTable table, List<String> columns, SSQLAbstractSelect input, List<TargetedExpr> insertTarget, ExprContext returningCtxt) throws SSQLException, ExprException {
        super(table, input, returningCtxt);
        setLocation(ast);
        

        Schema ts = table.getTable().getSchema();
        Schema ss = input.getOutputSchema();
        TupleHandle handle = input.getInputHandle();
        originalInputHandle = handle;

        // Without a column list, the select's column count must equal the table's field count.
        if (columns.isEmpty()) {
        	// We didn't specify columns, so the SELECT must match the table's schema
            checkFieldCount(ts.getFieldCount(), insertTarget, "table");
        }
        else {
        	// We specified columns, so we must specify ALL columns
        	if ( ts.getFieldCount() != columns.size()) {
                // Partial column lists are rejected: the list must name as many columns as the
                // table has fields.
                throw new SSQLException("All columns must be specified in an insert statement");
            }
        	checkFieldCount(columns.size(), insertTarget, "insert");
        }
        
        
        List<TargetedExpr> entries = new ArrayList<TargetedExpr>();
        
        // Obtain all of the fields from the input stream
        addTupleFields(entries, ss, handle);
        
        // Our insertTargets are the input fields
        this.insertTargets = entries;
        
        // Invoke our helper to get the output columns lined up
        constructorHelper(table, columns);
    }
        
    /**
     * Appends one named field reference per field of s, in schema order, each named after its
     * field.
     */
    private void addTupleFields(List<TargetedExpr> entries, Schema s, TupleHandle handle) throws SSQLException, ExprException {
        for (int i=0; i<s.getFieldCount(); i++) {
            Schema.Field sf = s.getField(i);
            entries.add(new TupleFieldRef(getLocation(), handle, sf).createNamedExpr(sf.getName()));
        }
    }

    private void constructorHelper(SSQLTable table, List<String> columns) throws SSQLException, ExprException {
        Schema ts = table.getTable().getSchema();
        List<TargetedExpr> insertExprs = insertTargets;

        // Create a lookup table to convert from stream binding to table column
        if (columns.isEmpty()) {
            // No columns were provided.  We need to be able to support the
            // statement:
            //    INSERT INTO SomeTable SELECT * FROM somestream
            // That statement implies that the output of the select should
            // be immediately usable by the table.  Thus the bindings need to
            // match exactly.
            columnMap = null;
            // Checked again here against insertTargets, which the positional loop below indexes.
            checkFieldCount(ts.getFieldCount(), insertTargets, "table");
            // check the compatibility of the types
            for (int i = 0; i <ts.getFieldCount(); i++) {
                Schema.Field tf = ts.getField(i);
                TargetedExpr expr = insertExprs.get(i);
                
                // The match is by position: the i-th table field must accept the type of the i-th
                // select column.
                if ( !CUtil.toCType(tf).canAssignFrom(expr.getType())) {
                    throw new SSQLException(Msg.format("Table {0}, Value for table column \"{1}\" is of incompatible type " +
                            "\"{2}\", expected \"{3}\"", table.getName(), tf.getName(),
                            expr.getType().createCompleteDataType(), tf.getCompleteDataType()));
                }
            }
        } else {
            columns = new ArrayList<String>(columns);
            if (ts.getFieldCount() != columns.size()) {
                throw new SSQLException(Msg.format("Table {0}, All columns must be specified in an insert statement.  " +
                            "Expected {1} got {2}", table.getName(), ts.getFieldCount(), columns.size()));
            }
            checkFieldCount(columns.size(), insertTargets, "insert");
            
            // The number of table fields and columns should be the same if the columns are specified.  map the table field index to the insert targets
            columnMap = new int[ts.getFieldCount()];
            for (int i = 0; i < ts.getFieldCount(); i++) {
                Schema.Field tf = ts.getField(i);
                // find the column name that matches
                String tfName = tf.getName();
                // NOT_FOUND is the default value if we don't find a match, an invalid column index.
                final int NOT_FOUND = -1;
                // Name matching is exact and case-sensitive. Each table field must appear exactly
                // once in the list; since the sizes are equal, the list is a reordering of the
                // table's fields.
                int foundIdx = NOT_FOUND;
                for (int j = 0; j < columns.size(); j++) {
                    String col = columns.get(j);
                    if (col.equals(tfName)) {
                        if (foundIdx != NOT_FOUND) {
                            throw new SSQLException(Msg.format("Duplicate column name {0}", col));
                        }
                        foundIdx = j;
                    }
                }
                if (foundIdx == NOT_FOUND) {
                    throw new SSQLException(Msg.format("Table field {0} is missing from the column list.", tfName));
                }
                
                TargetedExpr expr = insertExprs.get(foundIdx);
                if ( !CUtil.toCType(tf).canAssignFrom(expr.getType())) {
                    throw new SSQLException(Msg.format("Value for table column \"{0}\" is of incompatible type " +
                            "\"{1}\", expected \"{2}\"", tf.getName(),
                            expr.getType().createCompleteDataType(), tf.getCompleteDataType()));
                }
                // Example: table fields (a, b, c) with columns (c, a, b) give columnMap {1, 2, 0}.
                columnMap[i] = foundIdx;
            }
        }
    }

    /**
     * Throws if insertTargets does not have exactly the expected number of entries. expectedPlace
     * only names the other side in the message.
     */
    private void checkFieldCount(int expected, List<TargetedExpr> insertTargets, String expectedPlace) throws SSQLException {
        if ( insertTargets.size() !=expected ) {
            throw new SSQLException(Msg.format("Number of columns in select ({0}) must match number of columns in {2} " +
                        "({1})", String.valueOf(insertTargets.size()), String.valueOf(expected), expectedPlace));
        }
    }

    @Override
    protected final QueryTypecheckInfo getTypecheckInfo(List<TargetedExpr> target) throws TypecheckException {
        NamedSimpleExprBindings insert = SSQLTableModifyStatement.makeBindingsFromColumns(table.getTable(), table.getSchema(),
                columnMap, insertTargets);
        // because the insert always needs to contain the key fields, the insert always looks exactly
        // like a key with new data.  Thus, we can use insert as the key function.
        NamedSimpleExprBindings key = SSQLTableModifyStatement.makeBindingsFromIndex(table.getTable(), table.getTable().getPrimaryIndex(),
                insert);
        // Null unless a subclass supplies update bindings.
        NamedSimpleExprBindings update = getUpdate();

        WriteQueryTypecheckInfo wti = new WriteQueryTypecheckInfo(getOperation(), table.getTable(), key, target,
                insert, update, null);
        return wti;
    }

    protected NamedSimpleExprBindings getUpdate() {
        return null;
    }

    /**
     * Supplies the write operation kind passed to WriteQueryTypecheckInfo.
     */
    protected abstract WriteQueryTypecheckInfo.WriteOperation getOperation();
}
