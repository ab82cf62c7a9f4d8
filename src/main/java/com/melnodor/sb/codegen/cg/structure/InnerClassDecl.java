/*
 * Models a class or interface nested inside another ClassDecl and turns it into a Janino member
 * type node. The constructors build a dotted name from the outer type and pass a nesting depth one
 * deeper than the outer's. They also keep the outer declaration, so the top-level class is found
 * by walking outward. The overridden createTypeDeclarationImpl supplies the member node that
 * addToDeclaration attaches to the enclosing declaration. newInstance picks plain or
 * outer-qualified construction from the static modifier.
 */
package com.melnodor.sb.codegen.cg.structure;

import com.melnodor.sb.codegen.CGUtil;
import com.melnodor.sb.codegen.JaninoUtil;
import com.melnodor.sb.codegen.OptimizationContext;
import com.melnodor.sb.codegen.cg.IClassPart;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.New;
import com.melnodor.sb.runtime.CompilerProperties;

import java.lang.reflect.Modifier;

import org.codehaus.commons.compiler.CompileException;
import org.codehaus.janino.Java;

/**
 * InnerClassDecl - This class contains an abstract syntax tree for an inner class declaration.
 */
public final class InnerClassDecl extends ClassDecl implements IClassPart {

    /**
     * Field initializers run after the superclass constructor returns, so getType() already holds
     * the dotted name here and its last component is the simple name.
     */
    private final String innerClassSimpleName = getType().getLastComponent();
    private final ClassDecl outer;

    /**
     * @param name
     * @param modifiers <code>static</code> or not static
     */
    public InnerClassDecl(ClassDecl outer, String name, int modifiers) {
        // Depth is the outer's depth plus one, so a class nested in a top-level class at depth d
        // gets d + 1.
        super(InnerClassDecl.makeName(outer, name), modifiers, (Type) null, outer.getNestingDepth() + 1);
        this.outer = outer;
        // The depth limit is checked only when assertions are enabled; with them off, deeper
        // nesting passes silently.
        assert getNestingDepth()
                        <= CompilerProperties.getInstance().CODEGEN.MAX_CLASS_NESTING - 1 : "The maximum class nesting value probably needs to be increased to "
                                + CompilerProperties.getInstance().CODEGEN.MAX_CLASS_NESTING
                                + " currently is "
                                + getNestingDepth();
    }

    /**
     * @param name
     * @param modifiers <code>static</code> or not static
     * @param superclass (may be null)
     */
    public InnerClassDecl(ClassDecl outer, String name, int modifiers, Type superclass) {
        // Same as the constructor above, except the given superclass is passed through, and it may
        // be null.
        super(InnerClassDecl.makeName(outer, name),
                modifiers,
                superclass,
                outer.getNestingDepth() + 1);
        this.outer = outer;
        assert getNestingDepth()
                        <= CompilerProperties.getInstance().CODEGEN.MAX_CLASS_NESTING - 1 : "The maximum class nesting value probably needs to be increased to "
                                + CompilerProperties.getInstance().CODEGEN.MAX_CLASS_NESTING
                                + " currently is "
                                + getNestingDepth();
    }

    /**
     * @param name
     * @param modifiers <code>static</code> or not static
     * @param superclass (may be null)
     */
    public InnerClassDecl(ClassDecl outer, String name, int modifiers, Class<?> superclass) {
        this(outer, name, modifiers, Type.forClass(superclass));
    }

    private static Type makeName(ClassDecl outer, String name) {
        // A null name is replaced by a unique name generated from "Inner", so anonymous-style
        // helpers never clash.
        if (name == null)
            name = Type.unique("Inner").getName();
        // For an outer type "a.B" and name "C" this yields "a.B.C".
        return Type.forName(outer.getType().getName() + "." + name);
    }

    public Expr newInstance(Expr outerObj, Expr... args) {
        // A static member class needs no enclosing instance, so outerObj is ignored and a plain
        // construction is emitted.
        if (Modifier.isStatic(getModifiers())) {
            return getType().New(args);
        }
        // A non-static member class is created through the outer object, like outerObj.new
        // C(args).
        return new New(outerObj, getType(), args);
    }

    @Override
    public TopClassDecl getTopClassDecl() {
        // Each inner class defers to its outer, so the chain ends at the top-level declaration
        // however deep the nesting is.
        return outer.getTopClassDecl();
    }

    @Override
    protected Java.AbstractTypeDeclaration createTypeDeclarationImpl(OptimizationContext opCtxt) throws CompileException {
        Java.AbstractTypeDeclaration decl = null;
        // An interface has no superclass, so only the interface list is given.
        if (isInterface()) {
            decl = new Java.MemberInterfaceDeclaration(getLocation(),
                    CGUtil.buildComment(getLocation()),
                    JaninoUtil.convertModifiersAndAnotations(getModifiers(),
                            getAnnotations(),
                            opCtxt,
                            getLocation()),
                    getType().getLastComponent(),
                    null,
                    JaninoUtil.convertTypes(getInterfaces(),
                            opCtxt));
        }
        else {

            // Member declarations take the simple name, because Janino resolves it relative to the
            // enclosing type.
            decl = new Java.MemberClassDeclaration(getLocation(),
                    CGUtil.buildComment(getLocation()),
                    JaninoUtil.convertModifiersAndAnotations(getModifiers(),
                            getAnnotations(),
                            opCtxt,
                            getLocation()), getType().getLastComponent(),
                    null,
                    JaninoUtil.convertType(getSuperclass(), opCtxt),
                    JaninoUtil.convertTypes(getInterfaces(), opCtxt));
        }
        return decl;
    }

    @Override
    public void addToDeclaration(Java.AbstractTypeDeclaration decl, OptimizationContext opCtxt) throws CompileException {
        // The cast holds because both branches above create member declarations.
        decl.addMemberTypeDeclaration((Java.MemberTypeDeclaration) createTypeDeclaration(opCtxt));
    }

    @Override
    public String toString() {
        return getType().toString();
    }

    public ClassDecl getOuter() {
        return outer;
    }

    public String getInnerClassSimpleName() {
        return innerClassSimpleName;
    }
}
