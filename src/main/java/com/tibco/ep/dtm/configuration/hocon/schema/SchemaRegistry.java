package com.tibco.ep.dtm.configuration.hocon.schema;

import com.tibco.ep.dtm.configuration.hocon.schema.draft06.ObjectPropertiesHandlerDraft06;
import com.tibco.ep.dtm.configuration.hocon.util.BasicUtils;
import com.tibco.ep.dtm.configuration.hocon.util.ValidationException;
import com.tibco.ep.dtm.logging.LoggingHelpers;
import com.typesafe.config.ConfigValue;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class loads and indexes schemas into a schema registry.
 *
 * <p>
 *     Schemas are provided by {@link SchemaInfoProvider} implementations; each provider
 *     provides a set of schema resource paths. The loaded schemas are indexed by
 *     configuration type, configuration class name, category and keyword.
 * </p>
 * 
 */
public class SchemaRegistry implements Iterable<SchemaRegistry.SchemaInfo> {
	private static final Logger DEBUG_LOGGER = LoggerFactory.getLogger(SchemaRegistry.class);
    
    /**
     * Inline flag group used to make every pattern search case-insensitive.
     */
    private static final String INSENSITIVE_PREFIX = "(?i:";
    private static final String INSENSITIVE_SUFFIX = ")";

    /**
     * Contains interesting information about a schema from the registry.
     *
     */
    public static class SchemaInfo implements Comparable<SchemaInfo> {
        private static final String CONFIG_NAME_TEMPLATE = "sample-%s-document";
        private static final String DEFAULT_CONFIG_TYPE = "com.example.type";
        private static final String DEFAULT_CONFIG_CLASS_NAME = "SampleConfig";

        private final Schema schema;
        private final String configClassName;
        private final String configType;
        private final String label;
        private final String description;
        private final String primaryCategory;
        private final Set<String> otherCategories;
        private final String schemaResourcePath;
        
        private final SampleGenerator sampleGenerator;

        /**
         * All metadata is read once here, so the getters return these values. The sample generator
         * receives the class name as it was read, possibly null.
         */
        SchemaInfo(String schemaResourcePath, Schema schema, SchemaLoader schemaLoader) {
            SchemaNavigator nav = new SchemaNavigator(schema, schemaLoader);
            SchemaExplorer explorer = new SchemaExplorer(nav);

            this.description = explorer.getDescription();
            this.configType = explorer.getConfigType();
            this.configClassName = explorer.getConfigClassName();
            this.label = explorer.getTitle();
            this.primaryCategory = explorer.getPrimaryCategory();
            this.otherCategories = explorer.getOtherCategories();
            this.schemaResourcePath = schemaResourcePath;
            this.schema = schema;
            this.sampleGenerator = new SampleGenerator(nav, configClassName);
        }

        public String getSchemaResourcePath() {
            return schemaResourcePath;
        }

        public Schema getSchema() {
            return schema;
        }
        
        public String getConfigClassName() {
            return configClassName;
        }

        public String getLabel() {
            return label;
        }

        public String getDescription() {
            return description;
        }

        public String getConfigType() {
            return configType;
        }
        
        public String getPrimaryCategory() {
            return primaryCategory;
        }
        
        public Set<String> getOtherCategories() {
            // return a copy so callers cannot modify the internal set
            return new HashSet<>(otherCategories);
        }

        /**
         * Deprecated. Returns a generated configuration sample in construct form. 
         * Can be used to create new configurations.
         *
         * @param requiredOnly true to generate a sample with required properties only;
         *                     false for a full sample with all properties, values, and comments
         * @return a generated sample, returned in HOCON form
         * @deprecated {@link #getSampleConfig(SampleGenerator.GenerateBehavior)}
         */
        @Deprecated
        public com.typesafe.config.Config getSampleConfig(boolean requiredOnly) {
            return sampleGenerator.getSampleConfig(requiredOnly);
        }

