/*
 * Holds the union operator's params: a reference to a named schema, a strictness flag and a
 * storage method. Unlike the generic params classes, visit dispatches to acceptUnionParams, which
 * gives visitors a hook just for unions; in BaseVisitorIr that hook still falls back to
 * acceptBaseOpParams. getStrict unwraps the flag into its located value.
 */
package com.melnodor.sb.ir.parameters;

import com.melnodor.sb.ir.IrObj;
import com.melnodor.sb.ir.SchemaReferenceIr;
import com.melnodor.sb.ir.metadata.AttrBool;
import com.melnodor.sb.ir.metadata.AttrStorageMethod;
import com.melnodor.sb.ir.metadata.Desc;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocatedItem;

import java.util.Arrays;
import java.util.List;

/**
 * Parameters of the union operator: an optional declared output schema and whether the inputs
 * must have exactly the same schema (strict) or are merged into one.
 */
public class UnionParamsIr extends BaseOpParamsIr implements IStorageMethodParamOwner
{
    /**
     * The schema name has neither a default nor required(), so the reference may stay unset;
     * strict defaults to true.
     */
    private static final Desc<String> SCHEMA = new Desc<String>("schema-name");
    private static final Desc<Boolean> STRICT = new Desc<Boolean>("strict", true);

    private final SchemaReferenceIr schemaRef;
    private final AttrBool strict;
    private final AttrStorageMethod storageMethod;

    public UnionParamsIr(LocatedItem location)
    {
        super(location);
        schemaRef = new SchemaReferenceIr(SCHEMA, location);
        strict = new AttrBool(STRICT, location);
        storageMethod = new AttrStorageMethod(location);
    }

    @Override
    protected List<? extends IrObj> getOperatorParams()
    {
        return Arrays.asList(schemaRef, strict, storageMethod);
    }

    @Override
    public <T extends Exception> void visit(IrVisitor<T> visitor) throws T
    {
        visitor.acceptUnionParams(this);
    }

    public SchemaReferenceIr schemaRef()
    {
        return schemaRef;
    }

    public AttrBool strict()
    {
        return strict;
    }

    /**
     * Returns the flag's value paired with its location, taken from getLocated, rather than the
     * attribute object that strict() returns.
     */
    public Loc<Boolean> getStrict()
    {
        return strict.getLocated();
    }

    @Override
    public AttrStorageMethod getAttrStorageMethod()
    {
        return storageMethod;
    }
}
