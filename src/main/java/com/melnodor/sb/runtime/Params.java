package com.melnodor.sb.runtime;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.LocatedStringMap;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.util.Xml;
import com.melnodor.sb.util.XmlLocation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Enforcer of mapping from Parameter name <tt>String</tt> to value <tt>String</tt>.
 */
public class Params implements LocatedItem {

    /**
     * Default constructor with no parameters.
     */
    public Params() {
        this(Location.NOWHERE);
    }

    /**
     * Construct an empty set of parameters with the specified location
     * 
     * @param loc The location associated with the construct of the parameter
     */
    public Params(Location loc) {
        // params already exists here because its field initializer runs before any constructor
        // body, even though it is declared at the end of the class.
        this.loc = loc;
    }

    /**
     * Construct from a <tt>Map</tt> of values.
     * 
     * @param paramMap The param map
     */
    public Params(Map<LocatedString, LocatedString> paramMap) {
        super();
        params.putAll(paramMap);
        // The location spans all key locations, so errors about this set point at every supplied
        // parameter.
        loc = Location.superSet(paramMap.keySet());
    }

    /**
     * Copy constructor.
     * 
     * @param other The copy source map
     */
    public Params(Params other) {
        super();
        setParams(other);
    }

    /**
     * Construct from an XML <tt>Element</tt> and tag name.
     * 
     * @param element The XML element
     * @param tagName The tag name of the parameters
     * @throws StreamBaseException on error in parsing
     */
    public Params(Element element, String tagName) throws StreamBaseException {
        super();
        // loc is not assigned on this path. The one-argument overload sets it afterwards.
        addParams(element, tagName);
    }

    /**
     * Construct from an XML <tt>Element</tt> with <tt>param</tt> tag name.
     * 
     * @param element The XML element in which to find params
     * @throws StreamBaseException on error in parsing
     */
    public Params(Element element) throws StreamBaseException {
        this(element, "param"); //$NON-NLS-1$
        loc = XmlLocation.forNode(element);
    }

    /**
     * Replace the current params with the new Params.
     * 
     * @param other the Params to copy
     */
    public void setParams(Params other) {
        params.clear();
        params.putAll(other.params);
        loc = other.getLocation();
    }

    /**
     * Add parameters from an XML <tt>Element</tt> with <tt>param</tt> tag name.
     * 
     * @param element The XML element from which to parse params
     * @throws StreamBaseException on error in parsing
     */
    public void addParams(Element element) throws StreamBaseException {
        addParams(element, "param"); //$NON-NLS-1$
        // This widens the existing location to take in the new element rather than replacing it.
        loc = Location.superSet(this,XmlLocation.forNode(element));
    }

    public boolean isEmpty() {
        return getMapReference().isEmpty();
    }
    
    public void assertEmpty() throws TypecheckException {
        // The error location and message both cover every leftover key, so each unconsumed
        // parameter is reported at once.
        if (!isEmpty()) {
            // Put some information here to help our users track down the problem.
            throw new TypecheckException(
                Location.superSet(getMapReference().keySet()), 
                Msg.format("There was a problem upgrading the operator: found unrecognized parameters {0}", 
                       getMapReference().keySet()));
        }
    }
    
    
    /**
     * Add parameters from an XML <tt>Element</tt> with the specified tag name.
     * 
     * @param element The XML element in which to find params
     * @param tagName The tag name used for the params
     * @throws StreamBaseException on error in parsing
     */
    public void addParams(Element element, String tagName)
            throws StreamBaseException {

        // getElementsByTagName matches descendants at any depth, not only direct children.
        NodeList nl = element.getElementsByTagName(tagName);
        for (int i = 0; i < nl.getLength(); i++) {
            Element pelt = (Element) nl.item(i);

            LocatedString pname = Xml.attributeLoc(pelt, "name"); //$NON-NLS-1$
            LocatedString pvalue = Xml.attributeLoc(pelt, "value", Xml.REQUIRED); //$NON-NLS-1$

            // Parameters with a "gui:" or "gui." prefix are ignored
            if (!pname.getString().startsWith("gui:") && !pname.getString().startsWith("gui.")) { //$NON-NLS-1$ //$NON-NLS-2$
                // put has already replaced the earlier value when the duplicate is detected, so
                // the map holds the second value when the exception propagates.
                if (params.put(pname, pvalue) != null) {
                    XmlLocation loc = XmlLocation.forNode(pelt);
                    throw new StreamBaseException(loc, Msg.format(Messages.getString("App.DuplicateParameterException"), //$NON-NLS-1$
                            pname));
                }
            }

        }
    }
    
