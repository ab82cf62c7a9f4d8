/*
 * The full constructor turns every null argument into an empty Params, an empty map or NORMAL
 * mode, so only the containing app can be null afterwards; the shorter constructors chain into it.
 * Captured schema bindings are shared. A context whose containing app has a parse context reuses
 * that context's CapturedSchemas, so all nested modules under one top module feed one collection.
 * Name lookups in the override and port maps compare only the text of each located key and ignore
 * its location. getContextForInterface derives the context for parsing an implemented or imported
 * interface.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.Schema;
import com.melnodor.sb.internal.CapturedSchemas;
import com.melnodor.sb.ir.ConstantIr;
import com.melnodor.sb.util.LocatedString;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What a module is parsed with: the module's role (flags: main, parallel region, system), the
 * container- and module-scope parameter values, and for a referenced module the overrides its
 * reference supplies (schemas of the outer streams bound to its input streams, the outer tables
 * bound to its input tables, constant overrides and the input port map).
 */
public class ModuleParseContext {
    /** Flag: the module runs in its own parallel region. */
    public static final int PARALLEL = Flags.PARALLEL;
    /** Flag: the module is the top module of a container. */
    public static final int MAIN = Flags.MAIN;
    /** Flag: the module is the system container's module. */
    public static final int SYSTEM = Flags.SYSTEM;

    /** How a module is being parsed. */
    public enum InterfaceMode {
        /** A plain module reference or container module. */
        NORMAL,
        /** As an interface that another module implements. */
        FOR_IMPLEMENTS,
        /** As the interface of an extension point, whose instances are bound at runtime. */
        FOR_EXTENSION_POINT
    }

    /**
     * May be null, as the shorter constructors pass it. getOuterMappedStream then returns null,
     * and captured bindings start fresh.
     */
    private final App containingApp;
    private final Params containerScopeParams;
    private final Params moduleScopeParams;
    private final Map<LocatedString, Schema> schemaOverrides;
    private final Map<LocatedString, Relation> tableOverrides;
    private final Map<String, ConstantIr> constantOverrides;
    private final InterfaceMode interfaceMode;
    /**
     * A bit set of PARALLEL, MAIN and SYSTEM; 0 means none of them.
     */
    private final int flags;
    private final Map<LocatedString, LocatedString> portMap;
    /**
     * Not owned by this context when an outer context exists; it is the outer context's object, so
     * additions are seen by the whole chain.
     */
    private final CapturedSchemas capturedSchemaBindings;

    public ModuleParseContext(App containingApp, Params containerScopeParams, Params moduleScopeParams,
                              Map<LocatedString, Schema> schemaOverrides, Map<LocatedString, Relation> tableOverrides,
                              Map<String, ConstantIr> constantOverrides, InterfaceMode interfaceMode, int flags,
                              Map<LocatedString, LocatedString> portMap) {
        this.containingApp = containingApp;
        // Null Params become new Params objects, while null maps below become
        // Collections.emptyMap, which is immutable. Code that puts into an override map must not
        // rely on having one when null was passed.
        this.containerScopeParams = containerScopeParams != null ? containerScopeParams : new Params();
        this.moduleScopeParams = moduleScopeParams != null ? moduleScopeParams : new Params();
        this.schemaOverrides = schemaOverrides != null ? schemaOverrides : Collections.<LocatedString, Schema>emptyMap();
        this.tableOverrides = tableOverrides != null ? tableOverrides : Collections.<LocatedString, Relation>emptyMap();
        this.constantOverrides = constantOverrides != null ? constantOverrides : Collections.<String, ConstantIr>emptyMap();
        this.interfaceMode = interfaceMode != null ? interfaceMode : InterfaceMode.NORMAL;
        this.flags = flags;
        this.portMap = portMap != null ? portMap : Collections.<LocatedString, LocatedString>emptyMap();
        // Looks one level up only. Because the outer context got its bindings the same way, every
        // nested context ends up with the topmost context's CapturedSchemas.
        ModuleParseContext outer = containingApp == null ? null : containingApp.getModuleParseContext();
        this.capturedSchemaBindings = outer != null ? outer.getCapturedSchemaBindings() : new CapturedSchemas();
    }

    public ModuleParseContext(App containingApp, Params containerScopeParams, Params moduleScopeParams,
                              Map<LocatedString, Schema> schemaOverrides, Map<LocatedString, Relation> tableOverrides,
                              Map<String, ConstantIr> constantOverrides, InterfaceMode interfaceMode, int flags) {
        this(containingApp, containerScopeParams, moduleScopeParams, schemaOverrides, tableOverrides,
             constantOverrides, interfaceMode, flags, null);
    }

