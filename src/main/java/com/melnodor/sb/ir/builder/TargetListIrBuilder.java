/*
 * Adds field sections and extra expressions to a TargetListIr that it wraps but does not own. A
 * selection chosen with withAll or withNone stays in force for every later fromInput until it is
 * changed, and it starts as ALL.
 */
package com.melnodor.sb.ir.builder;

import com.melnodor.sb.ir.targetlist.TargetFieldChangeIr;
import com.melnodor.sb.ir.targetlist.TargetListIr;
import com.melnodor.sb.ir.util.EventFlowXmlConstants.TargetListParams.Action;
import com.melnodor.sb.ir.util.EventFlowXmlConstants.TargetListParams.Selection;
import com.melnodor.sb.util.Loc;

/**
 * Fills a target list: field sections ("all fields from input") and extra expressions.
 * Example: withAll().fromInput() adds the section "input" selecting all its fields.
 */
public class TargetListIrBuilder
{
    private final TargetListIr targetList;
    /**
     * Used only by fromInput; withNewFieldSection takes its own selection.
     */
    private Selection selection = Selection.ALL;

    public TargetListIrBuilder(TargetListIr targetList)
    {
        this.targetList = targetList;
    }

    public TargetListIr getTargetList()
    {
        return targetList;
    }

    /**
     * The next section selects all fields.
     */
    public TargetListIrBuilder withAll()
    {
        selection = Selection.ALL;
        return this;
    }

    /**
     * The next section selects no field (only its explicit changes).
     */
    public TargetListIrBuilder withNone()
    {
        selection = Selection.NONE;
        return this;
    }

    /**
     * Adds the section "input" with the selection chosen before.
     */
    public TargetListIrBuilder fromInput()
    {
        return withNewFieldSection("input", selection);
    }

    /**
     * Adds (or replaces) the named section.
     */
    public TargetListIrBuilder withNewFieldSection(String name, Selection sectionSelection)
    {
        // Example: withNone().fromInput() creates the section input with NONE, so only the
        // expressions added afterwards change the output.
        targetList.createFieldSection(name, Loc.wrap(sectionSelection, targetList));
        targetList.setVisited(true);
        return this;
    }

    /**
     * Adds an expression: the field gets (or, for REMOVE, loses) the value of expr.
     */
    public TargetListIrBuilder withExpression(Action action, String field, String expr)
    {
        // Expressions are appended in call order, and nothing checks for a second change to the
        // same field.
        targetList.additionalExpressions().add(new TargetFieldChangeIr(action, field, expr));
        targetList.setVisited(true);
        return this;
    }
}
