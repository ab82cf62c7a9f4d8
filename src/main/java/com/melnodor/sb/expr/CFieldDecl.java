package com.melnodor.sb.expr;

import com.melnodor.sb.Schema;
import com.melnodor.sb.codegen.SkipForCodeGenComments;
import com.melnodor.sb.codegen.cg.IBuilder;
import com.melnodor.sb.codegen.cg.IStmtContainer;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.FieldRef;
import com.melnodor.sb.codegen.cg.expr.Op;
import com.melnodor.sb.codegen.cg.expr.This;
import com.melnodor.sb.codegen.cg.stmt.Assert;
import com.melnodor.sb.codegen.cg.stmt.Stmt;
import com.melnodor.sb.codegen.cg.structure.ClassDecl;
import com.melnodor.sb.codegen.cg.structure.FieldDecl;
import com.melnodor.sb.codegen.cg.structure.ModifierBuilder;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.expr.type.CUtil;
import com.google.common.base.Objects;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;

import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.function.Consumer;

/**
 * The C equivalent of the {@link com.melnodor.sb.codegen.cg.structure.FieldDecl} construct
 *
 */
public class CFieldDecl extends TypedExpr implements LocatedItem {
    
    /**
     * This array may hold more entries than this field uses. Only the window [start, end) belongs
     * to this field.
     */
    private final FieldDecl[] decls;
    private final int start;
    private final int end;
    private final String name;
    private final Location loc;

    /**
     * Constructors that take no Location use Location.NOWHERE. Those that take no initializer
     * leave it null, and makeFieldDecls then uses the type's null value.
     */
    public CFieldDecl(Schema.Field field, String name, int modifier) {
        this(Location.NOWHERE, CUtil.toCType(field), name, modifier, null);
    }

    public CFieldDecl(Schema.Field field, String name, int modifier, CValue initializer) {
        this(Location.NOWHERE, CUtil.toCType(field), name, modifier, initializer);
    }

    public CFieldDecl(CType type, String name, int modifier, CValue initializer) {
        this(Location.NOWHERE, type, name, modifier, initializer);
    }

    public CFieldDecl(CType type, String name, int modifier) {
        this(Location.NOWHERE, type, name, modifier);
    }

    /**
     * With no name, every generated FieldDecl is also unnamed.
     */
    public CFieldDecl(CType type, int modifier) {
        this(Location.NOWHERE, type, modifier);
    }

    private CFieldDecl(Location loc, CType type, String name, int modifier, CValue initializer) {
        // These decls carry initializers, one component of the initializer per class of the type.
        this(loc, type, name, makeFieldDecls(type, name, modifier, initializer, true));
    }

    private CFieldDecl(Location loc, CType type, String name, int modifier) {
        this(loc, type, name, modifier, null);
    }

    private CFieldDecl(Location loc, CType type, int modifier, CValue initializer) {
        this(loc, type, null, modifier, initializer);
    }

    public CFieldDecl(Location loc, CType type, int modifier) {
        this(loc, type, modifier, null);
    }

    private CFieldDecl(Location loc, CType type, String name, FieldDecl[] decls) {
        // A freshly built array is owned whole, so the window spans all of it.
        this(loc, type, decls, 0, decls.length, name);
    }

    private CFieldDecl(Location loc, CType type, FieldDecl[] decls, int start, int end, String name) {
        super(type);
        this.loc = loc;
        this.decls = decls;
        this.start = start;
        this.end = end;
        this.name = name;
    }

    /**
     * Factory method. Just like a regular method constructor, except it doesn't populate initializers for the field decl.
     *
     * @param loc location of the field decl
     * @param type type of the field decl
     * @param name name of the field decl
     * @param modifier modifiers of the field decl
     * @return A {@link CFieldDecl} based on the given parameters
     */
    public static CFieldDecl makeWithoutInitializer(Location loc, CType type, String name, int modifier) {
        // withInitializer is false, so the resulting decls declare the fields without
        // initializers.
        return new CFieldDecl(loc, type, name, makeFieldDecls(type, name, modifier, type.createNullValue(), false));
    }

