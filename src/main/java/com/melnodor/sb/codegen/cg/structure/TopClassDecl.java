/*
 * Represents a generated top-level class that becomes its own Java source file. Adding it to a
 * CompilationUnit registers the class and then every compilable attached through
 * addAssociatedCompilable, so those are compiled with it. createCompilationUnit derives the file
 * path from the class name, adds a package declaration when there is one, adds the type
 * declaration and finally copies the imports collected in the OptimizationContext.
 * createTypeDeclarationImpl picks an interface or class declaration from isInterface. It also
 * keeps a link to a MainClassDecl, which setMainClass can replace.
 */
package com.melnodor.sb.codegen.cg.structure;

import com.melnodor.sb.codegen.CGUtil;
import com.melnodor.sb.codegen.CompilationUnit;
import com.melnodor.sb.codegen.JaninoUtil;
import com.melnodor.sb.codegen.OptimizationContext;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.optimization.CGStats;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.commons.compiler.CompileException;
import org.codehaus.janino.Java;
import org.slf4j.LoggerFactory;

/**
 * This class represents a top level class that is generated into its own java file.
 */
public class TopClassDecl extends ClassDecl implements CompilationUnit.Compilable {

    /**
     * A shared instance with no type, no modifiers and no main class.
     */
    public static final TopClassDecl PRE_GENNED = new TopClassDecl(null, 0, null);

    /**
     * Attached compilables are added to the same CompilationUnit right after this class.
     */
    private final List<CompilationUnit.Compilable> associatedCompilables = new ArrayList<>();

    private MainClassDecl mainClass;

    public TopClassDecl(final Type type, final int modifiers, final MainClassDecl mainClass)
    {
        this(type, modifiers, null, mainClass);
    }

    public TopClassDecl(final Type type, final int modifiers, final Type superclass, final MainClassDecl mainClass)
    {
        super(type, modifiers, superclass, 0);
        this.mainClass = mainClass;
        if (type != null 
                && "sb._default_.com.tibco.accelerators.drilling.eventmanager.mutabledataclass.ReadAllAggregate".equals(type.getName())) {
            LoggerFactory.getLogger(TopClassDecl.class).warn("Got: "+ type.getName(), new RuntimeException("Here."));
        }

    }

    public void addAssociatedCompilable(final CompilationUnit.Compilable compilable) {
        assert compilable != null;
        // Duplicates, by equals, are rejected by assertion.
        assert !associatedCompilables.contains(compilable) : MessageFormat.format("CompilationUnit already has: {0}", compilable.getName());
        associatedCompilables.add(compilable);
    }

    @Override
    public void addToCompilationUnit(final CompilationUnit compUnit)
    {
        compUnit.addTopClassDecl(this);
        // Added after the class itself, in the order they were attached.
        compUnit.addAll(associatedCompilables);
    }

    @Override
    public TopClassDecl getTopClassDecl() {
        return this;
    }

    public MainClassDecl getMainClassDecl() {
        return mainClass;
    }

    @Override
    public String toString()
    {
        return getType().toString();
    }

    public Java.CompilationUnit createCompilationUnit(final OptimizationContext opCtxt) throws CompileException
    {
        // The path comes from the fully qualified class name with the .java extension.
        final String file = CGUtil.classNameToPath(getType().getName(), ".java");
        CGStats.addFile(getType().getName());
        final Java.CompilationUnit compUnit = new Java.CompilationUnit(file);
        // A class in no package gets no package declaration.
        if (getType().getPackage() != null) {
            compUnit.setPackageDeclaration(new Java.PackageDeclaration(getLocation(), getType().getPackage()));
        }

        final Java.AbstractTypeDeclaration typeDecl = createTypeDeclaration(opCtxt);
        // The cast holds because createTypeDeclarationImpl builds only package-member
        // declarations.
        compUnit.addPackageMemberTypeDeclaration((Java.PackageMemberTypeDeclaration)typeDecl);
        // Imports are read after the type declaration is built, so any recorded in opCtxt during
        // that build are included.
        for (final Java.CompilationUnit.ImportDeclaration importDecl : opCtxt.getImports()) {
            compUnit.addImportDeclaration(importDecl);
        }

        return compUnit;
    }

    @Override
    protected Java.AbstractTypeDeclaration createTypeDeclarationImpl(final OptimizationContext opCtxt) throws CompileException
    {
        Java.AbstractTypeDeclaration decl = null;
        if (isInterface()) {
            // An interface declaration has no superclass slot, so only the implemented interfaces
            // are converted; getLastComponent gives the simple name.
            decl = new Java.PackageMemberInterfaceDeclaration(getLocation(), CGUtil.buildComment(getLocation()),
                JaninoUtil.convertModifiersAndAnotations(getModifiers(), getAnnotations(), opCtxt, getLocation()), getType().getLastComponent(), null,
                JaninoUtil.convertTypes(getInterfaces(), opCtxt));
        }
        else {
            decl = new Java.PackageMemberClassDeclaration(getLocation(), CGUtil.buildComment(getLocation()),
                JaninoUtil.convertModifiersAndAnotations(getModifiers(), getAnnotations(), opCtxt, getLocation()), getType().getLastComponent(), null,
                JaninoUtil.convertType(getSuperclass(), opCtxt), JaninoUtil.convertTypes(getInterfaces(), opCtxt));
        }
        return decl;
    }

    /**
     * Package-private: lets code in this package replace the main class after construction.
     */
    void setMainClass(final MainClassDecl mainClass) {
        this.mainClass = mainClass;
    }

}
