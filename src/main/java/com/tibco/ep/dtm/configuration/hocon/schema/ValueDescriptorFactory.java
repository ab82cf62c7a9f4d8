package com.tibco.ep.dtm.configuration.hocon.schema;

import com.tibco.ep.dtm.configuration.hocon.util.BasicUtils;
import com.tibco.ep.dtm.configuration.hocon.util.ValidationException;
import com.typesafe.config.ConfigList;
import com.typesafe.config.ConfigObject;
import com.typesafe.config.ConfigValue;
import com.typesafe.config.ConfigValueType;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * The ValueDescriptorFactory class is used to obtain a {@link ValueDescriptor ValueDescriptor} from a
 * {@link ConfigValue ConfigValue}.
 **/
public class ValueDescriptorFactory {

    /**
     * Creates a ValueDescriptor from a {@link ConfigObject ConfigObject}.
     *
     * @param valueOwnerDescription the description of the {@link Validator Validator} that wishes to validate this
     *                              value.
     * @param configObject          the ConfigObject from which to obtain the ValueDescriptor.
     * @param origin                the {@link ValidatorOrigin ValidatorOrigin} to associate with the ValueDescriptor
     * @return a ValueDescriptor
     **/
    public static ValueDescriptor<ConfigObject> asConfigObject(String valueOwnerDescription, ConfigObject configObject,
            ValidatorOrigin origin) {
        // No type check happens here. The caller supplies the object and its origin directly, and
        // the description is the fixed config-object text.
        return new ValueDescriptor<>(valueOwnerDescription, configObject, origin,
                SchemaMessageBundle.VALUE_DESCRIPTOR_FACTORY_CONFIG_OBJECT_DESC);
    }

    /**
     * Obtains the {@link ConfigObject ConfigObject} from the {@link ConfigValue ConfigValue} and creates a
     * ValueDescriptor from it.
     *
     * @param valueOwnerDescription the description of the {@link Validator Validator} that wishes to validate this
     *                              value.
     * @param cv the ConfigValue from which to obtain the ConfigObject.
     * @return a ValueDescriptor.<br>
     *         <br>
     *         Returns null if the value type of the (non-null) cv is not {@link ConfigValueType#OBJECT OBJECT} or the
     *         value is {@link ConfigValueType#NULL NULL}.<br>
     *         <br>
     *         An IllegalArgumentException will be thrown if the preconditions are not met.
     **/
    public static ValueDescriptor<ConfigObject> asConfigObject(String valueOwnerDescription, ConfigValue cv) {
        // This overload passes no problems list, so a type mismatch yields null with no report.
        return asConfigObject(valueOwnerDescription, cv, null);
    }

    /**
     * Obtains the {@link ConfigObject ConfigObject} from the {@link ConfigValue ConfigValue} and creates a
     * ValueDescriptor from it.
     *
     * @param valueOwnerDescription the description of the {@link Validator Validator} that wishes to validate this
     *                              value.
     * @param cv       the ConfigValue from which to obtain the ConfigObject.
     * @param problems a list to which to add any {@link ValidationProblem ValidationProblems} encountered.<br>
     *                 Can be null.
     * @return a ValueDescriptor.<br>
     *         <br>
     *         Returns null if the value type of the (non-null) cv is not {@link ConfigValueType#OBJECT OBJECT} or the
     *         value is {@link ConfigValueType#NULL NULL}.
     *         <br>
     *         An IllegalArgumentException will be thrown if the preconditions are not met.
     **/
    public static ValueDescriptor<ConfigObject> asConfigObject(String valueOwnerDescription, ConfigValue cv,
            ValidationProblemList problems) {
        BasicUtils.assertNotNull("cv", cv);
        ValidatorOrigin origin = new ValidatorOrigin(cv.origin());

        // A NULL value returns null without recording a problem. Only a wrong non-null type is
        // reported, so callers must check the problems list to tell "absent" from "wrong type".
        if (cv.valueType().equals(ConfigValueType.NULL)) {
            return null;
        }

        // A wrong type records a ValueWrongType problem only when a problems list was supplied.
        // The return value is null either way.
        if (!cv.valueType().equals(ConfigValueType.OBJECT)) {
            if (problems != null) {
                problems.add(makeValueTypeProblem(valueOwnerDescription, origin, cv, Schema.Type.OBJECT));
            }

            return null;
        }

        return new ValueDescriptor<>(valueOwnerDescription, (ConfigObject) cv, origin,
                SchemaMessageBundle.VALUE_DESCRIPTOR_FACTORY_CONFIG_OBJECT_DESC);
    }

    /**
     * Creates a ValueDescriptor from a {@link SchemaReference SchemaReference}.
     *
     * @param valueOwnerDescription the description of the {@link Validator Validator} that wishes to validate this
     *                              value.
     * @param schemaReference       the SchemaReference from which to obtain the ValueDescriptor.
     * @param origin                the {@link ValidatorOrigin ValidatorOrigin} to associate with the ValueDescriptor.
     * @return a ValueDescriptor
     **/
    public static ValueDescriptor<SchemaReference> asSchemaReference(String valueOwnerDescription,
            SchemaReference schemaReference, ValidatorOrigin origin) {
        return new ValueDescriptor<>(valueOwnerDescription, schemaReference, origin);
    }

