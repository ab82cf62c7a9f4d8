/*
 * Reads typed values from a Typesafe HOCON Config and turns a HOCON custom-function definition
 * into an XML custom-function DOM element. Most getters first call hasPath, which checks the
 * dotted path against the declared fields of a configuration class and the declared types of its
 * nested fields, and only then asks the Config. A missing key yields null, while a path unknown to
 * the class or a ConfigException becomes a StreamBaseException.
 * makeXMLJavaFunctionDeclarationFromHOCON uses these getters and hands argument and return types
 * to createArg, which calls createSchema for tuple types; createSchema recurses for nested tuple
 * fields.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.StreamBaseException;
import com.tibco.ep.streambase.configuration.jdbcdatasource.JDBCDataSource;
import com.tibco.ep.streambase.configuration.sbengine.ArgumentType;
import com.tibco.ep.streambase.configuration.sbengine.CustomFunction;
import com.tibco.ep.streambase.configuration.sbengine.TupleSchema;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigException;
import com.typesafe.config.ConfigObject;
import com.typesafe.config.ConfigUtil;
import com.typesafe.config.ConfigValue;
import com.typesafe.config.ConfigValueType;

import java.lang.reflect.Field;
import java.text.MessageFormat;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Various HOCON utility methods
 * 
 */
class HOCONHelpers
{
    /**
     * Configuration keys
     */
    private static final String ARG_TYPES_KEY = "argumentTypes";
    private static final String AUTO_ARGS_KEY = "autoArguments";
    private static final String CLASS_KEY = "className";
    private static final String ELEMENT_TYPE_KEY = "elementType";
    private static final String FIELDS_KEY = "fields";
    private static final String NAME_KEY= "name";
    private static final String RETURN_TYPE_KEY = "returnType";
    private static final String SCHEMA_KEY = "schema";
    private static final String TYPE_KEY = "type";
    private static final String VARARGS_KEY = "isVarargs";
    
    /**
     * Returns null when the key is absent rather than throwing, but the path must still name a
     * field of configClass, so a misspelled key constant fails here even when the config lacks it.
     */
    static String getString(Config config, Class<?> configClass, String path) throws StreamBaseException {
        if (!hasPath(config, configClass, path))
            return null;

        try {
            return config.getString(path);
        } catch (ConfigException  e) {
            throw new StreamBaseException(MessageFormat.format("internal error retrieving configuration path {0}", path), e);
        }
    }

    /**
     * Unlike the overload above, no configuration class is checked; presence in the Config alone
     * decides between null and reading the value.
     */
    static String getString(Config config, String path) throws StreamBaseException {
        if (!config.hasPath(path))
            return null;

        try {
            return config.getString(path);
        } catch (ConfigException  e) {
            throw new StreamBaseException(MessageFormat.format("internal error retrieving configuration path {0}", path), e);
        }
    }

    /**
     * Same null-when-absent contract as getString; a present value that cannot be read as an int
     * surfaces as a wrapped ConfigException.
     */
    static Integer getInt(Config config, Class<?> configClass, String path) throws StreamBaseException {
        if (!hasPath(config, configClass, path))
            return null;
        
        try {
            return config.getInt(path);
        } catch (ConfigException  e) {
            throw new StreamBaseException(MessageFormat.format("internal error retrieving configuration path {0}", path), e);
        }
    }

    static JDBCDataSource.TransactionBoundary getTransactionBoundaryEnum(Config config, Class<?> configClass, String path)
        throws StreamBaseException
    {
        if (!hasPath(config, configClass, path))
            return null;
        
        // A value naming no enum constant raises ConfigException.BadValue, whose message is passed
        // on unchanged; that catch has to come before the general ConfigException catch because
        // BadValue is a subclass of it.
        try {
            return config.getEnum(JDBCDataSource.TransactionBoundary.class, path);
        } catch (ConfigException.BadValue e) {
            throw new StreamBaseException(e.getMessage(), e);
        } catch (ConfigException  e) {
            throw new StreamBaseException(MessageFormat.format("internal error retrieving configuration path {0}: {1}", path, e.getMessage()), e);
        }
    }
    
