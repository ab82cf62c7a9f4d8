/*
 * Generates, as a code model, a Java tuple class extending DataClassTupleBase that keeps its field
 * values in an instance of a generated data class, held in the public field m_dataClass.
 * createTuple goes through a static artifact cache and a Builder that submits compilation. The
 * constructor declares the class and, for every TUPLE field, eagerly builds and populates a nested
 * wrapper class. populate() then adds the constructors, typed get/set/null dispatchers,
 * copy/clone, assign, setDataClass and, when needed, serialize. A ValueResolver maps each tuple
 * field position to the CLValue that reads or writes its storage. createFieldSelector places the
 * code for each field in switch cases or per-field sub-methods, and FieldAssigner strategies fill
 * that code in.
 */
package com.melnodor.sb.dataclass;

import com.melnodor.sb.ByteArrayView;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Function;
import com.melnodor.sb.NullValueException;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Schema.Field;
import com.melnodor.sb.SchemaUtil;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.appgen.ArtifactBuilder;
import com.melnodor.sb.appgen.BinDirManager;
import com.melnodor.sb.cmethoddecl.CMethodArguments;
import com.melnodor.sb.cmethoddecl.CMethodDecl;
import com.melnodor.sb.codegen.ArtifactCache;
import com.melnodor.sb.codegen.CGUtil;
import com.melnodor.sb.codegen.RefactorContext;
import com.melnodor.sb.codegen.activevoice.DataClassTupleBase;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.IStmtContainer;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.control.Break;
import com.melnodor.sb.codegen.cg.control.If;
import com.melnodor.sb.codegen.cg.control.Return;
import com.melnodor.sb.codegen.cg.control.Switch;
import com.melnodor.sb.codegen.cg.control.Throw;
import com.melnodor.sb.codegen.cg.control.Try;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.FieldRef;
import com.melnodor.sb.codegen.cg.expr.MsgCall;
import com.melnodor.sb.codegen.cg.expr.Op;
import com.melnodor.sb.codegen.cg.expr.StaticMethodCall;
import com.melnodor.sb.codegen.cg.expr.This;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.codegen.cg.stmt.Block;
import com.melnodor.sb.codegen.cg.stmt.CallConstructor.CallSuper;
import com.melnodor.sb.codegen.cg.stmt.CallConstructor.CallThis;
import com.melnodor.sb.codegen.cg.stmt.StmtSequence;
import com.melnodor.sb.codegen.cg.structure.CtorMethodDecl;
import com.melnodor.sb.codegen.cg.structure.FieldDecl;
import com.melnodor.sb.codegen.cg.structure.MainClassDecl;
import com.melnodor.sb.codegen.cg.structure.MethodDecl;
import com.melnodor.sb.codegen.cg.structure.TopClassDecl;
import com.melnodor.sb.dataclass.DataClassCache.DataClassMethodArguments;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.expr.CExprList;
import com.melnodor.sb.expr.CLValue;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.type.CTupleType;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.expr.util.DataOutputGen;
import com.melnodor.sb.expr.util.StrGen;
import com.melnodor.sb.runtime.CaptureManager;
import com.melnodor.sb.runtime.CompilerProperties;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.ByteOrderedDataOutput;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Path;
import com.melnodor.sb.util.Util;

import java.lang.reflect.Modifier;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One instance generates one class, and its fields are fixed at construction. populate() adds
 * members every time it runs, so it is called once per instance: from Builder.buildArtifact or
 * from createSubTuple.
 */
public class DataClassTupleGen
{
    private static final Logger LOGGER = LoggerFactory.getLogger(DataClassTupleGen.class);

    /**
     * createTuple keys this cache on the desired schema, the data class's own schema and the given
     * data class schema, so equal requests share one generator and one compiled class.
     */
    private static final ArtifactCache<DataClassTupleGen> DATA_CLASS_TUPLE_GEN_CACHE =
        ArtifactCache.makeStatic("DataClassTupleGen", LOGGER);

    /**
     * Supplies a suffix for nested class names. Every createSubTuple call takes the next value, so
     * two nested classes never share a name even when their MD5 keys match, as they do when both
     * generators of a Builder build the same nested field.
     */
    private static final AtomicLong COUNTER = new AtomicLong(0L);

    /**
     * The generated public field that holds the data class instance; ref(new This()) on it is how
     * generated code reaches the storage.
     */
    private final FieldDecl m_dataClass;

    /**
     * The class being generated; for a top-level tuple it is the same object as m_main.
     */
    private final TopClassDecl m_tupleClass;
    /**
     * The compilation owner: the tuple class itself when it is top-level, otherwise the main class
     * that nested classes are registered with.
     */
    private final MainClassDecl m_main;
    private final DataClassGen m_dataClassGen;
    private final Schema m_tupleSchema;
    private final Schema m_dataClassSchema;
    /**
     * Maps tuple field positions to storage lvalues; with no resolver given, the constructor
     * supplies one that maps by field name into the data class.
     */
    private final ValueResolver m_valueResolver;
    /**
     * Indexed by field index and sized to the tuple schema; entries are non-null only for TUPLE
     * fields, and each holds the nested generator and the private field that caches its wrapper
     * instance.
     */
    private final NestedTupleInfo[] m_nestedTupleInfo;

    /**
     * Selects how callNestedTupleAssign obtains the source tuple: ASSIGN reads it out of another
     * tuple and may find null, while SETTER uses the setter argument, which has already been
     * null-checked.
     */
    private enum MethodType
    {
        SETTER,
        ASSIGN
    }

    private static final String _GEN_CLASS_PREFIX = "GenTuple_";

    /**
     * Builds two generators with the same key. publicGen is handed out at once, and its type
     * carries the compilation's Future. Only privateGen is populated, inside buildArtifact, so the
     * build never adds members to the model that callers hold.
     */
    private static class Builder implements ArtifactBuilder<DataClassTupleGen>
    {
        private final DataClassTupleGen publicGen;
        private final DataClassTupleGen privateGen;

        public Builder(final Schema schema, final Path path, final DataClassGen dataClassGen, final Schema dataClassSchema,
            final ValueResolver valueResolver)
        {
            // The key is computed once, so both generators get the same class name.
            final String key = generateKey(schema, valueResolver, dataClassGen);
            publicGen = new DataClassTupleGen(
                Optional.<MainClassDecl>empty(),
                key,
                schema, path, dataClassGen, dataClassSchema, valueResolver);
            privateGen = new DataClassTupleGen(
                Optional.<MainClassDecl>empty(),
                key,
                schema, path, dataClassGen, dataClassSchema, valueResolver);
            // Type.forNameNonCached yields a separate Type object for each call. These two asserts
            // check that the two types are equal by value yet are not the same instance.
            assert publicGen.m_tupleClass.getType().equals(privateGen.m_tupleClass.getType());
            assert publicGen.m_tupleClass.getType() != privateGen.m_tupleClass.getType();
        }

