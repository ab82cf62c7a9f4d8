/*
 * Enum attribute whose text is resolved in stages. Empty text clears it and a module parameter
 * reference is stored as such. Otherwise Util.extractEnum tries the constants, and for
 * AltNamedEnum types the alternative names are scanned after that. The raw text is always kept in
 * strValue, so a value that matched nothing can still be reported. Writing goes the other way
 * through getValueAsSerializedString, and comparison orders by constant name.
 */
package com.melnodor.sb.ir.metadata;

import com.melnodor.sb.internal.AltNamedEnum;
import com.melnodor.sb.ir.IrObj;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

/**
 * Enum-valued attribute. Strings are matched against the constant names (case-insensitive, '-' for
 * '_'), their toString or an AltNamedEnum's names; a module parameter reference is kept as such.
 */
public class AttrEnum<E extends Enum<E>> extends Attr<E>
{
    public AttrEnum(EnumDesc<E> desc, LocatedItem location)
    {
        super(desc, location);
    }

    public AttrEnum(EnumDesc<E> desc, Loc<E> initialValue, LocatedItem location)
    {
        super(desc, initialValue, location);
    }

    /**
     * Used by clone(), which passes the descriptor as a Desc.
     */
    public AttrEnum(Desc<E> desc, LocatedItem location)
    {
        super(desc, location);
    }

    @Override
    public <T extends Exception> void visit(IrVisitor<T> visitor) throws T
    {
        visitor.acceptAttrEnum(this);
    }

    /**
     * Prefers the enum class carried by an EnumDesc. With a plain Desc it falls back to the class
     * of the default value, and it returns null when there is no default either.
     */
    public Class<E> getEnumClass()
    {
        if (getDesc() instanceof EnumDesc)
            return ((EnumDesc<E>) getDesc()).getEnumClass();
        // getDeclaringClass rather than getClass, so a constant with its own body still yields the
        // enum type.
        E def = getDefaultValue();
        return def == null ? null : def.getDeclaringClass();
    }

    /** The text last read into this attribute, kept to report a value that names no constant. */
    private LocatedString strValue;

    @Override
    public void setFromString(LocatedString strValue)
    {
        // Recorded before any check, so even empty or module-parameter text is kept.
        this.strValue = strValue;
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
        Class<E> enumClass = getEnumClass();
        // Without a known enum class nothing can match, so the text ends in a warning and an empty
        // value.
        E value = enumClass == null ? null : Util.extractEnum(enumClass, s);
        // Alternative names are compared exactly, case included. The loop does not stop at a
        // match, so if two constants list the same name the later one wins.
        if (value == null && enumClass != null && AltNamedEnum.class.isAssignableFrom(enumClass))
            for (E e : enumClass.getEnumConstants())
                if (((AltNamedEnum) e).altNames().contains(s))
                    value = e;
        // A miss warns but does not throw; set(null) then leaves the attribute without a value.
        if (value == null)
            Msg.warn(Msg.format("Unknown value {0} for {1}", Util.quote(s), getParamName()));
        set(value == null ? null : Loc.wrap(value, strValue));
    }

    /**
     * The text this attribute was last read from, or null when it was set directly. When the
     * text names no constant the attribute is empty but this still holds the text.
     */
    public LocatedString getStrValue()
    {
        return strValue;
    }

    /**
     * Constants are written by their first alternative name (AltNamedEnum) or their toString when
     * the enum defines one, otherwise by their name in lower case with '-' for '_' (PRIMARY_KEY is
     * written "primary-key").
     */
    @Override
    protected String getValueAsSerializedString()
    {
        E value = get();
        if (value == null)
            return null;
        // altNames().get(0) needs at least one alternative name on every AltNamedEnum constant.
        String text = value instanceof AltNamedEnum ? ((AltNamedEnum) value).altNames().get(0) : value.toString();
        if (text.equals(value.name()))
            text = text.toLowerCase().replace('_', '-');
        return text.trim();
    }

    @Override
    public int compareTo(IrObj rhs)
    {
        if (rhs instanceof AttrEnum)
        {
            E l = get();
            Object r = ((AttrEnum<?>) rhs).get();
            // An empty side sorts first: null against a value gives -1, and two nulls give 0.
            if (l == null || r == null)
                return (l == null ? 0 : 1) - (r == null ? 0 : 1);
            // Ordered by constant name, not declaration order, so ALPHA sorts before BETA wherever
            // each is declared.
            return l.name().compareTo(((Enum<?>) r).name());
        }
        return super.compareTo(rhs);
    }
}
