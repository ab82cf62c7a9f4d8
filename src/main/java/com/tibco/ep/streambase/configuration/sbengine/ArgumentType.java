/*
 * Describes the type of an argument or result of a custom function. A StreamBase type is given by
 * its configuration name and may be refined: a tuple carries its schema, and a list carries its
 * element type, which is itself an ArgumentType and so can nest, for example a list of lists of
 * int.
 */
package com.tibco.ep.streambase.configuration.sbengine;

import com.lanbeto.platform.annotation.Managed;

/**
 * The type of an argument or result of a custom function: a StreamBase type, with the schema of
 * a tuple or the element type of a list.
 */
@Managed
public class ArgumentType
{
    /** StreamBase data types, by the name written in configurations. */
    public enum StreamBaseType
    {
        /**
         * Each constant holds the lower-case name used in configurations, for example INT holds
         * "int".
         */
        BLOB("blob"), BOOL("bool"), CAPTURE("capture"), DOUBLE("double"), FUNCTION("function"), INT("int"),
        LIST("list"), LONG("long"), STRING("string"), TIMESTAMP("timestamp"), TUPLE("tuple");

        private final String value;

        StreamBaseType(String value)
        {
            this.value = value;
        }

        public String getValue()
        {
            return value;
        }
    }

    /** The type. */
    StreamBaseType type;

    /** For a tuple: its schema. */
    TupleSchema schema;

    /** For a list: the type of its elements. */
    ArgumentType elementType;
}
