/*
 * Builds Java objects from a parsed Typesafe HOCON Config by reflection, recursing through nested
 * objects, arrays and the package's own Map type (not java.util.Map, which is an interface and
 * could not be created with new). configToObject is the hub: it loads the named class, creates an
 * instance through a @KeyField constructor or a no-argument one, stamps groupId and versionId,
 * rejects HOCON keys that match no field, then walks every declared field up the class hierarchy.
 * Each field goes to the primitive, date, enum, array or map converter, and these call back into
 * configToObject for class-typed values. Four lists are threaded through the recursive calls:
 * createdObjects collects every instance built or kept, and three parallel lists queue map
 * references as key, field and owning object. resolveReferences must run after all parsing,
 * because it links each queued reference by looking its key up through Map.findObject, and the
 * target may only be created later in the same configuration.
 */
package com.tibco.ep.dtm.configuration.hocon.parser;

import com.lanbeto.platform.ManagedObject;
import com.lanbeto.platform.ObjectNotUniqueError;
import com.lanbeto.platform.annotation.ByReference;
import com.lanbeto.platform.annotation.ByValue;
import com.lanbeto.platform.annotation.KeyField;
import com.tibco.ep.dtm.logging.LoggingHelpers;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigException;
import com.typesafe.config.ConfigValue;

import java.lang.annotation.Annotation;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;

/**
 * Helper class for parsing a configuration
 */
@SuppressWarnings("cast")
class ParseUtils {

    /**
     * Converts HOCON config to an array
     *
     * @param javaFieldType the java field type
     * @param fieldName the field name within the hocon config
     * @param field the field
     * @param o the object containing the field
     * @param name - the configuration name
     * @param version the version string
     * @param createdObjects list of created objects in this configuration
     * @param hoconConfig the hocon configuration
     * @param mapReferences added if there is a reference field to resolve
     * @param mapReferenceFields added if there is a reference field to resolve
     * @param mapReferenceObjects added if there is a reference field to resolve
     * @throws ParseException
     * @throws InstantiationException
     * @throws ClassNotFoundException
     * @throws ArrayIndexOutOfBoundsException
     * @throws IllegalAccessException
     * @throws IllegalArgumentException
     */
    static void configToArray(Class<?> javaFieldType,
                              String fieldName,
                              Field field,
                              Object o,
                              String name,
                              String version,
                              ArrayList<Object> createdObjects,
                              Config hoconConfig,
                              ArrayList<String> mapReferences,
                              ArrayList<Field> mapReferenceFields,
                              ArrayList<Object> mapReferenceObjects)
        throws IllegalArgumentException,
            IllegalAccessException,
            ArrayIndexOutOfBoundsException,
            ClassNotFoundException,
            InstantiationException,
            ParseException {
        // Delegates to the array builder below with the same accumulators, so any nested objects
        // built for the elements are already in createdObjects, and their references queued,
        // before the field is assigned.
        Object arrayResult = configToArray(javaFieldType,
                                           fieldName,
                                           name,
                                           version,
                                           createdObjects,
                                           hoconConfig,
                                           mapReferences,
                                           mapReferenceFields,
                                           mapReferenceObjects);
        // The built array has exactly javaFieldType's component type, so Field.set accepts it for
        // this array-typed field; the previous array is replaced whole, not merged with the new
        // elements.
        field.set(o,
                  arrayResult);
    }

