package com.tibco.ep.dtm.configuration.hocon.parser;

import com.lanbeto.internal.Pinned;
import com.lanbeto.platform.ManagedObject;
import com.tibco.ep.dtm.configuration.hocon.parser.hoconloader.ExportResult;
import com.tibco.ep.dtm.configuration.hocon.parser.hoconloader.ParseResult;
import com.tibco.ep.dtm.configuration.hocon.parser.hoconloader.Parser;
import com.tibco.ep.dtm.configuration.hocon.parser.hoconloader.Status;
import com.tibco.ep.dtm.configuration.hocon.schema.ValidationResult;
import com.tibco.ep.dtm.configuration.hocon.schema.Validator;
import com.tibco.ep.dtm.configuration.hocon.util.BasicUtils;
import com.tibco.ep.dtm.configuration.hocon.util.ConfigUtils;
import com.tibco.ep.dtm.configuration.hocon.util.SubstitutingReader;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigException;
import com.typesafe.config.ConfigFactory;
import com.typesafe.config.ConfigParseOptions;
import com.typesafe.config.ConfigRenderOptions;
import com.typesafe.config.ConfigSyntax;
import com.typesafe.config.ConfigValue;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Properties;
import java.util.Set;

/**
 * Converts HOCON configuration input into a set of switch configuration objects. There is an
 * engine-level instance of this class, which is used to handle input and output from the engine.
 */
final class HoconParser extends Parser
{
  /** Hocon configuration TYPE key */
  private static final String TYPE = "type";

  /** Hocon configuration VERSION key */
  private static final String VERSION = "version";

  /** Hocon configuration NAME key */
  private static final String NAME = "name";

  /** Hocon CONFIGURATION key */
  private static final String CONFIGURATION = "configuration";

  /** Origin description of the configuration data */
  private static final String CONFIGURATION_DESC = "configuration data";

  /** Name of getValue method in enums */
  static final String ENUMBYVALUE = "getValue";

  /** Name of the date time format */
  static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";

  /** Name of the date time format */
  static final String DATE_FORMAT_KCS = "yyyy-MM-dd HH:mm:ss";

  /** Name of the date time format */
  static final String DATE_FORMAT_MS = "yyyy-MM-dd'T'HH:mm:ss.SSS";

  /** Name of the date time format */
  static final String DATE_FORMAT_TIME = "HH:mm:ss";

