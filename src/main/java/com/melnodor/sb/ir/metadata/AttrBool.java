/*
 * Boolean attribute that reads text leniently. Empty text clears it, a module parameter reference
 * is stored as that reference, and any other text becomes true or false without ever being
 * rejected.
 */
package com.melnodor.sb.ir.metadata;

import com.melnodor.sb.ir.IrObj;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Util;

/**
 * Boolean attribute, written "true"/"false".
 */
public class AttrBool extends Attr<Boolean>
{
    public AttrBool(Desc<Boolean> desc, LocatedItem location)
    {
        super(desc, location);
    }

    @Override
    public <T extends Exception> void visit(IrVisitor<T> visitor) throws T
    {
        visitor.acceptAttr(this);
    }

    @Override
    public void setFromString(LocatedString strValue)
    {
        if (Util.isEmpty(strValue))
        {
            clear();
            return;
        }
        // Trimmed first, so " YES " reads as true.
        String s = strValue.getString().trim();
        // Only "true" and "yes" in any case, or "1", give true; every other word, such as "no",
        // "on" or "2", is stored as false rather than reported.
        if (Util.isModuleParameter(s))
            setModuleParam(s);
        else
            set(Loc.wrap(Boolean.valueOf("true".equalsIgnoreCase(s) || "yes".equalsIgnoreCase(s) || "1".equals(s)), strValue));
    }

    /**
     * False when neither a value nor a default is present.
     */
    public boolean isTrue()
    {
        return Boolean.TRUE.equals(get());
    }

    @Override
    public int compareTo(IrObj rhs)
    {
        // false orders before true; any other right-hand type falls back to the inherited
        // ordering.
        if (rhs instanceof AttrBool)
            return Boolean.compare(isTrue(), ((AttrBool) rhs).isTrue());
        return super.compareTo(rhs);
    }
}
