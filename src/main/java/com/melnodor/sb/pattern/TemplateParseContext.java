package com.melnodor.sb.pattern;

import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Location;

/**
 * What parsing a pattern template needs from where the template is written: the streams its
 * names refer to, and where the template text sits (for locating errors inside it).
 */
public interface TemplateParseContext {

    /**
     * The stream a template names.
     *
     * @throws TypecheckException when there is no such stream (or it cannot be used yet)
     */
    InputStreamRef getStream(String name) throws TypecheckException;

    /** The location of the template text, which locations inside the template are relative to; null for none. */
    Location getOuterLocation();
}