    static Long getLong(Config config, Class<?> configClass, String path) throws StreamBaseException {
        if (!hasPath(config, configClass, path))
            return null;
        
        try {
            return config.getLong(path);
        } catch (ConfigException  e) {
            throw new StreamBaseException(MessageFormat.format("internal error retrieving configuration path {0}", path), e);
        }
    }
    
    
    static Boolean getBoolean(Config config, Class<?> configClass, String path) throws StreamBaseException {
        if (!hasPath(config, configClass, path))
            return null;
        
        try {
            return config.getBoolean(path);
        } catch (ConfigException  e) {
            throw new StreamBaseException(MessageFormat.format("internal error retrieving configuration path {0}", path), e);
        }
    }    

    /**
     * Returns the sub-tree at path as its own Config, so later lookups on it use paths relative to
     * that node.
     */
    static Config getConfig(Config config, Class<?> configClass, String path) throws StreamBaseException {
        if (!hasPath(config, configClass, path))
            return null;
        
        try {
            return config.getConfig(path);
        } catch (ConfigException  e) {
            throw new StreamBaseException(MessageFormat.format("internal error retrieving configuration path {0}", path), e);
        }
    }
    
    /**
     * The map is the ConfigObject itself, keyed by immediate child names; its values are raw
     * ConfigValues that callers convert with asConfig or asString.
     */
    static Map<String, ConfigValue> getMap(Config config, Class<?> configClass, String path)
        throws StreamBaseException
    {
        if (!hasPath(config, configClass, path))
            return null;
        
        try {
            return config.getObject(path);
        } catch (ConfigException  e) {
            throw new StreamBaseException(MessageFormat.format("internal error retrieving configuration path {0}", path), e);
        }
    }
    
    static List<String> getStringList(Config config, Class<?> configClass, String path)
        throws StreamBaseException
    {
        if (!hasPath(config, configClass, path))
            return null;
        
        try {
            return config.getStringList(path);
        } catch (ConfigException  e) {
            throw new StreamBaseException(MessageFormat.format("internal error retrieving configuration path {0}", path), e);
        }
    }
    
    /**
     * Each element comes back as its own Config, so callers read its keys with paths relative to
     * that element.
     */
    static List<? extends Config> getConfigList(Config config, Class<?> configClass, String path)
        throws StreamBaseException
    {
        if (!hasPath(config, configClass, path))
            return null;
        
        try {
            return config.getConfigList(path);
        } catch (ConfigException  e) {
            throw new StreamBaseException(MessageFormat.format("internal error retrieving configuration path {0}", path), e);
        }
    }
    
    /**
     * Accepts only object values and returns them as a Config; any other value type raises
     * StreamBaseException.
     */
    static Config asConfig(ConfigValue configValue, String path) throws StreamBaseException {
        if (configValue.valueType() != ConfigValueType.OBJECT)
            throw new StreamBaseException(MessageFormat.format("internal error retrieving configuration path, value not object", path));
        
        return ((ConfigObject)configValue).toConfig();
    }
    
    /**
     * Accepts only string values and returns the unwrapped Java String.
     */
    static String asString(ConfigValue configValue, String path) throws StreamBaseException {
        if (configValue.valueType() != ConfigValueType.STRING)
            throw new StreamBaseException(MessageFormat.format("internal error retrieving configuration path, value not string", path));
        
        return (String)configValue.unwrapped();
    }