  /**
   * Substitution values are merged in this order: node defaults, then substitutiondata, then the
   * comma list in substitutions. Later sources win on equal keys. Both strings must be non-null.
   * Every failure returns early with a status and a reason.
   */
  @Override
  @Pinned
  public ParseResult parse(String data,
                           String substitutions,
                           String substitutiondata)
  {
    ParseResult result = new ParseResult();
    Config hoconConfig = null;

    try
    {
      // Get default substitutions
      Properties mergedSvars = BasicUtils.getDefaultProperties(System
          .getProperty("com.lanbeto.platform.node.name"));

      // Load additional substitutions from the substitution data
      try (InputStream is = new ByteArrayInputStream(substitutiondata.getBytes()))
      {
        // Properties.load replaces any default that has the same key, so substitution data
        // overrides the node defaults.
        mergedSvars.load(is);
      }

      // Merge substitutions from the parameters
      mergedSvars.putAll(commaDelimitedStringToStringList(substitutions));

      // Create parsing options
      ConfigParseOptions cpo = ConfigParseOptions
          .defaults()
          .setSyntax(ConfigSyntax.CONF)
          .setOriginDescription(CONFIGURATION_DESC);

      // Create a HOCON configuration from the configuration data
      try (StringReader stringReader = new StringReader(data);
           SubstitutingReader svarReader =
               new SubstitutingReader(stringReader, mergedSvars, CONFIGURATION_DESC))
      {
        // Substitution happens in the reader before HOCON parsing, so substituted text is parsed
        // as if it were written in the data.
        hoconConfig = ConfigUtils.parseReader(svarReader, cpo);
      }
    }
    catch (ConfigException.UnresolvedSubstitution e)
    {
      // This catch must stay above the ConfigException catch because it handles a subclass.
      // Unresolved substitutions are reported as ClassNotFound, not Failure.
      result.status = Status.ClassNotFound;
      result.errorReason = e.getMessage();
      return result;
    }
    catch (ConfigException e)
    {
      result.status = Status.Failure;
      result.errorReason = e.getMessage();
      return result;
    }
    catch (IOException e)
    {
      result.status = Status.Failure;
      result.errorReason = e.getMessage();
      return result;
    }

    Validator v = new Validator();
    ValidationResult r = v.validate(hoconConfig);
    // Every schema problem is reported, one per line after the header, not only the first.
    if (r.hasErrors())
    {
      result.status = Status.Failure;
      result.errorReason = "Schema validation failed:\n";
      for (String e : r.getFormattedProblems())
      {
        result.errorReason += e + "\n";
      }
      return result;
    }

    // Get the top level configuration elements required to create a version object
    // At this point the schema validation should have caught so if any of
    // these are missing they can be converted to an assert failure
    String name = hoconConfig.getString(NAME);
    // getString throws on a missing key instead of returning null, so the schema check above is
    // what guarantees these values.
    String version = hoconConfig.getString(VERSION);
    String type = hoconConfig.getString(TYPE);
    assert (name != null);
    assert (version != null);
    assert (type != null);
    assert (hoconConfig.getConfig(CONFIGURATION) != null);

    // Get the list of unique Classes names within the configuration.
    // Base class names from a full path (i.e com.foo.bar.classname) will be stored in the map
    HashSet<String> classes = new HashSet<String>();
    // These are the top-level keys under "configuration". A key with dots keeps only its first
    // token, so "Foo.Bar" becomes "Foo".
    for (java.util.Map.Entry<String, ConfigValue> entry : hoconConfig.getConfig(CONFIGURATION).root().entrySet())
    {
      String key = entry.getKey();
      String tokens[] = key.split("\\.");
      if (tokens.length > 0)
      {
        classes.add(tokens[0]);
      }
      else
      {
        // This is reached only for a key made of dots alone. Splitting "." yields no tokens
        // because trailing empty strings are removed.
        classes.add(key);
      }
    }
    // classes is a HashSet, so classes are processed in no particular order. allConfigObjects
    // keeps the order in which the objects were created.
    assert (classes.size() > 0);

    // Create a switch configuration object for each configuration class
    // within the configuration object
    Set<Object> allConfigObjects = new LinkedHashSet<Object>();
    ArrayList<Object> allCreatedObjects = new ArrayList<Object>();

    for (String configClass : classes)
    {

      // Declared outside the try so that the catch blocks can delete the objects created before
      // the failure.
      ArrayList<Object> createdObjects = new ArrayList<Object>();
      try
      {

        // Required for top level map reference resolution
        ArrayList<String> mapReferences = new ArrayList<String>();
        ArrayList<Field> mapReferenceFields = new ArrayList<Field>();
        ArrayList<Object> mapReferenceObjects = new ArrayList<Object>();

        // Example: with type "com.x" and class "Foo", this reads the subtree at
        // "configuration.Foo" and builds the class "com.x.Foo".
        Object o = ParseUtils.configToObject(hoconConfig.getConfig(CONFIGURATION + "." + configClass),
                                             name,
                                             version,
                                             type + "." + configClass,
                                             createdObjects,
                                             mapReferences,
                                             mapReferenceFields,
                                             mapReferenceObjects);
        allConfigObjects.add(o);

        // References are resolved only after every object for this class exists, because a
        // reference may point to an object created later.
        ParseUtils.resolveReferences(createdObjects,
                                     mapReferences,
                                     mapReferenceFields,
                                     mapReferenceObjects);

      }
      catch (ClassNotFoundException e)
      {
        // Cleanup covers this class's objects and the objects built for classes handled in
        // earlier iterations.
        cleanupOnError(createdObjects);
        cleanupOnError(allCreatedObjects);
        result.status = Status.ClassNotFound;
        result.errorReason = e.getMessage();
        return result;
      }
      catch (InstantiationException e)
      {
        cleanupOnError(createdObjects);
        cleanupOnError(allCreatedObjects);
        result.status = Status.ClassNotFound;
        result.errorReason = e.getMessage();
        return result;
      }
      catch (IllegalAccessException e)
      {
        cleanupOnError(createdObjects);
        cleanupOnError(allCreatedObjects);
        result.status = Status.ClassNotFound;
        result.errorReason = e.getMessage();
        return result;
      }
      catch (IllegalArgumentException e)
      {
        // An IllegalArgumentException is grouped with the reflection errors and reported as
        // ClassNotFound.
        cleanupOnError(createdObjects);
        cleanupOnError(allCreatedObjects);
        result.status = Status.ClassNotFound;
        result.errorReason = e.getMessage();
        return result;
      }
      catch (ParseException e)
      {
        cleanupOnError(createdObjects);
        cleanupOnError(allCreatedObjects);
        result.status = Status.Failure;
        result.errorReason = e.getMessage();
        return result;
      }
      catch (ConfigException e)
      {
        cleanupOnError(createdObjects);
        cleanupOnError(allCreatedObjects);
        result.status = Status.Failure;
        result.errorReason = e.getMessage();
        return result;
      }

      allCreatedObjects.addAll(createdObjects);

      // Link any  created config objects to any configuration objects
      // that may exist
      ArrayList<com.lanbeto.platform.switchconfig.Config> configObjects =
          new ArrayList<com.lanbeto.platform.switchconfig.Config>();
      ArrayList<Object> otherObjects = new ArrayList<Object>();

      // Nested objects are attached to the first Configuration subclass created for this class. If
      // there is none, they are not attached.
      for (Object created : createdObjects)
      {
        if (isHOCONConfiguration(created.getClass()))
        {
          configObjects.add((com.lanbeto.platform.switchconfig.Config) created);
        }

        // We do not need to know about top level objects
        boolean add = true;
        for (Object c : allConfigObjects)
        {
          // Identity comparison: only the exact top-level instances are excluded, not objects that
          // are merely equal to them.
          if (c == created)
          {
            add = false;
          }
        }
        if (add)
        {
          otherObjects.add(created);
        }

      }
      // All other objects are linked to the first config object
      if (configObjects.size() > 0 && otherObjects.size() > 0)
      {
        ((Configuration) configObjects.get(0)).m_nestedObjects =
            otherObjects.toArray(new Object[otherObjects.size()]);
      }

    }

    // Create and return the version object
    result.status = Status.Success;
    result.groupId = name;
    result.groupKind = type;
    result.versionId = version;
    result.configList =
        allConfigObjects.toArray(new com.lanbeto.platform.switchconfig.Config[allConfigObjects
            .size()]);

    return result;
  }

