package com.melnodor.sb.runtime;

import com.melnodor.sb.Schema;
import com.melnodor.sb.SchemaUtil;
import com.melnodor.sb.eventflow.TypecheckErrors;
import com.melnodor.sb.ir.IrObj;
import com.melnodor.sb.ir.SchemaIr;
import com.melnodor.sb.ir.SchemaIrProvider;
import com.melnodor.sb.ir.event.IrTreeListener;
import com.melnodor.sb.ir.visitor.SchemaResolvingVisitorIr;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.Msg;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Resolves SchemaIr items to actual Schema objects, caching the results.
 * It registers an IrTreeListener on each cached SchemaIr so that it invalidates
 * the cached results if any SchemaIr items change.
 * This class can be used by containers to create Schema objects without
 * having to manually check for staleness.
 */
public class SchemaResolver {

    /**
     * Keys are compared with SchemaIr equals/hashCode. Every key in this map has irTreeListener
     * registered on it, and clearCache keeps that pairing by removing the listener together with
     * the entry.
     */
    private final Map<SchemaIr, ResolvedSchema> resolvedSchemas = new HashMap<SchemaIr, ResolvedSchema>();
    private SchemaUtil.SchemaProvider provider;
    private SchemaIrProvider irProvider;
    private IrTreeListener irTreeListener = new IrTreeListener() {
        @Override
        public void irChanged(IrObj child, LocatedItem newValue, LocatedItem oldValue) {
            // Any change clears the whole cache, not just the entry for this root; the root is
            // only used in the debug message.
            SchemaIr root = (SchemaIr) getRoot(child);
            Msg.debug("Clearing cache because {0} changed", root);
            SchemaResolver.this.clearCache();
        }
    };

    /**
     * Create a SchemaResolver whose provider will be set to null.
     */
    protected SchemaResolver() {
    }

    /**
     * Create a SchemaResolver.
     *
     * @param provider
     *            A SchemaProvider to provide named schemas to the Schemas
     *            created by this SchemaResolver. May be null.
     * @param irProvider
     *            A SchemaIrProvider used for resolving named schema or schema
     *            references that are contained in parameters. May be null.
     */
    public SchemaResolver(SchemaUtil.SchemaProvider provider, SchemaIrProvider irProvider) {
        this();
        this.provider = provider;
        this.irProvider = irProvider;
    }

    /**
     * Clear the cache of SchemaIr/Schema mappings. Doing this also removes
     * the listener from each cached SchemaIr.
     */
    public void clearCache() {
        Iterator<Map.Entry<SchemaIr, ResolvedSchema>> iterator = resolvedSchemas.entrySet()
                .iterator();
        while (iterator.hasNext()) {
            Map.Entry<SchemaIr, ResolvedSchema> entry = iterator.next();
            // The listener is removed before the entry goes, so no uncached SchemaIr keeps calling
            // back into this resolver.
            entry.getKey().removeListener(irTreeListener);
            iterator.remove();
        }
    }

    /**
     * Lookup the {@link Schema} associated with a given {@link SchemaIr}.
     * schemaIr can be null, in which case the function will return null.
     *
     * If the SchemaIr changes later, the cache is cleared and this function
     * should be called again to get the new schema.
     */
    public Schema resolveSchema(SchemaIr schemaIr) {
        if (schemaIr != null) {
            ResolvedSchema resolvedSchema = lookupResolvedSchema(schemaIr);
            // This is also null when resolution failed; getErrorsOnCreation holds the reason.
            return resolvedSchema.schema;
        }
        return null;
    }

    /**
     * This method finds the SchemaIr in the cache of mappings whose resolved
     * Schema is schema.
     *
     * @param schema
     *            The Schema whose source SchemaIr you are looking for.
     * @return The SchemaIr that corresponds to schema. null if the given
     *         schema isn't in the cache.
     */
    protected SchemaIr findResolvedSchema(Schema schema) {
        for (Map.Entry<SchemaIr, ResolvedSchema> e : resolvedSchemas.entrySet()) {
            // Matches by identity, not equals, with a linear scan over the cache.
            if (e.getValue().schema == schema) {
                return e.getKey();
            }
        }
        return null;
    }

    /**
     * The errors on creation are any errors that came up in the creation of the
     * Schema from the SchemaIr.
     * <p>
     * This function never returns null; when there were no errors it returns
     * an empty TypecheckErrors instead.
     */
    public TypecheckErrors getErrorsOnCreation(SchemaIr schemaIr) {
        if (schemaIr == null) {
            return TypecheckErrors.NO_ERRORS;
        }
        // This resolves and caches the schema if it is not cached yet.
        return lookupResolvedSchema(schemaIr).errorsOnCreation;
    }

    /**
     * Stop this SchemaResolver from listening to the associated SchemaIrs.
     * This should be called when this classes source for schemaIrs goes away.
     */
    public void dispose() {
        // Only the listeners are removed here; cached entries stay in the map.
        for (SchemaIr schema : resolvedSchemas.keySet()) {
            schema.removeListener(irTreeListener);
        }
    }

    protected ResolvedSchema lookupResolvedSchema(SchemaIr schemaIr) {
        // Failures are cached too, with a null schema and the errors, so a broken schema is not
        // re-resolved until its SchemaIr changes.
        if (!resolvedSchemas.containsKey(schemaIr)) {
            TypecheckErrors errors = new TypecheckErrors();
            Schema schema;
            try {
                // Check to see if there are any cyclic schemas
                schemaIr.visit(new SchemaResolvingVisitorIr<TypecheckException>(irProvider) {
                    @Override
                    protected void handleCircularSchemaReference(SchemaIr namedSchema)
                            throws TypecheckException {
                                throw new TypecheckException(Msg.format(
                                        "Cyclic reference to schema \"{0}\" detected", namedSchema.getName()));
                            }
                });

                schema = schemaIr.createSchema(provider, errors);

            } catch (TypecheckException e) {
                errors.error(e);
                schema = null;
            }

            ResolvedSchema cachedSchema = new ResolvedSchema(schema, errors);
            Msg.debug2("Caching resolved schema {0}", schemaIr);
            resolvedSchemas.put(schemaIr, cachedSchema);
            // The listener is added once, when the entry is first cached; later lookups hit the
            // containsKey branch and add nothing.
            schemaIr.addListener(irTreeListener);
        }
        return resolvedSchemas.get(schemaIr);
    }

    private class ResolvedSchema {
        protected Schema schema;
        protected TypecheckErrors errorsOnCreation;

        protected ResolvedSchema(Schema schema, TypecheckErrors errors) {
            this.schema = schema;
            this.errorsOnCreation = errors;
        }
    }

    /**
     * Set the external providers that this class uses. This can be done after
     * construction, so a SchemaResolver can be created and handed on before its
     * providers are known.
     */
    public void setProviders(SchemaUtil.SchemaProvider provider, SchemaIrProvider irProvider) {
        // Schemas already in the cache stay as resolved with the old providers until the cache is
        // cleared.
        this.provider = provider;
        this.irProvider = irProvider;
    }

}
