package com.tibco.ep.dtm.configuration.hocon.schema.draft06;

import com.tibco.ep.dtm.configuration.hocon.schema.Schema;
import com.tibco.ep.dtm.configuration.hocon.schema.Schema.Type;
import com.tibco.ep.dtm.configuration.hocon.schema.SchemaMessageBundle;
import com.tibco.ep.dtm.configuration.hocon.schema.SchemaReference;
import com.tibco.ep.dtm.configuration.hocon.schema.TypeValidator;
import com.tibco.ep.dtm.configuration.hocon.schema.ValueDescriptor;
import com.tibco.ep.dtm.configuration.hocon.schema.ValueDescriptorFactory;
import com.tibco.ep.dtm.configuration.hocon.schema.draft04.JSONSchemaSpecificationDraft04;
import com.tibco.ep.dtm.configuration.hocon.util.BasicUtils;
import com.tibco.ep.dtm.configuration.hocon.util.ValidationException;
import com.tibco.ep.dtm.logging.InternalErrorException;
import com.typesafe.config.ConfigObject;
import com.typesafe.config.ConfigValue;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Models a JSON Schema specification.
 */
public class JSONSchemaSpecificationDraft06
    extends JSONSchemaSpecificationDraft04 {

  /**
   * Schema definition property.
   */
  public static final String PROP_CONST = "const";

  /**
   * Schema definition property.
   */
  public static final String PROP_CONTAINS = "contains";

  /**
   * Schema definition property.
   */
  public static final String PROP_PROPERTY_NAMES = "propertyNames";

  /**JSONSchemaSpecification Draft 06 reference ID*/
  public static final SchemaReference META_SCHEMA_ID;

  /**
   * A singleton instance for {@link JSONSchemaSpecificationDraft06}
   *
   * @see #META_SCHEMA_ID
   * @see #TRANSLATION_TABLE
   */
  public static final JSONSchemaSpecificationDraft06 INSTANCE;

  private static final Map<SchemaReference, SchemaReference> TRANSLATION_TABLE =
      new HashMap<SchemaReference, SchemaReference>();

  /**
   * This field hides the Draft-04 field of the same name. getApplicatorPropertyInfo() returns this
   * copy, so the Draft-06 additions never alter the Draft-04 map.
   */
  protected static Map<String, ApplicatorPropertyInfo> APPLICATOR_PROP_INFO =
      new HashMap<String, ApplicatorPropertyInfo>();

  static {
    //Load Applicator property info from Draft-04
    APPLICATOR_PROP_INFO.putAll(JSONSchemaSpecificationDraft04.APPLICATOR_PROP_INFO);

    //Add Draft-06 Applicator property info
    APPLICATOR_PROP_INFO.put(PROP_CONTAINS, new ApplicatorPropertyInfo(PROP_CONTAINS, ApplicatorPropertySchemaValue.SCHEMA));
    APPLICATOR_PROP_INFO.put(PROP_PROPERTY_NAMES, new ApplicatorPropertyInfo(PROP_PROPERTY_NAMES, ApplicatorPropertySchemaValue.SCHEMA));
  }

  /**
   * Unlike the applicator map, this map is not seeded from Draft-04. Every Type needs its own
   * entry here, or lookups for it return null.
   */
  protected static Map<Type, TypeValidator> TYPE_VALIDATORS =
      new HashMap<Type, TypeValidator>();

  static {
    //Load TypeValidators added by Draft-06
    TYPE_VALIDATORS.put(Type.ARRAY, new ArrayTypeValidatorDraft06());
    TYPE_VALIDATORS.put(Type.BOOLEAN, new BooleanTypeValidatorDraft06());
    TYPE_VALIDATORS.put(Type.INTEGER, new IntegerTypeValidatorDraft06());
    TYPE_VALIDATORS.put(Type.INTEGER_WITH_UNIT_SUFFIX, new IntegerWithUnitSuffixTypeValidatorDraft06());
    TYPE_VALIDATORS.put(Type.NULL, new NullTypeValidatorDraft06());
    TYPE_VALIDATORS.put(Type.NUMBER, new NumberTypeValidatorDraft06());
    TYPE_VALIDATORS.put(Type.OBJECT, new ObjectTypeValidatorDraft06());
    TYPE_VALIDATORS.put(Type.STRING, new StringTypeValidatorDraft06());
  }

  static {
    // Static initializers run in textual order. META_SCHEMA_ID and TRANSLATION_TABLE must be
    // filled before INSTANCE is built, because the constructor reads them. Creating INSTANCE
    // earlier would pass a null ID.
    try {
      META_SCHEMA_ID = new SchemaReference("http://json-schema.org/draft-06/schema#");

      //Add an entry in the metaschema translation table for the Draft-06 metaschema
      TRANSLATION_TABLE.put(
          META_SCHEMA_ID, new SchemaReference("classpath:/com/tibco/ep/dtm/configuration/hocon/schema/draft06/MetaSchema.schema")
      );
    }
    catch (ValidationException ve) {
      // A static initializer cannot throw the checked ValidationException, so it is rethrown
      // unchecked. Class initialization then fails instead of leaving META_SCHEMA_ID unset.
      throw new InternalErrorException(SchemaMessageBundle.SCHEMA_REFERENCE_INTERNAL_INIT_ERROR, ve);
    }

    INSTANCE = new JSONSchemaSpecificationDraft06();
  }

  /**
   * Creates a new specification based on the primary JSON Schema Draft 06
   * meta-schema defined at: {@code http://json-schema.org/draft-06/schema#}.
   */
  public JSONSchemaSpecificationDraft06() {
    super(new SchemaReference[] {META_SCHEMA_ID}, TRANSLATION_TABLE);
  }

  /**
   * Creates a new specification from the given meta-schema identifiers and translations.
   *
   * @param metaSchemaIDs The meta-schema reference identifiers understood by the specification.
   * @param metaSchemaTranslations A {@link Map} used to translate meta-schema references to other {@link SchemaReference}s.
   */
  protected JSONSchemaSpecificationDraft06(
      SchemaReference[] metaSchemaIDs, Map<SchemaReference, SchemaReference> metaSchemaTranslations) {

    super(metaSchemaIDs, metaSchemaTranslations);
  }

  /**{@inheritDoc}*/
  @Override
  public Set<ConfigValue> getSchemaEnumeratedValues(ConfigObject schemaConfigObject) {
    BasicUtils.<ConfigObject>assertNotNull("schemaConfigObject", schemaConfigObject);

    // The base result may be null when the schema declares no enum. A set is only created below
    // when const is present.
    Set<ConfigValue> enums = super.getSchemaEnumeratedValues(schemaConfigObject);

    //const
    ConfigValue cv;
    ValueDescriptor<ConfigValue> valueDesc;
    if (
        (cv = schemaConfigObject.get(PROP_CONST)) != null &&
        (valueDesc = ValueDescriptorFactory.asConfigValue(PROP_CONST, cv)) != null) {

      // If const equals one of the enum values, the set keeps it once.
      if (enums == null)
        enums = new HashSet<ConfigValue>();

      enums.add(valueDesc.getValue());
    }

    return enums;
  }

  /**{@inheritDoc}*/
  @Override
  protected Type getSchemaInferredType(ConfigValue configValue) {
    //Validate nulls first
    if (TYPE_VALIDATORS.get(Type.NULL).isValidInstance(configValue))
      return Type.NULL;

    //Validate integers before falling back to the base inference
    if (TYPE_VALIDATORS.get(Type.INTEGER).isValidInstance(configValue))
      return Type.INTEGER;

    return super.getSchemaInferredType(configValue);
  }

  /**{@inheritDoc}*/
  @Override
  public Map<Type, TypeValidator> getTypeValidators() {
    return TYPE_VALIDATORS;
  }

  /**{@inheritDoc}*/
  @Override
  public Map<String, ApplicatorPropertyInfo> getApplicatorPropertyInfo() {
    return APPLICATOR_PROP_INFO;
  }

  /**{@inheritDoc}*/
  @Override
  public Schema createSchema(ConfigValue schemaConfigValue, SchemaReference schemaID) {
    BasicUtils.<ConfigValue>assertNotNull("schemaConfigObject", schemaConfigValue);
    BasicUtils.<SchemaReference>assertNotNull("schemaID", schemaID);

    // SchemaDraft06 is an inner class, so it is bound to this specification and takes this
    // specification's primary meta-schema ID.
    return new SchemaDraft06(schemaConfigValue, schemaID);
  }

  /**
   * Models a document conforming to the JSON Schema Draft 06 specification.
   */
  public class SchemaDraft06
      extends Schema {

    private SchemaDraft06(ConfigValue schemaConfigValue, SchemaReference schemaID) {
      this(schemaConfigValue, schemaID, JSONSchemaSpecificationDraft06.this.getPrimaryMetaSchemaID());
    }

    protected SchemaDraft06(
        ConfigValue schemaConfigValue, SchemaReference schemaID, SchemaReference primaryMetaSchemaID) {

      //Pass schema configuration and identifier to base class
      super(schemaConfigValue, schemaID, "$id", primaryMetaSchemaID);
    }
  }
}
