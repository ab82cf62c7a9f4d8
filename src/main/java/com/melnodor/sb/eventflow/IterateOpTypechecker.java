/*
 * Type-checks an iterate operator, which walks a list computed from its single input. The list
 * expression is parsed, and a tuple named each is registered in the expression context with the
 * list, the current element, an optional alias and the element index. The iterate condition is
 * parsed first as a plain expression and, if that fails, again in an aggregate context. The
 * condition, where clause and list type are then validated. Only when all three pass is the target
 * list upgraded from legacy parameters, parsed and bound to produce the output schema. The
 * each-item injection and the throwing upgrade check are public static so other code can reuse
 * them.
 */
package com.melnodor.sb.eventflow;

import com.melnodor.sb.ApplicationValidationException;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.expr.AggregateContext;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CExprList;
import com.melnodor.sb.expr.CTupleExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.Coercer;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.ExprUtil;
import com.melnodor.sb.expr.TargetList;
import com.melnodor.sb.expr.TargetedSimpleExpr;
import com.melnodor.sb.expr.TupleFieldRef;
import com.melnodor.sb.expr.TupleHandle;
import com.melnodor.sb.expr.TupleItem;
import com.melnodor.sb.expr.TupleItemFactory;
import com.melnodor.sb.expr.type.CListType;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.ir.builder.TargetListIrBuilder;
import com.melnodor.sb.ir.metadata.AttrString;
import com.melnodor.sb.ir.metadata.Desc;
import com.melnodor.sb.ir.parameters.IterateParamsIr;
import com.melnodor.sb.ir.targetlist.TargetListIr;
import com.melnodor.sb.ir.util.EventFlowXmlConstants;
import com.melnodor.sb.ir.visitor.ValidateRequiredVisitorIr;
import com.melnodor.sb.ir.visitor.XmlVisitorIr;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.runtime.App;
import com.melnodor.sb.runtime.CompilerProperties;
import com.melnodor.sb.typecheck.IterateOpTypecheckInfo;
import com.melnodor.sb.typecheck.TypecheckInfo;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Util;

import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;

@TypeChecker(IterateOpTypechecker.TYPE_NAME)
public class IterateOpTypechecker extends OpTypechecker
{   
    public static final String TYPE_NAME = "iterate";

    /**
     * Name under which the per-element tuple is registered in the expression context. Expressions
     * reach its fields through this name.
     */
    public static final String EACH_ITEM_NAME = "each";
    
    public static final String EACH_ITEM_INDEX_NAME = "index";
    
    public static final String EACH_ITEM_ELEMENT_NAME = "element";
    
    public static final String EACH_ITEM_LIST_NAME = "sourcelist";

    /**
     * Evaluates to each.element. The legacy upgrade uses it as the expression for the iterate-name
     * output field.
     */
    public static final String EACH_ITEM_ELEMENT_COMPOSITE_NAME = EACH_ITEM_NAME + '.' + EACH_ITEM_ELEMENT_NAME;
        
