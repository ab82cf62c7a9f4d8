/*
 * IR node for a data construct, built on BoxIr and adding a required type attribute, an optional
 * description and a pointer to a parameter object. getChildren appends type, dataParams and
 * description after BoxIr's children, so BaseIr's copying, equality and printing cover them in
 * that order.
 */
package com.melnodor.sb.ir;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.ir.metadata.AttrString;
import com.melnodor.sb.ir.metadata.Desc;
import com.melnodor.sb.ir.metadata.ElementDescriptor;
import com.melnodor.sb.ir.parameters.DataParamsFactoryIr;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;

import java.util.List;

@ElementDescriptor(name = "data")
public class DataConstructIr extends BoxIr
{
    /**
     * TYPE is a required XML attribute; DESCRIPTION is optional.
     */
    private static final Desc<String> TYPE = new Desc<String>("type").required().xmlAttr();
    private static final Desc<String> DESCRIPTION = new Desc<String>("description").xmlAttr();
    
    private final ObjPtrIr<BaseIr> dataParams;
    private final AttrString type;
    private final AttrString description;
    
    /**
     * Sets the name and type, then asks DataParamsFactoryIr to build the parameter object for that
     * type; its checked StreamBaseException is rethrown unchecked.
     */
    public DataConstructIr(LocatedString name, String typeName)
    {
        this(name.getLocation());
        name().set(name);
        type().set(typeName);
        
        try
        {
            dataParams.setReference(DataParamsFactoryIr.createParams(type().getLocated()));
        }
        catch (StreamBaseException e)
        {
            // this is safe to throw a runtime exception as this constructor should only be used 
            // by code
            throw new RuntimeException(e);
        }
    }
    
    /**
     * This is the constructor BaseIr.clone calls reflectively; it only creates the member objects,
     * and the other constructor or a later set fills them.
     */
    public DataConstructIr(LocatedItem location)
    {
        super(location);
        dataParams = ObjPtrIr.create(location, BaseIr.class);
        type = new AttrString(TYPE, location);
        description = new AttrString(DESCRIPTION, location);
    }

    @Override
    public List<? extends IrObj> getChildren()
    {
        return childrenWithSuper(super.getChildren(), type, dataParams, description);
    }
    
    @Override
    public <T extends Exception> void visit(IrVisitor<T> visitor) throws T
    {
        visitor.acceptDataConstruct(this);
    }
    
    public AttrString type()
    {
        return type;
    }
    
    public ObjPtrIr<BaseIr> dataParams()
    {
        return dataParams;
    }
        
    public void setDataParams(BaseIr dataIr)
    {
        dataParams.setReference(dataIr);
    }

    @Override
    public AttrString description()
    {
        return description;
    }

    @Override
    public SortPriority getSortPriority()
    {
        // Places data constructs in the DATA sort group.
        return SortPriority.DATA;
    }
}
