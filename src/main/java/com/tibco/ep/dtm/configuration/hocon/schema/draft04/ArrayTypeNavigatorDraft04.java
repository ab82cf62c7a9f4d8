package com.tibco.ep.dtm.configuration.hocon.schema.draft04;

import com.tibco.ep.dtm.configuration.hocon.schema.NavigatorPath;
import com.tibco.ep.dtm.configuration.hocon.schema.Schema;
import com.tibco.ep.dtm.configuration.hocon.schema.SchemaNavigator;
import com.tibco.ep.dtm.configuration.hocon.schema.TypeNavigator;

import java.util.List;

/**
 * {@link TypeNavigator} for arrays following JSON Schema Draft 04
 */
class ArrayTypeNavigatorDraft04 extends TypeNavigator {

  /* (non-Javadoc)
   * @see com.tibco.ep.dtm.configuration.hocon.schema.TypeNavigator#getSchemaForPath(com.tibco.ep.dtm.configuration.hocon.schema.Schema, 
   *      com.tibco.ep.dtm.configuration.hocon.schema.SchemaNavigator, com.tibco.ep.dtm.configuration.hocon.schema.NavigatorPath)
   */
  @Override
  public Schema getSchemaForPath(Schema schema, SchemaNavigator navigator, NavigatorPath path) {
    // Reaching a typed array schema ends any chain of $ref hops, so cycle detection starts fresh
    // for lookups below this point.
    navigator.getReferenceCycleDetectList().clear();

    if (path == null) {
      return null;
    }

    if (path.isEmpty()) {
      getLogger().trace("navigating {} with \"{}\", returning current schema", schema, path);
      return schema;
    }

    // -1 means the first path element is not an array index.
    int n = path.firstPathElementArrayIndex();
    NavigatorPath restOfPath = path.restOfPath();

    ArrayPropertiesHandlerDraft04.ItemsResult result = new ArrayPropertiesHandlerDraft04(navigator.getSchemaLoader())
        .handleProperty(schema);
    List<Schema> itemsSchemas = result.getItemsSchemas();
    Schema additionalItemsSchema = result.getAdditionalItemsSchema();

    if (n == -1 || restOfPath == null) {
      // invalid / missing array index => no match
      return null;
    }

    // A single items schema applies to every index, so n is not range-checked here; index 7
    // matches even with one schema.
    if (itemsSchemas.size() == 1) {
      //i.e. all items have the same schema
      getLogger().trace("navigating {} with \"{}\", recursing on {} with \"{}\"", schema, path, itemsSchemas.get(0),
          restOfPath);
      return navigator.getSchemaForPath(itemsSchemas.get(0), restOfPath);
    } else if (n < itemsSchemas.size()) {
      getLogger().trace("navigating {} with \"{}\", recursing on {} with \"{}\"", schema, path, itemsSchemas.get(n),
          restOfPath);
      return navigator.getSchemaForPath(itemsSchemas.get(n), restOfPath);
    } else {
      // we are looking for an array index whose value (zero based) is larger
      // than the max number of item schemas, so then look for additionalItems
      if (additionalItemsSchema != null) {
        getLogger().trace("navigating {} with \"{}\", recursing on {} with \"{}\"", schema, path,
            additionalItemsSchema, restOfPath);
        return navigator.getSchemaForPath(additionalItemsSchema, restOfPath);
      }
    }

    // The logged maximum is the highest valid index, which is size minus one.
    getLogger().trace("navigating {} with index {} > max item schemas {} and no additional item schema present, "
        + "returning null", schema, n, itemsSchemas.size() - 1);
    return null;
  }
}