        /**
         * Returns a generated configuration sample in construct form. Can be
         * used to create new configurations.
         * @param generateBehavior options how to generate the config
         *
         * @return a generated sample config object
         */
        public com.typesafe.config.Config getSampleConfig(SampleGenerator.GenerateBehavior generateBehavior) {
            return sampleGenerator.getSampleConfig(generateBehavior);
        }

        /**
         * Returns a generated configuration sample in json document form. Can
         * be used to create sample documents.
         * 
         * @param requiredOnly true to generate a sample with required properties only;
         *                     false for a full sample with all properties, values, and comments
         * @return a generated JSON document containing the sample content
         */
        public String getSampleDocument(boolean requiredOnly) {
            return getSampleDocument(new ConfigRenderer.RenderOptions(), requiredOnly);
        }
        
        /**
         * Returns a generated configuration sample in json document form. Can
         * be used to create sample documents.
         * 
         * @param options options to use for rendering the config file
         * @param requiredOnly true to generate a sample with required properties only;
         *                     false for a full sample with all properties, values, and comments
         * @return a generated JSON document containing the sample content
         */
		public String getSampleDocument(ConfigRenderer.RenderOptions options, boolean requiredOnly) {
			BasicUtils.assertNotNull("options", options);

			// StringWriter holds its text in memory, so neither writing nor closing it performs
			// I/O. The catch branch only satisfies the declared IOException and yields "".
			try (StringWriter sw = new StringWriter()) {
				getSampleDocument(options, requiredOnly, sw);
				return sw.toString();
			} catch (IOException e) {
				// shouldn't ever happen!
				return "";
			}
		}
        
        /**
         * Writes a generated configuration sample to a writer in an appropriate
         * document format. Can be used to create sample documents.
         * 
         * @param requiredOnly true to generate a sample with required properties only;
         *                     false for a full sample with all properties, values, and comments
         * @param writer the writer to write to
         * @throws IOException on an I/O error
         */
        public void getSampleDocument(boolean requiredOnly, Writer writer) throws IOException {
            getSampleDocument(new ConfigRenderer.RenderOptions(), requiredOnly, writer);
        }

        
        /**
         * Writes a generated configuration sample to a writer in an appropriate
         * document format. Can be used to create sample documents.
         * 
         * @param options options to use for rendering the config file
         * @param requiredOnly true to generate a sample with required properties only;
         *                     false for a full sample with all properties, values, and comments
         * @param writer the writer to write to
         * @throws IOException on an I/O error
         */
		public void getSampleDocument(ConfigRenderer.RenderOptions options, boolean requiredOnly, Writer writer) throws IOException {
			BasicUtils.assertNotNull("options", options);
			BasicUtils.assertNotNull("writer", writer);

			// Work on a copy so the caller's options stay unchanged
			ConfigRenderer.RenderOptions localOptions = options.copyOf();

			// Only null falls back to the default; an empty type is used as it is.
			String displayConfigType;
			if (configType != null) {
				displayConfigType = configType;
			} else {
				displayConfigType = DEFAULT_CONFIG_TYPE;
			}

			// Only null falls back to the default; an empty class name is used as it is.
			String displayConfigClassName;
			if (configClassName != null) {
				displayConfigClassName = configClassName;
			} else {
				displayConfigClassName = DEFAULT_CONFIG_CLASS_NAME;
			}

			// The header is replaced only when the caller left the "***NONE***" marker; any other
			// header comment, including an empty one, is kept as given. The value is read from the
			// caller's options, which still equals the copy's at this point.
			if (options.getHeaderComment().equals("***NONE***")) {
				if (requiredOnly) {
					localOptions.setHeaderComment(MessageFormat.format(
							SchemaMessageBundle.SCHEMA_REGISTRY_CONFIG_HEADER_TEMPLATE_REQUIRED_ONLY,
							displayConfigType, displayConfigClassName));
				} else {
					localOptions.setHeaderComment(MessageFormat.format(
							SchemaMessageBundle.SCHEMA_REGISTRY_CONFIG_HEADER_TEMPLATE_ALL,
							displayConfigType, displayConfigClassName));
				}
			}

			// The envelope and comment settings are always forced on the copy, overriding whatever
			// the caller set. For example, class name "SampleConfig" gives envelope name
			// "sample-SampleConfig-document".
			localOptions.setWithEnvelope(true).setEnvelopeType(displayConfigType)
					.setEnvelopeName(String.format(CONFIG_NAME_TEMPLATE, displayConfigClassName))
					.setCommentAllValues(true).setPropertyComments(true);

			sampleGenerator.getSampleConfig(requiredOnly, localOptions, writer);
		}

