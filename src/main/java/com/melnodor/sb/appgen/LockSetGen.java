/*
 * At construction, creates a public final ConcurrentHashMap field on the module class for one lock
 * set. Afterwards it builds the expressions that refer to that map from generated code.
 */
package com.melnodor.sb.appgen;

import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.New;
import com.melnodor.sb.codegen.cg.structure.FieldDecl;
import com.melnodor.sb.codegen.cg.structure.TopClassDecl;
import com.melnodor.sb.runtime.LockSet;

import java.lang.reflect.Modifier;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Generates the state of a lock set: a field of the module class mapping each key (a data class
 * object of the key schema) to the lock held for it.
 */
public class LockSetGen {
    private final LockSet lockSet;
    private final TopClassDecl modClazz;
    private final FieldDecl locks;

    public LockSetGen(LockSet lockSet, TopClassDecl modClazz) {
        this.lockSet = lockSet;
        this.modClazz = modClazz;
        // The field name is lockset_ followed by the mangled lock set name. The field is added to
        // modClazz at once, so merely constructing this object changes the class.
        locks = new FieldDecl(ConcurrentHashMap.class, "lockset_" + AppGenUtil.mangle(lockSet.getName()),
                Modifier.PUBLIC | Modifier.FINAL, new New(ConcurrentHashMap.class));
        modClazz.add(locks);
    }

    public LockSet getLockSet() {
        return lockSet;
    }

    public FieldDecl getFieldDecl() {
        return locks;
    }

    /**
     * The map of the lock set, as seen from the module's code or from the class of a parallel
     * region made of one of its operators (a child module: the map is on its parent).
     */
    public Expr getLocks() {
        // The receiver comes from AppGenUtil.moduleOrParent for the module's type rather than from
        // a plain this.
        return locks.ref(AppGenUtil.moduleOrParent(modClazz.getType()));
    }
}
