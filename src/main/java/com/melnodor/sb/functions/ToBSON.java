/*
 * Builds the "tobson" operator, which turns one argument into a BLOB of BSON bytes. score accepts
 * only a single argument whose complete type holds no capture. instantiate then picks a generator
 * from a static registry keyed by the argument's DataType; a null-typed argument skips the
 * registry and uses "makeNull". Each registry entry names a BSONUtil static method. BasicToBSON
 * emits code that evaluates the child once, then calls that method on the child's external value,
 * or takes BSONUtil.NULL when the child is null.
 */
package com.melnodor.sb.functions;

import com.melnodor.sb.DataType;
import com.melnodor.sb.SchemaUtil;
import com.melnodor.sb.codegen.cg.expr.StaticMethodCall;
import com.melnodor.sb.codegen.cg.expr.StaticVarRef;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.CVarDecl;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.TypedExpr;
import com.melnodor.sb.expr.op.CFunction;
import com.melnodor.sb.expr.op.COp;
import com.melnodor.sb.expr.runtime.BSONUtil;
import com.melnodor.sb.expr.type.CNullType;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Location;

import java.util.List;

/**
 * Turns any StreamBase value, except captures, into a BSON byte array.
 * Null values become the BSON null representation.
 */
public class ToBSON extends COp
{
    public static final String NAME = "tobson";

    @Override
    protected String getFunctionName()
    {
        return NAME;
    }

    private static class BasicToBSON extends CFunction {

        /**
         * Name of the BSONUtil static method that the generated code calls for a non-null child.
         * It is fixed per data type by the registry, or set to "makeNull" for a null-typed
         * argument.
         */
        private final String utilMethodName;
        
        public BasicToBSON (Location loc, AggregateExpr child, String utilMethodName) {
            // The expression's type is BLOB whatever the child's type is.
            super(loc, CType.BLOB, child);
            this.utilMethodName = utilMethodName;
        }

        @Override
        public String getFunctionName()
        {
            return NAME;
        }

        @Override
        protected CValue calculateImpl(GenerationContext genCtxt)
        {
            // The child is calculated before the result variable is added to genCtxt. The result
            // is declared in the outer context, not inside either branch, so the value assigned in
            // both branches can still be read after endIf.
            CVarDecl result = new CVarDecl(CType.BLOB);
            
            GenerationContext gc = genCtxt;
            CValue child = getOnlyChild().calculate(genCtxt);
            result.addTo(genCtxt);
            // startIf returns a nested context for the true branch. Assignments made through gc
            // land in that branch until addElse switches gc to the false branch.
            gc = genCtxt.startIf(child.nullExpr());
            // A null input yields the BSON null value rather than a null blob.
            result.assign(gc, 0, new StaticVarRef(BSONUtil.class, "NULL"));
            gc = gc.addElse();
            
            // The child is converted to its external form inside the else context, so the
            // conversion only runs when the child is not null.
            result.assign(gc,
                    0,
                    new StaticMethodCall(BSONUtil.class, utilMethodName, child.toExternalListElement(gc, EvalException.class )));
            gc = gc.endIf();
                    
            return result;
        }

        @Override
        public AggregateExpr copyWithDifferentChildren(
                List<AggregateExpr> children) throws ExprException
        {
            // Only the first child is used, and the same utilMethodName is kept, so the copy calls
            // the same BSONUtil method.
            return new BasicToBSON(getLocation(), children.get(0), utilMethodName);
        }

        @Override
        public boolean isPurelyFunctional()
        {
            return true;
        }
        
    }
    
    /**
     * Registry functor that builds a BasicToBSON bound to one BSONUtil method name.
     */
    private static class MakeExpr implements DataType.Registry.Functor {
        String utilMethodName;
        
        public MakeExpr(String utilMethodName) {
            this.utilMethodName = utilMethodName;
        }
        
        public AggregateExpr getExpr(Location loc, AggregateExpr arg) {
            return new BasicToBSON(loc, arg, utilMethodName);
        }
    }

    /**
     * Maps each DataType to the MakeExpr that handles it. It is filled once in the static block
     * below, and finishedRegistering is called when that is done.
     */
    private static DataType.Registry<MakeExpr> registry = new DataType.Registry<MakeExpr>();

    static {
        registry.register(DataType.INT, new MakeExpr("makeInt"));
        registry.register(DataType.LONG, new MakeExpr("makeLong"));
        registry.register(DataType.DOUBLE, new MakeExpr("makeDouble"));
        registry.register(DataType.BOOL, new MakeExpr("makeBool"));
        registry.register(DataType.TIMESTAMP, new MakeExpr("makeTimestamp"));
        registry.register(DataType.STRING, new MakeExpr("makeString"));
        registry.register(DataType.BLOB, new MakeExpr("makeBlob"));
        // Tuple, list and function values all share the one makeObjectRepItem conversion.
        registry.register(DataType.TUPLE, new MakeExpr("makeObjectRepItem"));
        registry.register(DataType.LIST, new MakeExpr("makeObjectRepItem"));
        registry.register(DataType.FUNCTION, new MakeExpr("makeObjectRepItem"));
        
        // Captures get an entry so that lookup finds one, but instantiating it throws a
        // RuntimeException instead of building an expression.
        registry.register(DataType.CAPTURE, new MakeExpr("") {
            @Override
            public AggregateExpr getExpr(Location loc, AggregateExpr arg)
            {
                throw new RuntimeException("Captures in BSON not supported");
            }
        });
        // Complete
        registry.finishedRegistering();
    }

    @Override
    public AggregateExpr instantiate(
            Location loc,
            ExprContext ctxt,
            AggregateExpr[] args) throws ExprException
    {
        // Checked before the registry lookup, so a null-typed argument always becomes the BSON
        // null conversion, whatever DataType its type reports.
        if (args[0].getType() instanceof CNullType) {
            return new MakeExpr("makeNull").getExpr(loc, args[0]);
        }
        
        // Only args[0] is looked up; score gives any call with more or fewer than one argument the
        // worst score.
        return registry.get(args[0].getType().getDataType())
                .getExpr(loc, args[0]);
    }

    /**
     * canCoerceAll plays no part in the score. For example, a single int argument scores 0, while
     * two arguments score Long.MAX_VALUE even if neither holds a capture.
     */
    @Override
    public long score(TypedExpr[] args, boolean canCoerceAll)
    {

        // Pretty much everyone can be turned into BSON except the captures.
        // A single argument without captures scores 0, anything else gets
        // the worst score.
        if (args.length == 1 && !SchemaUtil
                        .hasCapture(args[0].getType().createCompleteDataType()))
        {
            return 0;
        }
        else
        {
            return Long.MAX_VALUE;
        }

    }
    
    
}