        @Override
        public boolean equals(Object o) {
            if (o == this) return true;
            if (!(o instanceof SchemaInfo)) return false;
            // Equality uses only type and class name, not the resource path or the schema itself.
            // This is what makes the maps' sets hold at most one info per type/class pair.
            return Objects.equals(((SchemaInfo)o).configType, configType) && 
                   Objects.equals(((SchemaInfo)o).configClassName, configClassName);
        }

        @Override
        public int hashCode() {
            return Objects.hash(configType, configClassName);
        }

        @Override
        public int compareTo(SchemaInfo to) {
            // Ordering uses the resource path while equals ignores it, so two infos from different
            // paths with the same type and class name are equal yet compare as nonzero.
            return schemaResourcePath.compareTo(to.schemaResourcePath);
        }
    }
    
    /**
     * Contains a match description describing which schema(s) matched a search and
     * how they matched.
     *
     */
    public class MatchDescriptor implements Comparable<MatchDescriptor> {
        private final SchemaInfo schemaInfo;
        private final String howMatched;

        private MatchDescriptor(SchemaInfo schemaInfo, String howMatched) {
            BasicUtils.assertNotNull("schemaInfo", schemaInfo);
            BasicUtils.assertNotNull("howMatched", howMatched);
            this.schemaInfo = schemaInfo;
            this.howMatched = howMatched;
        }

        public SchemaInfo getSchemaInfo() {
            return schemaInfo;
        }

        public String getHowMatched() {
            return howMatched;
        }

        @Override
        public boolean equals(Object o) {
            if (o == this) return true;
            if (!(o instanceof MatchDescriptor)) return false;
            return Objects.equals(((MatchDescriptor)o).howMatched, this.howMatched) && 
                   Objects.equals(((MatchDescriptor)o).schemaInfo, this.schemaInfo);
        }

        @Override
        public int hashCode() {
            return Objects.hash(howMatched, schemaInfo);
        }

        @Override
        public int compareTo(MatchDescriptor to) {
            // Orders by resource path and then by match text, giving a stable order for results
            // that come from HashSets.
            int res = schemaInfo.getSchemaResourcePath().compareTo(to.schemaInfo.getSchemaResourcePath());
            if (res != 0) return res;
            return howMatched.compareTo(to.howMatched);
        }
    }
    
    private final Map<String, SchemaInfo> byConfigTypeAndConfigClassName = new HashMap<>();
    private final Map<String, Set<SchemaInfo>> byConfigType = new HashMap<>();
    private final Map<String, Set<SchemaInfo>> byConfigClassName = new HashMap<>();
    private final Map<String, Set<SchemaInfo>> byCategory = new HashMap<>();
    private final Map<String, Set<MatchDescriptor>> byKeyword = new HashMap<>();

    private final SchemaLoader schemaLoader;

    /**
     * Creates a schema registry loading schemas from {@link SchemaInfoProvider} implementations
     * found from the current thread's context class loader.
     */
    public SchemaRegistry() {
        // Thread.getContextClassLoader can return null, in which case the null check in the other
        // constructor fails.
        this(Thread.currentThread().getContextClassLoader());
    }