    /**
     * Creates a ValueDescriptor from a {@link SchemaReference SchemaReference} and a
     * {@link ValidatorOrigin ValidatorOrigin}.
     *
     * @param valueOwnerDescription the description of the {@link Validator Validator} that wishes to validate this
     *                              value.
     * @param schemaReference       the SchemaReference from which to obtain the ValueDescriptor.
     * @param origin                the {@link ValidatorOrigin ValidatorOrigin} to associate with the ValueDescriptor.
     * @param description           the description to be used in problems associated with the ValueDescriptor.
     * @return a ValueDescriptor
     **/
    public static ValueDescriptor<SchemaReference> asSchemaReference(String valueOwnerDescription,
            SchemaReference schemaReference, ValidatorOrigin origin, String description) {
        return new ValueDescriptor<>(valueOwnerDescription, schemaReference, origin, description);
    }

    /**
     * Obtains the {@link SchemaReference SchemaReference} represented by the {@link ConfigValue ConfigValue} and
     * creates a ValueDescriptor from it.
     *
     * @param valueOwnerDescription the description of the {@link Validator Validator} that wishes to validate this
     *                              value.
     * @param cv       the ConfigValue representing the SchemaReference.
     * @param problems a list to which to add any {@link ValidationProblem ValidationProblems} encountered.<br>
     *                 Can be null.
     * @return a ValueDescriptor.<br>
     *         <br>
     *         Returns null if the value type of the (non-null) cv is not {@link ConfigValueType#STRING STRING} or is
     *         {@link ConfigValueType#NULL NULL} or represents a string that is empty or not a valid
     *         SchemaReference.
     *         <br>
     *         An IllegalArgumentException will be thrown if the preconditions are not met.
     **/
    public static ValueDescriptor<SchemaReference> asSchemaReference(String valueOwnerDescription, ConfigValue cv,
            ValidationProblemList problems) {
        BasicUtils.assertNotNull("cv", cv);
        // Empty strings are not allowed here. An empty reference is reported as StringEmpty and
        // returns null before SchemaReference parsing is tried.
        ValueDescriptor<String> d = asString(valueOwnerDescription, cv, false, problems);

        if (d == null) {
            return null;
        }

        try {
            SchemaReference ref = new SchemaReference(d.getValue());

            // The raw reference string becomes the descriptor's description, so later problems
            // quote the text that was written in the configuration.
            return new ValueDescriptor<SchemaReference>(valueOwnerDescription, ref, d.getOrigin(), d.getValue());
        } catch (ValidationException e) {
            // A parse failure becomes a SchemaReferenceInvalid error at the string's origin, using
            // the exception message as the problem text.
            if (problems != null) {
                problems.add(new ValidationProblem(ValidationProblem.SeverityLevel.Error,
                        ValidationProblem.ProblemType.SchemaReferenceInvalid,
                        d.getOrigin(), e.getMessage()));
            }

            return null;
        }
    }

    /**
     * Creates a ValueDescriptor from a String.
     * 
     * @param valueOwnerDescription the description of the {@link Validator Validator} that wishes to validate this
     *                              value.
     * @param s                     the String from which to obtain the ValueDescriptor.
     * @param origin                the {@link ValidatorOrigin ValidatorOrigin} to associate with the ValueDescriptor.
     * @return a ValueDescriptor
     **/
    public static ValueDescriptor<String> asString(String valueOwnerDescription, String s, ValidatorOrigin origin) {
        return new ValueDescriptor<>(valueOwnerDescription, s, origin);
    }

    /**
     * Obtains the String represented by the {@link ConfigValue ConfigValue} and
     * creates a ValueDescriptor from it.
     *
     * @param valueOwnerDescription the description of the {@link Validator Validator} that wishes to validate this
     *                              value.
     * @param cv     the ConfigValue from which to obtain the String.
     * @param emptyOK an indication if whether an empty String value type is acceptable.
     * @return a ValueDescriptor.<br>
     *         <br>
     *         Returns null if the value type of the (non-null) cv is not {@link ConfigValueType#STRING STRING} or is
     *         {@link ConfigValueType#NULL NULL}.
     *         <br>
     *         An IllegalArgumentException will be thrown if the preconditions are not met.
     **/
    public static ValueDescriptor<String> asString(String valueOwnerDescription, ConfigValue cv, boolean emptyOK) {
        return asString(valueOwnerDescription, cv, emptyOK, null);
    }

    /**
     * Obtains the String represented by the {@link ConfigValue ConfigValue} and
     * creates a ValueDescriptor from it.
     *
     * @param valueOwnerDescription the description of the {@link Validator Validator} that wishes to validate this
     *                              value.
     * @param cv       the ConfigValue from which to obtain the String.
     * @param emptyOK  an indication if whether an empty String value type is acceptable.
     * @param problems a list to which to add any {@link ValidationProblem ValidationProblems} encountered.<br>
     *                 Can be null.
     * @return a ValueDescriptor.<br>
     *         <br>
     *         Returns null if the value type of the (non-null) cv is not {@link ConfigValueType#STRING STRING} or is
     *         {@link ConfigValueType#NULL NULL}.
     *         <br>
     *         An IllegalArgumentException will be thrown if the preconditions are not met.<br>
     *         Any mismatches will add a problem to {@code problems} if {@code problems} is not null.
     **/
    public static ValueDescriptor<String> asString(String valueOwnerDescription, ConfigValue cv, boolean emptyOK,
            ValidationProblemList problems) {
        BasicUtils.assertNotNull("cv", cv);
        ValidatorOrigin origin = new ValidatorOrigin(cv.origin());
        if (cv.valueType().equals(ConfigValueType.NULL)) {
            return null;
        }

        if (!cv.valueType().equals(ConfigValueType.STRING)) {
            if (problems != null) {
                problems.add(makeValueTypeProblem(valueOwnerDescription, origin, cv, Schema.Type.STRING));
            }

            return null;
        }

        // After the STRING check, the unwrapped value is a String, so this cast holds.
        String s = (String) cv.unwrapped();

        // Emptiness is checked only after the type check. A non-string value is reported as the
        // wrong type and never as an empty string.
        if (!emptyOK && s.isEmpty()) {

            if (problems != null) {
                problems.add(new ValidationProblem(ValidationProblem.SeverityLevel.Error,
                        ValidationProblem.ProblemType.StringEmpty, origin,
                        MessageFormat.format(SchemaMessageBundle.VALUE_DESCRIPTOR_FACTORY_VALUE_EMPTY_STRING,
                                valueOwnerDescription == null ? "root" : valueOwnerDescription)));
            }

            return null;
        }

        return new ValueDescriptor<>(valueOwnerDescription, s, origin);
    }