    /**
     * Converts HOCON config to an array
     *
     * @param javaFieldType the java field type
     * @param fieldName the field name within the hocon config
     * @param name - the configuration name
     * @param version the version string
     * @param createdObjects list of created objects in this configuration
     * @param hoconConfig the hocon configuration
     * @param mapReferences added if there is a reference field to resolve
     * @param mapReferenceFields added if there is a reference field to resolve
     * @param mapReferenceObjects added if there is a reference field to resolve
     * @throws ParseException
     * @throws InstantiationException
     * @throws ClassNotFoundException
     * @throws ArrayIndexOutOfBoundsException
     * @throws IllegalAccessException
     * @throws IllegalArgumentException
     */
    static Object configToArray(Class<?> javaFieldType,
                                String fieldName,
                                String name,
                                String version,
                                ArrayList<Object> createdObjects,
                                Config hoconConfig,
                                ArrayList<String> mapReferences,
                                ArrayList<Field> mapReferenceFields,
                                ArrayList<Object> mapReferenceObjects)
        throws IllegalArgumentException,
            IllegalAccessException,
            ArrayIndexOutOfBoundsException,
            ClassNotFoundException,
            InstantiationException,
            ParseException {
        // One branch per component type, tested in order; the first match returns, and any type
        // not listed (a class other than String or Date) falls through to the object-list path at
        // the end. byte elements are read with getBytesList, so an entry may be a plain number or
        // a size string such as "1K" (1024). Either way it is narrowed to byte with no range
        // check, so 300 becomes 44 and "1K" becomes 0.
        if (javaFieldType.getComponentType() == byte.class) {
            List<Long> list = hoconConfig.getBytesList(fieldName);
            Object array = Array.newInstance(byte.class,
                                             list.size());
            for (int j = 0; j < list.size(); j++) {
                Array.set(array,
                          j,
                          (byte)list.get(j)
                              .longValue());
            }
            return array;
        }
        // Boxed Byte arrays read with getLongList instead, so size units are not accepted here;
        // the narrowing is the same, e.g. 300 is stored as 44 and -129 as 127.
        if (javaFieldType.getComponentType() == Byte.class) {
            List<Long> list = hoconConfig.getLongList(fieldName);
            Object array = Array.newInstance(Byte.class,
                                             list.size());
            for (int j = 0; j < list.size(); j++) {
                Array.set(array,
                          j,
                          (byte)list.get(j)
                              .longValue());
            }
            return array;
        }
        // short elements are read as longs and narrowed modulo 65536, so 70000 becomes 4464; no
        // range check is made.
        if (javaFieldType.getComponentType() == short.class) {
            List<Long> list = hoconConfig.getLongList(fieldName);
            Object array = Array.newInstance(short.class,
                                             list.size());
            for (int j = 0; j < list.size(); j++) {
                Array.set(array,
                          j,
                          (short)list.get(j)
                              .longValue());
            }
            return array;
        }
        // Boxed Short mirrors short: the same getLongList read and narrowing cast, with Array.set
        // boxing each value into the Short[].
        if (javaFieldType.getComponentType() == Short.class) {
            List<Long> list = hoconConfig.getLongList(fieldName);
            Object array = Array.newInstance(Short.class,
                                             list.size());
            for (int j = 0; j < list.size(); j++) {
                Array.set(array,
                          j,
                          (short)list.get(j)
                              .longValue());
            }
            return array;
        }
        // int elements are narrowed from long, so 3000000000 wraps to -1294967296 instead of
        // raising an error.
        if (javaFieldType.getComponentType() == int.class) {
            List<Long> list = hoconConfig.getLongList(fieldName);
            Object array = Array.newInstance(int.class,
                                             list.size());
            for (int j = 0; j < list.size(); j++) {
                Array.set(array,
                          j,
                          (int)list.get(j)
                              .longValue());
            }
            return array;
        }
        // Boxed Integer mirrors int, including the wrap-around on values outside the int range.
        if (javaFieldType.getComponentType() == Integer.class) {
            List<Long> list = hoconConfig.getLongList(fieldName);
            Object array = Array.newInstance(Integer.class,
                                             list.size());
            for (int j = 0; j < list.size(); j++) {
                Array.set(array,
                          j,
                          (int)list.get(j)
                              .longValue());
            }
            return array;
        }
        // long and Long both use getBytesList, so an element may carry a size unit: "512K" gives
        // 524288, while a plain 10 stays 10.
        if (javaFieldType.getComponentType() == long.class) {
            List<Long> list = hoconConfig.getBytesList(fieldName);
            Object array = Array.newInstance(long.class,
                                             list.size());
            for (int j = 0; j < list.size(); j++) {
                Array.set(array,
                          j,
                          list.get(j)
                              .longValue());
            }
            return array;
        }
        // Same read as long; Array.set boxes each value into the Long[].
        if (javaFieldType.getComponentType() == Long.class) {
            List<Long> list = hoconConfig.getBytesList(fieldName);
            Object array = Array.newInstance(Long.class,
                                             list.size());
            for (int j = 0; j < list.size(); j++) {
                Array.set(array,
                          j,
                          list.get(j)
                              .longValue());
            }
            return array;
        }
        // float elements are read as doubles and rounded to the nearest float, so digits beyond
        // float precision are lost.
        if (javaFieldType.getComponentType() == float.class) {
            List<Double> list = hoconConfig.getDoubleList(fieldName);
            Object array = Array.newInstance(float.class,
                                             list.size());
            for (int j = 0; j < list.size(); j++) {
                Array.set(array,
                          j,
                          (float)list.get(j)
                              .doubleValue());
            }
            return array;
        }
        // Boxed Float mirrors float, with the same rounding from double.
        if (javaFieldType.getComponentType() == Float.class) {
            List<Double> list = hoconConfig.getDoubleList(fieldName);
            Object array = Array.newInstance(Float.class,
                                             list.size());
            for (int j = 0; j < list.size(); j++) {
                Array.set(array,
                          j,
                          (float)list.get(j)
                              .doubleValue());
            }
            return array;
        }
        // double elements are taken unchanged; HOCON integers are widened, so 3 becomes 3.0.
        if (javaFieldType.getComponentType() == double.class) {
            List<Double> list = hoconConfig.getDoubleList(fieldName);
            Object array = Array.newInstance(double.class,
                                             list.size());
            for (int j = 0; j < list.size(); j++) {
                Array.set(array,
                          j,
                          list.get(j)
                              .doubleValue());
            }
            return array;
        }
        if (javaFieldType.getComponentType() == Double.class) {
            List<Double> list = hoconConfig.getDoubleList(fieldName);
            Object array = Array.newInstance(Double.class,
                                             list.size());
            for (int j = 0; j < list.size(); j++) {
                Array.set(array,
                          j,
                          list.get(j)
                              .doubleValue());
            }
            return array;
        }
        // getBooleanList accepts true and false and also the HOCON word forms yes, no, on and off.
        if (javaFieldType.getComponentType() == boolean.class) {
            List<Boolean> list = hoconConfig.getBooleanList(fieldName);
            Object array = Array.newInstance(boolean.class,
                                             list.size());
            for (int j = 0; j < list.size(); j++) {
                Array.set(array,
                          j,
                          list.get(j)
                              .booleanValue());
            }
            return array;
        }
        if (javaFieldType.getComponentType() == Boolean.class) {
            List<Boolean> list = hoconConfig.getBooleanList(fieldName);
            Object array = Array.newInstance(Boolean.class,
                                             list.size());
            for (int j = 0; j < list.size(); j++) {
                Array.set(array,
                          j,
                          list.get(j)
                              .booleanValue());
            }
            return array;
        }
        // Each element is read as a string and only its first character is kept, so "abc" gives
        // 'a'; an empty string makes charAt throw StringIndexOutOfBoundsException.
        if (javaFieldType.getComponentType() == char.class) {
            List<String> list = hoconConfig.getStringList(fieldName);
            Object array = Array.newInstance(char.class,
                                             list.size());
            for (int j = 0; j < list.size(); j++) {
                Array.set(array,
                          j,
                          list.get(j)
                              .charAt(0));
            }
            return array;
        }
        // Boxed Character mirrors char, first character only.
        if (javaFieldType.getComponentType() == Character.class) {
            List<String> list = hoconConfig.getStringList(fieldName);
            Object array = Array.newInstance(Character.class,
                                             list.size());
            for (int j = 0; j < list.size(); j++) {
                Array.set(array,
                          j,
                          list.get(j)
                              .charAt(0));
            }
            return array;
        }
        // Strings are copied as given; Typesafe getStringList also turns number and boolean
        // elements into their text.
        if (javaFieldType.getComponentType() == String.class) {
            List<String> list = hoconConfig.getStringList(fieldName);
            Object array = Array.newInstance(String.class,
                                             list.size());
            for (int j = 0; j < list.size(); j++) {
                Array.set(array,
                          j,
                          list.get(j));
            }
            return array;
        }
        // Every element goes through parseDate, so a single unparseable element aborts the whole
        // array with IllegalArgumentException.
        if (javaFieldType.getComponentType() == Date.class) {
            List<String> list = hoconConfig.getStringList(fieldName);
            Object array = Array.newInstance(Date.class,
                                             list.size());
            for (int j = 0; j < list.size(); j++) {
                Array.set(array,
                          j,
                          parseDate(list.get(j)));
            }
            return array;
        }
        // Enum elements are resolved by configToEnumType, first by a getValue() string match and
        // then by constant name; an unknown name throws IllegalArgumentException from Enum.valueOf
        // here, without the line-numbered wrapping that configToEnum adds for single fields.
        if (javaFieldType.getComponentType()
            .isEnum()) {
            List<String> list = hoconConfig.getStringList(fieldName);
            Object array = Array.newInstance(javaFieldType.getComponentType(),
                                             list.size());
            for (int j = 0; j < list.size(); j++) {
                Array.set(array,
                          j,
                          configToEnumType((Class<Enum>)javaFieldType.getComponentType(),
                                           list.get(j)));
            }
            return array;
        }
        // Any other component type is treated as a class: the value must be a list of objects
        // (getConfigList), and each element becomes a fresh instance through configToObject with
        // the component type's name. The instances therefore join createdObjects and may queue map
        // references, in list order.
        List<? extends Config> list = hoconConfig.getConfigList(fieldName);
        Object array = Array.newInstance(javaFieldType.getComponentType(),
                                         list.size());
        for (int j = 0; j < list.size(); j++) {
            Array.set(array,
                      j,
                      configToObject(list.get(j),
                                     name,
                                     version,
                                     javaFieldType.getComponentType()
                                         .getName(),
                                     createdObjects,
                                     mapReferences,
                                     mapReferenceFields,
                                     mapReferenceObjects));
        }
        return array;
    }

