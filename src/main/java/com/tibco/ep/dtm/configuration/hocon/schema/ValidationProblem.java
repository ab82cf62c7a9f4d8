/*
 * Holds one problem found while loading a schema or validating a value: its severity, its kind,
 * its origin and an already formatted message. All four are fixed at construction. isError picks
 * out the Error severity, which the enum's own rule makes the only one that fails validation.
 * toString renders the problem on one line.
 */
package com.tibco.ep.dtm.configuration.hocon.schema;

/**
 * One problem found while loading a schema or validating a value against it.
 */
public class ValidationProblem
{
    /** How bad a problem is; only errors make a validation fail. */
    public enum SeverityLevel
    {
        Error, Warning, Info
    }

    /** What kind of problem it is. */
    public enum ProblemType
    {
        AdditionalItemsInvalid,
        AdditionalPropertiesInvalid,
        AnyOfOperatorInvalid,
        ArrayItemsInvalid,
        ArrayTooLong,
        ArrayTooShort,
        ArrayItemsNotUnique,
        ContainsInvalid,
        DeprecatedProperty,
        EnumInvalid,
        NotOperatorInvalid,
        NumberTooLarge,
        NumberTooSmall,
        NumberNotMultiple,
        ObjectTooFewProperties,
        ObjectTooManyProperties,
        OneOfOperatorInvalid,
        PropertyNameInvalid,
        RequiredPropertyMissing,
        SchemaInvalid,
        SchemaNotFound,
        SchemaReferenceCycle,
        SchemaReferenceInvalid,
        StringEmpty,
        StringPatternInvalid,
        StringTooLong,
        StringTooShort,
        UnitSuffixInvalid,
        ValueWrongType
    }

    private final SeverityLevel severity;
    private final ProblemType problemType;
    private final ValidatorOrigin origin;
    private final String message;

    /**
     * No argument is checked here. toString copes with a null origin, but a null severity makes it
     * throw at severity.name().
     */
    public ValidationProblem(SeverityLevel severity, ProblemType problemType, ValidatorOrigin origin, String message)
    {
        this.severity = severity;
        this.problemType = problemType;
        this.origin = origin;
        this.message = message;
    }

    public SeverityLevel getSeverityLevel()
    {
        return severity;
    }

    public ProblemType getProblemType()
    {
        return problemType;
    }

    public ValidatorOrigin getOrigin()
    {
        return origin;
    }

    public String getMessage()
    {
        return message;
    }

    public boolean isError()
    {
        // Warning and Info both give false.
        return severity == SeverityLevel.Error;
    }

    /** @return "ERROR: origin: line: message" */
    @Override
    public String toString()
    {
        // Upper-casing the enum name gives ERROR, WARNING or INFO.
        StringBuilder sb = new StringBuilder(severity.name().toUpperCase());
        sb.append(": ");
        // The origin is left out when it is null or prints as empty. For example, a Warning with a
        // null origin and message m gives "WARNING: m".
        if (origin != null && !origin.toString().isEmpty())
        {
            sb.append(origin).append(": ");
        }
        return sb.append(message).toString();
    }
}
