package com.melnodor.sb.codegen.cg.stmt;

import com.melnodor.sb.codegen.JaninoUtil;
import com.melnodor.sb.codegen.OptimizationContext;
import com.melnodor.sb.codegen.RefactorContext;
import com.melnodor.sb.codegen.cg.IStmtContainer;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.expr.Expr;

import org.codehaus.commons.compiler.CompileException;
import org.codehaus.commons.compiler.Location;
import org.codehaus.janino.Java;

/**
 * Convenience class to allow general statements to be
 * added easily to methods
 *
 */
public abstract class Stmt {

    /**
     * The location is taken when the statement is constructed.
     */
    private Location location = JaninoUtil.getLocation();
    private boolean stayInParent = false;
    private boolean alreadyRefactored = false;

    private Expr retVal = null;
    private boolean hasReturn = false;

    /**
     * Add a comment to the location of this object, if it keeps comments.
     */
    public void addComment(String comment) {
        // Only StackFrameLocations keep comments; with any other location the comment is dropped.
        if (getLocation() instanceof JaninoUtil.StackFrameLocations) {
            JaninoUtil.StackFrameLocations loc = (JaninoUtil.StackFrameLocations)getLocation();
            loc.addComment(comment);
        }
    }

    public abstract Java.BlockStatement createBlockStatement(OptimizationContext opCtxt) throws CompileException;

    @Override
    public String toString() {
        try {
            // A throwaway context is used just to render text. If generation fails, the default
            // Object form is shown.
            return createBlockStatement(new OptimizationContext("dummy")).toString();
        }
        catch (CompileException e) {
            return super.toString();
        }
    }

    /**
     * Marks this {@link Stmt} so that it is not moved out of its original parent
     * during refactoring.
     */
    public void markStayInParent() {
		stayInParent = true;
	}

    /**
     * Order a refactor of the code by this {@link Stmt}
     * @param instance @See {@link Expr#doRefactorStatement(RefactorContext, Type, Expr, boolean)}
     */
    public final void doRefactorStatement(RefactorContext context, Type type, Expr instance, boolean isStatic) {
		// The flag is set before the subclass runs, so isRefactored already reports true while its
		// children are processed.
		forceRefactor();
		refactorStatement(context, type, instance, isStatic);
		// The check runs only with assertions enabled. It always returns true, and its own asserts
		// do the failing.
		assert checkAllChildrenRefactored();
	}

    private boolean checkAllChildrenRefactored() {
		assert isRefactored() : "Not refactored: " + getClass().toString() + " : " + toString();
		// Only direct children of a container are checked.
		if (this instanceof IStmtContainer) {
			((IStmtContainer)this).getStatements().forEach(sub -> {
				assert sub.isRefactored() : "Child of (" + getClass().toString() + " : " + toString()
					+ ") not refactored : " + sub.getClass().toString() + " : " + sub.toString();
			});
		}
		return true;
	}

	protected abstract void refactorStatement(RefactorContext context, Type type, Expr instance, boolean isStatic);

	protected final void forceRefactor() {
		alreadyRefactored  = true;
	}

	public final boolean isRefactored() {
		return alreadyRefactored;
	}

    /**
     * Does this Stmt want to stay in its original block during refactoring
     * @see #markStayInParent()
     */
    public boolean stayInParent() {
		return stayInParent;
	}

    /**
     * Whether the return value has been set.
     */
    public boolean hasReturn() { return hasReturn; }

    /**
     * The return value from this Stmt, null if nothing
     */
    public Expr getRetVal() { return retVal; }

    /**
     * Tells this Stmt what it returns
     * @param expr Expr
     */
    public void setRetVal(Expr expr) {
        // The first non-null value wins. For example, setRetVal(a) then setRetVal(b) keeps a.
        // After setRetVal(null), hasReturn is true but a later value can still be set.
        if (retVal != null) return;
        hasReturn = true;
        retVal = expr;
    }

    /**
     * Location of this statement in the generated code
     */
    public Location getLocation() { return location; }
    public void setLocation(Location location) {
        this.location = location;
    }

}