    /**
     * Obtains the {@link BigDecimal BigDecimal} represented by the {@link ConfigValue ConfigValue} and
     * creates a ValueDescriptor from it.
     *
     * @param valueOwnerDescription the description of the {@link Validator Validator} that wishes to validate this
     *                              value.
     * @param cv     the ConfigValue from which to obtain the BigDecimal.
     * @return a ValueDescriptor.<br>
     *         <br>
     *         Returns null if the value type of the (non-null) cv is not {@link ConfigValueType#NUMBER NUMBER} or is
     *         {@link ConfigValueType#NULL NULL}.
     *         <br>
     *         An IllegalArgumentException will be thrown if the preconditions are not met.
     **/
    public static ValueDescriptor<BigDecimal> asBigDecimal(String valueOwnerDescription, ConfigValue cv) {
        return asBigDecimal(valueOwnerDescription, cv, null);
    }

    /**
     * Obtains the {@link BigDecimal BigDecimal} represented by the {@link ConfigValue ConfigValue} and
     * creates a ValueDescriptor from it.
     *
     * @param valueOwnerDescription the description of the {@link Validator Validator} that wishes to validate this
     *                              value.
     * @param cv       the ConfigValue from which to obtain the BigDecimal.
     * @param problems a list to which to add any {@link ValidationProblem ValidationProblems} encountered.<br>
     *                 Can be null.
     * @return a ValueDescriptor.<br>
     *         <br>
     *         Returns null if the value type of the (non-null) cv is not {@link ConfigValueType#NUMBER NUMBER} or is
     *         {@link ConfigValueType#NULL NULL}.
     *         <br>
     *         An IllegalArgumentException will be thrown if the preconditions are not met.<br>
     *         Any mismatches will add a problem to {@code problems} if {@code problems} is not null.
     **/
    public static ValueDescriptor<BigDecimal> asBigDecimal(String valueOwnerDescription, ConfigValue cv,
            ValidationProblemList problems) {
        BasicUtils.assertNotNull("cv", cv);
        final ValidatorOrigin origin = new ValidatorOrigin(cv.origin());

        if (cv.valueType().equals(ConfigValueType.NULL)) {
            return null;
        }

        if (!cv.valueType().equals(ConfigValueType.NUMBER)) {
            if (problems != null) {
                problems.add(makeValueTypeProblem(valueOwnerDescription, origin, cv, Schema.Type.NUMBER));
            }

            return null;
        }

        // After the NUMBER check, the unwrapped value is a Number. Which subclass it is decides
        // the conversion below.
        Number n = (Number) cv.unwrapped();

        if (n instanceof Double) {
            // Double.toString gives the shortest decimal that round-trips, so 0.1 becomes exactly
            // 0.1. Passing the double itself to BigDecimal would keep its full binary expansion,
            // 0.1000000000000000055511151231257827021181583404541015625, and later comparisons
            // against schema limits would see that value.
            return new ValueDescriptor<>(valueOwnerDescription, new BigDecimal(((Double) n).toString()), origin);
        }

        if (n instanceof Float) {
            // Float goes through its own toString for the same reason. Widening 0.1f to double
            // first would give 0.10000000149011612 instead of 0.1.
            return new ValueDescriptor<>(valueOwnerDescription, new BigDecimal(((Float) n).toString()), origin);
        }

        if (n instanceof Integer) {
            return new ValueDescriptor<>(valueOwnerDescription, new BigDecimal(((Integer) n).intValue()), origin);
        }

        if (n instanceof Long) {
            return new ValueDescriptor<>(valueOwnerDescription, new BigDecimal(((Long) n).longValue()), origin);
        }

        // Only Double, Float, Integer and Long are converted. Any other Number subclass is
        // reported as a conversion error naming its class, and no descriptor is returned.
        if (problems != null) {
            problems.add(new ValidationProblem(ValidationProblem.SeverityLevel.Error,
                    ValidationProblem.ProblemType.ValueWrongType,
                    origin,
                    MessageFormat.format(SchemaMessageBundle.VALUE_DESCRIPTOR_FACTORY_BIG_DECIMAL_CONVERT_ERROR,
                            n.getClass().getName())));
        }

        return null;
    }

