package com.melnodor.sb.util;

import java.io.Serializable;

/** A plain object to lock on that can be serialized with the object holding it. */
public class SerializableObject implements Serializable {

    private static final long serialVersionUID = 1L;
}
