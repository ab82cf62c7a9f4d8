/*
 * Compiles parsed Janino compilation units into class files, using a class loader that finds types
 * declared in those same units. The constructor stores the units and builds the loader. compile()
 * wraps each unit in a UnitCompiler, indexes the top-level type names, then compiles every unit
 * and collects the class files. When compilation fails, the sources may first be written to disk
 * for inspection. getCompilationResults returns the class files, so it should be called only after
 * compile has returned.
 */
package com.melnodor.sb.codegen;

import com.melnodor.sb.client.internal.AbstractTransaction;
import com.melnodor.sb.runtime.CompilerProperties;
import com.melnodor.sb.util.Util;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.commons.compiler.CompileException;
import org.codehaus.janino.ClassLoaderIClassLoader;
import org.codehaus.janino.Descriptor;
import org.codehaus.janino.IClass;
import org.codehaus.janino.IClassLoader;
import org.codehaus.janino.Java;
import org.codehaus.janino.UnitCompiler;
import org.codehaus.janino.Unparser;
import org.codehaus.janino.util.ClassFile;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JaninoCompiler {
	private static final Logger _LOGGER = LoggerFactory.getLogger(JaninoCompiler.class);

	private final IClassLoader iClassLoader;
	/**
	 * A separate cache for each compiler instance, keyed by class name. It is active only if the
	 * cache property lists "IClass" or "*". Null lookups are never stored, so a missing type is
	 * searched for again on every request.
	 */
	private final ArtifactCache<IClass> iClassCache = ArtifactCache.make("IClass", _LOGGER);
	private final List<UnitCompiler> compiledUnits = new ArrayList<UnitCompiler>();
	private final List<Java.CompilationUnit> uncompileUnits;
	/**
	 * Keyed by package-qualified top-level name, such as "a.b.Outer". Units with no package
	 * declaration go into the list below and are scanned in order. Such a unit is added once for
	 * each type it declares.
	 */
	private final Map<String, UnitCompiler> unitCompilersByFullyQualifiedName = new HashMap<String, UnitCompiler>();
	private final List<UnitCompiler> unitCompilersNonQualifiedNames = new ArrayList<UnitCompiler>();
	private final List<ClassFile> classFiles = new ArrayList<ClassFile>();
	/**
	 * Substring tests on the debug property, read once when the class loads.
	 */
	private static final boolean _DEBUG_SOURCE = CompilerProperties.getInstance().CODEGEN.COMPILE_DEBUG_FLAG.contains("source");
	private static final boolean _DEBUG_LINES = CompilerProperties.getInstance().CODEGEN.COMPILE_DEBUG_FLAG.contains("lines");
	private static final boolean _DEBUG_VARIABLES = CompilerProperties.getInstance().CODEGEN.COMPILE_DEBUG_FLAG.contains("vars");

	public JaninoCompiler(List<Java.CompilationUnit> units, ClassLoader optionalParentClassLoader) {
		uncompileUnits = units;

		// With no parent given, the thread's context class loader resolves library types.
		iClassLoader = new CompilerIClassLoader(optionalParentClassLoader != null ? optionalParentClassLoader : Thread.currentThread().getContextClassLoader());
	}

	public void compile() throws CompileException {
		for (Java.CompilationUnit unit : uncompileUnits) {
			compiledUnits.add(new UnitCompiler(unit, iClassLoader));
		}

		// Indexing has to finish before any unit is compiled, because compiling one unit can ask
		// the loader for types declared in a later unit.
		compiledUnits.forEach(unitCompiler -> {
			Java.CompilationUnit cu = unitCompiler.getCompilationUnit();
			cu.packageMemberTypeDeclarations.forEach(packageMemberTypeDeclaration -> {
				if (cu.optionalPackageDeclaration != null) {
					String name = packageMemberTypeDeclaration.getName();
					assert unitCompilersByFullyQualifiedName.get(name) == null : name;

					unitCompilersByFullyQualifiedName.put(cu.optionalPackageDeclaration.packageName + "." + name, unitCompiler);
				} else {
					unitCompilersNonQualifiedNames.add(unitCompiler);
				}
			});
		});

		// Compilation stops at the first failing unit and rethrows its error. Class files from
		// units compiled before it remain in classFiles.
		for (UnitCompiler uc : compiledUnits) {
			try {
				Util.addAll(classFiles, uc.compileUnit(_DEBUG_SOURCE, _DEBUG_LINES, _DEBUG_VARIABLES));
			} catch (Throwable t) {
				// Returns null when saving is disabled. In that case the calls for the other units
				// below write nothing either.
				Path path = saveCompilationError(uc, t.getLocalizedMessage());
				if (path != null) {
					_LOGGER.warn("saved source file with compilation errors to {}", path);
					System.err.println("Saved file with compilation errors to " + path.toAbsolutePath());
				}
				for (UnitCompiler otherUC : compiledUnits) {
					if (otherUC == uc) {
						continue;
					}
					saveRelatedSource(otherUC);
				}
				throw t;
			}
		}
	}

	private void saveRelatedSource(UnitCompiler uc) {
		saveCompilationError(uc, "Root cause of compilation is from another file, this is saved only for context, see logs.");
	}

	private Path saveCompilationError(UnitCompiler uc, String cause) {
		if (!CompilerProperties.getInstance().CODEGEN.SAVE_GENNED_CODE_ON_ERROR) {
			return null;
		}

		// Every unit without a file name is saved to the same Unknown.java, so each one overwrites
		// the last.
		String name = uc.getCompilationUnit().optionalFileName == null ? "Unknown.java" : uc.getCompilationUnit().optionalFileName;

		Path path =  getCompilationErrorFilePath(name);

		try (BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(path.toString()))) {
			bufferedWriter.append("/*\n\n");
			bufferedWriter.append("\t");
			bufferedWriter.append(cause);
			bufferedWriter.append("\n\n*/");

			Unparser unparser;
			if (CompilerProperties.getInstance().CODEGEN.COMMENT_STATEMENTS) {
				unparser = new LocatedUnparseVisitor(bufferedWriter);
			} else {
				unparser = new Unparser(bufferedWriter);
			}
			unparser.unparseCompilationUnit(uc.getCompilationUnit());
		} catch (IOException e) {
			_LOGGER.warn("error saving source file {}: {}", path, e.getLocalizedMessage());
		}

		return path;
	}
	/**
	 * For "a/b/Foo.java", root is "a/b". Inside a transaction the file goes to <error
	 * dir>/a/b/Foo.java, otherwise to target/<error dir>/a/b/Foo.java. The result of mkdirs is not
	 * checked.
	 */
	private Path getCompilationErrorFilePath(String name) {
		Path filenamePath = Paths.get(name);

		String root = filenamePath.getParent() == null ? "" : filenamePath.getParent().toString();
		Path directory;

		if (AbstractTransaction.transactionAvailable()) {
			directory = Paths.get(CompilerProperties.getInstance().CODEGEN.GENNED_CODE_ON_ERROR_DIR, root);
		} else {
			directory = Paths.get("target", CompilerProperties.getInstance().CODEGEN.GENNED_CODE_ON_ERROR_DIR, root);
		}

		directory.toFile().mkdirs();

		return Paths.get(directory.toString(), filenamePath.getFileName().toString());
	}

	public List<ClassFile> getCompilationResults() {
		return classFiles;
	}

	private class CompilerIClassLoader extends IClassLoader {

		public CompilerIClassLoader(ClassLoader parentIClassLoader) {
			super(new ClassLoaderIClassLoader(parentIClassLoader));
			super.postConstruct();
		}

		@Override
		protected IClass findIClass(final String type) throws ClassNotFoundException {
			// For descriptor "La/b/Outer$Inner;" the class name is "a.b.Outer$Inner" and the
			// top-level name is "a.b.Outer". That top-level name selects the unit that declares
			// the nested class.
			String className = Descriptor.toClassName(type);
			int idx = className.indexOf('$');
			final String qualifiedTopName = idx == -1 ? className : className.substring(0, idx);

			// Names in java.* get null straight away, without using the cache or the units.
			if (className.startsWith("java.")) {
				return null;
			}

			// When a unit is indexed under the top-level name but its findClass returns null, the
			// unqualified units are not searched. A class that is found is registered with
			// defineIClass before it is cached and returned.
			return iClassCache.getOrCompute(() -> {
				UnitCompiler unitCompiler = unitCompilersByFullyQualifiedName.get(qualifiedTopName);
				if (unitCompiler != null) {
					IClass res = unitCompiler.findClass(className);
					if (res != null) {
						defineIClass(res);
						return res;
					}
				} else {
					for (UnitCompiler uc : unitCompilersNonQualifiedNames) {
						IClass res = uc.findClass(className);
						if (res != null) {
							defineIClass(res);
							return res;
						}
					}
				}

				return null;
			}, className);
		}
	}
}