    /**
     * Obtains the {@link Long Long} represented by the {@link ConfigValue ConfigValue} and
     * creates a ValueDescriptor from it.
     *
     * @param valueOwnerDescription the description of the {@link Validator Validator} that wishes to validate this
     *                              value.
     * @param cv     the ConfigValue from which to obtain the Long.
     * @return a ValueDescriptor.<br>
     *         <br>
     *         Returns null if the value type of the (non-null) cv is not {@link ConfigValueType#NUMBER NUMBER} or is
     *         {@link ConfigValueType#NULL NULL}.
     *         <br>
     *         An IllegalArgumentException will be thrown if the preconditions are not met.
     **/
    public static ValueDescriptor<Long> asLong(String valueOwnerDescription, ConfigValue cv) {
        return asLong(valueOwnerDescription, cv, null);
    }

    /**
     * Obtains the {@link Long Long} represented by the {@link ConfigValue ConfigValue} and
     * creates a ValueDescriptor from it.
     *
     * @param valueOwnerDescription the description of the {@link Validator Validator} that wishes to validate this
     *                              value.
     * @param cv       the ConfigValue from which to obtain the Long.
     * @param problems a list to which to add any {@link ValidationProblem ValidationProblems} encountered.<br>
     *                 Can be null.
     * @return a ValueDescriptor.<br>
     *         <br>
     *         Returns null if the value type of the (non-null) cv is not {@link ConfigValueType#NUMBER NUMBER} or is
     *         {@link ConfigValueType#NULL NULL}.
     *         <br>
     *         An IllegalArgumentException will be thrown if the preconditions are not met.<br>
     *         Any mismatches will add a problem to {@code problems} if {@code problems} is not null.
     **/
    public static ValueDescriptor<Long> asLong(String valueOwnerDescription, ConfigValue cv,
            ValidationProblemList problems) {
        BasicUtils.assertNotNull("cv", cv);
        final ValidatorOrigin origin = new ValidatorOrigin(cv.origin());

        if (cv.valueType().equals(ConfigValueType.NULL)) {
            return null;
        }

        if (!cv.valueType().equals(ConfigValueType.NUMBER)) {
            if (problems != null) {
                problems.add(makeValueTypeProblem(valueOwnerDescription, origin, cv, Schema.Type.NUMBER));
            }

            return null;
        }

        Number n = (Number) cv.unwrapped();

        // Only integral boxes are accepted, and nothing is rounded or truncated. A HOCON value
        // such as 3.0 or 2.5 unwraps to a Double and is rejected here, with the INTEGER
        // description as the expected type.
        if (n instanceof Long) {
            return new ValueDescriptor<Long>(valueOwnerDescription, (Long) n, origin);
        }

        if (n instanceof Integer) {
            // Widening an Integer to long is exact, so every int value keeps its number.
            long l = n.longValue();

            return new ValueDescriptor<Long>(valueOwnerDescription, l, origin);
        }

        // The problem text shows the actual unwrapped number n. The expected type is the INTEGER
        // description, even though the value's type check above used NUMBER.
        if (problems != null) {
            problems.add(new ValidationProblem(ValidationProblem.SeverityLevel.Error,
                    ValidationProblem.ProblemType.ValueWrongType, origin,
                    MessageFormat.format(SchemaMessageBundle.VALUE_DESCRIPTOR_FACTORY_WRONG_SIMPLE_TYPE,
                            valueOwnerDescription == null ? "root" : valueOwnerDescription,
                            Schema.Type.NUMBER.toString(), n,
                            SchemaMessageBundle.VALUE_DESCRIPTOR_FACTORY_INTEGER_DESC)));
        }

        return null;
    }

    /**
     * Obtains the {@link Boolean Boolean} represented by the {@link ConfigValue ConfigValue} and
     * creates a ValueDescriptor from it.
     *
     * @param valueOwnerDescription the description of the {@link Validator Validator} that wishes to validate this
     *                              value.
     * @param cv     the ConfigValue from which to obtain the Boolean.
     * @return a ValueDescriptor.<br>
     *         <br>
     *         Returns null if the value type of the (non-null) cv is not {@link ConfigValueType#BOOLEAN BOOLEAN} or is
     *         {@link ConfigValueType#NULL NULL}.
     *         <br>
     *         An IllegalArgumentException will be thrown if the preconditions are not met.
     **/
    public static ValueDescriptor<Boolean> asBoolean(String valueOwnerDescription, ConfigValue cv) {
        return asBoolean(valueOwnerDescription, cv, null);
    }

    /**
     * Obtains the {@link Boolean Boolean} represented by the {@link ConfigValue ConfigValue} and
     * creates a ValueDescriptor from it.
     *
     * @param valueOwnerDescription the description of the {@link Validator Validator} that wishes to validate this
     *                              value.
     * @param cv       the ConfigValue from which to obtain the Boolean.
     * @param problems a list to which to add any {@link ValidationProblem ValidationProblems} encountered.<br>
     *                 Can be null.
     * @return a ValueDescriptor.<br>
     *         <br>
     *         Returns null if the value type of the (non-null) cv is not {@link ConfigValueType#BOOLEAN BOOLEAN} or is
     *         {@link ConfigValueType#NULL NULL}.
     *         <br>
     *         An IllegalArgumentException will be thrown if the preconditions are not met.<br>
     *         Any mismatches will add a problem to {@code problems} if {@code problems} is not null.
     **/
    public static ValueDescriptor<Boolean> asBoolean(String valueOwnerDescription, ConfigValue cv,
            ValidationProblemList problems) {
        BasicUtils.assertNotNull("cv", cv);
        final ValidatorOrigin origin = new ValidatorOrigin(cv.origin());

        if (cv.valueType().equals(ConfigValueType.NULL)) {
            return null;
        }

        if (!cv.valueType().equals(ConfigValueType.BOOLEAN)) {
            if (problems != null) {
                problems.add(makeValueTypeProblem(valueOwnerDescription, origin, cv, Schema.Type.BOOLEAN));
            }

            return null;
        }

        // After the BOOLEAN check, the unwrapped value is a Boolean.
        return new ValueDescriptor<>(valueOwnerDescription, (Boolean) cv.unwrapped(), origin);
    }

