/*
 * Represents a function value built from a body and a map of captured environment expressions,
 * both for generated code and for direct evaluation. For generated code, calculateImpl evaluates
 * each environment expression into a shared data class instance. It then passes the body and the
 * tuple handles to FunctionGen and assigns a new generated function instance to a fresh variable.
 * For direct evaluation, calculateCurrentValue builds an environment Tuple and wraps it in a
 * BasicFunction. The environment expressions are the node's children in map order. Purity and
 * cacheability inspect the body's functional inputs and treat recursion-handle references as
 * impure unless ALLOW_RECURSION_AS_PURE is set.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.AbstractFunction;
import com.melnodor.sb.BasicFunction;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.dataclass.DataClassCache;
import com.melnodor.sb.dataclass.DataClassGen;
import com.melnodor.sb.expr.type.CFunctionType;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.functions.FunctionGen;
import com.melnodor.sb.runtime.CompilerProperties;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class represents a function value expression; it holds the body and
 * environment of the function from which the function value is created.
 * <p>
 * Calls of the function are made through {@link CFunctionCallExpr}.
 * 
 */
public class CFunctionExpr extends CExpr {

    /**
     * A schema with a single int field named "argc"; defineHandles registers it on the context
     * under metadataHandle with the name "metadata".
     */
    public static final Schema METADATA = 
        new Schema(null, new Schema.Field("argc", CompleteDataType.forInt()));
    private final CExpr body;
    private final TupleHandle envHandle, argHandle, recursionHandle, metadataHandle;
    private final Map<String, CExpr> envExprs;
    private final LocatedString name;
    private final boolean isAnnotatedAsCacheable;
    /**
     * Computed once in the constructor and returned by exprHashCode.
     */
    private final int hashCode;

    public void defineHandles(ExprContext ctxt) {
        ctxt.addFieldReferences(metadataHandle, METADATA, "metadata");
    }

    public CFunctionExpr(LocatedItem loc, CType type, CExpr body, TupleHandle envHandle, TupleHandle argHandle, TupleHandle recursionHandle, TupleHandle metadataHandle,
            LocatedString name, Map<String, CExpr> envExprs, boolean isCacheable) {
        // The children are the environment map's values in its iteration order, so child i
        // corresponds to the i-th key.
        super(loc, type, envExprs.values().toArray(new CExpr[] {}));
        this.body = body;

        this.envExprs = envExprs;

        this.envHandle = envHandle;
        this.argHandle = argHandle;
        this.metadataHandle = metadataHandle;
        this.recursionHandle = recursionHandle;
        this.name = name;
        this.isAnnotatedAsCacheable = isCacheable;

        // Combines the name, the environment map and the body hash with factor 31, starting from 0
        // for a null name. The handles, type and cacheable flag are left out, matching what
        // exprEquals compares.
        int hashCode = (name == null ? 0 : name.hashCode());
        hashCode = 31 * hashCode + envExprs.hashCode();
        hashCode = 31 * hashCode + body.exprHashCode();

        this.hashCode = hashCode;
    }

    @Override
    public LocatedString getName() {
        return name;
    }

    @Override
    public <T extends AggregateExpr> List<T> subExprsOfType(final Class<T> typ) {
        final List<T> res = new ArrayList<T>();
        // Adds this node if it matches the type, then recurses into the children only; the body is
        // not a child, so its subexpressions are not searched.
        if (typ.isAssignableFrom(this.getClass())) res.add((T)this);

        for (final AggregateExpr c : getChildrenArray()) {
            res.addAll(c.subExprsOfType(typ));
        }
        return res;
    }

    @Override
    protected CValue calculateImpl(GenerationContext genCtxt) {

        // One schema field and one calculated value are added per key in the same loop, so the
        // fields of envSchema and the entries of envValues line up by position.
        List<Schema.Field> envFields = new ArrayList<Schema.Field>();
        List<CValue> envValues = new ArrayList<CValue>();
        for (String key : envExprs.keySet()) {
            CExpr expr = envExprs.get(key);
            envFields.add(new Schema.Field(key, expr.getType().createCompleteDataType()));
            envValues.add(expr.calculate(genCtxt));
        }
        Schema envSchema = new Schema(null, envFields);
        DataClassGen envDC = DataClassCache.createSharedDataClass(envSchema);
        VarDecl envDecl = new VarDecl(envDC.getType(), null, envDC.New());
        genCtxt.add(envDecl);

        // Initialize its fields
        envDC.callSetFields(genCtxt, envDecl.ref(), new CExprList(envValues.toArray(new CExpr[] {})));

        final CFunctionType funType = (CFunctionType) getType();

        // Convert the AST Expr tree into java code and create function
        FunctionGen funGen = new FunctionGen(funType.getArgumentSchema(), funType.getReturnType(),
                envSchema, body, envHandle, argHandle, recursionHandle, metadataHandle, Loc.unwrap(name), isAnnotatedAsCacheable);
        
        // The function value lives in a fresh variable of this function type, and its component 0
        // receives the new instance.
        CVarDecl val = new CVarDecl(getType());
        val.add(genCtxt);
        // Assign a new instance of the generated function to the variable.
        genCtxt.add(val.assign(0, funGen.New(genCtxt.getRuntimeEnv(), envDecl.ref(), Loc.unwrap(name))));
        return val;
    }

