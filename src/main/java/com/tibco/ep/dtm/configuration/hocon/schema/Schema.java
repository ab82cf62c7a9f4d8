package com.tibco.ep.dtm.configuration.hocon.schema;

import com.tibco.ep.dtm.configuration.hocon.util.BasicUtils;
import com.tibco.ep.dtm.logging.InternalErrorException;
import com.typesafe.config.ConfigFactory;
import com.typesafe.config.ConfigObject;
import com.typesafe.config.ConfigValue;
import com.typesafe.config.ConfigValueType;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Represents a JSON schema, which may be <code>true</code>, <code>false</code>,
 * or a JSON object.  Boolean schemas are held in their equivalent object form.
 * <p>
 * This class holds the schema in a <i>config</i> representation, together with its ID
 * and the ID of its meta-schema.
 */
public class Schema {

	public enum Type {

		/**
		 * Represents a schema component that is marked with the JSON schema
		 * <code>array</code> type.
		 */
		ARRAY("array"),

		/**
		 * Represents a schema component that is marked with the JSON schema
		 * <code>boolean</code> type.
		 *
		 */
		BOOLEAN("boolean"),

		/**
		 * Represents a schema component that is marked with the JSON schema
		 * <code>integer</code> type.
		 */
		INTEGER("integer"),

		/**
		 * Represents a schema component that is marked with the JSON schema
		 * <code>null</code> type.
		 */
		NULL("null"),

		/**
		 * Represents a schema component that is marked with the JSON schema
		 * <code>number</code> type.
		 *
		 */
		NUMBER("number"),

		/**
		 * Represents a schema component that is marked with the JSON schema
		 * <code>object</code> type.
		 *
		 */
		OBJECT("object"),

		/**
		 * Represents a schema component that is marked with the JSON schema
		 * <code>string</code> type.
		 */
		STRING("string"),

		/**
		 * Represents a schema component that is marked with the self-defined
		 * <code>integerWithUnitSuffix</code> type.
		 */
		INTEGER_WITH_UNIT_SUFFIX("integerWithUnitSuffix");

		private final String typeName;

		private Type(final String typeName) {
			this.typeName = typeName;
		}

		@Override
		public String toString() {
			return typeName;
		}

		/**
		 * Matches on the JSON schema name, not the constant name. "integerWithUnitSuffix" gives
		 * INTEGER_WITH_UNIT_SUFFIX, while "INTEGER" gives null. Any unknown input gives null.
		 */
		public static Type parseType(final String typeStr) {

			for (final Type type : values()) {
				if (type.typeName.equals(typeStr)) {
					return type;
				}
			}

			return null;
		}
	}

	private static final ConfigObject EMPTY_SCHEMA_CONFIG_OBJECT =
			ConfigFactory.empty().root();

	/**
	 * Object form of the false schema; { "not" {} } matches nothing.
	 */
	private static final ConfigObject UNIV_NEGATIVE_SCHEMA_CONFIG_OBJECT =
			EMPTY_SCHEMA_CONFIG_OBJECT.withValue("not", EMPTY_SCHEMA_CONFIG_OBJECT);

	/**
	 * This is the same object as the empty schema, so isUniversalPositive and isEmpty always give
	 * the same answer.
	 */
	private static final ConfigObject UNIV_POSITIVE_SCHEMA_CONFIG_OBJECT =
			EMPTY_SCHEMA_CONFIG_OBJECT;

	private final ConfigObject schemaConfigObject;
	private final SchemaReference metaSchemaID;
	private final SchemaReference id;

