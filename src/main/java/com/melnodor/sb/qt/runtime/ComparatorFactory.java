package com.melnodor.sb.qt.runtime;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.appgen.AppGenResults;
import com.melnodor.sb.appgen.BinDirManager;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.structure.MainClassDecl;
import com.melnodor.sb.collections.Hasher;
import com.melnodor.sb.dataclass.DataClassCache;
import com.melnodor.sb.dataclass.DataClassGen;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.qt.gen.ComparatorGen;
import com.melnodor.sb.qt.gen.HasherGen;
import com.melnodor.sb.util.Util;

import java.util.Comparator;

/**
 * This class is used to create generated comparators and hashers for a schema.
 */

public class ComparatorFactory {

    /**
     * Convenience method for creating a comparator
     * @param schema The schema to compare.
     * @param order The ordering instructions you want the comparator to use
     * @return an instance of a Comparator for the given schema and order
     */
    public static Comparator<DataClassBase> createComparator(Schema schema, OrderDefinition order) {
        // Each call builds its own uniquely named holder class, so comparators and hashers from
        // separate calls never share a generated class.
        MainClassDecl mainClass = new MainClassDecl(Type.unique("comparators", "ComparatorHolder"),
                1);
        DataClassGen dataClass = DataClassCache.createSharedDataClass(schema);
        ComparatorGen gen = new ComparatorGen(mainClass, dataClass, schema);
        Type type = gen.makeComparator(order);
        Comparator<DataClassBase> ret;
        // When makeComparator yields no type, the shared no-op comparator is used and nothing is
        // compiled.
        if (type == null) {
            ret = (Comparator<DataClassBase>)ComparatorGen.getNoopComparator();
        } else {
            ret = (Comparator<DataClassBase>)compileAndInstantiate(mainClass, type);
        }
        return ret;
    }

    /**
     * Convenience method for creating a hasher
     * @param schema The schema on which the hasher should operate
     * @param keyFields The subset of the schema that should be held to be significant on hashing.
     * @return an instance of a Hasher for the given schema and key fields.
     */
    public static Hasher<DataClassBase> createHasher(Schema schema, Schema keyFields) {
        MainClassDecl mainClass = new MainClassDecl(Type.unique("comparators", "ComparatorHolder"), 1);
        DataClassGen dataClass = DataClassCache.createSharedDataClass(schema);
        HasherGen gen = new HasherGen(mainClass, dataClass, schema);
        Type type = gen.makeHasher(keyFields);
        Hasher<DataClassBase> ret = (Hasher<DataClassBase>)compileAndInstantiate(mainClass, type);
        return ret;
    }

    /**
     * The generated type is loaded through the class loader that compile returns and is then
     * instantiated by name.
     */
    private static Object compileAndInstantiate(MainClassDecl mainClass, Type type) {
        AppGenResults genResults = new AppGenResults();
        genResults.addCompilableArtifact(mainClass);

        // Outstanding compilations are finished before this artifact compiles.
        BinDirManager.getManager().finishAllCompilations();
        try {
            ClassLoader loader = genResults.compile().getClassLoader();
            return Util.newInstanceForClass(loader, type.getName());
        } catch (StreamBaseException e) {
            // Compile failures are rethrown unchecked, so neither factory method declares a
            // checked exception.
            throw new RuntimeException("Exception while compiling ", e);
        }
    }
}
