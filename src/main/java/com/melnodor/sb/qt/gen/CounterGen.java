/*
 * Generates a long counter as code. The constructor can declare a public long field on the
 * containing class, initialized to the initial value. The other methods return expressions or add
 * statements that read the field, add one to it or set it back. Every access goes through
 * thisExpr, so a subclass that overrides it changes which object's field all reads and writes
 * reach.
 */
package com.melnodor.sb.qt.gen;

import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.Op;
import com.melnodor.sb.codegen.cg.expr.This;
import com.melnodor.sb.codegen.cg.structure.ClassDecl;
import com.melnodor.sb.codegen.cg.structure.FieldDecl;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.type.CType;

import java.lang.reflect.Modifier;

/**
 * Generates a long counter kept in a field of a generated class (a row number, a table's
 * modification count, a materialized window's sequence id). The field is declared on the
 * containing class, starts at the initial value and counts up by one on every
 * {@link #increment}. Code reads it through {@link #expr()} (Java) or {@link #cExpr()} (a LONG
 * expression); by default the field is reached on "this" of the containing class, subclasses
 * override {@link #thisExpr()} when the code reading it runs in another class.
 */
public class CounterGen {
    private final ClassDecl containingClass;
    private final String name;
    private final long initialValue;
    private final FieldDecl field;

    public CounterGen(ClassDecl containingClass, String name, long initialValue) {
        this(containingClass, name, initialValue, true);
    }

    /**
     * @param declareField whether to declare the counter field on the containing class
     *        (subclasses that keep the count elsewhere pass false)
     */
    protected CounterGen(ClassDecl containingClass, String name, long initialValue, boolean declareField) {
        this.containingClass = containingClass;
        this.name = name;
        this.initialValue = initialValue;
        if (declareField) {
            // Public: the counter may be read from other generated classes (e.g. a table class
            // reading its module's modification count).
            // Several operators of a module may each count e.g. their own row numbers: a name the
            // class has already is made unique.
            String fieldName = containingClass.hasField(name) ? com.melnodor.sb.codegen.JaninoUtil.makeUniqueVariable(name + "_") : name;
            // The declared field starts at the initial value when the containing object is
            // created, so its first state matches what reset restores.
            this.field = containingClass.add(new FieldDecl(long.class, fieldName, Modifier.PUBLIC, CG.literal(initialValue)));
        } else {
            // With no field, expr, increment and reset of this class would dereference a null
            // field, so a subclass passing false must override all three, as BucketedCounterGen
            // does.
            this.field = null;
        }
    }

    /** @return the object whose field holds the counter; "this" of the containing class by default */
    protected Expr thisExpr() {
        // This is the default target; overriding it moves every read and write made by expr,
        // increment and reset.
        return new This(containingClass.getType());
    }

    public ClassDecl getContainingClass() {
        return containingClass;
    }

    public String getName() {
        return name;
    }

    public long getInitialValue() {
        return initialValue;
    }

    /** @return the counter's current value (a long) */
    public Expr expr() {
        // Reads through the declared field rather than by name, so a name made unique in the
        // constructor is still used.
        return field.ref(thisExpr());
    }

    /** @return the counter's current value as a LONG expression */
    public CExpr cExpr() {
        return CValue.simple(CType.LONG, expr());
    }

    /** Adds to genCtxt the statement that counts the counter up by one. */
    public void increment(GenerationContext genCtxt) {
        // Emits field = field + 1L on thisExpr(); the long literal keeps the addition in long
        // arithmetic. With an initial value of 0, the counter reads 3 after three increments.
        genCtxt.add(field.assign(thisExpr(), Op.ADD(field.ref(thisExpr()), CG.literal(1L))));
    }

    /** Adds to genCtxt the statement that sets the counter back to its initial value. */
    public void reset(GenerationContext genCtxt) {
        // Emits an assignment of the initial value, for example back to 0 for a counter that
        // started at 0.
        genCtxt.add(field.assign(thisExpr(), CG.literal(initialValue)));
    }
}
