/*
 * Marks an enum whose constants have alternate names, returned in order by altNames.
 */
package com.melnodor.sb.internal;

import java.util.List;

/**
 * An enum whose constants are written in files under other names (e.g. "explicit-schema" for
 * EXPLICIT); readers accept any of them, writers use the first.
 */
public interface AltNamedEnum {
    List<String> altNames();
}
