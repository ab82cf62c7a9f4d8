package com.tibco.ep.dtm.configuration.hocon.schema;

import com.tibco.ep.dtm.configuration.hocon.schema.draft06.ObjectPropertiesHandlerDraft06;
import com.tibco.ep.dtm.configuration.hocon.util.BasicUtils;
import com.typesafe.config.ConfigFactory;
import com.typesafe.config.ConfigObject;
import com.typesafe.config.ConfigValue;
import com.typesafe.config.ConfigValueFactory;
import com.typesafe.config.ConfigValueType;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Defined to provide/simplify schema-related properties that relate to a particular path within the configuration structure.
 *
 */
public class SchemaExplorer extends SchemaConsumer{

	/**
	 * The empty path addresses the root schema.
	 */
	private static final String ROOT_SCHEMA_PATH = "";
	/**
	 * Owner name passed to the validator when a lone value is checked against a schema, as in the
	 * enum and default checks.
	 */
	private static final String ROOT_PROPERTY_VALUE_OWNER = "root";

	private final SchemaNavigator navigator;

	/**
	 * Constructor.
	 * @param hoconText The given HOCON.  The given HOCON does not have to represent a well-formed HOCON document.
	 * @param cursor The cursor (caret) location within the HOCON.
	 */
	public SchemaExplorer(final String hoconText,
			final int cursor) {

		BasicUtils.assertNotNull("hoconText",
				hoconText);

		this.navigator = new SchemaNavigator(hoconText,
				cursor);
	}

	/**
	 * Constructor.
	 * The given class loader is passed on to the consumer and the navigator.
	 *
	 * @param hoconText The given HOCON.  The given HOCON does not have to represent a well-formed HOCON document.
	 * @param cursor The cursor (caret) location within the HOCON.
	 * @param classLoader The given class loader.
	 */
	public SchemaExplorer(final String hoconText,
			final int cursor,
			final ClassLoader classLoader) {

		super(classLoader);

		BasicUtils.assertNotNull("hoconText",
				hoconText);

		this.navigator = new SchemaNavigator(hoconText,
				cursor,
				classLoader);
	}

	public SchemaExplorer(final String configType,
			final String configClassName) {

		BasicUtils.assertNotNull("configType",
				configType);

		BasicUtils.assertNotNull("configClassName",
				configClassName);

		this.navigator = new SchemaNavigator(configType,
				configClassName);
	}

	public SchemaExplorer(final String configType,
			final String configClassName,
			final ClassLoader classLoader) {

		super(classLoader);

		BasicUtils.assertNotNull("configType",
				configType);

		BasicUtils.assertNotNull("configClassName",
				configClassName);

		this.navigator = new SchemaNavigator(configType,
				configClassName,
				classLoader);
	}

	/**
	 * Used by getDefaultValue to explore a property's sub-schema as a new root with the same
	 * loader.
	 */
	SchemaExplorer(final Schema rootSchema,
			final SchemaLoader schemaLoader) {

		super(schemaLoader);

		BasicUtils.assertNotNull("rootSchema",
				rootSchema);

		this.navigator = new SchemaNavigator(rootSchema,
				schemaLoader);
	}

	/**
	 * Constructor.
	 * @param navigator A navigator.
	 */
	public SchemaExplorer(final SchemaNavigator navigator) {

		super(navigator.getSchemaLoader());

		this.navigator = navigator;
	}

	/**
	 * Always answers from the navigator, so lookups use the navigator's loader whichever
	 * constructor built this explorer.
	 */
	@Override
	public SchemaLoader getSchemaLoader() {
		return navigator.getSchemaLoader();
	}

	/**
	 * Gets the types for the root path; a <code>null</code> value is returned if the types can't
	 * be determined.
	 *
	 * @return the types for the root path; a <code>null</code> value if the types can't
	 * be determined.
	 */
	public List<Schema.Type> getTypes() {
		return getTypes(ROOT_SCHEMA_PATH);
	}

