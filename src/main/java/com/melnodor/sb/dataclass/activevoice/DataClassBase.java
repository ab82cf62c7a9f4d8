/*
 * Shared base of generated data classes. It holds a transient scratch object and a lazily made
 * UtilClasses per instance, and gives no-op change and release hooks. It defines equality as
 * exact-class comparison through compareTo and hashing through hashCodeImpl, both supplied by the
 * generated subclass.
 */
package com.melnodor.sb.dataclass.activevoice;

/**
 * Base class of the generated data classes, which hold the field values of a tuple (or of
 * operator state) as plain Java fields. The generated subclass provides the field access, hashing,
 * comparison and copy methods; this class keeps the transient per-instance object and supplies
 * cloning and the change/clear hooks that most data classes do not need.
 */
public abstract class DataClassBase implements IDataClassBase {
    private static final long serialVersionUID = 1L;

    /**
     * Per-instance scratch slot, never serialized and never carried into clones.
     */
    private transient Object tempObj;

    private transient UtilClasses utilClasses;

    @Override
    public UtilClasses getUtilClasses() {
        // one per instance class is enough; generated classes may override with a static one
        if (utilClasses == null) {
            utilClasses = new UtilClasses();
        }
        return utilClasses;
    }

    /** A field-by-field copy; the transient per-instance object is not copied. */
    @Override
    public DataClassBase clone() throws CloneNotSupportedException {
        // super.clone copies the fields shallowly, including the utilClasses reference.
        DataClassBase copy = (DataClassBase) super.clone();
        copy.tempObj = null;
        return copy;
    }

    /** Called after a field changed; managed (transactional) data classes record the change. */
    @Override
    public void changed() {
    }

    /** Releases the data class; only managed data classes hold anything to release. */
    @Override
    public void delete() {
    }

    @Override
    public Object getTempObj() {
        return tempObj;
    }

    @Override
    public void clearTempObject() {
        tempObj = null;
    }

    @Override
    public void setTempObject(Object obj) {
        tempObj = obj;
    }

    @Override
    public int hashCode() {
        // Consistent with equals only if the generated hashCodeImpl and compareTo agree on which
        // values are equal.
        return hashCodeImpl();
    }

    /** Equal when of the same class and comparing as equal. */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        // Exact class match, so instances of two different generated data classes are never equal,
        // even with the same values.
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }
        return compareTo(obj) == 0;
    }
}