    /**
     * Parses a String for date
     *
     * @param strDate a date string
     * @return parsed date
     */
    private static Date parseDate(String strDate) {
        // Order matters: SimpleDateFormat.parse(String) may stop before the end of its input, so
        // the form with milliseconds is tried first; otherwise "...T10:00:00.250" would match the
        // seconds-only form and silently drop the .250. The formats are lenient by default, so
        // out-of-range parts such as month 13 roll over rather than fail.
        List<String> dateFormats = Arrays.asList("yyyy-MM-dd'T'HH:mm:ss.SSS",
                                                 "yyyy-MM-dd'T'HH:mm:ss",
                                                 "yyyy-MM-dd HH:mm:ss");
        for (String format : dateFormats) {
            // Each attempt uses its own local SimpleDateFormat in the default time zone; a
            // ParseException only moves on to the next format.
            SimpleDateFormat sdf = new SimpleDateFormat(format);
            try {
                return sdf.parse(strDate);
            } catch (ParseException pe) {
                // Move on
            }
        }
        // Last resort, a time of day on its own: only hour, minute and second are taken from the
        // parsed value and applied to the current date in the default time zone, with milliseconds
        // set to zero. For example "08:30:15" gives today at 08:30:15.000, so the same text yields
        // a different Date on each day it is parsed.
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
        try {
            Calendar hours;
            hours = GregorianCalendar.getInstance();
            hours.setTime(sdf.parse(strDate));
            Calendar today;
            today = GregorianCalendar.getInstance();
            today.set(Calendar.HOUR_OF_DAY,
                      hours.get(Calendar.HOUR_OF_DAY));
            today.set(Calendar.MINUTE,
                      hours.get(Calendar.MINUTE));
            today.set(Calendar.SECOND,
                      hours.get(Calendar.SECOND));
            today.set(Calendar.MILLISECOND,
                      0);
            return today.getTime();
        } catch (ParseException e) {
            // A string that matches none of the four forms ends here; IllegalArgumentException is
            // not a ConfigException, so callers receive it without a line number.
            throw new IllegalArgumentException("Invalid input for date. Given '" + strDate +
                                               "', expecting format yyyy-MM-dd'T'HH:mm:ss," +
                                               "yyyy-MM-dd'T'HH:mm:ss.SSS,yyyy-MM-dd HH:mm:ss or HH:mm:ss");
        }
    }

    /**
     * Converts HOCON config to an enumeted type
     *
     * @param javaFieldType the java field type
     * @param fieldName the field name within the hocon config
     * @param field the field
     * @param o the object containing the field
     * @param hoconConfig the hocon configuration
     * @throws IllegalAccessException
     */
    private static void configToEnum(Class<?> javaFieldType,
                                     String fieldName,
                                     Field field,
                                     Object o,
                                     Config hoconConfig)
        throws IllegalAccessException {
        // configToEnumType is evaluated before field.set, so a failed lookup leaves the field
        // unchanged; the IllegalArgumentException it throws for an unknown name is turned into a
        // ConfigException listing the allowed constants, as given by their toString forms.
        try {
            field.set(o,
                      configToEnumType((Class<Enum>)javaFieldType,
                                       hoconConfig.getString(fieldName)));
        } catch (IllegalArgumentException e) {
            // The line reported comes from the origin of hoconConfig, the object being parsed, not
            // from the value of the offending key.
            throw new ConfigException.Generic("line: " + hoconConfig.origin()
                .lineNumber() +
                                              ": Invalid enumeration '" +
                                              hoconConfig.getString(fieldName) +
                                              "' Must be one of " +
                                              Arrays.toString(javaFieldType.getEnumConstants()));
        }
    }

    /**
     * Converts the HOCON value to an enum type
     *
     * @param enumType the type of the enum
     * @param hoconField the hocon field value
     */
    private static Enum<?> configToEnumType(Class<Enum> enumType,
                                            String hoconField) {
        // Two-stage lookup. Each constant is first asked for a String through a public getValue()
        // method found by reflection, and the first constant whose getValue() equals hoconField
        // wins. Enums without such a method throw NoSuchMethodException, which is swallowed, so
        // they fall through to matching by name. Example: a constant HIGH whose getValue() returns
        // "high" matches "high"; without getValue only "HIGH" matches.
        for (Object enumConstant : enumType.getEnumConstants()) {
            Enum<?> testEnum = Enum.valueOf(enumType,
                                            enumConstant.toString());
            try {
                String value = (String)testEnum.getClass()
                    .getMethod("getValue")
                    .invoke(testEnum);
                if (value.equals(hoconField)) {
                    return testEnum;
                }
            } catch (NoSuchMethodException | SecurityException | InvocationTargetException | IllegalAccessException | IllegalArgumentException e) {
                // Move on
            }
        }
        // Fallback by exact, case-sensitive constant name; an unknown name throws
        // IllegalArgumentException, which configToEnum catches and the array and map paths let
        // through.
        return Enum.valueOf(enumType,
                            hoconField);
    }

    /**
     * The error for a class that could not be instantiated, with the configuration line.
     */
    private static ConfigException.Generic instanceNotCreated(Config hoconConfig,
                                                              String className,
                                                              Exception e) {
        // The full throwable text from LoggingHelpers.throwableToString is appended, so the cause
        // of a failing constructor, wrapped in InvocationTargetException, still shows in the
        // configuration error along with the object's line.
        return new ConfigException.Generic("line: " +
                                           hoconConfig.origin()
                                               .lineNumber() +
                                           ": Failed to create an instance of " +
                                           className +
                                           ": " + LoggingHelpers.throwableToString(e,
                                                                                   true,
                                                                                   null));
    }

