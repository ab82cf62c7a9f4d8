/*
 * Holds the field actions (include, replace, remove, set, declare) for an output tuple, grouped
 * into named qualifier sections plus a list of extra expressions outside any section. The static
 * parse method walks a TargetListIr with a local TargetListBuilder subclass that feeds each
 * section and extra expression into a BuilderProxy, which parses the expression text and fills
 * this object; getIrBuildProxy writes builder calls back into a TargetListIr. Binding goes through
 * buildStateTracker: one tracker per section is merged into a top-level tracker, then the extra
 * expressions are registered, and bindExprs asks that tracker for output expressions against the
 * goal schema. Overloads that take a TypecheckErrors collect problems, while the others throw the
 * first collected error.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.Schema;
import com.melnodor.sb.SemanticValidationException;
import com.melnodor.sb.eventflow.TypecheckErrors;
import com.melnodor.sb.expr.TargetListBuilder.QualifierModifier;
import com.melnodor.sb.ir.metadata.AttrString;
import com.melnodor.sb.ir.targetlist.TargetFieldChangeIr;
import com.melnodor.sb.ir.targetlist.TargetListIr;
import com.melnodor.sb.ir.targetlist.TargetListSectionIr;
import com.melnodor.sb.ir.util.EventFlowXmlConstants;
import com.melnodor.sb.ir.util.EventFlowXmlConstants.TargetListParams.Action;
import com.melnodor.sb.ir.util.EventFlowXmlConstants.TargetListParams.Selection;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

public class TargetList implements LocatedItem, EventFlowXmlConstants {
    /**
     * Pairs one action with its target and an optional expression; the expression is null for
     * REMOVE actions, because removal needs no value.
     */
    public static class ExprAction implements LocatedItem {
        private final SBExpr expr;
        private final Action action;
        private final AsTarget target;

        private ExprAction(SBExpr expr, AsTarget target, Action action) {
            assert target != null && action != null;
            this.expr = expr;
            this.action = action;
            this.target = target;
            
        }

        public SBExpr getExpr() {
            return expr;
        }

        public Action getAction() {
            return action;
        }

        public AsTarget getTarget() {
            return target;
        }

        @Override
        public Location getLocation() {
            // Spans both the expression and the target, so a REMOVE action passes a null
            // expression here.
            return Location.superSet(expr, target);
        }
        
        @Override
        public String toString() {
            return Msg.format("{0} ''{1}'' with expr ''{2}''",
                              action,
                              target,
                              expr == null ? null : expr.getStringRep());
        }
    }
    
    /**
     * Section actions keyed by qualifier name; LinkedHashMap keeps insertion order, which sets the
     * order in which sections are merged in buildStateTracker and printed by toString. Putting a
     * key equal to an existing one replaces that section's list but keeps its original position.
     */
    private final LinkedHashMap<LocatedString, List<ExprAction>> sections = new LinkedHashMap<>();
    /**
     * Actions outside any section; buildStateTracker registers them after all sections, with a
     * null qualifier.
     */
    private final List<ExprAction> additionalExprs = new ArrayList<>();
    private final Schema goalSchema;
    private final Location location;

    /**
     * Per-instance counter used only by includeField to name untargeted expressions.
     */
    private int unnamedCount = 0;

    public TargetList(LocatedItem loc) {
        this(loc, null);
    }

    public TargetList(LocatedItem loc, Schema schema) {
        this.location = loc.getLocation();
        this.goalSchema = schema;
    }

    /**
     * Scans every action, sections first and then the extra expressions, and keeps only UnboundAs
     * expressions that carry a star qualifier, wrapping each qualifier name with that expression's
     * location.
     */
    public List<LocatedString> getTopLevelQualifiers() {
        List<ExprAction> allActions = getActions();
        List<LocatedString> ret = new ArrayList<>();
        for (ExprAction action: allActions) {
            if (action.getExpr() instanceof UnboundAs) {
                UnboundAs unboundStarRule = (UnboundAs) action.getExpr();
                if (unboundStarRule.hasStarQualifier()) {
                    String qualifierName = unboundStarRule.getStarQualifier().getStringRep();
                    ret.add(LocatedString.wrap(qualifierName, unboundStarRule));
                }
            }
        }
        return ret;
    }
    
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (LocatedString qual : sections.keySet()) {
            sb.append(qual);
            sb.append(" -> [");
            sb.append(sections.get(qual));
            sb.append("]\n");
        }
        sb.append(additionalExprs);
        return sb.toString();
    }

    public boolean isEmpty() {
        return sections.isEmpty()
                && additionalExprs.isEmpty();
    }

    /**
     * Stores no expression, since a removed field has nothing to evaluate.
     */
    public void removeField(AsTarget target) throws ExprException {
        additionalExprs.add(new ExprAction(null, target, Action.REMOVE));
    }
    
    public void replaceField(AsTarget target, SBExpr expr) throws ExprException {
        additionalExprs.add(new ExprAction(expr.createTargetedExpr(target), target, Action.REPLACE));
    }

    public void includeField(AsTarget target, SBExpr expr) throws ExprException {
        // An untargeted include gets a generated name from the post-incremented counter: the first
        // becomes expr_0, the next expr_1, and so on.
        if (target == null) {
            target = new NamedAsTarget(LocatedString.wrap("expr_" + unnamedCount++, expr.getLocation()));
        }
        additionalExprs.add(new ExprAction(expr.createTargetedExpr(target), target, Action.INCLUDE));
    }

    public void setField(AsTarget target, SBExpr expr) throws ExprException {
        additionalExprs.add(new ExprAction(expr.createTargetedExpr(target), target, Action.SET));
    }

    public void declareField(AsTarget target, SBExpr expr) throws ExprException {
        // Unlike the other add methods, the expression is stored as given and not wrapped by
        // createTargetedExpr.
        additionalExprs.add(new ExprAction(expr, target, Action.DECLARE));
    }
    
    public List<ExprAction> getAdditionalExprs() {
        return additionalExprs;
    }
    
    public List<TargetedSimpleExpr> bindSimpleExprs(ExprContext ctxt) throws TypecheckException {
        return bindSimpleExprs(ctxt, null);
    }
    
    public List<TargetedSimpleExpr> bindSimpleExprs(ExprContext ctxt, BindContext bindCtxt)
            throws TypecheckException {
        TypecheckErrors errors = new TypecheckErrors();
        List<TargetedSimpleExpr> ret = bindSimpleExprs(ctxt, bindCtxt, errors);
        errors.throwFirstError();
        return ret;
    }
        
    public List<TargetedSimpleExpr> bindSimpleExprs(
                ExprContext ctxt, BindContext bindCtxt, TypecheckErrors errors) {
        List<TargetedSimpleExpr> ret = new ArrayList<>();
        List<TargetedExpr> aggExprs = bindExprs(ctxt, bindCtxt, errors);
        for (TargetedExpr agg : aggExprs) {
            // Non-simple results are reported and skipped, so the returned list can be shorter
            // than the bound list and errors must be checked by the caller.
            if (!agg.isSimpleExpr()) {
                agg.isSimpleExpr();
                errors.error(new SemanticValidationException(agg.getLocation(), MessageFormat.format(
                        "Expected a simple expression; \"{0}\" is an aggregate expression", 
                        agg.getStringRep())));
                continue;
            }
            // The cast relies on isSimpleExpr having returned true for this expression.
            ret.add((TargetedSimpleExpr) agg);
        }
        
        return ret;
    }
    
    public List<TargetedExpr> bindAggregateExprs(
            AggregateContext ctxt, BindContext bindCtxt) throws TypecheckException {
        // Binding errors are thrown first; only then is each result checked, and the first
        // non-aggregate expression stops the loop with an ExprException.
        List<TargetedExpr> targetExprs = bindExprs(ctxt, bindCtxt);
        for (TargetedExpr e : targetExprs) {
            if (!ctxt.isAggregateExpr(e)) {
                throw new ExprException(e, "Not a valid aggregate expression");
            }
        }
        
        return targetExprs;
    }
        
    public TargetListBindingQualifierTracker buildStateTracker(
            ExprContext ctxt) throws TypecheckException{
        TypecheckErrors errors = new TypecheckErrors();
        TargetListBindingQualifierTracker ret = buildStateTracker(ctxt, errors);
        errors.throwFirstError();
        return ret;
    }

    public TargetListBindingQualifierTracker buildStateTracker(
            ExprContext ctxt, TypecheckErrors errors) {
        // The top-level tracker gets its output tuple before any section is merged in or any extra
        // expression is registered.
        TargetListBindingQualifierTracker state = new TargetListBindingQualifierTracker(
                getLocation(), ctxt, null, null, errors);
        state.createOutputTuple();
        for (Map.Entry<LocatedString, List<ExprAction>> section :
                    sections.entrySet()) {
            // Each section gets a fresh tracker, so its actions are registered in isolation under
            // its own qualifier; collectSubState then merges it, treating a conflict between
            // sections as an error.
            TargetListBindingQualifierTracker subState = new TargetListBindingQualifierTracker(
                    getLocation(), ctxt, null, null, errors);
            subState.registerActions(section.getValue(), section.getKey(), errors);
            state.collectSubState(subState, TargetListBindingQualifierTracker.SubstateConflict.ERROR);
        }
        state.registerActions(additionalExprs, null, errors);
        return state;
    }
    
    public List<TargetedExpr> bindExprs(ExprContext ctxt, BindContext bindContext)
        throws TypecheckException {
        TypecheckErrors errors = new TypecheckErrors();
        List<TargetedExpr> ret = bindExprs(ctxt, bindContext, errors);
        errors.throwFirstError();
        return ret;
    }

    public List<TargetedExpr> bindExprs(ExprContext ctxt, BindContext bindContext, TypecheckErrors errors) {
        TargetListBindingQualifierTracker state = buildStateTracker(ctxt, errors);
        // Output expressions are built from the merged tracker against the goal schema, which is
        // null when the single-argument constructor was used.
        return state.buildOutputExprs(getLocation(), getGoalSchema(), bindContext);
    }

    @Override
    public Location getLocation() {
        return location;
    }

    /**
     * Inner class, so each proxy writes into the sections and additionalExprs of the TargetList
     * that created it.
     */
    public class BuilderProxy implements TargetListBuilder.Proxy<TypecheckException> {

        @Override
        public void addExtraExpression(Action action, LocatedString name, LocatedString expression)
            throws TypecheckException {
            // The field name text is parsed into a target, so it can name a plain field or any
            // other target form ExprUtil accepts.
            AsTarget target = ExprUtil.parseAsTarget(name);
            addAction(additionalExprs, action, target, expression);
        }

        @Override
        public void addQualifier(LocatedString qualifierName, LocatedString prefix, LocatedString suffix,
                                 Selection selection, List<QualifierModifier> rows)
            throws TypecheckException {
            List<ExprAction> exprs = new ArrayList<>();
            // ALL adds a star include that pulls every field of the qualifier with the section's
            // prefix and suffix; NONE leaves only the explicit rows. Any other selection throws an
            // unchecked exception.
            switch (selection) {
                case ALL: {
                    SBExpr expr = new UnboundStar(new UnboundFieldReference(qualifierName), qualifierName.getLocation());
                    AsTarget target = new StarTarget(qualifierName, prefix, suffix);
                    exprs.add(new ExprAction(expr.createTargetedExpr(target), target, Action.INCLUDE));
                    break;
                }
                case NONE:
                    break;
                default:
                    throw new RuntimeException(Msg.format("Unknown selection type \"{1}\"", selection));
            }
            for (QualifierModifier m : rows) {
                AsTarget raw = ExprUtil.parseAsTarget(m.getField());
                // Row field names are written without the section prefix and suffix, so they are
                // applied here to line up with the names the star include produces.
                AsTarget field = raw.adjustWithPrefixAndSuffix(prefix, suffix);
                LocatedString expr = m.getExpression();
                // An INCLUDE row with no expression defaults to reading the same field through the
                // qualifier: qualifier in and field x give the expression in.x.
                if (m.getAction() == Action.INCLUDE
                    && Util.isEmpty(expr)) {
                    expr = LocatedString.concat(qualifierName, ".", m.getField());
                }
                addAction(exprs, m.getAction(), field, expr);
            }
            // Stored only after every row parsed; a failure above throws before this, so the
            // section is left out entirely.
            sections.put(qualifierName, exprs);
        }
        /**
         * Parses the expression text into a targeted expression for every action but REMOVE, and
         * rejects empty text for those actions before parsing.
         */
        private void addAction(List<ExprAction> result, Action action, AsTarget field, LocatedString unparsed)
            throws TypecheckException {
            SBExpr expr;
            if (action == Action.REMOVE) {
                expr = null;
            } else {
                if (Util.isEmpty(unparsed)) {
                    throw new ExprException(unparsed, MessageFormat.format("No expression specified for field \"{0}\"", field.toHumanString()));
                }
                expr = ExprUtil.parseUnbound(unparsed).createTargetedExpr(field);
            }
            switch (action) {
                case REMOVE: {
                    result.add(new ExprAction(null, field, Action.REMOVE));
                    break;
                }
                case REPLACE: {
                    result.add(new ExprAction(expr, field, Action.REPLACE));
                    break;
                }
                case INCLUDE: {
                    result.add(new ExprAction(expr, field, Action.INCLUDE));
                    break;
                }
                case SET: {
                    result.add(new ExprAction(expr, field, Action.SET));
                    break;
                }
                case DECLARE: {
                    // DECLARE accepts only a NamedAsTarget; star or nested targets throw.
                    if (field instanceof NamedAsTarget) {
                        result.add(new ExprAction(expr, field, Action.DECLARE));
                    } else {
                        throw new ExprException(field, MessageFormat.format("Declare statements can only declare top-level variables not wildcards or sub-fields: {0}", field.toHumanString()));
                    }
                    break;
                }
                default: throw new RuntimeException("Unsupported action: " + action);
            } 
        }
    }

    /**
     * Lets parse substitute the expression text for a field; it is also called with a null
     * expression for goal-schema fields no extra expression names, and returning null there adds
     * nothing.
     */
    public interface TargetListFieldRewriter {
        public abstract LocatedString rewrite(LocatedString fieldName, LocatedString expression);
    }

    public List<ExprAction> getActions() {
        List<ExprAction> ret = new ArrayList<>();
        for (List<ExprAction> actions: sections.values()) {
            ret.addAll(actions);
        }
        ret.addAll(additionalExprs);
        return ret;
    }

    public Schema getGoalSchema() {
        return this.goalSchema;
    }

    public static TargetList parse(final TargetListIr irTargetList, Schema goalSchema, TypecheckErrors errors) {
        return parse(irTargetList, goalSchema, errors, null);
    }

    /**
     * The optional rewriter is applied to each extra expression's text and then offered every
     * unhandled goal-schema field; errors from all steps are appended to the given collector and
     * the TargetList is returned even when errors were found.
     */
    public static TargetList parse(final TargetListIr irTargetList, final Schema goalSchema, TypecheckErrors errors, final TargetListFieldRewriter rewriter) {
        final TargetList targetList = new TargetList(irTargetList, goalSchema);
        class XformBuilder extends TargetListBuilder<TypecheckException> {
            @Override
            public List<TypecheckException> buildTargetList(
                    com.melnodor.sb.expr.TargetListBuilder.Proxy<TypecheckException> result) {
                // Local list shadowing the errors parameter; it is returned and added to the
                // caller's collector after the build.
                List<TypecheckException> errors = new ArrayList<>();
                for (TargetListSectionIr section: irTargetList.getFieldSections()) {
                    // A failing section is recorded and skipped, so later sections are still
                    // built.
                    try {
                        List<TargetFieldChangeIr> fieldChangeList = section.fieldChanges();
                        List<QualifierModifier> modifiers = new ArrayList<>(fieldChangeList.size());
                        for (TargetFieldChangeIr delta: fieldChangeList) {
                            modifiers.add(new QualifierModifier(delta.action().get(), delta.fieldName().getLocated(), delta.expression().getLocated()));
                        }
                        // An empty selection is reported before addQualifier runs, so that section
                        // is never added.
                        if (section.selection().isEmpty()) {
                            throw new TypecheckException(section.selection().getStrValue(), com.melnodor.sb.operators.Messages.getString(
                                    "Enum.UnexpectedValue.Error", "selection", section.selection().getStrValue()));
                        }
                        result.addQualifier(section.name().getLocated(),
                                           section.fieldPrefix().getLocated(),
                                           section.fieldSuffix().getLocated(),
                                           section.selection().getLocated().getValue(),
                                           modifiers);
                    } catch (TypecheckException e) {
                        errors.add(e);
                    }
                }
                // Names seen in INCLUDE or DECLARE extra expressions; a repeated name is reported
                // unless it is a star, but the action is still passed on below.
                Set<LocatedString> declaredFields = new HashSet<>();
                // Starts as all goal-schema field names; each name an extra expression handles
                // without error is removed, leaving the fields the rewriter may fill in.
                Set<String> unHandledFields = new HashSet<>();
                if (goalSchema != null) {
                    for(String st : goalSchema.getFieldNames()) {
                        unHandledFields.add(st);
                    }
                }
                for (TargetFieldChangeIr addExpr : irTargetList.getAdditionalExpressions()) {
                    AttrString fieldName = addExpr.fieldName();
                    switch(addExpr.action().get()) {
                        
                        case INCLUDE:
                        case DECLARE:
                            // The switch has no break, so both cases fall into the empty default
                            // after this check.
                            if (declaredFields.contains(fieldName.getLocated()) &&
                                !"*".equals(addExpr.fieldName().get().trim())){
                                errors.add(new TypecheckException(fieldName.getLocated(), "Field named "+fieldName+" already declared or included."));
                            }else{
                                declaredFields.add(fieldName.getLocated());
                            }
                        default:
                    }
                    try {
                        LocatedString fName = fieldName.getLocated();
                        LocatedString fExpr = addExpr.expression().getLocated();
                        result.addExtraExpression(addExpr.action().get(),
                                                  fName,
                                                  rewriter == null ? fExpr : rewriter.rewrite(fName, fExpr));
                        // Reached only when addExtraExpression did not throw, so a field whose
                        // expression failed stays unhandled.
                        unHandledFields.remove(fName.getString());
                    } catch (TypecheckException e) {
                        errors.add(e);
                    }
                }
                if (rewriter != null) {
                    // One try wraps the whole loop, so the first exception stops all remaining
                    // fields; HashSet iteration order is unspecified, so which fields were handled
                    // before it can vary.
                    try {
                        for (String st : unHandledFields) {
                            LocatedString fName = LocatedString.wrap(st, irTargetList.getLocation());
                            LocatedString rewritten = rewriter.rewrite(fName, null);
                            if (rewritten != null) {
                                // Generated fields are added as SET actions with a name that
                                // carries no location.
                                result.addExtraExpression(Action.SET, LocatedString.wrap(st), rewritten);
                            }
                        }
                    } catch (TypecheckException e) {
                        errors.add(e);
                    }
                }
                return errors;
            }
        }
        XformBuilder builder = new XformBuilder();
        // The proxy is bound to targetList, so the builder fills the list being returned.
        errors.addAll(builder.buildTargetList(targetList.new BuilderProxy()));
        return targetList;
    }

    /**
     * Works in the reverse direction from parse: builder calls are appended to the given IR
     * instead of being parsed into expressions.
     */
    public static TargetListBuilder.Proxy<RuntimeException> getIrBuildProxy(final TargetListIr irTargetList) {
        return new TargetListBuilder.Proxy<RuntimeException>() {
            @Override
            public void addExtraExpression(Action action, LocatedString name, LocatedString expression) throws RuntimeException {
                irTargetList.getAdditionalExpressions().add(new TargetFieldChangeIr(action, name, expression));
            }

            @Override
            public void addQualifier(LocatedString itemName, LocatedString prefix, LocatedString suffix,
                                     Selection selection, List<QualifierModifier> rows) throws RuntimeException {
                TargetListSectionIr section = irTargetList.createFieldSection(itemName, Loc.wrap(selection, itemName));
                section.fieldPrefix().set(prefix);
                section.fieldSuffix().set(suffix);
                // A null row list adds a section with no field changes.
                if (rows != null) {
                    for (QualifierModifier row: rows) {
                        Action action = row.getAction();
                        section.addFieldChange(new TargetFieldChangeIr(action, row.getField(), row.getExpression()));
                    }
                }
            }
        };
    }

    /**
     * Tracks the qualifiers being bound as a stack and records each aggregate's location under a
     * name built from those qualifiers and the field.
     */
    public static class BindContext {
        Stack<String> fieldStack = new Stack<>();
        /**
         * Insertion-ordered; recording a name already present overwrites its location.
         */
        Map<String, LocatedItem> fieldMap = new LinkedHashMap<>();
        
        public void pushQualifier(LocatedString field) {
            fieldStack.push(LocatedString.unwrap(field));
        }
        
        public void popQualifier() {
            // Must be paired with an earlier pushQualifier; popping an empty Stack throws
            // EmptyStackException.
            fieldStack.pop();
        }
        
        public void record(LocatedString field, AggregateExpr expr) {
            // The key joins the current qualifier prefix and the field name with Util.dotSeparate.
            fieldMap.put(Util.dotSeparate(getNamePrefix(), field), expr.getLocation());
        }
        
        private String getNamePrefix() {
            // Stack.toArray lists elements from bottom to top, so the outermost pushed qualifier
            // comes first.
            return Util.dotSeparate(fieldStack.toArray());
        }
        
        public Map<String, LocatedItem> getFieldMap() {
            return fieldMap;
        }
    }
}