    /**
     * Creates/translates a XML custom-function declaration element from a HOCON custom-function definition.
     * 
     * @param methodName The method name for the function
     * @param alias The user-assigned alias for the function
     * @param config The HOCON declaration
     * 
     * @return The XML declaration
     * 
     * @throws StreamBaseException Thrown if any HOCON-related errors occur
     */
    static Element makeXMLJavaFunctionDeclarationFromHOCON(String methodName, String alias, Config config)
        throws StreamBaseException
    {
        // The element belongs to this newly created Document, so under DOM rules a caller adding
        // it to another document has to import or adopt it first.
        Document d = newDocument();
        Element elt = d.createElement("custom-function");
        elt.setAttribute("name", methodName);
        String type = getString(config, CustomFunction.class, "type");
        if (type == null)
            type = "simple";
        elt.setAttribute("type", type);
        elt.setAttribute("language", "java");
        elt.setAttribute("class", getString(config, CustomFunction.class, CLASS_KEY));
        elt.setAttribute("alias", alias);

        List<? extends Config> argTypes =
            getConfigList(config, CustomFunction.class, ARG_TYPES_KEY);

        // An explicit argumentTypes list always disables auto arguments, even if autoArguments is
        // true; autoArguments counts only when present and true.
        boolean autoArgs;
        if (argTypes != null)
            autoArgs = false;
        else {
            Boolean booleanVal =
                getBoolean(config, CustomFunction.class, AUTO_ARGS_KEY);
            
            autoArgs =
                booleanVal != null &&
                booleanVal;
        }
        
        // In auto mode isVarargs, args and return are all skipped. Example: className a.B,
        // autoArguments true and alias f give a custom-function with type simple, language java,
        // class a.B, alias f and args auto, and no children.
        if (autoArgs)
            elt.setAttribute(
                "args",
                "auto");
        else {
            Boolean booleanVal = getBoolean(config, CustomFunction.class, VARARGS_KEY);
            if (booleanVal != null)
                elt.setAttribute("isVarargs", Boolean.toString(booleanVal));
            
            // Each argumentTypes entry becomes one arg child in list order; without argumentTypes
            // no args element is written at all.
            if (argTypes != null) {
                Element argsElt = d.createElement("args");
                for (Config argType : argTypes)
                    argsElt.appendChild(createArg(d, "arg", argType));
                
                elt.appendChild(argsElt);
            }
                
            Config returnType = getConfig(config, CustomFunction.class, RETURN_TYPE_KEY);
            if (returnType != null)
                elt.appendChild(createArg(d, "return", returnType));
        }
        
        return elt;
    }
    
    /**
     * Builds an arg or return element; the type attribute is copied only when present, and tuple
     * or list types get a nested schema or element-type child.
     */
    private static Element createArg(Document d, String eltName, Config argumentType)
        throws StreamBaseException
    {
        Element argElt = d.createElement(eltName);
        String argType = getString(argumentType, ArgumentType.class, TYPE_KEY);
        if (argType != null) {
            argElt.setAttribute("type", argType);
            
            if (argType.equals(ArgumentType.StreamBaseType.TUPLE.getValue())) {
                Config typeSchema = getConfig(argumentType, ArgumentType.class, SCHEMA_KEY);
                if (typeSchema != null)
                    argElt.appendChild(createSchema(d, typeSchema));        
            } else if (argType.equals(ArgumentType.StreamBaseType.LIST.getValue())) {
                // A list's element type is described one level deep: it gets its type attribute
                // and, when it is a tuple, a schema, but an element type that is itself a list
                // gets no further element-type child.
                Config eltType = getConfig(argumentType, ArgumentType.class, ELEMENT_TYPE_KEY);
                if (eltType != null) {
                    Element eltTypeElt = d.createElement("element-type");
                    argElt.appendChild(eltTypeElt); 

                    String eltTypeType = getString(eltType, ArgumentType.class, TYPE_KEY);
                    if (eltTypeType != null) {
                        eltTypeElt.setAttribute("type", eltTypeType);
                    
                        if (eltTypeType.equals(ArgumentType.StreamBaseType.TUPLE.getValue())) {
                            Config typeSchema = getConfig(eltType, ArgumentType.class, SCHEMA_KEY);
                            if (typeSchema != null)
                                eltTypeElt.appendChild(createSchema(d, typeSchema));
                        }
                    }
                }
            }
        }
        
        return argElt;
    }
    