    /**
     * Converts HOCON config to a managed object
     *
     * @param hoconConfig the hocon config
     * @param name - the configuration name
     * @param version the version string
     * @param className - the class of the object to created
     * @param createdObjects list of created objects in this configuration
     * @param mapReferences added if there is a reference field to resolve
     * @param mapReferenceFields added if there is a reference field to resolve
     * @param mapReferenceObjects added if there is a reference field to resolve
     * @return the object
     * @throws ParseException
     * @throws IllegalArgumentException
     * @throws IllegalAccessException
     * @throws InstantiationException
     * @throws ClassNotFoundException
     */
    static Object configToObject(Config hoconConfig,
                                 String name,
                                 String version,
                                 String className,
                                 ArrayList<Object> createdObjects,
                                 ArrayList<String> mapReferences,
                                 ArrayList<Field> mapReferenceFields,
                                 ArrayList<Object> mapReferenceObjects)
        throws ClassNotFoundException,
            InstantiationException,
            IllegalAccessException,
            IllegalArgumentException,
            ParseException {

        Class<?> c = null;
        Object o = null;

        // Class.forName loads and initializes the class through this class's loader; an unknown
        // name throws ClassNotFoundException to the caller.
        c = Class.forName(className);

        // check for inner classes except for Map
        try {
            // getClasses returns public member classes and interfaces, inherited ones included;
            // any that is not an enum or an annotation aborts the parse, unless the target class
            // is Map itself. A SecurityException from the lookup skips the check entirely.
            for (Class inner : c.getClasses()) {
                if ((c != Map.class) && !inner.isEnum() && !inner.isAnnotation()) {
                    throw new ConfigException.Generic("line: " +
                                                      hoconConfig.origin()
                                                          .lineNumber() +
                                                      ": Inner class " +
                                                      inner.getName() +
                                                      " not supported");
                }
            }
        } catch (SecurityException e) {
            // Move on
        }

        // created records whether one of the three instantiation strategies below has succeeded; o
        // stays null until one does.
        boolean created = false;

        // Find a suitable constructor
        HashSet<String> argsSetInKey = new HashSet<>();

        // Only the first constructor with parameters that getDeclaredConstructors returns is
        // tried, since the loop breaks after it succeeds and every failure throws; that method
        // returns constructors in no particular order. Its arguments come from @KeyField
        // parameters, and their field names are collected in argsSetInKey so the field loop below
        // does not set them a second time.
        for (Constructor<?> constructor : c.getDeclaredConstructors()) {
            // setAccessible lets private and package-private constructors be invoked.
            constructor.setAccessible(true);
            if (constructor.getParameterTypes().length == 0) {
                continue;
            }
            // One value per @KeyField parameter, in parameter order; a key absent from the HOCON
            // makes the Typesafe getters throw ConfigException.Missing before anything is
            // constructed.
            ArrayList<Object> args = getConstructorArguments(constructor,
                                                             argsSetInKey,
                                                             hoconConfig);
            try {
                // IllegalArgumentException (argument count or type mismatch) and
                // InstantiationException from newInstance are not caught here and propagate to the
                // caller.
                o = constructor.newInstance(args.toArray(new Object[args.size()]));
                created = true;
            } catch (InvocationTargetException e) {
                // ObjectNotUniqueError means an object with the same key already exists. This is
                // reported with the configuration line. Any other failure inside the constructor
                // is also reported with the configuration line.
                if (e.getCause() instanceof ObjectNotUniqueError) {
                    throw new ConfigException.Generic("line: " +
                                                      hoconConfig.origin()
                                                          .lineNumber() +
                                                      ": Failed to create an instance of " +
                                                      className +
                                                      " " +
                                                      e.getCause()
                                                          .getMessage());
                } else {
                    throw instanceNotCreated(hoconConfig, className, e);
                }
            }
            // Reached only after a successful construction, because both catch branches above
            // throw.
            break;
        }

        // If the object hasn't been created then try a non-param
        // constructor
        if (!created) {
            // Second strategy: the declared no-argument constructor, made accessible. A missing
            // constructor, a security refusal or an exception thrown inside it is swallowed so
            // that the third attempt runs.
            try {
                Constructor<?> constructor = c.getDeclaredConstructor();
                constructor.setAccessible(true);
                o = constructor.newInstance();
                created = true;
            } catch (NoSuchMethodException | SecurityException | InvocationTargetException e) {
                // Move on to see if there is a public some such
            }
        }

        // If still not created then look for a public some such
        if (!created) {
            // Third strategy: the same lookup without setAccessible. A missing constructor or an
            // exception inside it becomes a ConfigException naming className and the line;
            // IllegalAccessException and InstantiationException propagate as declared.
            try {
                o = c.getDeclaredConstructor()
                    .newInstance();
            } catch (InvocationTargetException | NoSuchMethodException e) {
                throw instanceNotCreated(hoconConfig, className, e);
            }
        }
        // add newly created object to list of created objects in current configuration
        createdObjects.add(o);

        // populate groupID and version if class derives from Config
        for (Class configClass = c; configClass != null; configClass = configClass.getSuperclass()) {
            // The superclass chain of c is searched; when any ancestor is the platform's
            // switchconfig Config class, groupId receives the configuration name and versionId the
            // version. getField finds both even when private or declared in a superclass, and the
            // field loop below skips these two names.
            if (configClass == com.lanbeto.platform.switchconfig.Config.class) {
                getField(c,
                         "groupId").set(o,
                                        name);
                getField(c,
                         "versionId").set(o,
                                          version);
                break;
            }
        }

        // throw if there are HOCOM keys that don't match member names - catching typos
        for (java.util.Map.Entry<String, ConfigValue> ent : hoconConfig.root()
            .entrySet()) {
            // Every top-level key of this object must name a field declared by c or one of its
            // superclasses, static or not; the search stops at the first class that declares it.
            // For example, a key "timout" against a field "timeout" aborts the parse.
            boolean found = false;
            Class<?> fieldCheck = c;
            while (fieldCheck != null) {
                try {
                    fieldCheck.getDeclaredField(ent.getKey());
                    found = true;
                    break;
                } catch (NoSuchFieldException e) {
                    // Move on to super class
                }
                fieldCheck = fieldCheck.getSuperclass();
            }
            if (!found) {
                // The line number comes from the offending entry's own value, unlike the other
                // errors here, which report the origin of the whole object.
                throw new ConfigException.Generic(MessageFormat.format("line: {0}: no {1} member corresponding to \"{2}\"",
                                                                       ent.getValue()
                                                                           .origin()
                                                                           .lineNumber(),
                                                                       c.getName(),
                                                                       ent.getKey()));
            }
        }

        // c is reused from here as the cursor up the class hierarchy, so the subclass's fields are
        // processed before inherited ones and c is null once the loop ends.
        while (c != null) {
            for (Field field : c.getDeclaredFields()) {
                String fieldName = field.getName();
                // Excluded: compiler-generated fields, the two identity fields already filled
                // above, and the fields named _RuntimeType and m_nestedObjects. A HOCON key naming
                // one of these passes the unknown-key check above but is ignored.
                if (!field.isSynthetic() &&
                    !fieldName.equals("groupId") &&
                    !fieldName.equals("versionId") &&
                    !fieldName.equals("_RuntimeType") &&
                    !fieldName.equals("m_nestedObjects")) {
                    int modifier = field.getModifiers();
                    // Static final fields are ignored; a non-final static field anywhere in the
                    // hierarchy aborts the parse.
                    if (Modifier.isStatic(modifier)) {
                        if (!Modifier.isFinal(modifier)) {
                            throw new ConfigException.Generic("line: " +
                                                              hoconConfig.origin()
                                                                  .lineNumber() +
                                                              ": non-final static field is not permitted in configuration class");
                        }
                    } else {
                        // Fields passed to the constructor as @KeyField arguments already hold
                        // their configured value and are not written again.
                        if (argsSetInKey.contains(fieldName)) {
                            // Set as key field in construction
                        } else {
                            // setAccessible lets the branches below read and write private fields.
                            field.setAccessible(true);
                            Class<?> javaFieldType = field.getType();
                            boolean mandatory = false;
                            boolean mapreference = false;
                            // Every annotation on the field is checked: ByReference and ByValue
                            // are rejected outright, while Mandatory and MapReference only set
                            // flags. A field carrying both takes the MapReference branch, where
                            // the mandatory check is not applied.
                            for (Annotation a : field.getAnnotations()) {
                                if (a instanceof ByReference) {
                                    throw new ConfigException.Generic("line: " +
                                                                      hoconConfig.origin()
                                                                          .lineNumber() +
                                                                      ": @ByReference annotation is not permitted in configuration class");
                                }
                                if (a instanceof ByValue) {
                                    throw new ConfigException.Generic("line: " +
                                                                      hoconConfig.origin()
                                                                          .lineNumber() +
                                                                      ": @ByValue annotation is not permitted in configuration class");
                                }
                                if (a instanceof Configuration.Mandatory) {
                                    mandatory = true;
                                } else {
                                    if (a instanceof Configuration.MapReference) {
                                        mapreference = true;
                                    }
                                }
                            }
                            // Map references are not resolved here: each referenced key is queued
                            // with this field and owning object at the same index of the three
                            // parallel lists, for resolveReferences to link once the whole
                            // configuration is parsed. An absent key queues nothing and the field
                            // keeps whatever value the constructor gave it.
                            if (mapreference) {
                                if (hoconConfig.hasPath(fieldName)) {
                                    if (javaFieldType.isArray()) {
                                        // For an array field each string in the list is a separate
                                        // entry, so ["a", "b"] queues two entries for the same
                                        // field and object, and resolveReferences appends them in
                                        // that order.
                                        for (String ref : hoconConfig.getStringList(fieldName)) {
                                            mapReferences.add(ref);
                                            mapReferenceFields.add(field);
                                            mapReferenceObjects.add(o);
                                        }
                                    } else {
                                        String ref = hoconConfig.getString(fieldName);
                                        mapReferences.add(ref);
                                        mapReferenceFields.add(field);
                                        mapReferenceObjects.add(o);
                                    }
                                }
                            } else if (mandatory == false && hoconConfig.hasPath(fieldName) == false) {
                                // field does not exist in the config and should be considered currently existing in the object
                                // get the object that is currently in the field of the object
                                Object oldContainedObject = field.get(o);
                                //if the field has value in the class, add it to the created object list
                                if (oldContainedObject != null) {
                                    // A retained managed object or array, together with the
                                    // managed objects reachable through its fields or elements, is
                                    // recorded as created by this configuration; other retained
                                    // values, such as Strings or numbers, are not recorded.
                                    if ((ManagedObject.isManaged(oldContainedObject)) || (field.getType()
                                        .isArray())) {
                                        addCreatedObjectsRecursive(oldContainedObject,
                                                                   createdObjects);
                                    }
                                }
                            } else {
                                // Reached when the key is present or the field is mandatory; a
                                // mandatory field with no key stops the parse here.
                                if (mandatory && hoconConfig.hasPath(fieldName) == false) {
                                    throw new ConfigException.Generic("line: " +
                                                                      hoconConfig.origin()
                                                                          .lineNumber() +
                                                                      ": Missing manatory field '" +
                                                                      fieldName +
                                                                      "'");
                                }
                                // keep the current value if the config value can't be read
                                if (field.get(o) != null) {
                                    // getValue is called only as a probe: a ConfigException makes
                                    // continue move on to the next field, leaving the current
                                    // non-null value in place. When the field is null no probe is
                                    // made, so a bad value throws from the getters below instead.
                                    try {
                                        hoconConfig.getValue(fieldName);
                                    } catch (ConfigException e) {
                                        continue;
                                    }
                                }
                                // An explicit null in the HOCON leaves the field untouched,
                                // whatever it currently holds.
                                if (hoconConfig.getIsNull(fieldName) == false) {
                                    // For arrays, the old elements are deleted recursively before
                                    // the new array replaces the field, so managed objects from
                                    // the previous value are not left behind.
                                    if (javaFieldType.isArray()) {
                                        // get the array that is currently in the field of the object
                                        Object oldContainedObject = field.get(o);
                                        // if the object is not null
                                        if (oldContainedObject != null) {
                                            // delete each of object in the array
                                            for (int i = 0; i < Array.getLength(oldContainedObject); i++) {
                                                // Each element is passed in, boxed primitives
                                                // included; only elements for which
                                                // ManagedObject.isManaged is true are actually
                                                // deleted, after their managed contents.
                                                deleteCreatedObjectsRecursive(Array.get(oldContainedObject,
                                                                                        i));
                                            }

                                        }
                                        // configToArray builds the new array and writes it into
                                        // the field itself.
                                        configToArray(javaFieldType,
                                                      fieldName,
                                                      field,
                                                      o,
                                                      name,
                                                      version,
                                                      createdObjects,
                                                      hoconConfig,
                                                      mapReferences,
                                                      mapReferenceFields,
                                                      mapReferenceObjects);
                                    } else {
                                        // Primitive and boxed scalar types go to
                                        // configToPrimative; String, Date, enum, the package's Map
                                        // type and any other class are then tested in that order.
                                        if (javaFieldType.isPrimitive() ||
                                            javaFieldType == Character.class ||
                                            javaFieldType == Float.class ||
                                            javaFieldType == Double.class ||
                                            javaFieldType == Integer.class ||
                                            javaFieldType == Long.class ||
                                            javaFieldType == Short.class ||
                                            javaFieldType == Byte.class ||
                                            javaFieldType == Boolean.class) {
                                            configToPrimative(javaFieldType, fieldName, field, o, hoconConfig);
                                        } else if (javaFieldType == String.class) {
                                            // Typesafe getString also turns a number or boolean
                                            // value into its text, so count = 5 read into a String
                                            // field gives "5".
                                            field.set(o,
                                                      hoconConfig.getString(fieldName));
                                        } else if (javaFieldType == Date.class) {
                                            // Single dates accept the same four forms as date
                                            // arrays and map values, and fail with the same
                                            // IllegalArgumentException.
                                            field.set(o,
                                                      parseDate(hoconConfig.getString(fieldName)));
                                        } else if (javaFieldType.isEnum()) {
                                            configToEnum(javaFieldType,
                                                         fieldName,
                                                         field,
                                                         o,
                                                         hoconConfig);
                                        } else if (javaFieldType == Map.class) {
                                            // get the map that is currently in the field of the object
                                            Object oldContainedObject = field.get(o);
                                            // if the object is not null
                                            if (oldContainedObject != null) {
                                                // delete the object
                                                deleteCreatedObjectsRecursive(oldContainedObject);
                                            }

                                            // The old map, with the managed objects reachable from
                                            // its fields, has been deleted above; a new Map is
                                            // built from the sub-object at fieldName and stored in
                                            // the field.
                                            configToMap(javaFieldType,
                                                        fieldName,
                                                        field,
                                                        o,
                                                        name,
                                                        version,
                                                        createdObjects,
                                                        hoconConfig,
                                                        mapReferences,
                                                        mapReferenceFields,
                                                        mapReferenceObjects);
                                        } else {// This will be a class
                                            // get the object that is currently in the field of the object
                                            Object oldContainedObject = field.get(o);
                                            // if the object is not null
                                            if (oldContainedObject != null) {
                                                // delete the object
                                                deleteCreatedObjectsRecursive(oldContainedObject);
                                            }

                                            // Get the sub config
                                            Object containedObject = configToObject(hoconConfig.getConfig(fieldName),
                                                                                    name,
                                                                                    version,
                                                                                    javaFieldType.getName(),
                                                                                    createdObjects,
                                                                                    mapReferences,
                                                                                    mapReferenceFields,
                                                                                    mapReferenceObjects);
                                            // The value stored is a fresh instance built
                                            // recursively from the sub-object at fieldName;
                                            // getConfig throws ConfigException.WrongType when that
                                            // value is not an object, and the old contained object
                                            // has already been deleted by then.
                                            field.set(o,
                                                      containedObject);
                                        }
                                    }
                                }

                            }

                        }

                    }

                }

            }
            // Moves up to the superclass so that inherited fields are populated too; after
            // java.lang.Object the loop ends with c null.
            c = c.getSuperclass();
        }

        // o is fully populated except for map-reference fields, which keep their current value
        // until resolveReferences runs.
        return o;
    }

