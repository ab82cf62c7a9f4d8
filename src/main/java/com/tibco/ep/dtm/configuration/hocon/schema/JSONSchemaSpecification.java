package com.tibco.ep.dtm.configuration.hocon.schema;

import com.tibco.ep.dtm.configuration.hocon.schema.Schema.Type;
import com.tibco.ep.dtm.configuration.hocon.util.BasicUtils;
import com.typesafe.config.ConfigObject;
import com.typesafe.config.ConfigValue;
import com.typesafe.config.ConfigValueType;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class provides the basis for implementations of JSON Schema specification versions.
 */
public abstract class JSONSchemaSpecification {

	//-----------------------------------------------------------------------------------------------------------------
	// JSON SCHEMA Specification Property and Schema Specific Keys
	//-----------------------------------------------------------------------------------------------------------------

	/**
	 * A URI-valued <i>core</i> schema identifier property key ({@value}).
	 */
	public static final String CORE_PROP_ANCHOR = "$anchor"; 

	/**
	 * A string-valued <i>core</i> annotation property ({@value}) which is intended as part of the JSON Schema specification and/or by implemented
	 * meta-schemas, but cannot affect validation. 
	 */
	public static final String CORE_PROP_COMMENT = "$comment"; 
	
	/**
	 * An object-valued <i>core</i> schema schema-definition holder property key ({@value}) used in Draft 7 and earlier meta-schemas.
	 */
	public static final String CORE_PROP_DEFINITIONS = "definitions";
	
	/**
	 * An object-valued <i>core</i> schema schema-definition holder property key ({@value}) used in Draft 2019-09+ meta-schemas.
	 */
	public static final String CORE_PROP_DEFS = "$defs";
	
	/**
	 * A URI-valued <i>core</i> schema identifier property key ({@value}).
	 */
	public static final String CORE_PROP_ID = "$id"; 
	
	/**
	 * A boolean-valued <i>core</i> annotation property ({@value}) intended for use by a meta-schema and reserved for future use in JSON Schema specification.
	 */
	public static final String CORE_PROP_RECURSIVE_ANCHOR = "$recursiveAnchor"; 
	
	/**
	 * A URI-reference-valued <i>core</i> applicator property ({@value}) intended for use by a meta-schema and reserved for future use in JSON Schema specification.
	 */
	public static final String CORE_PROP_RECURSIVE_REF = "$recursiveRef"; 
	
	/**
	 * A URI-reference-valued <i>core</i> applicator property ({@value}) which enables direct schema reuse.
	 */
	public static final String CORE_PROP_REF = "$ref"; 
	
	/**
	 * The "type" keyword may be a simple name string or array of simple name strings. 
	 */
	public static final String CORE_PROP_TYPE = "type";
	
	
	/**
	 * A string-valued <i>core</i> annotation property ({@value}) that specifies the identifier of the meta-schema for the current schema resource.
	 */
	public static final String CORE_PROP_SCHEMA = "$schema";

	
	/**
	 * A metadata property key ({@value}) reserved for use by JSON schema specification which provides the default value of an instance if the value is not present in the instance.
	 */	
	public static final String METADATA_PROP_DEFAULT = "default"; 

	/**
	 * A Boolean reserved for use by JSON schema specification which provides a means to indicate that the instance-value associated with the schema is now
	 * deprecated and can be supported but not necessarily recommended. 
	 */	
	public static final String METADATA_PROP_DEPRECATED = "deprecated"; 


	/**
	 * A string reserved for use (atop the existing description provided as part of JSON schema specification) which provides a fuller description of the
	 * intent and meaning of an instance of the property described by the schema associated with its prespective instance-value.
	 */
	public static final String METADATA_PROP_DESCRIPTION = "description"; 

	/**
	 * A metadata property key ({@value}) reserved for use by JSON schema specification which provides sample values of an instance.
	 */
	public static final String METADATA_PROP_EXAMPLES = "examples";

	/**
	 * A boolean metadata property key ({@value}) reserved for use by JSON schema specification which indicates the instance-value is read only.
	 */
	public static final String METADATA_PROP_READ_ONLY = "readOnly";

	/**
	 * A string metadata property key ({@value}) reserved for use by JSON schema specification which provides a short title for an instance.
	 */
	public static final String METADATA_PROP_TITLE = "title";

	/**
	 * A boolean metadata property key ({@value}) reserved for use by JSON schema specification which indicates the instance-value is write only.
	 */
	public static final String METADATA_PROP_WRITE_ONLY = "writeOnly";