    /**
     * Obtains the List of String represented by the {@link ConfigValue ConfigValue} and
     * creates a ValueDescriptor from it.
     *
     * @param valueOwnerDescription the description of the {@link Validator Validator} that wishes to validate this
     *                              value.
     * @param cv     the ConfigValue from which to obtain the List of String.
     * @return a ValueDescriptor.<br>
     *         <br>
     *         Returns null if the value type of the (non-null) cv is not {@link ConfigValueType#LIST LIST} or is
     *         {@link ConfigValueType#NULL NULL} or a member is not of type {@link ConfigValueType#STRING STRING}.
     *         <br>
     *         An IllegalArgumentException will be thrown if the preconditions are not met.
     **/
    public static ValueDescriptor<List<String>> asStringList(String valueOwnerDescription, ConfigValue cv) {
        return asStringList(valueOwnerDescription, cv, null);
    }

    /**
     * Obtains the List of String represented by the {@link ConfigValue ConfigValue} and
     * creates a ValueDescriptor from it.
     *
     * @param valueOwnerDescription the description of the {@link Validator Validator} that wishes to validate this
     *                              value.
     * @param cv       the ConfigValue from which to obtain the List of String.
     * @param problems a list to which to add any {@link ValidationProblem ValidationProblems} encountered.<br>
     *                 Can be null.
     * @return a ValueDescriptor.<br>
     *         <br>
     *         Returns null if the value type of the (non-null) cv is not {@link ConfigValueType#LIST LIST} or is
     *         {@link ConfigValueType#NULL NULL} or a member of the (non-null) cv is not of type
     *         {@link ConfigValueType#STRING STRING}.<br>
     *         <br>
     *         An IllegalArgumentException will be thrown if the preconditions are not met.<br>
     *         Any mismatches will add a problem to {@code problems} if {@code problems} is not null.
     **/
    public static ValueDescriptor<List<String>> asStringList(String valueOwnerDescription, ConfigValue cv,
            ValidationProblemList problems) {
        BasicUtils.assertNotNull("cv", cv);
        ValidatorOrigin origin = new ValidatorOrigin(cv.origin());

        if (cv.valueType().equals(ConfigValueType.NULL)) {
            return null;
        }

        // A non-list value is reported with ARRAY as the expected schema type.
        if (!cv.valueType().equals(ConfigValueType.LIST)) {
            if (problems != null) {
                problems.add(makeValueTypeProblem(valueOwnerDescription, origin, cv, Schema.Type.ARRAY));
            }

            return null;
        }

        boolean failed = false;
        int n = 0;

        // The loop does not stop at the first bad member, so every non-string member gets its own
        // problem. n counts all members, good or bad, so each message carries the member's 0-based
        // position. For example, ["a", 1, true] records two problems, at positions 1 and 2.
        for (ConfigValue memVal : (ConfigList) cv) {
            if (!memVal.valueType().equals(ConfigValueType.STRING)) {
                failed = true;

                if (problems != null) {
                    problems.add(
                            makeValueTypeProblem(valueOwnerDescription, origin, memVal, n, Schema.Type.STRING));
                }
            }

            n++;
        }

        // One bad member discards the whole list. Callers never receive a partially valid list.
        if (failed) {
            return null;
        }

        // This unchecked cast relies on the loop above having found every member to be STRING.
        // Each unwrapped element is therefore a String. Without that check, a non-string element
        // would only fail later, when a caller reads it.
        @SuppressWarnings("unchecked")
        List<String> list = (List<String>) cv.unwrapped();

        return new ValueDescriptor<>(valueOwnerDescription, list, origin);
    }

    /**
     * Obtains the List of ConfigObject represented by the {@link ConfigValue ConfigValue} and
     * creates a ValueDescriptor from it.
     *
     * @param valueOwnerDescription the description of the {@link Validator Validator} that wishes to validate this
     *                              value.
     * @param cv     the ConfigValue from which to obtain the List of ConfigObject.
     * @return a ValueDescriptor.<br>
     *         <br>
     *         Returns null if the value type of the (non-null) cv is not {@link ConfigValueType#LIST LIST} or is
     *         {@link ConfigValueType#NULL NULL} or a member is not of type {@link ConfigValueType#OBJECT OBJECT}.
     *         <br>
     *         An IllegalArgumentException will be thrown if the preconditions are not met.
     **/
    public static ValueDescriptor<List<ConfigObject>> asConfigObjectList(String valueOwnerDescription, ConfigValue cv) {
        return asConfigObjectList(valueOwnerDescription, cv, null);
    }

