/*
 * Bundles the state that every item generator of one module shares while the module class is being
 * generated. This covers the AppGenerator, the module class, the profiling state holder and the
 * lifecycle methods into which items append start, suspend, resume and shutdown code. Everything
 * is fixed at construction and stored as given, with no null checks. The one exception is the
 * initialization blocks, which are looked up through the AppGenerator on each call instead of
 * being stored here.
 */
package com.melnodor.sb.appgen;

import com.melnodor.sb.Schema;
import com.melnodor.sb.codegen.cg.IStmtContainer;
import com.melnodor.sb.codegen.cg.structure.FieldDecl;
import com.melnodor.sb.codegen.cg.structure.InnerClassDecl;
import com.melnodor.sb.codegen.cg.structure.MethodDecl;
import com.melnodor.sb.codegen.cg.structure.TopClassDecl;
import com.melnodor.sb.runtime.InitLevels;

import java.util.Map;

/**
 * What the generators of a module's items (operators, module references, tables) share: the
 * module class being generated and the places where they add their set-up, start, suspend, resume
 * and shutdown code.
 */
public class ItemGenerationContext {
    private final AppGenerator appgen;
    private final TopClassDecl containingModule;
    private final InnerClassDecl profileStateHolderClass;
    private final FieldDecl profileStateHolderField;
    private final MethodDecl shutdownMethod;
    private final MethodDecl startMethod;
    private final MethodDecl resumeMethod;
    private final MethodDecl suspendMethod;
    /**
     * The schema bound to each type parameter name, stored as given.
     */
    private final Map<String, Schema> typeBindings;

    public ItemGenerationContext(AppGenerator appgen, TopClassDecl containingModule,
            InnerClassDecl profileStateHolderClass, FieldDecl profileStateHolderField, MethodDecl shutdownMethod,
            MethodDecl startMethod, MethodDecl resumeMethod, MethodDecl suspendMethod, Map<String, Schema> typeBindings) {
        this.appgen = appgen;
        this.containingModule = containingModule;
        this.profileStateHolderClass = profileStateHolderClass;
        this.profileStateHolderField = profileStateHolderField;
        this.shutdownMethod = shutdownMethod;
        this.startMethod = startMethod;
        this.resumeMethod = resumeMethod;
        this.suspendMethod = suspendMethod;
        this.typeBindings = typeBindings;
    }

    public AppGenerator getAppgen() {
        return appgen;
    }

    /** The class of the module being generated. */
    public TopClassDecl getContainingModule() {
        return containingModule;
    }

    public InnerClassDecl getProfileStateHolderClass() {
        return profileStateHolderClass;
    }

    public FieldDecl getProfileStateHolderField() {
        return profileStateHolderField;
    }

    /** Where items add the code that runs when the module shuts down. */
    public IStmtContainer getShutdownBlock() {
        // Returns the shutdown method itself, exposed only as a statement container so that items
        // can do nothing but append to it.
        return shutdownMethod;
    }

    /** Where items add the code of the given initialization level of the module. */
    public IStmtContainer getInitBlock(InitLevels.Blocks block) {
        // Not stored here: the block comes from the AppGenerator on every call, so it reflects
        // that generator's current state.
        return appgen.getInitBlock(block);
    }

    public MethodDecl getStartMethod() {
        return startMethod;
    }

    public MethodDecl getResumeMethod() {
        return resumeMethod;
    }

    public MethodDecl getSuspendMethod() {
        return suspendMethod;
    }

    /** The schemas bound to the module's type parameters. */
    public Map<String, Schema> getTypeBindings() {
        return typeBindings;
    }
}
