// Stand-in for the node runtime: the in-process, single-node replacement of the native platform API.
package com.lanbeto.platform;

import java.nio.charset.StandardCharsets;
import java.util.Map;

/** Creates key queries over a managed type. */
public class KeyManager<T> {

    public KeyManager() {
    }

    /** @throws KeyUnknownKeyNameError when the class declares no such key */
    public KeyQuery<T> createKeyQuery(Class<T> c, String keyName) {
        StandIn.KeyInfo key = StandIn.keysOf(c).get(keyName);
        if (key == null) {
            throw new KeyUnknownKeyNameError("key " + keyName + " is not defined by " + c.getName());
        }
        return new KeyQuery<>(c, null, key);
    }

    /**
     * Query over a type named at run time: a {@link com.lanbeto.platform.typedescriptor.TypeDescriptor}
     * type, or a managed Java class of that name.
     * @throws KeyUnknownKeyNameError when the type declares no such key
     * @throws DataError when there is no such type
     */
    @SuppressWarnings("unchecked")
    public KeyQuery<T> createKeyQuery(String typeName, String keyName) {
        com.lanbeto.platform.typedescriptor.TypeDescriptor td =
            com.lanbeto.platform.typedescriptor.TypeDescriptor.getType(typeName);
        if (td != null) {
            StandIn.KeyInfo key = td.keys().get(keyName);
            if (key == null) {
                throw new KeyUnknownKeyNameError("key " + keyName + " is not defined by " + typeName);
            }
            return new KeyQuery<>(null, typeName, key);
        }
        try {
            return createKeyQuery((Class<T>) Class.forName(typeName, true, Thread.currentThread().getContextClassLoader()), keyName);
        } catch (ClassNotFoundException e) {
            throw new DataError("unknown type " + typeName, e);
        }
    }

    /** @return the values of the named key of an object, as bytes (used to hash the key) */
    public static byte[] getKeyData(Object obj, String keyName) {
        Map<String, StandIn.KeyInfo> keys = StandIn.keysOfObject(obj);
        StandIn.KeyInfo key = keys.get(keyName);
        if (key == null) {
            throw new KeyUnknownKeyNameError("key " + keyName + " is not defined by " + obj.getClass().getName());
        }
        StringBuilder sb = new StringBuilder();
        for (String f : key.fields) {
            Object v = StandIn.valueOf(obj, f);
            sb.append(v instanceof byte[] ? java.util.Arrays.toString((byte[]) v) : String.valueOf(v)).append('\u0000');
        }
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** Re-indexes an object after its mutable key fields changed; the stand-in reads keys live. */
    public static void updateIndexes(Object obj) {
        StandIn.touch(obj);
    }
}