        @Override
        public String getHash()
        {
            // The last name component is the key itself, for example GenTuple_ followed by the hex
            // MD5.
            return publicGen.m_tupleClass.getType().getLastComponent();
        }

        @Override
        public TopClassDecl buildArtifact()
        {
            privateGen.populate();
            return privateGen.m_tupleClass;
        }

        @Override
        public DataClassTupleGen getGenerator()
        {
            return publicGen;
        }

        @Override
        public void setBuildPromise(final Future<?> buildPromise)
        {
            // Only the public type gets the promise, because that is the type callers reference
            // before compilation finishes.
            publicGen.m_tupleClass.getType().setTypePromise(buildPromise);
        }
    }

    /**
     * Strategy that emits the body for one field index into genCtxt. vars is a statement sequence
     * placed at the head of that field's block for temporaries, valueDecl is the setter argument
     * (null for getters), and extraFields carries trailing method parameters such as the flags of
     * getTupleImpl.
     */
    private interface FieldAssigner
    {
        void assign(int index, StmtSequence vars, GenerationContext genCtxt, VarDecl valueDecl, VarDecl... extraFields);
    }

    /**
     * Supplies, for each position in the tuple schema, the lvalue expression for that field's
     * storage; valuePath feeds generateKey so that equal schemas at different paths get distinct
     * class names.
     */
    public interface ValueResolver
    {
        CLValue getValue(int index);

        CLValue[] getValues();

        Path valuePath();
    }

    private class NestedTupleInfo
    {
        final DataClassTupleGen gen;
        final FieldDecl fieldDecl;

        public NestedTupleInfo(final DataClassTupleGen nestedTupleGen, final FieldDecl field)
        {
            gen = nestedTupleGen;
            fieldDecl = field;
        }

        /**
         * The cache field was declared with a null name, so it is referenced through
         * getNameIfDefined.
         */
        public FieldRef fieldRef()
        {
            return new FieldRef(new This(), fieldDecl.getNameIfDefined());
        }
    }

    /**
     * Declares the class, its m_dataClass field and its header comments, then creates the nested
     * classes; no methods are added until populate().
     */
    private DataClassTupleGen(final Optional<MainClassDecl> main, final String className, final Schema schema, final Path path,
        final DataClassGen dataClassGen, final Schema dataClassSchema, final ValueResolver valueResolver)
    {
        // Rejects a desired schema that the data class schema doesn't cover, since every tuple
        // field must find storage there.
        if (!SchemaUtil.isSuperSet(dataClassSchema, schema)) {
            throw new IllegalArgumentException("Desired schema must be a subset of data class schema");
        }

        m_tupleSchema = schema;

        m_dataClassGen = dataClassGen;
        m_dataClassSchema = dataClassSchema;
        m_dataClass = new FieldDecl(dataClassGen.getType(), "m_dataClass", Modifier.PUBLIC);

        m_nestedTupleInfo = new NestedTupleInfo[schema.getFieldCount()];

        // With no resolver given, tuple field i is looked up by name in the data class schema, and
        // that field's index is passed to dataClassGen.getValue on this.m_dataClass.
        if (valueResolver == null) {
            assert dataClassSchema.getFieldCount() == dataClassGen.getValueCount();

            m_valueResolver = new ValueResolver()
            {
                private CLValue[] values;

                @Override
                public CLValue getValue(final int _index)
                {
                    return getValues()[_index];
                }

                @Override
                public CLValue[] getValues()
                {
                    // Built on first use and then cached. It needs m_tupleSchema and m_dataClass,
                    // which are assigned above, before createNestedTuples makes the first call.
                    if (values == null) {
                        int count = m_tupleSchema.getFieldCount();
                        values = new CLValue[count];
                        for (int i = 0; i < count; i++) {
                            final Field field = m_tupleSchema.getField(i);
                            final Field dataClassField;
                            try {
                                dataClassField = m_dataClassSchema.getField(field.getName());
                            } catch (final TupleException _e) {
                                // A missing name becomes an unchecked exception that carries the
                                // field name.
                                throw new RuntimeException(Msg.format("Expected schema to contain field {0}", field.getName()), _e);
                            }
                            values[i] = dataClassGen.getValue(m_dataClass.ref(new This()), dataClassField.getIndex());
                        }
                    }

                    return values;
                }

                @Override
                public Path valuePath()
                {
                    // An empty path makes the key the same as the one generateKey produces for a
                    // null resolver.
                    return Path.EMPTY_PATH;
                }
            };
        } else {
            m_valueResolver = valueResolver;
        }

        // A top-level tuple is its own MainClassDecl. A nested one is a TopClassDecl registered as
        // an associated compilable of the given main, so it is compiled together with that main.
        if (!main.isPresent()) {
            m_main = new MainClassDecl(Type.forNameNonCached("com.melnodor.cache." + className), Modifier.PUBLIC,
                Type.forClass(DataClassTupleBase.class));
            m_tupleClass = m_main;
        } else {
            final MainClassDecl mainClassDecl = main.get();
            m_tupleClass = new TopClassDecl(Type.forNameNonCached("com.melnodor.cache." + className),
                Modifier.PUBLIC, Type.forClass(DataClassTupleBase.class), mainClassDecl);
            mainClassDecl.addAssociatedCompilable(m_tupleClass);
            m_main = mainClassDecl;
        }
        m_tupleClass.add(m_dataClass);

        if (path.isEmpty()) {
            m_tupleClass.addComment("\n Top-level Tuple Class");
        } else {
            m_tupleClass.addComment("\n Nested Tuple Class for " + path);
        }
        m_tupleClass.addComment(schema.toHumanString());

        // Runs last because it needs m_tupleClass to hold the cache fields and m_main to attach
        // the nested classes, and it calls the resolver, which needs m_dataClass.
        createNestedTuples(path);
    }

    /**
     * Adds every generated member in a fixed sequence; each create method adds its members to
     * m_tupleClass.
     */
    private void populate()
    {
        createCtors();
        createSetMethods();
        createGetMethods();
        createOtherMethods();
        createNullMethods();
        createCloneMethod();
        createSetDataMethod();
        createAssignMethod();
        maybeCreateSerializeMethod();
    }

