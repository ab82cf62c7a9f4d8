/*
 * Models the type of a named builtin function that is looked up by a string key in a function
 * table. A builtin has no storable value, so most value hooks throw: buffers, tuples, hashing,
 * comparison, null and zero creation, and external expressions. What it does provide is
 * resolution. rateCoercion and bindToFunction ask the table to bind the key to a function type's
 * argument schema and return type. getPromotedExpr turns the builtin into a BasicFunction value at
 * runtime. Equality and hashing depend only on the key and the table.
 */
package com.melnodor.sb.expr.type;

import com.melnodor.sb.BasicFunction;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.IStmtContainer;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CLValue;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.op.COpTable;
import com.melnodor.sb.expr.util.DataOutputGen;
import com.melnodor.sb.functions.FunctionGen;
import com.google.common.base.Objects;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.util.Location;

public class CBuiltinType extends CType {

    private final COpTable<String> functionTable;
	private final String key;
	private final String stringRep;
    
    public CBuiltinType(COpTable<String> functionTable, String key) {
        // A builtin has no data type and no component classes of its own, so Object is used as the
        // value class and the class list is empty.
        super(Object.class, null, new Class[0]);
        this.functionTable = functionTable;
		this.key = key;
		// Precomputed for toString; for example, key "max" gives "builtin function: max()".
		stringRep = "builtin function: " + key + "()";
    }
        
    @Override
    protected boolean supportZeroCopy() {
        return false;
    }

    @Override
    public Expr getDataFromBufferImpl(GenerationContext block,
            ByteOpGenerator bog, VarDecl foffset, CLValue decl) {
        throw new RuntimeException("Can't get a builtin from a buffer");
    }

    @Override
    public Expr compareToExpr(CValue lft, CValue rgt, GenerationContext genCtxt) {
        throw new RuntimeException("Can't compare builtins");

	}

    @Override
    public CValue createNullValue() {
        throw new RuntimeException("Can't create null unknown type");
    }

    @Override
    public boolean equals(Object other) {
    	if (other instanceof CBuiltinType) {
    		CBuiltinType bt = (CBuiltinType) other;
			// The table is compared by reference, so two builtins with the same key from different
			// table instances are unequal.
			return (bt.key.equals(key) && bt.functionTable == functionTable);
    	}
        return false;
    }

	@Override
	public String getClassName(int typeNum) {
		return null;
	}

	@Override
	public Expr hashExpr(IStmtContainer block, CValue value) {
        throw new RuntimeException("No hash expr");
    }

	@Override
	public void setNull(IStmtContainer block, CLValue value) {
        throw new RuntimeException("No LValues");
    }

	@Override
	public void setNullWithoutInitializing(IStmtContainer block, CLValue value) {
        throw new RuntimeException("No LValues");
	}

	@Override
	public CompleteDataType createCompleteDataType() {
		return null;
	}

	@Override
	public String toString() {
		return stringRep;
	}

	/**
	 * Emits no statements, so nothing is written for a builtin value.
	 */
	@Override
	protected void putDataToBufferImpl(IStmtContainer block,
			DataOutputGen dataGen, CValue value) {
	}

	@Override
	protected Expr nullExprImpl(CValue decl) {
		// A builtin value is never treated as null in generated code.
		return CG.literal(false);
	}

	@Override
	protected Expr stringExprImpl(CValue value, GenerationContext genCtxt) {
		return CG.literal("builtin function");
	}

	@Override
	public CValue zero() {
        throw new RuntimeException("No zero for uknown type");
	}

	@Override
	public Expr toExternalExpression(CValue value, GenerationContext genCtxt,
			Class<? extends Throwable> promoteExceptionsTo) {
        throw new RuntimeException("No external expression");
	}

	@Override
	public CValue fromExternalExpression(GenerationContext block, Expr expr) {
        throw new RuntimeException("No external expression");
	}

	@Override
	public Type getExternalExpressionType() {
        throw new RuntimeException("No external expression type");
	}

