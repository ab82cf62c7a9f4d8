/*
 * Builds array creation expressions in one of two forms, chosen at construction. A sized creation
 * keeps size and leaves elements null. An initialised creation keeps elements and leaves size
 * null. refactorStatement visits whichever of the two is set. createRValue emits an initialised
 * array when elements is non-null, and otherwise a Java.NewArray with one size expression plus a
 * count of trailing unsized dimensions.
 */
package com.melnodor.sb.codegen.cg.expr;

import com.melnodor.sb.codegen.JaninoUtil;
import com.melnodor.sb.codegen.OptimizationContext;
import com.melnodor.sb.codegen.RefactorContext;
import com.melnodor.sb.codegen.cg.Type;

import java.util.List;

import org.codehaus.commons.compiler.CompileException;
import org.codehaus.janino.Java;

/**
 * Either new T[size] (from the element type and a size) or new T[] { e1, e2, ... } (from the array
 * class and the elements).
 */
public class NewArray extends Expr {
    private final Expr size;
    private final Expr[] elements;

    /** new elementType[size] */
    public NewArray(Type elementType, Expr size) {
        // The stored type is the array of elementType, so getType() is one dimension deeper than
        // the argument.
        super(elementType.array());
        this.size = size;
        this.elements = null;
    }

    /** new T[] { elements } where arrayClass is T[] */
    public NewArray(Class<?> arrayClass, Expr... elements) {
        this(Type.forClass(arrayClass), elements);
    }

    /** new T[] { elements } where arrayClass is T[] */
    public NewArray(Class<?> arrayClass, List<? extends Expr> elements) {
        // The list is copied into an array; an empty list yields an initialiser with no elements.
        this(Type.forClass(arrayClass), elements.toArray(EMPTY_EXPR_ARRAY));
    }

    /** new T[] { elements } where arrayType is T[] */
    public NewArray(Type arrayType, Expr[] elements) {
        super(arrayType);
        // Checked only with assertions enabled; the type passed here is the array type itself, not
        // its element type.
        assert arrayType.isArray() : arrayType;
        this.size = null;
        this.elements = elements;
    }

    @Override
    protected void refactorStatement(RefactorContext context, Type type, Expr instance, boolean isStatic) {
        if (size != null && !size.isRefactored()) {
            size.doRefactorStatement(context, type, instance, isStatic);
        }
        if (elements != null) {
            for (Expr e : elements) {
                if (!e.isRefactored()) {
                    e.doRefactorStatement(context, type, instance, isStatic);
                }
            }
        }
    }

    @Override
    public Java.Rvalue createRValue(OptimizationContext opCtxt) throws CompileException {
        // A non-null elements array, even an empty one, always selects the initialiser form.
        if (elements != null) {
            return JaninoUtil.convertToInitializedArray(getLocation(), opCtxt, getType(),
                    JaninoUtil.convertToRvalues(elements, opCtxt));
        }
        // new T[size] with T possibly an array type itself: count its extra dimensions
        Type base = getType().arrayBaseType();
        // Example: with element type int[] and size n, the type is int[][]; base starts at int[],
        // the loop steps once to int and dims becomes 1, giving new int[n][].
        int dims = 0;
        while (base.isArray()) {
            base = base.arrayBaseType();
            dims++;
        }
        return new Java.NewArray(getLocation(), JaninoUtil.convertType(base, opCtxt),
                new Java.Rvalue[] {size.createRValue(opCtxt)}, dims);
    }
}
