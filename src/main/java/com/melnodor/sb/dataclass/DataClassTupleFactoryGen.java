/*
 * Builds the source of a public final DataClassTupleFactory subclass for one schema. Its two
 * methods construct the schema's generated tuple class, backed by the shared data class of the
 * private schema. The constructor only names the class, and populate fills in its body. The nested
 * Builder hands that two-step build to the artifact compilation machinery: buildArtifact runs
 * populate, getHash names the result, and setBuildPromise attaches the pending compilation to the
 * class's type.
 */
package com.melnodor.sb.dataclass;

import com.melnodor.sb.Schema;
import com.melnodor.sb.appgen.ArtifactBuilder;
import com.melnodor.sb.codegen.activevoice.DataClassTupleBase;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.control.Return;
import com.melnodor.sb.codegen.cg.expr.MethodCall;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.codegen.cg.stmt.CallConstructor;
import com.melnodor.sb.codegen.cg.structure.CtorMethodDecl;
import com.melnodor.sb.codegen.cg.structure.MainClassDecl;
import com.melnodor.sb.codegen.cg.structure.MethodDecl;
import com.melnodor.sb.codegen.cg.structure.TopClassDecl;
import com.melnodor.sb.dataclass.activevoice.DataClassTupleFactory;
import com.melnodor.sb.runtime.CaptureManager;
import com.melnodor.sb.runtime.RuntimeEnv;

import java.lang.reflect.Modifier;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Generates the DataClassTupleFactory of a schema: a class whose newDataClassTuple() makes the
 * generated tuple class (DataClassTupleGen) of the schema, backed by the shared data class of the
 * private schema.
 */
public class DataClassTupleFactoryGen {
    /**
     * Process-wide counter that makes each generated class name distinct, even when two factories
     * are made for schemas with the same hash string.
     */
    private static final AtomicLong UNIQUE = new AtomicLong();

    private final Schema schema;
    private final Schema privateSchema;
    private final MainClassDecl utilityClass;

    private DataClassTupleFactoryGen(Schema schema, Schema privateSchema) {
        this.schema = schema;
        this.privateSchema = privateSchema;
        // The name joins the schema's hash string and the next counter value, so the simple name
        // ends in "_<hash>_<n>". That last component is also what Builder.getHash reports.
        this.utilityClass = new MainClassDecl(
                Type.forNameNonCached("com.melnodor.cache.TupleFactory_" + schema.getHashString() + "_"
                        + UNIQUE.incrementAndGet()),
                Modifier.PUBLIC | Modifier.FINAL, Type.forClass(DataClassTupleFactory.class));
    }

    private void populate() {
        // The shared data class must exist before the tuple class, because createTuple takes it as
        // the tuple's backing store.
        DataClassGen dataClass = DataClassCache.createSharedDataClass(privateSchema);
        DataClassTupleGen tupleGen = DataClassTupleGen.createTuple(schema, dataClass, privateSchema);
        VarDecl env = new VarDecl(RuntimeEnv.class, "env");
        VarDecl cm = new VarDecl(CaptureManager.class, "captureManager");
        // The generated constructor takes (RuntimeEnv env, CaptureManager captureManager) and only
        // forwards both to the DataClassTupleFactory constructor. The generated methods then read
        // them back through getEnv and getCaptureManager.
        CtorMethodDecl ctor = utilityClass.add(new CtorMethodDecl(utilityClass, Modifier.PUBLIC, env, cm));
        ctor.add(new CallConstructor.CallSuper(env, cm));
        MethodDecl make = utilityClass.add(new MethodDecl("newDataClassTuple", Modifier.PUBLIC, DataClassTupleBase.class));
        // Generated body: return new <tuple class>(getEnv(), getCaptureManager()).
        make.add(new Return(tupleGen.getType().New(new MethodCall("getEnv"), new MethodCall("getCaptureManager"))));
        VarDecl schemaArg = new VarDecl(Schema.class, "schema");
        MethodDecl makeWithSchema = utilityClass.add(new MethodDecl("newDataClassTupleSchema", Modifier.PUBLIC,
                DataClassTupleBase.class, schemaArg));
        // The schema variant passes the caller's schema between the environment and the capture
        // manager, so the tuple class must provide that three-argument constructor too.
        makeWithSchema.add(new Return(tupleGen.getType().New(new MethodCall("getEnv"), schemaArg.ref(),
                new MethodCall("getCaptureManager"))));
    }

    /** The generated factory class. */
    public MainClassDecl getUtilityClass() {
        return utilityClass;
    }

    public Class<?> getRuntimeClass() throws ClassNotFoundException {
        return utilityClass.getType().getRuntimeClass(null);
    }

    /** Submitted to the BinDirManager by DataClassFactories.getTupleFactoryGen. */
    public static class Builder implements ArtifactBuilder<DataClassTupleFactoryGen> {
        private final DataClassTupleFactoryGen gen;

        public Builder(Schema schema, Schema privateSchema) {
            gen = new DataClassTupleFactoryGen(schema, privateSchema);
        }

        @Override
        public TopClassDecl buildArtifact() {
            // populate runs here, not in the constructor, so getUtilityClass returns an empty
            // class declaration until the build has started. Calling buildArtifact twice would add
            // a second constructor and second copies of the methods.
            gen.populate();
            return gen.utilityClass;
        }

        @Override
        public String getHash() {
            // The hash is the generated class's simple name, which is unique per builder because
            // of the counter.
            return gen.utilityClass.getType().getLastComponent();
        }

        @Override
        public DataClassTupleFactoryGen getGenerator() {
            return gen;
        }

        @Override
        public void setBuildPromise(Future<?> buildPromise) {
            gen.utilityClass.getType().setTypePromise(buildPromise);
        }
    }
}
