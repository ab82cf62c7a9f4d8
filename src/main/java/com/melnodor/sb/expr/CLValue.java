/*
 * Base for assignable values in generated code. Subclasses supply how a component is read, how one
 * is assigned and how a sub-part is declared. The public operations either add one assignment to a
 * block or delegate to the value's type, which emits the per-type statements for copying, null
 * setting and reading tuple fields into this value. EMPTY_CLVALUE fills places that need an lvalue
 * but have nothing to hold.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.codegen.cg.IStmtContainer;
import com.melnodor.sb.codegen.cg.stmt.Stmt;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.util.Location;

/**
 * A value in generated code that can be assigned to: a local variable, a field, an element of a
 * list. A value is held in one Java declaration per class of its type (see
 * {@link CType#getClassCount()}); component i is assigned with {@link #assign(int, Expr)}.
 */
public abstract class CLValue extends CValue {

    /**
     * A value with no components (of the null type), standing where a value is required but
     * there is none to read, e.g. the order value of a tuple without fields; it cannot be read
     * or assigned.
     */
    public static final CLValue EMPTY_CLVALUE = new CLValue(Location.NOWHERE, CType.NULL) {
        @Override
        public Expr componentRef(int i) {
            // Any component read fails, since the null type gives this value nothing to refer to.
            throw new IndexOutOfBoundsException("The empty value has no component " + i);
        }

        @Override
        protected Stmt assignImpl(int i, Expr expr) {
            throw new UnsupportedOperationException("The empty value cannot be assigned");
        }

        @Override
        public CLValue createSubDecl(IStmtContainer block, CType type, int index, boolean flat) {
            throw new UnsupportedOperationException("The empty value has no parts");
        }

        @Override
        protected String getStringRepImpl() {
            return "<empty>";
        }
    };

    /** The message of generated not-null assertions. */
    protected static final String DEFAULT_MSG = "unexpected null value";

    protected CLValue(Location loc, CType type) {
        super(loc, type);
    }

    /** The statement that sets component i to expr. */
    public final Stmt assign(int i, Expr expr) {
        // Final, so every assignment passes through assignImpl; subclasses change assignment only
        // by overriding that method.
        return assignImpl(i, expr);
    }

    protected abstract Stmt assignImpl(int i, Expr expr);

    /** Adds to block the statement that sets component i to expr. */
    public final void assign(IStmtContainer block, int i, Expr expr) {
        // Builds the statement and appends it to block in one step, so the order of calls fixes
        // where it appears in the generated code.
        block.add(assignImpl(i, expr));
    }

    /** Marks the value as not null (for types that hold a null flag). */
    public void setNotNull(IStmtContainer block) {
        getType().setNotNull(block, this);
    }

    /** Adds to block the statements that copy value into this (value must be assignable to its type). */
    public void assignFrom(IStmtContainer block, CValue value) {
        // The type, not the lvalue, decides which components are copied and how null is carried
        // over.
        getType().assign(block, this, value);
    }

    /** Like {@link #assignFrom(IStmtContainer, CValue)}, converting value to type first. */
    public void assignFrom(IStmtContainer block, CType type, CValue value) {
        // Conversion happens first, through type.coerceFrom, and the assignment is then done by
        // this lvalue's own type, not by type.
        getType().assign(block, this, type.coerceFrom(value));
    }

    /** Like {@link #assignFrom(IStmtContainer, CType, CValue)}, from a plain (non-null) Java value of type. */
    public void assignFrom(IStmtContainer block, CType type, Expr javaValue) {
        // The bare Java expression is wrapped as a simple value of type, so it takes the same
        // conversion and assignment path.
        assignFrom(block, type, CValue.simple(type, javaValue));
    }

    /**
     * setNull and setNullWithoutInitializing both delegate to the type, which decides the
     * statements each emits.
     */
    public void setNull(IStmtContainer block) {
        getType().setNull(block, this);
    }

    public void setNullWithoutInitializing(IStmtContainer block) {
        getType().setNullWithoutInitializing(block, this);
    }

    /**
     * The part of this value that holds a member of type parentType, starting at component
     * refOffset (for tuples held field by field).
     */
    public abstract CLValue createSubDecl(IStmtContainer block, CType parentType, int refOffset, boolean includeAssert);

    /** Adds a check that the component at refOffset is set; nothing by default. */
    public void assertNotNull(IStmtContainer block, int refOffset) {
    }

    /** True when every component must be assigned before the value is read (local variables). */
    public boolean requiresFullInitialization() {
        // The base answer is false, so only subclasses that override it are held to full
        // assignment.
        return false;
    }

    /** Reads field (an index or Schema.Field expression) of the generated tuple expression into this lvalue. */
    public void getDataFromTuple(com.melnodor.sb.expr.GenerationContext ctxt, Expr tuple, Expr field,
            Class<? extends Throwable> promoteExceptionsTo) {
        // promoteExceptionsTo is passed through to the type, which emits the read of field into
        // this value's components.
        getType().getDataFromTuple(ctxt, tuple, field, this, promoteExceptionsTo);
    }

    /** As {@link #getDataFromTuple}, for flattened (non-nested) code where cond says whether to read at all. */
    public void getDataFromTupleFlat(com.melnodor.sb.expr.GenerationContext ctxt, IStmtContainer decls, Expr tuple,
            Expr field, Class<? extends Throwable> promoteExceptionsTo, Expr cond) {
        // Uses the same delegation as getDataFromTuple, with the extra decls container and cond
        // handed to the type unchanged.
        getType().getDataFromTupleFlat(ctxt, decls, tuple, field, this, promoteExceptionsTo, cond);
    }
}