    /**
     * Converts HOCON config to a java primative
     *
     * @param javaFieldType the java field type
     * @param fieldName the field name within the hocon config
     * @param field the field
     * @param o the object containing the field
     * @param hoconConfig the hocon configuration
     * @throws IllegalAccessException
     * @throws IllegalArgumentException
     */
    private static void configToPrimative(Class<?> javaFieldType,
                                          String fieldName,
                                          Field field,
                                          Object o, Config hoconConfig)
        throws IllegalArgumentException,
            IllegalAccessException
    {
        // Field.set unboxes the wrapped value for a primitive field and stores the box for a
        // wrapper field, so each branch covers both forms. char keeps the first character only,
        // e.g. "yes" gives 'y'; an empty string throws StringIndexOutOfBoundsException.
        if (javaFieldType == char.class || javaFieldType == Character.class) {
            field.set(o,
                      hoconConfig.getString(fieldName)
                          .charAt(0));
        } else if(javaFieldType == float.class || javaFieldType == Float.class) {
            // Rounded from double to the nearest float.
            field.set(o,
                      (float)hoconConfig.getDouble(fieldName));
        } else if(javaFieldType == double.class || javaFieldType == Double.class ) {
            field.set(o,
                      hoconConfig.getDouble(fieldName));
        } else if(javaFieldType == int.class || javaFieldType == Integer.class) {
            // Narrowed from long with no range check: 3000000000 is stored as -1294967296.
            field.set(o,
                      (int)hoconConfig.getLong(fieldName));
        } else if(javaFieldType == long.class || javaFieldType == Long.class) {
            // long values come from getBytes, so size units are accepted: "2M" gives 2097152,
            // while a plain 42 stays 42. getBytes returns a Long, which Field.set unboxes for a
            // long field.
            field.set(o,
                      hoconConfig.getBytes(fieldName));
        } else if(javaFieldType == short.class || javaFieldType == Short.class) {
            // Narrowed modulo 65536: 70000 becomes 4464.
            field.set(o,
                      (short)hoconConfig.getLong(fieldName));
        } else if(javaFieldType == byte.class || javaFieldType == Byte.class) {
            // Narrowed modulo 256: 200 becomes -56.
            field.set(o,
                      (byte)hoconConfig.getLong(fieldName));
        } else if(javaFieldType == boolean.class || javaFieldType == Boolean.class) {
            // getBoolean accepts true and false as well as yes, no, on and off.
            field.set(o,
                      hoconConfig.getBoolean(fieldName));
        }
    }