	/**
	 * Gets the types for the given path; a <code>null</code> value is returned if the types can't
	 * be determined.
	 *
	 * @return the types for the given path; a <code>null</code> value if the types can't
	 * be determined.
	 */
	public List<Schema.Type> getTypes(final String path) {

		BasicUtils.assertNotNull("path",
				path);

		final Schema schema = navigator.getSchemaForPath(path);
		return schema == null ? null : schema.getTypes();
	}

	/**
	 * Gets the description for the schema relating to the root of the schema (e.g the given config class)
	 * @return the description for the schema; a <code>null</code>
	 * value is returned if no description is available or if a description is provided but is empty.
	 */
	public String getDescription() {
		return getDescription(ROOT_SCHEMA_PATH);
	}

	/**
	 * Gets the description for the given path; a <code>null</code>
	 * value is returned if no description is available or if a description is provided but is empty.
	 *
	 * @return the description for the given path; a <code>null</code>
	 * value is returned if no description is available or if a description is provided but is empty.
	 */
	public String getDescription(final String path) {

		BasicUtils.assertNotNull("path",
				path);

		return getSchemaStringPropertyValue(navigator.getSchemaForPath(path),
				"description");
	}

	/**
	 * Gets the content encoding for the given path; a <code>null</code>
	 * value is returned if no content encoding is available or if a content encoding is provided but is empty.
	 * @param path The path to schema of interest.
	 * @return the content encoding for the given path;  <code>null</code>
	 * value is returned if no content encoding is available or if a content encoding is provided but is empty.
	 */
	public String getContentEncoding(final String path) {

		BasicUtils.assertNotNull("path",
				path);


		return getSchemaStringPropertyValue(navigator.getSchemaForPath(path),
				"contentEncoding");

	}

	/**
	 * Gets the content media type for the given path; a <code>null</code>
	 * value is returned if no content media type is available or if a content media type is provided but is empty.
	 * @param path The path to schema of interest.
	 * @return the content media type for the given path;  <code>null</code>
	 * value is returned if no content media type is available or if a content media type is provided but is empty.
	 */
	public String getContentMediaType(final String path) {

		BasicUtils.assertNotNull("path",
				path);

		return getSchemaStringPropertyValue(navigator.getSchemaForPath(path),
				"contentMediaType");

	}

	/**
	 * Returns the <code>contentSchema</code> schema definition for the given path; <code>null</code> if not defined.
	 * @param path The path of interest.
	 * @return The <code>contentSchema</code> for the given schema.
	 */
	public Schema getContentSchema(final String path) {

		BasicUtils.assertNotNull("path", path);

		final Schema schema = navigator.getSchemaForPath(path);

		if (schema == null) {
			return null;
		}

		// The specification is chosen from this sub-schema's own meta-schema ID.
		final JSONSchemaSpecification spec =
				JSONSchemaSpecificationFactory.
				getSpecification(schema.getMetaSchemaID());

		return ApplicatorHelpers.
				createSchemaForApplicatorPropertyValue(spec,
						getSchemaLoader(),
						schema,
						"contentSchema");

	}

	/**
	 * Gets the ID of the root schema.
	 *
	 * @return the ID of the root schema.
	 */
	public SchemaReference getID() {
		return navigator.getRootSchema().getID();
	}

	/**
	 * Gets the title from the root of the schema.  A <code>null</code>
	 * value is returned if no title is available or if one is provided but is empty.
	 *
	 * @return the title of the schema; <code>null</code>
	 * value is returned if no title is available or if one is provided but is empty.
	 */
	public String getTitle() {
		return getSchemaStringPropertyValue(navigator.getRootSchema(),
				"title");
	}

	/**
	 * Gets the value of the <code>readOnly</code> flag for the given path
	 * @param path The path to the given property.
	 * @return the value of the <code>readOnly</code> flag for the given path.
	 */
	public boolean isReadOnly(final String path) {

		BasicUtils.assertNotNull("path",
				path);

		return getSchemaBooleanPropertyValue(navigator.getSchemaForPath(path),
				"readOnly");
	}