    /**
     * Creates the field decl stubs for the field that will be inserted into the parent class
     *
     * @param type the type of the object
     * @param name the name of the field
     * @param modifier the modifiers of the field
     * @param initializer the initializers (can be null) for this field.
     * @param withInitializer whether the created field decls carry the initializer
     * @return one {@link FieldDecl} per class of the type.
     */
    private static FieldDecl[] makeFieldDecls(CType type, String name, int modifier, CValue initializer, boolean withInitializer) {
        // A type can span several classes, so one FieldDecl is made per class. For a type with 3
        // classes the array has 3 entries, each with its own component of the initializer.
        int typeClassCount = type.getClassCount();
        FieldDecl[] decls = new FieldDecl[typeClassCount];

        // componentRef(i) is called on the initializer below, so a null initializer is replaced by
        // the type's null value.
        if (initializer == null) {
            initializer = type.createNullValue();
        }

        for (int i = 0; i < typeClassCount; i++) {
            // Each decl's name is the field name followed by that class's name, so the components
            // of one field get distinct names.
            String dname = name != null ? name + type.getClassName(i) : null;

            if (withInitializer) {
                decls[i] = new FieldDecl(type.getClass(i), dname, modifier, initializer.componentRef(i));
                continue;
            }

            decls[i] = new FieldDecl(type.getClass(i), dname, modifier);
        }
        return decls;
    }

    @Override
    public LocatedString getName() {
        return LocatedString.wrap(name, loc);
    }

    private FieldDecl getFieldDecl(int i) {
        // i is relative to the window. Callers keep it within 0 to end - start - 1.
        return decls[i + start];
    }

    /**
     * Retrieves all the {@link com.melnodor.sb.codegen.cg.structure.FieldDecl}s that this {@link CFieldDecl} contains
     *
     * @return a copy of the contained field decls
     */
    public FieldDecl[] getFieldDecls() {
        // This returns only the window, as a new array, so callers cannot replace entries in the
        // backing array.
        FieldDecl[] res = new FieldDecl[end - start];
        System.arraycopy(decls, start, res, 0, res.length);
        return res;
    }

    /**
     * Adds all the fields of this {@link CFieldDecl} to the clazz provided.
     *
     * @param clazz
     * @return the modified {@link CFieldDecl}
     *
     * @deprecated use {@link #addTo(ClassDecl)}
     */
    @Deprecated
    public CFieldDecl add(ClassDecl clazz) {
        for (int i = start; i < end; i++) {
            clazz.add(decls[i]);
        }
        return this;
    }

    /**
     * Adds all the fields of this {@link CFieldDecl} to the clazz provided.
     *
     * @param clazz
     * @return the modified {@link CFieldDecl}
     */
    public CFieldDecl addTo(ClassDecl clazz) {
        // This covers the same window as add. The subList is a view, so the decls themselves are
        // added and not copies.
        Arrays.asList(decls).subList(start, end).forEach(clazz::add);
        return this;
    }

    /**
     * Selects the field of a particular object. For instance, this method can be used as follows:
     * <pre>
     * CFieldDecl test = ...
     *
     * // This is akin to writing test.foo (for some object)
     * CSelectedField projected = test.select(obj)
     * </pre>
     *
     * @param obj the object from which the field is part of
     * @return the {@link CSelectedField} for this field on obj. In other words, given a field like "element", using this
     * method will generate an expression that's roughly equivalent to "obj.element".
     */
    public CSelectedField select(Expr obj) {
        return new CSelectedField(this, obj);
    }

    /*
     * Selects this field statically, in terms of the given type.
     */
    private CStaticallySelectedField selectStatic(final Type fromType) {
        return new CStaticallySelectedField(this, fromType);
    }

    /**
     * Selects the field from the current, internally generated value of "this", represented as a {@link This}. In other words,
     * if this is a field, for instance, named "test", will generate an expression that's roughly equivalent to this.test.
     *
     * @return the {@link CSelectedField} with this field, in terms of "this" (long-hand).
     * @see #select(Expr)
     */
    public CSelectedField selectThis() {
        return new CSelectedField(this);
    }

    @Override
    public Location getLocation() {
        return this.loc;
    }

    @Override
    public String toString() {
        return "CFieldDecl: " + getType().toStringExternal() + " " + name;
    }

    @Override
    protected boolean exprEquals(final TypedExpr o) {
        // The type is compared through super, then the decls of each window pair by pair. Window
        // offsets, name and location are not compared directly.
        if (!(o instanceof CFieldDecl)) {
            return false;
        }
        final CFieldDecl that = (CFieldDecl) o;
        if (!super.exprEquals(o) || this.end - this.start != that.end - that.start) {
            return false;
        }
        for (int i = 0; i < this.end - this.start; i++) {
            if (!this.decls[this.start + i].equals(that.decls[that.start + i])) {
                return false;
            }
        }
        return true;
    }

