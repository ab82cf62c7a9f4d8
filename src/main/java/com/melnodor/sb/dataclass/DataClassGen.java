/*
 * Generates the source of one data class and its translation class for a fixed list of field
 * types. The constructor names both classes from the type hash and declares the fields; builder
 * hands them to compilation, and populate writes the methods only when the builder runs.
 * Generators then use getValue, assignValue and callSetFields to emit code that reads or writes
 * values of such objects, and createFieldTransformer to map between two data classes. Value i of
 * an object is always reached through the sanitized view built over the fields.
 */
package com.melnodor.sb.dataclass;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.appgen.ArtifactBuilder;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.IStmtContainer;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.control.If;
import com.melnodor.sb.codegen.cg.control.Return;
import com.melnodor.sb.codegen.cg.expr.Cast;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.Op;
import com.melnodor.sb.codegen.cg.expr.This;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.codegen.cg.structure.CtorMethodDecl;
import com.melnodor.sb.codegen.cg.structure.FieldDecl;
import com.melnodor.sb.codegen.cg.structure.MainClassDecl;
import com.melnodor.sb.codegen.cg.structure.MethodDecl;
import com.melnodor.sb.codegen.cg.structure.TopClassDecl;
import com.melnodor.sb.codegen.cg.stmt.CallConstructor;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.dataclass.activevoice.IByteTupleTranslation;
import com.melnodor.sb.dataclass.activevoice.IDataClassBase;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CExprList;
import com.melnodor.sb.expr.CFieldDecl;
import com.melnodor.sb.expr.CLValue;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.expr.type.CUtil;
import com.melnodor.sb.internal.CapturedSchemas;
import com.melnodor.sb.runtime.CaptureManager;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.SchemaUtil;

import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.Future;

/**
 * Generates a data class: a class that holds one value per field type as plain Java fields
 * (fields f0, f1 ... each made of the Java fields its CType needs), extends DataClassBase and comes
 * with a Translation class that moves the values to and from tuples. Shared data classes are
 * created through DataClassCache, one per distinct list of types.
 * <p>
 * Generators use the instance to reach the values of a data class object in generated code
 * (getValue, assignValue, callSetFields).
 */
public class DataClassGen {
    /**
     * Every generated class lives in this package, named DataClass_ plus the key, or the
     * translation prefix plus the key.
     */
    private static final String PACKAGE = "com.melnodor.cache";

    private final CType[] types;
    private final Schema schema;
    private final boolean managed;
    private final String key;
    private final MainClassDecl clazz;
    private final TopClassDecl translation;
    private final CFieldDecl[] fields;
    private final DataClassSanitizedGen view;

    DataClassGen(CType[] types, Schema schema, boolean managed) {
        // Copied, so a caller changing its array cannot change the types behind this class's key.
        this.types = types.clone();
        this.schema = schema;
        this.managed = managed;
        // The key is the hex type hash, with "_m" added for managed classes, so the managed and
        // plain classes of the same types get distinct names.
        this.key = com.melnodor.sb.util.Util.toHexString(CUtil.buildTypeHash(this.types, false))
                + (managed ? "_m" : "");
        this.clazz = new MainClassDecl(Type.forNameNonCached(PACKAGE + ".DataClass_" + key),
                Modifier.PUBLIC | Modifier.FINAL, Type.forClass(DataClassBase.class));
        this.translation = new TopClassDecl(
                Type.forNameNonCached(PACKAGE + "." + IDataClassBase.TRANSLATION_UTILS + "_" + key),
                Modifier.PUBLIC | Modifier.FINAL, null, clazz);
        // The translation class implements IByteTupleTranslation and is registered with the data
        // class, so both are built as one artifact.
        translation.addImplements(IByteTupleTranslation.class);
        clazz.addAssociatedCompilable(translation);
        this.fields = new CFieldDecl[types.length];
        // Field i gets the prefix "f" + i + "_"; the CFieldDecl adds the Java fields its CType
        // needs.
        for (int i = 0; i < types.length; i++) {
            // "f<i>_" + the component name (value, null, ...): the names qt/dtm/runtime/DTMTable reads by reflection
            fields[i] = new CFieldDecl(types[i], "f" + i + "_", Modifier.PUBLIC).addTo(clazz);
        }
        // Built over these fields; getValue reaches every value through it.
        this.view = new DataClassSanitizedGen(this, fields);
    }

