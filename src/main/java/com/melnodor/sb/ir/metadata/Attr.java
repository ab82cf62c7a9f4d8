package com.melnodor.sb.ir.metadata;

import antlr.collections.AST;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.ir.BaseIr;
import com.melnodor.sb.ir.IrObj;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocUtil;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Util;

import java.util.Collections;
import java.util.List;

/**
 * Typed attribute described by a Desc. A null value means not explicitly set, and reads then fall
 * back to the descriptor default. A module parameter name replaces the value.
 */
public abstract class Attr<T> extends BaseIr implements GuidSegmentProvider {
    private Desc<T> desc;
    private Loc<T> value;
    private String moduleParam;

    protected Attr(final Desc<T> desc, LocatedItem location) {
        // Starts unset, so reads fall back to the descriptor default.
        this(desc, (Loc<T>) null, location);
    }

    protected Attr(Desc<T> desc, final Loc<T> initialValue, LocatedItem location) {
        super(location);

        setDesc(desc);
        set(initialValue);
    }
    
    @SuppressWarnings("unchecked")
    @Override
	public Attr<T> clone(LocatedItem location) throws CloneNotSupportedException {
    	try {
	    	// Built reflectively from the class with the descriptor and location, so subclasses
	    	// need a matching constructor. Creation failures become CloneNotSupportedException.
	    	final Attr<T> ret = Util.newInstanceForClass((Class<? extends Attr<T>>) getClass(), getDesc(), location);
	    	ret.setImpl(this, location, DeepOrShallowCopy.DEEP);
	    	return ret;
    	} catch(StreamBaseException e) {
    		throw new CloneNotSupportedException(e.getMessage());
    	}
    }

	@SuppressWarnings("unchecked")
	@Override protected void setImpl(IrObj other, LocatedItem location, DeepOrShallowCopy deepOrShallow) throws CloneNotSupportedException {
		set((Attr<T>) other);
	}
	
	@Override protected void postSet(IrObj other) {
		firePostSet(other);
	}

    public abstract void setFromString(LocatedString strValue);

    /**
     * Return a string that can be saved to an XML file such that loading
     * it back into this attribute will cause it to have the same value
     * as the receiver (e.g. if the attr is currently set to a
     * module parameter this returns the module parameter).
     *
     * Subclasses should override {@link #getValueAsSerializedString()} (if needed)
     * not this final version in order to change how a value is denoted.
     */
    public final String getSerializedString() {
        // A module parameter takes precedence over any value.
        return isModuleParam() ? getModuleParam() : getValueAsSerializedString();
    }

    protected String getValueAsSerializedString() {
        // Trimmed, or null when there is no value.
        return get() != null ? get().toString().trim() : null;
    }

    @Override public String getGuidSegment() {
        return getParamName();
    }

    @Override public Location getLocation() {
    	return value == null ? super.getLocation() : value.getLocation();
    }

	@Override
	public final List<? extends IrObj> getChildren() {
		return Collections.emptyList();
	}

	public boolean isEmpty() {
        return getLocated() == null;
    }

    @Override
    public String getParamName() {
        return getDesc().getName();
    }
    
    public String[] getAltNames() {
    	return getDesc().getAltNames();
    }

    public Loc<T> getLocated() {
        // When nothing was set, returns the default wrapped with this object as its location.
        return valueExplicitlySet() ? value : Loc.wrap(getDefaultValue(), this);
    }

    public T get() {
        return Loc.unwrap(getLocated());
    }

    /**
     * @return true if a value has been explicitly set.
     */
    public boolean valueExplicitlySet() {
        return value != null;
    }

    public T getDefaultValue() {
        return getDesc().getDefaultValue();
    }

    public void set(Attr<T> other) {
        set(other.get());
        if (other.isModuleParam())
            setModuleParam(other.getModuleParam());
    }

    public final void set(Loc<T> value) {
        final LocatedItem old = this.value;
        this.value = value;
        // A module parameter is always dropped, but a change event fires only when the located
        // value differs.
        this.moduleParam = null;
        if (!Util.equals(old, value))
            fireChanged(value, old);
    }

    /**
     * Sets to the given tree.
     * @param ast A Located token.
     */
    public void set(AST ast) {
        setFromString(LocUtil.wrap(ast));
    }

    public void set(T value) {
        set(Loc.wrap(value, this));
    }

    /**
     * Clears the attribute, same as setting its value to null.
     */
    public void clear() {
        set((Loc<T>) null);
    }

    public boolean isRequired() {
        return getDesc().isRequired();
    }

    public String toVerboseString() {
        StringBuilder buf = new StringBuilder();
        buf.append(getParamName());
        buf.append("=");
        buf.append(getLocated());
        
        if (isRequired()) {
        	buf.append(" REQ");
        }
        if (getDefaultValue() != null) {
            buf.append(" DEFAULT=").append(getDefaultValue());
        }
        return buf.toString();
    }

    @Override
    public String toString() {
        return isEmpty() ? "<empty>" : get().toString();
    }

    public Desc<T> getDesc() {
        return desc;
    }

    public void setDesc(Desc<T> desc) {
    	this.desc = desc;
    }

    /**
     * Sets this parameter to a module parameter with the given name.
     */
    public void setModuleParam(String moduleParam) {
        // Clears the value without firing a change event.
        this.value = null;
        this.moduleParam = moduleParam;
    }

    public String getModuleParam() {
        return moduleParam;
    }

    public boolean isModuleParam() {
        return moduleParam != null;
    }

    @Override
	public final boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		final Attr<?> attrParam = (Attr<?>) o;

		// The class, parameter name and module parameter must match before values are compared.
		if (!Util.equals(getParamName(),  attrParam.getParamName()))  return false;
		if (!Util.equals(getModuleParam(), attrParam.getModuleParam())) return false;

		// Two empty attributes are equal whatever their values.
		if (isEmpty() && attrParam.isEmpty()) return true;
		return Util.equals(get(), attrParam.get());
	}
}
