package com.tibco.ep.dtm.configuration.hocon.schema.draft07;

import com.tibco.ep.dtm.configuration.hocon.schema.Schema;
import com.tibco.ep.dtm.configuration.hocon.schema.Schema.Type;
import com.tibco.ep.dtm.configuration.hocon.schema.SchemaMessageBundle;
import com.tibco.ep.dtm.configuration.hocon.schema.SchemaReference;
import com.tibco.ep.dtm.configuration.hocon.schema.TypeValidator;
import com.tibco.ep.dtm.configuration.hocon.schema.draft06.JSONSchemaSpecificationDraft06;
import com.tibco.ep.dtm.configuration.hocon.util.BasicUtils;
import com.tibco.ep.dtm.configuration.hocon.util.ValidationException;
import com.tibco.ep.dtm.logging.InternalErrorException;
import com.typesafe.config.ConfigValue;

import java.util.HashMap;
import java.util.Map;

/**
 * Draft 07 implementation of JSON Schema.
 */
public class JSONSchemaSpecificationDraft07
    extends JSONSchemaSpecificationDraft06 {

  /**Schema definition property.*/
  public static final String PROP_ELSE = "else";

  /**Schema definition property.*/
  public static final String PROP_IF = "if";

  /**Schema definition property.*/
  public static final String PROP_THEN = "then";

  /**JSONSchemaSpecification Draft 07 reference ID*/
  public static final SchemaReference META_SCHEMA_ID;

  /**
   * A singleton instance for {@link JSONSchemaSpecificationDraft07}
   *
   * @see #META_SCHEMA_ID
   * @see #TRANSLATION_TABLE
   */
  public static final JSONSchemaSpecificationDraft07 INSTANCE;

  private static final Map<SchemaReference, SchemaReference> TRANSLATION_TABLE =
      new HashMap<SchemaReference, SchemaReference>();

  /**
   * This field hides the Draft-06 field of the same name. Copying the Draft-06 map also carries
   * over the Draft-04 entries it already copied, and the Draft-07 additions never reach the
   * Draft-06 map.
   */
  protected static Map<String, ApplicatorPropertyInfo> APPLICATOR_PROP_INFO =
      new HashMap<String, ApplicatorPropertyInfo>();

  static {
    //Load Applicator property info from Draft-06
    APPLICATOR_PROP_INFO.putAll(JSONSchemaSpecificationDraft06.APPLICATOR_PROP_INFO);

    //Add Draft-07 Applicator property info
    APPLICATOR_PROP_INFO.put(PROP_ELSE, new ApplicatorPropertyInfo(PROP_ELSE, ApplicatorPropertySchemaValue.SCHEMA));
    APPLICATOR_PROP_INFO.put(PROP_IF, new ApplicatorPropertyInfo(PROP_IF, ApplicatorPropertySchemaValue.SCHEMA));
    APPLICATOR_PROP_INFO.put(PROP_THEN, new ApplicatorPropertyInfo(PROP_THEN, ApplicatorPropertySchemaValue.SCHEMA));
  }

  /**
   * This map is not seeded from Draft-06. All eight types are registered again with Draft-07
   * validators, and a type left out here would have no validator.
   */
  protected static Map<Type, TypeValidator> TYPE_VALIDATORS =
      new HashMap<Type, TypeValidator>();

  static {
    //Load TypeValidators added by Draft-07
    TYPE_VALIDATORS.put(Type.ARRAY, new ArrayTypeValidatorDraft07());
    TYPE_VALIDATORS.put(Type.BOOLEAN, new BooleanTypeValidatorDraft07());
    TYPE_VALIDATORS.put(Type.INTEGER, new IntegerTypeValidatorDraft07());
    TYPE_VALIDATORS.put(Type.INTEGER_WITH_UNIT_SUFFIX, new IntegerWithUnitSuffixTypeValidatorDraft07());
    TYPE_VALIDATORS.put(Type.NULL, new NullTypeValidatorDraft07());
    TYPE_VALIDATORS.put(Type.NUMBER, new NumberTypeValidatorDraft07());
    TYPE_VALIDATORS.put(Type.OBJECT, new ObjectTypeValidatorDraft07());
    TYPE_VALIDATORS.put(Type.STRING, new StringTypeValidatorDraft07());
  }

  static {
    // META_SCHEMA_ID and TRANSLATION_TABLE must be set before INSTANCE is constructed below,
    // because static blocks run in textual order.
    try {
      META_SCHEMA_ID = new SchemaReference("http://json-schema.org/draft-07/schema#");

      //Add an entry in the metaschema translation table for the Draft-07 metaschema
      TRANSLATION_TABLE.put(
          META_SCHEMA_ID, new SchemaReference("classpath:/com/tibco/ep/dtm/configuration/hocon/schema/draft07/MetaSchema.schema")
      );
    }
    catch (ValidationException ve) {
      // The checked exception is wrapped so a bad built-in reference fails class initialization
      // outright.
      throw new InternalErrorException(SchemaMessageBundle.SCHEMA_REFERENCE_INTERNAL_INIT_ERROR, ve);
    }

    INSTANCE = new JSONSchemaSpecificationDraft07();
  }

  /**
   * Creates a new specification based on the primary JSON Schema Draft 07
   * meta-schema defined at: {@code http://json-schema.org/draft-07/schema#}.
   */
  public JSONSchemaSpecificationDraft07() {
    // Only the Draft-07 ID and its translation are passed. This specification therefore recognizes
    // just the Draft-07 meta-schema.
    super(new SchemaReference[] {META_SCHEMA_ID}, TRANSLATION_TABLE);
  }

  /**
   * Creates a new specification from the given meta-schema identifiers and translations.
   *
   * @param metaSchemaIDs The meta-schema reference identifiers understood by the specification.
   * @param metaSchemaTranslations A {@link Map} used to translate meta-schema references to other {@link SchemaReference}s.
   */
  protected JSONSchemaSpecificationDraft07(
      SchemaReference[] metaSchemaIDs, Map<SchemaReference, SchemaReference> metaSchemaTranslations) {

    super(metaSchemaIDs, metaSchemaTranslations);
  }

  /**{@inheritDoc}*/
  @Override
  public Map<Type, TypeValidator> getTypeValidators() {
    // getSchemaInferredType is inherited from Draft-06 and reads the Draft-06 validator map
    // directly, not this one.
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

    // SchemaDraft07 inherits the "$id" identifier key from SchemaDraft06.
    return new SchemaDraft07(schemaConfigValue, schemaID);
  }

  /**
   * Models a document conforming to the JSON Schema Draft 07 specification.
   */
  public class SchemaDraft07
      extends JSONSchemaSpecificationDraft06.SchemaDraft06 {

    private SchemaDraft07(ConfigValue schemaConfigValue, SchemaReference schemaID) {
      // The qualified this makes the primary meta-schema ID come from the enclosing Draft-07
      // specification.
      this(schemaConfigValue, schemaID, JSONSchemaSpecificationDraft07.this.getPrimaryMetaSchemaID());
    }

    protected SchemaDraft07(
        ConfigValue schemaConfigValue, SchemaReference schemaID, SchemaReference primaryMetaSchemaID) {

      // SchemaDraft06 is an inner class of Draft-06. The enclosing Draft-07 instance also serves
      // as its outer instance, which is valid because Draft-07 extends Draft-06.
      super(schemaConfigValue, schemaID, primaryMetaSchemaID);
    }
  }
}