    /** The builder that DataClassCache submits to the BinDirManager. */
    ArtifactBuilder<DataClassGen> builder() {
        return new ArtifactBuilder<DataClassGen>() {
            @Override
            public TopClassDecl buildArtifact() {
                // populate runs only here, so the methods are written when compilation is
                // requested and not when the generator is constructed.
                populate();
                return clazz;
            }

            @Override
            public String getHash() {
                // The class's simple name, DataClass_ plus the key, serves as the artifact hash.
                return clazz.getType().getLastComponent();
            }

            @Override
            public DataClassGen getGenerator() {
                return DataClassGen.this;
            }

            @Override
            public void setBuildPromise(Future<?> buildPromise) {
                // The build's Future is attached to the type, so users of the type are tied to its
                // pending compilation.
                clazz.getType().setTypePromise(buildPromise);
            }
        };
    }

    /** Writes the methods of the data class and of its translation class. */
    private void populate() {
        final Type self = clazz.getType();
        CtorMethodDecl ctor = clazz.add(new CtorMethodDecl(clazz, Modifier.PUBLIC));
        // super first, then clear, so a new object starts with every value null.
        ctor.add(new CallConstructor.CallSuper());
        ctor.add(new com.melnodor.sb.codegen.cg.expr.MethodCall(new This(), "clear"));
        // the constructor that DataClassWrapperGen's wrappers call: path and partition name where a
        // managed copy lives; plain data classes keep nothing of them
        CtorMethodDecl located = clazz.add(new CtorMethodDecl(clazz, Modifier.PUBLIC,
                new VarDecl(Type.STRING, "path"), new VarDecl(Type.STRING, "partition")));
        // Delegates to the no-argument constructor; path and partition are dropped.
        located.add(new CallConstructor.CallThis());

        clazz.add(returning("getClassKey", Type.STRING, CG.literal(key)));
        // Both methods return the key, so the class key and the field types hash are the same
        // string.
        clazz.add(returning("getFieldTypesHash", Type.STRING, CG.literal(key)));
        clazz.add(returning("getFieldCount", Type.INT, CG.literal(types.length)));
        FieldDecl schemaField = clazz.add(new FieldDecl(Schema.class, "SCHEMA",
                Modifier.PUBLIC | Modifier.STATIC | Modifier.FINAL, CG.literal(schema)));
        clazz.add(returning("getSanitizedSchema", Type.forClass(Schema.class), schemaField));

        GenerationContext ctxt;

        // clear(): every value null
        MethodDecl clear = clazz.add(new MethodDecl("clear", Modifier.PUBLIC, void.class));
        ctxt = new GenerationContext(clear, clazz);
        for (int i = 0; i < types.length; i++) {
            getValue(new This(), i).setNull(ctxt);
        }

        // assignThis(other): copy every value
        VarDecl other = new VarDecl(IDataClassBase.class, "other");
        MethodDecl assign = clazz.add(new MethodDecl("assignThis", Modifier.PUBLIC, void.class, other));
        ctxt = new GenerationContext(assign, clazz);
        // other is cast to this class, so passing an object of another data class fails with a
        // ClassCastException at run time.
        VarDecl o = ctxt.add(new VarDecl(self, "o", new Cast(self, other)));
        for (int i = 0; i < types.length; i++) {
            types[i].assign(ctxt, getValue(new This(), i), getValue(o, i));
        }

        // hashCodeImpl(): 31-based combination of the value hashes
        MethodDecl hash = clazz.add(new MethodDecl("hashCodeImpl", Modifier.PUBLIC, Type.INT));
        ctxt = new GenerationContext(hash, clazz);
        // Worked example: with two values hashing to 1 and 2, h = (17*31+1)*31+2 = 528*31+2 =
        // 16370.
        VarDecl h = ctxt.add(new VarDecl(Type.INT, "h", CG.literal(17)));
        for (int i = 0; i < types.length; i++) {
            ctxt.add(h.assign(Op.ADD(Op.MULTIPLY(h, CG.literal(31)), getValue(new This(), i).hashExpr(ctxt))));
        }
        ctxt.add(new Return(h));

        // compareTo(obj): value by value
        VarDecl obj = new VarDecl(Object.class, "obj");
        MethodDecl compare = clazz.add(new MethodDecl("compareTo", Modifier.PUBLIC, Type.INT, obj));
        ctxt = new GenerationContext(compare, clazz);
        VarDecl c = ctxt.add(new VarDecl(self, "c", new Cast(self, obj)));
        VarDecl r = ctxt.add(new VarDecl(Type.INT, "r", CG.literal(0)));
        for (int i = 0; i < types.length; i++) {
            // The first nonzero comparison decides; if field 0 compares equal and field 1 does
            // not, field 1's result is returned at once.
            ctxt.add(r.assign(getValue(new This(), i).compareToExpr(getValue(c, i), ctxt)));
            new If().addTo(ctxt).addCondition(Op.NOT(Op.EQ(r, CG.literal(0)))).add(new Return(r));
        }
        // Reached only when every value compares equal, and also for a class with no fields.
        ctxt.add(new Return(CG.literal(0)));

        populateTranslation(schemaField);
    }

