/*
 * Carries a warning raised when a field in a query table write's target list matches more than one
 * input, keeping the target list and the section and index of the reference alongside the message.
 */
package com.melnodor.sb.util;

import java.util.Collection;

import com.melnodor.sb.expr.AmbiguousRefException;
import com.melnodor.sb.ir.targetlist.TargetListIr;

/**
 * A warning that a field named in a query table write's target list matches fields of several
 * inputs; the write went on with the default qualifier.
 */
public class AmbiguousFieldRefWarningForQueryTable extends Warning {

    private final TargetListIr targetList;
    private final LocatedString section;
    /**
     * Position of the reference within section.
     */
    private final int index;

    public AmbiguousFieldRefWarningForQueryTable(String operatorName, Enum<?> operation, TargetListIr targetList,
                                                 LocatedString section, LocatedString fieldName, int index,
                                                 String defaultQualifier, Collection<String> possiblePrefixes,
                                                 AmbiguousRefException cause) {
        // The warning is located at the field name when one is given, else at the cause. The
        // message names the operator, the operation, the field, the matching prefixes and the
        // qualifier used, and suggests writing qualifier.field.
        super(WarningKind.AMBIGUOUS_FIELD_REFERENCE, fieldName != null ? fieldName : cause,
            Msg.format("Operator {0} ({1}): the reference to field \"{2}\" is ambiguous; it matches {3}. "
                + "The {4} qualifier is used; write {4}.{2} to make this explicit.",
                operatorName, operation, LocatedString.unwrap(fieldName), possiblePrefixes, defaultQualifier));
        this.targetList = targetList;
        this.section = section;
        this.index = index;
    }

    public TargetListIr getTargetList() {
        return targetList;
    }

    /** The target list section holding the reference, and the reference's index in it. */
    public LocatedString getSection() {
        return section;
    }

    public int getIndex() {
        return index;
    }
}