	@Override
	public Class<?> getEvalBaseClass() {
        throw new RuntimeException("No eval class");
	}

	@Override
	public String getCacheGetterMethod() {
        throw new RuntimeException("no eval cache to retrieve");
	}

	@Override
	protected void getDataFromTupleImpl(GenerationContext genCtxt, Expr tuple,
			Expr field, CLValue decl,
			Class<? extends Throwable> promoteExceptionsTo) {
        throw new RuntimeException("No serializing");
	}

	@Override
	protected void putDataToTupleImpl(GenerationContext block, Expr tuple, Expr field,
			CValue cValue, Class<? extends Throwable> promoteExceptionsTo) {
        throw new RuntimeException("No serializing");
	}

	@Override
	public boolean isAddable() {
        return false;
	}

	/**
	 * Return the return type of this function, given the specified argument types.
	 * @throws ExprException
	 */
	public CType getReturnType(Schema argTypes) throws ExprException {
		return functionTable.getTypeForFunction(key, argTypes);
	}
	
	@Override
	public long rateCoercion(CType type) {
		// Lower ratings are preferred: an identical builtin costs 0, a bindable function type
		// costs 1L << 32 (4294967296), and anything else costs Long.MAX_VALUE.
		if (type.equals(this))
			return 0;

		if (type instanceof CFunctionType) {
			try {
				CFunctionType ft = (CFunctionType) type;
				// The binding result is discarded; the call serves only as a test that the table
				// has an overload for this argument schema and return type, and a thrown
				// ExprException marks the coercion as impossible.
				functionTable.bindToFunction(key, ft.getArgumentSchema(), ft.getReturnType());
				return (1L) << 32;
			} catch (ExprException ex) {
				return Long.MAX_VALUE;
			}
		}

		return Long.MAX_VALUE;
	}

	/**
	 * Return the function generator for this instance of a builtin function with
	 * the given toType.
	 */
	FunctionGen bindToFunction(CExpr builtinInstance, CFunctionType toType) {
		try {
			return functionTable.bindToFunction(key, toType.getArgumentSchema(), toType.getReturnType());
		} catch (ExprException ex) {
			// The checked ExprException is rethrown unchecked, so this package-private method
			// declares no checked exceptions.
			throw new IllegalArgumentException(ex); // just shouldn't happen
		}
	}


    // CType override
    @Override
    protected PromotedExpr getPromotedExpr(Location location, CType toType, AggregateExpr fromExpr) { 
        
        return new PromotedExpr(location,toType, fromExpr) { 
            
            @Override
            protected Object calculateCurrentValue(RuntimeEnv env) { 
                // The assert runs only when assertions are enabled; without it, a non-function
                // target fails at the cast below with ClassCastException.
                assert  toType instanceof CFunctionType; 
                CFunctionType funcType = (CFunctionType) toType; 
                
                CompleteDataType.FunctionType completeType = (CompleteDataType.FunctionType) funcType.createCompleteDataType(); 
                // Builds the call text: the child's string representation followed by the argument
                // names, separated by commas. For example, child "max" with fields a and b gives
                // "max(a, b)", and no fields gives "max()".
                StringBuffer body = new StringBuffer(getOnlyChild().getStringRep()+"(");
                               
                Schema.Field[] inputs =  completeType.getArgumentSchema().getFields();
                
                for(int i =0; i < inputs.length; i++) { 
                    // The last argument gets no trailing separator.
                    if(i==inputs.length-1) { 
                        body.append(inputs[i].getName());
                    } else {                         
                        body.append(inputs[i].getName()+", ");
                    }
                }
                
                body.append(")");

                // The runtime value is a BasicFunction carrying the target's complete function
                // type, the built call text and a name formed from "funcWrapped_" plus the child's
                // name string.
                return new BasicFunction(completeType, null, null,body.toString(),"funcWrapped_"+getOnlyChild().getNameString());
                
            }
        };
        
        
    }
    
    
    
  public String getKey() { 
      return this.key;
  }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares.
        return Objects.hashCode(functionTable, key);
    }
   
}
