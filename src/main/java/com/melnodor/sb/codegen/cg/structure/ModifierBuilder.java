/*
 * Accumulates modifier bits through with and the named shortcuts. Each call is checked against the
 * allowed mask, and at most one access modifier is kept; getModifier reads the result.
 */
package com.melnodor.sb.codegen.cg.structure;

import java.lang.reflect.Modifier;

/**
 * Collects java.lang.reflect.Modifier bits for a declaration. Only bits within the mask given at
 * construction (e.g. Modifier.fieldModifiers()) may be set.
 */
public class ModifierBuilder {
    private final int allowed;
    /**
     * Starts at 0, meaning no modifiers and package access.
     */
    private int modifier;

    public ModifierBuilder(int allowed) {
        this.allowed = allowed;
    }

    public int getModifier() {
        return modifier;
    }

    public ModifierBuilder with(int bits) {
        // A rejected call throws before anything changes. Example: with a mask of
        // Modifier.fieldModifiers(), _abstract() throws.
        if ((bits & ~allowed) != 0) {
            throw new IllegalArgumentException("Modifier " + Modifier.toString(bits & ~allowed) + " is not allowed here");
        }
        // at most one access modifier
        int access = Modifier.PUBLIC | Modifier.PROTECTED | Modifier.PRIVATE;
        // A new access bit replaces the old one, so _public() followed by _private() leaves only
        // PRIVATE.
        if ((bits & access) != 0) {
            modifier &= ~access;
        }
        modifier |= bits;
        return this;
    }

    public ModifierBuilder _public() {
        return with(Modifier.PUBLIC);
    }

    public ModifierBuilder _protected() {
        return with(Modifier.PROTECTED);
    }

    public ModifierBuilder _private() {
        return with(Modifier.PRIVATE);
    }

    public ModifierBuilder _static() {
        return with(Modifier.STATIC);
    }

    public ModifierBuilder _final() {
        return with(Modifier.FINAL);
    }

    public ModifierBuilder _abstract() {
        return with(Modifier.ABSTRACT);
    }

    public ModifierBuilder _volatile() {
        return with(Modifier.VOLATILE);
    }

    public ModifierBuilder _transient() {
        return with(Modifier.TRANSIENT);
    }

    public ModifierBuilder _synchronized() {
        return with(Modifier.SYNCHRONIZED);
    }
}
