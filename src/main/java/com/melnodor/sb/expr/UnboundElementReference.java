/*
 * Parses l[i] into an unbound node with two children. Binding checks that the first child is a
 * list and that the second can be coerced to int, then produces a ListElementExpr. The generated
 * code starts the result as the element type's null value. Only when both operands are non-null
 * does it normalize the index, check bounds and assign the element. The bound form keeps the
 * unbound text through setStringRep.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.Op;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.expr.type.CListType;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.util.LocatedStringMap;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;

import java.util.Arrays;
import java.util.List;

/**
 * "l[i]": element i of the list l. A negative index counts from the end (l[-1] is the last
 * element); an index outside the list is an error at run time; a null list or index gives null.
 */
public class UnboundElementReference extends UnboundExpr {

    public UnboundElementReference(SBExpr aggr, SBExpr index) throws ExprException {
        // The node's location spans both operands, from the list to the index.
        super(Location.superSet(aggr, index), Arrays.asList(aggr, index));
    }

    @Override
    protected AggregateExpr constructBoundVersion(ExprContext ctxt, List<AggregateExpr> boundChildren) throws ExprException {
        AggregateExpr list = boundChildren.get(0);
        AggregateExpr index = boundChildren.get(1);
        if (!(list.getType() instanceof CListType))
            throw new ExprException(list.getLocation(), Msg.format("Expression \"{0}\" is of type {1}, not a list, so it cannot be indexed",
                    list.getStringRep(), list.getType()));
        // Any index type the Coercer accepts for INT is allowed, and the bound node always
        // receives an int-typed index.
        if (!Coercer.canCoerce(index.getType(), CType.INT))
            throw new ExprException(index.getLocation(), Msg.format("List index \"{0}\" must be an int, not {1}",
                    index.getStringRep(), index.getType()));
        ListElementExpr ret = new ListElementExpr(getLocation(), list, Coercer.coerce(index, CType.INT));
        // Keeps the source text as written, without alias substitution, on the bound node.
        ret.setStringRep(getStringRep());
        return ret;
    }

    @Override
    protected String getStringRepImpl(LocatedStringMap aliases) {
        return getChild(0).getStringRep(aliases) + "[" + getChild(1).getStringRep(aliases) + "]";
    }

    @Override
    public SBExpr copyWithDifferentChildren(List<SBExpr> children) throws ExprException {
        return new UnboundElementReference(children.get(0), children.get(1));
    }

    @Override
    public SBExpr refactor(RefactorContext refactorCtxt) throws ExprException {
        return refactorCtxt.refactorElementReference(this);
    }

    /** The bound form: the element of a list value. */
    public static class ListElementExpr extends CExpr {

        public ListElementExpr(Location loc, AggregateExpr list, AggregateExpr index) {
            // The result type is the list's element type; this cast relies on a list-typed first
            // child, which constructBoundVersion checks.
            super(loc, ((CListType) list.getType()).getElementType(), list, index);
        }

        @Override
        protected CValue calculateImpl(GenerationContext genCtxt) {
            CListType listType = (CListType) getChild(0).getType();
            CValue list = getChild(0).calculate(genCtxt);
            CValue index = getChild(1).calculate(genCtxt);
            // res starts as the type's null value, which is the result whenever the list or the
            // index is null.
            CVarDecl res = new CVarDecl(getType(), CG.unique("element"), genCtxt, getType().createNullValue());
            // Code emitted into notNull runs only when neither value is null.
            GenerationContext notNull = genCtxt.startIf(Op.AND(Op.NOT(list.nullExpr()), Op.NOT(index.nullExpr())));
            Expr given = index.toExternalExpression(notNull);
            // The normalized position is held in its own int variable, so the bounds check and the
            // element read use the same value; the check also receives the index as given.
            VarDecl at = new VarDecl(Type.INT, CG.unique("at"), listType.normalizeIndex(list, given)).addTo(notNull);
            listType.doCheckBoundsExpr(notNull, list, at.ref(), given, false);
            res.assignFrom(notNull, listType.getElementValue(list, at.ref()));
            notNull.endIf();
            return res;
        }

        @Override
        public boolean isPurelyFunctional() {
            // The value depends only on the two children.
            return true;
        }

        @Override
        protected String getStringRepImpl() {
            // Only the list goes through printChild, which applies the child precedence rule; the
            // bracketed index is printed plain.
            return printChild(0) + "[" + getChild(1).getStringRep() + "]";
        }

        @Override
        public double getPrecedence() {
            return 110;
        }

        @Override
        public double getPrecedenceRequiredForChild(int childNum) {
            // Only the list child, not the bracketed index, has to meet the 110 level.
            return childNum == 0 ? 110 : 0;
        }

        @Override
        public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
            // Rebuilds without the list and int checks of constructBoundVersion, so the new
            // children must already fit.
            return new ListElementExpr(getLocation(), children.get(0), children.get(1));
        }
    }
}