    /**
     * Returns the tuple handle expressions use to read the current element. A non-list expression
     * throws a TypecheckException naming iterateExpr. If the context already has an each variable,
     * its handle is reused; otherwise a new tuple item is built and registered under each.
     */
    public static TupleHandle injectEachItemIntoExprContext(String tupleHandleDebug, ExprContext exprCtxt, 
            CExpr listExpr, String iterateExpr, String instanceVariableName) throws TypecheckException
    {
        if(!listExpr.getType().isList())
        {
            throw new TypecheckException(listExpr.getLocation(), Messages.getString("App.Operator.Iterator.IterateExpressionList", iterateExpr));
        }
        
        // Reuse an existing "each" variable if the context already has one
        CListType lType = (CListType) listExpr.getType();
        CExpr eachItemExpr = null;
        try
        {
            // A missing variable is reported by exception, which is swallowed. This leaves
            // eachItemExpr null, so a new item is created.
            eachItemExpr = exprCtxt.getVariable(LocatedString.wrap(EACH_ITEM_NAME));
        }
        catch (ExprContext.MissingVariableException e) {}
        TupleHandle th;
        if(eachItemExpr != null)
        {
            // An existing each variable is taken to be a tuple expression whose first child is a
            // field reference. Its tuple handle is returned instead of creating a second item.
            CTupleExpr cte = (CTupleExpr) eachItemExpr.getChildrenArray()[0];
            TupleFieldRef tfr = (TupleFieldRef) cte.getChildrenArray()[0];
            th = tfr.getTupleHandle();
        }
        else
        {
            Schema s;
            // An alias field of the element type is added only for a non-empty name other than
            // element. For example, with price the fields are sourcelist, element, price and
            // index.
            if(instanceVariableName != null && ! instanceVariableName.equals("")
                    && ! instanceVariableName.equals(EACH_ITEM_ELEMENT_NAME))
            {
                s = new Schema(
                        null, 
                        lType.toField(Util.forceValidIdentifier(EACH_ITEM_LIST_NAME)),
                        lType.getElementType().toField(Util.forceValidIdentifier(EACH_ITEM_ELEMENT_NAME)), 
                        lType.getElementType().toField(Util.forceValidIdentifier(instanceVariableName)),
                        CType.INT.toField(Util.forceValidIdentifier(EACH_ITEM_INDEX_NAME)));
            }
            else
            {
                s = new Schema(
                        null, 
                        lType.toField(Util.forceValidIdentifier(EACH_ITEM_LIST_NAME)),
                        lType.getElementType().toField(Util.forceValidIdentifier(EACH_ITEM_ELEMENT_NAME)), 
                        CType.INT.toField(Util.forceValidIdentifier(EACH_ITEM_INDEX_NAME)));
            }
            TupleItem item = TupleItemFactory.create(s, tupleHandleDebug);
            exprCtxt.addFieldReferences(EACH_ITEM_NAME, item);
            th = item.getTupleHandle();
        }
        return th;
    }

