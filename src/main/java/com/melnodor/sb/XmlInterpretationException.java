/*
 * A StreamBaseException for XML that was parsed but whose content makes no sense. Its constructors
 * pass their arguments straight to the superclass. The forms taking a LocatedItem hand it over
 * with the message or cause.
 */
package com.melnodor.sb;

import com.melnodor.sb.util.LocatedItem;

/**
 * An XML document parsed but its content does not make sense (a missing or bad element or attribute).
 */
public class XmlInterpretationException extends StreamBaseException {
    private static final long serialVersionUID = 1L;

    public XmlInterpretationException() {
        super();
    }

    public XmlInterpretationException(String message) {
        super(message);
    }

    public XmlInterpretationException(String message, Throwable cause) {
        super(message, cause);
    }

    public XmlInterpretationException(Throwable cause) {
        super(cause);
    }

    public XmlInterpretationException(LocatedItem loc, String message) {
        super(loc, message);
    }

    public XmlInterpretationException(LocatedItem loc, String message, Throwable cause) {
        super(loc, message, cause);
    }

    public XmlInterpretationException(LocatedItem loc, Throwable cause) {
        super(loc, cause);
    }
}
