/*
 * Holds the application's dynamic variables in a name-keyed list that is the node's only child. It
 * can also return them as an ordered map from name to variable, and visitors reach it through
 * acceptModuleDynamicVariables.
 */
package com.melnodor.sb.ir;

import com.melnodor.sb.ir.metadata.ListDesc;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.util.LocatedItem;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The module-level dynamic variables ("dynamic-variable" elements of the application).
 */
public class ModuleDynamicVariablesIr extends BaseIr
{
    private static final ListDesc<ModuleDynamicVariableIr> VARIABLES = ListDesc.create(ModuleDynamicVariableIr.class);

    private final NamedListIr<ModuleDynamicVariableIr> variables;

    public ModuleDynamicVariablesIr(LocatedItem location)
    {
        super(location);
        // A NamedListIr, so each variable in the list is identified by its name.
        variables = new NamedListIr<ModuleDynamicVariableIr>(VARIABLES, location);
    }

    @Override
    public List<? extends IrObj> getChildren()
    {
        // The list is the only child, so copies and diffs compare the variables list as one unit.
        return children(variables);
    }

    @Override
    public <T extends Exception> void visit(IrVisitor<T> visitor) throws T
    {
        visitor.acceptModuleDynamicVariables(this);
    }

    public NamedListIr<ModuleDynamicVariableIr> variables()
    {
        return variables;
    }

    /**
     * The variables by name, in order.
     */
    public Map<String, ModuleDynamicVariableIr> getDynamicVariables()
    {
        // A LinkedHashMap keeps the list order. With a duplicate name, the later variable replaces
        // the value but the key keeps the position of the first. For example, a, b, a gives a map
        // of a then b, and a maps to the third variable.
        Map<String, ModuleDynamicVariableIr> ret = new LinkedHashMap<String, ModuleDynamicVariableIr>();
        for (ModuleDynamicVariableIr v : variables)
            ret.put(v.getName(), v);
        return ret;
    }

    public boolean isEmpty()
    {
        return variables.isEmpty();
    }
}
