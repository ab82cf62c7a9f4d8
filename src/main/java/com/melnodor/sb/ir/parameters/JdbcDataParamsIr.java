/*
 * Holds a JDBC table's single required param, the data-source name, as the only child given to the
 * base class. Data-reference code identifies it by the fixed id "jdbc", and visitors reach it
 * through the generic acceptOpParams hook.
 */
package com.melnodor.sb.ir.parameters;

import com.melnodor.sb.ir.IrObj;
import com.melnodor.sb.ir.metadata.AttrString;
import com.melnodor.sb.ir.metadata.Desc;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.util.LocatedItem;

import java.util.Collections;
import java.util.List;

/**
 * Parameters of a JDBC table: the data source (named in the server configuration) that query
 * operators using it run against.
 */
public class JdbcDataParamsIr extends BaseOpParamsIr implements DataRefIdentified
{
    private static final Desc<String> DATA_SOURCE = new Desc<String>("jdbc-data-source").required();

    private final AttrString dataSource;

    public JdbcDataParamsIr(LocatedItem location)
    {
        super(location);
        dataSource = new AttrString(DATA_SOURCE, location);
    }

    @Override
    protected List<? extends IrObj> getOperatorParams()
    {
        return Collections.singletonList(dataSource);
    }

    @Override
    public <T extends Exception> void visit(IrVisitor<T> visitor) throws T
    {
        visitor.acceptOpParams(this);
    }

    public AttrString dataSource()
    {
        return dataSource;
    }

    @Override
    public String getDataRefId()
    {
        // Fixed per class, so every JDBC table reports the same id, distinct from "lockset" and
        // "querytable".
        return "jdbc";
    }
}