	/**
	 * A <i>non-JSONSchema</i> metadata property key ({@value}), which, for EP Skills Framework aware accessed schema instances (including those originally crafted by EP Skills Framework),
	 * if present, provides the programmatic fully qualified class name of the DTOs expected (i.e. that the value corresponds to) as the actual configuration instances, whether for messages,
	 * global-variables, shared-resources or other skill-defined directly referenceable user instance-values.
	 */
	public static final String METADATA_PROP_CONFIG_CLASS_NAME = "configurationClassName"; // Metadata used in the Skills Framework to provide a programmatic configuration DTO class name.

	/**
	 * A <i>non-JSONSchema</i> metadata property key ({@value}), which, for EP Skills Framework aware accessed schema instances (including those originally crafted by EP Skills Framework),
	 * if present, specifies the particular type of instance-value schema (specifically one of the values in
	 * {@link com.tibco.ep.dtm.configuration.hocon.schema.ConfigObjectSchemaHelper.ConfigurationType ConfigurationType}).
	 * Instance-values with a non-null {@value #METADATA_PROP_CONFIG_TYPE} specification at their top level schema-object must necessarily have a {@value #METADATA_PROP_CONFIG_CLASS_NAME}
	 * specification as well.
	 */
	public static final String METADATA_PROP_CONFIG_TYPE = "configurationType"; // Metadata used in the Skills Framework to specify a configuration instance typed value.

	/**
	 * A <i>non-JSONSchema</i> metadata string-list property key ({@value}), which, for EP Skills Framework aware accessed schema instances (including those originally crafted by EP Skills Framework),
	 * if present, provides the list of <i>other</i> relevant category values which appear in the instance-value schema schema-object.
	 * Each is one of the values in
	 * {@link com.tibco.ep.dtm.configuration.hocon.schema.ConfigObjectSchemaHelper.ConfigCategory ConfigCategory}, and together with the primary category they comprise
	 * all of the categories in which a UI should show the value's schema-object.
	 */
	public static final String METADATA_PROP_OTHER_CATEGORIES = "otherCategories"; 

	/**
	 * A <i>non-JSONSchema</i> metadata string property key ({@value}), which, for EP Skills Framework aware accessed schema instances (including those originally crafted by EP Skills Framework),
	 * if present, specifies the primary category which appears in the instance-value schema schema-object, and must thus be
	 * one of the values in {@link com.tibco.ep.dtm.configuration.hocon.schema.ConfigObjectSchemaHelper.ConfigCategory ConfigCategory}.
	 */
	public static final String METADATA_PROP_PRIMARY_CATEGORY = "primaryCategory"; 

	/**
	 * A <i>non-JSONSchema</i> metadata boolean property key ({@value}), which, for EP Skills Framework aware accessed schema instances (including those originally crafted by EP Skills Framework),
	 * if present and {@code true}, indicates that when copying with sample descendents (of a particular instance-value already having a sample) for a particular object-instance in general
	 * the copying should not proceed below the particular instance-value's associated schema-object. In other words this indicates that the particular object in question is special,
	 * opaque and can largely be treated as an aggregated value.
	 */
	public static final String METADATA_PROP_SAMPLE_NO_DESCEND = "sampleNoDescend"; 

	/**
	 * A <i>non-JSONSchema</i> metadata string property ({@value}) for EP Skills Framework aware accessed schemas which appear on the schema-objects associated with object-instances which
	 * are provided by a {@link com.tibco.ep.dtm.configuration.hocon.deployment.EnumeratedConfigurablesTypes EnumeratedConfigurablesTypes} implementation as the associated object for
	 * the property {@link com.tibco.ep.dtm.configuration.hocon.deployment.EnumeratedConfigurablesTypes#getUserDefinedTypeValuePropName() userDefinedTypeValue}
	 * of one or more of the skill's configurable enumerated types. When such metadata appears this parameter indicates that the associated object-instance should be synthesized as part
	 * of sample value creation, and if the parameter value is non-null it represents the desired sample value of the {@code userDefinedTypeValue} property of the synthesized object.
	 */
	public static final String METADATA_PROP_SAMPLE_VALUE = "sampleValue"; 

	/**
	 * A generalized <i>content</i> property key ({@value}), whose value identifies a content-specific content encoding scheme.
	 */
	public static final String CONTENT_PROP_CONTENT_ENCODING = "contentEncoding";

	/**
	 * A generalized <i>content</i> property key ({@value}), whose value identifies the specific content format schema represented in an instance-value's schema-object.
	 */
	public static final String CONTENT_PROP_CONTENT_MEDIA_TYPE = "contentMediaType";

