/*
 * Finds the schema that describes the value at a path of a HOCON configuration. The root schema is
 * given directly, looked up from a configuration type and class name, or found by parsing
 * configuration text and locating the value on the cursor's line. Each constructor fixes the root
 * schema, type, class name and, for text, the cursor path once. getSchemaForPath then hands a
 * schema and a NavigatorPath to the JSON schema specification of that schema's meta-schema,
 * passing this navigator so the specification can recurse through the two-argument
 * getSchemaForPath. Two mutable lists, the references followed so far and a dynamic scope, are
 * handed out live to that recursion.
 */
package com.tibco.ep.dtm.configuration.hocon.schema;

import com.tibco.ep.dtm.configuration.hocon.util.BasicUtils;
import com.tibco.ep.dtm.configuration.hocon.util.ConfigUtils;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigException;
import com.typesafe.config.ConfigList;
import com.typesafe.config.ConfigObject;
import com.typesafe.config.ConfigParseOptions;
import com.typesafe.config.ConfigUtil;
import com.typesafe.config.ConfigValue;
import com.typesafe.config.ConfigValueType;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Finds the schema that describes the value at a path of a configuration. The root schema is
 * given, or found from a configuration type and class name, or from the text of a configuration
 * (its {@code type} and first class under {@code configuration}). Paths are HOCON paths below the
 * configuration class object; list elements are given by index.
 */
public class SchemaNavigator
{
    private final Schema rootSchema;
    private final SchemaLoader schemaLoader;
    private final String configType;
    private final String configClassName;
    private final String cursorPath;
    /**
     * Handed out live by getReferenceCycleDetectList. It is emptied at the start of every
     * navigation from the root, so references followed for an earlier path do not count against a
     * later one.
     */
    private final List<SchemaReference> referenceCycleDetectList = new ArrayList<>();
    /**
     * Handed out live by getDynamicScope; this class never clears it, so its contents persist
     * between navigations unless callers remove them.
     */
    private final List<SchemaReference> dynamicScope = new ArrayList<>();

    public SchemaNavigator(Schema rootSchema, SchemaLoader schemaLoader)
    {
        this.rootSchema = BasicUtils.assertNotNull("rootSchema", rootSchema);
        this.schemaLoader = BasicUtils.assertNotNull("schemaLoader", schemaLoader);
        // Both values come from the root schema's metadata properties. Each is null when its
        // property is missing or is not a string.
        this.configType = stringProperty(rootSchema, JSONSchemaSpecification.METADATA_PROP_CONFIG_TYPE);
        this.configClassName = stringProperty(rootSchema, JSONSchemaSpecification.METADATA_PROP_CONFIG_CLASS_NAME);
        this.cursorPath = null;
    }

    public SchemaNavigator(String configType, String configClassName)
    {
        this(configType, configClassName, Validator.defaultClassLoader());
    }

    public SchemaNavigator(String configType, String configClassName, ClassLoader classLoader)
    {
        this.schemaLoader = new SchemaLoader(classLoader);
        this.configType = BasicUtils.assertNotNull("configType", configType);
        this.configClassName = BasicUtils.assertNotNull("configClassName", configClassName);
        this.rootSchema = schemaLoader.findConfigSchema(configType, configClassName);
        this.cursorPath = null;
    }

    public SchemaNavigator(String hoconText, int cursor)
    {
        this(hoconText, cursor, Validator.defaultClassLoader());
    }

    /**
     * @param hoconText   the text of a configuration (may be incomplete: then nothing is found)
     * @param cursor      a character offset in the text
     * @param classLoader where schemas are found
     */
    public SchemaNavigator(String hoconText, int cursor, ClassLoader classLoader)
    {
        BasicUtils.assertNotNull("hoconText", hoconText);
        this.schemaLoader = new SchemaLoader(classLoader);
        // These stay null unless the text parses and has both a type and a configuration object.
        // The final fields are assigned only once, after the try block.
        String type = null;
        String className = null;
        String path = null;
        try
        {
            Config config = ConfigUtils.parseReader(new StringReader(hoconText), ConfigParseOptions.defaults());
            if (config.hasPath(Validator.TYPE) && config.hasPath(Validator.CONFIGURATION))
            {
                type = config.getString(Validator.TYPE);
                ConfigObject configuration = config.getObject(Validator.CONFIGURATION);
                int line = 1;
                for (int i = 0; i < Math.min(cursor, hoconText.length()); i++)
                {
                    if (hoconText.charAt(i) == '\n')
                    {
                        line++;
                    }
                }
                for (Map.Entry<String, ConfigValue> ent : configuration.entrySet())
                {
                    // The first class is the fallback. When the cursor's line lies outside every
                    // class, the navigator still gets a class name but no cursor path.
                    if (className == null)
                    {
                        className = ent.getKey();
                    }
                    // Starting from "" means a class object that begins on the cursor's line, with
                    // no child on that line, yields path "". That is not null, so it selects that
                    // class.
                    String p = findLine(ent.getValue(), line, "");
                    if (p != null)
                    {
                        className = ent.getKey();
                        path = p;
                        break;
                    }
                }
            }
        }
        catch (ConfigException e)
        {
            // no schema for text that does not parse
        }
        this.configType = type;
        this.configClassName = className;
        this.cursorPath = path;
        // A schema is looked up only when both a type and a class name were found; text that
        // failed to parse leaves the root schema null, and every lookup then returns null.
        this.rootSchema = type != null && className != null ? schemaLoader.findConfigSchema(type, className) : null;
    }