  /**
   * Converts a list of switch configuration objects into a HOCON configuration file
   *
   * @param configList the configuration objects to export
   * @return the export result holding the HOCON text or the failure reason
   */
  @Override
  public ExportResult exportData(com.lanbeto.platform.switchconfig.Config[] configList)
  {
    // An empty list yields Failure. Name, version and type are all taken from the first element.
    ExportResult result = new ExportResult();

    if (configList.length > 0)
    {

      // Determine the type information from the configList. If it is present
      // in the Version group kind information it is preferred. Otherwise
      // the package name of the configuration class is used.
      String type = null;
      if (configList[0].getVersion() != null)
      {
        type = configList[0].getVersion().groupKindId;
      }

      // A groupKindId without a dot is replaced by the package name. For example, the class
      // "com.x.Foo" gives "com.x".
      if ((type == null) || !type.contains("."))
      {
        type = configList[0].getClass().getPackage().getName();
      }

      StringBuilder data = new StringBuilder();
      data.append("// HOCON configuration\n");
      data.append("//\n");
      data.append("// Exported on " + ExportUtils.formatDate(new Date()) + "\n");
      data.append("//\n");

      data.append(NAME + " = \"");
      data.append(configList[0].groupId);
      data.append("\"\n");
      data.append(VERSION + " = \"");
      data.append(configList[0].versionId);
      data.append("\"\n");
      data.append(TYPE + " = \"");
      data.append(type);
      data.append("\"\n\n");

      data.append(CONFIGURATION + " = {");
      data.append("\n");

      // This set is shared with objectToMap, so an object already emitted inside another one is
      // not emitted again at the top level.
      HashSet<Object> converted = new HashSet<Object>();

      // Export each configuration object not yet converted
      for (com.lanbeto.platform.switchconfig.Config element : configList)
      {
        // The Map check compares exact classes, so subclasses of Map are still exported on their
        // own. Contained elements are emitted by their owner instead.
        if (!converted.contains(element))
        {
          // Do not export Maps individually as they are handled when the
          // owning configuration element is exported. Also do not export any elements which
          // are contained within other elements.
          if ((element.getClass() != Map.class) && !element.isContained())
          {

            // The simple class name becomes the key, so "com.x.Foo" gives "Foo". Two classes with
            // the same simple name give duplicate keys.
            String[] tokens = element.getClass().getName().split("\\.");

            String prefix = "    ";
            data.append(prefix).append(tokens[tokens.length - 1]);
            data.append(" = {\n");
            try
            {
              // Convert the object to HOCON format
              Config typesafeConfig =
                  ConfigFactory.parseMap(ExportUtils.objectToMap(element, converted, configList));

              // The output is rendered as formatted HOCON without comments. Each line is then
              // indented 8 spaces to sit inside the class block.
              ConfigRenderOptions renderOpts =
                  ConfigRenderOptions.defaults().setOriginComments(false)
                      .setComments(false).setJson(false).setFormatted(true);
              StringReader reader = new StringReader(typesafeConfig.root().render(renderOpts));
              BufferedReader br = new BufferedReader(reader);
              String line;
              while ((line = br.readLine()) != null)
              {
                data.append(prefix).append("    ").append(line).append("\n");
              }
            }
            catch (ConfigException e)
            {
              // Returning here discards everything built so far, so a failed export produces no
              // partial data.
              result.status = Status.Failure;
              result.errorReason = e.getMessage();
              return result;
            }
            catch (IOException e)
            {
              // Reading the rendered in-memory string is not expected to fail
            }
            catch (ClassNotFoundException e)
            {
              result.status = Status.ClassNotFound;
              result.errorReason = e.getMessage();
              return result;
            }

            data.append(prefix).append("}\n\n");
          }
        }
      }
      data.append("}\n");

      result.data = data.toString();
      result.status = Status.Success;
    }
    else
    {
      result.status = Status.Failure;
      result.errorReason = "No configuration objects found to export";
    }
    return result;
  }

