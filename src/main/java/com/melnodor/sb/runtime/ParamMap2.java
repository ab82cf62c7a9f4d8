/*
 * Final subclass of ParamMap adding no state or behavior; construction and the length checks are
 * those of ParamMap.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.util.LocatedString;

/**
 * The {@link ParamMap} that a {@link ParamMultiMap2} gives for one of its tags.
 */
public final class ParamMap2 extends ParamMap {
    public ParamMap2(String name, LocatedString[] keys, LocatedString[] values, LocatedString[] auxes) {
        super(name, keys, values, auxes);
    }
}
