/*
 * Assembles an in-memory EventFlow application from AppIrBuilder callbacks, then builds, checks
 * and compiles it for tests. The private constructor creates the main module builder and registers
 * it first in a shared builder list. Later calls add named modules and interfaces to that same
 * list, so the module resolver can serve all of them. The static factories run a consumer against
 * a fresh instance, and the runServer variants hand the configured builder to SimpleServer.
 * Building follows build → compileModule → generateModule → createModule, and the compile step
 * runs on another thread while the caller waits.
 */
package com.melnodor.sb.ir.builder;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.appgen.AppGenResults;
import com.melnodor.sb.appgen.AppGenerator;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.eventflow.EventFlowApplication;
import com.melnodor.sb.expr.TypecheckEnv;
import com.melnodor.sb.ir.AppIr;
import com.melnodor.sb.ir.BoxIr;
import com.melnodor.sb.ir.TypeMetaDataIr;
import com.melnodor.sb.runtime.AppParseContext;
import com.melnodor.sb.runtime.ModuleParseContext;
import com.melnodor.sb.runtime.ModuleResolver;
import com.melnodor.sb.util.ProgressMonitorWithWarnings;
import com.melnodor.sb.util.ThreadUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class EventFlowApplicationBuilder {

    /**
     * Pairs the created application with its generated-code results; the package-private
     * constructor keeps creation inside this package, as generateModule does.
     */
    public static class ModuleGenResultHolder {
        private final EventFlowApplication module;
        private final AppGenResults moduleGenResults;

        ModuleGenResultHolder(EventFlowApplication module, AppGenResults moduleGenResults) {
            this.module = module;
            this.moduleGenResults = moduleGenResults;
        }

        public EventFlowApplication getModule() {
            return module;
        }

        public AppGenResults getModuleGenResults() {
            return moduleGenResults;
        }
    }

    /**
     * Every builder in this list is offered to each resolver; the main module builder is always at
     * index 0, and the rest follow in the order they were added.
     */
    private final List<AppIrBuilder> allModulesOrInterfaces;
    private final AppIrBuilder appBuilder;
    private final TypecheckEnv typecheckEnv;
    private final ModuleParseContext moduleParseContext;
    private final ProgressMonitorWithWarnings progressMonitor;

    private EventFlowApplicationBuilder() {
        this.allModulesOrInterfaces = new ArrayList<>();
        this.appBuilder = new AppIrBuilder();
        this.typecheckEnv = TypecheckEnv.createTestTypecheckEnv();
        this.moduleParseContext = new ModuleParseContext(6);
        this.progressMonitor = ProgressMonitorWithWarnings.nullMonitor();
        // The main module is named after this class until a consumer renames it; getMainModuleName
        // and the generated type name in generateModule both use whatever name is current.
        appBuilder.withModuleName(EventFlowApplicationBuilder.class.getName());
        allModulesOrInterfaces.add(appBuilder);
    }

    /**
     * The name is set before the caller's consumer runs, so the consumer can read it or override
     * it.
     */
    public static EventFlowApplicationBuilder makeWithModule(final String moduleName,
                                                             final Consumer<AppIrBuilder> appIrBuilderConsumer) {
        return new EventFlowApplicationBuilder()
                .withMainModule(appIrBuilder -> {
                    appIrBuilder.withModuleName(moduleName);
                    appIrBuilderConsumer.accept(appIrBuilder);
                });
    }

    /**
     * The main module keeps the default class-derived name unless the consumer sets one.
     */
    public static EventFlowApplicationBuilder makeWithModule(final Consumer<AppIrBuilder> appIrBuilderConsumer) {
        return make(builder -> builder.withMainModule(appIrBuilderConsumer));
    }

    public static EventFlowApplicationBuilder make(
            final Consumer<EventFlowApplicationBuilder> eventFlowApplicationConsumer) {
        final EventFlowApplicationBuilder builder = new EventFlowApplicationBuilder();
        eventFlowApplicationConsumer.accept(builder);
        return builder;
    }

    public static void runServer(final Consumer<EventFlowApplicationBuilder> eventFlowApplicationConsumer,
                                 final Consumer<SimpleServer> uponStartup) {
        // The builder is fully configured before the server is started with it; uponStartup is
        // passed through unchanged.
        final EventFlowApplicationBuilder builder = make(eventFlowApplicationConsumer);
        SimpleServer.startServerWithModule(builder, uponStartup);
    }

    public static void runServer(final Consumer<EventFlowApplicationBuilder> eventFlowApplicationConsumer) {
        // A no-op startup callback is used when the caller has nothing to run.
        runServer(eventFlowApplicationConsumer, simpleServer -> { });
    }

    public static void runModuleOnServer(final Consumer<AppIrBuilder> moduleBuilder,
                                         final Consumer<SimpleServer> uponStartup) {
        runServer(builder -> builder.withMainModule(moduleBuilder), uponStartup);
    }

    public static void runModuleOnServer(final Consumer<AppIrBuilder> moduleBuilder) {
        runModuleOnServer(moduleBuilder, server -> { });
    }

    /**
     * A new resolver is built on each call, so modules added after an earlier call still appear in
     * the next one.
     */
    public ModuleResolver getModuleResolver() {
        final InMemoryModuleResolver resolver = new InMemoryModuleResolver();
        allModulesOrInterfaces.forEach(resolver::addModule);
        return resolver;
    }

    public String getMainModuleName() {
        return appBuilder.getFullyQualifiedName();
    }

    /**
     * The builder itself is registered, not the returned AppIr, and it is registered before the
     * consumer runs, so the resolver sees the builder's state at the time getModuleResolver is
     * called.
     */
    private AppIr addNamedModuleOrInterface(final String name, final TypeMetaDataIr.Type type,
                                            final Consumer<AppIrBuilder> appIrBuilderConsumer) {
        final AppIrBuilder builder = new AppIrBuilder();
        allModulesOrInterfaces.add(builder);
        builder.typeMetaData(name, type);
        appIrBuilderConsumer.accept(builder);
        return builder.build();
    }

    public AppIr addNamedModule(final String name, final Consumer<AppIrBuilder> appIrBuilderConsumer) {
        return addNamedModuleOrInterface(name, TypeMetaDataIr.Type.MODULE, appIrBuilderConsumer);
    }

    public AppIr addInterface(final String name, final Consumer<AppIrBuilder> appIrBuilderConsumer) {
        return addNamedModuleOrInterface(name, TypeMetaDataIr.Type.INTERFACE, appIrBuilderConsumer);
    }

    /**
     * The interface must have exactly one input stream and one output stream, checked only when
     * assertions are enabled; the new module routes that input through a Map box built with
     * withAll().fromInput() to that output.
     */
    public AppIr addSimpleImplementation(final String name, final AppIr iface) {
        assert iface.inputStreams().size() == 1 : "Bad input stream size: " + iface.inputStreams().size();
        assert iface.outputStreams().size() == 1 : "Bad output stream size: " + iface.outputStreams().size();
        return addNamedModule(name, appIrBuilder -> {
            final AppIr appIr = appIrBuilder
                    .addImplements(iface);
            // The streams from addImplements are cast to BoxIr for chaining, so they must be
            // boxes.
            appIrBuilder.chain(
                    (BoxIr) appIr.inputStreams().get(0),
                    appIrBuilder.addMap("Map", tlb -> tlb.withAll().fromInput()),
                    (BoxIr) appIr.outputStreams().get(0)
            );
        });
    }

    /**
     * Consumers mutate the one shared main builder, so repeated calls accumulate changes on the
     * same module.
     */
    public EventFlowApplicationBuilder withMainModule(final Consumer<AppIrBuilder> builderConsumer) {
        builderConsumer.accept(appBuilder);
        return this;
    }

    private EventFlowApplication createModule() throws StreamBaseException {
        // The main module AppIr and the resolver are both rebuilt on each call, so they reflect
        // every module added so far.
        return new EventFlowApplication(appBuilder.build(), appBuilder.getFullyQualifiedName(),
                new AppParseContext(getModuleResolver(), typecheckEnv), moduleParseContext,
                false, progressMonitor);
    }

    private ModuleGenResultHolder generateModule() throws StreamBaseException {
        final EventFlowApplication module = createModule();
        // Audit errors are checked before ordinary errors, and either one aborts before any code
        // is generated.
        if (!module.getAuditErrors().isEmpty()) {
            throw new StreamBaseException("Module creation had audit errors: " + module.getAuditErrors());
        }
        if (!module.getErrors().isEmpty()) {
            // Stack traces are printed first because the thrown exception carries only the errors'
            // string form.
            module.getErrors().errors().forEach(e -> e.printStackTrace());
            throw new StreamBaseException("Module creation had errors: " + module.getErrors());
        }
        // For example, a main module named a.B produces the type test.module.a.B.
        final Type type = Type.forName("test.module." + appBuilder.getFullyQualifiedName());
        return new ModuleGenResultHolder(module,
                AppGenerator.generateForTest(module, type));
    }

    public ModuleGenResultHolder compileModule() throws StreamBaseException {
        // Generation and compilation run on a separate thread, and the caller blocks until the
        // result is ready.
        return ThreadUtil.blockingRunInThread(() -> {
            final ModuleGenResultHolder moduleGenResultHolder = generateModule();
            // The holder is returned only after compile() completes without throwing.
            moduleGenResultHolder.getModuleGenResults().compile();
            return moduleGenResultHolder;
        });
    }

    public EventFlowApplication build() {
        try {
            return compileModule().getModule();
        } catch (StreamBaseException e) {
            // The checked failure is rethrown as an AssertionError so callers of build() need no
            // throws clause.
            throw new AssertionError("Failed to build module", e);
        }
    }
}
