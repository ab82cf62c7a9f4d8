/*
 * Reads the Draft 04 array keywords of one schema into an ItemsResult, which
 * ArrayTypeValidatorDraft04 then applies to a list. Keywords of the wrong kind are treated as
 * absent: items must be a schema or a list, additionalItems a boolean or a schema, and uniqueItems
 * a boolean. Nothing about a value is checked here.
 */
package com.tibco.ep.dtm.configuration.hocon.schema.draft04;

import com.tibco.ep.dtm.configuration.hocon.schema.Schema;
import com.tibco.ep.dtm.configuration.hocon.schema.SchemaLoader;
import com.typesafe.config.ConfigObject;
import com.typesafe.config.ConfigValue;
import com.typesafe.config.ConfigValueType;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the array keywords of a schema: items (one schema for every element, or a list of
 * schemas by position), additionalItems, minItems, maxItems, uniqueItems.
 */
public class ArrayPropertiesHandlerDraft04 extends PropertyHandlerDraft04
{
    /** The array keywords of one schema. */
    public static class ItemsResult
    {
        private final List<Schema> itemsSchemas = new ArrayList<>();
        /**
         * Tells the two forms of items apart. When false, the single schema applies to every
         * element. When true, the schemas apply by index and any further elements fall to the
         * additionalItems rules.
         */
        private boolean itemsIsList;
        private Schema additionalItemsSchema;
        /**
         * Starts true, so a schema without additionalItems allows extra elements; only a literal
         * false turns it off.
         */
        private boolean additionalItemsAllowed = true;
        /**
         * -1 marks a bound that was not given; ArrayTypeValidatorDraft04 tests for exactly -1.
         */
        private int minItems = -1;
        private int maxItems = -1;
        private boolean uniqueItems;

        /** @return one schema for all elements, or the schemas by position; empty if none */
        public List<Schema> getItemsSchemas()
        {
            return itemsSchemas;
        }

        /** @return true if items gave a list of schemas by position */
        public boolean isItemsList()
        {
            return itemsIsList;
        }

        public Schema getAdditionalItemsSchema()
        {
            return additionalItemsSchema;
        }

        /** @return false if the schema says {@code additionalItems: false} */
        public boolean isAdditionalItemsAllowed()
        {
            return additionalItemsAllowed;
        }

        /** @return the minimum number of elements, -1 if not given */
        public int getMinItems()
        {
            return minItems;
        }

        /** @return the maximum number of elements, -1 if not given */
        public int getMaxItems()
        {
            return maxItems;
        }

        public boolean isUniqueItems()
        {
            return uniqueItems;
        }
    }

    public ArrayPropertiesHandlerDraft04(SchemaLoader schemaLoader)
    {
        super(schemaLoader);
    }

    /**
     * @param schema a schema
     * @return its array keywords
     */
    public ItemsResult handleProperty(Schema schema)
    {
        ItemsResult result = new ItemsResult();
        ConfigObject o = schema.asConfigObject();
        ConfigValue v = o.get(JSONSchemaSpecificationDraft04.PROP_ITEMS);
        // The single-schema form is tested first. A value that is neither a schema nor a list
        // leaves itemsSchemas empty, which means no element is checked.
        if (isSchemaValue(v))
        {
            result.itemsSchemas.add(subSchema(schema, v, JSONSchemaSpecificationDraft04.PROP_ITEMS));
        }
        else if (v != null && v.valueType() == ConfigValueType.LIST)
        {
            result.itemsIsList = true;
            result.itemsSchemas.addAll(schemaList(schema, JSONSchemaSpecificationDraft04.PROP_ITEMS));
        }
        v = o.get(JSONSchemaSpecificationDraft04.PROP_ADDITIONAL_ITEMS);
        if (v != null && v.valueType() == ConfigValueType.BOOLEAN)
        {
            // The boolean and schema forms exclude each other, so additionalItemsSchema stays null
            // whenever additionalItems is true or false.
            result.additionalItemsAllowed = (Boolean) v.unwrapped();
        }
        else if (isSchemaValue(v))
        {
            result.additionalItemsSchema = subSchema(schema, v, JSONSchemaSpecificationDraft04.PROP_ADDITIONAL_ITEMS);
        }
        result.minItems = (int) ObjectPropertiesHandlerDraft04.longValue(o.get(JSONSchemaSpecificationDraft04.PROP_MIN_ITEMS));
        result.maxItems = (int) ObjectPropertiesHandlerDraft04.longValue(o.get(JSONSchemaSpecificationDraft04.PROP_MAX_ITEMS));
        v = o.get(JSONSchemaSpecificationDraft04.PROP_UNIQUE_ITEMS);
        // An absent or non-boolean value counts as false.
        result.uniqueItems = v != null && v.valueType() == ConfigValueType.BOOLEAN && (Boolean) v.unwrapped();
        return result;
    }
}
