/*
 * Base class for expressions that must be bound against an ExprContext before code generation. It
 * holds the children, the location, an optional fixed string form and the wildcard state. The
 * constructor copies the children and takes star status from unbound star children, which must all
 * share a qualifier. bindSingle binds every child through bindList, so list children add several
 * entries, and passes the flat list to the subclass's constructBoundVersion. bindWithSubstitution
 * takes the same path but hands the substitute down to star children.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.expr.visitor.ExprVisitor;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.LocatedStringMap;
import com.melnodor.sb.util.Location;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * This represents an expression that cannot be used in code generation until
 * it is "bound" to an appropriate variable.  That is, given a list of variables,
 * the Namer/unresolved name identifier, it must be able to choose
 * the correct field to bind to its name.
 */
public abstract class UnboundExpr implements SBExpr {
    /**
     * A fixed text set by setStringRep; getStringRep returns it unless it is null or exotic
     * identifier handling is on.
     */
    private String stringRep;
    private List<SBExpr> children = new ArrayList<SBExpr>();
    private boolean starExpr;
    /**
     * Only meaningful when starExpr is true; null then means an unqualified *.
     */
    private SBExpr starQualifier;
    private final Location loc;

    
    public UnboundExpr(Location loc, List<? extends SBExpr> children) throws ExprException {
        // The children are copied into this node's own list, so later changes to the caller's list
        // do not reach it.
        this.children.addAll(children);
        assert(loc != null);
        this.loc = loc;
        this.starExpr = false;
        checkStarQualifier();

    }
    
    public void accept(ExprVisitor v) throws ExprException {
		// When visitEnter returns false, the node and its children are not visited, but visitLeave
		// is still called.
		if(v.visitEnter(this)) {
    		v.visit(this);
    		for(SBExpr expr: children) {
    			expr.accept(v);
    		}
		}
		v.visitLeave(this);
    }
    
    /**
     * The first unbound star child sets this node's qualifier, and every later star child must
     * carry an equal one. For example, t.* with t.* passes, but t.* with * throws in either order.
     * Unbound children are cast to UnboundExpr here.
     */
    private void checkStarQualifier() throws ExprException {
        for(SBExpr child : children) {
            //TODO dont like casting unboundexpr 
            if(!child.isBound()) {
            	UnboundExpr unboundChild = (UnboundExpr) child; 
                if(unboundChild.isStarExpr()) {
                    SBExpr childQualifier = unboundChild.getStarQualifier();
                    if(!starExpr) {
                        this.starExpr = true;
                        this.starQualifier = childQualifier;
                    } else if(starQualifier == null) {
                        if(childQualifier != null) {
                            throw new ExprException(loc, "Qualifiers in wildcard expansion expressions must match");
                        }
                    } else if(!starQualifier.equals(childQualifier)) {
                            throw new ExprException(loc, "Qualifiers in wildcard expansion expressions must match");
                    }
                }
            }
        }
    }
    public void setStarQualifier(SBExpr qualifier) throws ExprException {
        // The qualifier is pushed down to every unbound star child, and the children are then
        // checked again so they all agree with it.
        this.starExpr = true;
        this.starQualifier = qualifier;
        for(SBExpr childObj : children) {
            if(!childObj.isBound()) {
            	UnboundExpr child = (UnboundExpr) childObj;
                if(child.isStarExpr()) {
                    child.setStarQualifier(qualifier);
                }
            }
        }
        checkStarQualifier();
    }
    
    public boolean hasStarQualifier() {
    	return starQualifier != null;
    }
    
    public SBExpr getStarQualifier() {
    	return starQualifier;
    }
    
    /**
     * {@inheritDoc}
     */
    public int getChildCount() {
        return children.size();
    }
    
    /**
     * {@inheritDoc}
     */
    public SBExpr getChild(int index) {
        return children.get(index);
    }
    
    /**
     * {@inheritDoc}
     */
    public List<? extends SBExpr> getChildren() {
        return children;
    }
    
    /**
     * {@inheritDoc}
     */
    public LocatedString getName() {
        // No name by default; getTarget then returns null.
        return null;
    }
    /**
     * {@inheritDoc}
     */
    public String getNameString() {
        return LocatedString.unwrap(getName());
    }

    /**
     * {@inheritDoc}
     */
    public AsTarget getTarget() {
        LocatedString name = getName();
        return name == null ? null : new NamedAsTarget(name); 
    }
    
    /**
     * {@inheritDoc}
     */
    public boolean isBound() {
        return false;
    }
    
    public boolean isStarExpr() {
        return this.starExpr;
    }
    
    public boolean isList() {
        return false;
    }
    