    /**
     * The generated setDataClass casts its DataClassBase argument to the concrete data class type
     * and replaces m_dataClass, so the tuple adopts that object rather than copying it.
     */
    private void createSetDataMethod()
    {
        final MethodDecl setDataDecl = MethodDecl.override(DataClassTupleBase.class, "setDataClass",
            new Class<?>[] { DataClassBase.class });
        m_tupleClass.add(setDataDecl);

        setDataDecl.add(m_dataClass.assign(setDataDecl.getArg(0).cast(m_dataClassGen.getType())));
    }

    /**
     * Builds a shared data class from the schema and uses the same schema both as the desired
     * schema and as the data class schema.
     */
    public static DataClassTupleGen createTuple(final Schema schema)
    {
        final DataClassGen dataClassGen = DataClassCache.createSharedDataClass(schema);

        return createTuple(schema, dataClassGen, schema);
    }

    /**
     * On a cache miss, a Builder is submitted for compilation, and the cache keeps the generator
     * that the manager returns; nested classes are never looked up here.
     */
    public static DataClassTupleGen createTuple(final Schema desiredSchema, final DataClassGen dataClass,
        final Schema dataClassSchema)
    {
        return DATA_CLASS_TUPLE_GEN_CACHE.getOrCompute(
            () -> BinDirManager.getManager().<DataClassTupleGen> submitArtifactCompilation(
                new Builder(desiredSchema, Path.EMPTY_PATH, dataClass, dataClassSchema, null)), desiredSchema, dataClass.getSchema(),
            dataClassSchema);
    }

    /**
     * Nested classes bypass the cache. Each gets the key plus a counter suffix, is attached to
     * this generator's m_main, and is populated immediately, because nothing else calls populate
     * for it.
     */
    private DataClassTupleGen createSubTuple(final Schema schema, final Path path,
        final DataClassGen dataClassGen, final Schema dataClassSchema,
        final ValueResolver valueResolver)
    {
        final String key = generateKey(schema, valueResolver, dataClassGen) + "_" + COUNTER.incrementAndGet();
        final DataClassTupleGen subTupleGen = new DataClassTupleGen(
            Optional.of(m_main),
            key,
            schema, path, dataClassGen, dataClassSchema, valueResolver);
        subTupleGen.populate();

        return subTupleGen;
    }

    /**
     * Computes MD5 over the schema hash, the data class type name and the value path, then
     * hex-encodes the digest after the GenTuple_ prefix. The same three inputs always give the
     * same name, which is what the cache and the Builder rely on.
     */
    private static String generateKey(final Schema schema, final ValueResolver valueResolver, final DataClassGen dataClassGen)
    {
        MessageDigest md = Util.newMD5Digest();

        md.update(schema.getHash());
        md.update(dataClassGen.getType().getName().getBytes());
        md.update((valueResolver == null ? Path.EMPTY_PATH : valueResolver.valuePath()).toString().getBytes());

        return _GEN_CLASS_PREFIX + Util.toHexString(md.digest());
    }

    /**
     * Resolves the fields of a nested tuple as sub-declarations of the parent's tuple-typed
     * CLValue, so the nested class addresses storage that lies inside the parent's data class.
     */
    private static class NestedTupleValueResolver implements ValueResolver
    {
        private final Field field;
        private final CLValue tupleValue;
        private final Path valuePath;
        private CLValue[] values;

        private NestedTupleValueResolver(final Field field, final CLValue tupleValue, final Path valuePath)
        {
            this.field = field;
            this.tupleValue = tupleValue;
            this.valuePath = valuePath;
        }

        /**
         * Not cached: each call builds a new sub-declaration from the schema field at index of the
         * tuple value's type.
         */
        @Override
        public CLValue getValue(final int index)
        {
            CTupleType tupleType = (CTupleType) tupleValue.getType();
            return tupleType.createSubDecl(null, tupleValue, tupleType.getSchema().getField(index));
        }

        @Override
        public CLValue[] getValues()
        {
            if (values == null) {
                // The array is sized from the nested field's schema, not the parent's.
                values = new CLValue[field.getSchema().getFieldCount()];

                for (int i = 0; i < values.length; i++) {
                    values[i] = getValue(i);
                }
            }

            return values;
        }

        @Override
        public Path valuePath()
        {
            return valuePath;
        }

        /**
         * Equality considers field and valuePath only; tupleValue takes no part, and hashCode uses
         * the same two members.
         */
        @Override
        public boolean equals(final Object o)
        {
            if (this == o) {
                return true;
            }
            if (!(o instanceof NestedTupleValueResolver)) {
                return false;
            }
            final NestedTupleValueResolver that = (NestedTupleValueResolver) o;
            return Objects.equals(field, that.field) &&
                Objects.equals(valuePath, that.valuePath);
        }

        @Override
        public int hashCode()
        {
            return Objects.hash(field, valuePath);
        }
    }

    /**
     * For each TUPLE field, builds a nested generator whose schema, data class schema and resolver
     * all come from that field, adds an unnamed private field of the nested type to cache the
     * wrapper, and records both. For a field named n under path p, the nested class gets path
     * p.child(n), and its own tuple fields recurse from there.
     */
    private void createNestedTuples(final Path path)
    {
        for (int i = 0; i < m_tupleSchema.getFieldCount(); i++) {
            Field f = m_tupleSchema.getField(i);
            if (f.getDataType().equals(DataType.TUPLE)) {
                final CLValue tupleValue = m_valueResolver.getValue(i);
                final Path valuePath = path.child(f.getName());

                // Passes m_dataClassGen, so the nested class wraps the same data class type as
                // this one.
                DataClassTupleGen nestedTupleGen = createSubTuple(
                    f.getSchema(),
                    valuePath, m_dataClassGen, f.getSchema(),
                    new NestedTupleValueResolver(f, tupleValue, valuePath));
                FieldDecl nestedTupleField = new FieldDecl(nestedTupleGen.getType(), null, Modifier.PRIVATE);
                m_tupleClass.add(nestedTupleField);

                m_nestedTupleInfo[f.getIndex()] = new NestedTupleInfo(nestedTupleGen, nestedTupleField);
            }
        }
    }

