/*
 * Models one dynamic variable. It holds a required initial expression, an optional setter stream
 * with its setter expression, and a storage method, all at the variable's location. These follow
 * the inherited name in the child order, and visitors reach the node through
 * acceptModuleDynamicVariable.
 */
package com.melnodor.sb.ir;

import com.melnodor.sb.ir.metadata.AttrStorageMethod;
import com.melnodor.sb.ir.metadata.AttrString;
import com.melnodor.sb.ir.metadata.Desc;
import com.melnodor.sb.ir.metadata.ElementDescriptor;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.util.LocatedItem;

import java.util.List;

/**
 * A dynamic variable: its initial value, and optionally a stream whose tuples set it through an
 * expression.
 */
@ElementDescriptor(name = "dynamic-variable")
public class ModuleDynamicVariableIr extends NamedIrObj
{
    /**
     * The initial expression is required and flagged as an expression, so every variable starts
     * from an evaluated value.
     */
    private static final Desc<String> INITIAL_EXPRESSION = new Desc<String>("initial-expression").xmlAttr().expr().required();
    /**
     * This one is optional; when it is empty, no stream updates the variable.
     */
    private static final Desc<String> SETTER_STREAM = new Desc<String>("setter-stream").xmlAttr();
    /**
     * This expression is evaluated against each tuple of the setter stream to give the variable's
     * new value.
     */
    private static final Desc<String> SETTER_EXPRESSION = new Desc<String>("setter-expression").xmlAttr().expr();

    private final AttrString initialExpr;
    private final AttrString setterStream;
    private final AttrString setterExpr;
    private final AttrStorageMethod storageMethod;

    public ModuleDynamicVariableIr(LocatedItem location)
    {
        super(location);
        initialExpr = new AttrString(INITIAL_EXPRESSION, location);
        setterStream = new AttrString(SETTER_STREAM, location);
        setterExpr = new AttrString(SETTER_EXPRESSION, location);
        // Unlike MemoryModelSettingsIr, this storage attribute is built with only a location and
        // no descriptor from this class.
        storageMethod = new AttrStorageMethod(location);
    }

    @Override
    public List<? extends IrObj> getChildren()
    {
        // The order is the name, the initial expression, the setter stream, the setter expression,
        // then the storage method; copies and diffs pair children by this position.
        return childrenWithSuper(super.getChildren(), initialExpr, setterStream, setterExpr, storageMethod);
    }

    @Override
    public <T extends Exception> void visit(IrVisitor<T> visitor) throws T
    {
        visitor.acceptModuleDynamicVariable(this);
    }

    public AttrString initialExpr()
    {
        return initialExpr;
    }

    public AttrString setterStream()
    {
        return setterStream;
    }

    public AttrString setterExpr()
    {
        return setterExpr;
    }

    public AttrStorageMethod storageMethod()
    {
        return storageMethod;
    }
}