    /**
     * Get a copy of the params as a <tt>Map</tt>.
     * 
     * @return The params map
     */
    public Map<LocatedString, LocatedString> getMap() {
        // This returns a sorted copy, and changes to it do not affect the store. Use
        // getMapReference for a live view.
        return new TreeMap<LocatedString, LocatedString>(params);
    }

    /**
     * Get a reference to params as a <tt>Map</tt>.
     * Changes to the returned map will be reflected in the Params map.
     * 
     * @return The params map
     */
    public Map<LocatedString, LocatedString> getMapReference() {
        return params;
    }
    /**
     * Get the parameter names defined in this operator.
     * 
     * @return The set of all defined parameter names
     */
    public Set<LocatedString> paramNames() {
        return params.keySet();
    }

    /**
     * Test whether a parameter name is defined.
     * 
     * @param key The param name to test
     * @return <code>true</code> if the param is defined in this operator
     */
    public boolean hasParam(LocatedString key) {
        return params.containsKey(key);
    }
    
    /**
     * Test whether a parameter name is defined.  This variant is provided as
     * a convenience.  It creates an unlocated LocatedString from the key.
     * 
     * @param key The param name to test
     * @return <code>true</code> if the param is defined in this operator
     */
    public boolean hasParam(String key) {
        return hasParam(LocatedString.wrap(key));
    }
    
    /**
     * Get the value of the parameter with the specified name.
     * 
     * @param key The param name to get
     * @return The value of the parameter
     */
    public LocatedString param(String key) {
        return params.get(key);
    }
    
    /**
     * Removes a parameter with a given key from the parameters.
     * 
     * @param key The param name to remove
     */
    public void removeParam(String key) {
        params.remove(key);
    }
    
     /**
     * Add a new parameter with the specified key and value.  The parameter name
     * may already exist, in which case the previous value is replaced.  The
     * key's location is used as the location of this parameter.
     * 
     * @param key The located key of the parameter
     * @param value The located value of the parameter
     * @return The previous value of the parameter
     */
    public LocatedString addParam(LocatedString key, LocatedString value) {
        return params.put(key,value);
    }
    
    /**
     * Add a new parameter with the specified key and value.  The parameter name
     * may already exist, in which case the previous value is replaced.
     * If the value is not null, its location is used for the key.
     * Otherwise the key is unlocated.
     * 
     * @param key The param name to use
     * @param value The param value to use
     */
    public void addParam(String key, LocatedString value) {
        // A null value is stored as is, and its key then carries no location.
        if (value != null) {
            params.put(LocatedString.wrap(key, value.getLocation()), value);
        } else {
            params.put(LocatedString.wrap(key), value);
        }
    }

    public void addParam(String key, String value, Location loc) {
        addParam(LocatedString.wrap(key, loc), LocatedString.wrap(value,loc));
    }
    /**
     * Takes a LocatedString of the form "paramName=paramValue" and adds it to the parameters.
     *
     * @param keyValue the very large string
     */
    public void addParam(LocatedString keyValue) throws StreamBaseException {
       // The split is at the first '='. "a=b=c" gives key "a" and value "b=c", and "a=" gives an
       // empty value. An index of -1 (no '=') or 0 (empty name) is rejected.
       int sepIndex = keyValue.getString().indexOf("=");         
         if (sepIndex <= 0) {
            String badOptionError =   "Invalid parameter expected paramName=paramValue, got \"{0}\"";             
            throw new StreamBaseException(Msg.format(badOptionError, keyValue));
         }
         LocatedString key = keyValue.subSequence(0, sepIndex);
         LocatedString value = keyValue.subSequence(sepIndex + 1, keyValue.length());
         // No attempt to do unescaping
         this.addParam(key, value);
    }
    
    public void addParam(String key, int value, Location location) {
    	addParam(key, String.valueOf(value), location);
    }
    