    /** @return the path of the deepest value written on the line, or null */
    private static String findLine(ConfigValue value, int line, String path)
    {
        // Searches depth-first and tries children before the value itself, so the innermost value
        // on the line wins: on "a { b = 1 }", b beats a. Keys go through ConfigUtil.joinPath,
        // which quotes keys needing it, and list elements use their index, giving paths like
        // servers.0.host.
        String found = null;
        if (value.valueType() == ConfigValueType.OBJECT)
        {
            for (Map.Entry<String, ConfigValue> ent : ((ConfigObject) value).entrySet())
            {
                String p = findLine(ent.getValue(), line, path.isEmpty() ? ConfigUtil.joinPath(ent.getKey())
                    : path + "." + ConfigUtil.joinPath(ent.getKey()));
                if (p != null)
                {
                    return p;
                }
            }
        }
        else if (value.valueType() == ConfigValueType.LIST)
        {
            int i = 0;
            for (ConfigValue element : (ConfigList) value)
            {
                String p = findLine(element, line, path.isEmpty() ? Integer.toString(i) : path + "." + i);
                if (p != null)
                {
                    return p;
                }
                i++;
            }
        }
        // The line is always 1 or more, so a value whose origin reports no line number never
        // matches.
        if (value.origin().lineNumber() == line)
        {
            found = path;
        }
        return found;
    }

    private static String stringProperty(Schema schema, String prop)
    {
        ConfigValue v = schema.asConfigObject().get(prop);
        // Returns null when the property is absent or holds something other than a string, such as
        // a number.
        return v != null && v.valueType() == ConfigValueType.STRING ? (String) v.unwrapped() : null;
    }

    /** @return the root schema, or null if none was found */
    public Schema getRootSchema()
    {
        return rootSchema;
    }

    public SchemaLoader getSchemaLoader()
    {
        return schemaLoader;
    }

    public String getConfigType()
    {
        return configType;
    }

    public String getConfigClassName()
    {
        return configClassName;
    }

    /** @return for a navigator built from text, the path of the value at the cursor, or null */
    public String getCursorPath()
    {
        return cursorPath;
    }

    public List<SchemaReference> getReferenceCycleDetectList()
    {
        return referenceCycleDetectList;
    }

    public List<SchemaReference> getDynamicScope()
    {
        return dynamicScope;
    }

    /**
     * @param path a path below the root ("" for the root itself)
     * @return the schema of the value at the path, or null
     */
    public Schema getSchemaForPath(String path)
    {
        BasicUtils.assertNotNull("path", path);
        if (rootSchema == null)
        {
            return null;
        }
        // Emptied first so references followed for an earlier path are not taken as a cycle on
        // this one.
        referenceCycleDetectList.clear();
        return getSchemaForPath(rootSchema, new NavigatorPath(path));
    }

    /**
     * @param schema the schema of the current value
     * @param path   the path below the current value
     * @return the schema of the value at the path, or null
     */
    public Schema getSchemaForPath(Schema schema, NavigatorPath path)
    {
        // A null schema, for example from a step that found nothing, ends the descent with null
        // rather than an exception.
        if (schema == null || path == null)
        {
            return null;
        }
        // The specification is chosen per call from this schema's meta-schema id, so each step of
        // the descent follows the rules of the schema it is in.
        return JSONSchemaSpecificationFactory.getSpecification(schema.getMetaSchemaID())
            .navigateAgainstType(schema, this, path);
    }
}
