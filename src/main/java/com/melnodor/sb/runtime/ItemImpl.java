package com.melnodor.sb.runtime;

import com.melnodor.sb.appgen.AppGenerator;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Path;
import com.melnodor.sb.util.XmlLocation;

import java.util.List;
import java.util.Set;
import java.util.TreeMap;

import org.w3c.dom.Element;

/***
 * This class provides some default property handling capability for App items
 * that are subclasses of this class. 
 */
public abstract class ItemImpl implements Item {
    /**
     * Created on the first setProperty. Until then getProperty returns null and getPropertyKeys
     * returns null, not an empty set. Being a TreeMap, it orders keys by their natural order.
     */
    private TreeMap<Key,Object> data;
    private final String description;
    /**
     * The name of this Item.
     */
    private LocatedString name;
    /**
     * The fully qualified path to this Item.
     * 
     * Computed lazily by {@link #getFullyQualifiedPath()}.
     */
    private Path fullPath;
    /**
     * The XML element (if any) from which this Item was parsed.
     */
    private Element element;
    /**
     * A location descriptor.
     * 
     * @see #setLocation(Location)
     */
    private Location location;
    private App ownerApp;
    
    /**
     * The original item that was expanded to generate this item, or null if 
     * none.
     */
    private Item originalItem = null;
    
    
    /**
     * Full constructor taking the owner app, a name wrapped in a LocatedString
     * object and a description of the item that this class represents.
     * 
     * @param owner owning App, used for error reporting and type checking
     * @param name name wrapped in a LocatedString object
     * @param description text describing this type of item.
     */
    public ItemImpl(App owner, LocatedString name, String description) {
        this.name = name;
        this.description = description;
        // The location starts as the name's location. setLocation or setElement replace it, and
        // whichever runs last wins.
        location = name.getLocation();
        this.ownerApp = owner;
    }
    
    /**
     * Constructor for Items without a description.
     * @param owner owning App, used for error reporting and type checking
     * @param name name wrapped in a LocatedString object
     * @throws TypecheckException
     */
    public ItemImpl(App owner, LocatedString name) throws TypecheckException {
        this(owner, name, null);
    }

    @Override
    public Location getLocation() {
        return location;
    }

    @Override
    public void setLocation(Location location) {
        this.location = location;
    }

    @Override
    public Element getElement() {
        return element;
    }

    @Override
    public void setElement(Element element) {
        this.element = element;
        // Also replaces the location with the XML node's location, discarding any earlier
        // setLocation value.
        this.location = XmlLocation.forNode(element);
    }

    public String describe() {
        return description;
    }

    public String getName() {
        return Loc.unwrap(name);
    }

    public LocatedString getLocatedName() {
        // A name with no location is returned as a fresh copy carrying the item's location, so
        // errors reported against the name still point somewhere.
        if(name.getLocation().equals(Location.NOWHERE)) {
            // name location may be nowhere, in which case we will return a copy of the name
            // with itself as a location
            return LocatedString.wrap(getName(), getLocation());
        }
        return name;
    }

    public Object getProperty(Key key) {
        return (data == null) ? null : data.get(key);
    }
    
    public Set<?> getPropertyKeys() {
        return (data == null) ? null : data.keySet();
    }

    public Object setProperty(Key key, Object value) {
        if (data == null) data = new TreeMap<Key,Object>();
        return data.put(key, value);
    }

    
    @Override
    public String toString() {
        return getClass().getName()+"[name="+name+"]";
    }

    
    /**
     * Deletes the generator properties that were added "behind the scenes".
     */
    public void reset()
    {
    	// Removes only the two generator keys. All other properties stay.
    	deleteProperty(AppGenerator.GEN_KEY);
    	deleteProperty(AppGenerator.GEN_CREATOR_KEY);
    	
    }
    
    private void deleteProperty(Key key)
    {
    	if (data != null)
    	{
    		data.remove(key);
    	}
    }
    
    /**
     * Rename the item.
     * 
     * <strong>FOR INTERNAL USE ONLY.</strong>
     * 
     * @param name The new name.
     */
    protected void internalRename(String name) {
        // The new name carries no location, so getLocatedName falls back to the item's location.
        // The cached fullPath is not recomputed here.
        this.name = LocatedString.wrap(name);
    }
    /**
     * Record the original item that was expanded to generate this item.
     * Passing this item itself leaves it unchanged, so that
     * {@link #getUserVisibleItem()} does not end up returning an expanded item.
     *
     * @param original the original Item that was expanded to generate this item, 
     * or this item.  
     */
    public void setOriginalItem(Item original) {
        // Ignoring self-references keeps getUserVisibleItem from recursing on itself forever.
        if (original != this) {
            // We don't want our expanded items returning themselves
            originalItem = original;
        }
    }

    /** 
     * @return Get the original Item, if any (may be null).
     */
    public Item getOriginalItem() {
        return originalItem;
    }

    /**
     * @return whether this is an original item (i.e., it was specified in the enclosing App,
     * rather than expanded inside another item).
     */
    public boolean isOriginalItem() {
        return originalItem == null;
    }
    
    /**
     * Returns the Item that was used in the creation of this item.
     * @return an item that was used in creating this item, or this item
     */
    public Item getUserVisibleItem() {
        // Follows the chain of originals recursively and returns the first item that has no
        // original.
        return originalItem != null ? originalItem.getUserVisibleItem() : this;
    }
    
    /**
     * @return false by default. Subclasses may override this.
     */
    public boolean isExported() {
        return false;
    }
    
    /**
     * @return false by default. Subclasses may override this.
     */
    public boolean isImported() {
        return false;
    }
    
    /**
     * In rare, special cases, an Item may need to perform post processing before
     * typechecking.  This operation should be rare, and implemented as a step of
     * last recourse.  
     * @return a list of new or altered Items that replace this Item in the final 
     * runnable App.
     * @throws TypecheckException if typechecking fails.  
     */
    public List<Item> postProcess() throws TypecheckException {
    	// The default returns null rather than an empty list.
    	return null;
    }
    
    /**
     * @return App in which this Item instance is declared. 
     */
    public App getOwnerApp() {
    	// Assert so that developers will catch places where this method is 
    	// called before it is set.
    	assert ownerApp != null : this;
    	return ownerApp;
    }
    
    /**
     * Set the app this item is contained in.
     * @param ownerApp 
     */
    protected void setOwnerApp(App ownerApp) {
    	assert ownerApp != null;
    	this.ownerApp = ownerApp;
    }

    @Deprecated
    public Path getFullyQualifiedPath()
    {
    	// Computed once and cached, so it needs the owner app to be set by the first call.
    	if(fullPath == null)
    	{    		    		
    		fullPath = getOwnerApp().getFullyQualifiedPath().child(getName());
    	}
    	
    	return fullPath;
    }
}
