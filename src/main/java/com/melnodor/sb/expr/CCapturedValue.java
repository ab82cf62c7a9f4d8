/*
 * Expression for a capture field, whose generated code is the given data class object and whose
 * type is the capture type.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.expr.type.CCaptureType;
import com.melnodor.sb.util.Location;

/**
 * The value of a capture field: the data class object that holds the captured fields.
 */
public class CCapturedValue extends CSimpleValue {

    public CCapturedValue(Location loc, CCaptureType type, Expr dataClass) {
        super(loc, type, dataClass);
    }

    @Override
    protected String getStringRepImpl() {
        // Shown as the text of its capture type, since there is no literal value to display.
        return getType().toString();
    }
}
