/*
 * Carries state across the conversion of one batch of generated classes into Janino compilation
 * units. During conversion, imports are collected without duplicates, schema literals go to two
 * lazily created SchemaCacheGen caches (with and without metadata), and types still being built
 * are recorded. Before compiling, forceAllTypePromises blocks until those types are ready.
 * getCompUnits then hands out the cache classes' units, once only. startCompiling and
 * doneCompiling bracket the work to feed the compile-time statistic in CompilationUnit.
 */
package com.melnodor.sb.codegen;

import com.melnodor.sb.Schema;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.structure.TopClassDecl;
import com.melnodor.sb.codegen.optimization.SchemaCacheGen;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.codehaus.commons.compiler.CompileException;
import org.codehaus.commons.compiler.Location;
import org.codehaus.janino.Java;

/**
 * State shared by the conversion of one set of generated classes into Janino units: the imports
 * they need, the constant caches (schemas) they refer to, and the types whose classes are built
 * elsewhere (type promises) that must be ready before the compiler runs.
 */
public class OptimizationContext {
    private final String packageName;
    /**
     * Keyed by the declaration's text, so equal imports from different places collapse to one,
     * kept in first-seen order.
     */
    private final Map<String, Java.CompilationUnit.ImportDeclaration> imports = new LinkedHashMap<>();
    /**
     * Linked set: each type is waited on once, in the order it was noted.
     */
    private final Set<Type> promisedTypes = new LinkedHashSet<>();
    /**
     * Created on the first schema literal request; null means no schema was referenced.
     */
    private SchemaCacheGen schemaCache;
    private SchemaCacheGen schemaCacheWithMetaData;
    /**
     * Set by the first getCompUnits, so later calls return nothing and the cache units are not
     * compiled twice.
     */
    private boolean compUnitsTaken;
    /**
     * Zero means no timing is running.
     */
    private long startNanos;

    /**
     * @param packageName the package for the cache classes this context creates (may be empty)
     */
    public OptimizationContext(String packageName) {
        this.packageName = packageName == null ? "" : packageName;
    }

    public String getPackageName() {
        return packageName;
    }

    /**
     * Starts the compilation of the given classes (timing for the compile statistics). Methods are
     * not split here: the RefactorContext keeps every statement in its method, so a refactoring
     * pass would leave the code as it is.
     */
    public void startCompiling(List<TopClassDecl> classes) {
        // The classes are not inspected; only the start time is recorded.
        startNanos = System.nanoTime();
    }

    public void doneCompiling() {
        // The guard makes a second doneCompiling, or one without a start, add nothing.
        if (startNanos != 0) {
            // Example: 2,500,000,000 ns elapsed adds 2500 ms.
            CompilationUnit.addCompilationTime((System.nanoTime() - startNanos) / 1000000L);
            startNanos = 0;
        }
    }

    /**
     * The compilation units of the cache classes created while the classes were converted. Call
     * after converting all classes.
     */
    public List<Java.CompilationUnit> getCompUnits() throws CompileException {
        List<Java.CompilationUnit> res = new ArrayList<>();
        // Later calls get an empty list, not the same units again.
        if (compUnitsTaken) {
            return res;
        }
        compUnitsTaken = true;
        if (schemaCache != null) {
            res.addAll(schemaCache.getCompilationUnits());
        }
        if (schemaCacheWithMetaData != null) {
            res.addAll(schemaCacheWithMetaData.getCompilationUnits());
        }
        return res;
    }

    public Collection<Java.CompilationUnit.ImportDeclaration> getImports() {
        // A copy, so callers cannot change the collected imports.
        return new ArrayList<>(imports.values());
    }

    /** Adds an import once; a second import of the same name is ignored. */
    public void addImport(Java.CompilationUnit.ImportDeclaration importDecl) {
        imports.putIfAbsent(importDecl.toString(), importDecl);
    }

    /** A string literal; the text is already quoted and escaped. */
    public Java.Rvalue getStringLiteral(Location location, String quoted) {
        // No quoting or escaping is done here.
        return new Java.StringLiteral(location, quoted);
    }

    /** A reference to the cached copy of the schema (name and descriptions left out). */
    public Java.Rvalue getSchemaLiteral(Location location, Schema schema) throws CompileException {
        // The two caches are separate, so a schema used both with and without metadata gets an
        // entry in each.
        if (schemaCache == null) {
            schemaCache = new SchemaCacheGen(packageName, false);
        }
        return schemaCache.getRvalueForConstant(location, schema);
    }

    /** A reference to the cached copy of the schema, including its name and descriptions. */
    public Java.Rvalue getSchemaLiteralWithMetaData(Location location, Schema schema) throws CompileException {
        if (schemaCacheWithMetaData == null) {
            schemaCacheWithMetaData = new SchemaCacheGen(packageName, true);
        }
        return schemaCacheWithMetaData.getRvalueForConstant(location, schema);
    }

    /** Records a referenced type whose class is still being built. */
    public void notePromisedType(Type type) {
        promisedTypes.add(type);
    }

    /** Waits until every referenced type that is built elsewhere is ready. */
    public void forceAllTypePromises() throws CompileException {
        for (Type t : promisedTypes) {
            Future<?> f = t.getTypePromise();
            // Types with no pending build have no future and need no wait.
            if (f == null) {
                continue;
            }
            try {
                f.get();
            } catch (InterruptedException e) {
                // Restores the interrupt flag before failing, so callers up the stack still see
                // it.
                Thread.currentThread().interrupt();
                throw new CompileException("Interrupted while waiting for " + t, null);
            } catch (ExecutionException e) {
                CompileException ce = new CompileException("Building " + t + " failed: " + e.getCause(), null);
                // The original failure is attached as the cause, so its stack trace survives.
                ce.initCause(e.getCause());
                throw ce;
            }
        }
    }
}
