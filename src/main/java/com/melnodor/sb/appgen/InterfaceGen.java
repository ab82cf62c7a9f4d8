/*
 * Holds the generated main and parallel interface declarations of one interface file, together
 * with its own input streams and the generators of the interfaces it extends. Lookups by name
 * cover only this interface's own streams; inherited streams are reached by walking
 * getSuperInterfaces.
 */
package com.melnodor.sb.appgen;

import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.structure.TopClassDecl;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The Java interfaces generated for one EventFlow interface file: the main interface (one abstract
 * method per input stream) and the parallel interface, each extending those of the interfaces it
 * extends.
 */
public class InterfaceGen {
    private final String fileName;
    private final TopClassDecl mainInterface;
    private final TopClassDecl parallelInterface;
    private final Map<String, InterfaceStreamGen> streams;
    private final List<InterfaceGen> superInterfaces;

    public InterfaceGen(String fileName, TopClassDecl mainInterface, TopClassDecl parallelInterface,
            Map<String, InterfaceStreamGen> streams, List<InterfaceGen> superInterfaces) {
        this.fileName = fileName;
        this.mainInterface = mainInterface;
        this.parallelInterface = parallelInterface;
        // The map and list are stored as given, without copying. The getters return unmodifiable
        // views, so later changes made by the caller still show through them.
        this.streams = streams;
        this.superInterfaces = superInterfaces;
    }

    public String getFileName() {
        return fileName;
    }

    public TopClassDecl getMainInterface() {
        return mainInterface;
    }

    public TopClassDecl getParallelInterface() {
        return parallelInterface;
    }

    public Type getMainInterfaceType() {
        // The types come from the declarations, so both interface declarations must be non-null.
        return mainInterface.getType();
    }

    public Type getParallelInterfaceType() {
        return parallelInterface.getType();
    }

    /** The input stream of that name declared by this interface itself, or null. */
    public InterfaceStreamGen getStream(String name) {
        return streams.get(name);
    }

    public Map<String, InterfaceStreamGen> getStreams() {
        return Collections.unmodifiableMap(streams);
    }

    public List<InterfaceGen> getSuperInterfaces() {
        return Collections.unmodifiableList(superInterfaces);
    }
}