    public void addParam(String key, long value, Location location) {
    	addParam(key, String.valueOf(value), location);
    }
    
    public void addParam(String key, double value, Location location) {
    	addParam(key, String.valueOf(value), location);
    }
    
    public void translateParam(LocatedString oldKey,
                               LocatedString newKey) {
        // If oldKey is absent, newKey is stored with a null value.
        params.put(newKey,params.get(oldKey));
        params.remove(oldKey);
    }
    
    public void translateParam(String oldKey,
                               String newKey, Location loc) {
        translateParam(LocatedString.wrap(oldKey),LocatedString.wrap(newKey, loc));
    }
    
    /**
     * Inserts the value at the front of the list base.0, base.1, ...
     * shifting the existing entries up by one index. The list may start
     * at index 0 or 1.
     */
    public void paramListPushFront(LocatedString base, LocatedString value) {
        // This shifts each value up one index until the first gap. For base x with x.1=a and
        // x.2=b, pushing v gives x.1=v, x.2=a, x.3=b. A list at index 0 stays at 0, while an empty
        // list gets x.1=v. Entries after a gap are not moved.
        int counter = 0;
        LocatedString prev = value;

        while (true) {
            LocatedString name = LocatedString.wrap(base + "." + counter, base.getLocation());                 //$NON-NLS-1$
            LocatedString tmp = param(name.getString());
            if ( tmp == null) {
                if (counter == 0) {
                    ++counter;
                    continue;
                }
                addParam(name,prev);
                return;
            }
            addParam(name,prev);
            prev = tmp;
            ++counter;
        }
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder();
        s.append("App.Params{"); //$NON-NLS-1$
        boolean first = true;
        for (Map.Entry<LocatedString, LocatedString> e : params.entrySet()) {
            if (!first) {
                s.append(", "); //$NON-NLS-1$
            }
            s.append(Util.quote(e.getKey()));
            s.append("->"); //$NON-NLS-1$
            s.append(Util.quote(e.getValue()));
            first = false;
        }
        s.append('}');
        return s.toString();
    }
    
    public int getParamCount() {
        return params.size();
    }
    
    /**
     * Takes the remaining parameters and returns a map of them with keys and values,
     * It also removes them from the parameters.  This effectively means that
     * Params must be empty after parsing generated UI params.
     * 
     * @return A map of all remaining params.
     */
    public TreeMap<LocatedString, LocatedString> extractRemainder() {
        // The copy is taken before clearing, so the caller gets every leftover parameter and the
        // store is empty afterwards.
        TreeMap<LocatedString,LocatedString> ret = 
            new TreeMap<LocatedString,LocatedString>(getMapReference());
        getMapReference().clear();
        return ret;
    }
    
    /**
     * Extract a multimap from the param store.
     *
     * @param keyName the key name of the multimap
     * @param valueNames the required names of the multimap parameters
     * @param optionalValueNames the optional names of the multimap parameters
     * that should only be included if the value is not null
     * @param flags parameter modifier flags (OPTIONAL, CLIENT, IGNORE)
     * @return the map
     */
    public ParamMultiMap extractMultiMap(String keyName, String[] valueNames, String[] optionalValueNames, int flags)
        throws TypecheckException {
        List<LocatedString> keys = new ArrayList<LocatedString>();
        List<LocatedStringMap> values = new ArrayList<LocatedStringMap>();

        // Indices are read from 0 upward. Index 0 may be absent, and the first gap after that ends
        // the scan. With key.1, key.2 and key.4, only 1 and 2 are extracted, and key.4 stays in
        // the store.
        for (int i = 0; ; i++) {
            LocatedString key = getMapReference().remove(keyName + "." + i); //$NON-NLS-1$
            if (key==null) {
                if (i==0) continue; // allow "array" to start at index 1.
                break;
            }
            
            LocatedStringMap valueMap = new LocatedStringMap();
            for (int j=0; j<valueNames.length; j++) {
                // Each lookup removes its entry, so a missing required value throws after earlier
                // entries have already been taken from the store.
                LocatedString value = getMapReference().remove(valueNames[j] + "." + i); //$NON-NLS-1$
                if (value==null) {
                    throw new TypecheckException(key,
                        Msg.format("Parameter {0}.{1} lacks corresponding {2}.{1}", //$NON-NLS-1$
                            keyName, i, valueNames[j]));
                }
                valueMap.put(LocatedString.wrap(valueNames[j], value.getLocation()), value);
            }
            for (int j=0; j<optionalValueNames.length; j++) {
                LocatedString value = getMapReference().remove(optionalValueNames[j] + "." + i); //$NON-NLS-1$
                // An optional value appears in the element's map only when it was supplied.
                if (value!= null) valueMap.put(LocatedString.wrap(optionalValueNames[j], value.getLocation()), value);
            }
            keys.add(key);
            values.add(valueMap);
        }
        if (keys.isEmpty()) {
                // The empty case is handed to nothingWasProvided with the flags. If that returns,
                // an empty multimap is built.
                nothingWasProvided(flags, keyName);
        }
        return new ParamMultiMap(keys.toArray(new LocatedString[0]), values.toArray(new LocatedStringMap[0]));
    }

