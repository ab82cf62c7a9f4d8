/*
 * Tracks the schemas captured at one module level and links to the manager of the enclosing level,
 * forming a chain from an inner module out to the root. findExternalSchema applies a strategy's
 * outgoing options to an internal schema. The full-schema and full-transformer methods walk the
 * chain, feeding each level's external schema in as the next level's internal one. Step
 * transformers between the two schemas are memoized in two static ArtifactCaches shared by all
 * instances, and the RAW strategy skips transformation entirely.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.CaptureTransformStrategy;
import com.melnodor.sb.Schema;
import com.melnodor.sb.SchemaUtil;
import com.melnodor.sb.SemanticValidationException;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.codegen.ArtifactCache;
import com.melnodor.sb.dataclass.activevoice.DataClassFactories;
import com.melnodor.sb.dataclass.activevoice.FieldTransformer;
import com.melnodor.sb.dataclass.activevoice.IDataClassBase;
import com.melnodor.sb.dataclass.activevoice.NoopFieldTransformer;
import com.google.common.base.Objects;
import com.melnodor.sb.internal.CapturedSchemas;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CaptureManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(CaptureManager.class);

    //  Shared caches for the FieldTransformers built by this class.
    private static final ArtifactCache<FieldTransformer> TO_EXTERNAL_FIELD_TRANSFORMER =
            ArtifactCache.makeStatic (CaptureManager.class.getSimpleName() + "ToExternalFieldTransformer", LOGGER);

    private static final ArtifactCache<FieldTransformer> TO_INTERNAL_FIELD_TRANSFORMER =
            ArtifactCache.makeStatic (CaptureManager.class.getSimpleName() + "ToInternalFieldTransformer", LOGGER);

    /**
     * Walks up from m through its parents and returns the nearest manager; null when no module in
     * the chain has one.
     */
    public static CaptureManager findCaptureManager(Module m) {
        for (Module p = m; p != null; p = p.getParent()) {
            if (p.getCaptureManager() != null) {
                return p.getCaptureManager();
            }
        }
        return null;
    }
    private final CapturedSchemas capturedSchemas;
    private final CaptureManager parent;

    private final Map<Pair<Schema, CaptureTransformStrategy>, FieldTransformer> toExternal = new HashMap<>();
    private final Map<Pair<Schema, CaptureTransformStrategy>, FieldTransformer> toInternal = new HashMap<>();

    public CaptureManager(CapturedSchemas capturedSchemas, CaptureManager parent)
    {
        this.capturedSchemas = capturedSchemas;
        this.parent = parent;
    }

    public Schema getSchemaOfCapture(String captureName)
    {
        return capturedSchemas.get(captureName);
    }


    /**
     * depth counts levels up the chain: 0 is this manager, 1 the parent, 2 the grandparent. A
     * depth beyond the root returns null.
     */
    public Schema getSchemaOfCapture(String captureName, int depth)
    {
        if (depth == 0) {
            return getSchemaOfCapture(captureName);
        } else {
            if (parent != null) {
                return parent.getSchemaOfCapture(captureName, depth - 1);
            } else {
                return null;
            }
        }
    }

    public CaptureManager getParent()
    {
        return parent;
    }

    /** Gets a FieldTransformer between the internal Schema of a module and the external schema of a given capture.
     * This is a single-step transformer for this specific module (no recursion to parents)
     * 
     * */
    public FieldTransformer getStepTransformerFromInternal(CaptureTransformStrategy strategy, Schema internal) throws SemanticValidationException
    {
        // The cache key is the internal schema, the strategy and a CapturedSchemas built from this
        // manager's, so managers with equal keys share one transformer. The lambda runs only on a
        // cache miss, and a SemanticValidationException it throws reaches the caller.
        return TO_EXTERNAL_FIELD_TRANSFORMER.getOrComputeWithException(
                () -> DataClassFactories.getFieldTransformer(internal,
                        findExternalSchema(strategy, internal),
                        strategy.getOptionsGoingOut(),
                        capturedSchemas),
                SemanticValidationException.class, internal, strategy, new CapturedSchemas(capturedSchemas));
    }

    /**
     * Gets a FieldTransformer from external Schema to the internal Schema of a module.
     * This is a single-step transformer for this specific module (no recursion to parents)
     * 
     */
    public FieldTransformer getStepTransformerToInternal(CaptureTransformStrategy strategy, Schema internal) throws SemanticValidationException
    {
        // Mirror of getStepTransformerFromInternal: the external schema is the source, the
        // incoming options are used, and the result goes in the separate to-internal cache.
        return TO_INTERNAL_FIELD_TRANSFORMER.getOrComputeWithException(
                () -> DataClassFactories.getFieldTransformer(findExternalSchema(strategy, internal),
                        internal,
                        strategy.getOptionsGoingIn(),
                        capturedSchemas),
                SemanticValidationException.class, internal, strategy, new CapturedSchemas(capturedSchemas));
    }

    /** Get the external Schema of the CaptureManager that would apply the WITH transform from the internal Schema */
    public Schema findExternalSchema(CaptureTransformStrategy cts, Schema internal) throws SemanticValidationException {
        // The output schema comes from applying the strategy's outgoing options to the single
        // input schema, resolved against this level's captured schemas.
        Schema ret = SchemaUtil.computeOutputSchema(
                Location.NOWHERE,
                new Schema[] {internal},
                cts.getOptionsGoingOut(),
                capturedSchemas,
                "");
        // When the transform changes no fields, the original internal instance is returned rather
        // than the newly computed one.
        if (ret.sameFieldsAs(internal)) {
            return internal;
        }
        return ret;
    }

    public CapturedSchemas getCapturedSchemas() {
        return capturedSchemas;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof CaptureManager)) {
            return false;
        }

        CaptureManager o = (CaptureManager) obj;
        // Comparing parents recurses, so two managers are equal only when every level of both
        // chains has equal captured schemas; hashCode follows the same fields.
        return Objects.equal(capturedSchemas, o.capturedSchemas) && Objects.equal(parent, o.parent);
    }

    @Override
    public int hashCode()
    {
        return Objects.hashCode(capturedSchemas, parent);
    }
    @Override
    public String toString()
    {
        final StringBuilder sb = new StringBuilder();
        // Prints one block per level, from this manager up to the root.
        for (CaptureManager p = this; p != null; p = p.getParent()) {
            sb.append("CaptureManager - ").append(p.hashCode());
            sb.append("\n\t");
            sb.append(p.capturedSchemas);
            sb.append("\n");
        }
        return sb.toString();
    }

    /**
     * Takes a Schema that is internal to the current manager, transforms it to be received externally by the step that
     * the CaptureManager represents, then to send it into each successive parent.
     * 
     */
    public Schema inflateSchema(CaptureTransformStrategy strategy, Schema raw) throws StreamBaseException
    {
        // For a three-level chain, raw becomes this level's external schema, then the parent's,
        // then the grandparent's, which is returned.
        Schema step = findExternalSchema(strategy, raw);
        if (parent == null) {
            return step;
        } else {
            return parent.inflateSchema(strategy, step);
        }
    }

    public FieldTransformer getFullTransformerFromInternal(CaptureTransformStrategy cts, Schema internalSchema) throws SemanticValidationException {
        // RAW means tuples pass unchanged, so no chain walk is done.
        if (cts == CaptureTransformStrategy.RAW) {
            return new NoopFieldTransformer(internalSchema);
        } else {

            List<FieldTransformer> transformers = new ArrayList<>();
            // At each level, the step transformer is built from the current schema, and the schema
            // then advances to that level's external form. The list therefore runs from the
            // innermost to the outermost step before being combined.
            for (CaptureManager cm = this; cm != null; cm = cm.getParent()) {

                final FieldTransformer tsm = cm.getStepTransformerFromInternal(cts, internalSchema);
                if (tsm != null) {
                    transformers.add(tsm);
                }
                // Now switch internal for external Schema
                internalSchema = cm.findExternalSchema(cts, internalSchema);
            }
            return IDataClassBase.combineTransformers(transformers);
        }
    }

    /**
     * Applies the same walk as inflateSchema but iteratively, returning scm unchanged for RAW;
     * name is not used.
     */
    public Schema getSchemaOfTop(CaptureTransformStrategy cts, String name, Schema scm) throws SemanticValidationException
    {
        if (cts == CaptureTransformStrategy.RAW) {
            return scm;
        }
        for (CaptureManager cm = this; cm != null; cm = cm.getParent()) {
            scm = cm.findExternalSchema(cts, scm);
        }
        return scm;
    }
    public FieldTransformer getFullTransformerToInternal(CaptureTransformStrategy cts, Schema internalSchema) throws SemanticValidationException {
        if (cts == CaptureTransformStrategy.RAW) {
            return new NoopFieldTransformer(internalSchema);
        } else {
            // Each step is inserted at the front, so for a two-level chain the list is parent step
            // then this step, and the combined transformer goes from outermost to innermost. The
            // linked list makes front insertion cheap.
            List<FieldTransformer> transformers = new LinkedList<>();
            for (CaptureManager cm = this; cm != null; cm = cm.getParent()) {
                transformers.add(0, cm.getStepTransformerToInternal(cts, internalSchema));
                // Now switch internal for external Schema
                internalSchema = cm.findExternalSchema(cts, internalSchema);
            }
            return IDataClassBase.combineTransformers(transformers);
        }
    }
}
