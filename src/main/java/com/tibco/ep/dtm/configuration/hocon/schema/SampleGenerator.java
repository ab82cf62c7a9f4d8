package com.tibco.ep.dtm.configuration.hocon.schema;

import com.tibco.ep.dtm.configuration.hocon.schema.draft04.ArrayPropertiesHandlerDraft04;
import com.tibco.ep.dtm.configuration.hocon.schema.draft04.ObjectPropertiesHandlerDraft04;
import com.tibco.ep.dtm.configuration.hocon.schema.draft06.ArrayPropertiesHandlerDraft06;
import com.tibco.ep.dtm.configuration.hocon.schema.draft06.ObjectPropertiesHandlerDraft06;
import com.tibco.ep.dtm.configuration.hocon.util.BasicUtils;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;
import com.typesafe.config.ConfigObject;
import com.typesafe.config.ConfigValue;
import com.typesafe.config.ConfigValueFactory;
import com.typesafe.config.ConfigValueType;

import java.io.IOException;
import java.io.Writer;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * Generate sample contents for a schema. Consumers that do not want to traverse schema objects use the simpler
 * methods {@link #getSampleConfig(boolean)} or {@link #getSampleConfig(boolean, ConfigRenderer.RenderOptions)}.
 *
 */
public class SampleGenerator extends SchemaConsumer {

	/**
	 * Determine whether the generator should generate required properties only, default values only, or all properties.
	 */
	public enum GenerateBehavior {

		/**
		 * Only required properties will be generated.
		 */
		REQUIRED_ONLY,

		/**
		 * Only the explicit default values will be generated.
		 */
		DEFAULT_ONLY,

		/**
		 * All properties will be generated that are non-deprecated, and values from sample properties and the default
		 * property will be supplied to structures that contain those options.
		 */
		FULL
	};

	private static Logger DEBUG_LOGGER = LoggerFactory.getLogger(SampleGenerator.class);
	
	private static final String DEFAULT_ADDITIONAL_PROPERTY_SAMPLE_TEMPLATE = "sample-property-name-";
	private static final String SAMPLE_UNTYPED_PROPERTY_VALUE = "sample-value";
	private static final String ROOT_SCHEMA_PATH = "";

	private final SchemaNavigator navigator;
	private final String configClassName;
	
	/**
	 * Create a sample generator with a schema ID and a Java class name.
	 * 
	 * @param configType
	 *            The schema ID. This is a unique schema ID known to the default schema loader. This is a required
	 *            parameter.
	 * @param configClassName
	 *            The Java class name associated with the schema. This will be used as the root of the generated sample.
	 *            This is a required parameter.
	 */
	public SampleGenerator(String configType, String configClassName) {
		BasicUtils.assertNotNull("configType", configType);
		BasicUtils.assertNotNull("configClassName", configClassName);
		this.navigator = new SchemaNavigator(configType, configClassName);
		this.configClassName = configClassName;
	}

	/**
	 * Create a sample generator with a schema ID, a Java class name and a preferred class loader.
	 * 
	 * @param configType
	 *            The schema ID. This is a unique schema ID known to the default schema loader. This is a required
	 *            parameter.
	 * @param configClassName
	 *            The Java class name associated with the schema. This will be used as the root of the generated sample.
	 *            This is a required parameter.
	 * @param classLoader
	 *            The preferred class loader to use when loading schemas.
	 */
	public SampleGenerator(String configType, String configClassName, ClassLoader classLoader) {
		super(classLoader);
		BasicUtils.assertNotNull("configType", configType);
		BasicUtils.assertNotNull("configClassName", configClassName);
		this.navigator = new SchemaNavigator(configType, configClassName, classLoader);
		this.configClassName = configClassName;
	}

	/**
	 * Create a sample generator with a schema and a schema loader.
	 * 
	 * @param rootSchema
	 *            The root schema.
	 * @param schemaLoader
	 *            The schema loader to use when loading remote schemas.
	 */
	SampleGenerator(Schema rootSchema, SchemaLoader schemaLoader) {
		super(schemaLoader);
		BasicUtils.assertNotNull("rootSchema", rootSchema);
		this.navigator = new SchemaNavigator(rootSchema, schemaLoader);
		// Child generators are built through this constructor, so their results are never wrapped
		// in a class name.
		this.configClassName = null;
	}

	/**
	 * Create a sample generator with a navigator. Class name may be null.
	 * 
	 * @param navigator
	 *            The schema navigator.
	 * @param configClassName
	 *            The Java class name associated with the schema. If given, this will be used as the root of the
	 *            generated sample.
	 */
	public SampleGenerator(SchemaNavigator navigator, String configClassName) {
		// A null navigator throws NullPointerException here, and a null class name means the
		// sample is returned without a wrapping root key.
		super(navigator.getSchemaLoader());
		this.navigator = navigator;
		this.configClassName = configClassName;
	}

	/**
	 * Answer the schema navigator.
	 * 
	 * @return The navigator.
	 */
	public SchemaNavigator getNavigator() {
		return navigator;
	}

	/**
	 * Generate a sample configuration using the schema's explicitly marked sample properties and default values.
	 * 
	 * @param requiredOnly
	 *            True if only required properties should be generated.
	 * @param options
	 *            Rendering options.
	 * @return The {@link String} value generated, non-null.
	 */
	public String getSampleConfig(boolean requiredOnly, ConfigRenderer.RenderOptions options) {
		BasicUtils.assertNotNull("options", options);
		// The navigator is stored in the caller's options before rendering, so the same options
		// object is changed by this call.
		options.setNavigator(this.navigator);
		Config config = getSampleConfig(requiredOnly);
		// A failed generation gives an empty string here, while the Writer variant throws
		// IOException instead.
		return config == null ? "" : new ConfigRenderer().render(config, options);
	}

	/**
	 * Generate a sample configuration using the schema's explicitly marked sample properties and default values.
	 * 
	 * @param requiredOnly
	 *            True if only required properties should be generated.
	 * @param options
	 *            Rendering options.
	 * @param writer
	 *            A {@link Writer} to receive the results.
	 * @throws IOException
	 *             if the sample value was not generated or could not be written 
	 */
	public void getSampleConfig(boolean requiredOnly, ConfigRenderer.RenderOptions options, Writer writer)
			throws IOException {
		BasicUtils.assertNotNull("options", options);
		BasicUtils.assertNotNull("writer", writer);
		options.setNavigator(this.navigator);
		Config config = getSampleConfig(requiredOnly);
		if (config == null) {
			throw new IOException(SchemaMessageBundle.SAMPLE_GENERATE_ERROR);
		}
		new ConfigRenderer().render(config, options, writer);
	}

	/**
	 * Generate a sample configuration using the schema's explicitly marked sample properties and default values.
	 * 
	 * @param requiredOnly
	 *            True if only required properties should be generated.
	 * @return The {@link Config} value generated, which may be empty. Null is returned if a value cannot be generated.
	 * 
	 * @deprecated Use {@link #getSampleConfig(GenerateBehavior)} for the equivalent functionality
	 */
	@Deprecated
	public Config getSampleConfig(boolean requiredOnly) {
		return getSampleConfig(requiredOnly ? GenerateBehavior.REQUIRED_ONLY : GenerateBehavior.FULL);
	}

	/**
	 * Answer a sample configuration using the schema's explicitly marked sample properties and default values.
	 * 
	 * @param generateBehavior
	 *            Whether required values, default values or full values should be generated.
	 *            
	 * @return The {@link Config} value generated, which may be empty. Null is returned if a value cannot be generated.
	 */
	public Config getSampleConfig(GenerateBehavior generateBehavior) {
		BasicUtils.assertNotNull("generateBehavior", generateBehavior);
		// The root is always treated as required, and cycle detection starts empty for each
		// top-level call.
		Optional<ConfigValue> result = getSampleValue(true, generateBehavior, new HashSet<>());
		// Null means failure and an empty Optional means success with nothing to show, so the two
		// are mapped to null and an empty Config.
		if (result == null) {
			// failure
			DEBUG_LOGGER.trace("no sample could be generated");
			return null;
		} else if (!result.isPresent()) {
			// success but value is empty
			return ConfigFactory.empty();
		} else {
			ConfigValue configContents;
			if (configClassName == null) {
				DEBUG_LOGGER.trace("unknown config class name, class name will not wrap the generated sample");
				configContents = result.get();
			} else {
				DEBUG_LOGGER.trace("config class name is {}, adding to sample root", configClassName);
				String configDesc;
				if (generateBehavior.equals(GenerateBehavior.DEFAULT_ONLY)) {
					configDesc = MessageFormat.format(SchemaMessageBundle.SAMPLE_GENERATE_DEFAULT_CONFIG_DESC, navigator.getRootSchema().getID());
				} else {
					configDesc = MessageFormat.format(SchemaMessageBundle.SAMPLE_GENERATE_SAMPLE_CONFIG_DESC, navigator.getRootSchema().getID());
				}
				// withValue reads the class name as a path expression, so a dotted name such as
				// "a.b.C" nests the sample under a, then b, then C.
				configContents = ConfigFactory.empty(configDesc).withValue(configClassName, result.get())
						.root();
			}
			DEBUG_LOGGER.trace("generated sample is {}", configContents);
			// Without a class name to wrap it, a root sample that is not an object, such as an
			// array or a string, cannot become a Config and gives null.
			if (configContents.valueType().equals(ConfigValueType.OBJECT)) {
				return ((ConfigObject) configContents).toConfig();
			}
			return null;
		}
	}

	/*
	 * Do the work of generating a sample value. Nulls are returned here to indicate failure; Optional values are
	 * returned to indicate success but empty results.
	 */
	private Optional<ConfigValue> getSampleValue(boolean required, GenerateBehavior generateBehavior, Set<SchemaReference> cycleDetect) {
		// Every generator, including each child, navigates from the root of its own schema, so the
		// empty path always means "this schema".
		Schema schema = navigator.getSchemaForPath(ROOT_SCHEMA_PATH);
		if (schema == null) {
			DEBUG_LOGGER.trace("generating sample value {} in {}, no schema found, returning null", ROOT_SCHEMA_PATH, navigator.getRootSchema());
			return null;
		}
		JSONSchemaSpecification specification = JSONSchemaSpecificationFactory.getSpecification(schema.getMetaSchemaID());
		List<Schema.Type> types = schema.getTypes();
		ConfigObject schemaConfigObject = schema.asConfigObject();
		ConfigValue sampleVal;
		ConfigValue defaultVal;

		// The order matters: the required-only skip and the deprecation skip come first, then an
		// explicit sample, then the default, then the no-descend flag. Only when all of these fail
		// does it recurse. In DEFAULT_ONLY the sample is skipped, but defaults are used in every
		// mode.
		if (!required && generateBehavior.equals(GenerateBehavior.REQUIRED_ONLY)) {
			// ignore if not required
			DEBUG_LOGGER.trace("generating sample value for {}, item not required and generating required only, ignoring", schema);
			return Optional.empty();
		} else if (specification.getSchemaDeprecatedIndicator(schema.asConfigObject()) != null) {
			// always ignore deprecated items
			DEBUG_LOGGER.trace("generating sample value for {}, item is deprecated, ignoring", schema);
			return Optional.empty();
		} else if (!generateBehavior.equals(GenerateBehavior.DEFAULT_ONLY) && (sampleVal = getValidSampleValue(schema, schemaConfigObject)) != null) {
			// use schema sample only if generateBehavior does not dictate using default only
			return Optional.of(sampleVal);
		} else if ((defaultVal = getValidDefaultValue(schema, schemaConfigObject)) != null) {
			// otherwise use a valid default value
			return Optional.of(defaultVal);
		} else if (stopDescending(schemaConfigObject)) {
			DEBUG_LOGGER.trace("generating sample value for {}, schema says stop descending, returning", schema);
			return Optional.empty();
		}
		// if we get here the property cannot be short-circuited by deprecated, sample properties, default value
		// or stopping descent so recurse if the type is an object/array
		if (types != null) {
			boolean hasObjectType = false;
			boolean hasArrayType = false;
			for (Schema.Type type : types) {
				if (type.equals(Schema.Type.OBJECT)) {
					hasObjectType = true;
				} else if (type.equals(Schema.Type.ARRAY)) {
					hasArrayType = true;
				}
			}
			// When a schema lists several types, object wins over array, and both win over any
			// primitive type.
			if (hasObjectType) {
				// "object" type takes precedence over other types, generate property values
				return getSampleObjectValue(schema, generateBehavior, cycleDetect);
			} else if (hasArrayType) {
				// "array" type takes precedence over primitive types, generate array element values
				return getSampleArrayValue(schema, generateBehavior, cycleDetect);
			}
			DEBUG_LOGGER.trace("generating sample value for {}, typed item, no sample, no default, ignoring", schema);
			// not an object or array, nothing to render
			return Optional.empty();
		} else if (generateBehavior.equals(GenerateBehavior.DEFAULT_ONLY)) {
			// untyped item (could be anything) but in default-only mode-- ignore
			DEBUG_LOGGER.trace("generating sample value for {}, untyped item, no sample, no default, default-only behavior, ignoring", schema);
			return Optional.empty();
		} else {
			// untyped
			DEBUG_LOGGER.trace("generating sample value for {}, untyped item, no sample, no default, returning fixed string", schema);
			return Optional.of(ConfigValueFactory.fromAnyRef(SAMPLE_UNTYPED_PROPERTY_VALUE));
		}
	}

	/*
	 * Process schema properties pertaining to the "object" schema type.
	 */
	@SuppressWarnings("unchecked")
	private Optional<ConfigValue> getSampleObjectValue(Schema schema, GenerateBehavior generateBehavior, Set<SchemaReference> cycleDetect) {
		ObjectPropertiesHandlerDraft04.PropertiesResult result = new ObjectPropertiesHandlerDraft06(getSchemaLoader())
				.handleProperty(schema);
		List<String> requiredProperties = result.getRequiredProperties();
		String configDesc;
		if (generateBehavior.equals(GenerateBehavior.DEFAULT_ONLY)) {
			configDesc = MessageFormat.format(SchemaMessageBundle.SAMPLE_GENERATE_DEFAULT_CONFIG_DESC, navigator.getRootSchema().getID());
		} else {
			configDesc = MessageFormat.format(SchemaMessageBundle.SAMPLE_GENERATE_SAMPLE_CONFIG_DESC, navigator.getRootSchema().getID());
		}
		ConfigObject objectDef = ConfigFactory.empty(configDesc).root();
		// If minProperties is absent it is 0 for REQUIRED_ONLY and 1 otherwise, and maxProperties
		// falls back to the minimum. So in FULL with neither given, at most one synthetic property
		// is added.
		long minProperties = result.getMinProperties() != -1 ? result.getMinProperties()
				// if not given, use REQUIRED only=0, else FULL or DEFAULT_ONLY = 1
				: (generateBehavior.equals(GenerateBehavior.REQUIRED_ONLY) ? 0l : 1l);
		long maxProperties = result.getMaxProperties() != -1 ? result.getMaxProperties() : minProperties;
		// The count includes the named properties. With two named properties and the default
		// limits of 1, the pattern and additional steps below add nothing.
		int propertyCount = 0;
		if (result.getPropertiesSchemas().size() > 0) {
			DEBUG_LOGGER.trace("generating sample value for {}, object type, min properties {}, max properties {}, iterating property schemas", schema, minProperties, maxProperties);
			for (Map.Entry<String, Schema> ent: result.getPropertiesSchemas().entrySet()) {
				SchemaReference propSchemaRef = getPossibleSchemaReference(ent.getValue());
				if (propSchemaRef != null && cycleDetect.contains(propSchemaRef)) {
					DEBUG_LOGGER.debug("cycle detected with {}, ignoring property", propSchemaRef);
					continue;
				}
				// Each child gets its own copy, so a reference blocks only its own descendants and
				// never a sibling branch.
				Set<SchemaReference> childCycleDetect = new HashSet<>(cycleDetect);
				if (propSchemaRef != null) {
					childCycleDetect.add(propSchemaRef);
				}
				SampleGenerator propGenerator = new SampleGenerator(ent.getValue(),
						getSchemaLoader());
				// A named property is generated only if the required list contains it or the mode
				// is not REQUIRED_ONLY.
				Optional<ConfigValue> propDef = propGenerator.getSampleValue(requiredProperties.contains(ent.getKey()), generateBehavior, childCycleDetect);
				if (propDef != null && propDef.isPresent()) {
					objectDef = objectDef.withValue(ent.getKey(), propDef.get());
					propertyCount++;
				}
			}
		}
		
		// Pattern and additional properties never take part in DEFAULT_ONLY output, because their
		// names are synthetic.
		if (result.getPatternPropertiesSchemas().size() > 0 && !generateBehavior.equals(GenerateBehavior.DEFAULT_ONLY)) {
			DEBUG_LOGGER.trace("generating sample value {}, object type, min properties {}, max properties {}, iterating pattern properties schemas", schema, minProperties, maxProperties);
			boolean generatedAtLeastOneProperty = false;
			// generate synthetic property names from the pattern templates until the minimum is reached
			while (propertyCount < minProperties && propertyCount < maxProperties) {
				generatedAtLeastOneProperty = false;
				// Going through the patterns in a predictable order keeps the generated names
				// stable from run to run.
				for (Map.Entry<String, Schema> patternEnt : BasicUtils.predictableOrder(result.getPatternPropertiesSchemas()).entrySet()) {
					String patternStr = patternEnt.getKey();
					Schema patternSchema = patternEnt.getValue();
					String template = result.getSamplePatternPropertiesTemplates().get(patternStr);
					// A pattern with no sample template is never used to invent names.
					if (template == null) {
						continue;
					}
					// The name is the template plus the current count. For example, template
					// "item-" with 2 properties already present gives "item-2", and it is used
					// only if the pattern accepts it.
					String samplePropertyName = template + propertyCount;
					if (!result.getCompiledPatterns().get(patternStr).matcher(samplePropertyName).matches()) {
						continue;
					}
					SchemaReference propSchemaRef = getPossibleSchemaReference(patternEnt.getValue());
					if (propSchemaRef != null && cycleDetect.contains(propSchemaRef)) {
						DEBUG_LOGGER.debug("cycle detected with {}, ignoring property", propSchemaRef);
						continue;
					}
					Set<SchemaReference> childCycleDetect = new HashSet<>(cycleDetect);
					if (propSchemaRef != null) {
						childCycleDetect.add(propSchemaRef);
					}
					SampleGenerator propGenerator = new SampleGenerator(patternSchema,
							getSchemaLoader());
					// Synthetic properties are generated as required, because the only reason to
					// create them is to reach the minimum count.
					Optional<ConfigValue> propDef = propGenerator.getSampleValue(true, generateBehavior, childCycleDetect);
					if (propDef != null && propDef.isPresent()) {
						objectDef = objectDef.withValue(template + propertyCount, propDef.get());
						propertyCount++;
						generatedAtLeastOneProperty = true;
						if (propertyCount >= minProperties || propertyCount >= maxProperties) {
							break;
						}
					}
				}
				if (!generatedAtLeastOneProperty) {
					break;
				}
			}
		}
		
		if (result.getAdditionalPropertiesSchema() != null && !generateBehavior.equals(GenerateBehavior.DEFAULT_ONLY)) {
			DEBUG_LOGGER.trace("generating sample value for {}, object type, min properties {}, max properties {}, using additional-properties schema", schema, minProperties, maxProperties);
			String template; 
			if (result.getSampleAdditionalPropertiesTemplate() != null) {
				template = result.getSampleAdditionalPropertiesTemplate();
			} else {
				template = DEFAULT_ADDITIONAL_PROPERTY_SAMPLE_TEMPLATE;
			}
			boolean generatedProperty;
			// In this do-while, continue jumps straight to the condition with generatedProperty
			// already false, so a cyclic schema ends the loop. The loop also ends when the child
			// produces nothing.
			do {
				if (propertyCount >= minProperties || propertyCount >= maxProperties) {
					break;
				}
				SchemaReference propSchemaRef = getPossibleSchemaReference(result.getAdditionalPropertiesSchema());
				generatedProperty = false;
				if (propSchemaRef != null && cycleDetect.contains(propSchemaRef)) {
					DEBUG_LOGGER.debug("cycle detected with {}, ignoring property", propSchemaRef);
					continue;
				}
				Set<SchemaReference> childCycleDetect = new HashSet<>(cycleDetect);
				if (propSchemaRef != null) {
					childCycleDetect.add(propSchemaRef);
				}
				SampleGenerator propGenerator = new SampleGenerator(result.getAdditionalPropertiesSchema(),
						getSchemaLoader());
				Optional<ConfigValue> propDef = propGenerator.getSampleValue(true, generateBehavior, childCycleDetect);
				if (propDef != null && propDef.isPresent()) {
					// Names go on from the shared count. With one named property present, the
					// first additional key is "sample-property-name-1" when the default template
					// is used.
					objectDef = objectDef.withValue(template + propertyCount, propDef.get());
					propertyCount++;
					generatedProperty = true;
				}
			}
			while (generatedProperty);
		}
		// An object is always returned as present, even with no properties, so it renders as an
		// empty object rather than being left out.
		return Optional.of(objectDef);
	}

	/*
	 * Process elements inside the item property of a JSON schema.
	 */
	@SuppressWarnings("unchecked")
	private Optional<ConfigValue> getSampleArrayValue(Schema schema, GenerateBehavior generateBehavior, Set<SchemaReference> cycleDetect) {
		ArrayPropertiesHandlerDraft04.ItemsResult result = new ArrayPropertiesHandlerDraft06(getSchemaLoader())
				.handleProperty(schema);
		List<ConfigValue> arrayContents = new ArrayList<>();
		// If minItems is absent it is 0 for REQUIRED_ONLY and 1 otherwise, and maxItems falls back
		// to the minimum, giving one element in FULL or DEFAULT_ONLY.
		int minItems = result.getMinItems() != -1 ? result.getMinItems()
		// if not given, use REQUIRED only=0, else FULL or DEFAULT_ONLY = 1
				: (generateBehavior.equals(GenerateBehavior.REQUIRED_ONLY) ? 0 : 1);
		int maxItems = result.getMaxItems() != -1 ? result.getMaxItems() : minItems;
		// if no minimum and required-only behavior, ignore
		if (minItems == 0 && generateBehavior.equals(GenerateBehavior.REQUIRED_ONLY)) {
			DEBUG_LOGGER.trace("generating sample value for {}, array type, no minimum and not required when required-only generate, ignoring", schema);
			return Optional.empty();
		}
		DEBUG_LOGGER.trace("generating sample value for {}, array type, min elements {}, max elements {}", schema, minItems, maxItems);
		List<Schema> itemsSchemas = result.getItemsSchemas();
		Schema additionalItemsSchema = result.getAdditionalItemsSchema();
		// The smaller of the two limits wins. For example, minItems 3 with maxItems 2 produces 2
		// elements.
		for (int i = 0; i < minItems && i < maxItems; i++) {
			Schema eltSchema;
			if (itemsSchemas == null) {
				eltSchema = null;
			} else if (itemsSchemas.size() == 1) {
				eltSchema = itemsSchemas.get(0);
			} else {
				if (i < itemsSchemas.size()) {
					eltSchema = itemsSchemas.get(i);
				} else {
					eltSchema = additionalItemsSchema;
				}
			}
			if (eltSchema == null) {
				DEBUG_LOGGER.trace("generating sample value for {}, array type, no schema for element {}, stopping", schema, i);
				break;
			}
			SchemaReference eltSchemaRef = getPossibleSchemaReference(eltSchema);
			if (eltSchemaRef != null && cycleDetect.contains(eltSchemaRef)) {
				DEBUG_LOGGER.debug("cycle detected with {}, ignoring element", eltSchemaRef);
				// A cyclic element is skipped rather than replaced, so the array can end up
				// shorter than minItems.
				continue;
			}
			Set<SchemaReference> childCycleDetect = new HashSet<>(cycleDetect);
			if (eltSchemaRef != null) {
				childCycleDetect.add(eltSchemaRef);
			}
			SampleGenerator eltGenerator = new SampleGenerator(eltSchema, getSchemaLoader());
			Optional<ConfigValue> eltDef = eltGenerator.getSampleValue(true, generateBehavior, childCycleDetect);
			if (eltDef != null && eltDef.isPresent()) {
				arrayContents.add(eltDef.get());
			}
		}
		// The array is returned as present even if no element was produced.
		return Optional.of(ConfigValueFactory.fromIterable(arrayContents));
	}

	/*
	 * Get a possible schema reference for the schema, for detecting cycles. Return null if no cycle reference could be
	 * derived.
	 */
	private SchemaReference getPossibleSchemaReference(Schema schema) {
		SchemaLoader.ReferenceResult res = getSchemaLoader().getReference(schema);
		return res == null ? null : res.getRefDesc().getValue();
	}

	/*
	 * Check if the schema explicitly provides a literal generic sample or an O/S-specific sample. Sample values are
	 * expected to be given in a "sampleValue" property, or in an "examples" list of sample values.
	 */
	@SuppressWarnings("unchecked")
	private ConfigValue getValidSampleValue(Schema schema, ConfigObject configObject) {
		ConfigValue val = configObject.get("sampleValue");
		ValueDescriptor<ConfigObject> objectDesc;
		// When sampleValue is an object, a key that matches an O/S code replaces it, and the first
		// code in getDTMOSCodes order wins. If no code matches, the whole object stays as the
		// sample.
		if (val != null && (objectDesc = (ValueDescriptor<ConfigObject>) (ValueDescriptor<?>) ValueDescriptorFactory.asConfigObject("sampleValue", val)) != null) {
			for (String osCode:BasicUtils.getDTMOSCodes()) {
				// O/S specific sample defined
				ConfigValue osSpecificSample = objectDesc.getValue().get(osCode);
				if (osSpecificSample != null) {
					val = osSpecificSample;
					DEBUG_LOGGER.trace("generating sample value for {}, found O/S-specific sample value for O/S \"{}\": {}", schema, osCode, osSpecificSample);
					break;
				}
			}
		} 
		
		// Examples are read only when there is no sampleValue, and only the first example is used.
		if (val == null) {
			// if there wasn't a sampleValue then look for the first example
			val = configObject.get("examples");
			ValueDescriptor<List<ConfigValue>> examplesDesc;
			if (val != null && (examplesDesc = (ValueDescriptor<List<ConfigValue>>) (ValueDescriptor<?>) ValueDescriptorFactory.asConfigValueList("examples", val)) != null) {
				if (examplesDesc.getValue().size() > 0) {
					// just take the first example
					val = examplesDesc.getValue().get(0);
				}
			}
		}

		if (val != null) {
			ValidationProblemList problems = new ValidationProblemList();
			// A sample that fails validation against its own schema is not an error; the caller
			// just moves on to the default.
			new Validator(getSchemaLoader()).validate("root", val, schema, problems);
			if (!problems.hasErrors()) {
				// valid sample
				DEBUG_LOGGER.trace("generating sample value for {}, using generic sample value {}", schema, val);
				return val;
			} else {
				DEBUG_LOGGER.trace("generating sample value for {}, found invalid generic sample value, ignoring", schema);
			}
		}
		return null;
	}

	/*
	 * Get a default value and check if it is valid. This method checks for the presence of a "default" subproperty.
	 */
	private ConfigValue getValidDefaultValue(Schema schema, ConfigObject configObject) {
		ConfigValue val = configObject.get("default");
		if (val != null) {
			ValidationProblemList problems = new ValidationProblemList();
			// As with samples, an invalid default is ignored, and generation goes on to the
			// descent checks.
			new Validator(getSchemaLoader()).validate("root", val, schema, problems);
			if (!problems.hasErrors()) {
				// valid default
				DEBUG_LOGGER.trace("generating sample value for {}, using default value {}", schema, val);
				return val;
			} else {
				DEBUG_LOGGER.trace("generating sample value for {}, found invalid default value, ignoring", schema);
			}
		}
		return null;
	}

	/*
	 * Determine if an explicit boolean "sampleNoDescend" flag is set. This indicates that generating should not
	 * descend from the property.
	 */
	private boolean stopDescending(ConfigObject configObject) {
		ConfigValue val = configObject.get("sampleNoDescend");
		// Only a real boolean true stops descent; a string "true" or any other type does not.
		return val != null
				&& val.valueType().equals(ConfigValueType.BOOLEAN)
				&& (boolean) val.unwrapped();
	}
}
