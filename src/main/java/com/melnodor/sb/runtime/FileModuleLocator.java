package com.melnodor.sb.runtime;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.util.Msg;

import java.io.File;
import java.net.URI;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

/**
 * Used by the {@link App} loader to find files that represent a module. The
 * locator is initialized with a set of top-level directories in which all
 * searches take place. Default behavior looks in those directories for files
 * whose names end in one of {@link App#STANDARD_APP_SUFFIXES}, and also for
 * {@code .lvconf} files.
 *
 * <p>
 * Classes which extend this class may override some or all of the methods to
 * customize behavior.
 *
 * @see App#STANDARD_APP_SUFFIXES
 */
public class FileModuleLocator implements ModuleLocator
{
    private final List<File>    searchDirectories;

    // Keep a list of all the modules found during this run
    private final Set<String>   foundModules = new HashSet<>();

    /**
     * Create a file module locator that searches a list of top-level
     * directories to find relativized URIs.
     *
     * @param searchDirectories
     *            A list of top-level directories
     * @throws StreamBaseException if any search directory is not a directory
     */
    public FileModuleLocator(File... searchDirectories) throws StreamBaseException
    {
        // Arrays.asList gives a fixed-size list backed by the varargs array.
        this(Arrays.asList(searchDirectories));
    }

    /**
     * Create a file module locator that searches a list of top-level
     * directories to find relativized URIs.
     *
     * @param searchDirectories
     *            A list of top-level directories
     * @throws StreamBaseException if any search directory is not a directory
     */
    public FileModuleLocator(List<File> searchDirectories) throws StreamBaseException
    {
        // The list is kept as passed, without a copy. getSearchDirectories and getModuleSearchPath
        // return this same instance. An empty list is accepted, and then only absolute paths
        // resolve.
        this.searchDirectories = searchDirectories;
        for(File f : searchDirectories)
        {
            if(!f.isDirectory()) throw new StreamBaseException(Msg.format("Module search directory {0} does not exist", f.getAbsolutePath()));
            Msg.debug2("adding search directory: {0}", f.getAbsolutePath());
        }
    }

    /**
     * Construct a FileModuleLocator from a list of strings that represent search path directories.
     * @param searchDirectories
     * @return a new FileModuleLocator
     * @throws StreamBaseException if any of the strings don't represent a directory
     */
    public static FileModuleLocator fromStringList(List<String> searchDirectories) throws StreamBaseException
    {
        final List<File> fileList = new ArrayList<>(searchDirectories.size());
        for(String s : searchDirectories)
            fileList.add(new File(s));
        return new FileModuleLocator(fileList);
    }

    @Override
    public RunnableText findModule(String name) throws StreamBaseException
    {
        final File moduleFile = findModuleFile(name);
        return new RunnableText(moduleFile, name);
    }

    /**
     * Lookup order, first hit wins: the name as given when it ends in a standard suffix, then the
     * name as a dotted package path with each suffix appended, then an existing absolute path,
     * then a .lvconf name. Returns null when nothing matches.
     */
    protected File findFile(String name, List<File> search, Set<String> recordFoundNameHere)
    {
        for(String ext : App.STANDARD_APP_SUFFIXES)
        {
            if(name.endsWith(ext))
            {
                final File retVal = findFileImpl(name, search, recordFoundNameHere);
                if(retVal != null)
                    return retVal;
            }
        }

        // The name was not a standard SB file suffix. Try converting from a
        // a package name.
        final String pathname = name.replace('.', '/');
        // For example, "a.b.Flow" is tried as "a/b/Flow" plus each suffix in turn. A suffixed name
        // that missed above is tried here as well, with its extension dot also turned into a
        // slash.
        for(String ext : App.STANDARD_APP_SUFFIXES)
        {
            final File retVal = findFileImpl(pathname + ext, search, recordFoundNameHere);
            if(retVal != null)
                return retVal;
        }

        // An absolute path to an existing file is used as is.
        File retVal = new File(name);
        if(retVal.isAbsolute() && retVal.exists())
        {
            // The absolute name is recorded as given, whereas findFileImpl records relative names.
            recordFoundNameHere.add(name);
            return retVal;
        }

        // Also find .lvconf configuration files in the search directories.
        if(name.endsWith(".lvconf"))
        {
            retVal = findFileImpl(name, search, recordFoundNameHere);
            if(retVal != null)
                return retVal;
        }

        return null;
    }

    private File findFileImpl(String name, List<File> search, Set<String> recordFoundNameHere)
    {
        File file;
        // Directories are tried in list order, so a file in an earlier directory shadows one with
        // the same relative name in a later directory.
        for(File dir : search)
        {
            final IPath fullpath = new Path(dir.getAbsolutePath()).append(name);
            file = new File(fullpath.toString());
            // exists() is also true for a directory of that name.
            if(file.exists())
            {
                // The relative name is recorded, not the resolved path.
                recordFoundNameHere.add(name);
                return file;
            }
        }
        return null;
    }

    /**
     * Find a module as a file.
     *
     * @param name
     *            The name of the module to find.
     * @return the found module
     * @throws ModuleNotFoundException
     *             when the module cannot be found
     */
    @Override
    public File findModuleFile(String name) throws ModuleNotFoundException
    {
        final File ret = findFile(name, searchDirectories, foundModules);
        if(ret != null)
            return ret;
        // The exception names every search directory.
        throw new ModuleNotFoundException(name, searchDirectories.toString());
    }

    /**
     * The top-level directories to search for modules.
     *
     * @return the top-level directories to search for modules.
     */
    public List<File> getSearchDirectories()
    {
        return searchDirectories;
    }

    @Override
    public URI locateModule(String name) throws ModuleNotFoundException
    {
        final File file = findModuleFile(name);
        if(file != null)
            return file.toURI();
        throw new ModuleNotFoundException(name, searchDirectories.toString());
    }

    /**
     * A pretty string.
     */
    @Override
    public String toString()
    {
        return MessageFormat.format("FileModuleLocator: {0}", searchDirectories);
    }

    /**
     * Get the set of filenames found by queries
     * @return the set of Strings, each a relative filename.
     */
    @Override
    public Set<String> modulesFound()
    {
        // This is the live set. It grows with every successful lookup on this locator and is never
        // cleared here.
        return foundModules;
    }

    @Override
    public List<File> getModuleSearchPath() {
        return searchDirectories;
    }
}