    /**
     * The translation class: tuple to data class and back, field by field through the field
     * types; the binary forms go through a tuple (IByteTupleTranslation's default methods).
     */
    private void populateTranslation(FieldDecl schemaField) {
        final Type self = clazz.getType();
        // A static reference to SCHEMA in the data class, used both by getSchema and to create
        // tuples.
        Expr schemaRef = new com.melnodor.sb.codegen.cg.expr.StaticVarRef(self, schemaField.getName());
        translation.add(returning("getSchema", Type.forClass(Schema.class), schemaRef));

        VarDecl dcb = new VarDecl(IDataClassBase.class, "dcb");
        VarDecl cm = new VarDecl(CaptureManager.class, "captureManager");
        MethodDecl toTuple = translation.add(new MethodDecl("transform", Modifier.PUBLIC, Tuple.class, dcb, cm));
        toTuple.addThrows(StreamBaseException.class);
        GenerationContext ctxt = new GenerationContext(toTuple, translation);
        VarDecl d = ctxt.add(new VarDecl(self, "d", new Cast(self, dcb)));
        // A fresh tuple of the embedded schema; value i is written to field index i.
        VarDecl t = ctxt.add(new VarDecl(Tuple.class, "t", schemaRef.call("createTuple")));
        for (int i = 0; i < types.length; i++) {
            types[i].putDataToTuple(ctxt, t, CG.literal(i), getValue(d, i), null);
        }
        ctxt.add(new Return(t));

        VarDecl dcb2 = new VarDecl(IDataClassBase.class, "dcb");
        VarDecl cm2 = new VarDecl(CaptureManager.class, "captureManager");
        VarDecl tuple = new VarDecl(Tuple.class, "tuple");
        VarDecl env = new VarDecl(RuntimeEnv.class, "env");
        MethodDecl fromTuple = translation.add(new MethodDecl("transform", Modifier.PUBLIC, void.class, dcb2, cm2, tuple, env));
        fromTuple.addThrows(StreamBaseException.class);
        ctxt = new GenerationContext(null, fromTuple, null, translation, null, cm2.ref());
        // function-typed fields read the runtime environment of the call, not a module's
        ctxt.setProperty(GenerationContext.RUNTIME_ENV, env.ref());
        VarDecl d2 = ctxt.add(new VarDecl(self, "d", new Cast(self, dcb2)));
        for (int i = 0; i < types.length; i++) {
            // Value i is read from tuple field i into d. The method returns nothing, because it
            // fills the object it was given.
            types[i].getDataFromTuple(ctxt, tuple, CG.literal(i), getValue(d2, i), null);
        }
    }

    private static MethodDecl returning(String name, Type ret, Expr value) {
        MethodDecl m = new MethodDecl(name, Modifier.PUBLIC, ret);
        m.add(new Return(value));
        return m;
    }

    public Type getType() {
        return clazz.getType();
    }

    public MainClassDecl getClassDecl() {
        return clazz;
    }

    public Schema getSchema() {
        return schema;
    }

    public CType[] getTypes() {
        // A copy, so callers cannot change the types behind the key.
        return types.clone();
    }

    public int getValueCount() {
        return types.length;
    }

    public boolean isManaged() {
        return managed;
    }

    /** Identifies the list of types; equal keys mean the same data class. */
    public String getKey() {
        return key;
    }

    public boolean sameTypes(DataClassGen other) {
        // Equal keys mean the same types and the same managed flag, since the key carries "_m".
        return other != null && key.equals(other.key);
    }

    /** The i-th value of the data class object instance. */
    public CLValue getValue(Expr instance, int i) {
        return view.getValue(instance, i);
    }

    public CLValue[] getValues(Expr instance) {
        return getValues(instance, 0, types.length);
    }

    /** count values starting at from. */
    public CLValue[] getValues(Expr instance, int from, int count) {
        CLValue[] res = new CLValue[count];
        // For example, from 2 and count 3 give values 2, 3 and 4.
        for (int i = 0; i < count; i++) {
            res[i] = getValue(instance, from + i);
        }
        return res;
    }

    /** new DataClass_...() */
    public Expr New() {
        return clazz.getType().New();
    }

    /** A local holding a new data class object (named uniquely when name is null). */
    public VarDecl newVarDecl(String name) {
        return new VarDecl(getType(), name, New());
    }

    public VarDecl varDecl(String name, Expr init) {
        return new VarDecl(getType(), name, init);
    }

    /** A field holding a new data class object. */
    public FieldDecl newFieldDecl(String name, int modifiers) {
        return new FieldDecl(getType(), name, modifiers, New());
    }

