/*
 * Sets the common contract of expression-tree nodes, bound or not: walking and visiting children,
 * rendering text, naming, and binding into AggregateExprs through an ExprContext. Binding has two
 * entry points. bindSingle yields one value. bindList yields several, as UnboundDefExpr shows: its
 * bindList returns one bound node per entry, and its bindSingle accepts only a single entry.
 * Naming and copy methods return an SBExpr, so callers must use the returned node.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.expr.visitor.ExprVisitor;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.LocatedStringMap;
import com.melnodor.sb.util.Location;

import java.util.List;

/**
 * A node of an expression tree, before or after binding. The walker builds unbound nodes
 * ({@link UnboundExpr}) from the parse tree; binding them in an {@link ExprContext} gives typed
 * {@link AggregateExpr}s, which are their own bound form.
 */
public interface SBExpr extends LocatedItem {

    void accept(ExprVisitor v) throws ExprException;

    List<? extends SBExpr> getChildren();

    int getChildCount();

    SBExpr getChild(int i);

    /** True for a typed expression, false for a node that still has to be bound. */
    boolean isBound();

    /** True for "*" or "x.*" and for expressions built around one (they expand to several). */
    boolean isStarExpr();

    /** True for a node that stands for a list of expressions rather than one. */
    boolean isList();

    Location getLocation();

    String getStringRep();

    /**
     * aliases maps names to replacement names used only in the printed text; UnboundFieldReference
     * applies it to its own name.
     */
    String getStringRep(LocatedStringMap aliases);

    void setStringRep(String s);

    LocatedString getName();

    String getNameString();

    AsTarget getTarget();

    /**
     * ListElementExpr returns 110 here; its list child must meet the same 110, while its index
     * child needs 0 because the index sits inside brackets.
     */
    double getPrecedence();

    SBExpr createNamedExpr(String name) throws ExprException;

    SBExpr createNamedExpr(LocatedString name) throws ExprException;

    SBExpr createTargetedExpr(AsTarget target) throws ExprException;

    /** This expression with the output name given by target (for "expr as name"). */
    SBExpr unconditionallyCreateTargetedExpr(AsTarget target) throws ExprException;

    AggregateExpr bindSingle(ExprContext ctxt) throws ExprException;

    List<? extends AggregateExpr> bindList(ExprContext ctxt) throws ExprException;

    /**
     * UnboundElementReference and UnboundFieldReference pass themselves to their own matching
     * method on the RefactorContext.
     */
    SBExpr refactor(RefactorContext refactorCtxt) throws ExprException;

    SBExpr copyWithDifferentChildren2(List<SBExpr> children) throws ExprException;
}
