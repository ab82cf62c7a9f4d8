/*
 * Enum attribute for the storage method whose reading and writing both go through StorageMethod
 * rather than the generic enum rules. Text is parsed by StorageMethod.parse and written as the
 * lower-case constant name. The constructor that takes only a location uses the shared
 * STORAGE_METHOD descriptor, whose default is NONE; the other two accept a caller's descriptor.
 */
package com.melnodor.sb.ir.metadata;

import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

/**
 * The storage method of a stateful operator ("storage-method"). NONE means "use the module's
 * setting". Strings go through StorageMethod.parse, so deprecated names map to their replacement.
 */
public class AttrStorageMethod extends AttrEnum<StorageMethod>
{
    /**
     * create takes the enum class from NONE, so this descriptor can resolve text for any
     * StorageMethod constant.
     */
    public static final EnumDesc<StorageMethod> STORAGE_METHOD =
        EnumDesc.create("storage-method", StorageMethod.NONE).noSerializeDefault();

    public AttrStorageMethod(LocatedItem location)
    {
        this(STORAGE_METHOD, location);
    }

    public AttrStorageMethod(EnumDesc<StorageMethod> desc, LocatedItem location)
    {
        super(desc, location);
    }

    public AttrStorageMethod(Desc<StorageMethod> desc, LocatedItem location)
    {
        super(desc, location);
    }

    /**
     * Written as StorageMethod.parse reads it: the name in lower case.
     */
    @Override
    protected String getValueAsSerializedString()
    {
        StorageMethod value = get();
        // Bypasses AttrEnum's toString and alternative-name rules, so what is written is always a
        // constant name that StorageMethod.parse reads back.
        return value == null ? null : value.name().toLowerCase();
    }

    public void setStorageMethod(Loc<StorageMethod> storageMethod)
    {
        set(storageMethod);
    }

    public StorageMethod getStorageMethod()
    {
        return get();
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
        // A name that parse rejects raises TypecheckException. Its message is passed on as a
        // warning and the attribute is emptied instead of failing the load.
        try
        {
            set(Loc.wrap(StorageMethod.parse(s), strValue));
        }
        catch (TypecheckException e)
        {
            Msg.warn(e.getMessage());
            clear();
        }
    }
}
