/*
 * Run-time support for function values: null-first ordering and hashing, plus compile, which turns
 * a client Function into the FunctionBase that runs it. compile returns an already compiled
 * function as it is. Otherwise it passes the function's name, body, argument schema, return type
 * and environment bindings to FunctionGen.compile, choosing between two forms of that call by the
 * shape of the body.
 */
package com.melnodor.sb.expr.util;

import com.melnodor.sb.Function;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.codegen.activevoice.CompiledFunctionImpl;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.functions.FunctionGen;
import com.melnodor.sb.functions.activevoice.FunctionBase;
import com.melnodor.sb.runtime.CaptureManager;
import com.melnodor.sb.runtime.RuntimeEnv;

import java.util.Set;

/**
 * Run-time helpers of function values (the function type's util class): ordering and hashing
 * of compiled functions, and compiling a function given as a client {@link Function} (text body,
 * argument schema, return type and environment) into executable code.
 */
public final class FunctionUtil {

    private FunctionUtil() {
    }

    /** Orders functions (nulls first), as FunctionBase.compareTo does. */
    public static int compareTo(FunctionBase a, FunctionBase b) {
        if (a == null || b == null)
            return a == b ? 0 : a == null ? -1 : 1;
        return a.compareTo(b);
    }

    public static int hashCode(FunctionBase f) {
        // A null function hashes to 0.
        return f == null ? 0 : f.hashCode();
    }

    /**
     * The executable form of fn: its own when it was compiled already, else its body compiled
     * against its argument schema, return type and environment.
     *
     * @throws ExprException when the body does not parse or typecheck
     */
    public static FunctionBase compile(Function fn, ClassLoader loader, CaptureManager captureManager,
            RuntimeEnv runtimeEnv, Set<?> options) throws ExprException {
        if (fn == null)
            return null;
        // A compiled function already carries its FunctionBase, so nothing is recompiled.
        if (fn instanceof CompiledFunctionImpl)
            return ((CompiledFunctionImpl) fn).getFunctionBase();
        @SuppressWarnings("unchecked")
        Set<FunctionGen.CompileOptions> opts = (Set<FunctionGen.CompileOptions>) options;
        String body = fn.getBody().trim();
        // Taken only when the trimmed body equals the trimmed string form and reads as a full
        // literal, such as "function(x) { x }" for both; the trimmed body is then compiled with
        // the extra true argument.
        if (body.equals(fn.getStringRep().trim()) && body.startsWith("function") && body.endsWith("}")) {
            // The JSON form of a function (TupleJSONUtil, FunctionBase.getJSONRep) holds the whole literal.
            try {
                return FunctionGen.compile(fn.getName(), body, fn.getArgumentSchema(), fn.getReturnType(),
                        fn.getEnvironmentBindings(), loader, captureManager, runtimeEnv, opts, true);
            } catch (StreamBaseException e) {
                // A StreamBaseException from this form is rethrown as an ExprException that keeps
                // its location.
                throw new ExprException(e.getLocation(), e);
            }
        }
        // Any other body is passed untrimmed to the shorter form of FunctionGen.compile.
        return FunctionGen.compile(fn.getName(), fn.getBody(), fn.getArgumentSchema(), fn.getReturnType(),
                fn.getEnvironmentBindings(), loader, captureManager, runtimeEnv, opts);
    }
}
