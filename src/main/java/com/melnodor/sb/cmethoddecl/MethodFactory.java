/*
 * Static factory for CMethodDecls. Every overload ends in the eight-argument newDecl and fills in
 * defaults on the way: void return, no plain parameters, refactoring allowed, and plain types not
 * ignored. The final overload builds a DataClassMethodDecl with a real-argument limit of zero.
 */
package com.melnodor.sb.cmethoddecl;

import com.melnodor.sb.Schema;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.structure.ClassDecl;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.expr.type.CUtil;

/**
 * Creates the CMethodDecls of generated code: methods whose tuple argument travels as one data
 * class object (DataClassMethodDecl).
 */
public final class MethodFactory {
    /** The tuple always travels as one data class object, whatever its field count. */
    private static final int MAX_REAL_ARGUMENTS = 0;

    /**
     * Static methods only; never instantiated.
     */
    private MethodFactory() {
    }

    /** void name(tuple of schema) */
    public static CMethodDecl newDecl(String name, int modifiers, Schema schema, ClassDecl enclosingClass) {
        return newDecl(void.class, name, modifiers, Type.NO_TYPES, schema, enclosingClass);
    }

    /** void name(values of the types) */
    public static CMethodDecl newDecl(String name, int modifiers, CType[] types, ClassDecl enclosingClass) {
        return newDecl(void.class, name, modifiers, Type.NO_TYPES, types, enclosingClass, true, false);
    }

    public static CMethodDecl newDecl(Class<?> ret, String name, int modifiers, Type[] simpleTypes, Schema schema,
            ClassDecl enclosingClass) {
        // The schema is turned into CTypes by CUtil before delegating, so the schema overloads and
        // the CType overloads end at the same constructor call.
        return newDecl(ret, name, modifiers, simpleTypes, CUtil.toCTypes(schema), enclosingClass, true, false);
    }

    public static CMethodDecl newDecl(Class<?> ret, String name, int modifiers, Type[] simpleTypes, CType[] types,
            ClassDecl enclosingClass, boolean allowRefactoring) {
        // Plain types are kept, since ignoreSimpleTypes is passed as false.
        return newDecl(ret, name, modifiers, simpleTypes, types, enclosingClass, allowRefactoring, false);
    }

    public static CMethodDecl newDecl(Class<?> ret, String name, int modifiers, Type[] simpleTypes, CType[] types,
            ClassDecl enclosingClass, boolean allowRefactoring, boolean ignoreSimpleTypes) {
        // Every overload arrives here, so every DataClassMethodDecl gets the same zero limit and
        // no caller can choose a different one.
        return new DataClassMethodDecl(ret, name, modifiers, simpleTypes, types, MAX_REAL_ARGUMENTS, enclosingClass,
                allowRefactoring, ignoreSimpleTypes);
    }
}
