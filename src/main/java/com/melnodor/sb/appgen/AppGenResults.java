/*
 * Collects what application generation produces as one compilation unit: class declarations and
 * auxiliary content through the inherited add methods, plus the main class and the interfaces of
 * each interface file. Setting the main class also records its type name in the manifest.
 * Registering an interface set adds both its main and its parallel interface classes. compile()
 * compiles everything with BinDirManager's class loader, and addToCompilationUnit copies the
 * classes and content into another unit.
 */
package com.melnodor.sb.appgen;

import com.melnodor.sb.classloader.AuxData;
import com.melnodor.sb.codegen.CGCompilationResults;
import com.melnodor.sb.codegen.CompilationException;
import com.melnodor.sb.codegen.CompilationUnit;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.structure.MainClassDecl;
import com.melnodor.sb.codegen.cg.structure.TopClassDecl;
import com.melnodor.sb.runtime.CompilationInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * What generating an application (or any set of generated classes) produces: the classes and the
 * content to pack with them, the main class, and the interfaces generated on the way. Compiling it
 * compiles everything together.
 */
public class AppGenResults extends CompilationUnit implements CompilationUnit.Compilable {
    private MainClassDecl mainClass;
    /**
     * Keyed by InterfaceGen.getFileName(); a later registration for the same file replaces the
     * earlier map entry.
     */
    private final Map<String, InterfaceGen> interfaces = new HashMap<>();

    public void setMainClass(MainClassDecl mainClass) {
        this.mainClass = mainClass;
        // Records the main class's type name in the manifest under
        // MANIFEST_STREAM_BASE_MAIN_CLASS.
        addManifestEntry(CompilationInfo.MANIFEST_STREAM_BASE_MAIN_CLASS, CompilationInfo.MANIFEST_STREAM_BASE_MAIN_CLASS,
                mainClass.getType().getName());
    }

    public MainClassDecl getMainClass() {
        return mainClass;
    }

    /** Adds classes (with what they bring along) or other compilables. */
    public void addCompilableArtifact(Compilable compilable) {
        add(compilable);
    }

    /** Adds content to pack with the classes. */
    public void addCompilableArtifact(AuxData aux) {
        addAuxContent(aux);
    }

    /** Whether a class of that type was added. */
    public boolean hasType(Type type) {
        // A linear scan that compares types with equals, so its cost grows with the number of
        // classes added.
        for (TopClassDecl decl : getTopClassDecls()) {
            if (decl.getType().equals(type)) {
                return true;
            }
        }
        return false;
    }

    /** Whether nothing at all was added. */
    public boolean isEmpty() {
        // Only classes and auxiliary content count, so setting a main class alone leaves the
        // results empty.
        return getTopClassDecls().isEmpty() && getAuxContent().isEmpty();
    }

    /** The interfaces generated for an interface file, or null. */
    public InterfaceGen getInterface(String fileName) {
        return interfaces.get(fileName);
    }

    /** Records the interfaces of an interface file and adds their classes. */
    public void registerInterface(InterfaceGen inter) {
        interfaces.put(inter.getFileName(), inter);
        add(inter.getMainInterface());
        add(inter.getParallelInterface());
    }

    /**
     * Adds the classes and the content of these results to another compilation (e.g. a
     * submodule's results to its parent's).
     */
    @Override
    public void addToCompilationUnit(CompilationUnit compUnit) {
        // Copies only classes and auxiliary content; the main class, the manifest entries and the
        // interface map stay here.
        for (TopClassDecl decl : getTopClassDecls()) {
            compUnit.addTopClassDecl(decl);
        }
        for (AuxData aux : getAuxContent().values()) {
            compUnit.addAuxContent(aux);
        }
    }

    @Override
    public String getName() {
        // A fixed name until a main class is set.
        return mainClass == null ? "AppGenResults" : mainClass.getType().getName();
    }

    /** Compiles over the loader of the shared generated artifacts. */
    public CGCompilationResults compile() throws CompilationException {
        return compile(BinDirManager.getManager().getClassLoader());
    }
}
