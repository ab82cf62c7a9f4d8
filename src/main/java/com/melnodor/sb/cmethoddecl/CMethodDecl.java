/*
 * Describes a generated method whose parameters carry a tuple's values (CValues of its CTypes)
 * plus optional plain Java parameters, together with the operations around it. The body is built
 * in its GenerationContext, and getInputArgs and defineFields make the inputs visible inside that
 * body. Other generated code reaches the method in one of two ways. It can pass fresh values
 * (callCopyArgs, or createCallSite with a CValue array), or it can forward an argument set it
 * already holds (callPassThrough, or createCallSite with CMethodArguments). subMethod produces
 * another method that takes the same tuple values, and assign copies the arguments into a data
 * class object.
 */
package com.melnodor.sb.cmethoddecl;

import com.melnodor.sb.codegen.cg.IClassPart;
import com.melnodor.sb.codegen.cg.IStmtContainer;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.structure.ClassDecl;
import com.melnodor.sb.codegen.cg.structure.MethodDecl;
import com.melnodor.sb.dataclass.DataClassGen;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.TupleItem;
import com.melnodor.sb.expr.type.CType;

/**
 * A generated method that takes the values of a tuple (plus optional plain arguments), and the
 * ways to call it from other generated code.
 */
public interface CMethodDecl extends IClassPart {

    String getName();

    Class<?> getReturnType();

    int getModifiers();

    ClassDecl getEnclosingClass();

    MethodDecl getMethod();

    /** The code context of the method body. */
    GenerationContext getBody();

    void pushBlock(IStmtContainer newBlock);

    /**
     * Returns a CMethodDecl, so several throws clauses can be added in one chained expression.
     */
    CMethodDecl addThrows(Class<?> exception);

    CValue[] getCArgs();

    CType[] getCTypes();

    Expr[] getSimpleDecls();

    /** The i-th plain (non-tuple) parameter. */
    Expr getSimpleDecl(int i);

    /** Makes the tuple argument's values known in ctxt under the field names of item's schema. */
    void defineFields(GenerationContext ctxt, TupleItem item);

    /** The arguments as seen inside the method. */
    CMethodArguments getInputArgs();

    /**
     * Prepares a call from tuple values given one by one, plus the plain arguments.
     */
    CMethodCallSite createCallSite(GenerationContext genCtxt, CValue[] args, Expr... simpleArgs);

    /**
     * Prepares a call that forwards an argument set the caller already has, such as the one
     * returned by another method's getInputArgs.
     */
    CMethodCallSite createCallSite(GenerationContext genCtxt, CMethodArguments args, Expr... simpleArgs);

    /**
     * Variant with no arguments given here; the implementation decides what the call site carries.
     */
    CMethodCallSite createCallSite();

    /** A call on obj that passes the caller's arguments on unchanged. */
    Expr callPassThrough(GenerationContext genCtxt, Expr obj, CMethodArguments args, Expr... simpleArgs);

    /** A call on obj passing the values (a tuple of this method's types) and the plain arguments. */
    Expr callCopyArgs(GenerationContext genCtxt, Expr obj, CValue[] args, Expr... simpleArgs);

    /** Sets the values of otherInstance (a data class object) from this method's arguments. */
    void assign(GenerationContext genCtxt, DataClassGen otherDataClassGen, Expr otherInstance);

    /** A new method taking the same tuple values. */
    CMethodDecl subMethod(Class<?> returnType, String name, int modifiers, ClassDecl enclosingClass, Type... simpleTypes);
}
