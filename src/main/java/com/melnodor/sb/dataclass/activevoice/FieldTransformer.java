/*
 * Base type of data class conversions between two schemas. Subclasses provide the two-argument
 * transform, the data class makers for both ends, and a JSON description. The one-argument
 * transform and isNoop are built on those here.
 */
package com.melnodor.sb.dataclass.activevoice;

import com.melnodor.sb.runtime.exceptions.EvalException;

/**
 * Turns a data class of one schema into a data class of another (field mapping and coercion,
 * e.g. between a module's internal schema and the schema seen outside it). Generated transformers
 * extend this class; NoopFieldTransformer and ChainFieldTransformer are the two fixed ones.
 */
public abstract class FieldTransformer {

    /** Fills out (a data class of the output schema) from in, and returns out. */
    public abstract DataClassBase transform(DataClassBase in, DataClassBase out);

    /** A new data class of the output schema built from in. */
    public DataClassBase transform(DataClassBase in) {
        // Always fills a fresh output data class, so the result never aliases an earlier one.
        return transform(in, newOutputDataClass());
    }

    /** A new, empty data class of the input schema. */
    public abstract DataClassBase newInputDataClass();

    /** A new, empty data class of the output schema. */
    public abstract DataClassBase newOutputDataClass();

    /** Whether transform returns its input unchanged. */
    public boolean isNoop() {
        // Defaults to false; only a subclass that overrides this can report itself as a no-op.
        return false;
    }

    /**
     * The description from which DataClassFactories.fieldTransformerFromJSON rebuilds an equal
     * transformer: an object with input, output, options and capturedSchemas, or a list of those.
     */
    public abstract Object toJSON();
}
