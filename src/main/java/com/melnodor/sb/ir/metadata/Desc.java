/*
 * Describes one attribute: its name, optional default, alternative names, a set of bit flags and
 * the source of the message for a missing required value. Builder methods set a flag or field and
 * return this so they can be chained, e.g. new Desc<String>("x").required().xmlAttr() leaves
 * metadata at 1 | 2 = 3. Flags are only ever added, and the testing methods read them back from
 * the same int.
 */
package com.melnodor.sb.ir.metadata;

import com.melnodor.sb.ir.IrObj;
import com.melnodor.sb.operators.Messages;
import com.melnodor.sb.util.Util;

import java.util.Deque;

/**
 * Descriptor class used in {@link Attr}.
 *
 */
public class Desc<T> {
    /**
     * Shared fallback message, built from the Attr.Required.Error resource with the attribute name
     * as argument.
     */
    private static final RequiredAttr DEFAULT_REQUIRED_METHOD = new RequiredAttr() {
        @Override
        public String getRequiredMessage(String name, Deque<IrObj> visitStack) {
            return Messages.getString("Attr.Required.Error", name); //$NON-NLS-1$
        }
    };

    /**
     * Each flag is a distinct bit, so any combination fits in one int.
     */
    public static final int REQUIRED = 1;
    public static final int XML_ATTRIBUTE = 1 << 1;
    public static final int DO_NOT_SERIALIZE_DEFAULT = 1 << 2;
    public static final int XML_CDATA = 1 << 3;
    public static final int IDENTIFIER = 1 << 4;
    public static final int PROPERTY = 1 << 5;
    public static final int EXPRESSION = 1 << 6;

    private final String name;
    private T defaultValue = null;
    private int metadata = 0;
    /**
     * Starts as an empty array rather than null, so callers of getAltNames can iterate without a
     * check.
     */
    private String[] altNames = new String[0];
    /**
     * Stays null until a required method runs; getRequireAttr then substitutes the default.
     */
    private RequiredAttr requiredAttr;

    public Desc(String name) {
        this.name = name;
    }

    public Desc(String name, T defaultVal) {
        this.name = name;
        this.defaultValue = defaultVal;
    }

    public Desc<T> required() {
        return required(DEFAULT_REQUIRED_METHOD);
    }

    /**
     * The given resource key replaces the default key; the attribute name is still passed as its
     * argument.
     */
    public Desc<T> required(final String resourceString) {
    	return required(new RequiredAttr() {
			
			@Override
			public String getRequiredMessage(String name, Deque<IrObj> visitStack) {
				return Messages.getString(resourceString, name);
			}
		});
    }
    
    public Desc<T> required(RequiredAttr req) {
    	// Sets both the message source and the REQUIRED flag; a later call replaces the message,
    	// and the flag stays set.
    	this.requiredAttr = req;
        return metadata(REQUIRED);
    }

    public Desc<T> xmlAttr() {
        return metadata(XML_ATTRIBUTE);
    }

    public Desc<T> noSerializeDefault() {
        return metadata(DO_NOT_SERIALIZE_DEFAULT);
    }

    public Desc<T> xmlCData() {
        return metadata(XML_CDATA);
    }

    public Desc<T> identifier() {
        return metadata(IDENTIFIER);
    }

    public Desc<T> property() {
        return metadata(PROPERTY);
    }

    public Desc<T> altNames(String ... altNames) {
    	// Replaces any earlier names and keeps the array as passed.
    	this.altNames = altNames;
    	return this;
    }

    public Desc<T> expr() {
        return metadata(EXPRESSION);
    }

    private Desc<T> metadata(int flag) {
        // OR only adds bits and nothing clears them; e.g. metadata 1 followed by identifier()
        // gives 1 | 16 = 17.
        metadata |= flag;
        return this;
    }

    public String getName() { return name; }

    public String[] getAltNames() {
    	return altNames;
    }
    
    public T getDefaultValue() {
    	return defaultValue;
    }
    
    public boolean isRequired() { return testMask(REQUIRED); }
    public boolean isXmlElementAttribute() { return testMask(XML_ATTRIBUTE); }
    /**
     * Inverted sense: serializing the default is the norm and the flag opts out.
     */
    public boolean serializeDefault() { return !testMask(DO_NOT_SERIALIZE_DEFAULT); }
    public boolean isXmlCData() { return testMask(XML_CDATA); }
    public boolean isExpr() { return testMask(EXPRESSION); }
    public boolean isIdentifier() { return testMask(IDENTIFIER); }

	public boolean isProperty() { return testMask(PROPERTY); }
    
    private boolean testMask(int mask) {
    	// True when any bit of mask is set in metadata.
    	return (metadata & mask) != 0;
    }
    
    /**
     * @return the RequiredAttr instance set by calling {@link #required(RequiredAttr)},
     * or {@link #DEFAULT_REQUIRED_METHOD} if one hasn't been provided.
     */
    public RequiredAttr getRequireAttr() {
    	return Util.coalesce(requiredAttr, DEFAULT_REQUIRED_METHOD);
    }

    @Override public String toString() {
    	String ret = getName();
    	if (getDefaultValue() != null) {
    		// Tokens appear in a fixed order, e.g. a required expression descriptor named x with
    		// no default prints "x REQ EXPR".
    		ret += " DEF=" + Util.quote(getDefaultValue());
    	}
    	if (!serializeDefault()) {
    		ret += " OMITDEF";
    	}
    	if (isRequired()) {
    		ret += " REQ";
    	}
    	if (isExpr()) {
    		ret += " EXPR";
    	}
    	if (isIdentifier()) {
    		ret += " IDENT";
    	}
    	if (isXmlElementAttribute()) {
    		ret += " XMLATTR";
    	}
    	if (isXmlCData()) {
    		ret += " XMLCDATA";
    	}
    	if (isProperty()) {
    		// The PROPERTY flag prints as PARAM.
    		ret += " PARAM";
    	}
    	return ret;
    }
}
