/*
 * Builds list values from element expressions coerced to the list's element type at construction.
 * Code generation declares a list variable, allocates its arrays with the element count and
 * assigns each element in index order. Runtime evaluation returns a java.util.List of the
 * children's current values.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.expr.type.CListType;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Location;

import java.util.ArrayList;
import java.util.List;

/**
 * A list built from its elements ([a, b, c]); each element is coerced to the element type.
 */
public class CListExpr extends CExpr {

    public CListExpr(Location loc, CListType type, AggregateExpr[] elements) {
        super(loc, type, coerce(type.getElementType(), elements));
    }

    private static AggregateExpr[] coerce(CType elementType, AggregateExpr[] elements) {
        AggregateExpr[] ret = new AggregateExpr[elements.length];
        for (int i = 0; i < elements.length; i++)
            ret[i] = elements[i].getType().equals(elementType) ? elements[i] : Coercer.coerce(elements[i], elementType);
        return ret;
    }

    @Override
    protected CValue calculateImpl(GenerationContext genCtxt) {
        CListType listType = (CListType) getType();
        CVarDecl res = new CVarDecl(listType);
        // The variable is added to the context before its arrays are generated and elements are
        // assigned into it.
        res.add(genCtxt);
        // For [a, b, c] the arrays are sized 3, and elements are then stored at indices 0, 1 and
        // 2.
        listType.generateNewArrays(res, CG.literal(getChildCount()), genCtxt);
        for (int i = 0; i < getChildCount(); i++)
            listType.getElementLValue(res, CG.literal(i)).assignFrom(genCtxt, getChild(i).calculate(genCtxt));
        return res;
    }

    @Override
    protected Object calculateCurrentValue(RuntimeEnv env) throws ExprException, EvalException {
        List<Object> ret = new ArrayList<Object>(getChildCount());
        for (AggregateExpr e : getChildrenArray())
            ret.add(e.getCurrentValue(env));
        return ret;
    }

    @Override
    public boolean isPurelyFunctional() {
        for (AggregateExpr c : getChildrenArray()) {
            if (!c.isPurelyFunctional())
                return false;
        }
        return true;
    }

    @Override
    protected String getStringRepImpl() {
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < getChildCount(); i++) {
            if (i > 0)
                sb.append(", ");
            sb.append(getChild(i).getStringRep());
        }
        // An empty list renders as [].
        return sb.append(']').toString();
    }

    @Override
    public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
        return new CListExpr(getLocation(), (CListType) getType(), children.toArray(new AggregateExpr[children.size()]));
    }
}