    /**
     * Obtains the List of ConfigObject represented by the {@link ConfigValue ConfigValue} and
     * creates a ValueDescriptor from it.
     *
     * @param valueOwnerDescription the description of the {@link Validator Validator} that wishes to validate this
     *                              value.
     * @param cv       the ConfigValue from which to obtain the List of ConfigObject.
     * @param problems a list to which to add any {@link ValidationProblem ValidationProblems} encountered.<br>
     *                 Can be null.
     * @return a ValueDescriptor.<br>
     *         <br>
     *         Returns null if the value type of the (non-null) cv is not {@link ConfigValueType#LIST LIST} or is
     *         {@link ConfigValueType#NULL NULL} or a member of the (non-null) cv is not of type
     *         {@link ConfigValueType#OBJECT OBJECT}.<br>
     *         <br>
     *         An IllegalArgumentException will be thrown if the preconditions are not met.<br>
     *         Any mismatches will add a problem to {@code problems} if {@code problems} is not null.
     **/
    public static ValueDescriptor<List<ConfigObject>> asConfigObjectList(String valueOwnerDescription, ConfigValue cv,
            ValidationProblemList problems) {
        BasicUtils.assertNotNull("cv", cv);
        ValidatorOrigin origin = new ValidatorOrigin(cv.origin());

        if (cv.valueType().equals(ConfigValueType.NULL)) {
            return null;
        }

        if (!cv.valueType().equals(ConfigValueType.LIST)) {
            if (problems != null) {
                problems.add(makeValueTypeProblem(valueOwnerDescription, origin, cv, Schema.Type.ARRAY));
            }

            return null;
        }

        List<ConfigObject> list = new ArrayList<>();
        boolean failed = false;
        int n = 0;

        // The same all-members scan as in asStringList. Objects are collected while scanning, and
        // the collected list is dropped if any member failed.
        for (ConfigValue memVal : (ConfigList) cv) {
            if (!memVal.valueType().equals(ConfigValueType.OBJECT)) {
                failed = true;

                if (problems != null) {
                    problems.add(
                            makeValueTypeProblem(valueOwnerDescription, origin, memVal, n, Schema.Type.OBJECT));
                }
            } else {
                // The ConfigObject members are kept as they are, not unwrapped. Validators can
                // then still read each member's origin and nested values.
                list.add((ConfigObject) memVal);
            }

            n++;
        }

        // An empty list is not a failure. It yields a descriptor holding an empty list.
        if (failed) {
            return null;
        }

        return new ValueDescriptor<>(valueOwnerDescription, list, origin,
                SchemaMessageBundle.VALUE_DESCRIPTOR_FACTORY_CONFIG_OBJECT_LIST_DESC);
    }

    /**
     * Creates a ValueDescriptor for a {@link ConfigValue ConfigValue}.
     *
     * @param valueOwnerDescription the description of the {@link Validator Validator} that wishes to validate this
     *                              value.
     * @param cv the ConfigValue from which to obtain the ValueDescriptor.
     * @return a ValueDescriptor
     *         An IllegalArgumentException will be thrown if the preconditions are not met.
     **/
    public static ValueDescriptor<ConfigValue> asConfigValue(String valueOwnerDescription,  ConfigValue cv) {
        BasicUtils.assertNotNull("cv", cv);

        String valueDesc;
        
        // Unlike the other factories, this one accepts every value type and never returns null.
        // Only the description differs: the value text for scalars, and fixed text for null, lists
        // and objects.
        switch(cv.valueType()) {
            case BOOLEAN:
            case NUMBER:
            case STRING:
                valueDesc = cv.unwrapped().toString();
                break;
            case NULL:
                valueDesc = SchemaMessageBundle.VALUE_DESCRIPTOR_FACTORY_NULL_DESC;
                break;
            case LIST:
                // Any list gets the config-object-list description here, whatever its members are.
                valueDesc = SchemaMessageBundle.VALUE_DESCRIPTOR_FACTORY_CONFIG_OBJECT_LIST_DESC;
                break;
            case OBJECT:
                valueDesc = SchemaMessageBundle.VALUE_DESCRIPTOR_FACTORY_CONFIG_OBJECT_DESC;
                break;
            default:
                valueDesc = cv.toString();
        }
        
        return new ValueDescriptor<>(valueOwnerDescription, cv, new ValidatorOrigin(cv.origin()), valueDesc);
    }
    
    /**
     * Obtains the List of ConfigValue represented by the {@link ConfigValue ConfigValue} and
     * creates a ValueDescriptor from it.
     *
     * @param valueOwnerDescription the description of the {@link Validator Validator} that wishes to validate this
     *                              value.
     * @param cv the ConfigValue from which to obtain the List of ConfigValue.
     * @return a ValueDescriptor.<br>
     *         <br>
     *         Returns null if the value type of the (non-null) cv is not {@link ConfigValueType#LIST LIST} or is
     *         {@link ConfigValueType#NULL NULL}.
     *         <br>
     *         An IllegalArgumentException will be thrown if the preconditions are not met.
     **/
    public static ValueDescriptor<List<ConfigValue>> asConfigValueList(String valueOwnerDescription, ConfigValue cv) {
        return asConfigValueList(valueOwnerDescription, cv, null);
    }