    @Override
    protected String getStringRepImpl() {
        CFunctionType funcType = (CFunctionType) getType();
        return AbstractFunction.buildFunctionRep((name == null ? null : name.getString()), funcType.getArgumentSchema(), funcType.getReturnType().toString(),
                body.getStringRep());
    }

    @Override
    public AggregateExpr copyWithDifferentChildren(final List<AggregateExpr> children) throws ExprException {
        // Walks the same keySet order that produced the children, so children.get(i) replaces the
        // i-th key's expression; LinkedHashMap keeps that order for later copies.
        Map<String, CExpr> newEnvExprs = new LinkedHashMap<String, CExpr>();
        int i = 0;

        for (String key : envExprs.keySet()) {
            newEnvExprs.put(key, (CExpr)children.get(i));
            i++;
        }

        return new CFunctionExpr(getLocation(), getType(), body, envHandle, argHandle, recursionHandle, metadataHandle, this.name, newEnvExprs, isAnnotatedAsCacheable);
    }

    @Override
    public boolean isPurelyFunctional() {
        // Any environment expression that cannot be statically evaluated makes the whole function
        // impure.
        for (CExpr expr : envExprs.values()) {
            if (!expr.isStaticallyEvaluatable())
                return false;
        }
        // Its static value is compiled again from the body text as an enqueued function is
        // (FunctionUtil.compile), which reads no definitions and, by default, allows no recursion.
        if (body instanceof CFunctionBodyExpr)
            return false;
        // With null functional inputs the recursion check is skipped and the function counts as
        // pure, whereas isCacheable returns false in that case.
        Set<TupleFieldRef> refs = body.getFunctionalInputs();
        if (refs != null && !CompilerProperties.getInstance().APPGEN.ALLOW_RECURSION_AS_PURE) {
            for (TupleFieldRef ref : refs) {
                if (ref.getTupleHandle().equals(recursionHandle))
                    return false;
            }
        }
        return true;
    }

    public boolean isAnnotatedAsCacheable() {
        return isAnnotatedAsCacheable;
    }

    @Override
    protected Object calculateCurrentValue(RuntimeEnv env) throws ExprException, EvalException {
        Tuple environment = null;
        if (envExprs != null) {
            List<Schema.Field> envFields = new ArrayList<Schema.Field>();
            for (String name : envExprs.keySet()) {
                envFields.add(new Schema.Field(name, envExprs.get(name).getType().createCompleteDataType()));
            }
            Schema envSchema = new Schema(null, envFields);
            environment = envSchema.createTuple();
            for (String name : envExprs.keySet()) {
                try {
                    // A TupleException from setting a field is rethrown as an ExprException on
                    // this node.
                    environment.setField(name, envExprs.get(name).getCurrentValue(env));
                } catch (TupleException e) {
                    throw new ExprException(this, e);
                }
            }
        }

        // BasicFunction receives the complete function type, the environment tuple, this node's
        // full string form, the body's string form and the unwrapped name.
        return new BasicFunction((CompleteDataType.FunctionType) getType().createCompleteDataType(), environment, getStringRepImpl(), body.getStringRep(), Loc.unwrap(this.name));
    }
 
    @Override
    public boolean isCacheable() {
        if (isAnnotatedAsCacheable) {
            // checked first; the annotation makes the function cacheable even if not all env refs are cacheable
            return true;
        }
        // Without known functional inputs, the function cannot be shown cacheable.
        Set<TupleFieldRef> refs = body.getFunctionalInputs();
        if (refs == null) {
            return false;
        }
        for (TupleFieldRef ref : refs) {
            // Only environment references consult their captured expression. For example, when the
            // body reads env field x and an argument y, only envExprs.get("x").isCacheable() can
            // make this false; argument references never do.
            if (ref.getTupleHandle().equals(envHandle)) {
                CExpr envExpr = envExprs.get(ref.getFieldName());
                assert envExpr != null;
                if (!envExpr.isCacheable()) {
                    return false;
                }
            } else if (ref.getTupleHandle().equals(recursionHandle) && !CompilerProperties.getInstance().APPGEN.ALLOW_RECURSION_AS_PURE) {
                // Recursion counts as pure only when the compiler property allows it.
                return false;
            }
        }
        return true;
    }
    
    @Override
    public boolean exprEquals(TypedExpr o) {
        if(!(o instanceof CFunctionExpr)) {
            return false;
        }
        CFunctionExpr that = (CFunctionExpr)o;
        if ((name == null ? that.name == null : name.equals(that.name)) && envExprs.equals(that.envExprs)
                && body.exprEquals(that.body)) {
            // Equal nodes must share a hash code; the assertion checks that the precomputed hashes
            // agree.
            assert that.exprHashCode()==hashCode : that + "!=" + this;
            return true;
        } else {
            return false;
        }
    }

    @Override
    public int exprHashCode() {
        return hashCode;
    }

    public CExpr getBody() {
        return body;
    }

}