    /**
     * Each entry under fields becomes a field element named by its key, typed from that entry's
     * type key; tuple-typed fields recurse into createSchema, giving nested schema elements.
     */
    private static Element createSchema(Document d, Config tupleSchema)
        throws StreamBaseException
    {
        Element schemaElt = d.createElement("schema");
        String name = getString(tupleSchema, TupleSchema.class, NAME_KEY);
        if (name != null)
            schemaElt.setAttribute("name", name);
        
        Map<String, ConfigValue> fields = getMap(tupleSchema, TupleSchema.class, FIELDS_KEY);
        if (fields != null) {
            for (Map.Entry<String, ConfigValue> fieldEnt : fields.entrySet()) {
                String fieldName = fieldEnt.getKey();
                // A field value that is not an object is rejected with StreamBaseException.
                Config fieldType = asConfig(fieldEnt.getValue(), FIELDS_KEY + "." + fieldName);
                Element fieldElt = d.createElement("field");
                fieldElt.setAttribute("name", fieldName);
                String fieldTypeType = getString(fieldType, ArgumentType.class, TYPE_KEY);
                fieldElt.setAttribute("type", fieldTypeType);
                
                if (fieldTypeType.equals(ArgumentType.StreamBaseType.TUPLE.getValue())) {
                    Config typeSchema = getConfig(fieldType, ArgumentType.class, SCHEMA_KEY);
                    if (typeSchema != null)
                        fieldElt.appendChild(createSchema(d, typeSchema));
                }
                
                schemaElt.appendChild(fieldElt);
            }
        }
        
        return schemaElt;
     }
    
    /*
     * Validates the path specified by parsing it and making sure it corresponds to a
     * a variable in the supplied config class, as well as any of its sub-config classes.
     */
    private static boolean hasPath(Config config, Class<?> configClass, String path)
        throws StreamBaseException
    {
        // Validation runs before the Config lookup, so an invalid path fails even when the key is
        // absent from the configuration; any exception from validatePath is wrapped here.
        try {
            validatePath(configClass, path);
        } catch (Exception e) {
            throw new StreamBaseException(MessageFormat.format("internal error validating configuration path {0}", path), e);
        }
        return config.hasPath(path);
    }
  
    /**
     * Recursively checks each dotted path element against the fields of the class reached so far.
     */
    private static void validatePath(Class<?> configClass, String path)
        throws StreamBaseException
    {
        List<String> pathElts;       
        try {
            pathElts = ConfigUtil.splitPath(path);
        } catch (ConfigException e) {
            throw new StreamBaseException(MessageFormat.format("internal error: invalid path \"{0}\"", path), e);
        }
        
        // A leading "configuration" element drops both it and the element after it. Example:
        // "configuration.sbengine.x" becomes ["x"], while "configuration.foo" alone becomes empty
        // and is rejected below.
        if (pathElts.size() >= 2 && pathElts.get(0).equals("configuration"))
            pathElts = pathElts.subList(2, pathElts.size());
        
        if (pathElts.size() == 0)
            throw new StreamBaseException("internal error: invalid empty path");

        String first = pathElts.get(0);
        // The field is matched by exact name on configClass and its superclasses.
        Field firstField = getField(configClass, first);
        if (firstField == null)
            throw new StreamBaseException(MessageFormat.format(
                "internal error: invalid path \"{0}\" for class \"{1}\"", path, configClass.getSimpleName()));

        // Remaining elements are checked against the declared type of the matched field. Example:
        // "a.b" for class C needs a field a on C and a field b on the declared type of a.
        if (pathElts.size() > 1)
            validatePath(firstField.getType(), ConfigUtil.joinPath(pathElts.subList(1, pathElts.size())));
    }
    
    /**
     * Scans the declared fields, private ones included, of each class up the superclass chain and
     * returns the first match, so a subclass field shadows one of the same name higher up; returns
     * null when none matches.
     */
    private static Field getField(Class<?> clazz, String fieldName) {
        Class<?> tmpClass = clazz;
        do {
            // Check field names
            for (Field field : tmpClass.getDeclaredFields()) {
                String candidateName = field.getName();
                if (candidateName.equals(fieldName))
                    return field;
            }
            
            tmpClass = tmpClass.getSuperclass();
        } while (tmpClass != null);
        
        return null;        
    }
    
    /**
     * A new factory and builder are created on each call; a ParserConfigurationException is
     * rethrown as StreamBaseException.
     */
    private static Document newDocument() throws StreamBaseException {
        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder documentBuilder;
        try {
            documentBuilder = documentBuilderFactory.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            throw new StreamBaseException("cannot create DOM document builder", e);
        }
        return documentBuilder.newDocument();
    }
}