	/**
	 * Gets the value of the <code>writeOnly</code> flag for the given path
	 * @param path The path to the given property.
	 * @return the value of the <code>writeOnly</code> flag for the given path.
	 */
	public boolean isWriteOnly(final String path) {

		BasicUtils.assertNotNull("path",
				path);

		return getSchemaBooleanPropertyValue(navigator.getSchemaForPath(path),
				"writeOnly");
	}

	/**
	 * Gets the configuration type; a <code>null</code> value is returned if no such a value can be found.
	 *
	 * @return the configuration type; a <code>null</code> value is returned if no such a value can be found.
	 */
	public String getConfigType() {

		// A type known to the navigator takes precedence over the root schema's
		// "configurationType".
		if (navigator.getConfigType() != null) {
			return navigator.getConfigType();
		}

		return getSchemaStringPropertyValue(navigator.getRootSchema(),
				"configurationType");
	}

	/**
	 * Gets the configuration class name; a <code>null</code> value is returned if no such a value can be found.
	 *
	 * @return the configuration class name; a <code>null</code> value is returned if no such a value can be found.
	 */
	public String getConfigClassName() {

		if (navigator.getConfigClassName() != null) {
			return navigator.getConfigClassName();
		}

		return getSchemaStringPropertyValue(navigator.getRootSchema(),
				"configurationClassName");
	}

	/**
	 * Gets the primary category of the root schema; a <code>null</code>
	 * value is returned if no primary category is available or if a primary category is provided but is empty.
	 *
	 * @return the primary category of the root schema; a <code>null</code>
	 * value is returned if no primary category is available or if a primary category is provided but is empty.
	 */
	public String getPrimaryCategory() {
		return getSchemaStringPropertyValue(navigator.getRootSchema(),
				"primaryCategory");
	}

	/**
	 * Gets the set of other categories of the root schema; the set is empty if no additional categories
	 * can be found.
	 *
	 * @return the set of other categories of the root schema; the set is empty if no additional categories
	 * can be found.
	 */
	public Set<String> getOtherCategories() {

		final String propStr = "otherCategories";

		ConfigValue configValue;
		ValueDescriptor<List<String>> stringListDesc;

		if (((configValue = navigator.getRootSchema().
				asConfigObject().
				get("otherCategories")) != null) &&
				((stringListDesc = ValueDescriptorFactory.
						asStringList("otherCategories",
								configValue)) != null)) {
			// A new set is built on each call. A missing or non-list "otherCategories" gives an
			// empty set, never null.
			return new HashSet<>(stringListDesc.getValue());
		}

		return new HashSet<>();
	}

	SchemaNavigator getNavigator() {
		return navigator;
	}

	/**
	 * An empty string counts as absent, so callers never receive "".
	 */
	private String getSchemaStringPropertyValue(final Schema schema,
			final String propertyName) {

		if (schema == null) {
			return null;
		}

		final String val = getStringValue(schema.asConfigObject(),
				propertyName);

		if (val != null && val.isEmpty()) {
			return null;
		}

		return val;
	}

	/**
	 * False when the schema is missing, the property is missing, or its value is not a boolean.
	 */
	private boolean getSchemaBooleanPropertyValue(final Schema schema,
			final String propertyName) {

		if (schema == null) {
			return false;
		}

		ConfigValue configValue;
		ValueDescriptor<Boolean> booleanDesc;

		if (((configValue = schema.asConfigObject().get(propertyName)) != null) &&
				((booleanDesc = ValueDescriptorFactory.
						asBoolean(propertyName,
								configValue)) != null)) {
			return (boolean)booleanDesc.getValue();
		}

		return false;
	}

	Schema getRootSchema() {
		return navigator.getRootSchema();
	}

