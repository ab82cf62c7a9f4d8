/*
 * Follows one step of a navigation path through an object schema. The first path element is looked
 * up in the named properties, then in the patternProperties, then in additionalProperties. The
 * first schema found is handed back to the navigator with the rest of the path, and that recursion
 * continues until the path is empty. Null means nothing applies.
 */
package com.tibco.ep.dtm.configuration.hocon.schema.draft04;

import com.tibco.ep.dtm.configuration.hocon.schema.NavigatorPath;
import com.tibco.ep.dtm.configuration.hocon.schema.Schema;
import com.tibco.ep.dtm.configuration.hocon.schema.SchemaNavigator;
import com.tibco.ep.dtm.configuration.hocon.schema.TypeNavigator;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * {@link TypeNavigator} for objects following JSON Schema Draft 04
 */
class ObjectTypeNavigatorDraft04 extends TypeNavigator {

  /* (non-Javadoc)
   * @see com.tibco.ep.dtm.configuration.hocon.schema.TypeNavigator#getSchemaForPath(com.tibco.ep.dtm.configuration.hocon.schema.Schema, 
   *      com.tibco.ep.dtm.configuration.hocon.schema.SchemaNavigator, com.tibco.ep.dtm.configuration.hocon.schema.NavigatorPath)
   */
  @Override
  public Schema getSchemaForPath(Schema schema, SchemaNavigator navigator, NavigatorPath path) {
    // Entering an object's own keywords ends any $ref chain, so the navigator's cycle-detect list
    // is emptied before any recursion.
    navigator.getReferenceCycleDetectList().clear();

    if (path == null) {
      return null;
    }

    // An empty path means this object schema is itself the target.
    if (path.isEmpty()) {
      return schema;
    }

    String currentPathElt = path.firstPathElement();
    NavigatorPath restOfPath = path.restOfPath();

    // A missing first element or missing rest of path cannot be followed, so it gives no match.
    if (currentPathElt == null || restOfPath == null) {
      return null;
    }

    ObjectPropertiesHandlerDraft04.PropertiesResult result = new ObjectPropertiesHandlerDraft04(
        navigator.getSchemaLoader()).handleProperty(schema);
    Map<String, Schema> propertiesSchemas = result.getPropertiesSchemas();
    Map<String, Schema> patternPropertiesSchemas = result.getPatternPropertiesSchemas();
    Map<String, Pattern> compiledPatterns = result.getCompiledPatterns();
    Schema additionalPropertiesSchema = result.getAdditionalPropertiesSchema();

    // An exact property name takes precedence over any pattern, even when a pattern would also
    // match the element.
    Schema propertySchema = propertiesSchemas.get(currentPathElt);
    if (propertySchema != null) {
      getLogger().trace("navigating {} with \"{}\", recursing on {} with \"{}\"", schema, path, propertySchema,
          restOfPath);
      return navigator.getSchemaForPath(propertySchema, restOfPath);
    } else {
      // look for a patternProperties matcher
      for (Map.Entry<String, Schema> ent : patternPropertiesSchemas.entrySet()) {
        // find() accepts a match anywhere in the element, so pattern "^a" matches "abc" and "b"
        // also matches it. The first matching entry in map iteration order wins.
        Matcher m = compiledPatterns.get(ent.getKey()).matcher(currentPathElt);
        if (m.find()) {
          getLogger().trace("navigating {} with \"{}\", recursing on {} with \"{}\"", schema, path, ent.getValue(),
              restOfPath);
          return navigator.getSchemaForPath(ent.getValue(), restOfPath);
        }
      }

      // none of the specific properties match, so check 'additionalProperties'
      if (additionalPropertiesSchema != null) {
        // additionalProperties is consulted only when neither a named property nor any pattern
        // applied.
        getLogger().trace("navigating {} with \"{}\", recursing on {} with \"{}\"", schema, path,
            additionalPropertiesSchema, restOfPath);
        return navigator.getSchemaForPath(additionalPropertiesSchema, restOfPath);
      }
    }

    getLogger().trace("navigating {} with \"{}\", no appropriate schema for {}, returning null", schema, path,
        currentPathElt);

    return null;
  }

}