    /**
     * Creates a schema registry by searching the given class loader to find information about schemas.
     * Schema information is provided by {@link SchemaInfoProvider} implementations found within
     * the given class loader.
     *
     * @param classLoader the classloader to discover schemas from
     */
    public SchemaRegistry(ClassLoader classLoader) {
        BasicUtils.assertNotNull("classLoader",classLoader);
        DEBUG_LOGGER.debug("initializing schema registry from class loader {}", classLoader);
        this.schemaLoader = new SchemaLoader(classLoader);

        // Providers are discovered through ServiceLoader registrations in the given class loader.
        // A provider that cannot be instantiated throws ServiceConfigurationError out of this loop
        // and the constructor.
        for (SchemaInfoProvider provider : ServiceLoader.load(SchemaInfoProvider.class, classLoader)) {
            DEBUG_LOGGER.debug("found schema info provider {}", provider);
            Set<String> schemaResourcePaths = provider.getSchemaResourcePaths();
            // A provider returning null or an empty set contributes nothing and does not stop the
            // remaining providers.
            if (schemaResourcePaths == null || schemaResourcePaths.size() == 0) {
                DEBUG_LOGGER.debug("schema info provider {} returns no schema resource paths, ignoring", provider);
                continue;
            }

            for (String schemaResourcePath : provider.getSchemaResourcePaths()) {
                DEBUG_LOGGER.debug("loading information from schema at {}", schemaResourcePath);
                SchemaReference ref;
                try {
                    // A path rejected as a schema reference is logged at debug level and skipped,
                    // so a bad path never aborts registry construction.
                    ref = new SchemaReference(schemaResourcePath);
                } catch (ValidationException e) {
                    LoggingHelpers.debug(DEBUG_LOGGER, e);
                    continue;
                }

                ValueDescriptor<SchemaReference> refDesc = ValueDescriptorFactory.asSchemaReference(null, ref, new ValidatorOrigin(SchemaMessageBundle.VALIDATOR_EXTERNAL_SCHEMA_DESC, -1));
                SchemaLoadResult res = schemaLoader.load(refDesc);
                // A null result means the resource was not found; the schema is skipped rather
                // than treated as an error.
                if (res == null) {
                	DEBUG_LOGGER.debug("schema load of {} returns null, schema not found", schemaResourcePath);
                    continue;
                }
                // Schemas that load with errors are skipped entirely and indexed nowhere.
                if (res.hasErrors()) {
                    LoggingHelpers.debug(DEBUG_LOGGER, res.toException());
                    continue;
                }

                DEBUG_LOGGER.debug("successfully loaded schema from {}", schemaResourcePath);
                SchemaInfo info = new SchemaInfo(schemaResourcePath, res.getSchema(), schemaLoader);

                // Only schemas with both a non-empty type and a non-empty class name enter the
                // combined map, which is also what iterator() walks.
                if (!BasicUtils.isEmpty(info.getConfigClassName()) && !BasicUtils.isEmpty(info.getConfigType())) {
                    String key = info.getConfigType() + "." + info.getConfigClassName();
                    // The combined key is lower-cased, so lookups in getSchemaInfo ignore case.
                    // For example, type "com.example.type" with class "SampleConfig" is stored as
                    // "com.example.type.sampleconfig". A later schema with the same key replaces
                    // the earlier one.
                    byConfigTypeAndConfigClassName.put(key.toLowerCase(), info);
                    DEBUG_LOGGER.trace("added schema at {} to type/class map with key {}", schemaResourcePath, key);
                } else {
                    DEBUG_LOGGER.debug("not adding schema at {} to type/class map, missing type and/or class", schemaResourcePath);
                }
                
                if (!BasicUtils.isEmpty(info.getConfigClassName())) {
                    // Unlike the combined map, the class name, type and category maps keep keys in
                    // their original case. Pattern searches still match regardless of case.
                    addToMap(info.getConfigClassName(), info, byConfigClassName);
                    DEBUG_LOGGER.trace("added schema at {} to config class name map with key {}", schemaResourcePath, info.getConfigClassName());
                } else {
                    DEBUG_LOGGER.debug("not adding schema at {} to class map, missing class", schemaResourcePath);
                }

                if (!BasicUtils.isEmpty(info.getConfigType())) {
                    addToMap(info.getConfigType(), info, byConfigType);
                    DEBUG_LOGGER.trace("added schema at {} to config type map with key {}", schemaResourcePath, info.getConfigType());
                } else {
                    DEBUG_LOGGER.debug("not adding schema at {} to type map, missing type", schemaResourcePath);
                }
                
                if (!BasicUtils.isEmpty(info.getPrimaryCategory())) {
                    addToMap(info.getPrimaryCategory(), info, byCategory);
                    DEBUG_LOGGER.trace("added schema at {} to category map with key \"{}\"", schemaResourcePath, info.getPrimaryCategory());
                } else {
                    DEBUG_LOGGER.debug("not adding schema at {} to category map by primary category, missing primary category", schemaResourcePath);
                }
                
                for (String category : info.getOtherCategories()) {
                    if (!BasicUtils.isEmpty(category)) {
                        addToMap(category, info, byCategory);
                    }
                    DEBUG_LOGGER.trace("added schema at {} to category map with key \"{}\"", schemaResourcePath, category);
                }

                setupKeyMap(info, byKeyword);
            }
        }

        DEBUG_LOGGER.debug("schema registry load complete, {} config class names, {} config types, {} categories, {} keys", byConfigTypeAndConfigClassName.size(), byConfigType.size(), byCategory.size(), byKeyword.size());
    }