    /**
     * Generates setNullImpl(field), resetSubFields() and isNullImpl(field), each starting with a
     * local bound to this.
     */
    private void createNullMethods()
    {
        VarDecl fieldDecl = new VarDecl(Field.class, "field");
        MethodDecl setMethod = new MethodDecl("setNullImpl", Modifier.PROTECTED,
            void.class, false, new VarDecl[] { fieldDecl });

        FieldAssigner nullSetter = new FieldAssigner()
        {
            @Override
            public void assign(final int index, final StmtSequence vars, final GenerationContext genCtxt, final VarDecl valueDecl,
                final VarDecl... extraFields)
            {
                // Nulls the stored value and, for a tuple field, also drops the cached wrapper, so
                // a later getTupleImpl or setter builds a fresh one.
                final CLValue value = m_valueResolver.getValue(index);
                value.getType().setNull(genCtxt, value);
                if (value.getType().getDataType() == DataType.TUPLE) {
                    NestedTupleInfo info = m_nestedTupleInfo[index];
                    genCtxt.add(info.fieldRef().assign(CG.Null));
                }
            }
        };
        setMethod.add(new This().call("throwOnReadOnly"));
        generateInstanceVar(setMethod);
        // Covers all fields (dataType null) in a switch on field.getIndex(); no default case is
        // emitted when dataType is null.
        populateFields(m_tupleClass, null, nullSetter, fieldDecl, setMethod, null, true);

        // Clears only the cached nested wrappers and leaves the stored values untouched.
        FieldAssigner resetter = new FieldAssigner()
        {
            @Override
            public void assign(final int index, final StmtSequence vars, final GenerationContext genCtxt, final VarDecl valueDecl,
                final VarDecl... extraFields)
            {
                final CLValue value = m_valueResolver.getValue(index);
                if (value.getType().getDataType() == DataType.TUPLE) {
                    NestedTupleInfo info = m_nestedTupleInfo[index];
                    genCtxt.add(info.fieldRef().assign(CG.Null));
                }
            }
        };

        // No switch here: the body is one block that clears each tuple field's wrapper in turn.
        // With no tuple fields, populateFields adds no resetSubFields method to the class.
        setMethod = new MethodDecl("resetSubFields", Modifier.PUBLIC, void.class, false);
        setMethod.addThrows(TupleException.class);
        setMethod.add(new This().call("throwOnReadOnly"));
        generateInstanceVar(setMethod);
        populateFields(m_tupleClass, DataType.TUPLE, resetter, null, setMethod, null, false);

        FieldAssigner isNullField = new FieldAssigner()
        {
            @Override
            public void assign(final int index, final StmtSequence vars, final GenerationContext genCtxt, final VarDecl valueDecl,
                final VarDecl... extraFields)
            {
                // Each case returns the null test of that field's storage expression.
                final CLValue value = m_valueResolver.getValue(index);
                genCtxt.add(new Return(value.getType().nullExpr(value)));
            }
        };

        fieldDecl = new VarDecl(Field.class, "field");
        MethodDecl isNullMethod = new MethodDecl("isNullImpl", Modifier.PROTECTED,
            boolean.class, false, new VarDecl[] { fieldDecl });
        generateInstanceVar(isNullMethod);
        populateFields(m_tupleClass, null, isNullField, fieldDecl, isNullMethod, null, true);
        // Placed after the switch, so an index that matches no case falls out of it and reaches
        // this throw.
        isNullMethod.add(new Throw(RuntimeException.class, new MsgCall.MsgFormat("isNull: invalid field: {0}", fieldDecl.call("getName"))));
    }

    /**
     * Declares a local named by RefactorContext.getInstanceVarName() and typed as the generated
     * class, initialised to this. Every generated method that holds per-field code gets one, the
     * per-field sub-methods included.
     */
    private void generateInstanceVar(final MethodDecl method)
    {
        final VarDecl instanceVar = new VarDecl(getType(), RefactorContext.getInstanceVarName(), new This());
        method.add(instanceVar);
    }

    /**
     * Returns false, without adding the method, when no field matches dataType. Otherwise it adds
     * the method and, for each selected field, puts a fresh vars sequence at the head of that
     * field's container and lets fieldBuilder emit the body in a context pushed onto it. The
     * context takes its capture manager from getCaptureManager() on the generated object.
     */
    private boolean populateFields(final TopClassDecl containingClass, final DataType dataType, final FieldAssigner fieldBuilder,
        final VarDecl fieldDecl, final MethodDecl method, final VarDecl valueField, final boolean switchNeeded,
        final VarDecl... extraFields)
    {
        Map<Integer, IStmtContainer> blocks =
            createFieldSelector(containingClass, dataType, fieldDecl, method, valueField != null, switchNeeded);
        if (blocks.size() == 0) {
            return false;
        }

        containingClass.add(method);

        GenerationContext context = new GenerationContext(null, containingClass)
            .pushCaptureManager(new This().call("getCaptureManager"));
        for (Map.Entry<Integer, IStmtContainer> entry : blocks.entrySet()) {
            int i = entry.getKey();
            final StmtSequence vars = new StmtSequence();
            entry.getValue().add(vars);
            fieldBuilder.assign(i, vars, context.push(entry.getValue()), valueField, extraFields);
        }

        return true;
    }

    /**
     * Generates getDataClass() to return m_dataClass.
     */
    private void createOtherMethods()
    {
        MethodDecl getDataClassDecl = MethodDecl.override(DataClassTupleBase.class, "getDataClass");
        m_tupleClass.add(getDataClassDecl);
        getDataClassDecl.add(new Return(m_dataClass));
    }

    /**
     * The first three constructors chain through this(env, schema, new data class, readOnly, cm)
     * into the fourth, which is the only one that calls super and sets m_dataClass. The first uses
     * the schema literal and readOnly false. This argument order must match the New calls in
     * callNestedTupleAssign, getTupleImpl and copy.
     */
    private void createCtors()
    {
        VarDecl schemaDecl = new VarDecl(Schema.class, "schema");
        VarDecl runtimeEnvDecl = new VarDecl(RuntimeEnv.class, "env");
        VarDecl readonlyDecl = new VarDecl(boolean.class, "readOnly");
        VarDecl captureManager = new VarDecl(CaptureManager.class, "captureManager");

        CtorMethodDecl ctor = new CtorMethodDecl(m_tupleClass, Modifier.PUBLIC, runtimeEnvDecl, captureManager);
        m_tupleClass.add(ctor);
        ctor.add(new CallThis(runtimeEnvDecl, CG.literal(m_tupleSchema), m_dataClassGen.New(), CG.BOOL_FALSE, captureManager));

        CtorMethodDecl ctorWithSchema =
            new CtorMethodDecl(m_tupleClass, Modifier.PUBLIC, runtimeEnvDecl, schemaDecl, captureManager);
        m_tupleClass.add(ctorWithSchema);
        ctorWithSchema.add(new CallThis(runtimeEnvDecl, schemaDecl, m_dataClassGen.New(), CG.BOOL_FALSE, captureManager));

        CtorMethodDecl ctorWithReadOnly =
            new CtorMethodDecl(m_tupleClass, Modifier.PUBLIC, runtimeEnvDecl, schemaDecl, readonlyDecl, captureManager);
        m_tupleClass.add(ctorWithReadOnly);
        ctorWithReadOnly.add(new CallThis(runtimeEnvDecl, schemaDecl, m_dataClassGen.New(), readonlyDecl, captureManager));

        VarDecl dataDecl = new VarDecl(m_dataClassGen.getType());
        CtorMethodDecl ctorFromData =
            new CtorMethodDecl(m_tupleClass, Modifier.PUBLIC, runtimeEnvDecl, schemaDecl, dataDecl, readonlyDecl, captureManager);
        m_tupleClass.add(ctorFromData);
        ctorFromData.add(new CallSuper(runtimeEnvDecl, schemaDecl, readonlyDecl, captureManager));
        ctorFromData.add(m_dataClass.assign(dataDecl));
    }