	/**
	 * A generalized <i>content</i> property key ({@value}) which provides a means to declare the content
	 * format of a string-value via a schema.
	 */
	public static final String CONTENT_PROP_CONTENT_SCHEMA = "contentSchema";
	
	//-----------------------------------------------------------------------------------------------------------------
	// Supporting Types
	//-----------------------------------------------------------------------------------------------------------------
	
    // The enumeration ApplicatorPropertySchemaValue describes Applicator properties as having schema values which follow one of three basic forms: schema, assoc
    // or list thereby describing the immediate structure of the property value with respect to nesting schema object subproperties. This enumeration allows for
    // appropriate handing in a switch statement. This not meant to exhaustively describe every possible property value, for example file/string/type/$ref properties
    // have values which never themselves contain other object-based schemas directly as nested subproperties.

	/**
	 * The enumeration ApplicatorPropertySchemaValue describes Applicator properties as having schema values which follow one of three basic forms: a
	 * direct schema instance, an object associating keys to schema instances or a list of schema instances, thereby describing the immediate structure of the property value
	 * with respect to nesting schema object subproperties. This enumeration allows for in the handing of and iterations over structures of nested 
	 * applicator-properties. This not meant to exhaustively describe every possible property value, for example file/string/type/$ref properties
	 * have values which never themselves contain other object-based schemas directly as nested subproperties.
	 */
	public static enum ApplicatorPropertySchemaValue
	{
		/**
		 * The applicator property directly specifies a single schema instance object.
		 */
		SCHEMA,
		
		/**
		 * The applicator property is an object associating key-values to schema instance objects.
		 */
		SCHEMA_ASSOC,
		
		/**
		 * The applicator property is a list of schema instances.
		 */
		SCHEMA_LIST;
	}

	/**
	 * The ApplicatorPropertyInfo provides overall information about a particular Applicator property.
	 */
	public static class ApplicatorPropertyInfo {
		private final String propName;
		private final ApplicatorPropertySchemaValue[] applicatorPropertySchemaValues; // An array of applicator forms present, possibly with
				// multiple forms in the case the applicator can support either simple or array/assoc values.
		
		
        /**
         * Construct an ApplicatorPropertyInfo. 
         * @param propName - the name of the applicator property
         * @param applicatorPropertySchemaValue - the zero or more forms of applicable schema object members.
         */
		public ApplicatorPropertyInfo(String propName, ApplicatorPropertySchemaValue... applicatorPropertySchemaValue) {
			BasicUtils.assertNotNull("propName",propName);
			this.propName = propName;
			// The varargs array is stored without copying. An empty array is allowed and makes
			// processApplicatorProperty produce no callbacks for this property.
			this.applicatorPropertySchemaValues = applicatorPropertySchemaValue;
			
		}
		
        /**
         * Get the applicator property's name.
         * @return the applicator property's name.
         */
		public String getPropName() {
			return this.propName;
		}


		/**
		 * This returns the stored array itself, so callers must not modify it.
		 * processApplicatorProperty iterates it once for each processed schema object.
		 */
		protected ApplicatorPropertySchemaValue[] getValueSchemaStructures() {
			return this.applicatorPropertySchemaValues;
		}
		
	}

    //-----------------------------------------------------------------------------------------------------------------
    // Implementation Fields
    //-----------------------------------------------------------------------------------------------------------------
	
    private final SchemaReference[] metaSchemaIDs; // The IDs of the Meta-Schemas associated with this specification. The first is primary/default.
    private final Map<SchemaReference, SchemaReference> metaSchemaTranslations; // Map translating from input to implementation supported Meta-Schemas identifiable from
            // associated transformable specifications.

    //-----------------------------------------------------------------------------------------------------------------
    // Implementation Methods
    //-----------------------------------------------------------------------------------------------------------------

	
	/**
	 * Construct JSONSchemaSpecification instance, a per-implemented schema specification (e.g. Draft-2019-09, Draft-2020-12, et. al).
	 * @param metaSchemaIDs - the IDs of the metaschemas of JSON Schema specifications of this specific version supported.
	 * @param metaSchemaTranslations - map indicating translations between particular transformable JSON Schema specifications (versions) specified via $id
	 * and their supported equivalents.
	 */
	protected JSONSchemaSpecification(SchemaReference[] metaSchemaIDs, Map<SchemaReference, SchemaReference> metaSchemaTranslations)
	{
	    // The array is kept as given, not copied, and its first element becomes the primary id
	    // used by toString, hashCode and equals. It must be non-null with at least one element, or
	    // getPrimaryMetaSchemaID throws. Later writes to the caller's array change this
	    // specification's identity, and getMetaSchemaIDs hands out this same array.
	    this.metaSchemaIDs = metaSchemaIDs;
	    // The map is stored as given, and getMetaSchemaTranslations returns this same map
	    // instance.
	    this.metaSchemaTranslations = metaSchemaTranslations;
	}
	
