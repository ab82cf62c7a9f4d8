/*
 * Holds where a value or schema came from as a description with the line number split off, so
 * messages can use the line on its own. toString joins the two again.
 */
package com.tibco.ep.dtm.configuration.hocon.schema;

import com.typesafe.config.ConfigOrigin;

/**
 * Where a validated value (or a schema) came from: a description of the source and a line
 * number (-1 when unknown).
 */
public class ValidatorOrigin
{
    private final String description;
    private final int lineNumber;

    public ValidatorOrigin(ConfigOrigin origin)
    {
        // A null origin becomes an empty description and line -1, which toString renders as the
        // description alone.
        this(origin == null ? "" : stripLine(origin.description()), origin == null ? -1 : origin.lineNumber());
    }

    public ValidatorOrigin(String description, int lineNumber)
    {
        this.description = description == null ? "" : description;
        this.lineNumber = lineNumber;
    }

    /** Typesafe descriptions end in ": N" when they carry a line; the line is kept apart here. */
    private static String stripLine(String description)
    {
        // Example: "app.conf: 12" is cut at the last colon to "app.conf", and the line comes from
        // lineNumber(), not from the text. The idx > 0 test leaves a description whose only colon
        // is its first character untouched. Text after the colon that is not all digits is kept.
        int idx = description.lastIndexOf(':');
        if (idx > 0 && description.substring(idx + 1).trim().matches("\\d+"))
        {
            return description.substring(0, idx);
        }
        return description;
    }

    public String getDescription()
    {
        return description;
    }

    public int getLineNumber()
    {
        return lineNumber;
    }

    @Override
    public String toString()
    {
        return lineNumber < 0 ? description : description + ": " + lineNumber;
    }
}
