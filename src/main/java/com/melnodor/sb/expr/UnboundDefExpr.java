/*
 * Binds the entries in order, declaring each value in the context before the next entry is bound,
 * so a later entry can use an earlier entry's name. Each entry must be named and bind to a simple
 * CExpr. A failure throws at once, and names declared by earlier entries stay in the context.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.util.LocatedStringMap;
import com.melnodor.sb.util.Location;

import java.util.ArrayList;
import java.util.List;

/**
 * "@define(e1 as n1, e2 as n2)" in a function body: names values for the statements after it.
 * Binding it declares each name in the context, so the following statements can use them.
 */
public class UnboundDefExpr extends UnboundExpr {

    public UnboundDefExpr(Location loc, List<? extends SBExpr> definitions) throws ExprException {
        super(loc, definitions);
    }

    @Override
    public List<AggregateExpr> bindList(ExprContext ctxt) throws ExprException {
        List<AggregateExpr> ret = new ArrayList<AggregateExpr>();
        for (SBExpr def : getChildren()) {
            // getName is the entry's AS name; its value is the entry's first child.
            if (def.getName() == null)
                throw new ExprException(def.getLocation(), "Each @define entry must be named: expr AS name");
            // The entry's own name is not yet declared while its value is bound.
            AggregateExpr value = def.getChild(0).bindSingle(ctxt);
            if (!(value instanceof CExpr) || !value.isSimpleExpr())
                throw new ExprException(def.getLocation(), "@define values must be simple expressions");
            DeclareExpr decl = new DeclareExpr(def.getName(), value);
            // The name is registered before the next loop turn, which is what lets later entries
            // refer to it.
            ctxt.addVariable(def.getName().getString(), decl);
            ret.add(decl);
        }
        return ret;
    }

    @Override
    public AggregateExpr bindSingle(ExprContext ctxt) throws ExprException {
        // Goes through bindList, so the declarations are already added to ctxt even when the size
        // check then fails.
        List<AggregateExpr> decls = bindList(ctxt);
        if (decls.size() != 1)
            throw new ExprException(getLocation(), "A @define with several entries cannot be used as one value");
        return decls.get(0);
    }

    @Override
    protected AggregateExpr constructBoundVersion(ExprContext ctxt, List<AggregateExpr> boundChildren) throws ExprException {
        // Ignores boundChildren and binds the entries itself, because each must be declared before
        // the next one is bound.
        return bindSingle(ctxt);
    }

    @Override
    protected String getStringRepImpl(LocatedStringMap aliases) {
        StringBuilder sb = new StringBuilder("@define(");
        for (int i = 0; i < getChildCount(); i++) {
            if (i > 0)
                sb.append(", ");
            sb.append(getChild(i).getStringRep(aliases));
        }
        return sb.append(')').toString();
    }

    @Override
    public SBExpr copyWithDifferentChildren(List<SBExpr> children) throws ExprException {
        // Keeps the location; the new children are checked only when bound.
        return new UnboundDefExpr(getLocation(), children);
    }
}
