/*
 * Names a static field through its declaring type; the Class constructor converts the class to a
 * Type first and then delegates.
 */
package com.melnodor.sb.codegen.cg.expr;

import com.melnodor.sb.codegen.cg.Type;

/**
 * Type.field, a static field of a class.
 */
public class StaticVarRef extends FieldRef {

    public StaticVarRef(Class<?> clazz, String field) {
        this(Type.forClass(clazz), field);
    }

    public StaticVarRef(Type type, String field) {
        super(type, field);
    }
}
