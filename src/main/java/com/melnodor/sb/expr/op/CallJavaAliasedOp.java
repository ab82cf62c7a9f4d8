/*
 * Builds expression ops that call a named public method of a Java class, one op per overload whose
 * parameter and return types all map to a DataType. The public constructor resolves the method at
 * once, from a complete signature and an optional return type. Ops made by makeAllMatches carry no
 * descriptor and resolve later from the actual argument types. checkMethodResolution runs the same
 * resolution at check time, so an unresolvable call is reported before instantiation.
 */
package com.melnodor.sb.expr.op;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.type.CUtil;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * This implements aliasing to help with local function resolution over named methods.
 */
public class CallJavaAliasedOp extends CallJavaAliasedOpBase {

    private final String methodName;

    /**
     * Null for ops built by makeAllMatches; instantiateExact and checkMethodResolution test it to
     * choose between the stored resolution and a fresh one.
     */
    private final CallJavaUtil.JavaMethodDescriptor methodDesc;
    
    public CallJavaAliasedOp (Location loc, Class c, String methodName, CompleteDataType[] sig, CompleteDataType suppliedRetType, boolean isVararg) throws ExprException {
        super(methodName, c, sig, isVararg);
        this.methodName = methodName;
        // Resolves once with the supplied return type, so instantiateExact reuses this descriptor
        // instead of resolving again.
        this.methodDesc = CallJavaUtil.resolveMethod(loc, c, methodName, sig, suppliedRetType);
    }
    
    private CallJavaAliasedOp (Class c, String methodName, DataType[] sig, boolean isVararg) {
        super(methodName, c, sig, isVararg);
        this.methodName = methodName;
        methodDesc = null;
    }

    /**
     * Enumerate all the ops for this class.  All have the same name, but differing signatures. 
     */
    public static List<COp> makeAllMatches(Location loc, Class callee, String methodName) throws ExprException {
        List<COp> ret = new ArrayList<COp>();
        
        int found = 0;
        
        // Only the last unmappable type name is kept; it selects the error message when no
        // overload qualifies.
        String lastTypeNotFound = null;
        
        // getMethods yields public methods, inherited ones included, so overloads declared in
        // superclasses are aliased too.
        Method[] methods = callee.getMethods();
        for (Method m : methods) {
            if (m.getName().equals(methodName)) {
                Class[] sig = m.getParameterTypes();
                DataType[] dSig = new DataType[sig.length];
                
                boolean hadFailure = false;
                // Stops at the first unmappable parameter; for m(int, Foo) with no DataType for
                // Foo, lastTypeNotFound becomes Foo's name and this overload is skipped.
                for (int i = 0; i < sig.length; i++) {
                    DataType type = findDataType(sig[i], m);
                    if (type == null) {
                        hadFailure = true;
                        lastTypeNotFound = sig[i].getName();
                        break;
                    }
                    dSig[i] = type;
                }
                if (hadFailure) {
                    continue;
                }
                
                Class retType = m.getReturnType();
                DataType type = findDataType(retType, m);
                if (type == null) {
                    hadFailure = true;
                    lastTypeNotFound = retType.getName();
                }
                if (hadFailure) {
                    continue;
                }
                
                ret.add(new CallJavaAliasedOp(callee, methodName, dSig, m.isVarArgs()));
                found++;
            }
        }
        
        // Skipped overloads only warn while any other overload maps; with none, the error names
        // the last unmapped type if a type failed, or else says no method has that name.
        if (found == 0) {
            if (lastTypeNotFound != null) {
                throw new ExprException(loc, Msg.format("No StreamBase type found for {0}; unable to find any matching functions to alias.", lastTypeNotFound));                
            }
            throw new ExprException(loc, Msg.format("Could not find any functions matching {0} in {1}", methodName, callee.getName()));
        }
        
        return ret;
    }
    
    /**
     * A null result is logged as a warning, so each skipped overload is reported even when other
     * overloads succeed.
     */
    public static DataType findDataType(Class<?> clazz, Method m) {
        DataType type = DataType.forType(clazz);
        if (type == null) {
            Msg.warn("No StreamBase type found for {0}, skipping alias for [{1}]", clazz, m.toGenericString());
        }
        return type;
    }
    
    @Override
    protected AggregateExpr instantiateExact(Location loc, ExprContext ctxt, AggregateExpr[] codeArgs) throws ExprException {
        // Without a stored descriptor, resolves from the argument expressions' complete types with
        // no supplied return type.
        return new CallJavaMethodCallExpr(loc, callee, methodName, codeArgs, (methodDesc != null) ? methodDesc : CallJavaUtil.resolveMethod(loc, callee, methodName, CUtil.toCompleteDataTypes(codeArgs), null));
    }
    
    /**
     * Resolves only to prove a match exists and discards the result; descriptor-less ops pass a
     * null return type, as instantiateExact does.
     */
    @Override
    protected void checkMethodResolution(Location loc, CompleteDataType[] argTypes) throws ExprException {
        // XXX This could be more efficient - we don't need the full resolution here, we just
        // need to make sure it's possible.
        // The declared form resolves with its declared return type (lists and tuples have no other).
        CallJavaUtil.resolveMethod(loc, callee, methodName, argTypes, methodDesc == null ? null : methodDesc.getReturnType());
    }
    
}
