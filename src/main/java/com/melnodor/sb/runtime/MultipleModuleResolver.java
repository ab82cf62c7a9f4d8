/*
 * Resolves modules by asking a chain of other resolvers in the order they were added and returning
 * the first result. The resolvers sit in an insertion-ordered map keyed by name, so the
 * constructor's first resolver, stored as "default", is tried before any appended one. When a
 * lookup succeeds, the location the winning resolver reports is stored, so
 * locatePreviouslyFoundModule can answer later, including when one instance is nested inside
 * another. Search paths and found-module names are gathered from every resolver in the chain.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.StreamBaseListException;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A module resolver that tries a series of other resolvers.
 */
public class MultipleModuleResolver implements ModuleResolver 
{
    /**
     * Insertion order is lookup order; the keys only stop a second resolver from being appended
     * under a name already used.
     */
    private final LinkedHashMap<String, ModuleResolver> resolvers = new LinkedHashMap<String, ModuleResolver>();
    /**
     * Written only by findModule(String, LocatedItem) on success; findModuleFile records nothing
     * here.
     */
    private final Map<String, URI> moduleLocations = new HashMap<String, URI>();

    public MultipleModuleResolver(ModuleResolver firstResolver)
    {
        // A null first resolver leaves the chain empty, so lookups throw ModuleNotFoundException
        // until a resolver is appended.
        if (firstResolver != null) {
            resolvers.put("default", firstResolver);
        }
    }

    public MultipleModuleResolver(ModuleResolver first, ModuleResolver... others)
    {
        this(first);
        // Extra resolvers are named "1", "2", and so on; a null one is refused by append but still
        // uses up its number.
        int i = 0;
        for (ModuleResolver mr : others) {
            append(Integer.toString(++i), mr);
        }
    }

    public RunnableText findModule(String name, LocatedItem loc) throws ModuleNotFoundException, StreamBaseException
    {
        List<StreamBaseException> exceptions = null;
        boolean sbexception = false;
        // If any resolver fails with an error other than not-found, all collected exceptions are
        // thrown together; if every resolver only reports not-found, a plain
        // ModuleNotFoundException at loc is thrown. Example: A reports not-found and B fails
        // otherwise, so a StreamBaseListException holding both is thrown.
        for (ModuleResolver r : resolvers.values()) {
            try {
                RunnableText mod = r.findModule(name);
                // The location is asked for only after findModule succeeded; a resolver of neither
                // type leaves any earlier entry for this name unchanged.
                if (r instanceof ModuleLocator) {
                    moduleLocations.put(name, ((ModuleLocator)r).locateModule(name));
                } else if (r instanceof MultipleModuleResolver) {
                    moduleLocations.put(name, ((MultipleModuleResolver)r).locatePreviouslyFoundModule(name));
                }
                return mod;
            } catch (ModuleNotFoundException e) {
                exceptions = addException(exceptions, e);
            } catch (StreamBaseException e) {
                sbexception = true;
                exceptions = addException(exceptions, e);
            }
        }
        if (sbexception) {
            throw new StreamBaseListException(Msg.format("Unable to resolve module {0}", name), 
                                              exceptions);
        }
        Msg.debug2("Resolvers: {0}", resolvers);
        throw new ModuleNotFoundException(name, loc);
    } 

    private static List<StreamBaseException> addException(List<StreamBaseException> exceptions, StreamBaseException e)
    {
        // The list is created lazily, so a lookup that succeeds at the first resolver allocates
        // nothing.
        if (exceptions == null) {
            exceptions = new ArrayList<StreamBaseException>();
        }
        exceptions.add(e);
        return exceptions;
    }

    /**
     * Returns false and changes nothing when the resolver is null or the name is taken, so the
     * first resolver registered under a name stays.
     */
    public boolean append(String name, ModuleResolver lastResolver)
    {
        if (lastResolver != null) {
            if (!resolvers.containsKey(name)) {
                resolvers.put(name, lastResolver);
                return true;
            }
            return false;
        }
        return false;
    }

    public RunnableText findModule(String name) throws ModuleNotFoundException, StreamBaseException
    {
        return findModule(name, Location.NOWHERE);
    }

    public String toString()
    {
        return "MultipleModuleResolver: " + this.resolvers;
    }

    /**
     * Union of all resolvers' sets, so a module known to several resolvers appears once.
     */
    public Set<String> modulesFound()
    {
        Set<String> ret = new HashSet<String>();
        for (ModuleResolver res : resolvers.values()) {
            ret.addAll(res.modulesFound());
        }
        return ret;
    }

    public URI locatePreviouslyFoundModule(String name)
    {
        return moduleLocations.get(name);
    }

    /**
     * Unlike findModule, every failure, including errors that are not not-found, is folded into
     * one ModuleNotFoundException that carries all causes.
     */
    public File findModuleFile(String name) throws ModuleNotFoundException, StreamBaseException 
    {
        List<StreamBaseException> exceptions = new ArrayList<StreamBaseException>();
        for (ModuleResolver r : resolvers.values()) {
            try {
                File mod = r.findModuleFile(name);
                return mod;
            } catch (ModuleNotFoundException e) {
                if (exceptions == null) {
                    exceptions = new ArrayList<StreamBaseException>();
                }
                exceptions.add(e);
            } catch (StreamBaseException e) {
                exceptions = addException(exceptions, e);
            }
        }
        throw new ModuleNotFoundException(name, exceptions);
    }

    public List<File> getModuleSearchPath() 
    {
        // Paths are concatenated in lookup order; duplicates are kept.
        List<File> ret = new ArrayList<File>();
        for (ModuleResolver r : resolvers.values()) {
            ret.addAll(r.getModuleSearchPath());
        }
        return ret;
    }
}
