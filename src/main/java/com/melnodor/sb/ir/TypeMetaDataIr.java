/*
 * Holds two attributes of an application file, its kind and its fully qualified name, as IR
 * children so that visitors and serializers reach them through getChildren. The kind starts as
 * UNDEFINED, and that default is marked so it is not written out, which is how files without a
 * type read back as UNDEFINED.
 */
package com.melnodor.sb.ir;

import com.melnodor.sb.ir.metadata.AttrEnum;
import com.melnodor.sb.ir.metadata.AttrString;
import com.melnodor.sb.ir.metadata.Desc;
import com.melnodor.sb.ir.metadata.ElementDescriptor;
import com.melnodor.sb.ir.metadata.EnumDesc;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.util.LocatedItem;

import java.util.List;

/**
 * What the file is (a module or an interface) and its fully qualified name. Files written before
 * this existed have no type (UNDEFINED): the typechecker then derives it from the file.
 */
@ElementDescriptor(name = "type-metadata")
public class TypeMetaDataIr extends BaseIr
{
    public enum Type
    {
        MODULE,
        INTERFACE,
        UNDEFINED
    }

    /**
     * Written as an attribute, and left out when it still holds the UNDEFINED default.
     */
    private static final EnumDesc<Type> TYPE = EnumDesc.create("type", Type.UNDEFINED).noSerializeDefault().xmlAttr();
    private static final Desc<String> FULLY_QUALIFIED_NAME = new Desc<String>("fully-qualified-name").xmlAttr();

    private final AttrEnum<Type> type;
    private final AttrString fullyQualifiedName;

    public TypeMetaDataIr(LocatedItem location)
    {
        super(location);
        // Both attributes share the location of the object that owns them.
        type = new AttrEnum<Type>(TYPE, location);
        fullyQualifiedName = new AttrString(FULLY_QUALIFIED_NAME, location);
    }

    @Override
    public List<? extends IrObj> getChildren()
    {
        // Children are listed in a fixed order, type first and then the name.
        return children(type, fullyQualifiedName);
    }

    @Override
    public <T extends Exception> void visit(IrVisitor<T> visitor) throws T
    {
        visitor.acceptTypeMetaData(this);
    }

    public AttrEnum<Type> type()
    {
        return type;
    }

    public AttrString fullyQualifiedName()
    {
        return fullyQualifiedName;
    }

    /**
     * Nothing to order; kept so an app sorts all its parts alike.
     */
    public void sort()
    {
    }
}