    /**
     * Obtains the List of ConfigValue represented by the {@link ConfigValue ConfigValue} and
     * creates a ValueDescriptor from it.
     *
     * @param valueOwnerDescription the description of the {@link Validator Validator} that wishes to validate this
     *                              value.
     * @param cv       the ConfigValue from which to obtain the List of ConfigValue.
     * @param problems a list to which to add any {@link ValidationProblem ValidationProblems} encountered.<br>
     *                 Can be null.
     * @return a ValueDescriptor.<br>
     *         <br>
     *         Returns null if the value type of the (non-null) cv is not {@link ConfigValueType#LIST LIST} or is
     *         {@link ConfigValueType#NULL NULL}.
     *         <br>
     *         An IllegalArgumentException will be thrown if the preconditions are not met.<br>
     *         Any mismatches will add a problem to {@code problems} if {@code problems} is not null.
     **/
    public static ValueDescriptor<List<ConfigValue>> asConfigValueList(String valueOwnerDescription, ConfigValue cv,
            ValidationProblemList problems) {
        BasicUtils.assertNotNull("cv", cv);
        ValidatorOrigin origin = new ValidatorOrigin(cv.origin());

        if (cv.valueType().equals(ConfigValueType.NULL)) {
            return null;
        }

        if (!cv.valueType().equals(ConfigValueType.LIST)) {
            if (problems != null) {
                problems.add(makeValueTypeProblem(valueOwnerDescription, origin, cv, Schema.Type.ARRAY));
            }

            return null;
        }

        // The ConfigList is itself a List of ConfigValue and is used directly. Members are neither
        // type-checked nor unwrapped.
        return new ValueDescriptor<>(valueOwnerDescription, (ConfigList) cv, origin);
    }

    /**
     * Obtains the null value represented by the {@link ConfigValue ConfigValue} and
     * creates a ValueDescriptor from it.
     *
     * @param valueOwnerDescription the description of the {@link Validator Validator} that wishes to validate this
     *                              value.
     * @param cv the ConfigValue from which to obtain null.
     * @return a ValueDescriptor.<br>
     *         <br>
     *         Returns null if the value type of the (non-null) cv is not {@link ConfigValueType#NULL NULL}.
     *         <br>
     *         An IllegalArgumentException will be thrown if the preconditions are not met.
     **/
    public static ValueDescriptor<Object> asNull(String valueOwnerDescription, ConfigValue cv) {
        return asNull(valueOwnerDescription, cv, null);
    }

    /**
     * Obtains the null value represented by the {@link ConfigValue ConfigValue} and
     * creates a ValueDescriptor from it.
     *
     * @param valueOwnerDescription the description of the {@link Validator Validator} that wishes to validate this
     *                              value.
     * @param cv       the ConfigValue from which to obtain null.
     * @param problems a list to which to add any {@link ValidationProblem ValidationProblems} encountered.
     *                 Can be null.
     * @return a ValueDescriptor.<br>
     *         <br>
     *         Returns null if the value type of the (non-null) cv is not {@link ConfigValueType#NULL NULL}.
     *         <br>
     *         An IllegalArgumentException will be thrown if the preconditions are not met.<br>
     *         Any mismatches will add a problem to {@code problems} if {@code problems} is not null.
     **/
    public static ValueDescriptor<Object> asNull(String valueOwnerDescription, ConfigValue cv,
            ValidationProblemList problems) {
        BasicUtils.assertNotNull("cv", cv);
        ValidatorOrigin origin = new ValidatorOrigin(cv.origin());

        // The check is inverted from the other factories. NULL is the only accepted type, and
        // every other type is reported as a mismatch.
        if (!cv.valueType().equals(ConfigValueType.NULL)) {
            if (problems != null) {
                problems.add(makeValueTypeProblem(valueOwnerDescription, origin, cv, Schema.Type.NULL));
            }

            return null;
        }

        // On success the descriptor is non-null but holds a null value. A null return from this
        // method therefore always means a mismatch.
        return new ValueDescriptor<>(valueOwnerDescription, null, origin, SchemaMessageBundle.VALUE_DESCRIPTOR_FACTORY_NULL_DESC);
    }

    /**
     * Obtains a validation problem to add to the problems list.
     * 
     * @param valueOwnerDescription  the description of the {@link Validator Validator} that wishes to validate this
     *                               value.
     * @param origin                 the {@link ValidatorOrigin ValidatorOrigin} of causing the problem.
     * @param cv                     the ConfigValue to which this problem applies.
     * @param wantTypes              the array of acceptable {@link Schema.Type Schema Types} to which the ConfigValue
     *                             type must conform.
     * @return the {@link ValidationProblem ValidationProblem}.
     **/
    static ValidationProblem makeValueTypeProblem(String valueOwnerDescription, ValidatorOrigin origin, ConfigValue cv,
            Schema.Type... wantTypes) {
        // origin, cv and wantTypes are required. A missing one fails here, before any message text
        // is built.
        BasicUtils.assertNotNull("origin", origin);
        BasicUtils.assertNotNull("cv", cv);
        BasicUtils.assertNotNull("wantTypes", wantTypes);
        assert wantTypes.length > 0 : "zero-length type array";

        // A null owner description stands for the top-level value. It is reported as "root", as in
        // the other messages in this class.
        if (valueOwnerDescription == null) {
            valueOwnerDescription = "root";
        }

        String friendlyHaveType = getFriendlyType(cv.valueType());
        StringBuilder sb = new StringBuilder();

        // The assert above only runs when assertions are enabled. Without them, an empty wantTypes
        // reaches this point and the expected-type text stays empty.
        if (wantTypes.length > 0) {
            // Each type except the last is appended with a trailing ", ". The branches below
            // decide how the last type is joined.
            for (int i = 0; i < wantTypes.length - 1; i++) {
                sb.append(getFriendlyTypeWithArticle(wantTypes[i]));
                sb.append(", ");
            }

            if (wantTypes.length == 1) {
                sb.append(getFriendlyTypeWithArticle(wantTypes[0]));
            } else if (wantTypes.length == 2) {
                // For exactly two types, the ", " after the first is removed so the text reads "X
                // OR Y", with OR being the bundle's OR text.
                sb.setLength(sb.length() - 2);
                sb.append(' ');
                sb.append(SchemaMessageBundle.VALUE_DESCRIPTOR_FACTORY_OR);
                sb.append(' ');
                sb.append(getFriendlyTypeWithArticle(wantTypes[1]));
            } else {
                // For three or more types, the last ", " is kept, giving "X, Y, OR Z".
                sb.append(SchemaMessageBundle.VALUE_DESCRIPTOR_FACTORY_OR);
                sb.append(' ');
                sb.append(getFriendlyTypeWithArticle(wantTypes[wantTypes.length - 1]));
            }
        }

        String errorText;

        // For scalar types, the message includes the offending value itself. For NULL, LIST and
        // OBJECT, it names only the found type; for NULL the unwrapped value would be null anyway.
        switch (cv.valueType()) {
            case BOOLEAN:
            case NUMBER:
            case STRING:
                errorText = MessageFormat.format(SchemaMessageBundle.VALUE_DESCRIPTOR_FACTORY_WRONG_SIMPLE_TYPE,
                        valueOwnerDescription, friendlyHaveType, cv.unwrapped(), sb);
                break;

            case NULL:
            case LIST:
            case OBJECT:
                errorText = MessageFormat.format(SchemaMessageBundle.VALUE_DESCRIPTOR_FACTORY_WRONG_COMPLEX_TYPE,
                        valueOwnerDescription, friendlyHaveType, sb);
                break;

            // A value type outside the listed cases is shown by its raw enum name rather than the
            // lower-case friendly name.
            default:
                errorText = MessageFormat.format(SchemaMessageBundle.VALUE_DESCRIPTOR_FACTORY_WRONG_SIMPLE_TYPE,
                        valueOwnerDescription, cv.valueType(), cv.unwrapped(), sb);
        }

        return new ValidationProblem(ValidationProblem.SeverityLevel.Error,
                ValidationProblem.ProblemType.ValueWrongType, origin, errorText);
    }