	/**
	 * Get the primary meta-schema-id associated with the JSON schema specification (version).
	 * @return primary meta-schema-id associated with the JSON schema specification (version).
	 */
	public SchemaReference getPrimaryMetaSchemaID() { return this.metaSchemaIDs[0]; }
	
	/**
	 * Get all of the meta-schema-ids associated with the JSON schema specification (version) (where the primary is first).
	 * @return all of the meta-schema-ids associated with the JSON schema specification
	 */
	public SchemaReference[] getMetaSchemaIDs() { return this.metaSchemaIDs; }

    /**
     * Get map translating from input to implementation supported Meta-Schemas identifiable from
     * associated transformable specifications. This is used to map the schemas of transformable specification
     * schemas to their supported meta-schemas.
     * @return map of associated transformable specifications.
     */
	public Map<SchemaReference, SchemaReference> getMetaSchemaTranslations() { return this.metaSchemaTranslations; }
	
	
	/**
	 * Get the set of enumerated values for an instance as indicated by the "enum" keyword in its associated schema-object,
	 * if such enumerated values are directly modeled by the implemented schema specification/version
	 * (otherwise the method will return null).
	 * @param schemaConfigObject - the ConfigObject of the implemented schema specification-version.
	 * @return set of ConfigValue values indicating enumerated values on an instance as indicated by the "enum" keyword,
	 * if such enumerated values are directly modeled by the implemented schema specification/version.
	 * Will be null in the case the schema does not model this aspect of the specification.
	 */
	public Set<ConfigValue> getSchemaEnumeratedValues(ConfigObject schemaConfigObject)
	{
	    // Callers must tell null apart from an empty set. Null means the keyword is not modeled,
	    // not that no value is allowed.
	    return null; // The default implementation is to indicate that the "enum" keyword is not supported.
	}

	/**
	 * Get the deprecated indication as indicated by the "deprecated" keyword in its associated schema-object of an instance's type,
	 * if such deprecation is directly modeled by the implemented schema specification/version (null value indicates not deprecated).
	 * (otherwise the method will return null).
	 * @param schemaConfigObject - the ConfigObject of the implemented schema specification-version.
	 * @return a non-null string value indicating deprecation of an instance as indicated by the "deprecated" keyword, if such deprecation is
	 * directly modeled by the implemented schema specification/version. Will be null in the case the schema does not model this aspect of the specification
	 * or if the instance is not specified as deprecated.
	 */
	public String getSchemaDeprecatedIndicator(ConfigObject schemaConfigObject)
	{
	    // Null covers both "not modeled" and "not deprecated", so callers cannot tell these cases
	    // apart from the result alone.
	    return null; // The default implementation is to indicate that the "deprecated" metadata is not supported.
	}
	
    /**
     * Get the list of standard/reserved "format" keyword indicator values for an instance as indicated by the "format" keyword in its associated schema-object,
     * if such values are directly modeled by the implemented schema specification/version
     * (otherwise the method will return null).
     * @param schemaConfigObject - the ConfigObject of the implemented schema specification-version.
     * @return list of string values indicating standard "format" keyword indicator values for an instance as indicated by the "format" keyword,
     * if such string format values are directly modeled by the implemented schema specification/version.
     * For example a schema value indicating "array|null|string" could have multiple format indicators such as "host name or IP address" and "regex validatable".
     * Will be null in the case the schema does not model this aspect of the specification.
     */
    public List<String> getSchemaStringFormats(ConfigObject schemaConfigObject)
    {
        // Null means the keyword is not modeled, and callers should not read it as an empty list
        // of formats.
        return null; // The default implementation is to indicate that the "format" keyword is not supported.
    }