    public Type getType()
    {
        return m_tupleClass.getType();
    }

    /**
     * Builds the argument list as runtimeEnv, then a literal of schema, then exprs.
     */
    public Expr New(final CaptureManager cm, final Expr runtimeEnv, final Schema schema, final Expr... exprs)
    {
        return New(Util.concat(runtimeEnv, CG.literal(schema), exprs));
    }

    public Expr New(final Expr... exprs)
    {
        return getType().New(exprs);
    }

    /**
     * The generated assign(Tuple) copies another tuple into this one by position. A null argument
     * calls clear() and returns; otherwise each resolver value reads its position from _tuple, and
     * tuple fields go through their nested wrapper.
     */
    private void createAssignMethod()
    {
        MethodDecl assign = MethodDecl.override(DataClassTupleBase.class, "assign", true);
        m_tupleClass.add(assign);

        VarDecl tuple = new VarDecl(Tuple.class, "_tuple", assign.getArg(0));
        assign.add(tuple);
        generateInstanceVar(assign);

        If ifNull = new If();
        assign.add(ifNull);
        Block nullBlock = ifNull.addCondition(tuple.isNull());
        nullBlock.add(new This().call("clear"));
        nullBlock.add(new Return());

        GenerationContext context = new GenerationContext(assign, m_tupleClass)
            .pushCaptureManager(new This().call("getCaptureManager"));
        // index counts resolver positions and rises in both branches, so the literal always equals
        // the field's position. For a schema (int, tuple, string), positions 0 and 2 are read
        // directly and position 1 goes through the nested assign.
        int index = 0;
        for (CLValue value : m_valueResolver.getValues()) {
            if (value.getType().getDataType() == DataType.TUPLE) {
                callNestedTupleAssign(context, MethodType.ASSIGN, tuple, index);
                index++;
            } else {
                value.getDataFromTuple(context, tuple, CG.literal(index), EvalException.class);
                index++;
            }
        }
    }

    /**
     * Emits code that makes sure the nested wrapper exists and forwards the source tuple to its
     * assign. In ASSIGN mode the source is this.getTupleAtField(index, tuple), stored in a local
     * field_<name>, and everything that follows is guarded by a non-null test.
     */
    private void callNestedTupleAssign(GenerationContext context, final MethodType methodType, final VarDecl tuple, int index)
    {
        VarDecl value;
        if (methodType == MethodType.ASSIGN) {
            Field f = m_tupleSchema.getField(index);
            value = new VarDecl(Tuple.class, "field_" + f.getName(),
                new This().call("getTupleAtField", CG.literal(index), tuple));
            context.add(value);
        } else {
            assert methodType == MethodType.SETTER : methodType;
            value = tuple;
        }

        // Only TUPLE fields have an entry in m_nestedTupleInfo, so this path must be reached only
        // for tuple-typed positions.
        assert index < m_nestedTupleInfo.length : index;

        NestedTupleInfo info = m_nestedTupleInfo[index];

        assert info != null : index;

        if (methodType == MethodType.ASSIGN) {
            context = context.startIf(value.isNotNull());
        }

        // Lazy creation: the wrapper is built over this tuple's own m_dataClass, with the same
        // read-only flag and capture manager, and false is then written into slot 0 of the field's
        // value.
        context = context.startIf(info.fieldRef().isNull());
        {
            context.add(info.fieldRef().assign(info.gen.New(new This().call("getEnv"), CG.literal(info.gen.m_tupleSchema),
                m_dataClass.ref(new This()), new This().call("isReadOnly"), new This().call("getCaptureManager"))));
            context.add(m_valueResolver.getValue(index).assign(0, CG.BOOL_FALSE));
        }
        context = context.endIf();

        // Emitted after the creation if, so it runs whether or not the wrapper was just created.
        context.add(info.fieldRef().call("assign", value));

        if (methodType == MethodType.ASSIGN) {
            // When the source field is null, the wrapper is left as it is and true is written into
            // slot 0 of the field's value.
            context = context.addElse();
            {
                context.add(m_valueResolver.getValue(index).assign(0, CG.BOOL_TRUE));
            }
            context = context.endIf();
        }
    }

    /**
     * Each call yields one setXxxImpl(field, value) that dispatches only over fields of that type.
     * setTimestampImpl is generated twice, as overloads taking Timestamp and long, and
     * setCaptureImpl takes a Tuple but stores it through ObjectFieldSetter.
     */
    private void createSetMethods()
    {
        createSetMethod("setBooleanImpl", DataType.BOOL, boolean.class, getFieldPopulator(DataType.BOOL));
        createSetMethod("setDoubleImpl", DataType.DOUBLE, double.class, getFieldPopulator(DataType.DOUBLE));
        createSetMethod("setIntImpl", DataType.INT, int.class, getFieldPopulator(DataType.INT));
        createSetMethod("setLongImpl", DataType.LONG, long.class, getFieldPopulator(DataType.LONG));
        createSetMethod("setStringImpl", DataType.STRING, CharSequence.class, getFieldPopulator(DataType.STRING));
        createSetMethod("setListImpl", DataType.LIST, List.class, getFieldPopulator(DataType.LIST));
        createSetMethod("setFunctionImpl", DataType.FUNCTION, Function.class, getFieldPopulator(DataType.FUNCTION));
        createSetMethod("setBlobBufferImpl", DataType.BLOB, ByteArrayView.class, getFieldPopulator(DataType.BLOB));
        createSetMethod("setTupleImpl", DataType.TUPLE, Tuple.class, getFieldPopulator(DataType.TUPLE));
        createSetMethod("setCaptureImpl", DataType.CAPTURE, Tuple.class, getFieldPopulator(DataType.CAPTURE));
        createSetMethod("setTimestampImpl", DataType.TIMESTAMP, Timestamp.class, getFieldPopulator(DataType.TIMESTAMP));

        createSetMethod("setTimestampImpl", DataType.TIMESTAMP, long.class, getFieldPopulator(DataType.TIMESTAMP));
    }