    /**
     * Obtains a list member validation problem to add to the problems list.<br>
     *
     * @param valueOwnerDescription  the description of the {@link Validator Validator} that wishes to validate this
     *                               value.
     * @param origin                 the {@link ValidatorOrigin ValidatorOrigin} of causing the problem.
     * @param cv                     the ConfigValue of the list member to which this problem applies.
     * @param n                      the 0-based list member.
     * @param wantType               the single acceptable {@link Schema.Type Schema Type} to which the member type must
     *                               conform.
     * @return the {@link ValidationProblem ValidationProblem}.
     **/
    private static ValidationProblem makeValueTypeProblem(String valueOwnerDescription, ValidatorOrigin origin,
            ConfigValue cv, int n, Schema.Type wantType) {
        // n is the 0-based position of the member, placed into the member description text.
        String valueDescription = MessageFormat
                .format(SchemaMessageBundle.VALUE_DESCRIPTOR_FACTORY_LIST_MEMBER_DESC, n);
        // The caller passes the list's origin, not the member's origin. The problem therefore
        // points at the list, and the member is identified by the position in valueDescription.
        String defaultErrorText = MessageFormat.format(
                SchemaMessageBundle.VALUE_DESCRIPTOR_FACTORY_WRONG_LIST_MEMBER_TYPE, valueOwnerDescription,
                getFriendlyType(cv.valueType()), valueDescription, getFriendlyTypeWithArticle(wantType));

        // Every type mismatch, whether for a whole value or a list member, is reported as an Error
        // of type ValueWrongType.
        return new ValidationProblem(ValidationProblem.SeverityLevel.Error,
                ValidationProblem.ProblemType.ValueWrongType, origin, defaultErrorText);
    }

    /**
     * Obtains the friendly type string for a value type.
     *
     * @param type the value type.
     * @return the friendly type string for a value type.
     **/
    private static String getFriendlyType(ConfigValueType type) {
        // Lower-cases the enum name, so STRING becomes "string". This text describes the type that
        // was found, not the type that was wanted.
        return type.toString().toLowerCase();
    }

    /**
     * Obtains the friendly type string with article for a Schema type.
     *
     * @param type the value type.
     * @return the friendly type string with article for a Schema type.
     **/
    private static String getFriendlyTypeWithArticle(Schema.Type type) {
        // Wanted types come from Schema.Type and use bundle phrases that include an article. Any
        // type without its own case falls back to the UNKNOWN description rather than failing.
        switch (type) {
            case ARRAY:
                return SchemaMessageBundle.VALUE_DESCRIPTOR_FACTORY_LIST_DESC;

            case BOOLEAN:
                return SchemaMessageBundle.VALUE_DESCRIPTOR_FACTORY_BOOLEAN_DESC;

            case INTEGER:
                return SchemaMessageBundle.VALUE_DESCRIPTOR_FACTORY_INTEGER_DESC;

            case NULL:
                return SchemaMessageBundle.VALUE_DESCRIPTOR_FACTORY_NULL_DESC;

            case NUMBER:
                return SchemaMessageBundle.VALUE_DESCRIPTOR_FACTORY_NUMBER_DESC;

            case OBJECT:
                return SchemaMessageBundle.VALUE_DESCRIPTOR_FACTORY_OBJECT_DESC;

            case STRING:
                return SchemaMessageBundle.VALUE_DESCRIPTOR_FACTORY_STRING_DESC;

            default:
                return SchemaMessageBundle.VALUE_DESCRIPTOR_FACTORY_UNKNOWN_DESC;
        }

    }
}
