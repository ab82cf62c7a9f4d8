/*
 * Represents a dynamic variable scoped to one operator, built either from explicit arguments or
 * from a module IR declaration. Both constructors settle the tuple handle and register at most one
 * setter with the superclass, which keeps setter streams and setter expressions as lists; the
 * getters here read the first entry of each. Expressions reach the variable through a field
 * reference on the handle, created once on first request and then shared.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.TupleFieldRef;
import com.melnodor.sb.expr.TupleHandle;
import com.melnodor.sb.ir.ModuleDynamicVariableIr;
import com.melnodor.sb.util.LocatedString;

/**
 * A dynamic variable local to one operator. It has its own tuple handle and at most one setter
 * stream, whose tuples update the variable through the setter expression.
 */
public class OperatorDynamicVariable extends DynamicVariable {
    /**
     * Never null after construction; when the caller passes none, one named after the variable is
     * created.
     */
    private final TupleHandle handle;
    private final String setterStreamName;
    /**
     * Created by the first getTupleFieldRef call and reused afterwards; guarded by this object's
     * monitor.
     */
    private TupleFieldRef fieldRef;

    public OperatorDynamicVariable(App app, LocatedString name, CExpr initialValue, TupleHandle handle,
                                   String setterStreamName, CExpr setterExpression,
                                   StorageMethod storageMethod) throws StreamBaseException {
        super(app, name, initialValue, storageMethod);
        this.handle = handle != null ? handle : new TupleHandle("OperatorDynvar_" + name.getString());
        this.setterStreamName = setterStreamName;
        // The stream is resolved now, so a null name or a lookup that yields null leaves the
        // variable without a setter.
        Stream setter = setterStreamName == null ? null : app.getStream(setterStreamName);
        if (setter != null) {
            // The addSetter overload is chosen by whether an expression was given.
            if (setterExpression != null) {
                addSetter(setter, setterExpression);
            } else {
                addSetter(setter);
            }
        }
    }

    /** A dynamic variable declared on an operator of an application file. */
    public OperatorDynamicVariable(App app, ModuleDynamicVariableIr ir) throws StreamBaseException {
        super(app, ir.name().getLocated(), ir.initialExpr().getLocated(), ir.storageMethod().get());
        this.handle = new TupleHandle("OperatorDynvar_" + getName());
        this.setterStreamName = ir.setterStream().get();
        // An empty name counts as no setter here, and the setter is registered by name rather than
        // by a resolved stream.
        if (setterStreamName != null && !setterStreamName.isEmpty()) {
            addSetter(setterStreamName, ir.setterExpr().getLocated());
        }
    }

    @Override
    public synchronized TupleFieldRef getTupleFieldRef() {
        // Built once under synchronization so every caller gets the same reference object.
        if (fieldRef == null) {
            fieldRef = new TupleFieldRef(getLocation(), getType(), handle, getName());
        }
        return fieldRef;
    }

    @Override
    public TupleHandle getTupleHandle() {
        return handle;
    }

    /** @return the stream whose tuples update the variable, or null */
    public Stream getSetterStream() {
        // Prefers the first registered setter stream and otherwise resolves the stored name in the
        // owning app, which covers a stream that could not be found at construction.
        if (!getSetterStreams().isEmpty()) {
            return getSetterStreams().get(0);
        }
        return setterStreamName == null ? null : getOwnerApp().getStream(setterStreamName);
    }

    /** @return the expression computing the new value from a setter tuple, or null */
    public CExpr getSetterExpression() {
        // Index 0 pairs with the stream that getSetterStream returns first.
        return getSetterExprs().isEmpty() ? null : getSetterExprs().get(0);
    }

    public String describeType() {
        return "operator dynamic variable";
    }

    public <E extends Exception, O> void visit(AppItemVisitor<E, O> visitor, O visitContext) throws E {
        visitor.visitOperatorDynamicVariable(this, visitContext);
    }
}
