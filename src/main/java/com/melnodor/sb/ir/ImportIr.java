/*
 * Import statement node holding five string attributes: the source it imports from, an optional
 * item, and an alias, prefix and postfix. getImportAs derives the visible name from them, and both
 * toString and compareTo use it. The success flag is not among the children, so set, clone, equals
 * and hashCode ignore it; a clone starts again at true.
 */
package com.melnodor.sb.ir;

import com.google.common.base.Joiner;
import com.melnodor.sb.ir.metadata.AttrString;
import com.melnodor.sb.ir.metadata.Desc;
import com.melnodor.sb.ir.metadata.ElementDescriptor;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.runtime.Import;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Util;

import java.util.List;

@ElementDescriptor(name = "import")
public class ImportIr extends BaseIr
{
    /**
     * Only FROM is required; the others are optional XML attributes.
     */
    private static final Desc<String> FROM = new Desc<String>("from").required().xmlAttr();
    private static final Desc<String> ITEM = new Desc<String>("item").xmlAttr();
    private static final Desc<String> ALIAS = new Desc<String>("alias").xmlAttr();
    private static final Desc<String> PREFIX = new Desc<String>("prefix").xmlAttr();
    private static final Desc<String> POSTFIX = new Desc<String>("postfix").xmlAttr();

    private final AttrString from;
    private final AttrString item;
    private final AttrString alias;
    private final AttrString prefix;
    private final AttrString postfix;
    
    // We need to track whether this import was successfully imported,
    // so that we know whether or not we can import given item
    // using some other import statement, if any.
    private boolean wasSuccessfullyImported = true;

    public ImportIr(LocatedItem locatedItem)
    {
        super(locatedItem);
        
        from = new AttrString(FROM, locatedItem);
        item = new AttrString(ITEM, locatedItem);
        alias = new AttrString(ALIAS, locatedItem);
        prefix = new AttrString(PREFIX, locatedItem);
        postfix = new AttrString(POSTFIX, locatedItem);
    }

    /**
     * Uses Location.NOWHERE; the suffix argument is stored in postfix.
     */
    public ImportIr(String from, String item, String alias, String prefix, String suffix)
    {
        this(Location.NOWHERE);
        from().set(from);
        item().set(item);
        alias().set(alias);
        prefix().set(prefix);
        postfix().set(suffix);
    }
    
    /**
     * imp.getFileFrom() serves as both the location and the from value, and the original name
     * becomes item.
     */
    public ImportIr(Import imp)
    {
        this(imp.getFileFrom());
        from().set(imp.getFileFrom());
        item().set(imp.getOriginalName());
        alias().set(imp.getAlias());
        prefix().set(imp.getPrefix());
        postfix().set(imp.getPostfix());
    }

    @Override
    public List<? extends IrObj> getChildren()
    {
        return children(from, item, alias, prefix, postfix);
    }

    @Override
    public <T extends Exception> void visit(IrVisitor<T> visitor) throws T
    {
        visitor.acceptImport(this);
    }

    public AttrString from()
    {
        return from;
    }
    
    public AttrString item()
    {
        return item;
    }
    
    public AttrString alias()
    {
        return alias;
    }
    
    public AttrString prefix()
    {
        return prefix;
    }
    
    public AttrString postfix()
    {
        return postfix;
    }
    
    public void setFrom(String value)
    {
        from().set(value);
    }
    
    /**
     * Setter names differ from the attributes: setWhat writes item and setSuffix writes postfix.
     */
    public void setWhat(String what)
    {
        item().set(what);
    }
    
    public void setAlias(String alias)
    {
        alias().set(alias);
    }
    
    public void setPrefix(String prefix)
    {
        prefix().set(prefix);
    }

    public void setSuffix(String suffix)
    {
        postfix().set(suffix);
    }

    public String getFrom()
    {
        return from().get();
    }
    
    /**
     * @return null for all items form the module 
     */
    public String getWhat()
    {
        return item().get();
    }
    
    public String getAlias()
    {
        return alias().get();
    }
    
    public String getPrefix()
    {
        return prefix().get();
    }

    public String getSuffix()
    {
        return postfix().get();
    }

    /**
     * With no item the result is a wildcard pattern and skipNulls drops a missing prefix or
     * suffix: prefix "p_" with no suffix gives "p_*", neither gives "*". With item "x" and alias
     * "y" it returns "y"; without an alias it returns "x".
     */
    public String getImportAs()
    {
        if (getWhat() == null)
        {
            return Joiner.on("").skipNulls().join(getPrefix(), "*", getSuffix());
        }
        else if (getAlias() != null)
        {
            return getAlias();
        }
        else
        {
            return item().get();
        }
    }

    /**
     * Starts true and is changed only through this setter.
     */
    public void setWasSuccessfullyImported(boolean success)
    {
        this.wasSuccessfullyImported = success;
    }

    public boolean wasSuccessfullyImported()
    {
        return wasSuccessfullyImported;
    }

    @Override
    public String toString()
    {
        // Gives e.g. "y FROM " followed by the from attribute's text.
        return getImportAs() + " FROM " + from;
    }

    /**
     * Casts rhs to ImportIr, so other node types throw ClassCastException. Orders by source, then
     * import-as name, then item, alias, prefix and suffix; equals and hashCode remain BaseIr's
     * child-based ones.
     */
    @Override
    public int compareTo(IrObj rhs)
    {
        ImportIr importIr = (ImportIr)rhs;
        
        int ret = Util.compare(getFrom(), importIr.getFrom());
        if (ret == 0)
        {
            ret = Util.compare(getImportAs(), importIr.getImportAs());
        }
        if (ret == 0)
        {
            ret = Util.compare(getWhat(), importIr.getWhat());
        }
        if (ret == 0)
        {
            ret = Util.compare(getAlias(), importIr.getAlias());
        }
        if (ret == 0)
        {
            ret = Util.compare(getPrefix(), importIr.getPrefix());
        }
        if (ret == 0)
        {
            ret = Util.compare(getSuffix(), importIr.getSuffix());
        }
        return ret;
    }
}
