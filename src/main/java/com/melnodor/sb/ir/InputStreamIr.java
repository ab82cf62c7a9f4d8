/*
 * Models an application input stream. It holds a schema reference, a scope, and the name and
 * filter of a connection that can feed the stream. All four are built at the stream's location and
 * listed after the inherited box children. The stream sorts with the other input streams, and
 * visitors reach it through acceptInputStream.
 */
package com.melnodor.sb.ir;

import com.melnodor.sb.ir.metadata.AttrEnum;
import com.melnodor.sb.ir.metadata.AttrString;
import com.melnodor.sb.ir.metadata.Desc;
import com.melnodor.sb.ir.metadata.ElementDescriptor;
import com.melnodor.sb.ir.metadata.EnumDesc;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.runtime.Module;
import com.melnodor.sb.util.LocatedItem;

import java.util.List;

/**
 * An input stream of the application: its schema, its scope (public streams can be enqueued to
 * from outside) and an optional container connection that feeds it.
 */
@ElementDescriptor(name = "stream")
public class InputStreamIr extends BoxIr
{
    /** A schema reference in its usual form: the attribute "schema" names a schema, or a nested
     * schema element is private. */
    static final Desc<String> SCHEMA = new Desc<String>("schema").xmlAttr();
    /**
     * Defaults to PUBLIC and is flagged noSerializeDefault, so only a stream that is not public
     * carries an explicit scope attribute.
     */
    static final EnumDesc<Module.Scope> SCOPE = EnumDesc.create("scope", Module.Scope.PUBLIC).noSerializeDefault().xmlAttr();
    /**
     * The connection and its where clause are plain string attributes; neither is required and
     * neither has a default.
     */
    static final Desc<String> CONNECTION = new Desc<String>("connection").xmlAttr();
    static final Desc<String> CONNECTION_WHERE = new Desc<String>("connection-where").xmlAttr();

    private final SchemaReferenceIr schemaRef;
    private final AttrEnum<Module.Scope> scope;
    private final AttrString connection;
    private final AttrString connectionWhere;

    public InputStreamIr(LocatedItem location)
    {
        super(location);
        // Other classes in this package can use the package-visible SCHEMA descriptor to read a
        // schema reference in the same usual form.
        schemaRef = new SchemaReferenceIr(InputStreamIr.SCHEMA, location);
        scope = new AttrEnum<Module.Scope>(SCOPE, location);
        connection = new AttrString(CONNECTION, location);
        connectionWhere = new AttrString(CONNECTION_WHERE, location);
    }

    @Override
    public List<? extends IrObj> getChildren()
    {
        // The order is the box children, schema, scope, connection, then connection-where; copies
        // and diffs pair children by this position.
        return childrenWithSuper(super.getChildren(), schemaRef, scope, connection, connectionWhere);
    }

    @Override
    public <T extends Exception> void visit(IrVisitor<T> visitor) throws T
    {
        visitor.acceptInputStream(this);
    }

    @Override
    public SortPriority getSortPriority()
    {
        // ErrorInputStreamIr returns the same priority, so the two kinds of input stream sort
        // together.
        return SortPriority.INPUT_STREAM;
    }

    public SchemaReferenceIr schemaRef()
    {
        return schemaRef;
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
