/*
 * Holds a generated class as header data plus one ordered list of members, and turns it into a
 * Janino declaration. Every member goes through add, which also remembers the first constructor.
 * The field, method and inner class getters are filtered copies of that same list.
 * addSuperConstructorCall can derive a constructor from the compiled superclass, but only before
 * any constructor exists. refactor rewrites methods and member classes in place.
 * createTypeDeclaration then emits the subclass's header followed by the members in the order they
 * were added.
 */
package com.melnodor.sb.codegen.cg.structure;

import com.melnodor.sb.codegen.JaninoUtil;
import com.melnodor.sb.codegen.OptimizationContext;
import com.melnodor.sb.codegen.RefactorContext;
import com.melnodor.sb.codegen.cg.IAnnotateable;
import com.melnodor.sb.codegen.cg.IClassPart;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.codegen.cg.stmt.CallConstructor;
import com.melnodor.sb.codegen.cg.stmt.Stmt;

import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.codehaus.commons.compiler.CompileException;
import org.codehaus.commons.compiler.Location;
import org.codehaus.janino.Java;

/**
 * A generated class or interface: its name, modifiers, superclass, interfaces and members (fields,
 * methods, constructors, member classes) in the order they were added.
 */
public abstract class ClassDecl implements IAnnotateable {
    private final Type type;
    private final int modifiers;
    private final Type superclass;
    private final int nestingDepth;
    /**
     * A LinkedHashSet drops a duplicate by equals but keeps first-add order, so the generated
     * implements list follows the order of the addImplements calls.
     */
    private final Set<Type> interfaces = new LinkedHashSet<>();
    private final Set<Type> annotations = new LinkedHashSet<>();
    private final List<IClassPart> parts = new ArrayList<>();
    /**
     * Only addAndRegisterMethod fills this map. Methods added through add are not checked against
     * it, and entries are never removed.
     */
    private final Map<String, MethodDecl> registeredMethods = new HashMap<>();
    /**
     * The first CtorMethodDecl passed to add. Later constructors are kept as members but never
     * replace it.
     */
    private CtorMethodDecl ctor;
    /**
     * Captured once, when the declaration is created, not when it is emitted.
     */
    private Location location = JaninoUtil.getLocation();

    protected ClassDecl(Type type, int modifiers, Type superclass, int nestingDepth) {
        this.type = type;
        this.modifiers = modifiers;
        this.superclass = superclass;
        this.nestingDepth = nestingDepth;
    }

    public Type getType() {
        return type;
    }

    public String getName() {
        return type.getName();
    }

    public int getModifiers() {
        return modifiers;
    }

    public boolean isInterface() {
        return Modifier.isInterface(modifiers);
    }

    /** The superclass; java.lang.Object when none was given. */
    public Type getSuperclass() {
        // A null superclass is stored as given but never handed out.
        return superclass == null ? Type.OBJECT : superclass;
    }

    public int getNestingDepth() {
        return nestingDepth;
    }

    public List<Type> getInterfaces() {
        // Returns a copy, so callers can't change the interface set through it; getAnnotations
        // works the same way.
        return new ArrayList<>(interfaces);
    }

    public ClassDecl addImplements(Class<?> clazz) {
        return addImplements(Type.forClass(clazz));
    }

    public ClassDecl addImplements(Type iface) {
        interfaces.add(iface);
        return this;
    }

    @Override
    public void addAnnotation(Class<? extends Annotation> clazz) {
        annotations.add(Type.forClass(clazz));
    }

    @Override
    public List<Type> getAnnotations() {
        return new ArrayList<>(annotations);
    }

    /** Adds a member. The first constructor added becomes the one getCtorMethodDecl returns. */
    public <T extends IClassPart> T add(T part) {
        assert part != null;
        // Checked only when assertions are enabled; contains compares with equals over the whole
        // list.
        assert !parts.contains(part) : "member added twice: " + part;
        // Because of this, getCtorMethodDecl and addSuperConstructorCall always work on the first
        // constructor, even when several are added.
        if (part instanceof CtorMethodDecl && ctor == null) {
            ctor = (CtorMethodDecl) part;
        }
        parts.add(part);
        return part;
    }

