/*
 * Process-wide cache of generated data classes, looked up by the hex hash of the field types with
 * the managed flag passed along. The first request for a list of types builds a DataClassGen and
 * submits its compilation to the BinDirManager; later requests get that same generator. The
 * overloads differ only in where the types and the schema come from.
 */
package com.melnodor.sb.dataclass;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.appgen.BinDirManager;
import com.melnodor.sb.cmethoddecl.CMethodArguments;
import com.melnodor.sb.codegen.ArtifactCache;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.structure.ClassDecl;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.expr.type.CUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The shared data classes of this process: one generated and compiled (through the BinDirManager)
 * per distinct list of field types, and reused by every schema with those types.
 */
public final class DataClassCache {
    private static final Logger LOGGER = LoggerFactory.getLogger(DataClassCache.class);

    /**
     * Static, so a class generated once serves every module in the process.
     */
    private static final ArtifactCache<DataClassGen> CACHE = ArtifactCache.makeStatic("SharedDataClass", LOGGER);

    /**
     * Arguments of a generated method that arrive as one data class object (see
     * DataClassMethodDecl): a caller with the same data class can pass its object straight on.
     */
    public interface DataClassMethodArguments extends CMethodArguments {
        /**
         * The single object that holds all the arguments, which a callee with the same types can
         * take as it is.
         */
        Expr getDataClassInstance(GenerationContext genCtxt);

        /**
         * True when other has the same types, so the caller may pass its own object on unchanged.
         */
        boolean sameDataClass(DataClassGen other);

        /**
         * Keeps the argument object for later use by storing it in a field of clazz, with the
         * assignment emitted into block.
         */
        void stashArguments(ClassDecl clazz, Expr obj, GenerationContext block);
    }

    /**
     * Only static methods; no instances are made.
     */
    private DataClassCache() {
    }

    public static DataClassGen createSharedDataClass(Schema schema) {
        // The plain (not managed) class for the field types of schema.
        return createSharedDataClass(CUtil.toCTypes(schema), schema, false);
    }

    public static DataClassGen createSharedDataClass(Schema schema, boolean managed) {
        return createSharedDataClass(CUtil.toCTypes(schema), schema, managed);
    }

    public static DataClassGen createSharedDataClass(CType[] types) {
        return createSharedDataClass(types, false);
    }

    public static DataClassGen createSharedDataClass(CType[] types, boolean managed) {
        // No schema is given, so one is made up with fields named f0, f1, ... for the types.
        return createSharedDataClass(types, schemaFor(types), managed);
    }

    /**
     * The shared data class for these types; schema names its values (the first schema seen for a
     * list of types is the one the class reports).
     */
    public static DataClassGen createSharedDataClass(CType[] types, Schema schema, boolean managed) {
        // The supplier runs only when the hash is missing. The schema of that first request is the
        // one the class keeps, so a later schema with the same types gets the first schema's field
        // names.
        return CACHE.getOrCompute(() -> {
            DataClassGen gen = new DataClassGen(types, schema, managed);
            return BinDirManager.getManager().submitArtifactCompilation(gen.builder());
        }, com.melnodor.sb.util.Util.toHexString(CUtil.buildTypeHash(types, false)), managed);
    }

    private static Schema schemaFor(CType[] types) {
        Schema.Field[] fields = new Schema.Field[types.length];
        for (int i = 0; i < types.length; i++) {
            // a value of the null type (sbd -e null) is always null, which a field of any type holds
            CompleteDataType type = types[i].createCompleteDataType();
            // A type with no complete data type falls back to a string field: for example, types
            // int and null give f0 of type int and f1 of type string.
            fields[i] = new Schema.Field("f" + i, type != null ? type : CompleteDataType.forString());
        }
        return new Schema(null, fields);
    }
}