    /**
     * Converts HOCON config to a Map
     *
     * @param javaFieldType the java field type
     * @param fieldName the field name within the hocon config
     * @param field the field
     * @param o the object containing the field
     * @param name - the configuration name
     * @param version the version string
     * @param createdObjects list of created objects in this configuration
     * @param hoconConfig the hocon configuration
     * @param mapReferences added if there is a reference field to resolve
     * @param mapReferenceFields added if there is a reference field to resolve
     * @param mapReferenceObjects added if there is a reference field to resolve
     * @throws ParseException
     * @throws InstantiationException
     * @throws ClassNotFoundException
     * @throws IllegalAccessException
     * @throws IllegalArgumentException
     */
    private static void configToMap(Class<?> javaFieldType,
                                    String fieldName,
                                    Field field,
                                    Object o,
                                    String name,
                                    String version,
                                    ArrayList<Object> createdObjects,
                                    Config hoconConfig,
                                    ArrayList<String> mapReferences,
                                    ArrayList<Field> mapReferenceFields,
                                    ArrayList<Object> mapReferenceObjects)
        throws ClassNotFoundException,
            InstantiationException,
            IllegalAccessException,
            IllegalArgumentException,
            ParseException {
        // The field's declared generic type must be parameterized; its single type argument is the
        // value type, and the keys are the HOCON key strings.
        ParameterizedType type = (ParameterizedType)field.getGenericType();
        Type t = type.getActualTypeArguments()[0];

        Object mapResult = configToMap(t,
                                       fieldName,
                                       name,
                                       version,
                                       createdObjects,
                                       hoconConfig,
                                       mapReferences,
                                       mapReferenceFields,
                                       mapReferenceObjects);
        // Any previous map was already deleted by the caller; the new one replaces it in the
        // field.
        field.set(o,
                  mapResult);

    }

    /**
     * Converts HOCON config to a Map
     *
     * @param t the java generic field type
     * @param fieldName the field name within the hocon config
     * @param name - the configuration name
     * @param version the version string
     * @param createdObjects list of created objects in this configuration
     * @param hoconConfig the hocon configuration
     * @param mapReferences added if there is a reference field to resolve
     * @param mapReferenceFields added if there is a reference field to resolve
     * @param mapReferenceObjects added if there is a reference field to resolve
     * @throws ParseException
     * @throws InstantiationException
     * @throws ClassNotFoundException
     * @throws IllegalAccessException
     * @throws IllegalArgumentException
     */
    @SuppressWarnings("unchecked")
    private static Map<?> configToMap(Type t,
                                      String fieldName,
                                      String name,
                                      String version,
                                      ArrayList<Object> createdObjects,
                                      Config hoconConfig,
                                      ArrayList<String> mapReferences,
                                      ArrayList<Field> mapReferenceFields,
                                      ArrayList<Object> mapReferenceObjects)
        throws ClassNotFoundException,
            InstantiationException,
            IllegalAccessException,
            IllegalArgumentException,
            ParseException {

        // The new Map goes into createdObjects before its values are built, so it precedes the
        // objects created for its entries.
        Map<?> map = new Map();
        createdObjects.add(map);
        // Keys come from root().keySet(), the raw keys of the sub-object, while getString and the
        // other getters take path expressions in which a dot separates levels. Each lookup
        // therefore uses HoconParser.quote(key) rather than the raw key; a raw key such as "a.b"
        // would be read as b inside a.
        for (String associativeKey : hoconConfig.getConfig(fieldName)
            .root()
            .keySet()) {
            // need to check for supported generic types for map value and add it accordingly
            if (t == String.class) {
                map.put(associativeKey,
                        hoconConfig.getConfig(fieldName)
                            .getString(HoconParser.quote(associativeKey)));
            } else if (t == Byte.class) {
                // Byte, Short and Integer values are narrowed from long exactly as scalar fields
                // are, e.g. 300 stored as a Byte becomes 44.
                map.put(associativeKey,
                        (byte)hoconConfig.getConfig(fieldName)
                            .getLong(HoconParser.quote(associativeKey)));
            } else if (t == Short.class) {
                map.put(associativeKey,
                        (short)hoconConfig.getConfig(fieldName)
                            .getLong(HoconParser.quote(associativeKey)));
            } else if (t == Integer.class) {
                map.put(associativeKey,
                        (int)hoconConfig.getConfig(fieldName)
                            .getLong(HoconParser.quote(associativeKey)));
            } else if (t == Long.class) {
                // Long values come from getBytes, so size units such as "4K" (4096) are accepted.
                map.put(associativeKey,
                        hoconConfig.getConfig(fieldName)
                            .getBytes(HoconParser.quote(associativeKey))
                            .longValue());
            } else if (t == Float.class) {
                // Float values are rounded from double.
                map.put(associativeKey,
                        (float)hoconConfig.getConfig(fieldName)
                            .getDouble(HoconParser.quote(associativeKey)));
            } else if (t == Double.class) {
                map.put(associativeKey,
                        hoconConfig.getConfig(fieldName)
                            .getDouble(HoconParser.quote(associativeKey)));
            } else if (t == Boolean.class) {
                map.put(associativeKey,
                        hoconConfig.getConfig(fieldName)
                            .getBoolean(HoconParser.quote(associativeKey)));
            } else if (t == Character.class) {
                // First character only; an empty string throws StringIndexOutOfBoundsException.
                map.put(associativeKey,
                        hoconConfig.getConfig(fieldName)
                            .getString(HoconParser.quote(associativeKey))
                            .charAt(0));
            } else if (t == Date.class) {
                // Same four formats as other dates; failure throws IllegalArgumentException
                // without a line number.
                map.put(associativeKey,
                        parseDate(hoconConfig.getConfig(fieldName)
                            .getString(HoconParser.quote(associativeKey))));
            } else if ((t instanceof Class) && ((Class)t).isEnum()) {
                // Matched first through getValue() and then by constant name, as for enum fields.
                map.put(associativeKey,
                        configToEnumType((Class<Enum>)t,
                                         hoconConfig.getConfig(fieldName)
                                             .getString(HoconParser.quote(associativeKey))));
            } else if ((t instanceof Class) && ((Class)t).isArray()) {
                // Array value type: the sub-object is passed as the config and the quoted key as
                // the field name, so configToArray reads the list stored under that key and may
                // create objects for its elements.
                map.put(associativeKey,
                        configToArray((Class<?>)t,
                                      HoconParser.quote(associativeKey),
                                      name,
                                      version,
                                      createdObjects,
                                      hoconConfig.getConfig(fieldName),
                                      mapReferences,
                                      mapReferenceFields,
                                      mapReferenceObjects));
            } else if ((t instanceof ParameterizedType) && (((ParameterizedType)t).getRawType() == Map.class)) {
                // Map of maps: the inner value type is taken from the parameterized type, and the
                // recursion reads the inner object under this key. Example: Map<Map<Integer>> with
                // { x { a = 1 } } gives key x mapping to an inner Map holding a -> 1, and both
                // maps are added to createdObjects.
                Type actualType = ((ParameterizedType)t).getActualTypeArguments()[0];
                map.put(associativeKey,
                        configToMap(actualType,
                                    HoconParser.quote(associativeKey),
                                    name,
                                    version,
                                    createdObjects,
                                    hoconConfig.getConfig(fieldName),
                                    mapReferences,
                                    mapReferenceFields,
                                    mapReferenceObjects));
            } else {// class as map value
                // Any other value type is treated as a plain Class: each entry's object is built
                // by configToObject from the object under that key, with that class name.
                Object containedObject = (Object)configToObject(hoconConfig.getConfig(fieldName)
                    .getConfig(HoconParser.quote(associativeKey)),
                                                                name,
                                                                version,
                                                                ((Class)t).getName(),
                                                                createdObjects,
                                                                mapReferences,
                                                                mapReferenceFields,
                                                                mapReferenceObjects);
                map.put(associativeKey,
                        containedObject);
            }
        }
        return map;
    }