  /**
   * Return true if the class specified is or extends from the HOCON configuration
   * class (within the package).
   *
   * @param c is a class.
   *
   * @return true if the class specified is a subclass of the HOCON configuration class
   */
  private boolean isHOCONConfiguration(Class<?> c)
  {
    // Walks the superclass chain comparing class names. Interfaces are not checked.
    Class<?> searchClass = c;
    while (searchClass != null)
    {
      if (searchClass.getName().equals("com.tibco.ep.dtm.configuration.hocon.parser.Configuration"))
      {
        return true;
      }
      searchClass = searchClass.getSuperclass();
    }
    return false;
  }

  /**
   * Quote a string for use withing a HOCON object/array/field/etc
   *
   * @param s the string to quote
   * @return the quoted string s.
   */
  static String quote(String s)
  {
    // s is inserted as is, with no escaping. A null argument yields "\"null\"".
    return "\"" + s + "\"";
  }

  /**
   * Convert a comma delimited string into properties, one entry per token.
   * This split takes quotes into account, so any quoted strings that contian
   * comma's are handled correctly.
   *
   * @param list the comma delimited string
   * @return the properties loaded from the tokens
   * @throws IOException if the properties cannot be loaded
   */
  private static Properties commaDelimitedStringToStringList(String list) throws IOException
  {
    String result = "";
    // Split even if string ends in a , due to last -1 parameter
    String tokens[] = list.split(",(?=([^\"]*\"[^\"]*\")*[^\"]*$)", -1);
    for (String t : tokens)
    {
      result += t + "\n";
    }

    Properties p = new Properties();
    try (InputStream is = new ByteArrayInputStream(result.getBytes()))
    {
      p.load(is);
    }
    return p;
  }

  /**
   * Delete any objects that have been created so far.
   *
   * @param createdObjects a list of created objects.
   */
  private void cleanupOnError(ArrayList<Object> createdObjects)
  {
    for (Object o : createdObjects)
    {
      // Only managed objects are deleted. Plain Java objects are left to garbage collection.
      if (ManagedObject.isManaged(o))
      {
        ManagedObject.delete(o);
      }
    }
  }
}
