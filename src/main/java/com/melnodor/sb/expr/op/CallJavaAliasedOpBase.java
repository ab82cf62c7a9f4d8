/*
 * Shared base for Java-backed functions and aggregates registered under an alias. It stores the
 * alias, the class and the declared argument types, kept as complete types when known and always
 * as data types. score first checks the count, allowing one open trailing slot when isVararg is
 * set. It then asks the subclass's checkMethodResolution whether the Java code accepts the actual
 * types and finally charges one point per argument whose data type differs from the declared one.
 * instantiate passes the arguments through unchanged to instantiateExact.
 */
package com.melnodor.sb.expr.op;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.TypedExpr;
import com.melnodor.sb.expr.type.CUtil;
import com.melnodor.sb.util.Location;

/**
 * A function (or aggregate) implemented by a Java class and registered under an alias: it
 * accepts the arguments the Java method (or class) accepts, as decided by
 * {@link #checkMethodResolution}; an exact match of the declared signature scores best.
 */
public abstract class CallJavaAliasedOpBase extends COp {

    protected final String alias;
    protected final Class<?> callee;
    /** The declared argument types (complete), or null when only data types are known. */
    protected final CompleteDataType[] signature;
    /** The declared argument data types. */
    protected final DataType[] dataTypes;
    protected final boolean isVararg;

    protected CallJavaAliasedOpBase(String alias, Class<?> callee, CompleteDataType[] signature, boolean isVararg) {
        this.alias = alias;
        this.callee = callee;
        // The array is cloned, so later changes to the caller's array do not alter the op.
        this.signature = signature == null ? null : signature.clone();
        this.dataTypes = new DataType[signature == null ? 0 : signature.length];
        for (int i = 0; i < dataTypes.length; i++)
            dataTypes[i] = signature[i] == null ? null : signature[i].getDataType();
        this.isVararg = isVararg;
    }

    protected CallJavaAliasedOpBase(String alias, Class<?> callee, DataType[] dataTypes, boolean isVararg) {
        this.alias = alias;
        this.callee = callee;
        this.signature = null;
        // A null array becomes an empty one, so score can read dataTypes.length without a null
        // check.
        this.dataTypes = dataTypes == null ? new DataType[0] : dataTypes.clone();
        this.isVararg = isVararg;
    }

    @Override
    protected String getFunctionName() {
        return alias;
    }

    public Class<?> getCallee() {
        return callee;
    }

    @Override
    public long score(TypedExpr[] args, boolean canCoerceAll) {
        // Without varargs the argument count must equal the declared count exactly.
        if (!isVararg && args.length != dataTypes.length)
            return Long.MAX_VALUE;
        // With varargs the last declared slot may receive no arguments. For example, 3 declared
        // types accept 2 or more arguments.
        if (isVararg && args.length < dataTypes.length - 1)
            return Long.MAX_VALUE;
        try {
            // Any exception from resolution, checked or not, means the Java code cannot take these
            // types, so the op is ruled out rather than failing the lookup.
            checkMethodResolution(Location.NOWHERE, CUtil.toCompleteDataTypes(args));
        } catch (ExprException e) {
            return Long.MAX_VALUE;
        } catch (RuntimeException e) {
            return Long.MAX_VALUE;
        }
        // Exact data types first, then matches through widening or varargs.
        long cost = 0;
        // Cost counts arguments that are not exact data-type matches, including every argument
        // past the declared types. For example, if declared (DOUBLE, STRING) is resolved for
        // arguments (INT, STRING), the cost is 1.
        for (int i = 0; i < args.length; i++) {
            DataType want = i < dataTypes.length ? dataTypes[i] : null;
            if (want == null || args[i].getType() == null || args[i].getType().getDataType() != want)
                cost++;
        }
        return cost;
    }

    @Override
    public AggregateExpr instantiate(Location loc, ExprContext ctxt, AggregateExpr[] args) throws ExprException {
        // No coercion is applied here; the Java side's argument conversion handles any widening.
        return instantiateExact(loc, ctxt, args);
    }

    /** The expression calling the Java code on args (already accepted by score). */
    protected abstract AggregateExpr instantiateExact(Location loc, ExprContext ctxt, AggregateExpr[] args)
            throws ExprException;

    /** Throws when the Java code cannot take arguments of these types. */
    protected abstract void checkMethodResolution(Location loc, CompleteDataType[] argTypes) throws ExprException;
}
