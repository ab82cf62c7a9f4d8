/*
 * Adds a generated class member to a Janino type declaration, consulting the optimization context
 * while converting; Janino compile errors propagate to the caller.
 */
package com.melnodor.sb.codegen.cg;

import com.melnodor.sb.codegen.OptimizationContext;

import org.codehaus.commons.compiler.CompileException;
import org.codehaus.janino.Java;

/**
 * A member of a generated class (field, method, constructor or member class).
 */
public interface IClassPart {
    void addToDeclaration(Java.AbstractTypeDeclaration decl, OptimizationContext opCtxt) throws CompileException;
}
