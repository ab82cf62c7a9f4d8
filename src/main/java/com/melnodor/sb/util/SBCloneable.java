package com.melnodor.sb.util;

import java.io.Serializable;

/**
 * Marks objects that {@link Util#clone(Object)} copies deeply (through serialization, so every
 * part of the object must be serializable).
 */
public interface SBCloneable extends Serializable {
}
