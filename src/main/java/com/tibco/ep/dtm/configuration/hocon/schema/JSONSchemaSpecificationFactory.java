/*
 * Chooses which JSON Schema draft reads a schema by comparing its $schema identifier with the
 * identifiers each draft declares. The drafts are searched newest first, and the first match wins.
 * A null or unknown identifier falls back to Draft 07. SchemaLoader also walks this same list to
 * map meta-schema identifiers to shipped copies.
 */
package com.tibco.ep.dtm.configuration.hocon.schema;

import com.tibco.ep.dtm.configuration.hocon.schema.draft04.JSONSchemaSpecificationDraft04;
import com.tibco.ep.dtm.configuration.hocon.schema.draft06.JSONSchemaSpecificationDraft06;
import com.tibco.ep.dtm.configuration.hocon.schema.draft07.JSONSchemaSpecificationDraft07;

import java.util.Arrays;
import java.util.List;

/**
 * Finds the specification (draft) that a meta-schema identifier ({@code $schema}) names. Schemas
 * that name no known meta-schema are read as Draft 07.
 */
public final class JSONSchemaSpecificationFactory
{
    private JSONSchemaSpecificationFactory()
    {
    }

    /** @return the supported specifications, newest first */
    public static List<JSONSchemaSpecification> getSpecifications()
    {
        // The order matters because getSpecification and SchemaLoader.translate both return the
        // first match.
        return Arrays.asList(JSONSchemaSpecificationDraft07.INSTANCE, JSONSchemaSpecificationDraft06.INSTANCE,
            JSONSchemaSpecificationDraft04.INSTANCE);
    }

    /** @return the specification used when a schema names none */
    public static JSONSchemaSpecification getDefaultSpecification()
    {
        return JSONSchemaSpecificationDraft07.INSTANCE;
    }

    /**
     * @param metaSchemaID a meta-schema identifier, may be null
     * @return the specification with that identifier (compared without a trailing '#'), or the
     *         default one
     */
    public static JSONSchemaSpecification getSpecification(SchemaReference metaSchemaID)
    {
        // Null skips the search and goes straight to the default.
        if (metaSchemaID != null)
        {
            for (JSONSchemaSpecification spec : getSpecifications())
            {
                for (SchemaReference id : spec.getMetaSchemaIDs())
                {
                    // Comparing base references as well lets an identifier written with an empty
                    // fragment, ending in '#', match one written without it.
                    if (id.equals(metaSchemaID) || id.getBaseURIAsSchemaReference().equals(metaSchemaID.getBaseURIAsSchemaReference()))
                    {
                        return spec;
                    }
                }
            }
        }
        return getDefaultSpecification();
    }
}
