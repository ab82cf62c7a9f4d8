package com.tibco.ep.streambase.configuration.sbengine;

/**
 * A Java method made callable from expressions: simple or aggregate, under an alias.
 */
public class CustomFunction extends com.tibco.ep.dtm.configuration.hocon.parser.Configuration
{
    /** "simple" (the default) or "aggregate". */
    String type;

    /** The name expressions use, by default the method name. */
    String alias;

    /** The Java method (simple) . */
    String methodName;

    /** The class holding the method (or the aggregate class). */
    String className;

    /** The argument types. */
    ArgumentType[] argumentTypes;

    /** Derive the argument types from the method. */
    Boolean autoArguments;

    /** The last argument is a variable argument list. */
    Boolean isVarargs;

    /** The result type. */
    ArgumentType returnType;
}