    public AggregateExpr bindSingle(ExprContext ctxt) throws ExprException {
        List<AggregateExpr> boundChildren = new LinkedList<AggregateExpr>();
        
        // A child that binds to a list (for example a star AS node expanding to three fields) adds
        // three entries, so subclasses may receive more bound children than they have children.
        for (SBExpr child : getChildren()) {
            boundChildren.addAll(child.bindList(ctxt));
        }
        AggregateExpr ret = constructBoundVersion(ctxt, boundChildren);
        assert(ret.getStringRep() != null);
        return ret;
    }
    
    public List<AggregateExpr> bindList(ExprContext ctxt) throws ExprException {
        return Arrays.asList(bindSingle(ctxt));
    }

    public AggregateExpr bindWithSubstitution(ExprContext ctxt, AggregateExpr subst) throws ExprException {
        List<AggregateExpr> boundChildren = new LinkedList<AggregateExpr>();
        for(SBExpr child : getChildren()) {
            // Children that are already bound are passed on as they are. Only star children
            // receive the substitute, and the rest bind normally.
            if(child.isBound()) {
                boundChildren.add((AggregateExpr) child);
            } else {
            	UnboundExpr unboundChild = (UnboundExpr)child;
                if(unboundChild.isStarExpr()) {
                    boundChildren.add(unboundChild.bindWithSubstitution(ctxt, subst));
                } else {
                    boundChildren.addAll(unboundChild.bindList(ctxt));
                }
            }
        }
        return constructBoundVersion(ctxt, boundChildren);
    }
    
    protected abstract AggregateExpr constructBoundVersion(ExprContext ctxt, List<AggregateExpr> boundChildren) throws ExprException;

    public Location getLocation() {
        return loc;
    }
    public String toString() {
      return getStringRep();
    }
    public final void setStringRep(String s) {
      stringRep = s;
    }
    public final String getStringRep() {
    	return getStringRep(null);
    }
    public final String getStringRep(LocatedStringMap aliases) {
      if (ExprUtil.isHandleExoticIdentifiers() || stringRep == null) {
    	  return getStringRepImpl(aliases);
      } else {
    	  return stringRep;
      }
    }
    
    protected abstract String getStringRepImpl(LocatedStringMap aliases);
    
    /**
     * {@inheritDoc}
     */
    public SBExpr createNamedExpr(String name) throws ExprException {
        return createNamedExpr(LocatedString.wrap(name, this));
    }
    
    /**
     * {@inheritDoc}
     */
    public SBExpr createNamedExpr(LocatedString name) throws ExprException {
        return createTargetedExpr(new NamedAsTarget(name));
    }
        
    /**
     * {@inheritDoc}
     */
    public SBExpr createTargetedExpr(AsTarget target) throws ExprException {
        return unconditionallyCreateTargetedExpr(target);
    }
    
    /**
     * {@inheritDoc}
     */
    public UnboundAs unconditionallyCreateTargetedExpr(AsTarget target) throws ExprException {
        // The new AS node covers the locations of both this expression and the target.
        return new UnboundAs(Location.superSet(this, target), this, target);
    }
    
    /**
     * {@inheritDoc}
     */
    protected AsTarget getQualifiedTarget() {
        return getTarget();
    }

    @Deprecated
    protected void setChild(int i, SBExpr setTo) {
    	// Replaces a child without running checkStarQualifier again.
    	children.set(i, setTo);
    }

    /**
     * {@inheritDoc}
     */
    public abstract SBExpr copyWithDifferentChildren(List<SBExpr> children)
                                                          throws ExprException;
    
    /**
     * {@inheritDoc}
     * <br>The default implementation delegates to copyWithDifferentChildren.
     */
    public SBExpr copyWithDifferentChildren2(List<SBExpr> children)
                                                                  throws ExprException {
        return copyWithDifferentChildren(children);
    }
    
    /**
     * {@inheritDoc}
     * <br>The default implementation refactors each child and copies this
     * expression with all the new children.
     * <br>Subclasses with more information are encouraged to override as appropriate. 
     */
	public SBExpr refactor(RefactorContext refactorCtxt) throws ExprException {
        // Each child is refactored in order and the node is rebuilt through
        // copyWithDifferentChildren.
        List<SBExpr> refactored = new ArrayList<SBExpr>(children.size());
        for (SBExpr c : children) {
            refactored.add(c.refactor(refactorCtxt));
        }
        return copyWithDifferentChildren(refactored);
    }
	
    /**
     * {@inheritDoc}
     * <br>The default implementation returns Double.MAX_VALUE
     */
    public double getPrecedence() {
        // Maximum precedence by default, so this node is never treated as lower-precedence than
        // its neighbours.
        return Double.MAX_VALUE;
    }
}
