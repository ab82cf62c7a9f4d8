/*
 * A dynamic variable bound to one field of the module's dynamic variable tuple. The superclass
 * receives the field's name, the initial value expression and the storage method. This class keeps
 * the field reference and the flag saying whether an operator created the variable. Visitors reach
 * it through visitModuleDynamicVariable.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.TupleFieldRef;

/**
 * A dynamic variable of a module: a field of the module's dynamic variable tuple, initialized by
 * an expression and updated by setter streams.
 */
public class ModuleDynamicVariable extends DynamicVariable {
    private final TupleFieldRef fieldRef;
    private final boolean createdByOperator;

    /**
     * @param fieldRef the field of the module's dynamic variable tuple that holds the value
     * @param createdByOperator whether an operator (e.g. a table's auto-increment) made the variable
     */
    public ModuleDynamicVariable(App app, TupleFieldRef fieldRef, CExpr initialValue,
                                 boolean createdByOperator, StorageMethod storageMethod) throws StreamBaseException {
        // The variable's name is taken from the field, so the name and the field it reads cannot
        // diverge.
        super(app, fieldRef.getName(), initialValue, storageMethod);
        this.fieldRef = fieldRef;
        this.createdByOperator = createdByOperator;
    }

    @Override
    public TupleFieldRef getTupleFieldRef() {
        return fieldRef;
    }

    public boolean isCreatedByOperator() {
        return createdByOperator;
    }

    public String describeType() {
        return "dynamic variable";
    }

    /**
     * Double dispatch: the visitor's typed method for module dynamic variables receives this item.
     */
    public <E extends Exception, O> void visit(AppItemVisitor<E, O> visitor, O visitContext) throws E {
        visitor.visitModuleDynamicVariable(this, visitContext);
    }
}
