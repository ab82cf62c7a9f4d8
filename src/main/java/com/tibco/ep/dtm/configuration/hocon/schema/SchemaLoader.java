/*
 * Loads schema documents on demand and caches each parsed document under its base reference, so
 * every fragment of a file shares one parse. load picks the draft from the document's $schema and
 * returns either the whole document or the part named by a JSON pointer or anchor. getReference
 * and resolveReference follow $ref chains and report cycles through a list owned by the caller.
 * findConfigSchema builds, on first use, an index of schemas named by ServiceLoader providers,
 * keyed by configuration type and class name. load and findConfigSchema are synchronized because
 * they share the caches.
 */
package com.tibco.ep.dtm.configuration.hocon.schema;

import com.tibco.ep.dtm.configuration.hocon.schema.ValidationProblem.ProblemType;
import com.tibco.ep.dtm.configuration.hocon.schema.ValidationProblem.SeverityLevel;
import com.tibco.ep.dtm.configuration.hocon.util.BasicUtils;
import com.tibco.ep.dtm.configuration.hocon.util.ValidationException;
import com.typesafe.config.ConfigException;
import com.typesafe.config.ConfigFactory;
import com.typesafe.config.ConfigList;
import com.typesafe.config.ConfigObject;
import com.typesafe.config.ConfigParseOptions;
import com.typesafe.config.ConfigSyntax;
import com.typesafe.config.ConfigValue;
import com.typesafe.config.ConfigValueType;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads schema documents (HOCON or JSON) from the class path or from files, keeps them, and
 * resolves {@code $ref} references between and inside them. A reference names a document and,
 * after '#', a JSON pointer ({@code #/definitions/x}) or an anchor. The JSON Schema meta-schema
 * identifiers are mapped to the copies shipped on the class path.
 */
public class SchemaLoader
{
    /** A {@code $ref} met in a schema: the reference (resolved against the schema) and the schema. */
    public static class ReferenceResult
    {
        private final ValueDescriptor<SchemaReference> refDesc;
        /**
         * The schema whose $ref this is, kept so callers know where the reference was met.
         */
        private final Schema referencingSchema;

        ReferenceResult(ValueDescriptor<SchemaReference> refDesc, Schema referencingSchema)
        {
            this.refDesc = refDesc;
            this.referencingSchema = referencingSchema;
        }

        public ValueDescriptor<SchemaReference> getRefDesc()
        {
            return refDesc;
        }

        public Schema getReferencingSchema()
        {
            return referencingSchema;
        }
    }

    /**
     * Used only for debug messages about provider schema paths that are skipped.
     */
    private static final Logger DEBUG_LOGGER = LoggerFactory.getLogger(SchemaLoader.class);

    /**
     * Used both to read classpath: references and to find SchemaInfoProvider services.
     */
    private final ClassLoader classLoader;
    /**
     * Keyed by base reference without the fragment. Entries are never removed, and only documents
     * that parse are stored.
     */
    private final Map<SchemaReference, ConfigValue> documents = new HashMap<>();
    /**
     * Null until the first findConfigSchema call builds it.
     */
    private Map<String, Schema> configSchemas;

    public SchemaLoader()
    {
        // The default is this class's own class loader, not the thread's context loader.
        this(SchemaLoader.class.getClassLoader());
    }

    public SchemaLoader(ClassLoader classLoader)
    {
        this.classLoader = BasicUtils.assertNotNull("classLoader", classLoader);
    }

    public ClassLoader getClassLoader()
    {
        return classLoader;
    }

    /**
     * Loads the schema a reference names.
     *
     * @param refDesc the reference and where it was written
     * @return the result (a schema, or the problems), or null if no such document exists
     */
    public synchronized SchemaLoadResult load(ValueDescriptor<SchemaReference> refDesc)
    {
        BasicUtils.assertNotNull("refDesc", refDesc);
        ValidationProblemList problems = new ValidationProblemList();
        SchemaReference ref = refDesc.getValue();
        // Fragments are dropped for the cache key, so "x.schema#/definitions/a" and
        // "x.schema#/definitions/b" share one entry.
        SchemaReference base = ref.getBaseURIAsSchemaReference();
        ConfigValue document = documents.get(base);
        if (document == null)
        {
            try
            {
                // Meta-schema identifiers are read from the shipped copies, but the document is
                // cached under the original base.
                document = readDocument(translate(base));
            }
            catch (ConfigException | IOException e)
            {
                // A failed parse is not cached, so a later load of the same reference tries again.
                problems.add(new ValidationProblem(SeverityLevel.Error, ProblemType.SchemaInvalid, refDesc.getOrigin(),
                    MessageFormat.format(SchemaMessageBundle.SCHEMA_LOADER_LOAD_ERROR, ref, e.getMessage())));
                return new SchemaLoadResult(refDesc, null, problems);
            }
            if (document == null)
            {
                // Null means no such document, as opposed to a broken one. resolveReference
                // reports it as not found.
                return null;
            }
            documents.put(base, document);
        }
        // The draft comes from the root document's $schema even when a fragment is asked for. A
        // bad $schema value adds a problem but loading goes on.
        SchemaReference metaSchemaID = getMetaSchemaID(document, refDesc, problems);
        JSONSchemaSpecification spec = JSONSchemaSpecificationFactory.getSpecification(metaSchemaID);
        Schema root = spec.createSchema(document, base);
        if (!ref.hasFragment())
        {
            return new SchemaLoadResult(refDesc, root, problems);
        }
        String fragment = ref.getFragment();
        // A fragment starting with "/" is a JSON pointer, such as "#/definitions/x". Any other
        // fragment, such as "#foo", is looked up as an anchor.
        ConfigValue part = fragment.startsWith("/") ? followPointer(document, fragment) : findAnchor(document, fragment);
        if (part == null)
        {
            problems.add(new ValidationProblem(SeverityLevel.Error, ProblemType.SchemaNotFound, refDesc.getOrigin(),
                MessageFormat.format(SchemaMessageBundle.SCHEMA_LOADER_FRAGMENT_NOT_FOUND, fragment, base)));
            return new SchemaLoadResult(refDesc, null, problems);
        }
        // The part's identifier is the full reference, fragment included.
        return new SchemaLoadResult(refDesc, spec.createSchema(part, ref), problems);
    }

    /**
     * @param schema a schema
     * @return its {@code $ref}, resolved against the schema's identifier, or null if it has none
     */
    public ReferenceResult getReference(Schema schema)
    {
        BasicUtils.assertNotNull("schema", schema);
        ConfigValue refValue = schema.asConfigObject().get(JSONSchemaSpecification.CORE_PROP_REF);
        if (refValue == null)
        {
            return null;
        }
        // No problem list is passed. If no descriptor comes back, the schema is treated as having
        // no $ref.
        ValueDescriptor<SchemaReference> desc =
            ValueDescriptorFactory.asSchemaReference(JSONSchemaSpecification.CORE_PROP_REF, refValue, null);
        if (desc == null)
        {
            return null;
        }
        // Resolving against the schema's identifier makes a relative $ref name a document relative
        // to the one the schema came from.
        SchemaReference resolved = schema.getID().resolve(desc.getValue());
        // The owner, origin and description of the written reference are kept, and only the value
        // is replaced by the resolved reference.
        return new ReferenceResult(ValueDescriptorFactory.asSchemaReference(desc.getValueOwnerDescription(), resolved,
            desc.getOrigin(), desc.getDescription()), schema);
    }

    /**
     * Loads the schema a {@code $ref} names.
     *
     * @param res                  the reference
     * @param problems             where problems go (not found, cycle, load errors)
     * @param referenceCycleDetect the references followed since the last schema without one; a
     *                             reference met twice is a cycle
     * @param dynamicScope         the schemas entered so far, outermost first (added to)
     * @return the schema, or null on problems
     */
    public Schema resolveReference(ReferenceResult res, ValidationProblemList problems,
                                   List<SchemaReference> referenceCycleDetect, List<SchemaReference> dynamicScope)
    {
        BasicUtils.assertNotNull("res", res);
        BasicUtils.assertNotNull("problems", problems);
        SchemaReference target = res.getRefDesc().getValue();
        // The caller owns this list, and it only grows. For A referring to B, which refers back to
        // A, A is found on the second visit and reported as a cycle.
        if (referenceCycleDetect.contains(target))
        {
            problems.add(new ValidationProblem(SeverityLevel.Error, ProblemType.SchemaReferenceCycle,
                res.getRefDesc().getOrigin(), MessageFormat.format(SchemaMessageBundle.SCHEMA_LOADER_REFERENCE_CYCLE, target)));
            return null;
        }
        // The target is recorded before loading, so it counts even if the load fails.
        referenceCycleDetect.add(target);
        SchemaLoadResult loaded = load(res.getRefDesc());
        if (loaded == null)
        {
            problems.add(new ValidationProblem(SeverityLevel.Error, ProblemType.SchemaNotFound,
                res.getRefDesc().getOrigin(), MessageFormat.format(SchemaMessageBundle.SCHEMA_LOADER_SCHEMA_NOT_FOUND, target)));
            return null;
        }
        // Problems from the load are kept even when a schema came back.
        problems.addAll(loaded.getProblems());
        // A null dynamic scope means the caller does not track scope.
        if (loaded.getSchema() != null && dynamicScope != null)
        {
            dynamicScope.add(loaded.getSchema().getRootSchemaReference());
        }
        return loaded.getSchema();
    }

    /** Maps a meta-schema identifier to its shipped copy; other references are kept. */
    private SchemaReference translate(SchemaReference base)
    {
        // The first draft whose translation key has this base wins. Without a match, the reference
        // is read as is.
        for (JSONSchemaSpecification spec : JSONSchemaSpecificationFactory.getSpecifications())
        {
            for (Map.Entry<SchemaReference, SchemaReference> ent : spec.getMetaSchemaTranslations().entrySet())
            {
                if (ent.getKey().getBaseURIAsSchemaReference().equals(base))
                {
                    return ent.getValue();
                }
            }
        }
        return base;
    }

    private ConfigValue readDocument(SchemaReference ref) throws IOException
    {
        String scheme = ref.getURI().getScheme();
        String desc = ref.toString();
        // HOCON syntax also reads JSON, so .json schemas parse the same way. A missing source is
        // an error here, not an empty document.
        ConfigParseOptions options = ConfigParseOptions.defaults().setSyntax(ConfigSyntax.CONF)
            .setOriginDescription(desc).setAllowMissing(false);
        if (scheme == null || SchemaReference.CLASSPATH_SCHEME.equals(scheme))
        {
            String path = ref.getURI().getSchemeSpecificPart();
            // ClassLoader resource names take no leading slash, so
            // "classpath:/com/example/Foo.schema" becomes "com/example/Foo.schema".
            while (path.startsWith("/"))
            {
                path = path.substring(1);
            }
            InputStream in = classLoader.getResourceAsStream(path);
            if (in == null)
            {
                // A missing resource gives null, which load passes on as not found.
                return null;
            }
            // Closing the reader also closes the resource stream.
            try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8))
            {
                return ConfigFactory.parseReader(reader, options).root();
            }
        }
        if ("file".equals(scheme))
        {
            // A missing path or a directory gives null instead of an I/O error.
            if (!Files.isRegularFile(Paths.get(ref.getURI())))
            {
                return null;
            }
            try (Reader reader = Files.newBufferedReader(Paths.get(ref.getURI()), StandardCharsets.UTF_8))
            {
                return ConfigFactory.parseReader(reader, options).root();
            }
        }
        // no network access for schemas
        return null;
    }

    private SchemaReference getMetaSchemaID(ConfigValue document, ValueDescriptor<SchemaReference> refDesc,
                                            ValidationProblemList problems)
    {
        // A document that is not an object, such as a boolean schema, has no $schema, so the
        // default draft is used.
        if (document.valueType() != ConfigValueType.OBJECT)
        {
            return null;
        }
        ConfigValue v = ((ConfigObject) document).get(JSONSchemaSpecification.CORE_PROP_SCHEMA);
        if (v == null)
        {
            return null;
        }
        // The caller's problem list is passed, so a $schema value that cannot be read is reported.
        ValueDescriptor<SchemaReference> desc =
            ValueDescriptorFactory.asSchemaReference(JSONSchemaSpecification.CORE_PROP_SCHEMA, v, problems);
        return desc == null ? null : desc.getValue();
    }

    private static ConfigValue followPointer(ConfigValue document, String pointer)
    {
        ConfigValue current = document;
        // The leading "/" is removed and empty segments are skipped, so "/" yields the whole
        // document and "//a" is read like "/a".
        for (String raw : pointer.substring(1).split("/", -1))
        {
            if (raw.isEmpty())
            {
                continue;
            }
            // "~1" is replaced before "~0", so "~01" becomes the literal "~1". The reverse order
            // would turn it into "/". "a~1b" becomes "a/b".
            String element = raw.replace("~1", "/").replace("~0", "~");
            if (current.valueType() == ConfigValueType.OBJECT)
            {
                current = ((ConfigObject) current).get(element);
            }
            else if (current.valueType() == ConfigValueType.LIST && element.matches("\\d{1,9}"))
            {
                ConfigList list = (ConfigList) current;
                int idx = Integer.parseInt(element);
                current = idx < list.size() ? list.get(idx) : null;
            }
            else
            {
                // A scalar cannot be stepped into, so the pointer fails.
                current = null;
            }
            if (current == null)
            {
                return null;
            }
        }
        return current;
    }

    /**
     * Searches depth first and checks each object before its children. An object matches "foo" if
     * its $anchor is "foo" or its $id is "#foo". The first match found is returned, and non-string
     * values never match.
     */
    private static ConfigValue findAnchor(ConfigValue value, String anchor)
    {
        if (value.valueType() == ConfigValueType.OBJECT)
        {
            ConfigObject o = (ConfigObject) value;
            ConfigValue a = o.get(JSONSchemaSpecification.CORE_PROP_ANCHOR);
            ConfigValue id = o.get(JSONSchemaSpecification.CORE_PROP_ID);
            if ((a != null && anchor.equals(a.unwrapped())) || (id != null && ("#" + anchor).equals(id.unwrapped())))
            {
                return o;
            }
            for (ConfigValue child : o.values())
            {
                ConfigValue found = findAnchor(child, anchor);
                if (found != null)
                {
                    return found;
                }
            }
        }
        else if (value.valueType() == ConfigValueType.LIST)
        {
            for (ConfigValue child : (ConfigList) value)
            {
                ConfigValue found = findAnchor(child, anchor);
                if (found != null)
                {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Finds the schema of a configuration class among the schemas named by the
     * {@link SchemaInfoProvider}s this loader's class loader sees (matched on the schemas'
     * {@value JSONSchemaSpecification#METADATA_PROP_CONFIG_TYPE} and
     * {@value JSONSchemaSpecification#METADATA_PROP_CONFIG_CLASS_NAME}, ignoring case).
     *
     * @param configType      the configuration type (a package name)
     * @param configClassName the simple class name
     * @return the schema, or null if none describes the class
     */
    public synchronized Schema findConfigSchema(String configType, String configClassName)
    {
        BasicUtils.assertNotNull("configType", configType);
        BasicUtils.assertNotNull("configClassName", configClassName);
        // The index is built once per loader. Providers or schemas that become visible later are
        // not seen.
        if (configSchemas == null)
        {
            configSchemas = new HashMap<>();
            for (SchemaInfoProvider provider : ServiceLoader.load(SchemaInfoProvider.class, classLoader))
            {
                Set<String> paths = provider.getSchemaResourcePaths();
                // A provider returning null is skipped like one returning an empty set.
                if (paths == null)
                {
                    continue;
                }
                for (String path : paths)
                {
                    indexConfigSchema(path);
                }
            }
        }
        // Keys are lowercased on both sides, so type "com.example" with class "Foo" is found under
        // "com.example.foo" whatever the case.
        return configSchemas.get((configType + "." + configClassName).toLowerCase());
    }

    private void indexConfigSchema(String path)
    {
        SchemaReference ref;
        try
        {
            // A path that does not parse is logged and skipped, so one bad entry does not stop
            // indexing.
            ref = new SchemaReference(path);
        }
        catch (ValidationException e)
        {
            DEBUG_LOGGER.debug("ignoring schema path {}: {}", path, e.getMessage());
            return;
        }
        // The load also fills the document cache, so later references to these schemas are not
        // parsed again.
        SchemaLoadResult res = load(ValueDescriptorFactory.asSchemaReference(null, ref,
            new ValidatorOrigin(SchemaMessageBundle.VALIDATOR_EXTERNAL_SCHEMA_DESC, -1)));
        // A schema that is not found or has errors is left out of the index, and no exception is
        // thrown.
        if (res == null || res.hasErrors())
        {
            DEBUG_LOGGER.debug("cannot load schema {}: {}", path, res == null ? "not found" : res.getProblems());
            return;
        }
        ConfigObject o = res.getSchema().asConfigObject();
        ConfigValue type = o.get(JSONSchemaSpecification.METADATA_PROP_CONFIG_TYPE);
        ConfigValue className = o.get(JSONSchemaSpecification.METADATA_PROP_CONFIG_CLASS_NAME);
        // Both metadata properties must be at the schema's root. If two schemas share a key, the
        // one indexed later replaces the earlier one.
        if (type != null && className != null)
        {
            configSchemas.put((type.unwrapped() + "." + className.unwrapped()).toLowerCase(), res.getSchema());
        }
    }
}
