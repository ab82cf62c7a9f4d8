/*
 * Integer attribute parsed from text with the same empty and module-parameter handling as the
 * other attributes. Anything Integer.valueOf refuses leaves the attribute empty after a warning.
 */
package com.melnodor.sb.ir.metadata;

import com.melnodor.sb.ir.IrObj;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

/**
 * Integer attribute. Text that is not a number is kept out (with a warning) unless it is a module
 * parameter reference.
 */
public class AttrInt extends Attr<Integer>
{
    public AttrInt(Desc<Integer> desc, LocatedItem location)
    {
        super(desc, location);
    }

    @Override
    public <T extends Exception> void visit(IrVisitor<T> visitor) throws T
    {
        visitor.acceptAttr(this);
    }

    /**
     * Convenience for callers holding a primitive; it boxes the value and uses the inherited set.
     */
    public void set(int value)
    {
        set(Integer.valueOf(value));
    }

    @Override
    public void setFromString(LocatedString strValue)
    {
        if (Util.isEmpty(strValue))
        {
            clear();
            return;
        }
        String s = strValue.getString().trim();
        if (Util.isModuleParameter(s))
        {
            setModuleParam(s);
            return;
        }
        // Integer.valueOf accepts an optional sign but no fraction or grouping. "+12" reads as 12,
        // while "1.5", "1,000" and "3000000000" (beyond int range) all end in the catch.
        try
        {
            set(Loc.wrap(Integer.valueOf(s), strValue));
        }
        catch (NumberFormatException e)
        {
            Msg.warn(Msg.format("{0} is not an integer for {1}", Util.quote(s), getParamName()));
            clear();
        }
    }

    @Override
    public int compareTo(IrObj rhs)
    {
        if (rhs instanceof AttrInt)
        {
            Integer l = get();
            Integer r = ((AttrInt) rhs).get();
            // An empty side sorts before any number; two empties compare equal.
            if (l == null || r == null)
                return (l == null ? 0 : 1) - (r == null ? 0 : 1);
            return l.compareTo(r);
        }
        return super.compareTo(rhs);
    }
}
