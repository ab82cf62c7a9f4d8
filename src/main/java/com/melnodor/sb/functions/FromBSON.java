/*
 * Implements the frombson operator, which turns a blob holding BSON into a typed value, along with
 * fixed-type one-argument forms such as int and stringbson. The two-argument form is scored by
 * score. It is then instantiated by looking up the data type of its second argument in a registry,
 * whose factory builds a BasicFromBSON or a tuple, list or function subclass. Each of these
 * expressions generates code that yields null when the blob or the BSON value is null, and
 * otherwise calls a BSONReader getter. The subclasses pass that getter the schema or type literals
 * it needs.
 */
package com.melnodor.sb.functions;

import com.melnodor.sb.DataType;
import com.melnodor.sb.DataType.Registry;
import com.melnodor.sb.SchemaUtil;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.New;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.CVarDecl;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.TypedExpr;
import com.melnodor.sb.expr.op.CFunction;
import com.melnodor.sb.expr.op.COp;
import com.melnodor.sb.expr.op.CTypedOp;
import com.melnodor.sb.expr.runtime.BSONReader;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Location;

import java.util.Arrays;
import java.util.List;

public class FromBSON extends COp {

    public static final String NAME = "frombson";

    /**
     * One-argument operator that accepts a BLOB and returns a fixed type. No type argument is
     * involved, so the result type comes from the type field.
     */
    private static class SingleArg extends CTypedOp {

        private final CType type;
        private final String utilMethodName;

        public SingleArg(String functionName, CType ret, String utilMethodName) {
            super(functionName, CType.BLOB);
            this.type = ret;
            this.utilMethodName = utilMethodName;
        }

        @Override
        public AggregateExpr instantiateExact(Location loc, ExprContext ctxt, AggregateExpr[] args) throws ExprException {
            // Uses the constructor that takes an explicit CType, so the built expression has a
            // single child, the blob.
            return new BasicFromBSON(loc, getFunctionName(), utilMethodName, args[0], type);
        }
    }
    
    /**
     * Each operator pairs a function name, a result type and the BSONReader getter that the
     * generated code calls. For example, int(b) yields an INT read with peekInt.
     */
    public static COp FROM_INT = new SingleArg("int", CType.INT, "peekInt");
    public static COp FROM_DOUBLE = new SingleArg("double", CType.DOUBLE, "peekDouble");
    public static COp FROM_LONG = new SingleArg("long", CType.LONG, "peekLong");
    public static COp FROM_BOOL = new SingleArg("bool", CType.BOOL, "peekBool");
    public static final String FROM_STRING_NAME = "stringbson";
    public static COp FROM_STRING = new SingleArg(FROM_STRING_NAME, CType.STRING, "peekString");
    
    
    /**
     * Expression shared by every frombson form. The one-child constructor serves the fixed-type
     * operators, and the two-child constructor takes its result type from the type argument.
     */
    private static class BasicFromBSON extends CFunction {
        
        protected final String functionName;
        protected final String utilMethodName;
        public BasicFromBSON(Location loc, String functionName, String utilMethodName, AggregateExpr mainChild, AggregateExpr typeChild) {
            // The type argument is kept as a second child, so copies and the subclasses can read
            // the target type from it again.
            super(loc, typeChild.getType(), mainChild, typeChild);
            this.utilMethodName = utilMethodName;
            this.functionName = functionName;            
        }
        public BasicFromBSON(Location loc, String functionName, String utilMethodName, AggregateExpr mainChild, CType type) {
            super(loc, type, mainChild);
            this.utilMethodName = utilMethodName;
            this.functionName = functionName;            
        }
        
        @Override
        public String getFunctionName() {
            return functionName;
        }
        
        @Override
        public boolean exprEquals(TypedExpr other) {
            // Equality also requires matching function names. Because of short-circuiting, the
            // cast runs only when the base check has passed.
            return super.exprEquals(other) &&  getFunctionName().equals(((BasicFromBSON)other).getFunctionName());
        }
        