    /**
     * With no containing app, each context built this way starts its own CapturedSchemas.
     */
    public ModuleParseContext(Params containerScopeParams, Params moduleScopeParams, InterfaceMode interfaceMode, int flags) {
        this(null, containerScopeParams, moduleScopeParams, null, null, null, interfaceMode, flags, null);
    }

    public ModuleParseContext(Params containerScopeParams, Params moduleScopeParams, int flags) {
        this(containerScopeParams, moduleScopeParams, InterfaceMode.NORMAL, flags);
    }

    /**
     * For example, new ModuleParseContext(MAIN) gives a top module context with no parameter
     * values and no overrides.
     */
    public ModuleParseContext(int flags) {
        this(new Params(), new Params(), flags);
    }

    /**
     * @return the context to parse a module in as an interface that the containing module
     * implements or imports: the same parameter values, no overrides, not a parallel region. The
     * module-scope values join the container scope, so they substitute in the other module
     * without having to be declared there.
     */
    public ModuleParseContext getContextForInterface() {
        // Module-scope entries are put after the container-scope ones, so on a shared name the
        // module-scope value wins. With container X=1 and module X=2, the interface sees X=2 in
        // its container scope.
        Params values = new Params(containerScopeParams);
        values.getMapReference().putAll(moduleScopeParams.getMapReference());
        // Flags 0 means not main, not system and not parallel, so the interface context reports
        // isSubModule as true.
        return new ModuleParseContext(containingApp, values, new Params(), null, null, null,
            InterfaceMode.FOR_IMPLEMENTS, 0);
    }

    public App getContainingApplication() {
        return containingApp;
    }

    public Params getContainerScopeParameterValues() {
        return containerScopeParams;
    }

    public Params getModuleScopeParameterValues() {
        return moduleScopeParams;
    }

    public InterfaceMode getInterfaceMode() {
        return interfaceMode;
    }

    public int getFlags() {
        return flags;
    }

    public boolean isMainModule() {
        return (flags & MAIN) != 0;
    }

    /**
     * True for any context without MAIN, including flags 0 and contexts that have only SYSTEM set.
     */
    public boolean isSubModule() {
        return !isMainModule();
    }

    public boolean isSystemModule() {
        return (flags & SYSTEM) != 0;
    }

    public boolean isParallelModule() {
        return (flags & PARALLEL) != 0;
    }

    public Map<LocatedString, Schema> getSchemaOverrides() {
        return schemaOverrides;
    }

    public Map<LocatedString, Relation> getTableOverrides() {
        return tableOverrides;
    }

    public Map<String, ConstantIr> getConstantOverrides() {
        return constantOverrides;
    }

    public CapturedSchemas getCapturedSchemaBindings() {
        return capturedSchemaBindings;
    }

    /**
     * A linear scan that skips null keys and matches on getString, so keys with the same text at
     * different locations both match; the first in iteration order wins. A null name always yields
     * null.
     */
    private static <V> V lookup(Map<LocatedString, V> map, CharSequence name) {
        if (name == null) {
            return null;
        }
        String key = name.toString();
        for (Map.Entry<LocatedString, V> e : map.entrySet()) {
            if (e.getKey() != null && e.getKey().getString().equals(key)) {
                return e.getValue();
            }
        }
        return null;
    }

    /**
     * @return the schema of the outer stream bound to the input stream inputStreamName, or
     * originalSchema when the reference overrides nothing for it
     */
    public Schema getSchemaOverride(LocatedString inputStreamName, Schema originalSchema) {
        // A null name, a name with no entry, or an entry mapped to null all fall back to
        // originalSchema.
        Schema s = lookup(schemaOverrides, inputStreamName == null ? null : inputStreamName.getString());
        return s != null ? s : originalSchema;
    }

    /** @return the outer table bound to the input table name, or null */
    public Relation getTableOverride(LocatedString name) {
        return lookup(tableOverrides, name == null ? null : name.getString());
    }

    /** @return the stream of the containing application bound to the input stream innerName, or null */
    public Stream getOuterMappedStream(LocatedString innerName) {
        // Without a containing app there is no outer stream to resolve, so the answer is null.
        if (containingApp == null || innerName == null) {
            return null;
        }
        // portMap maps an inner input stream name to an outer stream name. That outer name is then
        // resolved as a stream of the containing app.
        LocatedString outer = lookup(portMap, innerName.getString());
        return outer == null ? null : containingApp.getStream(outer);
    }

    @Override
    public String toString() {
        return "ModuleParseContext[flags=" + Flags.toString(flags) + ", mode=" + interfaceMode + ", module params="
            + moduleScopeParams + ", container params=" + containerScopeParams + "]";
    }
}