	protected Schema(final ConfigValue schemaConfigValue,
			final SchemaReference externalID,
			final String idPropName,
			final SchemaReference metaSchemaID) {

		BasicUtils.assertNotNull("schemaConfigValue", schemaConfigValue);
		BasicUtils.assertNotNull("externalID", externalID);
		BasicUtils.assertNotNull("idPropName", idPropName);
		BasicUtils.assertNotNull("metaSchemaID", metaSchemaID);

		final ConfigObject schemaConfigObject = toSchemaConfigObject(schemaConfigValue);

		// The anchor is read first because both ID branches below depend on it. A boolean schema
		// has been replaced by a constant with no $anchor or ID property, so its ID is always
		// externalID.
		final ConfigValue anchorValue = schemaConfigObject.get("$anchor");
		final String anchor;

		if (anchorValue != null) {

			final ValidationProblemList problems = new ValidationProblemList();

			ValueDescriptor<String> desc;

			if ((desc = ValueDescriptorFactory.
					asString("$anchor",
							anchorValue,
							true)) == null) {
				throw new InternalErrorException(MessageFormat.format(SchemaMessageBundle.SCHEMA_MALFORMED_SCHEMA_ID_KEY,
						"$anchor"),
						problems.toException());
			}

			anchor = desc.getValue();

		} else {
			anchor = null;
		}

		// The ID is chosen in this order. An explicit ID property is resolved against externalID,
		// so a relative ID is taken relative to where the schema was loaded. Without one,
		// externalID is used. In both branches an $anchor adds a child reference on the base URI.
		final ConfigValue idValue = schemaConfigObject.get(idPropName);

		if (idValue == null) {

			if (anchor == null) {
				id = externalID;
			} else {
				id = externalID.getBaseURIAsSchemaReference().createChildReference(anchor);
			}

		} else {

			final ValidationProblemList problems = new ValidationProblemList();

			ValueDescriptor<SchemaReference> desc;

			if ((desc = ValueDescriptorFactory.
					asSchemaReference(idPropName,
							idValue,
							problems)) == null) {
				throw new InternalErrorException(MessageFormat.format(SchemaMessageBundle.SCHEMA_MALFORMED_SCHEMA_ID_KEY,
						idPropName),
						problems.toException());
			}

			if (anchor == null) {
				id = externalID.resolve(desc.getValue());
			} else {
				id = externalID.resolve(desc.getValue().getBaseURIAsSchemaReference()).createChildReference(anchor);
			}

		}

		this.schemaConfigObject = schemaConfigObject;
		this.metaSchemaID = metaSchemaID;
	}

	/**
	 * Returns whether this schema represents a 'universal positive' schema.
	 * <p>
	 * The universal positive schema is either <code>true</code> or the empty schema <code>{}</code>.
	 *
	 * @return <code>true</code> if this is a universal positive schema; <code>false</code> otherwise.
	 */
	public boolean isUniversalPositive() {
		return schemaConfigObject.equals(UNIV_POSITIVE_SCHEMA_CONFIG_OBJECT);
	}

	/**
	 * Returns whether this schema represents a 'universal negative' schema.
	 * <p>
	 * The universal negative schema is either <code>false</code> or the schema <code>{ "not" {} }</code>.
	 *
	 * @return <code>true</code> if this is a universal negative schema; <code>false</code> otherwise.
	 */
	public boolean isUniversalNegative() {
		return schemaConfigObject.equals(UNIV_NEGATIVE_SCHEMA_CONFIG_OBJECT);
	}

	/**
	 * Returns whether this schema represents an empty schema.
	 * <p>
	 * The empty schema is either <code>{}</code> or the schema <code>true</code>.
	 *
	 * @return <code>true</code> if this is an empty schema; <code>false</code> otherwise.
	 */
	public boolean isEmpty() {
		return schemaConfigObject.equals(EMPTY_SCHEMA_CONFIG_OBJECT);
	}

	public ConfigObject asConfigObject() {
		return schemaConfigObject;
	}

	/**
	 * Returns the schema ID that represents the root schema for this sub-schema.
	 * @return the schema ID that represents the root schema for this sub-schema.
	 */
	public SchemaReference getRootSchemaReference() {
		return id.getBaseURIAsSchemaReference();
	}

	public SchemaReference getID() {
		return id;
	}

	/**
	 * Returns the ID of the meta-schema of the document represented by this schema.
	 *
	 * @return the ID of the meta-schema of the document represented by this schema.
	 */
	public SchemaReference getMetaSchemaID() {
		return metaSchemaID;
	}