    /**
     * Represents the {@link #name} of the {@link com.melnodor.sb.codegen.cg.structure.FieldDecl} being selected. In Java
     * parlance, given an arbitrary field named "element" (for some object obj, then this would be visualized as obj.element.
     */
    @SkipForCodeGenComments
    public static class CSelectedField extends CLValue {
        private final  Expr obj;
        private CFieldDecl fieldDecl;

        // Hack. True if this CSelectedField was constructed in terms of a This
        private boolean defaultObj = false;

        protected CSelectedField(CFieldDecl fieldDecl, Expr obj) {
            super(fieldDecl.getLocation(), fieldDecl.getType());
            // A null object is allowed only through the This-based constructor.
            assert obj != null;
            this.obj = obj;
            this.fieldDecl = fieldDecl;
        }

        private CSelectedField(CFieldDecl fieldDecl) {
            super(fieldDecl.getLocation(), fieldDecl.getType());
            this.defaultObj = true;
            this.obj = new This();
            this.fieldDecl = fieldDecl;
        }

        @Override
        public boolean collectExternalExpressionsImplemented() {
            return true;
        }

        /* Returns the field's declarations when asked about the object the field is selected on. */
        @Override
        public Expr[] collectExternalExpressions(final Expr targetedObj) {
            // This is an identity check. An Expr that is equal but a different instance gets null.
            if (targetedObj == this.obj) {
                return this.fieldDecl.getFieldDecls();
            }
            return null;
        }

        public String getFieldName() {
            return this.fieldDecl.name;
        }

        @Override
        protected String getStringRepImpl() {
            return getName() + "(" + getType() + ")";
        }

        @Override
        public Expr componentRef(int i) {
            FieldDecl cgFieldDecl = fieldDecl.getFieldDecl(i);

            final String fieldDeclName = cgFieldDecl.getNameIfDefined();

            // The This-based form passes a null object to FieldRef. Every other selection
            // qualifies the reference with obj.
            return defaultObj ? new FieldRef((Expr) null, fieldDeclName) : new FieldRef(obj, fieldDeclName);
        }
        
        @Override
        public Stmt assignImpl(final int i, final Expr expr) {
            // Unlike componentRef, this always passes obj, the stored This instance in the
            // This-based case.
            return this.fieldDecl.getFieldDecl(i).assign(this.obj, expr);
        }

        @Override
        public CLValue createSubDecl(IStmtContainer block, CType parentType, int refOffset, boolean includeAssert) {
            // The new field covers parentType.getClassCount() components starting at refOffset
            // inside this field's window. For example, refOffset 2 with 3 classes covers
            // components 2 to 4. It keeps this field's name and location and is selected on the
            // same obj. Because it goes through select, the result is never in the This-based
            // mode.
            if (includeAssert) {
                assertNotNull(block, refOffset);
            }
            return new CFieldDecl(getLocation(), parentType, fieldDecl.getFieldDecls(), refOffset, 
                                  refOffset + parentType.getClassCount(), Loc.unwrap(fieldDecl.getName())).select(obj);
        }

        public boolean sameField(CSelectedField other) {
            // This compares CFieldDecl instances by identity. Two createSubDecl results over the
            // same components count as different fields.
            return fieldDecl == other.fieldDecl;
        }

        /**
         * @return The object on which the field is being selected.
         */
        public Expr getTargetObject() {
            return this.obj;
        }
        
        @Override
        public boolean exprEquals(final TypedExpr o) {
            if (!(o instanceof CSelectedField)) {
                return false;
            }
            final CSelectedField csf = (CSelectedField) o;
            return Objects.equal(this.obj, csf.obj) && this.fieldDecl.exprEquals(csf.fieldDecl) && this.defaultObj == csf.defaultObj;
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(this.obj, this.fieldDecl, this.defaultObj);
        }

        @Override
        public void assertNotNull(final IStmtContainer block, final int componentRefOffset) {
            // With a null block no assert is emitted. componentRefOffset is not used here.
            if (block != null) {
                block.add(new Assert(Op.NOT(nullExpr()), super.DEFAULT_MSG));
            }
        }
        
    }

    /**
     * Constructor helper to construct the appropriate {@link com.melnodor.sb.codegen.cg.structure.FieldDecl} with (optionally)
     * the default value constructed for the field decl.
     * 
     *
     */
    public static class Builder implements IBuilder<CFieldDecl> {
        private final CType ctype;
        /**
         * Only modifiers valid on fields can be set in this mask.
         */
        private final ModifierBuilder modifierBuilder = new ModifierBuilder(Modifier.fieldModifiers());
        private Location location = Location.NOWHERE;
        private CValue value;
        private String name = null;