    /**
     * Creates the set the first time a key is seen. Membership uses the element's equals, so for
     * SchemaInfo a second schema with the same type and class name, including two with both null,
     * is not added under a key that already holds one.
     */
    private <T> void addToMap(String key, T info, Map<String, Set<T>> map) {
        Set<T> value = map.get(key);
        if (value == null) {
            value = new HashSet<>();
            map.put(key, value);
        }
        value.add(info);
    }

    /**
     * A schema can appear several times under one keyword, once per way it matched. For example, a
     * class name that equals one of its property names gives two descriptors, each with its own
     * howMatched text.
     */
    private void setupKeyMap(SchemaInfo info, Map<String, Set<MatchDescriptor>> map) {
        DEBUG_LOGGER.trace("indexing schema at {} by class name, type, category, label, and properties", info.getSchemaResourcePath());
        if(!BasicUtils.isEmpty(info.getConfigClassName())) addToMap(info.getConfigClassName(), new MatchDescriptor(info, MessageFormat.format(SchemaMessageBundle.SCHEMA_REGISTRY_DESC_WITH_CONFIG_CLASS_NAME, info.getConfigClassName())), map);
        if(!BasicUtils.isEmpty(info.getConfigType())) addToMap(info.getConfigType(), new MatchDescriptor(info, MessageFormat.format(SchemaMessageBundle.SCHEMA_REGISTRY_DESC_WITH_CONFIG_TYPE, info.getConfigType())), map);
        if(!BasicUtils.isEmpty(info.getPrimaryCategory())) addToMap(info.getPrimaryCategory(), new MatchDescriptor(info, MessageFormat.format(SchemaMessageBundle.SCHEMA_REGISTRY_DESC_WITH_CATEGORY, info.getPrimaryCategory())), map);
        for (String category : info.getOtherCategories()) {
            if(!BasicUtils.isEmpty(category)) addToMap(category, new MatchDescriptor(info, MessageFormat.format(SchemaMessageBundle.SCHEMA_REGISTRY_DESC_WITH_CATEGORY, category)), map);
        }
        if(!BasicUtils.isEmpty(info.getLabel())) addToMap(info.getLabel(), new MatchDescriptor(info, MessageFormat.format(SchemaMessageBundle.SCHEMA_REGISTRY_DESC_WITH_LABEL, info.getLabel())), map);
        setupPropertyMap(info.getSchema(), info, map);
    }