	public Set<ConfigValue> getEnumeratedValues(final String path) {

		BasicUtils.assertNotNull("path", path);

		final Schema schema = navigator.getSchemaForPath(path);

		if (schema == null) {
			return null;
		}

		final Set<ConfigValue> enums =
				JSONSchemaSpecificationFactory.
				getSpecification(schema.getMetaSchemaID()).
				getSchemaEnumeratedValues(schema.asConfigObject());

		final Set<ConfigValue> validatedEnums = new HashSet<>();

		// With no enum, a schema whose only type is boolean offers true and false. Any other
		// schema yields null, which callers must tell apart from an empty set.
		if (enums == null) {

			// if the type is boolean use true and false.
			final List<Schema.Type> types = schema.getTypes();

			if (types != null &&
					types.size() == 1 &&
					types.get(0).equals(Schema.Type.BOOLEAN)) {

				validatedEnums.add(ConfigValueFactory.
						fromAnyRef(true));
				validatedEnums.add(ConfigValueFactory.
						fromAnyRef(false));

				return validatedEnums;
			} else {
				return null;
			}
		}

		// validate each of them
		final Validator enumValidator =
				new Validator(getSchemaLoader());

		// Only boolean, number and string enum values are offered, and each must validate against
		// the schema itself. The result can therefore be empty even when the enum is not.
		for (final ConfigValue enumVal : enums) {

			if (enumVal.valueType().equals(ConfigValueType.BOOLEAN) ||
					enumVal.valueType().equals(ConfigValueType.NUMBER) ||
					enumVal.valueType().equals(ConfigValueType.STRING)) {

				final ValidationProblemList problems =
						new ValidationProblemList();

				enumValidator.
				validate(ROOT_PROPERTY_VALUE_OWNER,
						enumVal,
						schema,
						problems);

				if (!problems.hasErrors()) {
					validatedEnums.add(enumVal);
				}
			}
		}

		return validatedEnums;
	}

	public String getDeprecationInfo(final String path) {

		BasicUtils.assertNotNull("path", path);

		final Schema schema = navigator.getSchemaForPath(path);

		if (schema == null) {
			return null;
		}

		return JSONSchemaSpecificationFactory.
				getSpecification(schema.getMetaSchemaID()).
				getSchemaDeprecatedIndicator(schema.asConfigObject());
	}

	public List<String> getStringFormats(final String path) {

		BasicUtils.assertNotNull("path", path);

		final Schema schema = navigator.getSchemaForPath(path);

		if (schema == null) {
			return null;
		}

		return JSONSchemaSpecificationFactory.
				getSpecification(schema.getMetaSchemaID()).
				getSchemaStringFormats(schema.asConfigObject());
	}

	/**
	 * Gets the default value for the given path.  If the schema has no valid <code>default</code>
	 * and is of type <code>object</code>, the default is built from the defaults of its properties.
	 *
	 * @param path The given path for which the default is requested.
	 * @return the default value; <code>null</code> if none can be determined.
	 */
	public ConfigValue getDefaultValue(final String path) {

		BasicUtils.assertNotNull("path", path);

		final Set<Schema> visited = new HashSet<>();

		return getDefaultValue(path, visited);
	}

	/**
	 * Every nested explorer created below receives a copy of this visited set. A schema met again
	 * during the recursion therefore yields null instead of recursing forever.
	 */
	private ConfigValue getDefaultValue(final String path,
			final Set<Schema> visited) {

		final Schema schema = navigator.getSchemaForPath(path);

		if (schema == null) {
			return null;
		}

		// guard against mutual recursion.
		if (visited.contains(schema)) {
			return null;
		}

		visited.add(schema);

		final List<Schema.Type> types = schema.getTypes();
		final ConfigObject schemaConfigObject = schema.asConfigObject();

		// A "default" is used only when it validates against this same schema. An invalid default
		// is ignored, and for object schemas one is built from the property defaults instead.
		ConfigValue defaultValue;

		// Note, doesn't use 'getStringValue' because, in this case,
		// an integer value (which is ALLOWED for default) wouldn't be
		// retrievable.
		if ((defaultValue = getValidValue(schema,
				schemaConfigObject,
				"default")) != null) {
			return defaultValue;
		}

		// recurse if object is of type OBJECT and 'default' wasn't specified ...
		if (types != null) {
			for (final Schema.Type type : types) {
				// An OBJECT entry anywhere in the type list triggers this, even alongside other
				// types. Properties with no default are left out, so the result may be an empty
				// object, but it is never null here.
				if (type.equals(Schema.Type.OBJECT)) {

					// visit each of its properties
					ConfigObject objectDef = ConfigFactory.empty().root();

					for (final Map.Entry<String, Schema> entry :
						new ObjectPropertiesHandlerDraft06(getSchemaLoader()).handleProperty(schema).getPropertiesSchemas().entrySet()) {

						final String propName = entry.getKey();
						final Schema propSchema = entry.getValue();

						// instantiate an explorer with 'schema' being the
						// sub-schema for the property that is being visited.
						final ConfigValue propDef =
								new SchemaExplorer(propSchema, getSchemaLoader()).
								getDefaultValue("", new HashSet<>(visited));

						if (propDef != null) {
							objectDef = objectDef.withValue(propName, propDef);
						}
					}

					return objectDef;
				}
			}
		} else {
			// With no determinable types and no valid default there is nothing to build.
			return null;
		}

		return null;
	}

