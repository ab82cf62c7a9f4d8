/*
 * Records what a target list binds, with one tracker for each nesting level. Each level keeps an
 * insertion-ordered set of names, and each name maps either to a whole leaf expression or to a
 * nested tracker for a qualifier (a sub-tuple). registerActions dispatches each action through its
 * AsTarget, which calls back into the named, qualified or star methods here; those bind SBExprs
 * against the shared ExprContext and split tuple values into per-field sub-trackers when fields
 * inside them are addressed. Most problems are recorded in the shared TypecheckErrors so work can
 * continue. collateResults rebuilds nested tuples from this state, and buildOutputExprs maps them
 * onto an optional goal schema.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.ApplicationValidationException;
import com.melnodor.sb.Schema;
import com.melnodor.sb.SchemaUtil;
import com.melnodor.sb.StreamBaseRuntimeException;
import com.melnodor.sb.dataclass.DataClassWrapperGen;
import com.melnodor.sb.eventflow.TypecheckErrors;
import com.melnodor.sb.expr.mapper.FieldMapStrategy;
import com.melnodor.sb.expr.mapper.FieldMapUtil;
import com.melnodor.sb.expr.type.CTupleType;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.expr.type.CUtil;
import com.melnodor.sb.functions.Coalesce;
import com.google.common.base.Joiner;
import com.google.common.base.MoreObjects;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.qt.gen.StateRetriever;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Helper class to track the qualified nature of {@link TargetList} binding.
 * 
 * {@link #createOutputTuple} makes it legal to refer back to declared targets.
 */
public class TargetListBindingQualifierTracker
{
    /**
     * Variable name under which declared fields are exposed as a partial tuple; it is also the
     * prefix suggested in missing-variable hints.
     */
    private static final String OUTPUT_QUALIFIER = "output";
    /**
     * Shared empty child array for PartialTupleExpr, which has no child expressions.
     */
    private final static AggregateExpr[] EMPTY_CHILD = new AggregateExpr[0];
    private final static List<CType> EMPTY_CHILD_TYPE = Collections.emptyList();
    private final ExprContext ctxt;
    /**
     * Target names at this level in first-insertion order, which fixes the field order in
     * collateResults. A name can stay here with no leaf or qualifier, for example after a wildcard
     * error; collateResults skips such names.
     */
    private final LinkedHashSet<LocatedString> ordering;
    /**
     * Nested trackers keyed by the unqualified name at this level, for names whose value has been
     * split into sub-fields.
     */
    private final Map<LocatedString, TargetListBindingQualifierTracker> qualifiers;
    /**
     * Whole-expression bindings by name. The replace, set and OVERWRITE paths clear both this map
     * and qualifiers for a name before binding it again.
     */
    private final Map<LocatedString, AggregateExpr> leaves;
    private final Location defaultLoc;
    /**
     * Dotted path of this tracker from the root, used only to build qualified names for error
     * messages and child trackers.
     */
    private final LocatedString myQualifier;
    /**
     * Expression whose nullness decides whether this tracker's collated tuple is null, via
     * SubStateExpr in the parent's collateResults. Include, replace and set registrations drop it,
     * so the tuple stops following the source tuple's null once fields are assigned individually.
     */
    private AggregateExpr nullDelegateExpr;
    /**
     * Shared with every sub-tracker created by getOrCreateQualifier, so errors from all levels
     * collect in one place.
     */
    private final TypecheckErrors errors;
    
    /**
     * Declared fields in declaration order. Only includeNamedAsTargetWithDeclare fills this map;
     * it backs the "output" partial tuple.
     */
    private final LinkedHashMap<String, DeclareExpr> decExprs;
    /**
     * Schema fields kept in step with decExprs; they answer getField and list valid names in error
     * messages.
     */
    private final LinkedHashMap<String, Schema.Field> decFields;
    
    /**
     * Tuple type with an empty schema whose member lookups read decExprs and decFields at call
     * time, so fields declared after this type is created are still found.
     */
    private class PartialTupleType extends CTupleType {
        public PartialTupleType(LocatedString name) {
            super(new Schema("partial_tuple", new Schema.Field[0]), EMPTY_CHILD_TYPE, false);
        }
        
        @Override
        public Schema.Field getField(String name) {
            return decFields.get(name);
        }

        @Override
        public CType getMemberType(String name) {
            // Assumes the name is declared, as hasField reports.
            return decExprs.get(name).getType();
        }
        
        @Override
        public boolean hasField(String name) {
            return decExprs.containsKey(name);
        }
        
