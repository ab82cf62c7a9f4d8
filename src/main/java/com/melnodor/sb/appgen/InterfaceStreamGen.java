/*
 * Implements IStreamGen for an input stream of a module interface by holding the abstract enqueue
 * method declaration and the schema given at construction.
 */
package com.melnodor.sb.appgen;

import com.melnodor.sb.Schema;
import com.melnodor.sb.cmethoddecl.CMethodDecl;

/**
 * An input stream of a generated module interface: the abstract method that enqueues into it, and
 * its schema.
 */
public class InterfaceStreamGen implements IStreamGen {
    private final CMethodDecl methodDecl;
    private final Schema schema;

    public InterfaceStreamGen(CMethodDecl methodDecl, Schema schema) {
        this.methodDecl = methodDecl;
        this.schema = schema;
    }

    public CMethodDecl getMethodDecl() {
        return methodDecl;
    }

    public Schema getSchema() {
        return schema;
    }
}
