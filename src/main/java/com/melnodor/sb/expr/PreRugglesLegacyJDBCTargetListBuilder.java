/*
 * Registers a "table" qualifier and an "input" qualifier on the proxy. The table fields are all
 * selected when the result-set schema has fields. The input fields are all selected, under
 * deltaInputPrefix, only in delta mode. Outside delta mode the output fields are added as included
 * extra expressions. No errors are ever added, so the returned list is always empty.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.Schema;
import com.melnodor.sb.ir.util.EventFlowXmlConstants.TargetListParams.Action;
import com.melnodor.sb.ir.util.EventFlowXmlConstants.TargetListParams.Selection;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.runtime.ParamMap;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocatedString;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PreRugglesLegacyJDBCTargetListBuilder<T extends Exception> extends TargetListBuilder<T> {

    private Loc<Boolean> deltaMode;
    private LocatedString deltaInputPrefix;
    private ParamMap outputFields;
    /**
     * A null schema or one with zero fields makes the table qualifier select nothing.
     */
    private final Schema resultSetSchema;

    public PreRugglesLegacyJDBCTargetListBuilder(
            Loc<Boolean> deltaMode,
            LocatedString deltaInputPrefix,
            ParamMap outputFields,
            Schema resultSetSchema) {
        this.deltaMode = deltaMode;
        this.deltaInputPrefix = deltaInputPrefix;
        this.outputFields = outputFields;
        this.resultSetSchema = resultSetSchema;
    }

    @Override
    public List<TypecheckException> buildTargetList(Proxy<T> result) throws T {
        List<TypecheckException> errors = new ArrayList<TypecheckException>();

        // table fields are selected only when there is a non-empty result-set schema
        Selection selectionMode = (resultSetSchema == null || resultSetSchema
                .getFieldCount() == 0) ? Selection.NONE : Selection.ALL;
        // Both qualifiers take deltaMode's location, and both are added whatever the selection,
        // with no modifiers.
        result.addQualifier(LocatedString.wrap("table", deltaMode), LocatedString
                .wrap(""), LocatedString.wrap(""), selectionMode,
                Collections.<QualifierModifier>emptyList());
        // Auto-unboxing of the Loc's Boolean value decides whether input fields are selected.
        Selection inputMode = deltaMode.getValue() ? Selection.ALL : Selection.NONE;
        result.addQualifier(LocatedString.wrap("input", deltaMode), deltaInputPrefix,
                LocatedString.wrap(""), inputMode,
                Collections.<QualifierModifier>emptyList());

        // if not in delta mode, pull in all of the "output fields", which act
        // as the substitute for input->* for these operators, along with all
        // of the output expressions and their associated names.
        if (!deltaMode.getValue()) {
            // Each key becomes an output name and each value its expression, in index order.
            for (int i = 0; i < outputFields.size(); ++i) {
                result.addExtraExpression(Action.INCLUDE, outputFields.getKey(i),
                        outputFields.getValue(i));
            }
        }

        return errors;
    }

}