	@Override
	public String toString() {

		final int line = schemaConfigObject.origin().lineNumber();
		String description = schemaConfigObject.origin().description();

		final int idx = description.lastIndexOf(':');

		if (idx != -1) {
			description = description.substring(0, idx);
		}

		final String idStr = id.toString();

		// When the origin is already part of the ID, only the ID is shown. Example: the origin
		// description "schema.json: 12" is cut at the last colon to "schema.json". An ID ending in
		// "schema.json" then makes the description redundant. A line of -1 means the origin
		// carries no line number.
		if (idStr.endsWith(description)) {

			if (line == -1) {

				return MessageFormat.format(SchemaMessageBundle.SCHEMA_DESCRIPTION,
						idStr);

			} else {

				return MessageFormat.format(SchemaMessageBundle.SCHEMA_DESCRIPTION_LINE,
						idStr,
						line);

			}

		} else {

			if (line == -1) {

				return MessageFormat.format(SchemaMessageBundle.SCHEMA_DESCRIPTION_WITH_ID,
						idStr,
						description);

			} else {

				return MessageFormat.format(SchemaMessageBundle.SCHEMA_DESCRIPTION_LINE_WITH_ID,
						idStr,
						description,
						line);

			}

		}

	}

	@Override
	public boolean equals(final Object schema) {

		if (schema == this) {
			return true;
		}

		if (!(schema instanceof Schema)) {
			return false;
		}

		// The meta-schema ID takes no part in equality. Two schemas are equal when their content
		// and resolved ID match, and hashCode uses the same two fields.
		return ((Schema)schema).schemaConfigObject.equals(schemaConfigObject) &&
				((Schema)schema).id.equals(id);
	}

	@Override
	public int hashCode() {
		return schemaConfigObject.hashCode() ^ id.hashCode();
	}

	/**
	 * Gets the types for this schema; a <code>null</code> value is returned if the types can't
	 * be determined.
	 *
	 * @return the types for this schema; a <code>null</code> value if the types can't
	 * be determined.
	 */
	public List<Type> getTypes() {

		final ConfigObject schemaObject = asConfigObject();

		ConfigValue typeValue;

		if ((typeValue = schemaObject.get("type")) == null) {
			return null;
		}

		ValueDescriptor<String> typeStringDesc;

		// A single string yields a one-element list, and a list of strings yields one entry per
		// name in order. Any unknown name makes the whole result null rather than a partial list.
		// So does a "type" that is neither a string nor a string list.
		if ((typeStringDesc = ValueDescriptorFactory.
				asString("type",
						typeValue,
						false)) != null) {

			final List<Type> types = new ArrayList<>();

			final Type type;

			if ((type = Type.parseType(typeStringDesc.getValue())) == null) {
				return null;
			}

			types.add(type);

			return types;
		}

		ValueDescriptor<List<String>> typeListDesc;

		if ((typeListDesc = ValueDescriptorFactory.
				asStringList("type",
						typeValue)) != null) {

			final List<Type> types = new ArrayList<>();

			Type type;

			for (final String typeString : typeListDesc.getValue()) {
				if ((type = Type.parseType(typeString)) == null) {
					return null;
				} else {
					types.add(type);
				}
			}

			return types;
		}

		return null;
	}

	/**
	 * Converts the raw value to the object form this class holds. An object is kept as is, true
	 * becomes {} and false becomes { "not" {} }. Any other value type, such as a string or number,
	 * is also treated as the universal negative schema.
	 */
	private ConfigObject toSchemaConfigObject(final ConfigValue schemaConfigValue) {

		if (schemaConfigValue.valueType().equals(ConfigValueType.OBJECT)) {
			return (ConfigObject)schemaConfigValue;
		} else if (schemaConfigValue.valueType().equals(ConfigValueType.BOOLEAN)) {

			if ((boolean)schemaConfigValue.unwrapped()) {
				return UNIV_POSITIVE_SCHEMA_CONFIG_OBJECT;
			} else {
				return UNIV_NEGATIVE_SCHEMA_CONFIG_OBJECT;
			}

		} else {
			return UNIV_NEGATIVE_SCHEMA_CONFIG_OBJECT;
		}

	}
}
