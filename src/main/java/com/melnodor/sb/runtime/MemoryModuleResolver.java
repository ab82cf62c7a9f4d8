/*
 * Serves module text from an in-memory map that add or the one-module constructor fills.
 * findModule looks a name up, retries without a leading slash, records each name it served and
 * wraps the text in a RunnableText. File lookups always fail and the search path is always empty,
 * because nothing lives on disk. findModule and modulesFound synchronize on the resolver; add does
 * not.
 */
package com.melnodor.sb.runtime;

import java.io.File;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Resolves modules whose text is held in memory (e.g. generated modules).
 */
public class MemoryModuleResolver implements ModuleResolver {
    /**
     * Keeps insertion order, so the not-found message and toString list the modules in the order
     * they were added.
     */
    private final Map<String, CharSequence> modules = new LinkedHashMap<String, CharSequence>();
    /**
     * Holds the names findModule served, in their slash-stripped form when the retry was used.
     */
    private final Set<String> found = new HashSet<String>();

    public MemoryModuleResolver() {
    }

    /** A resolver knowing the single module name, whose text is text.toString(). */
    public MemoryModuleResolver(String name, Object text) {
        add(name, text.toString());
    }

    public void add(String name, CharSequence text) {
        modules.put(name, text);
    }

    public synchronized RunnableText findModule(String name) throws ModuleNotFoundException {
        CharSequence text = modules.get(name);
        // For example, a lookup of "/Mod.sbapp" with only "Mod.sbapp" held retries with the
        // stripped name. Because name is reassigned, both the exception and the found set then
        // carry the form without the slash.
        if (text == null && name.startsWith("/")) {
            // a file name (legacy module name) comes with a leading slash
            text = modules.get(name = name.substring(1));
        }
        if (text == null) {
            throw new ModuleNotFoundException(name, "in-memory modules " + modules.keySet());
        }
        found.add(name);
        return new RunnableText(text.toString(), name);
    }

    /** In-memory modules have no file. */
    public File findModuleFile(String name) throws ModuleNotFoundException {
        throw new ModuleNotFoundException(name, "in-memory modules have no file");
    }

    public synchronized Set<String> modulesFound() {
        // Returns a copy, so the caller never sees names found later and cannot change the
        // recorded set.
        return new HashSet<String>(found);
    }

    public List<File> getModuleSearchPath() {
        return Collections.emptyList();
    }

    @Override
    public String toString() {
        return "MemoryModuleResolver: " + modules.keySet();
    }
}