    /**
     * Picks a strategy by type: primitives and timestamps convert from the external form, strings
     * go through CharSequence.toString(), lists, functions, blobs and captures convert from a Java
     * object, and tuples go through the nested wrapper. Any other type trips the assert and yields
     * null.
     */
    private FieldAssigner getFieldPopulator(final DataType type)
    {
        FieldAssigner populator = null;

        switch (type) {
        case BOOL:
        case DOUBLE:
        case INT:
        case LONG:
        case TIMESTAMP:
            populator = new PrimitiveFieldSetter(m_valueResolver);
            break;
        case STRING:
            populator = new StringFieldSetter(m_valueResolver);
            break;
        case LIST:
        case FUNCTION:
        case BLOB:
        case CAPTURE:
            populator = new ObjectFieldSetter(m_valueResolver);
            break;
        case TUPLE:
            populator = new TupleFieldSetter(this);
            break;
        default:
            assert false : type;
        }

        return populator;
    }

    private void createGetMethods()
    {
        // Throws through throwNullValueException when the field is null, then returns the external
        // form of the stored value.
        FieldAssigner primitiveGetter = new FieldAssigner()
        {
            @Override
            public void assign(final int index, final StmtSequence vars, final GenerationContext genCtxt, final VarDecl valueDecl,
                final VarDecl... extraFields)
            {
                final CValue value = m_valueResolver.getValue(index);
                createNullCheck(index, genCtxt, value);
                genCtxt.add(new Return(value.toExternalExpressionFlat(vars, genCtxt, CG.literal(true))));
            }
        };
        // Same null check as above, but converts through toJavaObjectFlat, with RuntimeException
        // as the exception class passed for conversion failures.
        FieldAssigner objectGetter = new FieldAssigner()
        {
            @Override
            public void assign(final int index, final StmtSequence vars, final GenerationContext genCtxt, final VarDecl valueDecl,
                final VarDecl... extraFields)
            {
                final CValue value = m_valueResolver.getValue(index);
                createNullCheck(index, genCtxt, value);
                genCtxt.add(new Return(
                    value.getType().toJavaObjectFlat(vars, value, genCtxt, RuntimeException.class, CG.literal(true))));
            }
        };
        createGetMethod("getBooleanImpl", DataType.BOOL, boolean.class, primitiveGetter);
        createGetMethod("getDoubleImpl", DataType.DOUBLE, double.class, primitiveGetter);
        createGetMethod("getIntImpl", DataType.INT, int.class, primitiveGetter);
        createGetMethod("getLongImpl", DataType.LONG, long.class, primitiveGetter);
        createGetMethod("getBlobBufferImpl", DataType.BLOB, ByteArrayView.class, objectGetter);
        createGetMethod("getListImpl", DataType.LIST, List.class, objectGetter);
        createGetMethod("getFunctionImpl", DataType.FUNCTION, Function.class, objectGetter);
        createGetMethod("getStringImpl", DataType.STRING, String.class, objectGetter);
        createGetMethod("getTimestampImpl", DataType.TIMESTAMP, Timestamp.class, objectGetter);

        VarDecl flagsDecl = new VarDecl(int.class, "flags");

        // getTupleImpl takes an extra int flags parameter, which arrives here as extraFields[0].
        createGetMethod("getTupleImpl", DataType.TUPLE, Tuple.class, new FieldAssigner()
        {
            @Override
            public void assign(final int index, final StmtSequence vars, GenerationContext genCtxt, final VarDecl valueDecl,
                final VarDecl... extraFields)
            {
                final CValue value = m_valueResolver.getValue(index);
                final NestedTupleInfo info = m_nestedTupleInfo[index];
                // Creates the wrapper when it is absent and either the stored value is non-null or
                // createIfNullSet(flags) holds. For example, reading a null field with neither
                // flag bit set skips both ifs and returns the still-null cache field.
                genCtxt = genCtxt.startIf(new Op.And(info.fieldRef().isNull(),
                    new Op.Or(Op.NOT(value.getType().nullExpr(value)),
                        new This().call("createIfNullSet", extraFields[0]))));
                {
                    genCtxt.add(info.fieldRef().assign(
                        info.gen.New(new This().call("getEnv"), CG.literal(info.gen.m_tupleSchema),
                            m_dataClass.ref(new This()), new This().call("isReadOnly"), genCtxt.getCaptureManager())));
                    genCtxt.add(m_valueResolver.getValue(index).assign(0, CG.BOOL_FALSE));
                }
                genCtxt = genCtxt.endIf();
                // Checked after the creation step: a null field read with throwOnNullSet(flags)
                // true throws, even if the wrapper was just created.
                genCtxt = genCtxt.startIf(new Op.And(new This().call("throwOnNullSet", extraFields[0]),
                    value.getType().nullExpr(value)));
                {
                    genCtxt.add(new This().call("throwNullValueException", CG.literal(index)));
                }
                genCtxt = genCtxt.endIf();

                genCtxt.add(new Return(info.fieldRef()));
            }
        }, flagsDecl);

        createGetMethod("getCaptureImpl", DataType.CAPTURE, Tuple.class, objectGetter);

        // Returns a boolean field as a byte
        createGetMethod("getBooleanAsByteImpl", DataType.BOOL, byte.class, new FieldAssigner()
        {

            @Override
            public void assign(final int index, final StmtSequence vars, final GenerationContext genCtxt,
                final VarDecl valueDecl, final VarDecl... extraFields)
            {
                final CValue value = m_valueResolver.getValue(index);
                genCtxt.add(new Return(CType.BOOL.toByteExpression(value)));
            }
        });

        // Returns a timestamp field as a long
        createGetMethod("getTimestampAsLongImpl", DataType.TIMESTAMP, long.class, new FieldAssigner()
        {
            @Override
            public void assign(final int index, final StmtSequence vars, final GenerationContext genCtxt,
                final VarDecl valueDecl, final VarDecl... extraFields)
            {
                final CValue value = m_valueResolver.getValue(index);
                genCtxt.add(new Return(CType.TIMESTAMP.toExternalExpressionAsLong(value, genCtxt)));
            }
        });
    }

