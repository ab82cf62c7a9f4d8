/*
 * A subclass of XmlInterpretationException, so a handler that catches XmlInterpretationException
 * also catches parse failures. Every constructor passes its message, cause or LocatedItem
 * unchanged to the matching superclass constructor.
 */
package com.melnodor.sb;

import com.melnodor.sb.util.LocatedItem;

/**
 * An XML document could not be parsed, or (thrown by the XML helpers) lacks a required element or
 * attribute; a kind of {@link XmlInterpretationException}.
 */
public class XmlParsingException extends XmlInterpretationException {
    private static final long serialVersionUID = 1L;

    public XmlParsingException() {
        super();
    }

    public XmlParsingException(String message) {
        super(message);
    }

    public XmlParsingException(String message, Throwable cause) {
        super(message, cause);
    }

    public XmlParsingException(Throwable cause) {
        super(cause);
    }

    public XmlParsingException(LocatedItem loc, String message) {
        super(loc, message);
    }

    public XmlParsingException(LocatedItem loc, String message, Throwable cause) {
        super(loc, message, cause);
    }

    public XmlParsingException(LocatedItem loc, Throwable cause) {
        super(loc, cause);
    }
}
