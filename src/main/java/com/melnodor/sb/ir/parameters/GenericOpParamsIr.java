/*
 * Keeps every setting of the simpler operator kinds in the base class's legacy params and adds one
 * structured child, a target list built with the single name "input". ParamsFactoryIr falls back
 * to this class for any type it does not list.
 */
package com.melnodor.sb.ir.parameters;

import com.melnodor.sb.ir.IrObj;
import com.melnodor.sb.ir.targetlist.TargetListIr;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.util.LocatedItem;

import java.util.Collections;
import java.util.List;

/**
 * Parameters of the operators whose typecheckers read their params by name (map, filter,
 * heartbeat, metronome, delay, lock, unlock, error output, ...): everything stays in the legacy
 * params, except an optional target list.
 */
public class GenericOpParamsIr extends BaseOpParamsIr
{
    private final TargetListIr targetList;

    public GenericOpParamsIr(LocatedItem location)
    {
        super(location);
        // Built with the one name "input", unlike the gather target list, which gets no names
        // array.
        targetList = new TargetListIr(location, new String[] { "input" });
    }

    @Override
    protected List<? extends IrObj> getOperatorParams()
    {
        return Collections.singletonList(targetList);
    }

    @Override
    public <T extends Exception> void visit(IrVisitor<T> visitor) throws T
    {
        visitor.acceptOpParams(this);
    }

    public TargetListIr getTargetList()
    {
        return targetList;
    }
}
