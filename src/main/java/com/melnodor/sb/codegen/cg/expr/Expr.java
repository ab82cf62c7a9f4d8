/*
 * Abstract base of every expression node in the code-generation tree. It extends Stmt, so any
 * expression can stand as a statement, and by default its createBlockStatement wraps createRValue
 * in an expression statement. Each node keeps an optional Type, where null means unknown. Fluent
 * helpers (field, call, cast, comparisons, increments) wrap this node in a new FieldRef,
 * MethodCall, Cast or Op node without changing it. Subclasses must supply createRValue;
 * createLValue throws unless a subclass that can be assigned overrides it.
 */
package com.melnodor.sb.codegen.cg.expr;

import com.melnodor.sb.codegen.OptimizationContext;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.stmt.Stmt;
import com.melnodor.sb.expr.CFieldDecl;
import com.melnodor.sb.util.Msg;

import org.codehaus.commons.compiler.CompileException;
import org.codehaus.janino.Java;

/**
 * Base class for all expressions.
 *
 */
public abstract class Expr extends Stmt {
    private final Type type;

    /** This is available as a convenience to callers. */
    public static final Expr[] EMPTY_EXPR_ARRAY = new Expr[0];

    /**
     * An empty array returns the shared Type.NO_TYPES instead of a new array; a null element
     * throws when its type is read.
     */
    public static Type[] getTypes(Expr[] exprs) {
        int len;
        if ((len = exprs.length) == 0) {
            return Type.NO_TYPES;
        }
        final Type[] types = new Type[len];
        for (int i = 0; i < len; ++i) {
            types[i] = exprs[i].getType();
        }
        return types;
    }

    /**
     * Returns a new array one longer, with newFirst at index 0; for example, prepend(x, [a, b])
     * gives [x, a, b] and leaves args untouched.
     */
    static Expr[] prepend(Expr newFirst, Expr[] args) {
        Expr[] result = new Expr[args.length + 1];
        result[0] = newFirst;
        System.arraycopy(args, 0, result, 1, args.length);
        return result;
    }

    /**
     * The cast picks the Type constructor, leaving the type unknown.
     */
    protected Expr() {
        this((Type) null);
    }

    protected Expr(Class<?> clazz) {
        this(Type.forClass(clazz));
    }

    protected Expr(Type type) {
        this.type = type;
    }

    /**
     * @return CG.Expr followed by the Type
     */
    @Override
    public String toString() {
        return "CG.Expr " + ((type == null) ? "<unknown-type>" : type);
    }

    public FieldRef field(String field) {
        return new FieldRef(this, field);
    }

    public CFieldDecl.CSelectedField field(CFieldDecl fieldDecl) {
        return fieldDecl.select(this);
    }

    public MethodCall call(String method, Expr... exprs) {
        return new MethodCall(this, method, exprs);
    }

    public Op.ArrayRef arrayElement(Expr index) {
        return new Op.ArrayRef(this, index);
    }

    /**
     * Non-primitive or unknown types come back unchanged; a primitive is boxed by emitting a
     * constructor call of getType().getObjectType() with this node as its argument.
     */
    public Expr toObject() {
        if (getType() == null || !getType().isPrimitive()) {
            return this;
        }
        return new New(getType().getObjectType(), this);
    }

    public Expr isNotNull() {
        return new Op.NotEqual(this, CG.Null);
    }

    protected Expr isEqualTo(Expr right) {
        return new Op.Equal(this, right);
    }

    public Expr isNull() {
        return isEqualTo(CG.Null);
    }

    protected Expr negate() {
        return new Op.Not(this);
    }

    /**
     * Types are compared with ==, so a distinct but equal Type instance still gets a Cast; the
     * Class overload below always wraps.
     */
    public Expr cast(Type type) {
        return getType() == type ? this : new Cast(type, this);
    }

    public Expr cast(Class<?> clazz) {
        return new Cast(clazz, this);
    }

    protected Expr toType(Type type) {
        return new Cast(type, this);
    }

    Expr greaterThan(Expr other) {
        return new Op.GT(this, other);
    }

    Expr greaterThanOrEqual(Expr other) {
        return new Op.GTE(this, other);
    }

    Expr lessThan(Expr other) {
        return new Op.LT(this, other);
    }

    Expr lessThanOrEqual(Expr other) {
        return new Op.LTE(this, other);
    }

    Expr preIncr() {
        return new Op.PreIncr(this);
    }

    Expr preDecr() {
        return new Op.PreDecr(this);
    }

    /** Returns this expression unchanged by default. */
    public Expr removeParenthesis() {
        return this;
    }

    public Type getType() {
        return type;
    }

    public abstract Java.Rvalue createRValue(OptimizationContext opCtxt) throws CompileException;

    /**
     * Defaults to the rvalue produced by {@link #createRValue}.
     */
    public Java.ArrayInitializerOrRvalue createArrayInitializerOrRvalue(final OptimizationContext opCtxt)
            throws CompileException {
        return this.createRValue(opCtxt);
    }

    /**
     * Any expression that is not a valid assignment target reaches this and fails with a
     * RuntimeException naming the concrete class.
     */
    public Java.Lvalue createLValue(final OptimizationContext opCtxt) throws CompileException {
        throw new RuntimeException(Msg.format("Illegal LValue: {0}", getClass()));
    }

    /** Override this to turn an expression into a statement */
    @Override
    public Java.BlockStatement createBlockStatement(OptimizationContext opCtxt)
            throws CompileException {
        return new Java.ExpressionStatement(createRValue(opCtxt));
    }
}
