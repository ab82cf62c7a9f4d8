package com.melnodor.sb.runtime;

import com.melnodor.sb.StreamBaseException;

import java.io.File;
import java.util.List;
import java.util.Set;

/**
 * Finds the text of a module (an application file) by its name, e.g. "com.example.Mod" or
 * "Mod.sbapp".
 */
public interface ModuleResolver {
    /**
     * @return the module's text
     * @throws ModuleNotFoundException when no module of that name exists
     */
    RunnableText findModule(String name) throws ModuleNotFoundException, StreamBaseException;

    /**
     * @return the file holding the module
     * @throws ModuleNotFoundException when the module does not exist or is not a file
     */
    File findModuleFile(String name) throws ModuleNotFoundException, StreamBaseException;

    /** @return the names of the modules found so far */
    Set<String> modulesFound();

    /** @return the directories searched, possibly empty */
    List<File> getModuleSearchPath();
}
