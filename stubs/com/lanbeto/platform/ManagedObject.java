// Stand-in for the node runtime: the in-process, single-node replacement of the native platform API.
package com.lanbeto.platform;

import com.lanbeto.platform.highavailability.PartitionManager;
import com.lanbeto.platform.typedescriptor.TypeDescriptor;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * Static operations on managed objects (extents, delete, references), and the base of the
 * untyped shared-memory objects made from a {@link TypeDescriptor}.
 */
public class ManagedObject {

    /** Registers the new object; managed classes get this class as superclass when loaded by the node. */
    protected ManagedObject() {
        StandIn.register(this);
    }

    public static <T> Iterable<T> extent(Class<T> c) {
        return StandIn.instances(c);
    }

    public static <T> Iterable<T> extent(Class<T> c, LockMode lockMode) {
        return StandIn.instances(c);
    }

    public static <T> Iterable<T> extent(Class<T> c, QueryScope scope, LockMode lockMode) {
        if (scope != null && !scope.includesLocalNode()) {
            return java.util.Collections.emptyList();
        }
        return StandIn.instances(c);
    }

    public static int cardinality(Class<?> c) {
        return StandIn.instances(c).size();
    }

    /** Deletes a managed object: its delete trigger runs, then it leaves every extent and query. */
    public static void delete(Object o) {
        if (o == null || StandIn.isDeleted(o)) {
            return;
        }
        if (o instanceof DeleteTrigger) {
            ((DeleteTrigger) o).uponDelete();
        }
        StandIn.remove(o);
    }

    /** @return true when the object was deleted */
    public static boolean isEmpty(Object o) {
        return StandIn.isDeleted(o);
    }

    public static boolean isManaged(Object o) {
        return o != null && StandIn.isManagedClass(o.getClass());
    }

    public static boolean isManagedClass(Class<?> c) {
        return c != null && StandIn.isManagedClass(c);
    }

    /** @return true when a partition mapper is installed for the class */
    public static boolean isPartitioned(Class<?> c) {
        return PartitionManager.getMapper(c.getName()) != null;
    }

    public static String objectToReference(Object o) {
        return "#" + StandIn.idOf(o);
    }

    public static Object referenceToObject(String reference) {
        if (reference == null || !reference.startsWith("#")) {
            return null;
        }
        return StandIn.byId(Long.parseLong(reference.substring(1)));
    }

    /** {@link #referenceToObject(String)}, checked against the class the caller expects. */
    public static <T> T referenceToObject(Class<T> c, String reference) {
        return c.cast(referenceToObject(reference));
    }

    public static byte[] getObjectReference(Object o) {
        return ByteBuffer.allocate(Long.BYTES).putLong(StandIn.idOf(o)).array();
    }

    static Object fromObjectReference(byte[] reference) {
        return StandIn.byId(ByteBuffer.wrap(reference).getLong());
    }

    /** An object of a type made at run time from a {@link TypeDescriptor}: one value and one null flag per slot. */
    static final class Dynamic extends ManagedObject {
        final TypeDescriptor m_type;
        final Object[] m_values;
        final Object[] m_nulls;

        Dynamic(TypeDescriptor type) {
            m_type = type;
            int n = type.getFieldList().length;
            m_values = new Object[n];
            m_nulls = new Object[n];
        }

        Object get(String fieldName) {
            int slot = m_type.slotOf(fieldName);
            if (slot < 0) {
                throw new KeyUnknownKeyNameError("no field " + fieldName + " in " + m_type.getName());
            }
            return m_values[slot];
        }

        @Override
        public String toString() {
            return m_type.getName() + java.util.Arrays.toString(m_values);
        }
    }

    static List<ManagedObject> dynamicExtent(String typeName) {
        return StandIn.instances(typeName);
    }
}
