package com.melnodor.sb.expr.op;

import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;

public class CClassOp extends CTypedOp {
    /**
     * Looked up once in the constructor, so a class without a matching constructor fails when the
     * op is created, not at each call.
     */
    final Constructor<? extends AggregateExpr> ctor;

    /**
     *
     * @param functionName
     *            The name of this function or operator, for diagnostics.
     * @param opClass
     *            The class that implements this Op. Must have a public constructor
     *            that takes a Location followed by the same number of AggregateExpr
     *            arguments as the types parameter here.
     * @param types
     *            The types of the arguments to the constructor of the given Class.
     */
    public CClassOp(String functionName, Class<? extends AggregateExpr> opClass, CType[] types) {
        super(functionName, types);
        ctor = getConstructorForClass(opClass, types.length);
    }

    /**
     * Instantiates an expression of the class given to this object's constructor.
     *
     * @param loc
     *            The Location object for the created expression.
     * @param p
     *            Contextual information about the environment in which this
     *            expression appears.
     * @param child
     *            The child expressions of this expression.
     */
    @Override
    public AggregateExpr instantiateExact(
            Location loc, ExprContext p, AggregateExpr[] child) throws ExprException {
        return instantiateExact(loc, ctor, child);
    }

    /**
     * Helper method to get a constructor.
     */
    public static Constructor<? extends AggregateExpr> getConstructorForClass(
            Class<? extends AggregateExpr> opClass, int numArgs) {
        /*
         * Find the public Constructor that takes a Location followed by numArgs
         * AggregateExpr arguments. Fail if there is none.
         */
        final Class<?>[] ctorArgTypes = new Class<?>[numArgs + 1];
        // For numArgs 2 the signature is (Location, AggregateExpr, AggregateExpr).
        Arrays.fill(ctorArgTypes, AggregateExpr.class);
        ctorArgTypes[0] = Location.class;
        StringBuilder ctorString = new StringBuilder();
        // Lists every public constructor, used only in the error message if the lookup fails.
        for (@SuppressWarnings("rawtypes") Constructor c : opClass.getConstructors()) {
            ctorString.append(c.toGenericString());
            ctorString.append(", ");
        }
        try {
            // getConstructor matches only public constructors whose parameter types are exactly
            // these classes.
            return opClass.getConstructor(ctorArgTypes);
        }
        catch (NoSuchMethodException e) {
            throw new IllegalArgumentException(Msg.format(
                    "{0} has no public constructor with {1} CExpr arguments; options are {2}",
                    opClass.getName(), numArgs, ctorString.toString()));
        }
    }

    /**
     * Helper method to instantiate using a previously looked-up constructor.
     */
    public static AggregateExpr instantiateExact(Location loc,
            Constructor<? extends AggregateExpr> ctor, AggregateExpr[] args)
    throws ExprException {
        try {
            // an ExprException thrown by the constructor is rethrown as is
            final Object[] newArgs = new Object[args.length + 1];
            // the constructor's first parameter is always a Location
            newArgs[0] = loc;
            // Children go after the Location, in order; their count must equal the constructor's
            // numArgs.
            System.arraycopy(args, 0, newArgs, 1, args.length);
            return ctor.newInstance(newArgs);
        }
        catch (InvocationTargetException e) {
            // Any other cause is wrapped with the expression's location.
            if (e.getCause() instanceof ExprException)
                throw (ExprException) e.getCause();
            throw new ExprException(loc, e);
        }
        catch (Exception e) {
            // Covers reflection failures such as an abstract class, no access, or a wrong argument
            // count.
            throw new ExprException(loc, Msg.format(
                    "unable to instantiate class {0}",
                    ctor.getDeclaringClass().getName()), e);
        }
    }

    @Override
    public String toString() {
        // Constructor.getName gives the declaring class's name.
        return ctor.getName();
    }
}
