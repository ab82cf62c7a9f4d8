/*
 * Builds a target list for an operator with inputCount inputs. In delta mode it registers one
 * qualifier per input, named input1 through inputN, that selects all fields under that input's
 * prefix, and it reports prefixes that are not valid identifiers. Outside delta mode it adds each
 * explicit name/expression pair as an included extra expression.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.ir.parameters.NamedValueMapIr;
import com.melnodor.sb.ir.util.EventFlowXmlConstants.TargetListParams.Action;
import com.melnodor.sb.ir.util.EventFlowXmlConstants.TargetListParams.Selection;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Util;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map.Entry;

public class PreRugglesLegacyGatherTargetListBuilder<T extends Exception> extends TargetListBuilder<T> {
    private final NamedValueMapIr explicitExprs;
    private final Loc<Boolean> deltaMode;
    private final List<LocatedString> deltaPrefixes;
    /**
     * Sets the number of qualifiers registered in delta mode, whatever the size of deltaPrefixes.
     */
    private final int inputCount;

    public PreRugglesLegacyGatherTargetListBuilder(int inputCount, Loc<Boolean> deltaMode, List<LocatedString> deltaPrefixes,
            NamedValueMapIr explicitExprs) {
        this.inputCount = inputCount;
        this.explicitExprs = explicitExprs;
        this.deltaMode = deltaMode;
        this.deltaPrefixes = deltaPrefixes;
    }

    @Override
    public List<TypecheckException> buildTargetList(Proxy<T> result) throws T {

        List<TypecheckException> errors = new ArrayList<>();

        if (deltaMode.getValue().booleanValue()) {
            for (int i = 0; i < inputCount; i++) {
                LocatedString prefix;
                // Inputs beyond the supplied prefixes get an empty prefix located at deltaMode;
                // for example, three inputs with two prefixes give the third input an empty
                // prefix.
                if (i < deltaPrefixes.size()) {
                    prefix = deltaPrefixes.get(i);
                } else {
                    prefix = LocatedString.wrap("", deltaMode);
                }
                // The names are 1-based and take the prefix's location, so the first input becomes
                // input1.
                LocatedString id = LocatedString.wrap("input" + (i + 1), prefix);

                // An invalid prefix is reported, but its qualifier is still added below.
                if (!Util.isValidIdentifier(prefix, true)) {
                    errors.add (new TypecheckException (prefix,
                            MessageFormat.format ("The prefix {0} is not a legal StreamBase identifier",
                                    prefix)));
                }

                result.addQualifier(id, prefix, null, Selection.ALL, Collections.<QualifierModifier>emptyList());
            }
        } else {
            // Entries are added in the order the map's entry set yields them.
            for(Entry<LocatedString, LocatedString> entry : explicitExprs.entrySet()) {
                result.addExtraExpression(Action.INCLUDE, entry.getKey(), entry.getValue());
            }
        }
        // Errors come only from the prefix checks, so outside delta mode the list is always empty.
        return errors;
    }
}