    /**
     * Indexes only the direct property names of this schema, then recurses into each applicator
     * subschema so that their direct properties are indexed under the same SchemaInfo. Property
     * names are stored in their original case.
     */
    private void setupPropertyMap(Schema schema, SchemaInfo schemaInfo, Map<String, Set<MatchDescriptor>> map) {
        // add all direct sub-properties to the map
        for (String propName : new ObjectPropertiesHandlerDraft06(schemaLoader).handleProperty(schema).getPropertiesSchemas().keySet()) {
            addToMap(propName, new MatchDescriptor(schemaInfo, MessageFormat.format(SchemaMessageBundle.SCHEMA_REGISTRY_DESC_WITH_PROPERTY, propName)), map);
        }
        // add all direct applicator sub-properties to the map
        JSONSchemaSpecification specification = JSONSchemaSpecificationFactory.getSpecification(schema.getMetaSchemaID());
        specification.processApplicatorProperties(schema.asConfigObject(), new JSONSchemaSpecification.ApplicatorSchemaCallback() {
            @Override
            public void processSchema(ValueDescriptor<ConfigValue> schemaObjectDesc,
                    JSONSchemaSpecification.ApplicatorPropertyInfo info) {
                // The child schema's id is the parent's id extended by the applicator property
                // name.
                Schema sub = specification.createSchema(schemaObjectDesc.getValue(), schema.getID().createChildReference(info.getPropName()));
                setupPropertyMap(sub, schemaInfo, map);
            }

            @Override
            public void processSchemaAssocMember(ValueDescriptor<ConfigValue> schemaObjectDesc,
                                                 JSONSchemaSpecification.ApplicatorPropertyInfo info,
                                                 String key) {
                // For members keyed by name, the child id adds both the applicator property name
                // and the member key.
                Schema sub = specification.createSchema(schemaObjectDesc.getValue(), schema.getID().createChildReference(info.getPropName(), key));
                setupPropertyMap(sub, schemaInfo, map);
            }

            @Override
            public void processSchemaListMember(ValueDescriptor<ConfigValue> schemaObjectDesc,
                                                JSONSchemaSpecification.ApplicatorPropertyInfo info,
                                                int index) {
                // For list members, the index becomes a path segment; for example, the first
                // member adds "0" after the property name.
                Schema sub = specification.createSchema(schemaObjectDesc.getValue(), schema.getID().createChildReference(info.getPropName(), Integer.toString(index)));
                setupPropertyMap(sub, schemaInfo, map);
            }
        });
    }
    
    @Override
    public Iterator<SchemaInfo> iterator() {
        // Iterates only schemas that have both a type and a class name; where two schemas share a
        // key, only the last one loaded appears. Iteration order follows the HashMap and is not
        // sorted.
        return byConfigTypeAndConfigClassName.values().iterator();
    }

    /**
     * Retrieve all categories found in the registry.
     */
    public Set<String> allCategories() {
        // Returns the HashMap's live key set; removing from it also removes the category from the
        // registry's index.
        return byCategory.keySet();
    }
    

    /**
     * Retrieve all configuration types in the registry.
     */
    public Set<String> allConfigTypes() {
        // Returns the HashMap's live key set; removing from it also removes the type from the
        // registry's index.
        return byConfigType.keySet();
    }
    
    /**
     * Retrieves all configuration classes in the given configuration type from the registry.
     * 
     * @param configType the configuration type to search
     */
    public Set<String> allConfigClassNamesInType(String configType) {
        BasicUtils.assertNotNull("configType", configType);
        Set<String> result = new HashSet<>();
        Set<SchemaInfo> typeSchemas = byConfigType.get(configType);
        if (typeSchemas != null) {
            for (SchemaInfo info : typeSchemas) {
                // A schema indexed by type may have a null or empty class name, so the result can
                // contain null or "". The configType lookup is case-sensitive, unlike
                // getSchemaInfo.
                result.add(info.getConfigClassName());
            }
        }

        return result;
    }
    
    /**
     * Retrieves a schema information object matching by configuration class type and class name.
     * 
     * @param configType the configuration type to search
     * @param configClassName the configuration class
     * @return the matching {@link SchemaInfo} object, or null if no match is found
     */
    public SchemaInfo getSchemaInfo(String configType, String configClassName) {
        BasicUtils.assertNotNull("configType",configType);
        BasicUtils.assertNotNull("configClassName",configClassName);
        return byConfigTypeAndConfigClassName.get((configType+"."+configClassName).toLowerCase());
    }
    
