/*
 * Binds a function literal, made of an optional name, an argument schema, an optional declared
 * return type, an optional body and a cacheable flag, into a CFunctionExpr. The body is bound
 * twice. A first pass in a context holding metadata, the arguments and, when a named literal
 * declares a return type, a recursion reference yields the body's type and its lookups. From these
 * the function type is computed and the captured environment is gathered from lookups that are not
 * builtins, local names, recursion or argument references. The body is then bound again with
 * metadata, recursion, environment and arguments, and coerced to the return type.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.expr.type.CBuiltinType;
import com.melnodor.sb.expr.type.CUtil;
import com.melnodor.sb.ir.SchemaFieldTypeIr;
import com.melnodor.sb.ir.SchemaIr;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.LocatedStringMap;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

public class UnboundFunctionLiteral extends UnboundExpr {
    /**
     * Qualifiers under which each handle's fields are added to a binding context.
     */
    public static final String METADATA_QUALIFIER = "metadata";
    public static final String ENVIRONMENT_QUALIFIER = "__environment";
    public static final String RECURSION_QUALIFIER = "__recursion";
    public static final String ARGUMENTS_QUALIFIER = "__arguments";
    
    /**
     * Handle names used to reuse a context's existing handles.
     */
    public static final String METADATA_HANDLE_NAME = "metadata";
    public static final String ENVIRONMENT_HANDLE_NAME = "environment";
    public static final String RECURSION_HANDLE_NAME = "recursion";
    public static final String ARGUMENTS_HANDLE_NAME = "arguments";

    private final SchemaIr schema;
    private final SchemaFieldTypeIr retType;
    private final LocatedString name;
    private final SBExpr bodyUnbound;
    private final boolean isCacheable;

    public UnboundFunctionLiteral(Location loc, LocatedString name, SchemaIr schema,
                                  SchemaFieldTypeIr retType, SBExpr body, boolean isCacheable) throws ExprException {
        // The literal reports no children; the body is kept in a field, so generic child rebinding
        // never reaches it.
        super(loc, Collections.<SBExpr>emptyList());
        this.schema = schema;
        this.retType = retType;
        this.name = name;
        this.bodyUnbound = body;
        this.isCacheable = isCacheable;
    }
    
    /**
     * A handle the context already has under this name is reused; otherwise a new one is made.
     */
    private static TupleHandle getHandle(ExprContext ctxt, String name) {
        TupleHandle ret = ctxt.getHandle(name);
        if (ret == null) {
            return new TupleHandle(name);
        }
        return ret;
    }

    public boolean isCacheable() {
        return isCacheable;
    }
    
    @Override protected AggregateExpr constructBoundVersion(ExprContext ctxt, List<AggregateExpr> boundChildren) throws ExprException {
        try {
            TupleHandle recursionHandle = getHandle(ctxt, RECURSION_HANDLE_NAME);
            TupleHandle metadataHandle = getHandle(ctxt, METADATA_HANDLE_NAME);
            TupleHandle argsHandle = getHandle(ctxt, ARGUMENTS_HANDLE_NAME);
            TupleHandle envTh = getHandle(ctxt, ENVIRONMENT_HANDLE_NAME);
            
            // One argument schema is shared by both binding passes and by the function type.
            Schema argSchema = schema.createSchema(ctxt);
            
            CExpr typecheckBody = preliminaryBodyTypecheck(ctxt, 
                                  recursionHandle, metadataHandle, argsHandle, argSchema);
            
            // Only a CFunctionBodyExpr can say which names are locally defined; otherwise funcBody
            // is null and the && below skips that check.
            final boolean isLiteralFunction = typecheckBody instanceof CFunctionBodyExpr;
            
            // null function - no body to process
            final CFunctionBodyExpr funcBody;
            if (isLiteralFunction) {
                funcBody = (CFunctionBodyExpr) typecheckBody;
            } else {
                funcBody = null;
            }
            
            // preliminaryBodyTypecheck throws for a null body without a declared return type, so
            // retType is non-null here.
            if (bodyUnbound == null) {
                // nothing needs doing - the result is a null value of the declared type
                CompleteDataType declaredType = CompleteDataType.forFunction(argSchema, retType.createCompleteDataType(ctxt));
                return CUtil.toCType(declaredType).createNullValue();
            }
            
            // typecheckBody is non-null here because the body is present.
            CompleteDataType type = computeType(ctxt, argSchema, typecheckBody);
            LinkedHashMap<String, CExpr> envExprs = new LinkedHashMap<String, CExpr>();
            List<Schema.Field> envFields = new ArrayList<Schema.Field>();
            
            // If we've already added recursion
            boolean addedRecursion = false;
            // The final binding context is separate from the first pass's context.
            ExprContext bodyContext = new ExprContext(ctxt);
            bodyContext.addFieldReferences(metadataHandle, CFunctionExpr.METADATA, METADATA_QUALIFIER);
            // Compute the environment - all of the relevant "external" references in this function 
            // Except the metadata that's been stuffed in to it
            for (LookupExpr ref : typecheckBody.subExprsOfType(LookupExpr.class)) {
                // Each lookup in the first-pass body is classified as skipped, recursion or
                // captured.
                if (ref.getType() instanceof CBuiltinType || 
                    isLiteralFunction && funcBody.isLocallyDefined(ref.getNameString())) {
                    // global function or builtin name (e.g. foo, max)
                    // let or lambda argument name
                    continue;
                }
                TupleHandle refTh = null;
                // A lookup without an inner field reference keeps refTh null, which matches
                // neither the recursion nor the arguments handle.
                if (ref.getInnerFieldReference() != null) {
                    refTh = ref.getInnerFieldReference().getTupleHandle();
                }
                if (recursionHandle.equals(refTh)) {
                    assert ref.getName().equals(name);
                    // The recursion reference is added once however many recursive uses there are,
                    // typed with the computed function type.
                    if (!addedRecursion) {
                        addedRecursion = true;
                        bodyContext.addFieldReferences(recursionHandle, new Schema(null, new Schema.Field(Loc.unwrap(name), type)), RECURSION_QUALIFIER);
                    }
                } else if (!argsHandle.equals(refTh) && !ctxt.isArtificalConstant(refTh)) {
                    // references in the environment - simple "capture"
                    if (envExprs.containsKey(ref.getNameString())) {
                        // A name captured twice is stored once; the first lookup found is the one
                        // kept.
                        assert envExprs.get(ref.getNameString()).getType().equals(ref.getType());
                    } else {
                        envExprs.put(ref.getNameString(), ref);
                        envFields.add(new Schema.Field(ref.getNameString(), ref.getType().createCompleteDataType()));
                    }                   
                }
            }
            // Environment fields follow first-capture order, the same order as the envExprs
            // LinkedHashMap.
            bodyContext.addFieldReferences(envTh, new Schema(null, envFields), ENVIRONMENT_QUALIFIER);
            // add name for arguments
            bodyContext.addFieldReferences(argsHandle, argSchema, ARGUMENTS_QUALIFIER);
            
            // The second binding sees the captured environment and is coerced to the declared
            // return type, or to the inferred one when none is declared.
            return new CFunctionExpr(getLocation(), CUtil.toCType(type), 
                Coercer.coerce((CExpr) bodyUnbound.bindSingle(bodyContext), CUtil.toCType(type.getReturnType())),
                envTh, argsHandle, recursionHandle, metadataHandle, name, envExprs, isCacheable);
        } catch (ExprException e) {
            // ExprException passes through unchanged; only TypecheckException is wrapped with this
            // literal's location.
            throw e;
        } catch (TypecheckException ex) {
            throw new ExprException(getLocation(), ex);
        }
    }

    /**
     * A declared return type is used when the body's type can be coerced to it; otherwise binding
     * fails. Without one, the body's own type becomes the return type.
     */
    private CompleteDataType computeType(ExprContext ctxt, Schema argSchema, CExpr typecheckBody) throws TypecheckException, ExprException {
        final CompleteDataType type;
        assert typecheckBody != null;
        CompleteDataType bodyRetType = typecheckBody.getType().createCompleteDataType();
        if (retType != null) {
            CompleteDataType declaredRetType = retType.createCompleteDataType(ctxt);
            if (!Coercer.canCoerce(CompleteDataType.rateCoercion(bodyRetType, declaredRetType))) {
                throw new ExprException(bodyUnbound.getLocation(), Msg.format("Function body {0} is not compatible with declared return type {1}", bodyUnbound.getStringRep(), retType.stringRep()));
            }
            type = CompleteDataType.forFunction(argSchema, declaredRetType);    
        } else {
            type = CompleteDataType.forFunction(argSchema, bodyRetType);
        }
        return type;
    }

    /**
     * The first pass exists to learn the body's type and its lookups before the environment is
     * known.
     */
    private CExpr preliminaryBodyTypecheck(ExprContext ctxt, TupleHandle recursionHandle, TupleHandle metadataHandle, TupleHandle th, Schema argSchema) throws TypecheckException, ExprException {
        CExpr typecheckBody;
        // Compute a first pass over the function body to typecheck
        ExprContext typecheckBodyCtxt = new ExprContext(ctxt);
        // Handle metadata references, only
        typecheckBodyCtxt.addFieldReferences(metadataHandle, CFunctionExpr.METADATA, METADATA_QUALIFIER);
        // add the argument references
        typecheckBodyCtxt.addFieldReferences(th, argSchema, ARGUMENTS_QUALIFIER);
        if (retType != null) {
            CompleteDataType declaredType = CompleteDataType.forFunction(argSchema, retType.createCompleteDataType(ctxt));
            if (name != null) {
                // special recursion reference, using the explicit return type to avoid inference issue
                typecheckBodyCtxt.addFieldReferences(recursionHandle, 
                    new Schema(null, new Schema.Field(Loc.unwrap(name), declaredType)), RECURSION_QUALIFIER);
            }
            if (bodyUnbound != null) {
                typecheckBody = (CExpr) bodyUnbound.bindSingle(typecheckBodyCtxt);
            } else {
                typecheckBody = null;
            }
        } else {
            // recursion is meaningless without the information and can't be allowed
            if (bodyUnbound == null) {
                // A literal with no body can only get its type from the declaration.
                throw new ExprException(getLocation(), "Null function must have a declared return type");
            } 
            if (name != null) {
                // Without a declared type, a self-reference by name raises this explanatory error
                // instead of being resolved.
                typecheckBodyCtxt.addSpecialError(Loc.unwrap(name), Msg.format("To recursively reference function {0}, the return type must be explicitly specified", name));
            }
            typecheckBody = (CExpr) bodyUnbound.bindSingle(typecheckBodyCtxt);
        }
        return typecheckBody;
    }

    @Override protected String getStringRepImpl(LocatedStringMap aliases) {
        StringBuilder buf = new StringBuilder();
        buf.append("function ");
        if (isCacheable) {
            buf.append("@cacheable ");
        }
        if (!Util.isEmpty(name))
            buf.append(name).append(" ");
        
        buf.append(schema.stringRep());
        if (retType != null) {
            buf.append(" -> ").append(retType.stringRep());
        }
        buf.append("{");
        if (bodyUnbound != null) {
            buf.append(bodyUnbound.getStringRep());
        }
        buf.append("}");
        return buf.toString();
    }

    @Override
    public SBExpr copyWithDifferentChildren(List<SBExpr> children) throws ExprException {
        // The children list is ignored because the literal has none; the same fields are carried
        // over.
        return new UnboundFunctionLiteral(getLocation(), name, schema, retType, bodyUnbound, isCacheable);
    }

    @Override public LocatedString getName() {
        return name;
    }
}