    /**
     * Emits if (value is null) throwNullValueException(index) ahead of the getter's return.
     */
    private void createNullCheck(final int index, final GenerationContext genCtxt, final CValue value)
    {
        If ifNull = new If();
        genCtxt.add(ifNull);
        Block isNullBlock = ifNull.addCondition(value.getType().nullExpr(value));
        isNullBlock.add(new This().call("throwNullValueException", CG.literal(index)));
    }

    /**
     * Builds setXxxImpl(field, value), declaring TupleException and NullValueException; the
     * per-field bodies go inside the Try that createFieldSelector adds for setters.
     */
    private void createSetMethod(final String methodName, final DataType dataType, final Class<?> valueType,
        final FieldAssigner setter)
    {
        VarDecl fieldDecl = new VarDecl(Field.class, "field");
        VarDecl valueDecl = new VarDecl(valueType, "value");
        MethodDecl setMethod = new MethodDecl(methodName, Modifier.PROTECTED, void.class, new VarDecl[] { fieldDecl, valueDecl });
        setMethod.addThrows(TupleException.class);
        setMethod.addThrows(NullValueException.class);

        // For object-typed values, a null argument is routed to setNullImpl and the setter returns
        // early. setNullImpl begins with throwOnReadOnly itself, so the read-only check still
        // applies on this path.
        if (!valueType.isPrimitive()) {
            If ifNull = new If();
            setMethod.add(ifNull);
            Block nullBlock = ifNull.addCondition(valueDecl.isNull());
            nullBlock.add(new This().call("setNullImpl", fieldDecl));
            nullBlock.add(new Return());
        }

        setMethod.add(new This().call("throwOnReadOnly"));
        generateInstanceVar(setMethod);

        populateFields(m_tupleClass, dataType, setter, fieldDecl, setMethod, valueDecl, true);
    }

    /**
     * Any extraFields become trailing parameters after field, and they are also forwarded to the
     * assigner.
     */
    private void createGetMethod(final String methodName, final DataType dataType, final Class<?> returnType,
        final FieldAssigner getter, final VarDecl... extraFields)
    {
        VarDecl fieldDecl = new VarDecl(Field.class, "field");
        MethodDecl getMethod = new MethodDecl(methodName, Modifier.PROTECTED, returnType,
            Util.concat(fieldDecl, extraFields));
        getMethod.addThrows(TupleException.class);
        generateInstanceVar(getMethod);

        populateFields(m_tupleClass, dataType, getter, fieldDecl, getMethod, null, true, extraFields);
    }

    /**
     * Builds the dispatch skeleton and returns a map from field index to the container where that
     * field's code belongs. With switchNeeded, this is a switch on field.getIndex(); otherwise it
     * is one shared block. A null dataType selects every field.
     */
    private Map<Integer, IStmtContainer> createFieldSelector(final TopClassDecl containingClass, final DataType dataType,
        final VarDecl fieldDecl, final MethodDecl method, final boolean isSetter, final boolean switchNeeded)
    {
        Map<Integer, IStmtContainer> blocks = new HashMap<Integer, IStmtContainer>();
        final Switch sw = switchNeeded ? new Switch(fieldDecl.call("getIndex")) : null;
        final Block outer = switchNeeded ? null : new Block();
        // Setters wrap the dispatch in a try that promotes EvalException from conversions to
        // TupleException, matching the throws the setter declares.
        if (isSetter) {
            Try tr = new Try();
            // Make the try block declare EvalException so it can be promoted to TupleException
            CGUtil.pretendToThrow(EvalException.class, tr.getBlock());
            tr.promoteException(EvalException.class, TupleException.class);
            method.add(tr);
            tr.getBlock().add((sw == null) ? outer : sw);
        } else {
            method.add((sw == null) ? outer : sw);
        }

        for (int i = 0; i < m_tupleSchema.getFieldCount(); i++) {
            Field f = m_tupleSchema.getField(i);
            if ((dataType != null) && !dataType.equals(f.getDataType())) {
                continue;
            }
            final Block block = switchNeeded ? sw.addCase(CG.literal(f.getIndex())) : outer;
            // Fields with an element type or a nested schema get their own method, named
            // <method>_<field>, with the same signature, and the case only delegates. For example,
            // setListImpl with a list field xs gets setListImpl_xs(field, value), which is called
            // and followed by break; a non-void method instead returns the sub-method's result.
            if ((f.getElementType() != null) || (f.getSchema() != null)) {
                MethodDecl subMethod = new MethodDecl(
                    method.getName() + "_" + f.getName(),
                    method.getModifiers(), method.getRetType(), method.getArgs());
                subMethod.addThrows(method.getThrows());
                // A sub-method's body is outside the try, so it declares EvalException itself; its
                // call site inside the try gets the exception promoted.
                if (isSetter) {
                    subMethod.addThrows(EvalException.class);
                }
                generateInstanceVar(subMethod);
                containingClass.add(subMethod);

                if (method.getRetType().equals(Type.forClass(void.class))) {
                    block.add(subMethod.call(new This(), method.getArgs()));
                    if (switchNeeded) {
                        block.add(new Break());
                    }
                } else {
                    block.add(new Return(subMethod.call(new This(), method.getArgs())));
                }

                blocks.put(f.getIndex(), subMethod);
            } else {
                Block retBlock;
                // A void case body goes in an inner block followed by break, so code the assigner
                // appends can't land after the break. Non-void bodies end in return and use the
                // case block directly, as does the switchless block of resetSubFields.
                if (method.getRetType().equals(Type.forClass(void.class)) && switchNeeded) {
                    retBlock = new Block();
                    block.add(retBlock);
                    block.add(new Break());
                } else {
                    retBlock = block;
                }
                blocks.put(f.getIndex(), retBlock);
            }
        }

        // Only type-filtered switches get a default case, which throws throwNoSuchField(field).
        if ((dataType != null) && (sw != null)) {
            Block defaultBlock = sw.addDefault();
            defaultBlock.add(new Throw(
                new StaticMethodCall(DataClassTupleBase.class, "throwNoSuchField", fieldDecl)));
        }

        return blocks;
    }

