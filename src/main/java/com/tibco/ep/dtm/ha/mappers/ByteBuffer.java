/*
 * Serialises values into a growable byte array that is then hashed. Callers create a buffer, write
 * with getFieldData, getKeyData or getObjectData, then hash array() up to position(). Every value
 * goes through put, which gives each type a fixed encoding. Integral values, chars, dates and
 * floating values take eight big-endian bytes; booleans and null take one byte; strings and enum
 * names are written as raw UTF-8 with no length prefix.
 */
package com.tibco.ep.dtm.ha.mappers;

import com.lanbeto.platform.TypeDescriptor;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;

/**
 * A growable byte buffer that serialises field values, keys or whole objects so they can be
 * hashed onto partitions. Values are written big-endian; strings as UTF-8. Only the first
 * {@link #position()} bytes of {@link #array()} are meaningful.
 */
final class ByteBuffer
{
    /**
     * Starts at 64 bytes and only grows, through ensure; nothing here shrinks it or resets the
     * position.
     */
    private byte[] m_data = new byte[64];
    private int m_position = 0;

    ByteBuffer()
    {
    }

    byte[] array()
    {
        return m_data;
    }

    int position()
    {
        return m_position;
    }

    /**
     * @param c a field type
     * @return true if values of that type can be serialised for hashing
     */
    static boolean supportedType(Class<?> c)
    {
        // Boxed values of any Number subclass count as supported, but types such as BigDecimal
        // reach put's final string branch. Fields of any type not listed are skipped by
        // writeFields.
        return c.isPrimitive() || c == String.class || c == byte[].class || Number.class.isAssignableFrom(c)
            || c == Boolean.class || c == Character.class || c == Date.class || c.isEnum();
    }

    /**
     * Writes the value of one slot of a managed object.
     *
     * @param obj the object
     * @param fieldIndex slot index in the object's type descriptor
     * @param fieldClass class name of the slot
     */
    void getFieldData(Object obj, int fieldIndex, String fieldClass)
    {
        // The slot value is read by index through the object's TypeDescriptor and encoded by put
        // like any other value.
        put(TypeDescriptor.forObject(obj).getSlotValue(obj, fieldIndex));
    }

    /**
     * Writes key data: raw bytes as they are, an array of key values value by value, and anything
     * else as {@link #getObjectData(Object)}.
     */
    void getKeyData(Object data)
    {
        // A byte[] key is copied unchanged. For an Object[], each element is written with put in
        // array order, so reordering the elements changes the bytes and the hash.
        if (data instanceof byte[])
        {
            putBytes((byte[]) data);
        }
        else if (data instanceof Object[])
        {
            for (Object o : (Object[]) data)
            {
                put(o);
            }
        }
        else
        {
            getObjectData(data);
        }
    }

    /**
     * Writes an object: a supported value directly, otherwise every instance field of supported
     * type, superclass fields first.
     */
    void getObjectData(Object data)
    {
        // Null and supported values are written directly, so a String argument is written as its
        // UTF-8 bytes rather than as its fields.
        if (data == null || supportedType(data.getClass()))
        {
            put(data);
            return;
        }
        writeFields(data, data.getClass());
    }

    private void writeFields(Object data, Class<?> c)
    {
        // Recursion stops at Object or null. The superclass call comes first, so fields are
        // written from the top of the hierarchy down.
        if (c == null || c == Object.class)
        {
            return;
        }
        writeFields(data, c.getSuperclass());
        for (Field f : c.getDeclaredFields())
        {
            // Static fields and fields of unsupported types add no bytes.
            if (Modifier.isStatic(f.getModifiers()) || !supportedType(f.getType()))
            {
                continue;
            }
            try
            {
                f.setAccessible(true);
                put(f.get(data));
            }
            catch (IllegalAccessException | RuntimeException e)
            {
                // an unreadable field does not take part in the hash
            }
        }
    }

    private void put(Object v)
    {
        if (v == null)
        {
            // Null writes one zero byte, the same bytes as Boolean false.
            putByte(0);
        }
        else if (v instanceof byte[])
        {
            putBytes((byte[]) v);
        }
        else if (v instanceof String)
        {
            putBytes(((String) v).getBytes(StandardCharsets.UTF_8));
        }
        else if (v instanceof Long || v instanceof Integer || v instanceof Short || v instanceof Byte)
        {
            // All integral boxes widen to long, so Integer 1 and Long 1 both write 00 00 00 00 00
            // 00 00 01 and hash alike.
            putLong(((Number) v).longValue());
        }
        else if (v instanceof Double || v instanceof Float)
        {
            // Float widens to double first, so 1.5f and 1.5d give the same eight bytes.
            putLong(Double.doubleToLongBits(((Number) v).doubleValue()));
        }
        else if (v instanceof Boolean)
        {
            putByte(((Boolean) v) ? 1 : 0);
        }
        else if (v instanceof Character)
        {
            // The char unboxes and widens to long: 'A' writes seven zero bytes and then 0x41.
            putLong((Character) v);
        }
        else if (v instanceof Date)
        {
            putLong(((Date) v).getTime());
        }
        else if (v instanceof Enum)
        {
            putBytes(((Enum<?>) v).name().getBytes(StandardCharsets.UTF_8));
        }
        else
        {
            // Any other type, including Number subclasses not matched above, is written as the
            // UTF-8 of its string form.
            putBytes(String.valueOf(v).getBytes(StandardCharsets.UTF_8));
        }
    }

    private void ensure(int n)
    {
        if (m_position + n > m_data.length)
        {
            // Grows to double the size, or to exactly what is needed if that is larger. At
            // position 60 of 64, writing 100 bytes grows the array to 160.
            m_data = Arrays.copyOf(m_data, Math.max(m_data.length * 2, m_position + n));
        }
    }

    private void putByte(int b)
    {
        ensure(1);
        m_data[m_position++] = (byte) b;
    }

    private void putLong(long v)
    {
        ensure(8);
        // Most significant byte first: 0x0102 writes 00 00 00 00 00 00 01 02.
        for (int i = 7; i >= 0; i--)
        {
            m_data[m_position++] = (byte) (v >>> (8 * i));
        }
    }

    private void putBytes(byte[] b)
    {
        ensure(b.length);
        System.arraycopy(b, 0, m_data, m_position, b.length);
        m_position += b.length;
    }
}