    /** Adds several members, in order. */
    public void add(IClassPart... newParts) {
        for (IClassPart p : newParts) {
            add(p);
        }
    }

    /** Adds a field built by the given builder configuration. */
    public FieldDecl addField(Type fieldType, String name, Consumer<FieldDecl.Builder> config) {
        FieldDecl.Builder b = new FieldDecl.Builder(fieldType, name);
        // The configuration runs before build, so every setting it makes is in the field, which is
        // appended after all existing members.
        config.accept(b);
        return add(b.build());
    }

    /**
     * Adds a method that must be the only one of its name in this class (e.g. an override that
     * other generated code calls by name); a second method of the same name is an error.
     */
    public MethodDecl addAndRegisterMethod(MethodDecl method) {
        // putIfAbsent returns the method already registered under this name, or null. When it is a
        // different object, the exception leaves the first registration in place.
        MethodDecl known = registeredMethods.putIfAbsent(method.getName(), method);
        if (known != null && known != method) {
            throw new IllegalStateException("method " + method.getName() + " registered twice in " + getName());
        }
        return add(method);
    }

    /** Whether a field of that name was added. */
    public boolean hasField(String fieldName) {
        // A linear scan in which only FieldDecl parts count, so a method or inner class of the
        // same name gives false.
        for (IClassPart p : parts) {
            if (p instanceof FieldDecl && fieldName.equals(((FieldDecl) p).getName())) {
                return true;
            }
        }
        return false;
    }

    public List<IClassPart> getParts() {
        // Unlike the other getters, this returns the live list, so changes through it change the
        // class; refactor copies it before looping.
        return parts;
    }

    public List<FieldDecl> getFields() {
        // Builds a new list on every call, in the order the members were added.
        List<FieldDecl> res = new ArrayList<>();
        for (IClassPart p : parts) {
            if (p instanceof FieldDecl) {
                res.add((FieldDecl) p);
            }
        }
        return res;
    }

    public List<MethodDecl> getMethods() {
        List<MethodDecl> res = new ArrayList<>();
        for (IClassPart p : parts) {
            if (p instanceof MethodDecl) {
                res.add((MethodDecl) p);
            }
        }
        return res;
    }

    public List<InnerClassDecl> getInnerClasses() {
        List<InnerClassDecl> res = new ArrayList<>();
        for (IClassPart p : parts) {
            if (p instanceof InnerClassDecl) {
                res.add((InnerClassDecl) p);
            }
        }
        return res;
    }

    /**
     * The constructor of this class. When none was added yet, a public constructor without
     * arguments is created and added.
     */
    public CtorMethodDecl getCtorMethodDecl() {
        if (ctor == null) {
            // add records this constructor in ctor because none is set yet, which the return below
            // relies on.
            add(new CtorMethodDecl(this, Modifier.PUBLIC));
        }
        return ctor;
    }

    /**
     * Makes the constructor start with super(args); returns the constructor. Without args, and
     * before any constructor was added, a superclass (a compiled class) whose constructor takes
     * parameters gets a public constructor with the same parameters (and exceptions), passing them
     * to super.
     */
    public CtorMethodDecl addSuperConstructorCall(Expr... args) {
        // The derived constructor is built only for a call without arguments made before any
        // constructor exists. When args are given, or superConstructor finds nothing, the super
        // call goes into the existing constructor or a default public no-argument one.
        if (args.length == 0 && ctor == null) {
            Constructor<?> sc = superConstructor();
            if (sc != null) {
                Class<?>[] types = sc.getParameterTypes();
                Class<?> sup = sc.getDeclaringClass();
                // the enclosing instance of an inner superclass is passed implicitly
                int skip = sup.isMemberClass() && !Modifier.isStatic(sup.getModifiers()) ? 1 : 0;
                // Example: a non-static member superclass whose only constructor is (Outer, int,
                // String) gives skip 1 and a constructor (int p_0, String p_1) that calls
                // super(p_0, p_1).
                VarDecl[] params = new VarDecl[types.length - skip];
                args = new Expr[params.length];
                for (int i = 0; i < params.length; i++) {
                    params[i] = new VarDecl(types[i + skip], "p_" + i);
                    args[i] = params[i].ref();
                }
                // ctor is still null here, so add makes this the constructor that
                // getCtorMethodDecl returns below.
                CtorMethodDecl c = add(new CtorMethodDecl(this, Modifier.PUBLIC, params));
                // The declared exceptions are copied so that the super call compiles without
                // catching them.
                for (Class<?> ex : sc.getExceptionTypes()) {
                    c.addThrows(ex);
                }
            }
        }
        CtorMethodDecl c = getCtorMethodDecl();
        for (Stmt s : c.getStatements()) {
            // A constructor may call only one other constructor, and that call must come first;
            // this scan runs only when assertions are enabled.
            assert !(s instanceof CallConstructor) : "constructor of " + getName() + " already calls a constructor";
        }
        // Inserted first, so statements already in the constructor stay after the super call.
        c.insertFirst(new CallConstructor.CallSuper(args));
        return c;
    }

