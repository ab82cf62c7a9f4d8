/*
 * Builds two ordered, duplicate-free lists of absolute directories: one for operator resources,
 * handed to the base resolver, and one for modules, kept here. The lists come from the caller's
 * lists and the conf's global section. Module names are then resolved against the module list.
 * findModuleFile does all the lookup work; findModule and locateModule only wrap the file it
 * returns. Each successful lookup records a name in a set that modulesFound copies out, and both
 * run under the instance lock so they see that set consistently.
 */
package com.melnodor.sb.sbd;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.runtime.App;
import com.melnodor.sb.runtime.FileOperatorResourceResolver;
import com.melnodor.sb.runtime.ModuleAndOperatorResourceResolver;
import com.melnodor.sb.runtime.ModuleLocator;
import com.melnodor.sb.runtime.ModuleNotFoundException;
import com.melnodor.sb.runtime.RunnableText;
import com.melnodor.sb.runtime.SBARGenerator;
import com.melnodor.sb.util.Xml;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Element;

/**
 * Finds modules (.sbapp, .ssql, .sbar) and operator resources in the directories a conf names
 * (global/module-search and global/operator-resource-search, attribute directory), after the
 * directories given by the caller (an admin command's -m and -r options). Without any, the
 * working directory is searched.
 */
public class ConfFileResolver extends FileOperatorResourceResolver implements ModuleLocator, ModuleAndOperatorResourceResolver {
    /**
     * Absolute module directories in search order, never empty and not changed after construction.
     */
    private final List<File> moduleDirectories;
    /**
     * Names of modules resolved so far; touched only inside synchronized methods.
     */
    private final Set<String> found = new HashSet<String>();

    public ConfFileResolver(ConfFile conf) throws StreamBaseException {
        this(conf, null, null);
    }

    /**
     * @param moduleDirectories extra module directories, searched first; may be null
     * @param resourceDirectories extra resource directories, searched first; may be null
     */
    public ConfFileResolver(ConfFile conf, List<String> moduleDirectories, List<String> resourceDirectories) throws StreamBaseException {
        // Resource order is the caller's resource directories, then the conf's
        // operator-resource-search entries, then the caller's module directories. A module
        // directory given by the caller therefore also serves resources; for example, -r r1, -m m1
        // and a conf entry c1 give [r1, c1, m1].
        super(searchPath(conf, "operator-resource-search", resourceDirectories, moduleDirectories));
        // Module search has no trailing list: only the caller's module directories, then the
        // conf's module-search entries.
        this.moduleDirectories = searchPath(conf, "module-search", moduleDirectories, null);
    }

    /**
     * Null lists, a null conf, a conf without a tag, or no global section each add nothing; the
     * working-directory fallback applies only when all of them are empty.
     */
    private static List<File> searchPath(ConfFile conf, String tag, List<String> first, List<String> also) throws StreamBaseException {
        List<File> dirs = new ArrayList<File>();
        add(dirs, first);
        if (conf != null && conf.getTag() != null) {
            ConfTag global = conf.getModuleTag(Xml.NOT_REQUIRED, "global");
            if (global != null) {
                // Every child of global with the given tag adds one directory, in document order,
                // after the caller's first list.
                for (Element e : Xml.elementsIter(global.getTag(), tag)) {
                    add(dirs, Collections.singletonList(Xml.attribute(e, "directory", Xml.REQUIRED)));
                }
            }
        }
        add(dirs, also);
        if (dirs.isEmpty()) {
            // If user.dir is unset, "." is used, so a search always has at least one directory.
            dirs.add(new File(System.getProperty("user.dir", ".")));
        }
        return dirs;
    }

    private static void add(List<File> dirs, List<String> names) {
        if (names != null) {
            for (String n : names) {
                // Names are made absolute against the working directory at construction.
                // Duplicates are found with File.equals on those paths, which compares path
                // strings, and the first position is kept.
                File f = new File(n).getAbsoluteFile();
                if (!dirs.contains(f)) {
                    dirs.add(f);
                }
            }
        }
    }

    /** @return the module search directories, in search order */
    public List<File> getSearchDirectories() {
        return Collections.unmodifiableList(moduleDirectories);
    }

    @Override
    public List<File> getModuleSearchPath() {
        return getSearchDirectories();
    }

    /**
     * A name is tried as given when it has an application suffix or .sbar, then as a dotted module name
     * ("a.b" is a/b.sbapp, a/b.ssql, ...).
     */
    @Override
    public synchronized File findModuleFile(String name) throws ModuleNotFoundException {
        // Candidates are tried in order: the name as given (when it ends in .sbar or an
        // application suffix), then one dotted form per suffix. For example, "a.b" with suffix
        // ".sbapp" yields "a/b.sbapp".
        List<String> candidates = new ArrayList<String>();
        if (name.endsWith(SBARGenerator.SBAR_EXTENSION)) {
            candidates.add(name);
        }
        for (String ext : App.STANDARD_APP_SUFFIXES) {
            if (name.endsWith(ext)) {
                candidates.add(name);
            }
        }
        for (String ext : App.STANDARD_APP_SUFFIXES) {
            candidates.add(name.replace('.', '/') + ext);
        }
        for (String c : candidates) {
            // An absolute candidate that is a file is returned at once. A relative one is looked
            // up in each module directory in order, so an earlier candidate beats an earlier
            // directory.
            File abs = new File(c);
            if (abs.isAbsolute() && abs.isFile()) {
                found.add(name);
                return abs;
            }
            for (File dir : moduleDirectories) {
                File f = new File(dir, c);
                if (f.isFile()) {
                    found.add(c);
                    return f;
                }
            }
        }
        // Reached only when no candidate is a file in any directory; the message carries the
        // searched directory list.
        throw new ModuleNotFoundException(name, moduleDirectories.toString());
    }

    @Override
    public RunnableText findModule(String name) throws ModuleNotFoundException, StreamBaseException {
        File f = findModuleFile(name);
        return new RunnableText(f, name);
    }

    @Override
    public URI locateModule(String name) throws ModuleNotFoundException {
        return findModuleFile(name).toURI();
    }

    @Override
    public synchronized Set<String> modulesFound() {
        // A copy, so callers can iterate it while other threads keep resolving modules.
        return new HashSet<String>(found);
    }

    @Override
    public String toString() {
        return "ConfFileResolver modules " + moduleDirectories + " resources " + getOperatorResourceSearchPath();
    }
}