	/**
	 * Get the type that would be inferred for the value associated with a schema-object (of the implemented schema version) based on the ConfigValue of the
	 * property for an object presented for validation. For example under JSON Schema Draft 2019-09, a property value that is a boolean implies and can only
	 * map to a schema sub-object with the single value property of "type": "boolean". However, assuming the value of the property is a simple string-value,
	 * there may be insufficient information to determine exactly what type of value the string represents and so a value {@code Type.NULL}
	 * will be returned to indicate an unknown type/trivial content-type.
	 * @param configValue - the ConfigValue to consider in the implemented schema specification-version.
	 * @return the Type inferred from the ConfigValue under the implemented schema specification-version (if no particular type can be inferred the value {@code Type.NULL}
	 * is returned).
	 */
	protected Type getSchemaInferredType(ConfigValue configValue) {
	    // Because this default maps every value to Type.NULL, a specification that keeps it sends
	    // all untyped values to the Type.NULL validator in validateAgainstType, and that validator
	    // must therefore exist in getTypeValidators.
	    return Type.NULL; // The default implementation is to indicate that there is no particular type for the config-value.
	}

	
    @Override
    public String toString() {
        // This relies on a non-empty id array. For example, a specification with ids [A, B] prints
        // as A.
        return getPrimaryMetaSchemaID().toString();
    }

    /**
     * This hashes the same single id that equals compares, so equal specifications always share a
     * hash code.
     */
    @Override
    public int hashCode() {
        return getPrimaryMetaSchemaID().hashCode();
    }
    
    /**
     * Equality rests on the primary meta-schema id alone. Two specifications are equal whenever
     * their first ids are equal, regardless of their other ids or their translations.
     */
    @Override
    public boolean equals(Object o) {
        
        if (o == this)
            return true;
        // Using instanceof rather than a class comparison lets instances of two different
        // subclasses compare equal when their primary ids match.
        if (!(o instanceof JSONSchemaSpecification))
            return false;
        
        return getPrimaryMetaSchemaID().equals(((JSONSchemaSpecification) o).getPrimaryMetaSchemaID());
        
    }

	/**
	 * Return the type validators for the implemented JSON schema specification version. This function should not be called by any other caller than to
	 * specialized {@link #validateAgainstType(Schema, Validator, String, ConfigValue, ValidationProblemList) validateAgainstType} and extensions thereof.
     * This is implemented by the particular specification version since it depends on how the schema JSON-objects are implemented relative to
     * the ConfigObject, ConfigList accessor interfaces employed by the type.
	 * @return map of type validators applicable to the implemented version of the JSON schema specification.
	 */
	public abstract Map<Type, TypeValidator> getTypeValidators() ;
	
    /**
     * Validate a ConfigValue against the provided type in a schema-object of the implemented schema specification-version.
     * If the schema-object gives no types, the value is validated against the type inferred from the ConfigValue. If it gives a single type, the value is
     * validated against that type. Otherwise the value is validated against each type it is a valid instance of, and a problem is reported if it is
     * a valid instance of none of them.
	 * @param schema - the schema object instance to validate for the given ConfigValue. This schema must be of the particular implemented schema specification/version.
     * @param validator - the schema-model validator to also employ in validation against the provided type.
     * @param valueOwnerDesc - the owner description for any problem values that are initialized.
	 * @param configValue - the instance configuration value to validate against the type in the schema-object.
	 * @param problems - the list of validation problems against the configValue input.
	 */
	public void validateAgainstType( Schema schema, Validator validator, String valueOwnerDesc, ConfigValue configValue, ValidationProblemList problems)
	{
        BasicUtils.assertNotNull("schema", schema);
        BasicUtils.assertNotNull("validator", validator);
        // valueOwnerDesc is not checked, so a null owner description is passed through unchanged
        // to the validators and to problem creation.
        BasicUtils.assertNotNull("configValue", configValue);
        BasicUtils.assertNotNull("problems", problems);
        
        // getTypes may return null or an empty list, and both are treated alike as "no type
        // given".
        List<Type> types = schema.getTypes();
        	
        // The inferred type comes from getSchemaInferredType, which by default returns Type.NULL
        // for every value. getTypeValidators must therefore hold a validator under every type that
        // method can return, because a missing entry makes the lookup yield null and the validate
        // call throw a NullPointerException.
        if (types == null || types.size() == 0)
            
        	// Handle the common case of no JSON-Schema type information and instead of returning an exception or doing nothing, just try to validate against the
        	// type value inferred from the ConfigValue for the given specification version's rules.
    	getTypeValidators().get(getSchemaInferredType(configValue)).validate(schema, validator, valueOwnerDesc, configValue, problems); 
    	
        else if (types.size() == 1)
            
            // Handle the common case of just a single constraint type, by calling it directly.
            getTypeValidators().get(types.get(0)).validate(schema, validator, valueOwnerDesc, configValue, problems);
           
        else { // Otherwise note any type that isn't even valid for the instance as a possible diagnostic.
            
            // This counts only types whose validator rejects the value's kind outright through
            // isValidInstance. A type that accepts the kind but then reports problems does not
            // count. For types [string, integer] and a boolean value the count reaches 2, equals
            // the list size, and one type problem naming both types is added.
            int wrongTypeCount = 0;
            // Every type that accepts the value is validated, not just the first one. A value
            // matching two listed types collects problems from both validators into the same list.
            // Each listed type needs an entry in getTypeValidators, or the lookup returns null and
            // isValidInstance throws.
            for (Type type : types) { 
            		// Use the TypeValidator but only use it to determine if the value is even of the same type as the data, and if so call it and
            		// otherwise keep track of the number of types-values that did not match the data value, since if all of the types don't match the value, we'll indicate
            		// that as a problem.
                TypeValidator tv = getTypeValidators().get(type);
                if (!(tv.isValidInstance(configValue)))
                		{
                		wrongTypeCount++; 
                		} else 
                			getTypeValidators().get(type).validate(schema, validator, valueOwnerDesc, configValue, problems);
            }
            // Duplicate entries in the type list are each counted, so this comparison with the
            // list size still holds when the list repeats a type.
            if (wrongTypeCount == types.size()) // None of the possible types apply to the specified value, so report a value type problem.
                    problems.add(ValueDescriptorFactory.makeValueTypeProblem(valueOwnerDesc, new ValidatorOrigin(configValue.origin()), configValue, types.toArray(new Type[types.size()])));
        }

	}

	
	/**
	 * Return the type navigators for the implemented JSON schema specification version. This function should not be called by any other caller than to
	 * specialized {@link #navigateAgainstType(Schema, SchemaNavigator, NavigatorPath) navigateAgainstType} and extensions thereof.
     * This is implemented by the particular specification version since it depends on how the schema JSON-objects are implemented relative to
     * the ConfigObject, ConfigList accessor interfaces employed by the type.
     * Under no circumstances should this map ever include null values in the generated map.
	 * @return map of type navigators applicable to the implemented version of the JSON schema specification.
	 */
	public abstract Map<Type, TypeNavigator> getTypeNavigators();
	
