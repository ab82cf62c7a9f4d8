/*
 * Reads the legacy value map in order and reports each usable field/value pair to the proxy as an
 * INCLUDE extra expression. Before that, it declares the input qualifier with Selection.NONE, so
 * no input field reaches the output. Pairs with an empty field name are skipped silently. Key
 * fields are rejected unless canSpecifyKeyFields, and empty values are rejected too. These
 * problems are collected as TypecheckExceptions and returned rather than thrown, so one call
 * reports every bad row; only the proxy may throw T.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.Schema;
import com.melnodor.sb.ir.util.EventFlowXmlConstants.TargetListParams.Action;
import com.melnodor.sb.ir.util.EventFlowXmlConstants.TargetListParams.Selection;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.runtime.ParamMap;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Turns the field/value parameter lists of old query operators (the values written by an insert
 * or update, or output when nothing matched) into a target list: each field given a value
 * becomes an expression of that name (the caller turns these INCLUDEs into SETs); no input field
 * is passed through. The key fields come from the key map, so a value for one is an error
 * unless canSpecifyKeyFields.
 */
public class PreMassAveLegacyQueryInsertUpdateBuilder<T extends Exception> extends TargetListBuilder<T> {

    private final LocatedItem location;
    private final ParamMap valueMap;
    private final ParamMap keyMap;
    private final Schema inputSchema;
    /**
     * When false, any field that also has an entry in keyMap is refused.
     */
    private final boolean canSpecifyKeyFields;

    public PreMassAveLegacyQueryInsertUpdateBuilder(LocatedItem location, ParamMap valueMap, ParamMap keyMap,
            Schema inputSchema, boolean canSpecifyKeyFields) {
        this.location = location;
        this.valueMap = valueMap;
        this.keyMap = keyMap;
        this.inputSchema = inputSchema;
        this.canSpecifyKeyFields = canSpecifyKeyFields;
    }

    @Override
    public List<TypecheckException> buildTargetList(Proxy<T> result) throws T {
        List<TypecheckException> errors = new ArrayList<TypecheckException>();
        // The input is not passed through: only the listed fields are set.
        result.addQualifier(LocatedString.wrap("input"), LocatedString.wrap(""), LocatedString.wrap(""), Selection.NONE,
                Collections.<QualifierModifier>emptyList());
        // With no value list, the result is just the excluded input and no errors.
        if (valueMap == null)
            return errors;
        for (int i = 0; i < valueMap.size(); i++) {
            LocatedString field = valueMap.getKey(i);
            LocatedString value = valueMap.getValue(i);
            if (Util.isEmpty(field))
                continue;
            // The key check comes before the empty-value check, so a key field with no value gets
            // only the key-field error; a null keyMap guards nothing.
            if (!canSpecifyKeyFields && keyMap != null && keyMap.get(field.getString()) != null) {
                errors.add(new TypecheckException(field,
                        Msg.format("Field {0} is a key field; its value comes from the key, not from this list", field)));
                continue;
            }
            if (Util.isEmpty(value)) {
                errors.add(new TypecheckException(field == null ? location : field,
                        Msg.format("Enter an expression for field {0}", field)));
                // Each rejected row is skipped rather than aborting, so later rows are still
                // checked and reported.
                continue;
            }
            // The expression text is handed over unparsed; the proxy receives it as it was
            // written.
            result.addExtraExpression(Action.INCLUDE, field, value);
        }
        return errors;
    }

    /** The schema of the input the values are read from. */
    public Schema getInputSchema() {
        return inputSchema;
    }
}
