/*
 * Validates and orders the SET list of a table UPDATE statement. checkSetList rejects an entry if
 * it names an unknown field, has a type that cannot be assigned to the field, or targets a primary
 * key field. getUpdateExpressions then arranges the entries in the table schema's field order and
 * wraps them in a single named binding for that table.
 */
package com.melnodor.sb.streamsql;

import com.melnodor.sb.Schema;
import com.melnodor.sb.expr.NamedSimpleExprBinding;
import com.melnodor.sb.expr.NamedSimpleExprBindings;
import com.melnodor.sb.expr.TargetedSimpleExpr;
import com.melnodor.sb.expr.type.CUtil;
import com.melnodor.sb.runtime.AppQueryTable;
import com.melnodor.sb.util.Msg;

import java.util.ArrayList;
import java.util.List;

public class SSQLUpdateSetList {
	
    public static void checkSetList(SSQLTable table, List<TargetedSimpleExpr> entries) throws SSQLException {
        for (TargetedSimpleExpr e : entries) {
            // A negative index means the name is not a field of the table; the error points at the
            // entry's own location.
            int fieldIndex = table.getSchema().getFieldIndex(e.getName());
            if (fieldIndex < 0) {
                throw new SSQLException(Msg.format("Field {0} does not exist in table {1}",
                                                   e.getName(), table.getName()),
                                        e.getLocation());
            }
            Schema.Field field = table.getSchema().getField(fieldIndex);
            if (!CUtil.toCType(field).canAssignFrom(e.getType())) {
                throw new SSQLException(Msg.format("Table field {0} cannot be set by an expression of type {1}",
                                                   e.getName(), e.getType()),
                                        e.getLocation());                
            }
            // Key fields are looked up by name in the table's key schema, so an entry naming a key
            // field is rejected even when its type matches.
            if (table.getTable().getKeySchema().getFieldIndex(e.getName()) >= 0) {
                throw new SSQLException(Msg.format("Field {0} cannot be updated as it is the primary key",
                                                   e.getName()),
                                        e.getLocation());                
            }
        }
    }

    /**
     * A linear search that returns the first entry whose name matches exactly, or null. When
     * several entries name the same field, the later ones are never returned.
     */
    private static TargetedSimpleExpr find(String name, List<TargetedSimpleExpr> exprs) {
        for (TargetedSimpleExpr expr : exprs) {
            if (expr.getNameString().equals(name)) {
                return expr;
            }
        }
        return null;
    }
    
    public static NamedSimpleExprBindings getUpdateExpressions(AppQueryTable table, List<TargetedSimpleExpr> entries) {
        Schema schema = table.getSchema();
        List<TargetedSimpleExpr> exprs = new ArrayList<TargetedSimpleExpr>();
        // Looping over the schema rather than the entries puts the result in field order. For
        // fields (a, b, c) and entries setting c then a, the list becomes [a, c]. Fields with no
        // entry are left out.
        for (int i = 0; i < schema.getFieldCount(); i++) {
            Schema.Field f = schema.getField(i);
            TargetedSimpleExpr entry = SSQLUpdateSetList.find(f.getName(), entries);
            if (entry != null) {
                Msg.debug2("Expression from SSQL: {0}", entry);
                exprs.add(entry);
            }
        }
        return new NamedSimpleExprBindings(new NamedSimpleExprBinding(table, exprs));
    }

}