    /**
     * Navigate, treating the definition associated with the provided {@code navigatorPath} as a type against the provided type in a schema-object
     * of the implemented schema specification-version. Each type given by the schema-object is tried in turn with its type navigator, and the first
     * non-null schema found is returned. If the schema-object gives no types, the type navigator keyed by {@code null} is used.
	 * @param schema - the schema instance to navigate against. This schema must be of the particular implemented schema specification/version
     * @param navigator - the {@link SchemaNavigator} being used to provide the general navigation service to recursively logic from {@code schema}.
	 * @param navigatorPath - the navigation path within the schema associated with the navigator to follow. This schema path must be translated/of the particular implemented
	 * schema specification/version (i.e. if from a navigator path expressed in the context of a different version specification).
	 * @return the schema instance associated with the non-schema instance value indicated by the provided {@code navigatorPath},
	 * or else {@code null} to indicate non-resolution.
	 */
	public Schema navigateAgainstType( Schema schema, SchemaNavigator navigator, NavigatorPath navigatorPath)
	{
        BasicUtils.assertNotNull("schema", schema);
        BasicUtils.assertNotNull("navigator", navigator);
        BasicUtils.assertNotNull("navigatorPath", navigatorPath);
        
        List<Type> types = schema.getTypes();
        // The untyped case looks up the navigator map with a null key, so getTypeNavigators must
        // return a map that accepts and holds a null key, such as a HashMap. Without that entry
        // the call below throws a NullPointerException, and a map kind that rejects null keys
        // throws on the lookup itself.
        if (types == null || types.size() == 0) // Handle the common case of no JSON-Schema type information where a navigator must always support an untyped form keyed by basic value
            return getTypeNavigators().get(null).getSchemaForPath(schema, navigator, navigatorPath); 
            
        // Try each type in turn and if it leads to a valid schema element then we are done, otherwise try the next one in the type list order and return null
        // if none give a valid schema instance.
       for (Type type : types)
           { Schema result = getTypeNavigators().get(type).getSchemaForPath(schema, navigator, navigatorPath);
           	// The order of the schema's type list decides the result. The first type whose
           	// navigator returns a non-null schema wins, and later types are never consulted even
           	// if they would also resolve the path.
           	if (result != null)
           		return result;
           }
       // Null here means no listed type resolved the path, and callers read it as non-resolution
       // rather than as an error.
       return null;

    }
	    