        /**
         * Caches exprHashCode. A separate flag is used, so a hash that happens to be 0 is still
         * cached.
         */
        private int hashVal = 0;
        private boolean computed = false;
        @Override
        public int exprHashCode() {
            if (computed)
                return hashVal;
            computed = true;
            // Mixes in the function name, which keeps the hash consistent with exprEquals, since
            // that also compares names.
            return hashVal = super.exprHashCode() * 17 +  functionName.hashCode();
        }

        
        @Override
        protected CValue calculateImpl(GenerationContext genCtxt) {
        
            // The result is declared before the branches, so every branch below assigns the same
            // variable.
            CVarDecl result = new CVarDecl(getType());
            
            CValue child = getChild(0).calculate(genCtxt);
            result.addTo(genCtxt);
            // Two null checks are needed: the blob value itself may be null, and a present blob
            // may encode a BSON null.
            genCtxt = genCtxt.startIf(child.nullExpr());
                //If child.blob IS NULL -> result IS NULL;
                result.assignFrom(genCtxt,getType().createNullValue());
            genCtxt  =genCtxt.addElse();
                // Otherwise read the blob with a BSONReader: a null BSON value gives a null result,
                // anything else is converted through the type's utility getter.
                VarDecl reader = new VarDecl(BSONReader.class, CG.unique("reader"), new New(BSONReader.class,child.componentRef(0)));
                genCtxt.add(reader);
                genCtxt = genCtxt.startIf(reader.call("isNull"));
                    result.assignFrom(genCtxt,getType().createNullValue());
                genCtxt = genCtxt.addElse();
                    // The getter returns the external Java form of the type.
                    // fromExternalExpression then converts it to the internal representation, with
                    // EvalException passed as the exception class.
                    VarDecl javaVersion = new VarDecl(getType().getExternalExpressionType(), null,callReaderGetter(reader));
                    genCtxt.add(javaVersion);
                    
                    result.assignFrom(genCtxt,getType().fromExternalExpression(genCtxt, javaVersion, EvalException.class));
                // This endIf closes the inner isNull branch and the next one closes the outer
                // child-null branch. genCtxt is reassigned after each call because those calls
                // return the context to continue in.
                genCtxt = genCtxt.endIf();
            genCtxt  =genCtxt.endIf();
            return result;
        }
        
        protected Expr callReaderGetter(VarDecl reader) {
            // peekTuple needs a schema argument, so tuple reads must go through the TupleFromBSON
            // override and never reach this default.
            assert(!utilMethodName.equals("peekTuple"));
            return reader.call(utilMethodName);
        }

        /**
         * Declared pure and cacheable, because the generated code reads only the child values.
         */
        @Override
        public boolean isPurelyFunctional() {
            return true;
        }
        
        @Override
        public boolean isCacheable() {
            return true;
        }
        
