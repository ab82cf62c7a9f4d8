/*
 * String attribute whose module parameter status is derived from its value rather than from a
 * separate field. setModuleParam stores the parameter name as the ordinary value, and
 * isModuleParam and getModuleParam test that value with Util.isModuleParameter. setFromString
 * trims input and normalizes it when the descriptor is flagged as an identifier, then stores it
 * through set.
 */
package com.melnodor.sb.ir.metadata;

import com.melnodor.sb.ir.IrObj;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Util;

public class AttrString extends Attr<String> {

    public AttrString(Desc<String> desc, LocatedItem location) {
        super(desc, location);
    }
    
    @Override public <T extends Exception> void visit(IrVisitor<T> visitor) throws T {
		visitor.acceptAttrString(this);
	}

    @Override
    public boolean isEmpty() { return Util.isEmpty(getLocated()); }

    @Override
    public void set(String value) {
        // The new value takes the location of the current value, or the attribute's own location
        // when nothing is set.
        super.set(LocatedString.wrap(value, getLocation()));
    }

    /**
     * Goes to {@link #clear()} if passed a null or zero-length String, otherwise
     * sets the value with {@link #set(String)}.
     * 
     * Callers that explicitly require a zero-length String should still use {@link #set(String)}.
     */
    public void setWithEmptyCheck(String value) {
    	if (Util.isEmpty(value)) {
    		clear();
    	} else {
    		set(value);
    	}
    }
    
    @Override
	public LocatedString getLocated() { return (LocatedString)super.getLocated(); }

	@Override
	public void setFromString(LocatedString strValue) {
		if (strValue != null) {
			// E.g. "  foo " becomes "foo" and keeps the location of the input; normalization
			// applies only under the IDENTIFIER flag.
			strValue = LocatedString.wrap(strValue.getString().trim(), strValue);
			if (getDesc().isIdentifier()) {
				strValue = Util.normalizeIdentifier(strValue);
			}
		}
		set(strValue);
	}
	
	@Override public int compareTo(IrObj rhs) {
		// Throws ClassCastException when rhs is not an AttrString.
		return compareTo((AttrString)rhs);
	}
	
	public int compareTo(AttrString rhs) {
		return Util.compare(get(), rhs.get());
	}

	@Override public boolean isModuleParam() {
		return !isEmpty() && Util.isModuleParameter(get());
	}
	
	@Override public String getModuleParam() {
		return isModuleParam() ? get() : null;
	}
	
	@Override public void setModuleParam(String moduleParam) {
		set(moduleParam);
	}
}