    /**
     * Retrieves schema information objects matching by configuration class name, using a regular expression pattern.
     * 
     * @param configClassNamePattern the pattern to match
     * @return a set of {@link SchemaInfo} objects
     * @throws PatternSyntaxException if the regular expression is invalid
     */
    public Set<SchemaInfo> getSchemaInfoMatchingConfigClassNamePattern(String configClassNamePattern) throws PatternSyntaxException {
        BasicUtils.assertNotNull("configClassNamePattern",configClassNamePattern);
        return getSchemaInfoMatchingPattern(configClassNamePattern, byConfigClassName);
    }
    
    /**
     * Retrieves schema information objects matching by configuration type, using a regular expression pattern.
     * 
     * @param configTypePattern the pattern to match
     * @return a set of {@link SchemaInfo} objects
     * @throws PatternSyntaxException if the regular expression is invalid
     */
    public Set<SchemaInfo> getSchemaInfoMatchingConfigTypePattern(String configTypePattern) throws PatternSyntaxException {
        BasicUtils.assertNotNull("configTypePattern",configTypePattern);
        return getSchemaInfoMatchingPattern(configTypePattern, byConfigType);
    }
    
    /**
     * Retrieves schema information objects matching by category, using a regular expression pattern.
     * 
     * @param categoryPattern the pattern to match
     * @return a set of {@link SchemaInfo} objects
     * @throws PatternSyntaxException if the regular expression is invalid
     */
    public Set<SchemaInfo> getSchemaInfoMatchingCategoryPattern(String categoryPattern) throws PatternSyntaxException {
        BasicUtils.assertNotNull("categoryPattern",categoryPattern);
        return getSchemaInfoMatchingPattern(categoryPattern, byCategory);
    }
    
    
    /**
     * Retrieves match descriptors matching by a keyword pattern; the keyword pattern matches values of:
     * <ul>
     *     <li>configuration class name</li>
     *     <li>configuration types</li>
     *     <li>categories</li>
     *     <li>labels</li>
     *     <li>properties</li>
     * </ul>
     * <p>
     * The pattern must match the whole value, ignoring case.
     * </p> 
     * 
     * @param keywordPattern the pattern to match
     * @return a set of {@link MatchDescriptor} objects
     * @throws PatternSyntaxException if the regular expression is invalid
     */
    public Set<MatchDescriptor> getSchemaInfoMatchingKeywordPattern(String keywordPattern) throws PatternSyntaxException {
        BasicUtils.assertNotNull("keywordPattern",keywordPattern);
        return getSchemaInfoMatchingPattern(keywordPattern, byKeyword);
    }
    
    private <T> Set<T> getSchemaInfoMatchingPattern(String pattern, Map<String, Set<T>> map) throws PatternSyntaxException {
        try {
            // Wraps the pattern in an inline case-insensitive group unless it already starts with
            // "(?i:" and ends with ")". For example, "sample.*" becomes "(?i:sample.*)". Because
            // matches() is used below, the pattern must cover the whole key, not just part of it.
            String insensitivePattern = pattern.startsWith(INSENSITIVE_PREFIX) && pattern.endsWith(INSENSITIVE_SUFFIX) ? pattern : INSENSITIVE_PREFIX + pattern + INSENSITIVE_SUFFIX;
            Pattern p = Pattern.compile(insensitivePattern);
            Set<T> results = new HashSet<>();
            for (Map.Entry<String, Set<T>> ent : map.entrySet()) {
                // A key counts as a match if either the key as stored or its lower-case form
                // matches. Every set filed under a matching key is merged into the result, and
                // duplicates collapse through the elements' equals.
                if (p.matcher(ent.getKey()).matches() || p.matcher(ent.getKey().toLowerCase()).matches()) {
                    results.addAll(ent.getValue());
                }
            }
            
            return results;
        } catch (PatternSyntaxException e) {  // compile the original pattern so the error reported refers to it
            Pattern.compile(pattern);
            
            // If the original pattern compiles but the wrapped one did not, the method returns
            // null instead of a set, so callers of the public search methods can receive null.
            return null;   // reached only if the original pattern compiles
        }
    }
    
}