    /**
     * Deletes all Managed Objects contained in the given object, and the object itself.
     *
     * @param o the created object that is being deleted
     */
    private static void deleteCreatedObjectsRecursive(Object o) {
        // Only the fields declared directly by o's runtime class are inspected, not inherited
        // ones. Contents are handled first and o last, so an owner is deleted after the objects it
        // holds.
        Class<?> c = o.getClass();
        for (Field field : c.getDeclaredFields()) {
            if (!field.isSynthetic()) {
                // get if the field is a collection type
                if (field.getType()
                    .isArray()) {
                    // Array fields: each non-null element whose class is managed is deleted
                    // recursively, and other elements are left alone. Fields are read without
                    // setAccessible, so a field that cannot be read raises IllegalAccessException,
                    // which is ignored, and its contents are not deleted.
                    try {
                        // Get the containing array
                        Object containedArray = field.get(o);

                        if (containedArray != null) {
                            // iterate for each element in the array
                            for (int i = 0; i < Array.getLength(containedArray); i++) {
                                // get the object in the array
                                Object containedObject = Array.get(containedArray,
                                                                   i);
                                // if the object is not null and part of hocom, delete it
                                if (containedObject != null && ManagedObject.isManagedClass(containedObject.getClass())) {
                                    deleteCreatedObjectsRecursive(containedObject);
                                }
                            }
                        }
                    } catch (IllegalArgumentException | IllegalAccessException e1) {
                        // Ignore
                    }

                }

                // A field whose declared type is a managed class is followed as well; a null value
                // is skipped.
                if (ManagedObject.isManagedClass(field.getType())) {
                    // Get the contained object
                    try {
                        Object contained = field.get(o);
                        if (contained != null) {
                            deleteCreatedObjectsRecursive(contained);
                        }
                    } catch (IllegalArgumentException | IllegalAccessException e) {
                        // ignore
                    }
                }
            }
        }

        // Delete this object
        if (ManagedObject.isManaged(o)) {
            // Only objects for which isManaged is true are deleted; others, such as the boxed
            // values passed in from primitive arrays, are only walked.
            ManagedObject.delete(o);
        }
    }

    /**
     * Adds objects to list of created objects recursively.
     *
     * @param o the object that is being added
     * @param createdObjects list of created objects in this configuration
     */
    private static void addCreatedObjectsRecursive(Object o,
                                                   ArrayList<Object> createdObjects) {
        // Walks the same structure as deleteCreatedObjectsRecursive (array elements and
        // managed-class fields declared by the runtime class) but appends to createdObjects
        // instead of deleting, children before their owner. An array passed in directly has its
        // managed elements visited and is itself appended as well. There is no duplicate check, so
        // an object reachable by two paths is added twice.
        Class<?> c = o.getClass();
        if (o.getClass()
            .isArray()) {
            // iterate for each element in the array
            for (int i = 0; i < Array.getLength(o); i++) {
                // get the object in the array
                Object containedObject = Array.get(o,
                                                   i);
                // if the object is not null and part of hocom, add it
                if (containedObject != null && ManagedObject.isManagedClass(containedObject.getClass())) {
                    addCreatedObjectsRecursive(containedObject,
                                               createdObjects);
                }
            }
        } else {
            // Only fields declared by the runtime class are visited; fields that cannot be read
            // reflectively are ignored.
            for (Field field : c.getDeclaredFields()) {
                if (!field.isSynthetic()) {
                    // get if the field is a collection type
                    if (field.getType()
                        .isArray()) {
                        try {
                            // Get the containing array
                            Object containedArray = field.get(o);

                            if (containedArray != null) {
                                // iterate for each element in the array
                                for (int i = 0; i < Array.getLength(containedArray); i++) {
                                    // get the object in the array
                                    Object containedObject = Array.get(containedArray,
                                                                       i);
                                    // if the object is not null and part of hocom, add it
                                    if (containedObject != null && ManagedObject.isManagedClass(containedObject.getClass())) {
                                        addCreatedObjectsRecursive(containedObject,
                                                                   createdObjects);
                                    }
                                }
                            }
                        } catch (IllegalArgumentException | IllegalAccessException e1) {
                            // Ignore
                        }

                    }

                    if (ManagedObject.isManagedClass(field.getType())) {
                        // Get the contained object
                        try {
                            Object contained = field.get(o);
                            if (contained != null) {
                                addCreatedObjectsRecursive(contained,
                                                           createdObjects);
                            }
                        } catch (IllegalArgumentException | IllegalAccessException e) {
                            // ignore
                        }
                    }
                }
            }
        }
        // Add this object
        createdObjects.add(o);
    }

    /**
     * Returns a field from the defined class having the specified name.
     *
     * @param clazz the class containing the field
     * @param fieldName the field name
     * @return the object field
     * @return null if none is found
     */
    private static Field getField(Class<?> clazz,
                                  String fieldName) {
        // Searches from clazz upward and returns the first field with that name, so a subclass
        // field hides a same-named superclass field; the field found is made accessible. Returns
        // null when no class in the chain declares the name.
        Class<?> tmpClass = clazz;
        do {
            for (Field field : tmpClass.getDeclaredFields()) {
                String candidateName = field.getName();
                if (candidateName.equals(fieldName)) {
                    field.setAccessible(true);
                    return field;
                }
            }
            tmpClass = tmpClass.getSuperclass();
        } while (tmpClass != null);
        return null;
    }