    public ParamMap extractTriMap(String keyName, String valueName, String auxName, int flags) throws TypecheckException {
        ArrayList<LocatedString> keys = new ArrayList<LocatedString>();
        ArrayList<LocatedString> values = new ArrayList<LocatedString>();
        ArrayList<LocatedString> auxes = new ArrayList<LocatedString>();

        for (int i = 0; ; i++) {
            LocatedString key = getMapReference().remove(keyName + "." + i); //$NON-NLS-1$
            if (key==null) {
                if (i==0) continue; // allow "array" to start at index 1.
                break;
            }

            LocatedString value = getMapReference().remove(valueName + "." + i); //$NON-NLS-1$
            if (value==null) {
                throw new TypecheckException(key,
                    Msg.format("Parameter {0}.{1} lacks corresponding {2}.{1}",
                        keyName, i, valueName));
            }
            LocatedString aux = getMapReference().remove(auxName + "." + i); //$NON-NLS-1$
            if (aux==null) {
                // The error location spans both the key and the value already found for this
                // index.
                throw new TypecheckException(Location.superSet(key, value),
                    Msg.format("Parameter {0}.{1} lacks corresponding {2}.{1}",
                           keyName, i, auxName));
            }
            keys.add(key);
            values.add(value);
            auxes.add(aux);
        }
        if (keys.isEmpty()) {
            nothingWasProvided(flags, keyName);
        }
        return new ParamMap(valueName, keys.toArray(new LocatedString[0]), values.toArray(new LocatedString[0]), auxes.toArray(new LocatedString[0]));
    }

    /**
     * Extract a string parameter, checking required flags and returning the
     * value if it is present.
     *
     * @param name the name of the parameter
     * @param flags parameter modifier flags (OPTIONAL, CLIENT, IGNORE)
     * @return the parameter value if present
     */
    public LocatedString extractString(String name, int flags) throws TypecheckException {
        LocatedString field = getMapReference().remove(name);
        if (field==null) {
            nothingWasProvided(flags, name);
            // null is returned only when nothingWasProvided lets the absence pass.
            return null;
        }
        return field;
    }

    /**
     * Extracts a map with keys (tmktable-name.nn) and values (tmktable.nn)
     * 
     * This also removes the parameters from the store
     * 
     * @param baseName The common base for all the parameters
     * @param flags flags to control how the map is extracted, including optionality
     * @param friendlyName alternate human-friendly name
     * @return map, empty if not present and optional
     * @throws TypecheckException in case the parameters do not exist
     */
    public ParamMap extractExprMapArray(String baseName, int flags, String friendlyName) throws TypecheckException {
        ArrayList<LocatedString> keys = new ArrayList<LocatedString>();
        ArrayList<LocatedString> values = new ArrayList<LocatedString>();

        for (int i = 0; ; ++i) {
            String valueName = baseName + "." + i; //$NON-NLS-1$
            // The name is read from "base-name.i" and the value from "base.i".
            String keyName = baseName + "-name." + i; //$NON-NLS-1$
            LocatedString value = getMapReference().remove(valueName);
            if (value==null) {
                if (i==0) continue; // allow "array" to start at index 1.
                break;
            }
            LocatedString key = getMapReference().remove(keyName);
            if (key==null) {
                // Without a name, a value that is a valid identifier serves as its own key. For
                // example, value "price" gets key "price". Any other value needs an explicit name.
                if (!Util.isValidIdentifier(value)) {
                    throw new TypecheckException(value,
                                                 Msg.format("Parameter {0} lacks corresponding {1}",
                                                                valueName, keyName));
                }
                key = value;
            }
            keys.add(key);
            values.add(value);
        }
        if (keys.isEmpty()) {
            Util.nothingWasProvided(flags, baseName, friendlyName, this);
        }
        return new ParamMap(baseName, keys.toArray(new LocatedString[0]), values.toArray(new LocatedString[0]), null);
    }