    /**
     * Parsing happens in up to two passes over the same parameters, and the context that ends up
     * active is used for the where clause and the target list. Failures are recorded in the error
     * collector. Values left null by failed steps are passed to the result unchanged.
     */
    @Override
    public TypecheckInfo doTypecheck(TypecheckingContext ctxt, IProgressMonitor monitor)
    {
        requireInputs(1);
        requireOutputs(1);
        
        IterateParamsIr params = (IterateParamsIr) ctxt.getOperatorIr().getOpParams();
        ValidateRequiredVisitorIr.validate(getErrors(), params);
        
        TupleHandle item = null;
        CExpr listExpr = null;
        AggregateExpr parsedIterateCond = null;
        boolean isConditionAggregate = false;
        CExpr parsedIterateWhere = null;
        TargetList targetList = null;
        CExprList targetListExprs = null;
        Schema targetListSchema = null;
        try
        {
            // The single input is reachable in expressions under the name input.
            ExprContext exprCtxt = ctxt.newExprContextForInput(0, "input");
            ExprException iterateCondParseException = null;
            
            // First try the regular way of parsing expressions
            // If the iterate condition is an aggregate expression this will throw an exception
            boolean didConditionParsingFailed = false;
            try
            {
                // Parse list to be iterated, add field "each" to exprCtxt
                listExpr = exprCtxt.parse(params.iterateExpr().getLocated());
                item = injectEachItemIntoExprContext(ctxt.getName().getValue(), exprCtxt, listExpr, 
                        params.iterateExpr().getLocated().toString(), null);
                // A blank condition becomes the literal true.
                parsedIterateCond = getTrueIfEmptyExpr(params.iterateCond().getLocated(), exprCtxt);
            }
            catch  (ExprException e)//typecheck error of some sort, maybe aggregate
            {
                // Only expression errors trigger the aggregate retry. A TypecheckException, such
                // as a non-list iterate expression, is recorded and leaves parsedIterateCond null.
                iterateCondParseException = e;
            }
            catch (TypecheckException e)
            {
                getErrors().error(e);
            }
            
            // Now try the aggregate way
            if (iterateCondParseException != null)
            {
                AggregateContext aggCtxt = ctxt.newAggrExprContextForInput(0, "input");
                // From here on, the where clause and the target list are parsed in the aggregate
                // context.
                exprCtxt = aggCtxt;
                
                // Treat dynamic variables and input fields as constant within the aggregate context
                aggCtxt.markDynamicVariablesConstant();
                aggCtxt.markFieldReferencesConstant(ctxt.getInputTupleItem(0));
                // The list is reparsed outside the inner try, so an ExprException here goes
                // straight to the outer catch.
                listExpr = exprCtxt.parse(params.iterateExpr().getLocated());
                
                try
                {
                    item = injectEachItemIntoExprContext(ctxt.getName().getValue(), exprCtxt, listExpr, 
                            params.iterateExpr().getLocated().toString(), null);
                    parsedIterateCond = aggCtxt.parseAggregate(params.iterateCond().getLocated());
                    iterateCondParseException = null;
                    isConditionAggregate = true;
                }
                catch (ExprException e)
                {
                    // There was a parsing failure even using aggregates, so error using the parsing error of
                    // the non-aggregate version as a more understandable error
                    didConditionParsingFailed = true;
                }
                catch (TypecheckException e)
                {
                    getErrors().error(e);
                }
            }

            if (didConditionParsingFailed)
            {
                // The first-pass error is rethrown to the outer catch, which records it and skips
                // all remaining checks.
                throw iterateCondParseException;
            }
            // If the iterate cond is an empty string, it will be parsed to a constant "true" expression, so if it
            // is null now then there was an error somewhere
            boolean isIterateCondOK = errorIfTrue(
                    parsedIterateCond == null? true : !Coercer.canCoerce(parsedIterateCond.getType(), CType.BOOL),
                    parsedIterateCond,
                    Messages.getString("ExpressionMustBeBoolean"),
                    params.iterateCond().getLocated());
            
            // Parse iterate where expression
            parsedIterateWhere = getTrueIfEmptyExpr(params.iterateWhere().getLocated(), exprCtxt);
            // The where clause is parsed in whichever context is current. A parse failure jumps to
            // the outer catch and skips the target list.
            boolean isIterateWhereOK = errorIfTrue(!Coercer.canCoerce(parsedIterateWhere.getType(), CType.BOOL),
                    parsedIterateWhere,
                    Messages.getString("ExpressionMustBeBoolean"),
                    params.iterateWhere().getLocated());
                        

            // Check whether this iterate expression is indeed a list.
            boolean isIterateExprOK = errorIfTrue(
                    listExpr != null? !listExpr.getType().isList() : false,
                    params.iterateExpr().getLocated(),
                    Messages.getString("CannotCoerceType1ToType2"),
                    params.iterateExpr().getLocated(), 
                    (listExpr != null? listExpr.getType() : "<no type>"), 
                    "a list");
                    
            
            // A null listExpr passes the list check because its errors were already recorded. The
            // target list is built only when the condition, list and where clause all passed;
            // otherwise targetList and its expressions stay null.
            if(isIterateCondOK && isIterateExprOK && isIterateWhereOK)
            {
                // Get goal schema from the target list.
                Schema goalSchema = params.getTargetList().goalSchema().getSchema(
                        ctxt.getSchemaProvider());
                    
                TargetListIr targetListIr = params.getTargetList();
                // The upgrade edits the target list IR held in params, so it has to run before
                // TargetList.parse reads that IR.
                checkUpgrade(params, ctxt.getInputSchema(0), getErrors());
    
                // Parse targetSource, new-result, goal-schema fields into
                // possibly-modified TargetList in case of defaults.
                targetList = TargetList.parse(targetListIr, goalSchema, getErrors());
                
                // Parse the list of targetSource expressions.  These
                // will fail if the targetSource or new-result fields
                // are malformed; contract is we record errors and
                // return a null expression.
                List<TargetedSimpleExpr> outputExprs =
                    bindSimpleTargetList(targetList, exprCtxt, getErrors());

                // Null means there was no target list or binding failed. An empty expression list
                // is substituted, and the schema stays null.
                if(outputExprs != null)
                {
                    targetListExprs = new CExprList(outputExprs);
                    try
                    {
                        targetListSchema = ExprUtil.schemaFor(outputExprs, false);
                    }
                    catch(ApplicationValidationException e)
                    { 
                        getErrors().error(e); 
                    }
                }
                else
                {
                    targetListExprs = new CExprList();
                }
            }
        }
        catch (ExprException e)
        {
            getErrors().error(e);
        }
        
        return new IterateOpTypecheckInfo(targetListSchema, listExpr, 
            parsedIterateCond, isConditionAggregate, parsedIterateWhere, item, targetList, targetListExprs,
            null,
            params.getAttrStorageMethod().get(), 
            params.multiplicity().parallelRegionQueueStorageMethod().
                get());
    }
    