    /**
     * Returns the populated arguments to the constructor of the given Constructor
     *
     * @param constructor the constructor to get arguments for
     * @param argsSetInKey hash set of arguments already set in key
     * @param hoconConfig the hocon configuration
     * @return the populated arguments to the constructor
     */
    private static ArrayList<Object> getConstructorArguments(Constructor<?> constructor,
                                                             HashSet<String> argsSetInKey,
                                                             Config hoconConfig) {
        // Parameter types and the per-parameter annotation arrays are walked in step by index i.
        // Each @KeyField parameter adds one value, read from the HOCON key named by fieldName()
        // and converted by the parameter type; a parameter without @KeyField adds nothing. The
        // list is empty when no parameter carries @KeyField.
        ArrayList<Object> args = new ArrayList<>();
        Annotation[][] anotations = constructor.getParameterAnnotations();
        int i = 0;
        for (Class<?> javaFieldType : constructor.getParameterTypes()) {
            for (Annotation a : anotations[i++]) {
                if (a instanceof KeyField) {
                    KeyField keyfield = (KeyField)a;
                    String fieldName = keyfield.fieldName();
                    // The name is recorded before conversion so that configToObject will not
                    // overwrite the field the constructor sets.
                    argsSetInKey.add(fieldName);

                    if (javaFieldType == String.class) {
                        args.add(hoconConfig.getString(fieldName));
                    } else if (javaFieldType == char.class) {
                        // First character only; an empty string throws
                        // StringIndexOutOfBoundsException.
                        args.add(Character.valueOf(hoconConfig.getString(fieldName)
                            .charAt(0)));
                    } else if (javaFieldType == Character.class) {
                        args.add(Character.valueOf(hoconConfig.getString(fieldName)
                            .charAt(0)));
                    } else if (javaFieldType == Date.class) {
                        args.add(parseDate(hoconConfig.getString(fieldName)));
                    } else if (javaFieldType == float.class) {
                        // float and Float keys are rounded from double.
                        args.add(Float.valueOf((float)hoconConfig.getDouble(fieldName)));
                    } else if (javaFieldType == Float.class) {
                        args.add(Float.valueOf((float)hoconConfig.getDouble(fieldName)));
                    } else if (javaFieldType == double.class) {
                        args.add(Double.valueOf(hoconConfig.getDouble(fieldName)));
                    } else if (javaFieldType == Double.class) {
                        args.add(Double.valueOf(hoconConfig.getDouble(fieldName)));
                    } else if (javaFieldType == int.class) {
                        // int keys are narrowed from long, so 3000000000 wraps to -1294967296.
                        args.add(Integer.valueOf((int)hoconConfig.getLong(fieldName)));
                    } else if (javaFieldType == Integer.class) {
                        args.add(Integer.valueOf((int)hoconConfig.getLong(fieldName)));
                    } else if (javaFieldType == long.class) {
                        // getBytes returns a Long, which goes into args as is; size units such as
                        // "1K" (1024) are accepted.
                        args.add(hoconConfig.getBytes(fieldName));
                    } else if (javaFieldType == Long.class) {
                        args.add(Long.valueOf(hoconConfig.getBytes(fieldName)
                            .longValue()));
                    } else if (javaFieldType == short.class) {
                        // short and byte keys wrap the same way as fields: 70000 becomes 4464 as a
                        // short.
                        args.add(Short.valueOf((short)hoconConfig.getLong(fieldName)));
                    } else if (javaFieldType == Short.class) {
                        args.add(Short.valueOf((short)hoconConfig.getLong(fieldName)));
                    } else if (javaFieldType == byte.class) {
                        args.add(Byte.valueOf((byte)hoconConfig.getLong(fieldName)));
                    } else if (javaFieldType == Byte.class) {
                        args.add(Byte.valueOf((byte)hoconConfig.getLong(fieldName)));
                    } else if (javaFieldType == boolean.class) {
                        args.add(Boolean.valueOf(hoconConfig.getBoolean(fieldName)));
                    } else if (javaFieldType == Boolean.class) {
                        args.add(Boolean.valueOf(hoconConfig.getBoolean(fieldName)));
                    } else if (javaFieldType.isEnum()){
                        // Enum keys match by constant name only, through Enum.valueOf, not through
                        // getValue() as enum fields do; an unknown name throws
                        // IllegalArgumentException without a line number.
                        args.add(Enum.valueOf((Class<Enum>)javaFieldType,
                                              hoconConfig.getString(fieldName)));
                    } else {
                        // Any other parameter type, including arrays, maps and nested classes,
                        // cannot serve as a key.
                        throw new ConfigException.Generic("line: " +
                                                          hoconConfig.origin()
                                                              .lineNumber() +
                                                          ": Invalid key field " +
                                                          javaFieldType +
                                                          " used in constructor");
                    }
                }
            }
        }
        return args;
    }

    /**
     * Resolves references to configurable objects between configurations
     *
     * @param createdObjects list of created objects in this configuration
     * @param mapReferences array list of references to be resolved
     * @param mapReferenceFields array list of fields to be resolved
     * @param mapReferenceObjects array list of objects to be resolved
     * @throws ConfigException.Generic if a reference isn't found
     */
    static void resolveReferences(ArrayList<Object> createdObjects,
                                  ArrayList<String> mapReferences,
                                  ArrayList<Field> mapReferenceFields,
                                  ArrayList<Object> mapReferenceObjects)
        throws IllegalArgumentException,
            IllegalAccessException,
            ConfigException {
        // The three lists are parallel: entry i of each describes one reference, and
        // configToObject appends to all three together so their lengths match. Each target is
        // looked up by Map.findObject with the reference key and a class name.
        for (int i = 0; i < mapReferences.size(); i++) {
            String referenceKey = mapReferences.get(i);
            Field referenceField = mapReferenceFields.get(i);
            Object referenceObject = mapReferenceObjects.get(i);
            if (referenceField.getType()
                .isArray()) {
                // get names of all members in this MapReference field
                String mapClass = referenceField.getType()
                    .getComponentType()
                    .getName();
                Object o = Map.findObject(referenceKey,
                                          mapClass);
                // A target that is not found aborts with an error naming the field and the key;
                // references processed before it have already been written.
                if (o == null) {
                    throw new ConfigException.Generic("The configuration contains '" +
                                                      referenceField.getName() +
                                                      " = " +
                                                      referenceKey +
                                                      "', but '" +
                                                      referenceKey +
                                                      "' is either missing in this configuration or not loaded from a previous configuration");
                } else {
                    // Appends rather than replaces: a null field gets a one-element array;
                    // otherwise a copy one element longer is made with the new target last.
                    // Example: references "a" then "b" on a null field give [A] and then [A, B]; a
                    // field that already held [X] would end up [X, A, B].
                    Object array = referenceField.get(referenceObject);
                    if (array == null) {
                        array = Array.newInstance(referenceField.getType()
                                                      .getComponentType(),
                                                  1);
                        Array.set(array,
                                  0,
                                  o);
                        referenceField.set(referenceObject,
                                           array);
                    } else {
                        int oldLength = Array.getLength(array);
                        Object newArray = Array.newInstance(referenceField.getType()
                                                                .getComponentType(),
                                                            oldLength + 1);
                        System.arraycopy(array,
                                         0,
                                         newArray,
                                         0,
                                         oldLength);
                        Array.set(newArray,
                                  oldLength,
                                  o);
                        referenceField.set(referenceObject,
                                           newArray);
                    }
                }
            } else {
                // get names of all members in this MapReference field
                String mapClass = referenceField.getType()
                    .getName();
                // Scalar reference: the object found simply replaces the field's current value.
                Object o = Map.findObject(referenceKey,
                                          mapClass);
                if (o == null) {
                    throw new ConfigException.Generic("The configuration contains '" +
                                                      referenceField.getName() +
                                                      " = " +
                                                      referenceKey +
                                                      "', but '" +
                                                      referenceKey +
                                                      "' is either missing in this configuration or not loaded from a previous configuration");
                } else {
                    referenceField.set(referenceObject,
                                       o);
                }
            }
        }
    }
}
