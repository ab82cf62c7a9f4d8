/*
 * Presents a constant as an item: the name and import details come from the portable base, and the
 * schema is a one-field schema typed by the constant's expression.
 */
package com.melnodor.sb.appwrapper;

import com.melnodor.sb.Schema;
import com.melnodor.sb.runtime.ConstantItem;

/** A constant of an application. */
public class ConstantWrapper extends PortableItemWrapper<ConstantItem> {

    public ConstantWrapper(ConstantItem item) {
        super(item);
    }

    /** The type of the constant, as a one-field schema (null when not typechecked). */
    @Override
    public Schema getSchema() {
        // The schema has no name and a single field named after the constant, whose type comes
        // from the expression's type.
        return item.getExpr() == null ? null
                : new Schema(null, new Schema.Field(getName(), item.getExpr().getType().createCompleteDataType()));
    }

    /** The constant's expression as written. */
    public String getExpression() {
        // Null when the constant has no expression, as with the schema.
        return item.getExpr() == null ? null : item.getExpr().getStringRep();
    }

    @Override
    public String getKind() {
        return "constant";
    }
}
