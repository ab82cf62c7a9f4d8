/*
 * Serves modules held in memory as AppIrBuilders, keyed by fully qualified name, to code that
 * resolves modules through ModuleResolver. findModule turns the builder's current app into XML
 * text on every call and records the name, so modulesFound lists only what was actually asked for.
 * Lookups for files always fail, and the search path is empty.
 */
package com.melnodor.sb.ir.builder;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.ir.AppIr;
import com.melnodor.sb.ir.visitor.XmlVisitorIr;
import com.melnodor.sb.runtime.ModuleNotFoundException;
import com.melnodor.sb.runtime.ModuleResolver;
import com.melnodor.sb.runtime.RunnableText;

import java.io.File;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Resolves modules built in memory (by AppIrBuilder) by their fully qualified name; each is handed
 * out as EventFlow XML text. There are no module files.
 */
public class InMemoryModuleResolver implements ModuleResolver
{
    /**
     * Insertion-ordered; a second builder with the same name replaces the first, and a builder
     * with no name is stored under a null key.
     */
    private final Map<String, AppIrBuilder> modules = new LinkedHashMap<String, AppIrBuilder>();
    /**
     * Names resolved so far, in the order they were first resolved; a name resolved again is kept
     * once.
     */
    private final Set<String> found = new LinkedHashSet<String>();

    /**
     * Adds a module under its fully qualified name. The app is read when the module is resolved,
     * so later changes to the builder are seen.
     */
    public void addModule(AppIrBuilder builder)
    {
        modules.put(builder.getFullyQualifiedName(), builder);
    }

    @Override
    public RunnableText findModule(String name) throws ModuleNotFoundException, StreamBaseException
    {
        AppIrBuilder builder = modules.get(name);
        if (builder == null)
            throw new ModuleNotFoundException(name, "(in memory)");
        found.add(name);
        AppIr app = builder.build();
        // The path is the name with dots turned into slashes: com.x.Main gives com/x/Main.sbapp.
        return new RunnableText(XmlVisitorIr.toXml(app), name.replace('.', '/') + ".sbapp");
    }

    @Override
    public File findModuleFile(String name) throws ModuleNotFoundException, StreamBaseException
    {
        throw new ModuleNotFoundException(name, "(in memory, no files)");
    }

    @Override
    public Set<String> modulesFound()
    {
        // A read-only view that shows later resolutions but cannot be changed by callers.
        return Collections.unmodifiableSet(found);
    }

    @Override
    public List<File> getModuleSearchPath()
    {
        return Collections.emptyList();
    }
}