        @Override
        public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
            // One child means the fixed-type form, so the stored type is kept. With two children,
            // the type is taken from the new second child.
            if (children.size() == 1)
                return new BasicFromBSON(getLocation(), getFunctionName(), utilMethodName, children.get(0), getType());
            return new BasicFromBSON(getLocation(), getFunctionName(), utilMethodName, children.get(0), children.get(1));
        }
    }
    
    /**
     * Reads a tuple by passing the complete schema of the target type to peekTuple as a literal in
     * the generated code.
     */
    private static class TupleFromBSON extends BasicFromBSON {

        public TupleFromBSON(Location loc, AggregateExpr mainChild, AggregateExpr typeChild) {
            super(loc, "frombson",  "peekTuple", mainChild, typeChild);
        }
        @Override
        protected Expr callReaderGetter(VarDecl reader) {
            return reader.call(utilMethodName, CG.literal(getType().createCompleteDataType().getSchema()));
        }
        
        @Override
        public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
            return new TupleFromBSON(getLocation(), children.get(0), children.get(1));
        }
    }
    
    /**
     * Reads a function by passing the argument schema and the return type of the target type as
     * two literals.
     */
    private static class FunctionFromBSON extends BasicFromBSON {
         
            public FunctionFromBSON(Location loc, AggregateExpr mainChild, AggregateExpr typeChild) {
                super(loc, "frombson", "peekFunction", mainChild, typeChild);
            }
            @Override
            protected Expr callReaderGetter(VarDecl reader) {
                return reader.call(utilMethodName,
                                   CG.literal(getType().createCompleteDataType().getArgumentSchema()),
                                   CG.literal(getType().createCompleteDataType().getReturnType()));
            }
            
            @Override
            public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
                return new FunctionFromBSON(getLocation(), children.get(0), children.get(1));
            }
    }
    
    /**
     * Reads a list by passing the element type of the target type as a literal, so peekList knows
     * how to decode each entry.
     */
    private static class ListFromBSON extends BasicFromBSON {

        public ListFromBSON(Location loc, AggregateExpr mainChild, AggregateExpr typeChild) {
            super(loc, "frombson",  "peekList", mainChild, typeChild);
        }
        @Override
        protected Expr callReaderGetter(VarDecl reader) {
            return reader.call(utilMethodName, CG.literal(getType().createCompleteDataType().getElementType()));
        }
        
        @Override
        public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
            return new ListFromBSON(getLocation(), children.get(0), children.get(1));
        }
    }
    /**
     * Registry entry that builds the expression for one data type from the blob argument and the
     * type argument.
     */
    private interface FromBSONFactory extends Registry.Functor {
        public AggregateExpr getExpr(Location loc, AggregateExpr arg, AggregateExpr typeArg);
    }

    @Override
    protected String getFunctionName() {
        return "frombson";
    }
    
    /**
     * Factory for types whose getter needs no extra argument. The getter is chosen when the
     * factory is registered. Of these, TIMESTAMP and BLOB have no fixed-type operator in this
     * file, so they are reachable only through frombson.
     */
    private static class BasicFromBSONFactory implements FromBSONFactory {

        String utilMethodName;
        
        public BasicFromBSONFactory(String utilMethodName){
            this.utilMethodName = utilMethodName;  
        }
        @Override
        public AggregateExpr getExpr(Location loc, AggregateExpr arg, AggregateExpr typeArg) {
            return new BasicFromBSON(loc, "frombson", utilMethodName, arg, typeArg);
        }
        
    }
    
     private static Registry<FromBSONFactory> registry = new Registry<FromBSONFactory>();
     
    
    static {
        registry.register(DataType.INT, new BasicFromBSONFactory("peekInt"));
        registry.register(DataType.LONG, new BasicFromBSONFactory("peekLong"));
        registry.register(DataType.DOUBLE, new BasicFromBSONFactory("peekDouble"));
        registry.register(DataType.BOOL, new BasicFromBSONFactory("peekBool"));
        registry.register(DataType.TIMESTAMP, new BasicFromBSONFactory("peekTimestamp"));
        registry.register(DataType.STRING, new BasicFromBSONFactory("peekString"));
        registry.register(DataType.BLOB, new BasicFromBSONFactory("peekBlob"));
        registry.register(DataType.TUPLE, 
                          new FromBSONFactory() {
            @Override
            public AggregateExpr getExpr(Location loc, AggregateExpr arg, AggregateExpr typeArg) {
                return new TupleFromBSON(loc, arg, typeArg);
            }
        });
        registry.register(DataType.LIST, 
                          new FromBSONFactory()  {
            @Override
            public AggregateExpr getExpr(Location loc, AggregateExpr arg, AggregateExpr typeArg) {
                return new ListFromBSON(loc, arg, typeArg);
            }
        });
        registry.register(DataType.FUNCTION, 
                          new FromBSONFactory() {
            @Override
            public AggregateExpr getExpr(Location loc, AggregateExpr arg, AggregateExpr typeArg) {
                return new FunctionFromBSON(loc, arg, typeArg);
            }
        });
        // CAPTURE types throw here. score already rejects any type argument containing a capture,
        // so this throw guards a path that normal overload selection avoids.
        registry.register(Arrays.asList(DataType.CAPTURE), new BasicFromBSONFactory("") {
            @Override
            public AggregateExpr getExpr(Location loc, AggregateExpr arg, AggregateExpr typeArg) {
                throw new RuntimeException("not supported");
            }
        });
                    
        // Called after every register call and must stay last in this block.
        registry.finishedRegistering();
    }

    
    @Override
    public AggregateExpr instantiate(Location loc,
                                     ExprContext ctxt,
                                     AggregateExpr[] args) throws ExprException {
        // Dispatches on the data type of the second argument. For example, frombson(b, t) with t
        // of LIST type builds a ListFromBSON, whose getter gets the element type of t. args[1] is
        // indexed without a length check, and score only accepts exactly two arguments.
        return registry.get(args[1].getType().getDataType()).getExpr(loc, args[0], args[1]);
    }

    @Override
    public long score(TypedExpr[] args, boolean canCoerceAll) {
        // Long.MAX_VALUE rejects the call. Only exactly two arguments, a BLOB first and a
        // capture-free type second, score 0.
        if (args.length != 2)
            return Long.MAX_VALUE;
        if (args[0].getType().getDataType() != DataType.BLOB)
            return Long.MAX_VALUE;
        if (SchemaUtil.hasCapture(args[1].getType().createCompleteDataType()))
            return Long.MAX_VALUE;
        return 0L;
    }

}
