/*
 * Holds a lock set's one required param, the key schema, as a schema reference rather than a plain
 * string; it is the only child given to the base class. Data-reference code identifies it by the
 * fixed id "lockset", and visitors reach it through acceptOpParams.
 */
package com.melnodor.sb.ir.parameters;

import com.melnodor.sb.ir.IrObj;
import com.melnodor.sb.ir.SchemaReferenceIr;
import com.melnodor.sb.ir.metadata.Desc;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.util.LocatedItem;

import java.util.Collections;
import java.util.List;

/**
 * Parameters of a lock set: the schema of the keys that lock and unlock operators lock on.
 */
public class LockSetDataParamsIr extends BaseOpParamsIr implements DataRefIdentified
{
    private static final Desc<String> KEY_SCHEMA = new Desc<String>("key-schema").required();

    private final SchemaReferenceIr keySchemaRef;

    public LockSetDataParamsIr(LocatedItem location)
    {
        super(location);
        // Unlike the other params classes, the descriptor is wrapped in a SchemaReferenceIr
        // instead of an AttrString.
        keySchemaRef = new SchemaReferenceIr(KEY_SCHEMA, location);
    }

    @Override
    protected List<? extends IrObj> getOperatorParams()
    {
        return Collections.singletonList(keySchemaRef);
    }

    @Override
    public <T extends Exception> void visit(IrVisitor<T> visitor) throws T
    {
        visitor.acceptOpParams(this);
    }

    public SchemaReferenceIr keySchemaRef()
    {
        return keySchemaRef;
    }

    @Override
    public String getDataRefId()
    {
        // Same for every lock set; distinct from "jdbc" and "querytable".
        return "lockset";
    }
}