        @Override
        public CExpr createMemberExpr(LocatedString name, AggregateExpr src) throws ExprException {
            // Returns the DeclareExpr itself, so output.x and the target bound for x share one
            // expression object.
            DeclareExpr member = decExprs.get(name.getString());
            if (member == null) {
                // The valid-field list comes from buildFields, for example "[a, b]".
                throw new ExprException(name.getLocation(), Msg.format("{0} has no sub-field named {1}, valid fields : {2}", 
                        OUTPUT_QUALIFIER, name, buildFields(decFields.values())));
            }
            return member;
        }
    }

    /**
     * Joins field names inside brackets: fields a and b give "[a, b]", and no fields give "[]".
     */
    private String buildFields(Collection<Schema.Field> fields) {
        StringBuilder bd = new StringBuilder("[");
        Iterator<Schema.Field> iter = fields.iterator();
        while (iter.hasNext()) {
            bd.append(iter.next().getName());
            if (iter.hasNext()) {
                bd.append(", ");
            }
        }
        bd.append(']');
        return bd.toString();
    }
    
    /**
     * Expression behind the "output" variable. The whole tuple cannot be calculated because more
     * fields may still be declared, but single members resolve to their declared expressions, and
     * lifecycle calls are forwarded to each declared expression.
     */
    public class PartialTupleExpr extends AggregateExpr {
        private final LocatedString name;
        
        
        public PartialTupleExpr(LocatedString name) {
            super(name, new PartialTupleType(name), EMPTY_CHILD);
            this.name = name;
        }

        @Override
        public boolean isSimpleExpr() {
            return true;
        }

        @Override
        protected String getStringRepImpl() {
            return "partialtuple(" + decFields + ") AS " + name;
        }       
        
        @Override
        public TupleFieldRef getInnerFieldReference() {
            return null;
        }
        
        @Override
        public LocatedString getName() {
            return name;
        }

        @Override
        protected CTupleValue calculateImpl(GenerationContext genCtxt) {
            // Reached when output is used as a whole value rather than through one of its members.
            throw new UnsupportedOperationException("output is not referenceable in this context because it is not yet fully defined");        
        }

        /**
         * Calculates one declared field; the name must be present in decExprs.
         */
        public CValue getMemberValue(GenerationContext genCtxt, String name) {
            return decExprs.get(name).calculate(genCtxt);
        }
        
        @Override
        public AggregateExpr createSubTupleExpr(Schema.Field field) {
            // Sub-tuple access returns the same DeclareExpr as member access.
            assert decExprs.containsKey(field.getName()) : field.getName() + " is not a member of " + name + " tuple";
            return decExprs.get(field.getName());
        }

        @Override
        public boolean isPurelyFunctional() {
            return true;
        }

        @Override
        protected Object calculateCurrentValue(RuntimeEnv env) throws ExprException, EvalException {
            throw new UnsupportedOperationException("should not be called");
        }

        @Override
        public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
            // Has no children, so there is nothing to replace.
            return this;
        }
        
        /**
         * Contexts already initialized; a repeat init with the same context does nothing, so
         * declared expressions reached through output are initialized once per context by this
         * object.
         */
        private Set<GenerationContext> inittedCtxt = null;
        
        @Override
        public void init(GenerationContext genCtxt) {
            // The set is created lazily on first use; the same pattern guards incr, release and
            // setupInnerDataClass below.
            if (inittedCtxt == null || !inittedCtxt.contains(genCtxt)) {
                if (inittedCtxt == null) {
                    inittedCtxt = new HashSet<GenerationContext>();
                }
                inittedCtxt.add(genCtxt);
                for (AggregateExpr expr : decExprs.values()) {
                    expr.init(genCtxt);
                }
            }
        }
        
        /**
         * Contexts already incremented, guarding incr in the same way as inittedCtxt.
         */
        private Set<GenerationContext> incredCtxt = null;
        
        @Override
        public void incr(GenerationContext genCtxt) {
            if (incredCtxt == null || !incredCtxt.contains(genCtxt)) {
                if (incredCtxt == null) {
                    incredCtxt = new HashSet<GenerationContext>();
                }
                incredCtxt.add(genCtxt);
                for (AggregateExpr expr : decExprs.values()) {
                    expr.incr(genCtxt);
                }
            }
        }
        
        /**
         * Contexts already released, guarding release in the same way.
         */
        private Set<GenerationContext> releasedCtxt = null;
        
        @Override
        public void release(GenerationContext genCtxt) {
            if (releasedCtxt == null || !releasedCtxt.contains(genCtxt)) {
                if (releasedCtxt == null) {
                    releasedCtxt = new HashSet<GenerationContext>();
                }
                releasedCtxt.add(genCtxt);
                for (AggregateExpr expr : decExprs.values()) {
                    expr.release(genCtxt);
                }
            }
        }
        
        /**
         * Data classes already set up; the key is not part of the check, so a second key for the
         * same data class is ignored.
         */
        private Set<DataClassWrapperGen> setupClasses = null;
        
