package com.tibco.ep.dtm.configuration.hocon.schema.draft04;

import com.tibco.ep.dtm.configuration.hocon.schema.NavigatorPath;
import com.tibco.ep.dtm.configuration.hocon.schema.Schema;
import com.tibco.ep.dtm.configuration.hocon.schema.SchemaLoader;
import com.tibco.ep.dtm.configuration.hocon.schema.SchemaNavigator;
import com.tibco.ep.dtm.configuration.hocon.schema.TypeNavigator;
import com.tibco.ep.dtm.configuration.hocon.schema.ValidationProblemList;

import java.util.List;

/**
 * {@link TypeNavigator} for base types i.e. having neither a Type nor a $ref,
 * defined in Draft 04.
 */
class BaseTypeNavigatorDraft04 extends TypeNavigator {

  /* (non-Javadoc)
   * @see com.tibco.ep.dtm.configuration.hocon.schema.TypeNavigator#getSchemaForPath(com.tibco.ep.dtm.configuration.hocon.schema.Schema, 
   *      com.tibco.ep.dtm.configuration.hocon.schema.SchemaNavigator, com.tibco.ep.dtm.configuration.hocon.schema.NavigatorPath)
   */
  @Override
  public Schema getSchemaForPath(Schema schema, SchemaNavigator navigator, NavigatorPath path) {
    if (path == null) {
      return null;
    }

    // Errors collected here only decide that nothing matches; they are never reported to the
    // caller.
    ValidationProblemList problems = new ValidationProblemList();

    // resolve any $ref before navigating
    SchemaLoader.ReferenceResult res = navigator.getSchemaLoader().getReference(schema);
    if (res != null) {
      //process the $ref
      Schema resolvedSchema = navigator.getSchemaLoader().resolveReference(res, problems,
          navigator.getReferenceCycleDetectList(), navigator.getDynamicScope());
      if (problems.hasErrors()) {
        //invalid $ref => no match
        return null;
      }

      //if a ref is present, don't want to process any siblings in addition
      if (resolvedSchema != null) {
        // Siblings of a resolved $ref are ignored, and the resolved schema is navigated with the
        // same path.
        return navigator.getSchemaForPath(resolvedSchema, path);
      }
    } else {
      // No $ref here ends any reference chain, so cycle detection starts over.
      navigator.getReferenceCycleDetectList().clear();
    }

    // A null resolution without errors falls through to here. Merge, anyOf, allOf and oneOf are
    // tried in that order, and the first one present decides the result even if it finds nothing.
    Schema mergedSchema = new MergePropertyHandlerDraft04(navigator.getSchemaLoader()).handleProperty(schema,
        problems);

    if (problems.hasErrors()) {
      //unsupported merge => no match
      return null;
    }

    if (mergedSchema != null) {
      getLogger().trace("navigating {} with \"{}\", recursing on {} with \"{}\"", schema, path, mergedSchema, path);
      return navigator.getSchemaForPath(mergedSchema, path);
    }

    List<Schema> anyOfSchemas = new AnyOfPropertyHandlerDraft04(navigator.getSchemaLoader()).handleProperty(schema);
    if (anyOfSchemas.size() > 0) {
      return getSchemaForPath(schema, navigator, anyOfSchemas, path);
    }

    List<Schema> allOfSchemas = new AllOfPropertyHandlerDraft04(navigator.getSchemaLoader()).handleProperty(schema);
    if (allOfSchemas.size() > 0) {
      return getSchemaForPath(schema, navigator, allOfSchemas, path);
    }

    List<Schema> oneOfSchemas = new OneOfPropertyHandlerDraft04(navigator.getSchemaLoader()).handleProperty(schema);
    if (oneOfSchemas.size() > 0) {
      return getSchemaForPath(schema, navigator, oneOfSchemas, path);
    }

    // With no combinator present, the schema itself is returned for any path, without consuming
    // the path.
    return schema;
  }

  /**
   * Utility for navigating a collection of sub-schemas (used by anyOf/oneOf/allOf)
   * 
   * @param schema the parent schema
   * @param navigator the navigator
   * @param subschemas the sub-schemas
   * @param path the path to navigate
   * @return the located schema or null
   */
  private Schema getSchemaForPath(Schema schema, SchemaNavigator navigator, List<Schema> subschemas,
      NavigatorPath path) {

    // The first sub-schema that yields a non-null result wins and later ones are not tried, so
    // list order matters.
    for (Schema subschema : subschemas) {
      getLogger().trace("navigating {} with \"{}\", recursing on {} with \"{}\"", schema, path, subschema, path);
      Schema result = navigator.getSchemaForPath(subschema, path);
      if (result != null) {
        return result;
      }
    }

    getLogger().trace("navigating {} with \"{}\", no appropriate sub-schemas found, returning null", schema, path);
    return null;
  }

}