    /**
     * Extracts a map from the parameters and removes them from the parameter store.
     *
     * @param keyName The base of the key parameters.
     * @param valueName The identifier for the values.
     * @param flags flags to control how the map is extracted, including optionality
     * @param friendlyName alternate human-friendly name
     * @return map, empty if not present and optional
     * @throws TypecheckException in case the parameters are present but malformed
     */
    public ParamMap extractMap(String keyName, String valueName, int flags, String friendlyName) throws TypecheckException {
        ArrayList<LocatedString> keys = new ArrayList<LocatedString>();
        ArrayList<LocatedString> values = new ArrayList<LocatedString>();

        for (int i = 0; ; i++) {
            LocatedString key = getMapReference().remove(keyName + "." + i); //$NON-NLS-1$
            if (key==null) {
                if (i==0) continue; // allow "array" to start at index 1.
                break;
            }

            LocatedString value = getMapReference().remove(valueName + "." + i); //$NON-NLS-1$
            if (value==null) {
                throw new TypecheckException(key,
                    Msg.format("Parameter {0}.{1} lacks corresponding {2}.{1}",
                           keyName, i, valueName));
            }
            keys.add(key);
            values.add(value);
        }
        if (keys.isEmpty()) {
            Util.nothingWasProvided(flags, keyName, friendlyName, this);
        }

        return new ParamMap(valueName, keys.toArray(new LocatedString[0]), values.toArray(new LocatedString[0]), null);
    }

    /**
     * Permit the extraction of an enum of the specified type.
     *
     * @param name The name of the parameter to be extracted
     * @param enumClass The class of the enum to be extracted
     * @param defaultValue The value of the enum to be extracted if there is no parameter
     * @param flags Configuration settings used to indicate whether the parameter may be missing.
     *  Note: empty parameters are treated as missing
     * @return the value or null if optional, not present and without default
     * @throws TypecheckException
     */
    public <T extends Enum<T>> Loc<T> extractEnum(String name, Class<T> enumClass, T defaultValue, int flags) throws TypecheckException {
        // Removal happens first, so an unparseable value is still taken from the store before the
        // exception.
        LocatedString value = getMapReference().remove(name);
        // An absent value and one that Util.isEmpty accepts both take the default path.
        if (Util.isEmpty(value)) {
            nothingWasProvided(flags, name);
            if (defaultValue == null) {
                return null;
            }
            // The default has no source location.
            return Loc.wrap(defaultValue, Location.NOWHERE);
        }
        T ret = Util.extractEnum(enumClass, value);
        if (ret != null) {
            return Loc.wrap(ret, value);
        }
        throw new TypecheckException(value,Msg.format("Parameter {0} has unexpected value {1}", name, value));
    }

    /**
     * Extracts a map from the parameters and removes them from the parameter store.
     *
     * @param valueName The identifier for the values.
     * @param flags flags to control how the map is extracted, including optionality
     * @param friendlyName alternate human-friendly name
     * @return map, empty if not present and optional
     * @throws TypecheckException in case the parameters are present but malformed
     */
    public ParamMap extractArray(String valueName, int flags, String friendlyName) throws TypecheckException {
        List<LocatedString> keys = new ArrayList<LocatedString>();
        List<LocatedString> values = new ArrayList<LocatedString>();

        for (int i = 0; ; i++) {
            LocatedString value = getMapReference().remove(valueName + "." + i); //$NON-NLS-1$
            if (value==null) {
                if (i==0) continue; // allow "array" to start at index 1.
                break;
            }
            // Keys are the index strings ("1", "2", ...) placed at the value's location.
            keys.add(LocatedString.wrap((""+i).intern(),value.getLocation())); //$NON-NLS-1$
            values.add(value);
        }
        if (keys.isEmpty()) {
            Util.nothingWasProvided(flags, valueName, friendlyName, this);
        }
        return new ParamMap(valueName, keys.toArray(new LocatedString[0]), values.toArray(new LocatedString[0]), null);


    }