    /** The constructor of the (compiled) superclass that takes parameters, when it has no other. */
    private Constructor<?> superConstructor() {
        Type sup = getSuperclass();
        if (sup == null) {
            return null;
        }
        Class<?> c;
        try {
            // Any failure to load the class ends the search with null, so the caller falls back to
            // a plain super() call.
            c = sup.getRuntimeClass(null);
        } catch (ClassNotFoundException | RuntimeException | LinkageError e) {
            return null;
        }
        Constructor<?> found = null;
        for (Constructor<?> k : c.getDeclaredConstructors()) {
            // Private and synthetic constructors are never candidates.
            if (Modifier.isPrivate(k.getModifiers()) || k.isSynthetic()) {
                continue;
            }
            // As in addSuperConstructorCall, the implicit enclosing-instance parameter of an inner
            // class does not count.
            int skip = c.isMemberClass() && !Modifier.isStatic(c.getModifiers()) ? 1 : 0;
            // A usable constructor without parameters of its own means super() already works, so
            // no constructor is derived.
            if (k.getParameterCount() == skip) {
                return null;
            }
            // Two or more candidates are ambiguous, so none is chosen. Example: (int) and (String)
            // give null, while a single (String) constructor is returned.
            if (found != null) {
                return null;
            }
            found = k;
        }
        return found;
    }

    public abstract TopClassDecl getTopClassDecl();

    public Location getLocation() {
        return location;
    }

    public void addComment(String comment) {
        // Any other kind of location drops the comment.
        if (location instanceof JaninoUtil.StackFrameLocations) {
            ((JaninoUtil.StackFrameLocations) location).addComment(comment);
        }
    }

    /** Refactors the methods that allow it, then the member classes. */
    public void refactor(RefactorContext ctxt) {
        // Iterates over a copy, so members added during refactoring don't disturb the loop and are
        // not visited themselves.
        for (IClassPart p : new ArrayList<>(parts)) {
            // Fields, and methods that don't allow refactoring, are left unchanged. Member classes
            // receive the unchanged context, not the one narrowed to this class.
            if (p instanceof MethodDecl && ((MethodDecl) p).allowRefactoring()) {
                ((MethodDecl) p).refactor(ctxt.forClass(this));
            } else if (p instanceof InnerClassDecl) {
                ((InnerClassDecl) p).refactor(ctxt);
            }
        }
    }

    /** The Janino declaration of this class with all its members. */
    public Java.AbstractTypeDeclaration createTypeDeclaration(OptimizationContext opCtxt) throws CompileException {
        // The subclass builds the bare header first and each member then adds itself, so the
        // member order in the output is the add order.
        Java.AbstractTypeDeclaration decl = createTypeDeclarationImpl(opCtxt);
        for (IClassPart p : parts) {
            p.addToDeclaration(decl, opCtxt);
        }
        return decl;
    }

    protected abstract Java.AbstractTypeDeclaration createTypeDeclarationImpl(OptimizationContext opCtxt) throws CompileException;
}