	/**
	 * Get the map of supported schema specification and/or meta-schema specific for the implemented meta-schema or specification-version of defined/potentially supported
	 * apply properties (which is a superset of what may be supported if some are otherwise excluded for the particular implemented meta-schema or meta-schema and
	 * nested sub-schema state of a validator.
	 * @return the map of supported schema specification and/or meta-schema specific for the implemented meta-schema or specification-version of defined/potentially supported
	 * Applicator properties.
	 */
	public abstract Map<String, ApplicatorPropertyInfo> getApplicatorPropertyInfo();

	
    /**
     * Create a schema-object for the specification or extension, but at this point without any members populated.
     * @param configValue - the top level ConfigValue that will represent the schema-instance (will be an opaque object or null)
     * @param metaSchemaId - the associated meta-schema-id for the provided top level configValue or the value null if none was given/will be supplied in the schema's definition.
     * @return the created schema instance.
     */
    public abstract Schema createSchema(ConfigValue configValue, SchemaReference metaSchemaId);

    /**
     * A client implemented callback interface provided to {@link JSONSchemaSpecification#processApplicatorProperty(ConfigObject, ApplicatorPropertyInfo, ApplicatorSchemaCallback)}
     * or its variants to allow further traversal of and schema access to nested schemas. Please note that while nominally these calls are most often employed by
     * Schema navigators, nothing precludes them from being used elsewhere as desired/required.
     */
    public interface ApplicatorSchemaCallback {
        
        /**
         * Callback for an applicator property whose value is directly a schema.
         * This operation is a no-op by default but individual Applicator property traversers will override this to provide a relevant callback.
         * @param schemaObjectDesc - the value descriptor holder for the ConfigValue associated with the schema
         * @param applicatorPropInfo - the applicator property information object of the property.
         */
        default void processSchema(ValueDescriptor<ConfigValue> schemaObjectDesc, ApplicatorPropertyInfo applicatorPropInfo)
        {}

        /**
         * Callback for each member of an applicator property whose value is an object associating keys to schemas.
         * This operation is a no-op by default but individual Applicator property traversers will override this to provide a relevant callback.
         * @param schemaObjectDesc - the value descriptor holder for the ConfigValue associated with the schema
         * @param applicatorPropInfo - the applicator property information object of the property.
         * @param assocKey - the association key for the schema.
         */
        default void processSchemaAssocMember(ValueDescriptor<ConfigValue> schemaObjectDesc, ApplicatorPropertyInfo applicatorPropInfo, String assocKey)
        {}

        /**
         * Callback for each member of an applicator property whose value is a list of schemas.
         * This operation is a no-op by default but individual Applicator property traversers will override this to provide a relevant callback.
         * @param schemaObjectDesc - the value descriptor holder for the ConfigValue associated with the schema
         * @param applicatorPropInfo - the applicator property information object of the property.
         * @param idx - the list index of the schema in the list of values.
         */
        default void processSchemaListMember(ValueDescriptor<ConfigValue> schemaObjectDesc, ApplicatorPropertyInfo applicatorPropInfo, int idx)
        {}
   }
    
    /**
     * Process the applicator properties of a schema ConfigObject. For each applicator property information object of the implementation, callback the provided
     * {@code callback} with the sub-schema or sub-schemas associated with the applicator property. This walks the schemas of
     * schema applicators which are schemas, objects of schemas and lists of schemas.
     * @param schemaConfigObject - the schema ConfigObject to process applicator properties for and applicator callback against.
     * @param callback - the client implemented callback receiving back information on associated sub-schema element(s).
     */
    public void processApplicatorProperties(ConfigObject schemaConfigObject, ApplicatorSchemaCallback callback)
    {
        BasicUtils.assertNotNull("schemaConfigObject", schemaConfigObject);
        BasicUtils.assertNotNull("callback", callback);  
        
        // Properties are visited in the iteration order of the map returned by
        // getApplicatorPropertyInfo, so callback order across properties follows that map. The map
        // keys are not consulted here, only each info's own property name.
        Iterator<ApplicatorPropertyInfo> 
                it = getApplicatorPropertyInfo().values().iterator();
        while (it.hasNext())
            processApplicatorProperty(schemaConfigObject, it.next(), callback);
        
    }
    
