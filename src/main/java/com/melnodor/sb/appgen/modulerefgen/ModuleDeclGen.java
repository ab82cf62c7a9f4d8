/*
 * Generates, for one module reference, the classes of the referenced modules and the fields of the
 * enclosing module that hold their instances. The constructor walks the instances that
 * getInstances returns, in order. It generates one class per distinct App through a nested
 * AppGenerator and declares one public field per instance. Four lists stay aligned by instance
 * index. generateInitialAssignment emits the construction of the instances and stores the init
 * blocks that the two block getters return afterwards. generateModuleReferenceOutputStream hands
 * each instance's output stream to the ModuleReferenceGen so it can be wired back to a stream of
 * the enclosing module.
 */
package com.melnodor.sb.appgen.modulerefgen;

import com.melnodor.sb.appgen.AppGenResults;
import com.melnodor.sb.appgen.AppGenUtil;
import com.melnodor.sb.appgen.AppGenerationException;
import com.melnodor.sb.appgen.AppGenerator;
import com.melnodor.sb.appgen.CaptureManagerGen;
import com.melnodor.sb.appgen.IStreamGen;
import com.melnodor.sb.appgen.StreamGen;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.IStmtContainer;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.MethodCall;
import com.melnodor.sb.codegen.cg.expr.New;
import com.melnodor.sb.codegen.cg.expr.This;
import com.melnodor.sb.codegen.cg.structure.ClassDecl;
import com.melnodor.sb.codegen.cg.structure.FieldDecl;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.TypecheckEnv;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.runtime.App;
import com.melnodor.sb.runtime.ModuleReference;
import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.util.LocatedString;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Generates the module instances of a module reference: one generated module class per module (by
 * a sub-generator of the enclosing module's generator), a field of the enclosing module holding
 * each instance, made and added as child in the MODULES init block, and the wiring of the
 * instances' output streams back to the enclosing module's streams.
 */
public abstract class ModuleDeclGen {
    private final ModuleReferenceGen refGen;
    /**
     * Entry i of names, apps, types and fields describes instance i, in the order getInstances
     * returned the instances; every indexed method relies on the four lists staying the same
     * length.
     */
    private final List<String> names = new ArrayList<>();
    private final List<App> apps = new ArrayList<>();
    private final List<Type> types = new ArrayList<>();
    private final List<FieldDecl> fields = new ArrayList<>();
    /**
     * Both blocks stay null until generateInitialAssignment stores them.
     */
    private IStmtContainer moduleInitBlock;
    private IStmtContainer streamInitBlock;

    protected ModuleDeclGen(ModuleReferenceGen refGen, TypecheckEnv typecheckEnv, AppGenResults genResults,
            int passThroughFlags) throws TypecheckException, AppGenerationException {
        this.refGen = refGen;
        ModuleReference ref = refGen.getModuleReference();
        AppGenerator parentGen = refGen.getItemGenCtxt().getAppgen();
        ClassDecl parentClass = refGen.getContainingModuleClazz();
        // one generated class per distinct module; instances of the same module share it
        Map<App, Type> classes = new IdentityHashMap<>();
        // Counts instances rather than classes, so field names stay distinct even when several
        // instances share one class.
        int i = 0;
        for (Map.Entry<String, App> e : getInstances(ref).entrySet()) {
            App subApp = e.getValue();
            Type type = classes.get(subApp);
            if (type == null) {
                // The first class gets the bare mangled reference name; later distinct apps get
                // "_" plus the map size before insertion. For apps A, A, B this gives Name for A
                // and Name_1 for B.
                type = Type.forSuffix(parentClass.getType(), AppGenUtil.mangle(ref.getName())
                        + (classes.isEmpty() ? "" : "_" + classes.size()));
                // Generates the nested module class under parentGen, using the reference's schema
                // bindings, parallel descriptor and the caller's passThroughFlags.
                new AppGenerator(subApp, type, typecheckEnv, genResults, ref.getSchemaBindings(), passThroughFlags,
                        parentGen, ref.getParallelDescriptor()).generate();
                classes.put(subApp, type);
            }
            // Field names are "module_" plus the mangled reference name plus the instance index,
            // for example module_r_0 and module_r_1.
            FieldDecl field = new FieldDecl(type, "module_" + AppGenUtil.mangle(ref.getName()) + "_" + i,
                    Modifier.PUBLIC);
            parentClass.add(field);
            names.add(e.getKey());
            apps.add(subApp);
            types.add(type);
            fields.add(field);
            i++;
        }
    }

    /** The instances (by name) the reference stands for, in dispatch order. */
    protected abstract LinkedHashMap<String, App> getInstances(ModuleReference ref);

    public ModuleReferenceGen getModuleReferenceGen() {
        return refGen;
    }

    public int getInstanceCount() {
        return fields.size();
    }

    /**
     * Returns the list itself rather than a copy, so a caller that changes it breaks the alignment
     * with the other lists.
     */
    public List<String> getInstanceNames() {
        return names;
    }

    /** The i-th instance, on module (the enclosing module object). */
    public Expr getInstance(Expr module, int i) {
        // i must lie in 0..getInstanceCount()-1, or List.get throws IndexOutOfBoundsException.
        return fields.get(i).ref(module);
    }

    /** The generator of the stream named name in the (first) instance, or null when it has none. */
    public IStreamGen getStreamGen(String name) {
        // Only the first instance's app is consulted; with no instances, or when the app lacks the
        // stream, the result is null.
        Stream s = apps.isEmpty() ? null : apps.get(0).getStream(name);
        return s == null ? null : StreamGen.getGen(s);
    }

    /**
     * In moduleInit: each instance made (new Type(env, name, this, captureManager)) and added as a
     * child of the enclosing module.
     */
    public void generateInitialAssignment(GenerationContext moduleInit, GenerationContext streamInit) {
        // Stored so that code generated later for this reference can add statements to the same
        // MODULES and STREAMS blocks.
        this.moduleInitBlock = moduleInit;
        this.streamInitBlock = streamInit;
        ModuleReference ref = refGen.getModuleReference();
        // Every generated statement is called on this, typed as the enclosing module's class.
        Expr module = new This(refGen.getContainingModuleClazz().getType());
        for (int i = 0; i < fields.size(); i++) {
            // A hygienic reference gets its own capture manager, built from the schema bindings
            // and the instance's app on top of the enclosing module's; otherwise the instance
            // shares the enclosing module's capture manager.
            Expr captureManager = ref.isHygienic()
                    ? CaptureManagerGen.makeCaptureManager(moduleInit, ref.getSchemaBindings(), apps.get(i),
                            new MethodCall(module, "getCaptureManager"))
                    : new MethodCall(module, "getCaptureManager");
            String name = names.get(i);
            // The field is assigned before addModule is emitted, so the registered child is the
            // newly constructed instance rather than a null field.
            moduleInit.add(fields.get(i).assign(module, new New(types.get(i), new MethodCall(module, "getEnv"),
                    CG.literal(name), module, captureManager)));
            moduleInit.add(new MethodCall(module, "addModule", fields.get(i).ref(module)));
        }
    }

    /** Connects the stream nameInModule of every instance to streamInThisApp of the enclosing module. */
    public void generateModuleReferenceOutputStream(Stream streamInThisApp, LocatedString nameInModule) {
        Expr module = new This(refGen.getContainingModuleClazz().getType());
        for (int i = 0; i < fields.size(); i++) {
            // The stream is looked up per instance, because instances may be of different modules;
            // an instance without the stream gets no wiring.
            Stream inSub = apps.get(i).getStream(nameInModule);
            if (inSub == null) {
                continue;
            }
            // Neither block has a generation context; only the receiver expression and the
            // dispatch flag reach the reference generator.
            ModuleDispatchBlock moduleBlock = new ModuleDispatchBlock(null, module, true);
            ModuleDispatchBlock streamBlock = new ModuleDispatchBlock(null, getInstance(module, i), true);
            refGen.generateModuleReferenceOutputStream(moduleBlock, streamBlock, streamInThisApp, inSub);
        }
    }

    /**
     * Null until generateInitialAssignment has run.
     */
    public IStmtContainer getModuleInitBlock() {
        return moduleInitBlock;
    }

    public IStmtContainer getStreamInitBlock() {
        return streamInitBlock;
    }
}
