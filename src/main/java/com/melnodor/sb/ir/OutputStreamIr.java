/*
 * Models an application's output stream: the box's own data plus a schema reference, a strict
 * flag, a filtering predicate, a scope and connection settings. All of these are children for tree
 * walkers, and getSortPriority places output streams late when boxes are ordered.
 */
package com.melnodor.sb.ir;

import com.melnodor.sb.ir.metadata.AttrBool;
import com.melnodor.sb.ir.metadata.AttrEnum;
import com.melnodor.sb.ir.metadata.AttrString;
import com.melnodor.sb.ir.metadata.Desc;
import com.melnodor.sb.ir.metadata.ElementDescriptor;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.runtime.Module;
import com.melnodor.sb.util.LocatedItem;

import java.util.List;

/**
 * An output stream of the application. An optional declared schema is checked against what flows
 * in (strictly, unless strict is false); an optional predicate filters what is delivered.
 */
@ElementDescriptor(name = "output-stream")
public class OutputStreamIr extends BoxIr
{
    private static final Desc<Boolean> STRICT = new Desc<Boolean>("strict", true).noSerializeDefault().xmlAttr();
    /**
     * Uses an expression descriptor rather than an XML attribute, unlike the other settings
     * declared here.
     */
    private static final Desc<String> PREDICATE = new Desc<String>("predicate").expr();

    private final SchemaReferenceIr schemaRef;
    private final AttrBool strict;
    private final AttrString predicate;
    private final AttrEnum<Module.Scope> scope;
    private final AttrString connection;
    private final AttrString connectionWhere;

    public OutputStreamIr(LocatedItem location)
    {
        super(location);
        // The schema, scope and both connection settings reuse InputStreamIr's descriptors, so
        // input and output streams carry the same attribute names and metadata for them.
        schemaRef = new SchemaReferenceIr(InputStreamIr.SCHEMA, location);
        strict = new AttrBool(STRICT, location);
        predicate = new AttrString(PREDICATE, location);
        scope = new AttrEnum<Module.Scope>(InputStreamIr.SCOPE, location);
        connection = new AttrString(InputStreamIr.CONNECTION, location);
        connectionWhere = new AttrString(InputStreamIr.CONNECTION_WHERE, location);
    }

    @Override
    public List<? extends IrObj> getChildren()
    {
        // This is the order in which walkers meet the children: the box data, then the schema
        // reference, strict, predicate, scope, connection and connectionWhere.
        return childrenWithSuper(super.getChildren(), schemaRef, strict, predicate, scope, connection,
                connectionWhere);
    }

    @Override
    public <T extends Exception> void visit(IrVisitor<T> visitor) throws T
    {
        visitor.acceptOutputStream(this);
    }

    @Override
    public SortPriority getSortPriority()
    {
        // In SortPriority, OUTPUT_STREAM is declared after OPERATOR and before ERROR_STREAM.
        return SortPriority.OUTPUT_STREAM;
    }

    public SchemaReferenceIr schemaRef()
    {
        return schemaRef;
    }

    public AttrBool strict()
    {
        return strict;
    }

    public AttrString predicate()
    {
        return predicate;
    }

    public AttrEnum<Module.Scope> scope()
    {
        return scope;
    }

    public AttrString connection()
    {
        return connection;
    }

    public AttrString connectionWhere()
    {
        return connectionWhere;
    }
}