        @Override
        public void setupInnerDataClass(DataClassWrapperGen dataClass, String key) {
            if (setupClasses == null || !setupClasses.contains(dataClass)) {
                if (setupClasses == null) {
                    setupClasses = new HashSet<DataClassWrapperGen>();
                }
                setupClasses.add(dataClass);
                for (AggregateExpr expr : decExprs.values()) {
                    expr.setupInnerDataClass(dataClass, key);
                }
            }
        }        
       
        @Override
        public boolean isAggregateFunction() {
            return false;
        }
        
        /**
         * Only init, incr, release and data-class setup are forwarded; decrement and merge are not
         * supported.
         */
        @Override
        public void decr(GenerationContext genCtxt) {
            throw new UnsupportedOperationException("should not be called");
        }
        
        @Override
        public void merge(GenerationContext genCtxt, StateRetriever otherState) {
            throw new UnsupportedOperationException("should not be called");
        }
    }
    
    /**
     * Child 0 is the null delegate and child 1 the tuple. The result has the tuple's type and, as
     * the string form shows, is null when the delegate is null and the tuple otherwise.
     */
    private static class SubStateExpr extends CExpr {
        protected SubStateExpr(LocatedItem loc, AggregateExpr nullDelegate, AggregateExpr tupleExpr) {
            super(loc, tupleExpr.getType(), nullDelegate, tupleExpr);
        }

        @Override
        protected CValue calculateImpl(GenerationContext genCtxt) {
            // The result variable is declared before the null branch so both branches assign the
            // same variable.
            CVarDecl res = new CVarDecl(getType());
            res.add(genCtxt);
            
            CValue base = getChild(0).calculate(genCtxt);
            // The tuple is calculated and assigned only inside the context returned by the
            // null-case handling for the delegate's null expression.
            genCtxt = ExprUtil.genHandleNullCase(genCtxt, base.nullExpr(), res);
            res.assignFrom(genCtxt, getChild(1).calculate(genCtxt));
            return res;
        }

        @Override
        protected String getStringRepImpl() {
            return MessageFormat.format("if isnull({0}) then null else {1}", getChild(0).getStringRep(), getChild(1).getStringRep());
        }

        @Override
        public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
            // Keeps the child order: delegate first, tuple second.
            return new SubStateExpr(getLocation(), children.get(0), children.get(1));
        }
    }
    
    /**
     * ERROR keeps the existing binding and records a duplicate error. OVERWRITE clears the old
     * binding, and when a tuple is split it sets the null delegate directly instead of coalescing
     * it.
     */
    public enum SubstateConflict {
        ERROR,
        OVERWRITE;
    }
    
    /**
     * Always throws; callers such as replaceNamedAsTarget depend on this to stop before changing
     * anything.
     */
    private static void throwNonExistentTarget(Location loc, LocatedString target, String op) throws ExprException {
        throw new ExprException(loc, Msg.format("Cannot {0} non-existent field \"{1}\"", op, target));
    }
    
    /**
     * Always throws; addBoundExpr catches the exception and records it instead.
     */
    private static void throwDuplicateTarget(Location loc, LocatedString target, CharSequence fromWhere, CharSequence original) throws ExprException {
        throw new ExprException(loc, Msg.format("Cannot include \"{0}\" from \"{1}\".  A field of the same name is already included from \"{2}\"", target, fromWhere, original));
    }

    /**
     * nullDelegate may be null. Sub-trackers receive the same ctxt and errors as their parent.
     */
    public TargetListBindingQualifierTracker(Location loc, ExprContext ctxt, LocatedString qualifier, AggregateExpr nullDelegate, TypecheckErrors errors) {
        this.ordering = new LinkedHashSet<LocatedString>();
        this.qualifiers = new HashMap<LocatedString, TargetListBindingQualifierTracker>();
        this.leaves = new HashMap<LocatedString, AggregateExpr>();
        this.ctxt = ctxt;
        this.defaultLoc = loc;
        this.myQualifier = qualifier;
        this.nullDelegateExpr = nullDelegate;
        this.errors = errors;
        this.decExprs = new LinkedHashMap<String, DeclareExpr>();
        this.decFields = new LinkedHashMap<String, Schema.Field>();
    }
    
    /**
     * Because errors is shared, this also reports errors recorded by nested trackers.
     */
    public void throwFirstError() throws TypecheckException {
        errors.throwFirstError();
    }
    
    public void clearTempContext() {
        
    }
    
    /**
     * Must run before bindings that refer to output.x. It sets a child context on ctxt holding
     * "output", bound to a DeclareExpr around a PartialTupleExpr. Because the partial tuple reads
     * decExprs at lookup time, later includeNamedAsTargetWithDeclare calls become reachable as
     * output.<name>.
     */
    public void createOutputTuple() {
        ExprContext preCtxt = ctxt.createChidContext(true, true, false);
        ctxt.setChild(preCtxt);
        
        // No source location applies, because the variable is synthetic.
        AggregateExpr outputTupleExpr = new PartialTupleExpr(LocatedString.wrap(OUTPUT_QUALIFIER, Location.NOWHERE));
        DeclareExpr exportExpr = new DeclareExpr(outputTupleExpr.getName(), outputTupleExpr);
        preCtxt.addVariable(OUTPUT_QUALIFIER, exportExpr);
    }
    
    /**
     * Each action's ExprException is recorded in the errors argument, which need not be the
     * tracker's own collector, so later actions still run. idx is the action's position within the
     * section and is attached to ambiguity errors. An unknown action kind propagates as a runtime
     * exception.
     */
    public void registerActions(List<TargetList.ExprAction> actions, LocatedString section, TypecheckErrors errors) {
        int idx = 0;
        for (TargetList.ExprAction action : actions) {
            try {
                switch (action.getAction()) {
                case INCLUDE:
                    registerInclude(action.getExpr(), action.getTarget());
                    break;
                case DECLARE:
                    registerDeclare(action.getExpr(), action.getTarget());
                    break;
                case REMOVE:
                    registerRemove(action.getTarget());
                    break;
                case REPLACE:
                    registerReplace(action.getExpr(), action.getTarget());
                    break;
                case SET:
                    registerSet(action.getExpr(), action.getTarget());
                    break;
                default:
                    throw new StreamBaseRuntimeException("Unsupported action: " + action + " at location " + action.getLocation());                
                }
            } catch (AmbiguousRefException ex) {
                ex.setIndex(idx);
                ex.setSection(section);
                errors.error(ex);
            } catch (ExprException ex) {
                errors.error(ex);
            }
            idx++;
        }
    }

    /**
     * The AsTarget dispatches back into one of the include methods here, depending on its form
     * (named, qualified or star).
     */
    public void registerInclude(SBExpr expr, AsTarget target) throws ExprException {
        target.includeForBinding(this, expr);
        nullDelegateExpr = null;
    }

    /**
     * Unlike include, replace and set, removal keeps the current null delegate.
     */
    public void registerRemove(AsTarget target) throws ExprException {
        target.removeFromBinding(this);
    }

    public void registerReplace(SBExpr expr, AsTarget target) throws ExprException {
        target.replaceInBinding(this, expr);
        nullDelegateExpr = null;
    }

    public void registerSet(SBExpr expr, AsTarget target) throws ExprException {
        target.setInBinding(this, expr);
        nullDelegateExpr = null;
    }

    /**
     * Binds the expression and adds it as a variable in ctxt under the leaf name, so later
     * expressions can refer to it unqualified. It is not added to ordering, so a plain declaration
     * produces no output field.
     */
    public void registerDeclare(SBExpr expr, AsTarget target) throws ExprException {
        AggregateExpr bound;
        try {
            bound = expr.bindSingle(ctxt);
            LocatedString name = target.getLeafName();
            DeclareExpr declExpr = new DeclareExpr(name, bound);
            ctxt.addVariable(name.getString(), declExpr);
        } catch (ExprContext.MissingVariableException e) {
            // A missing name that is a declared output field is only reachable as output.<name>,
            // so the message gets that hint.
            if (decExprs.containsKey(e.getName().getValue())) {
                throw new ExprException(e.getLocation(), e.getMessage() + ". Try qualifying the expression with \"" +
                        OUTPUT_QUALIFIER + ".\"", e);
            }
            throw e;
        }
           
    }

    /**
     * Unknown names throw; known names are dropped from ordering and from both binding maps.
     */
    public void removeNamedAsTarget(LocatedString name) throws ExprException {
        if (ordering.contains(name)) {
            leaves.remove(name);
            qualifiers.remove(name);
            ordering.remove(name);
        } else {
            throwNonExistentTarget(name.getLocation(), name, "remove");
        }
    }

    /**
     * The name enters ordering before any check, so it keeps its position even when the wildcard
     * error below fires.
     */
    public void includeNamedAsTarget(LocatedString name, SBExpr expr, boolean isStar) throws ExprException {
        if (!ordering.contains(name)) {
            ordering.add(name);
        }
        
        // Error locations span both the target name and the expression.
        Location errorLoc = Location.superSet(name, expr);
        
        if (isStar) {
            throw new ExprException(errorLoc, 
                    MessageFormat.format("Wildcard in expression must have matching wildcard in field name. Given: {0}", expr));
        }
        AggregateExpr bound = expr.bindSingle(ctxt);
        // ERROR mode records a duplicate name as an error and keeps the first binding.
        addBoundExpr(errorLoc, name, bound, SubstateConflict.ERROR);
    }
        
    /**
     * Same as the overload above, except that the wildcard test is taken from the expression
     * itself.
     */
    public void includeNamedAsTarget(LocatedString name, SBExpr expr) throws ExprException {
        if (!ordering.contains(name)) {
            ordering.add(name);
        }
        
        Location errorLoc = Location.superSet(name, expr);
        
        if (expr.isStarExpr()) {
            throw new ExprException(errorLoc, 
                    MessageFormat.format("Wildcard in expression must have matching wildcard in field name. Given: {0}", expr));
       }
            
        AggregateExpr bound = expr.bindSingle(ctxt);
        addBoundExpr(errorLoc, name, bound, SubstateConflict.ERROR);
    }
    
    /**
     * Binds once and uses the resulting DeclareExpr both as a declared field (visible as
     * output.<name>) and as this target's binding.
     */
    public void includeNamedAsTargetWithDeclare(LocatedString name, SBExpr expr) throws ExprException {
        AggregateExpr bound = null;
        try {
            bound = expr.bindSingle(ctxt);
        } catch (ExprContext.MissingVariableException e) {
            if (decExprs.containsKey(e.getName().getValue())) {
                throw new ExprException(e.getLocation(), e.getMessage() + ". Try qualifying the expression with \"" +
                        OUTPUT_QUALIFIER + ".\"", e);
            }
            throw e;
        }
        
        DeclareExpr declared = new DeclareExpr(name, bound);
        decExprs.put(name.getString(), declared);
        try {
            // The declared type becomes a schema field under the target name; a validation failure
            // is reported at the name.
            decFields.put(name.getString(), bound.getType().toField(name));
        } catch (ApplicationValidationException e) {
            throw new ExprException(name, e);
        }
        
        if (!ordering.contains(name)) {
            ordering.add(name);
        }
        
        addBoundExpr(Location.superSet(name, expr), name, declared, SubstateConflict.ERROR);
   }    

    /**
     * The name must already exist. Both maps are cleared so the following include does not see a
     * duplicate, and the field keeps its original position in ordering.
     */
    public void replaceNamedAsTarget(LocatedString name, SBExpr expr) throws ExprException {
        if (!ordering.contains(name)) {
            Location errorLoc = Location.superSet(name, expr);
            throwNonExistentTarget(errorLoc, name, "replace");
        }
        leaves.remove(name);
        qualifiers.remove(name);
        includeNamedAsTarget(name, expr);
    }

    /**
     * Like replace, but an unknown name is added at the end instead of being rejected.
     */
    public void setNamedAsTarget(LocatedString name, SBExpr expr) throws ExprException {
        if (!ordering.contains(name)) {
            ordering.add(name);
        }
        leaves.remove(name);
        qualifiers.remove(name);
        includeNamedAsTarget(name, expr);
    }

    /**
     * Handles a qualified target such as q.x. Any tuple leaf q is first split into a sub-tracker;
     * for example q bound to tuple(a, b) becomes a sub-tracker with a and b, and x is then
     * appended there. A new sub-tracker starts with no null delegate.
     */
    public void includeQualifiedAsTarget(LocatedString qualifier, AsTarget target, SBExpr expr) throws ExprException {
        if (!ordering.contains(qualifier)) {
            ordering.add(qualifier);
        }

        Location errorLoc = Location.superSet(qualifier, expr);
        extractLeafSubTuple(errorLoc, qualifier);

        TargetListBindingQualifierTracker subState = getOrCreateQualifier(qualifier, null);
        subState.registerInclude(expr, target);
    }

    /**
     * ordering is not extended. A missing sub-tracker throws; a non-tuple leaf q also gets an
     * expansion error recorded by extractLeafSubTuple first.
     */
    public void removeQualifiedAsTarget(LocatedString qualifier, AsTarget target) throws ExprException {
        extractLeafSubTuple(qualifier.getLocation(), qualifier);
        TargetListBindingQualifierTracker sub = qualifiers.get(qualifier);
        
        if (sub == null) {
            throwNonExistentTarget(qualifier.getLocation(), qualifier, "remove");
        } else {
            sub.registerRemove(target);
        }
    }

    /**
     * Same lookup and failure rules as removeQualifiedAsTarget, with the replace applied inside
     * the sub-tracker.
     */
    public void replaceQualifiedAsTarget(LocatedString qualifier, AsTarget target, SBExpr expr) throws ExprException {
        extractLeafSubTuple(qualifier.getLocation(), qualifier);
        TargetListBindingQualifierTracker sub = qualifiers.get(qualifier);
        
        if (sub == null) {
            Location errorLoc = Location.superSet(qualifier, expr);
            throwNonExistentTarget(errorLoc, qualifier, "replace");
        } else {
            sub.registerReplace(expr, target);
        }
    }

    /**
     * Like includeQualifiedAsTarget, but the sub-tracker applies set semantics, so an existing
     * field is rebound instead of reported as a duplicate.
     */
    public void setQualifiedAsTarget(LocatedString qualifier, AsTarget target, SBExpr expr) throws ExprException {
        if (!ordering.contains(qualifier)) {
            ordering.add(qualifier);
        }

        Location errorLoc = Location.superSet(qualifier, expr);
        extractLeafSubTuple(errorLoc, qualifier);
        
        TargetListBindingQualifierTracker subState = getOrCreateQualifier(qualifier, null);
        subState.registerSet(expr, target);
    }
        
    /**
     * Works on a copy because removeNamedAsTarget changes ordering. Prefix and suffix are tested
     * independently, so prefix "ab" with suffix "b" matches "ab" itself, and an empty suffix
     * matches every name with the prefix.
     */
    public void removeStarTarget(LocatedString prefix, LocatedString suffix) throws ExprException {
        ArrayList<LocatedString> curOrderings = new ArrayList<LocatedString>(ordering);
        for (LocatedString q : curOrderings) {
            String qs = q.getString();
            if (qs.startsWith(prefix.getString()) && qs.endsWith(suffix.getString())) {
                removeNamedAsTarget(q);
            }
        }
    }
    
    /**
     * Each element of the bound list is included under its own name, with the same duplicate rules
     * as a single include.
     */
    public void includeStarTarget(LocatedString prefix, LocatedString suffix, SBExpr expr) throws ExprException {
        List<? extends AggregateExpr> bound = expr.bindList(ctxt);
        for (AggregateExpr agg : bound) {
            includeNamedAsTarget(agg.getName(), agg);
        }
    }
        
    /**
     * Each element must name an existing target, or the replace throws and the remaining elements
     * are skipped.
     */
    public void replaceStarTarget(LocatedString prefix, LocatedString suffix, SBExpr expr) throws ExprException {
        List<? extends AggregateExpr> bound = expr.bindList(ctxt);
        for (AggregateExpr agg : bound) {
            replaceNamedAsTarget(agg.getName(), agg);
        }        
    }
    
    /**
     * Each element is set under its own name, so new names are appended and existing ones rebound.
     */
    public void setStarTarget(LocatedString prefix, LocatedString suffix, SBExpr expr) throws ExprException {
        List<? extends AggregateExpr> bound = expr.bindList(ctxt);
        for (AggregateExpr agg : bound) {
            setNamedAsTarget(agg.getName(), agg);
        }        
    }
    
    /**
     * A tuple value is merged into an existing sub-tracker when the name has one, possibly created
     * just now by splitting a tuple leaf; otherwise it is stored whole as a leaf until a qualified
     * target forces a split. A non-tuple value follows the conflict strategy.
     */
    private void addBoundExpr(Location errorLoc, LocatedString name, AggregateExpr bound, SubstateConflict strategy) {
        if (strategy == SubstateConflict.OVERWRITE) {
            nullDelegateExpr = null;
        }
        
        if (bound.getType() instanceof CTupleType) {
            extractLeafSubTuple(errorLoc, name);
            if (qualifiers.containsKey(name)) {
                splitTupleIntoSubFields(name, bound, strategy);
            } else {
                leaves.put(name, bound);
            }            
        } else {
            boolean isError = false;
            switch (strategy) {
            case ERROR:
                try {
                    if (qualifiers.containsKey(name)) {
                        throwDuplicateTarget(errorLoc, name, bound.getStringRep(), "qualifier " + name);
                    }                    
                    if (leaves.containsKey(name)) {
                        throwDuplicateTarget(errorLoc, name, bound.getStringRep(), leaves.get(name).getStringRep());
                    }
                } catch (ExprException e) {
                    // On a duplicate, the earlier binding stays and the new one is dropped.
                    isError = true;
                    errors.error(e);
                }
                break;
            case OVERWRITE:
                // clean out old field info
                qualifiers.remove(name);
                leaves.remove(name);               
                break;
            }
            if (!isError) {
                leaves.put(name, bound);
            }
        }
    }
    
    /**
     * Does nothing without a leaf. A tuple leaf moves into a sub-tracker field by field; a
     * non-tuple leaf stays, and an error naming its full dotted path is recorded.
     */
    private void extractLeafSubTuple(Location errorLoc, LocatedString name) {
        AggregateExpr expr = leaves.get(name);
        if (expr != null) {
            if (expr.getType() instanceof CTupleType) {
                leaves.remove(name);
                splitTupleIntoSubFields(name, expr, SubstateConflict.ERROR);
            } else {
                LocatedString qualifiedName = getQualifiedName(name);
                errors.error(new ExprException(errorLoc, Msg.format("Unable to expand field \"{0}\" into subfields.  " +
                        "The expression \"{1}\" has type \"{2}\"", qualifiedName, expr.getStringRep(), expr.getType().toStringExternal())));
            }
        }
    }
    
    /**
     * Gets or creates the sub-tracker, which gets bound as its delegate only if it is new, then
     * adds each schema field of the tuple to it. In ERROR mode an existing delegate is combined
     * with bound through coalesce, with both sides coerced to string; a failed combination is
     * recorded and bound is used alone.
     */
    private void splitTupleIntoSubFields(LocatedString qualifier, AggregateExpr bound, SubstateConflict strategy) {
        CTupleType type = (CTupleType)bound.getType();
        Schema schema = type.getSchema();
        TargetListBindingQualifierTracker subState = getOrCreateQualifier(qualifier, bound);
        if (strategy == SubstateConflict.OVERWRITE) {
            subState.nullDelegateExpr = bound;
        } else {
            AggregateExpr delegate = bound;
            if (subState.nullDelegateExpr != null) {
                AggregateExpr boundAsString = bound.getType().coerceToString(bound);
                AggregateExpr nullDelegateAsString = subState.nullDelegateExpr.getType().coerceToString(subState.nullDelegateExpr);
                Coalesce coalesce = new Coalesce("coalesce", Coalesce.Type.COALESCE);
                try {
                    delegate = coalesce.instantiate(qualifier.getLocation(), ctxt, new AggregateExpr[]{ boundAsString, nullDelegateAsString });
                } catch (ExprException e) {
                    errors.error(e);
                }
            }
            subState.nullDelegateExpr = delegate;
        }
        for (Schema.Field f : schema.getFields()) {
            AggregateExpr child = bound.createSubTupleExpr(f);
            
            // The sub-field name takes the child expression's location.
            LocatedString name = LocatedString.wrap(f.getName(), child.getLocation());
            // Wraps the child so its string form is located at the qualifier for error messages.
            AggregateExpr subExpr = new CExprWithStringRep(child, LocatedString.wrap(child.getStringRep(), qualifier));
            try {
                switch (strategy) {
                case ERROR:
                    subState.includeNamedAsTarget(name, subExpr);
                    break;
                case OVERWRITE:
                    subState.setNamedAsTarget(name, subExpr);
                    break;
                }
            } catch (ExprException e) {
                errors.error(e);
            }
        }
    }
    
    /**
     * For example, myQualifier "a.b" and name "c" give "a.b.c"; at the root, where myQualifier is
     * empty, the name is returned unchanged.
     */
    private LocatedString getQualifiedName(LocatedString name) {
        if (Util.isEmpty(myQualifier)) {
            return name;
        } else {
            return LocatedString.concat(Loc.unwrap(myQualifier), ".", name);
        }
    }
    
    /**
     * nullDelegate is used only when a tracker is created; an existing sub-tracker keeps its own
     * delegate.
     */
    private TargetListBindingQualifierTracker getOrCreateQualifier(LocatedString qualifier, AggregateExpr nullDelegate) {
        TargetListBindingQualifierTracker sub = qualifiers.get(qualifier);
        if (sub == null) {
            LocatedString newQualifier = getQualifiedName(qualifier);
            sub = new TargetListBindingQualifierTracker(defaultLoc, ctxt, newQualifier, nullDelegate, errors);
            qualifiers.put(qualifier, sub);
        }
        return sub;
    }

    /**
     * Walks ordering at this level. A leaf becomes a named expression; a qualifier is collated
     * recursively into a tuple whose schema comes from the sub-results, wrapped in SubStateExpr
     * when it has a null delegate. For example, ordering [a, p] with p holding [x, y] yields a,
     * then tuple(x, y) named p. bindContext may be null.
     */
    public List<TargetedExpr> collateResults(TargetList.BindContext bindContext) {
        List<TargetedExpr> results = new ArrayList<TargetedExpr>();
        AggregateExpr expr;
        for (LocatedString field : ordering) {            
            if (leaves.containsKey(field)) {
                expr = leaves.get(field);
                if (bindContext != null) {
                    bindContext.record(field, expr);
                }
            } else if (qualifiers.containsKey(field)) {
                TargetListBindingQualifierTracker subState = qualifiers.get(field);
                if (bindContext != null) {
                    // The push and pop around the recursion let bindContext record sub-fields
                    // under their qualifier path.
                    bindContext.pushQualifier(field);
                }                
                List<? extends AggregateExpr> subRes = subState.collateResults(bindContext);
                if (bindContext != null) {
                    bindContext.popQualifier();
                }
                List<Schema.Field> fields = new ArrayList<Schema.Field>();
                for (AggregateExpr subExpr : subRes) {
                    fields.add(subExpr.getType().createField(subExpr.getName()));
                }
                Schema s = new Schema(null, fields);
                CTupleExpr tupleExpr = new CTupleExpr(field.getLocation(), s, subRes, true);
                if (subState.nullDelegateExpr != null) {
                    expr = new SubStateExpr(field.getLocation(), subState.nullDelegateExpr, tupleExpr).createNamedExpr(field);
                } else {
                    expr = tupleExpr.createNamedExpr(field);
                }
            } else {
                expr = null;
            }
            if (expr != null) {
                // Expressions that are already named are kept as they are rather than named again.
                if (expr instanceof TargetedExpr) {
                    results.add((TargetedExpr) expr);
                } else {
                    results.add(expr.createNamedExpr(field));
                }
            }
        }
        return results;               
    }
    
    /**
     * Uses the default labels "targetList" and "goal" in mapping messages.
     */
    public List<TargetedExpr> buildOutputExprs(LocatedItem location, Schema goalSchema, TargetList.BindContext bindContext) {
        return buildOutputExprs(location, goalSchema, bindContext, "targetList", "goal");
    }
    
    /**
     * Collates the results and, when a goal schema is given, maps them onto it while allowing
     * superset and subset coercion, then renames them to the goal field names in goal order. A
     * null label for the goal falls back to the schema's name. On a typecheck failure the error is
     * recorded and the unmapped collated list is returned.
     */
    public List<TargetedExpr> buildOutputExprs(LocatedItem location, Schema goalSchema, TargetList.BindContext bindContext,
            String nameForTargetList, String nameForGoalSchema) {
        List<TargetedExpr> exprs = collateResults(bindContext);
        if (goalSchema != null) {
            try {
                Schema targetListSchema = CUtil.getSchemaWithLocations(exprs, goalSchema);
                FieldMapStrategy mapper = FieldMapUtil.map(location,
                                                           targetListSchema, nameForTargetList,
                                                           goalSchema, MoreObjects.firstNonNull(nameForGoalSchema, goalSchema.getName()),
                                                           EnumSet.of(SchemaUtil.CoercionOptions.SUPERSET, SchemaUtil.CoercionOptions.SUBSET), null);
                CExprList newExprs = mapper.generateCExprsFromInput(exprs);
                // The mapper yields one expression per goal field, aligned by index with the goal
                // schema.
                assert newExprs.size() == goalSchema.getFieldCount();
                // convert into exprs with the new names:
                exprs = new ArrayList<TargetedExpr>(newExprs.size());
                for (int i = 0; i < newExprs.size(); i++) {
                    CExpr newExpr = newExprs.get(i);
                    Schema.Field field = goalSchema.getField(i);
                    exprs.add(newExpr.createNamedExpr(field.getName()));
                }
            } catch (TypecheckException e) {
                errors.error(e);
            }
        }
        return exprs;   
    }

    /**
     * Merges another tracker's bindings into this one in its order, appending names not seen
     * before. Leaves go through addBoundExpr with the given strategy; nested trackers are merged
     * recursively into this tracker's matching sub-tracker, after splitting any tuple leaf of the
     * same name.
     */
    public void collectSubState(TargetListBindingQualifierTracker subState, SubstateConflict strategy) {
        for (LocatedString qualifier : subState.ordering) {
            if (!ordering.contains(qualifier)) {
                ordering.add(qualifier);
            }
            AggregateExpr expr = subState.leaves.get(qualifier);
            if (expr != null) {
                addBoundExpr(expr.getLocation(), qualifier, expr, strategy);
            }            

            TargetListBindingQualifierTracker subStateBinder = subState.qualifiers.get(qualifier);
            if (subStateBinder != null) {
                extractLeafSubTuple(qualifier.getLocation(), qualifier);
                TargetListBindingQualifierTracker qualifierBinder = getOrCreateQualifier(qualifier, null);
                qualifierBinder.collectSubState(subStateBinder, strategy);
            }
        }           
    }
    
    /**
     * Debug form listing the leaves and the nested qualifiers, with each nested tracker printed
     * through its own toString.
     */
    @Override
    public String toString() {
        Joiner.MapJoiner mj = Joiner.on("\n\t").withKeyValueSeparator(" -> ");
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        sb.append("Qualifier: ").append(myQualifier);
        sb.append('\n');
        
        sb.append("Leaves:").append('\n').append('\t');
        mj.appendTo(sb, leaves);
        sb.append('\n');
        
        sb.append("Qualifiers:").append('\n').append('\t');
        mj.appendTo(sb, qualifiers);
        sb.append(']');
        return sb.toString();
    }
}