        /**
         * Creates a {@link Builder} for a {@link com.melnodor.sb.Schema.Field}
         * 
         * @param field
         */
        public Builder(final Schema.Field field) {
            this(CUtil.toCType(field));
        }

        /**
         * Creates a {@link Builder} for the {@link CType} specified
         * @param ctype the {@link CType} for the concrete type of the {@link CFieldDecl} built
         */
        public Builder(final CType ctype) {
            this.ctype = ctype;
            // Until withValue is called, the built field is initialized with the type's null
            // value.
            this.value = ctype.createNullValue();
        }

        /**
         * Adds modifiers to the internally-held modifier mask. The mask is restricted to field modifiers per {@link Modifier#fieldModifiers()}.
         * @param modifierBuilderConsumer
         * @return
         */
        public Builder withModifier(final Consumer<ModifierBuilder> modifierBuilderConsumer) {
            modifierBuilderConsumer.accept(this.modifierBuilder);
            return this;
        }

        /**
         * Sets the {@link Location} of the {@link CFieldDecl} built.
         *
         * @param location
         * @return
         */
        public Builder withLocation(final Location location) {
            this.location = location;
            return this;
        }

        /**
         * Adds a default {@link CValue} to the {@link CFieldDecl} being built.
         *
         * @param value the value to add to the {@link CFieldDecl} being built.
         * @return
         */
        public Builder withValue(final CValue value) {
            this.value = value;
            return this;
        }

        /**
         * The name (optional) to give to the field decl built.
         *
         * @param name the name of the {@link CFieldDecl}
         * @return
         */
        public Builder withName(final String name) {
            this.name = name;
            return this;
        }

        /**
         * Creates a {@link CFieldDecl} based on the current state of this builder.
         *
         * @return {@link CFieldDecl} based on current state of this builder
         */
        @Override
        public CFieldDecl build() {
            // value is null only after withValue(null). makeFieldDecls then falls back to the
            // type's null value, so the decls still get initializers.
            if (this.value == null) {
                return new CFieldDecl(
                        this.location,
                        this.ctype,
                        this.name,
                        makeFieldDecls(ctype, this.name, this.modifierBuilder.getModifier(), this.value, true));
            }
            return new CFieldDecl(this.location, this.ctype, this.name, this.modifierBuilder.getModifier(), this.value);
        }
    }

    /*
     * Field selected statically in terms of a type rather than an object.
     */
    @SkipForCodeGenComments
    public class CStaticallySelectedField extends CLValue {
        private final Type typ;
        private CFieldDecl fieldDecl;

        private CStaticallySelectedField(CFieldDecl fieldDecl, final Type typ) {
            super(fieldDecl.getLocation(), fieldDecl.getType());
            assert typ != null;
            this.typ = typ;
            this.fieldDecl = fieldDecl;
        }

        @Override
        protected String getStringRepImpl() {
            return "<internally-generated expression; insufficient information present to stringify>";
        }

        @Override
        public Expr componentRef(int i) {
            FieldDecl cgFieldDecl = fieldDecl.getFieldDecl(i);

            final String fieldDeclName = cgFieldDecl.getNameIfDefined();

            // The reference is qualified by a type instead of an object, which gives a static
            // field access.
            return new FieldRef(this.typ, fieldDeclName);
        }

        @Override
        public Stmt assignImpl(final int i, final Expr expr) {
            return this.fieldDecl.getFieldDecl(i).assign(this.typ, expr);
        }

        @Override
        public CLValue createSubDecl(IStmtContainer block, CType parentType, int refOffset, boolean includeAssert) {
            if (includeAssert) {
                assertNotNull(block, refOffset);
            }
            // The sub-field is selected statically on the same type, keeping this selection's
            // mode.
            return new CFieldDecl(CFieldDecl.this.loc, parentType, this.fieldDecl.getFieldDecls(), refOffset, 
                                  refOffset + parentType.getClassCount(), Loc.unwrap(fieldDecl.getName())).selectStatic(this.typ);
        }

        @Override
        public void assertNotNull(final IStmtContainer block, final int componentRefOffset) {
            if (block != null) {
                block.add(new Assert(Op.NOT(this.nullExpr()), super.DEFAULT_MSG));
            }
        }
    }

}
