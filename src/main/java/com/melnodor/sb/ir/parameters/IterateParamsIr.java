/*
 * Holds the iterate operator's three expression params, its output target list and its storage
 * method, all exposed through getOperatorParams. Only iterate-expr is required, so the condition
 * and the where clause may be left unset. Unlike gather, visit goes through the generic
 * acceptOpParams hook, so visitors tell this class apart by its type rather than by its hook.
 * getAttrStorageMethod returns the same storage-method object that getOperatorParams lists.
 */
package com.melnodor.sb.ir.parameters;

import com.melnodor.sb.ir.IrObj;
import com.melnodor.sb.ir.metadata.AttrStorageMethod;
import com.melnodor.sb.ir.metadata.AttrString;
import com.melnodor.sb.ir.metadata.Desc;
import com.melnodor.sb.ir.targetlist.TargetListIr;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.util.LocatedItem;

import java.util.Arrays;
import java.util.List;

/**
 * Parameters of the iterate operator: the list expression to iterate over, an optional condition
 * on each element and filter on the input, and the output target list.
 */
public class IterateParamsIr extends BaseOpParamsIr implements IStorageMethodParamOwner
{
    /**
     * All three are expressions; only this one is also required.
     */
    private static final Desc<String> ITERATE_EXPR = new Desc<String>("iterate-expr").expr().required();
    private static final Desc<String> ITERATE_COND = new Desc<String>("iterate-cond").expr();
    private static final Desc<String> ITERATE_WHERE = new Desc<String>("iterate-where").expr();

    private final AttrString iterateExpr;
    private final AttrString iterateCond;
    private final AttrString iterateWhere;
    private final TargetListIr targetList;
    private final AttrStorageMethod storageMethod;

    public IterateParamsIr(LocatedItem location)
    {
        super(location);
        iterateExpr = new AttrString(ITERATE_EXPR, location);
        iterateCond = new AttrString(ITERATE_COND, location);
        iterateWhere = new AttrString(ITERATE_WHERE, location);
        // Built with the name "input", as in GenericOpParamsIr.
        targetList = new TargetListIr(location, new String[] { "input" });
        storageMethod = new AttrStorageMethod(location);
    }

    @Override
    protected List<? extends IrObj> getOperatorParams()
    {
        return Arrays.asList(iterateExpr, iterateCond, iterateWhere, targetList, storageMethod);
    }

    @Override
    public <T extends Exception> void visit(IrVisitor<T> visitor) throws T
    {
        visitor.acceptOpParams(this);
    }

    public AttrString iterateExpr() { return iterateExpr; }
    public AttrString iterateCond() { return iterateCond; }
    public AttrString iterateWhere() { return iterateWhere; }

    public TargetListIr getTargetList()
    {
        return targetList;
    }

    @Override
    public AttrStorageMethod getAttrStorageMethod()
    {
        return storageMethod;
    }
}