    /** A field of this class (holding init, which may be null). */
    public FieldDecl FieldDecl(String name, int modifiers, Expr init) {
        // A null init declares the field without an initializer.
        return init == null ? new FieldDecl(getType(), name, modifiers) : new FieldDecl(getType(), name, modifiers, init);
    }

    /** The class of the same values kept outside transactional memory. */
    public Type getNonManagedCounterPart() {
        // A managed class asks the cache for the plain class of the same types and schema; a plain
        // class is its own counterpart.
        return managed ? DataClassCache.createSharedDataClass(types, schema, false).getType() : getType();
    }

    /** The values of instance (an object of this class) as the tuple argument of a generated method. */
    public DataClassCache.DataClassMethodArguments asMethodArgument(final Expr instance) {
        return new DataClassCache.DataClassMethodArguments() {
            @Override
            public Expr[] getSimpleExprs() {
                // No simple arguments are passed: the values travel only as CValues of instance,
                // and ignoreSimpleFields is true.
                return new Expr[0];
            }

            @Override
            public CValue[] getCValues() {
                return getValues(instance);
            }

            @Override
            public boolean ignoreSimpleFields() {
                return true;
            }

            @Override
            public Expr getDataClassInstance(GenerationContext genCtxt) {
                return instance;
            }

            @Override
            public boolean sameDataClass(DataClassGen other) {
                // Same types mean a callee's parameter object can be this instance, passed
                // straight on.
                return sameTypes(other);
            }

            @Override
            public void stashArguments(com.melnodor.sb.codegen.cg.structure.ClassDecl clazz, Expr obj,
                    GenerationContext block) {
                // A new field with a null name and no modifiers is added to clazz, and block
                // stores instance into that field of obj.
                FieldDecl field = newFieldDecl(null, 0);
                clazz.add(field);
                block.add(field.assign(obj, instance));
            }
        };
    }

    /** Declares, in block, a local of this class holding obj cast to it. */
    public VarDecl cast(IStmtContainer block, Expr obj) {
        return cast(block, null, obj);
    }

    /** Declares, in block, a local of this class named varName holding obj cast to it. */
    public VarDecl cast(IStmtContainer block, String varName, Expr obj) {
        // The local is declared final.
        return block.add(new VarDecl(getType(), varName, new Cast(getType(), obj)).setFinal());
    }

    /** instance.value[i] = value */
    public void assignValue(IStmtContainer block, int i, Expr instance, CValue value) {
        // types[i] emits the assignment, so the code for each value follows its own field type.
        types[i].assign(block, getValue(instance, i), value);
    }

    /** Sets every value of instance from the expressions, in order. */
    public void callSetFields(GenerationContext genCtxt, Expr instance, CExprList exprs) {
        callSetFields(genCtxt, instance, exprs, false);
    }

    /**
     * Sets the values of instance from the expressions, in order; with allowFewer, missing
     * trailing expressions leave their values as they are.
     */
    public void callSetFields(GenerationContext genCtxt, Expr instance, CExprList exprs, boolean allowFewer) {
        // Checked only when assertions are enabled. Without them, more expressions than values
        // throw ArrayIndexOutOfBoundsException at types[i] during generation.
        assert allowFewer ? exprs.size() <= types.length : exprs.size() == types.length
                : "expected " + types.length + " values, got " + exprs.size();
        for (int i = 0; i < exprs.size(); i++) {
            CExpr e = exprs.get(i);
            // An expression that is already a value is used as it is; any other is calculated in
            // genCtxt first. Each value's code therefore comes just before its assignment, in
            // expression order.
            CValue v = e instanceof CValue ? (CValue) e : e.calculate(genCtxt);
            assignValue(genCtxt, i, instance, v);
        }
    }

    /** target.assignThis(source) */
    public void callAssign(IStmtContainer block, Expr target, Expr source) {
        block.add(target.call("assignThis", source));
    }

    /**
     * A transformer from data classes of from to data classes of this class, mapping the fields
     * that the given coercion options allow.
     */
    public FieldTransformerGen createFieldTransformer(DataClassGen from, Set<SchemaUtil.CoercionOptions> options,
            CapturedSchemas capturedSchemas) {
        // Maps fields as the coercion options allow, with no list of required fields.
        return FieldTransformerGen.create(from, this, options, capturedSchemas, null);
    }

    /** A transformer that maps (by name) only the required fields of from to this class. */
    public FieldTransformerGen createFieldTransformer(DataClassGen from, Set<String> requiredFields) {
        // Maps fields by name, limited to requiredFields, with no coercion options.
        return FieldTransformerGen.create(from, this, null, null, requiredFields);
    }

    @Override
    public String toString() {
        return "DataClassGen " + getType() + " " + Arrays.toString(types);
    }
}