    /**
     * The generated copy(readOnly) clones the data class object, casts it back, and builds a new
     * instance through the (env, schema, data, readOnly, cm) constructor. clone() delegates to
     * copy with the current read-only flag, and the class is marked Cloneable.
     */
    private void createCloneMethod()
    {
        MethodDecl copy = MethodDecl.override(DataClassTupleBase.class, "copy");
        m_tupleClass.add(copy);

        VarDecl readOnlyDecl = new VarDecl(boolean.class, "readOnly", copy.getArg(0));
        VarDecl dataCopyDecl = new VarDecl(m_dataClassGen.getType(), "dataCopy",
            m_dataClass.call("clone").cast(m_dataClassGen.getType()));
        copy.add(readOnlyDecl);
        copy.add(dataCopyDecl);
        copy.add(new Return(New(new This().call("getEnv"), new This().call("getSchema"), dataCopyDecl, readOnlyDecl,
            new This().call("getCaptureManager"))));

        MethodDecl clone = new MethodDecl("clone", Modifier.PUBLIC, DataClassTupleBase.class);
        clone.addThrows(CloneNotSupportedException.class);
        m_tupleClass.addImplements(Cloneable.class);
        m_tupleClass.add(clone);
        clone.add(new Return(new This().call("copy", new This().call("isReadOnly"))));
    }

    /**
     * Emitted only when the data class schema doesn't have the same fields as the tuple schema. In
     * that case, serialize writes fields according to the tuple schema from the resolver values,
     * using the flat form when refactoring is allowed.
     */
    private void maybeCreateSerializeMethod()
    {
        if (m_dataClassGen.getSchema().sameFieldsAs(m_tupleSchema)) {
            return;
        }
        MethodDecl serializeMethod = MethodDecl.override(DataClassTupleBase.class,
            "serialize", ByteOrderedDataOutput.class, int.class);
        VarDecl buffer = serializeMethod.getArg(0);
        VarDecl tupleIdVar = serializeMethod.getArg(1);
        m_tupleClass.add(serializeMethod);
        generateInstanceVar(serializeMethod);
        VarDecl dcCastedDecl = new VarDecl(m_dataClassGen.getType(), "dcCasted",
            m_dataClass.ref(new This()));
        dcCastedDecl.setFinal();
        serializeMethod.add(dcCastedDecl);

        DataOutputGen dataGen = new DataOutputGen(buffer);

        StmtSequence varDecls = new StmtSequence();
        serializeMethod.add(varDecls);
        if (CompilerProperties.getInstance().CODEGEN.ALLOW_REFACTORING) {
            dataGen.generateSerializeTupleFlat(serializeMethod, varDecls, m_tupleSchema, tupleIdVar,
                m_valueResolver.getValues(), serializeMethod, CG.literal(true));
        } else {
            dataGen.generateSerializeTuple(serializeMethod, m_tupleSchema, tupleIdVar,
                m_valueResolver.getValues());
        }
    }

    /**
     * Casts the tuple's getDataClass() to the concrete data class type and lets the data class
     * generator emit the field sets on it.
     */
    public void callSetFields(final GenerationContext block, final Expr tuple, final CExprList exprList)
    {
        m_dataClassGen.callSetFields(block, tuple.call("getDataClass").cast(m_dataClassGen.getType()), exprList);
    }

    public DataClassGen getDataClass()
    {
        return m_dataClassGen;
    }

    public Schema getSchema()
    {
        return m_tupleSchema;
    }

    /**
     * When allowSet is true and the method's inputs carry a data class instance, the tuple adopts
     * that instance through setDataClass. Otherwise method.assign writes into the tuple's existing
     * data class object.
     */
    public void assign(final GenerationContext methodBlock, final CMethodDecl method, final Expr tupleRef,
        final boolean allowSet)
    {
        CMethodArguments inputArgs = method.getInputArgs();
        if (allowSet && (inputArgs instanceof DataClassMethodArguments)) {
            methodBlock.add(tupleRef.call("setDataClass",
                ((DataClassMethodArguments) inputArgs).getDataClassInstance(method.getBody())));
        } else {
            method.assign(methodBlock, m_dataClassGen, tupleRef.call("getDataClass").cast(m_dataClassGen.getType()));
        }
    }

    /**
     * Converts the setter argument from its external form with fromExternalExpressionFlat, then
     * assigns it to the field's storage.
     */
    private static class PrimitiveFieldSetter implements FieldAssigner
    {
        private final ValueResolver m_resolver;

        PrimitiveFieldSetter(final ValueResolver valueResolver)
        {
            m_resolver = valueResolver;
        }

        @Override
        public void assign(final int index, final StmtSequence vars, GenerationContext genCtxt, final VarDecl valueDecl,
            final VarDecl... extraFields)
        {
            final CLValue value = m_resolver.getValue(index);
            value.assignFrom(
                genCtxt,
                value.getType().fromExternalExpressionFlat(genCtxt, vars, valueDecl, null));
        }
    }

    /**
     * The CharSequence argument is turned into a String by toString() before assignment; null has
     * already been routed to setNullImpl.
     */
    private static class StringFieldSetter implements FieldAssigner
    {
        private final ValueResolver m_resolver;

        StringFieldSetter(final ValueResolver valueResolver)
        {
            m_resolver = valueResolver;
        }

        @Override
        public void assign(final int index, final StmtSequence vars, GenerationContext genCtxt, final VarDecl valueDecl,
            final VarDecl... extraFields)
        {
            final CLValue value = m_resolver.getValue(index);
            value.assignFrom(genCtxt, StrGen.toCV(valueDecl.call("toString")));
        }
    }

    /**
     * Converts the argument from a Java object with fromJavaObjectFlat, then assigns it to the
     * field's storage.
     */
    private static class ObjectFieldSetter implements FieldAssigner
    {
        private final ValueResolver m_resolver;

        ObjectFieldSetter(final ValueResolver valueResolver)
        {
            m_resolver = valueResolver;
        }

        @Override
        public void assign(final int index, final StmtSequence vars, GenerationContext genCtxt, final VarDecl valueDecl,
            final VarDecl... extraFields)
        {
            final CLValue value = m_resolver.getValue(index);
            value.assignFrom(
                genCtxt,
                value.getType().fromJavaObjectFlat(genCtxt, vars, valueDecl, null));
        }
    }

    /**
     * Holds the generator rather than a resolver, because nested assignment needs
     * m_nestedTupleInfo and the m_dataClass reference.
     */
    private static class TupleFieldSetter implements FieldAssigner
    {
        private final DataClassTupleGen m_generator;

        TupleFieldSetter(final DataClassTupleGen generator)
        {
            m_generator = generator;
        }

        @Override
        public void assign(final int index, final StmtSequence vars, GenerationContext genCtxt, final VarDecl valueDecl,
            final VarDecl... extraFields)
        {
            m_generator.callNestedTupleAssign(genCtxt, MethodType.SETTER, valueDecl, index);
        }
    }
}