	private String getStringValue(final ConfigObject configObject,
			final String propStr) {

		ConfigValue configValue;
		ValueDescriptor<String> stringDesc;

		if (((configValue = configObject.get(propStr)) != null) &&
				((stringDesc = ValueDescriptorFactory.
						asString(propStr,
								configValue,
								true)) != null)) {
			return stringDesc.getValue();
		}

		return null;
	}

	/**
	 * Returns the property value only when validating it against the given schema reports no
	 * errors; otherwise null.
	 */
	private ConfigValue getValidValue(final Schema schema,
			final ConfigObject configObject,
			final String prop) {

		final ConfigValue val = configObject.get(prop);

		if (val != null) {

			final ValidationProblemList problems = new ValidationProblemList();

			new Validator(getSchemaLoader()).
			validate(ROOT_PROPERTY_VALUE_OWNER,
					val,
					schema,
					problems);

			if (!problems.hasErrors()) {
				return val;
			}
		}

		return null;
	}

	public TreeSet<String> getMatchingProperties(final String path) {

		BasicUtils.assertNotNull("path", path);

		// First check if it's an actual path;
		// this is to avoid unnecessarily parsing.
		final Schema schema = navigator.getSchemaForPath(path);

		// An exact match is answered directly. An object schema gives all its property names, and
		// any other schema gives null with no prefix matching.
		if (schema != null) {

			// The path is an actual path
			final List<Schema.Type> types = schema.getTypes();

			if (types != null) {
				for (final Schema.Type type : types) {
					if (type.equals(Schema.Type.OBJECT)) {

						// return its property names
						return new TreeSet<>(new ObjectPropertiesHandlerDraft06(getSchemaLoader()).
								handleProperty(schema).
								getPropertiesSchemas().keySet());
					}
				}
			}

			// It doesn't support properties ...
			return null;
		}

		// bust it up - the path is probably something like
		// foo.bar.ha (i.e. the prefix is all there).
		final NavigatorPath navigatorPath = new NavigatorPath(path);

		// Otherwise the last element is treated as a partial property name. Example: "foo.bar.ha"
		// looks up "foo.bar" and returns its properties that start with "ha". Matching is
		// case-sensitive, and the TreeSet keeps the results sorted. No match gives an empty set,
		// while a parent that is missing or not an object gives null.
		final String last = navigatorPath.lastPathElement();
		final NavigatorPath start = navigatorPath.startOfPath();

		if (last != null && start != null) {

			final Schema parentSchema = navigator.getSchemaForPath(start.toString());

			if (parentSchema == null) {
				return null;
			}

			final List<Schema.Type> types = parentSchema.getTypes();

			if (types != null) {
				for (final Schema.Type type : types) {
					if (type.equals(Schema.Type.OBJECT)) {

						final TreeSet<String> matches = new TreeSet<>();

						for (final String candidate : 
							new ObjectPropertiesHandlerDraft06(getSchemaLoader()).
							handleProperty(parentSchema).
							getPropertiesSchemas().
							keySet()) {

							if (candidate.startsWith(last)) {
								matches.add(candidate);
							}
						}

						return matches;
					}
				}
			}

			// It doesn't support properties ...
			return null;

		} else {
			// A path that cannot be split into a parent and a last element has nothing to
			// complete.
			return null;
		}
	}

}