    /**
     * Create an int using the specified default value.
     *
     * @param name The name of the parameter to be extracted
     * @param defaultValue The default value of the integer
     * @param flags Configuration settings used to indicate whether the parameter may be missing
     * @return the value or null if optional and not present
     * @throws TypecheckException
     */
    public Loc<Integer> extractInt(String name, Integer defaultValue, int flags) throws TypecheckException {
        // A null default is treated as 0.
        if (defaultValue == null) {
            defaultValue = 0;
        }

        // The entry is removed before parsing, so it is consumed even if it turns out to be
        // invalid.
        LocatedString value = getMapReference().remove(name);

        return Util.extractInt(value, defaultValue, name, flags, this);
    }

    /**
     * Extract the name boolean with default value of <tt>false</tt>.
     * 
     * @param name The name of the parameter to extract
     * @param flags Configuration settings used to indicate whether the parameter may be missing.
     * @return the value, or the default if optional and not present
     * @throws TypecheckException
     */
    public Loc<Boolean> extractBoolean(String name, int flags) throws TypecheckException {
        return extractBoolean(name,Boolean.FALSE,flags);
    }

    /**
     * Extract the name boolean with the specified default value.
     * 
     * @param name The name of the parameter to extract
     * @param defaultValue The value to use if the parameter is missing but allowed
     * @param flags Configuration settings used to indicate whether the parameter may be missing.
     * @return the value, or the default if optional and not present
     * @throws TypecheckException
     */
    public Loc<Boolean> extractBoolean(String name, Boolean defaultValue, int flags) throws TypecheckException {
        // The match is case-insensitive against "true" and "false" only. Any other text, including
        // empty, throws.
        LocatedString value = getMapReference().remove(LocatedString.wrap(name));
        if (value==null) {
            nothingWasProvided(flags, name);
            // A missing value yields the default, which may be null, located at this Params'
            // location.
            return Loc.wrap(defaultValue, getLocation());
        }
        if (value.equalsIgnoreCase("false")) return Loc.wrap(Boolean.FALSE, value); //$NON-NLS-1$
        if (value.equalsIgnoreCase("true")) return Loc.wrap(Boolean.TRUE, value); //$NON-NLS-1$
        throw new TypecheckException(value,
            Msg.format("Invalid value {0} for Boolean parameter {1}", //$NON-NLS-1$
                   value, name));
    }

    /**
     * Extract the left- and right- parameters of the given name.
     * 
     * @param name The name of the parameter to extract
     * @param flags Configuration settings used to indicate whether the parameters may be missing.
     * @return the left and right values
     * @throws TypecheckException
     */
    public ParamLeftRight extractLeftRight(LocatedString name, int flags) throws TypecheckException {
        // Both sides are removed before the check, so a lone left- or right- entry is consumed. If
        // nothingWasProvided returns, the result has a null side.
        LocatedString left = getMapReference().remove("left-" + name); //$NON-NLS-1$
        LocatedString right = getMapReference().remove("right-" + name); //$NON-NLS-1$
        if (left == null || right == null) {
            nothingWasProvided(flags, name.getString());
        }
        return new ParamLeftRight(name, left, right);
    }
    
    public void nothingWasProvided(int flags, String name) throws TypecheckException {
        Util.nothingWasProvided(flags, name, null, this);
    }

    public void nothingWasProvided(int flags, String name, String friendlyName) throws TypecheckException {
        Util.nothingWasProvided(flags, name, friendlyName, this);
    }

    @Override
    public Location getLocation() {
        return loc;
    }
    
    /**
     * The store is backed by a TreeMap, so iteration order (toString, key lists in errors) follows
     * key ordering rather than insertion order.
     */
    private final LocatedStringMap params = LocatedStringMap.getInstanceWithParticularKindOfMap(new TreeMap<LocatedString, LocatedString>());
    
    private Location loc;
}
