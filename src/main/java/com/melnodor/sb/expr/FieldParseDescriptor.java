/*
 * Parse descriptor for the expression text of an output field; it names the field in its
 * description and keeps the field name.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.util.LocUtil;
import com.melnodor.sb.util.Msg;

/**
 * Describes the expression that gives the value of an output field.
 */
public class FieldParseDescriptor extends ParseDescriptor {

    private final String fieldName;

    public FieldParseDescriptor(CharSequence exprString, String fieldName) {
        // The location comes from the expression text itself, so errors point into that text.
        super(Msg.format("expression for field \"{0}\"", fieldName), LocUtil.fromCharSequence(exprString));
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }
}