    /**
     * Null or empty text yields the literal true, so an omitted condition or where clause accepts
     * every element. Otherwise, parse errors propagate to the caller.
     */
    private CExpr getTrueIfEmptyExpr(LocatedString paramStr, ExprContext exprCtxt) throws ExprException
    {
        if(paramStr != null && !Util.isEmpty(paramStr.getValue()))
        {
            return exprCtxt.parse(paramStr);	
        }
        else
        {
            // Create a substitute expression which always is true
            return CValue.literal(true);
        }
    }

    /**
     * Returns null when tl is null or binding throws; in the latter case the error is recorded in
     * errors.
     */
    private static List<TargetedSimpleExpr> bindSimpleTargetList(TargetList tl,
            ExprContext ctxt,
            TypecheckErrors errors)
        {
            List<TargetedSimpleExpr> outputExprs = null;
            if (tl != null)
            {
                try
                {
                    outputExprs = tl.bindSimpleExprs(ctxt, null);
                }
                catch (TypecheckException e)
                {
                    errors.error(e);
                }
            }
            return outputExprs;
        }
    
    /**
     * Runs the upgrade with a fresh error collector and throws the first recorded error, for
     * callers outside a typechecking pass.
     */
    public static void checkUpgrade(IterateParamsIr params, Schema inputSchema) throws TypecheckException
    {
        TypecheckErrors errors = new TypecheckErrors();
        checkUpgrade(params, inputSchema, errors);
        errors.throwFirstError();
    }
    
    /**
     * Runs only when a legacy iterate-name parameter is present or the target list reports that it
     * needs upgrading. The iterate-name value becomes an output field bound to each.element; for
     * example, iterate-name item yields item = each.element. It is an error for that name to equal
     * an input field's name.
     */
    private static void checkUpgrade(IterateParamsIr params, Schema inputSchema,
                                     TypecheckErrors errors) {
        Map<String, LocatedString> legacyParams = params.getLegacyParams();
        
        // Upgrade when the legacy param is present or the target list needs it.
        if (legacyParams.containsKey("iterate-name")
                || params.getTargetList().needsUpgrade()) {
            // Modify target-list based on legacy params
            XmlVisitorIr.In in = new XmlVisitorIr.In(legacyParams, params);
    
            AttrString iterateName = new AttrString(
                new Desc<String>("iterate-name", null), params
            );
            
            // Parse legacy params/attrs
            try {
                // A failure while reading the attribute is recorded, and the upgrade continues.
                iterateName.visit(in);
                
            } catch (StreamBaseException e) {
                errors.error(e);
            }
            
            errors.errorIfTrue(
                    inputSchema != null && iterateName.get() != null && inputSchema.hasField(iterateName.get()),
                    iterateName,
                    Messages.getString("OutputSchemaInheritsField"),
                    iterateName);
            
            TargetListIrBuilder builder = 
                new TargetListIrBuilder(params.getTargetList());
            
            if (iterateName.get() != null) {
                builder.withExpression(
                        EventFlowXmlConstants.TargetListParams.Action.INCLUDE,
                        iterateName.get(),
                        EACH_ITEM_ELEMENT_COMPOSITE_NAME);
            }
    
            // In strict mode, the input section is added and each input field is also listed as an
            // explicit include of input.<field name>. With a null input schema, only the section
            // is added. Outside strict mode, only the section is added.
            if (CompilerProperties.getInstance().OPERATOR.ITERATE_OP_TARGETLIST_UPGRADE_STRICT) {
                // preserve fields of input 1.
                builder.withNewFieldSection(
                        "input", EventFlowXmlConstants.TargetListParams.Selection.ALL);
                if (inputSchema!= null)
                {
                    for (Schema.Field field : inputSchema)
                    {
                        builder.withExpression(
                                EventFlowXmlConstants.TargetListParams.Action.INCLUDE,
                                field.getShortName(),
                                "input"+"."+field.getShortName()
                        );
                    }
                }
            } else {
                    // preserve all fields of input
                    builder.withNewFieldSection(
                            "input", EventFlowXmlConstants.TargetListParams.Selection.ALL);
            }
        }
    }

    /**
     * Delegates to the context-based overload using the inherited ctxt field.
     */
    @Override
    protected TypecheckInfo doTypecheck(App app, IProgressMonitor monitor)
    {
        return doTypecheck(ctxt, monitor);
    }        
}