    /**
     * Process the property of a schema ConfigObject associated with an implemented Applicator properties information object.
     * Callback the provided {@code callback} with the sub-schema or sub-schemas associated with the applicator property. Only boolean and object values
     * are treated as schemas.
     * @param schemaConfigObject - the schema ConfigObject to process applicator properties for and applicator callback against.
     * @param applicatorPropInfo - the applicator property information object of the property to process (which is a subproperty of {@code schemaConfigObject} having the name
     * {@code applicatorPropInfo.getPropName()}.
     * @param callback - the client implemented callback receiving back information on associated sub-schema element(s).
     */
    public void processApplicatorProperty(ConfigObject schemaConfigObject, ApplicatorPropertyInfo applicatorPropInfo, ApplicatorSchemaCallback callback)
    {
        BasicUtils.assertNotNull("schemaConfigObject", schemaConfigObject);
        BasicUtils.assertNotNull("info", applicatorPropInfo);
        BasicUtils.assertNotNull("callback", callback);       
        
        ConfigValue cv;
        
        // A key absent from the object gives Java null here and ends processing with no callback.
        // A key set to an explicit HOCON null is instead a ConfigValue of type NULL, so it passes
        // this check and is left to the forms below. The SCHEMA form skips it because that form
        // accepts only booleans and objects.
        if ((cv = schemaConfigObject.get(applicatorPropInfo.getPropName())) == null)
        		return;
        
        // Each listed form is tried against the same value independently. A property declared with
        // both SCHEMA and SCHEMA_ASSOC that holds an object gets one processSchema call for the
        // whole object, plus one processSchemaAssocMember call per boolean or object member. A
        // property declared with no forms produces no callbacks.
        for (ApplicatorPropertySchemaValue schemaStruct : applicatorPropInfo.getValueSchemaStructures())
            switch(schemaStruct)
            {
            case SCHEMA:
                // Booleans count as schemas alongside objects, because in JSON Schema true and
                // false are valid schemas that accept or reject everything. Strings, numbers,
                // lists and nulls are passed over without a callback.
                if (cv.valueType().equals(ConfigValueType.BOOLEAN) || cv.valueType().equals(ConfigValueType.OBJECT)) {
                    ValueDescriptor<ConfigValue> childValueDesc = ValueDescriptorFactory.asConfigValue(applicatorPropInfo.getPropName(), cv);
                    callback.processSchema(childValueDesc, applicatorPropInfo);
                }
                break;
                
            case SCHEMA_ASSOC:
                ValueDescriptor<ConfigObject> childObjectDesc;
                // A null descriptor means the value could not be taken as an object, and this form
                // is then skipped for the property without any callback.
                if ((childObjectDesc= ValueDescriptorFactory.asConfigObject(applicatorPropInfo.getPropName(), cv)) != null) {
                    Iterator<Map.Entry<String, ConfigValue>> it = childObjectDesc.getValue().entrySet().iterator();
                    while (it.hasNext()) {
                        Map.Entry<String, ConfigValue> 
                                ent = it.next();
                        // Members that are not booleans or objects are skipped silently. Each
                        // accepted member's descriptor is named by its own key, which is also
                        // passed as assocKey. Member order follows the entrySet iteration order of
                        // the ConfigObject.
                        if (ent.getValue().valueType().equals(ConfigValueType.BOOLEAN) || ent.getValue().valueType().equals(ConfigValueType.OBJECT))
                            callback.processSchemaAssocMember(ValueDescriptorFactory.asConfigValue(ent.getKey(), ent.getValue()), applicatorPropInfo, ent.getKey());
                    }
                }
                break;
                
            case SCHEMA_LIST:
                ValueDescriptor<List<ConfigValue>>childValueListDesc;
                if ((childValueListDesc= ValueDescriptorFactory.asConfigValueList(applicatorPropInfo.getPropName(), cv)) != null) {
                    // The index counts every list member, including skipped non-schema ones, so
                    // idx is the member's position in the original list. For ["x", {}, true] the
                    // callbacks receive indices 1 and 2.
                    int n = 0;
                    Iterator<ConfigValue> it = childValueListDesc.getValue().iterator();
                    while (it.hasNext()) {
                        ConfigValue mem = it.next();
                        // Only boolean and object members reach the callback. List member
                        // descriptors carry the applicator property name rather than the index, so
                        // the position is known only from idx.
                        if (mem.valueType().equals(ConfigValueType.BOOLEAN) || mem.valueType().equals(ConfigValueType.OBJECT))
                            callback.processSchemaListMember(ValueDescriptorFactory.asConfigValue(applicatorPropInfo.getPropName(), mem), applicatorPropInfo, n);
                        n++;
                    }
                }
                break;
                
                // This is reached only if ApplicatorPropertySchemaValue gains a constant not
                // handled above. With assertions disabled the assert does nothing, and that form
                // is silently ignored.
                default: // We should never get here in development/testing (since this is an implementation defect).
                	assert false;
                
            
            }
        
    }
    
}
