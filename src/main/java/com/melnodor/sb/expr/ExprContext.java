package com.melnodor.sb.expr;

import antlr.CommonAST;
import antlr.RecognitionException;
import antlr.TokenStreamException;
import antlr.collections.AST;

import com.melnodor.sb.Schema;
import com.melnodor.sb.SchemaUtil;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.expr.gen.ExprWalker;
import com.melnodor.sb.expr.op.COpTable;
import com.melnodor.sb.expr.op.CStandardOps;
import com.google.common.collect.Iterators;
import com.melnodor.sb.runtime.ConstantNamedSchemaItem;
import com.melnodor.sb.runtime.ExprUsageCollector;
import com.melnodor.sb.runtime.NamedSchemaItem;
import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.runtime.WarningCollector;
import com.melnodor.sb.streamsql.SSQLAliasedTupleItem;
import com.melnodor.sb.streamsql.SSQLException;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.util.Warning;
import com.melnodor.sb.util.XmlLocation;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * An expression context. This is used both during parsing ({@link #parse(String)},
 * and {@link #parse(String, String)}) and compilation. The expression context holds the variables,
 * dynamic variables and constants that exist in a given namespace, and gives access to the builtin
 * functions and named schemas of its typecheck environment.
 */
public class ExprContext implements WarningCollector, SchemaUtil.SchemaProvider, ExprUsageCollector {

    /**
     * An exception thrown when the user references an unknown variable inside an expression.
     */
    public final static class MissingVariableException extends ExprException {
        private final LocatedString name;

        public MissingVariableException(LocatedString name) {
            super(name.getLocation(), MessageFormat.format(Messages
                    .getString("ExprContext.MissingVariableException"), //$NON-NLS-1$
                    name));
            this.name = name;
        }

        public LocatedString getName() {
            return name;
        }
    }

    private final LinkedHashMap<String, List<Var>> allVars = new LinkedHashMap<String, List<Var>>();
    private final HashMap<TupleHandle, List<CTupleExpr>> handleMap = new HashMap<TupleHandle, List<CTupleExpr>>();
    private final HashMap<String, TupleHandle> cachedHandles = new HashMap<String, TupleHandle>();
    private final Map<String, String> specialErrors = new HashMap<String, String>();
    protected final Map<String, Var> dynVars = new HashMap<String, Var>();
    protected final List<Var> constants = new LinkedList<Var>();
    protected final Set<String> constantNames = new HashSet<String>();
    protected WarningCollector warningCollector = null;
    private ExprUsageCollector usageCollector = null;
    private final TypecheckEnv typecheckEnv;
    private final ExprContext parentCtxt;
    private final boolean isPreCtxt;// indicated whether a pre-analyse function
    // context or not.
    private ExprContext childCtxt;
    private StorageMethod storageMethod = StorageMethod.HEAP;
    /**
     * Qualifiers left out of default wildcard expansion, compared against canonical names.
     */
    private final String[] defaultQualifiersBlackList = {"metadata", //$NON-NLS-1$
            "_SB_intermediate" }; //$NON-NLS-1$
    private Map<String, String> cannonicalQualifiers = new HashMap<String, String>();

    private final Set<TupleHandle> artificialConstHandles = new HashSet<TupleHandle>();

    private volatile boolean functionsCreated = false;

    private volatile boolean ignoreWarning = false;
    
    /**
     * Construct an ExprContext with the given typecheck environment.
     * 
     * @param typecheckEnv
     *          typecheck environment
     */
    public ExprContext(TypecheckEnv typecheckEnv) {
        this.typecheckEnv = typecheckEnv;
        this.parentCtxt = null;
        this.isPreCtxt = false;// default is false..
    }

    /**
     * The new context starts with no vars, constants, dynamic variables, warning collector or
     * usage collector. The storage method is copied once, so later changes on the parent do not
     * reach it.
     */
    public ExprContext(ExprContext other) {
        // inherit most things from other, but we need a new variable namespace
        typecheckEnv = other.getTypecheckEnv();
        storageMethod = other.storageMethod;
        isPreCtxt = false;// default is false..
        parentCtxt = other;
    }

    public ExprContext(ExprContext other, boolean isPreCtxt) {
        // inherit most things from other, but we need a new variable namespace
        typecheckEnv = other.getTypecheckEnv();
        storageMethod = other.storageMethod;
        parentCtxt = other;
        this.isPreCtxt = isPreCtxt;
    }

    /**
     * Creates a new ExprContext, and setup it accordingly. a child context can self decide whether to
     * inherit WarningCollector and/or any/all variables
     * 
     * @param isPreCtxt
     *          whether the new context is a pre-analyse context
     * @param inheritWarningCollector
     * @param copyVars
     * @return The new child context
     */
    public ExprContext createChidContext(boolean isPreCtxt, boolean inheritWarningCollector,
            boolean copyVars) {
        // The child starts with the parent's storage method. Vars and the warning collector come
        // over only if requested.
        ExprContext ret = new ExprContext(this, isPreCtxt);
        setupChildContext(inheritWarningCollector, copyVars, ret);
        return ret;
    }

    protected void setupChildContext(boolean inheritWarningCollector, boolean copyVars,
            ExprContext ret) {
        // inherit the warning collector from its parent context so it can report it along with other
        // warnings
        if (inheritWarningCollector) {
            ret.setWarningCollector(warningCollector);
        }
        // Each per-name list is copied, so vars the child adds do not reach the parent.
        // cannonicalQualifiers is not copied, so the copied tuples do not appear
        // in the child's top-level names.
        if (copyVars) {
            // copy the vars from the parent, so the child can resolve it fully.
            for (Map.Entry<String, List<Var>> e : allVars.entrySet()) {
                ret.allVars.put(e.getKey(), new ArrayList<Var>(e.getValue()));
            }
        }
    }

    /**
     * Allows override the storage for this context (and it's children).
     * 
     * @param storageMethod
     *          storage method
     */
    public void setStorageMethod(StorageMethod storageMethod) {
        this.storageMethod = storageMethod;
    }

    /**
     * @return the {@link StorageMethod} to use with this expression.
     */
    public StorageMethod getStorageMethod() {
        return storageMethod;
    }

    public void unsetChildContext() {
        this.childCtxt = null;
    }

    /**
     * sets the child of this context. note we have only one sub context at most.
     * @param ctxt
     */
    public void setChild(ExprContext ctxt){
        this.childCtxt = ctxt;
    }
    
    public boolean isArtificalConstant(TupleHandle hdl) {
        // Handles registered in any ancestor count as well.
        return artificialConstHandles.contains(hdl)
                || ((parentCtxt != null) && parentCtxt.isArtificalConstant(hdl));
    }

    public synchronized void createFunctionsFromNamedSchema() throws StreamBaseException {
        // A second call only logs the calling stack and returns. The flag is set after the loop,
        // so if a schema fails partway, a retry re-adds the constants created before it.
        if (functionsCreated) {
            Msg.warn("attempted to recreate functions for named schemas from " + Thread.currentThread().getId());
            for (StackTraceElement se: Thread.currentThread().getStackTrace())
                Msg.warn(se.toString());
            return;
        }

        // We also create user defined functions off NamedSchema type
        for (Schema schema : typecheckEnv.getAllNamedSchemas()) {
            // Each item gets its own fresh child context of this one.
            NamedSchemaItem it = new NamedSchemaItem(schema, LocatedString.wrap(schema.getName(),Location.NOWHERE), new ExprContext(this));
            addConstant(schema.getName(), it.getReference());

            // Recorded so isArtificalConstant can tell these constants from user ones, searching
            // up through the parent contexts.
            artificialConstHandles.add(it.getTupleHandle());
        }

        functionsCreated = true;
    }

    public void copyDynamicVariables(ExprContext other) {
        dynVars.putAll(other.dynVars);
    }

    public void addHandle(String name, TupleHandle handle) {
        cachedHandles.put(name, handle);
    }

    public TupleHandle getHandle(String name) {
        return cachedHandles.get(name);
    }

    public void copyConstants(ExprContext other) {
        for (Var con : other.constants)
            addConstant(con);
    }

    public void addConstant(String name, CExpr expr) {
        addConstant(new Var(null, name, expr, null));
    }

    public boolean hasDynvar(String name) {
        return dynVars.containsKey(name);
    }

    public boolean hasConstant(String name) {
        return constantNames.contains(name);
    }

    protected void addConstant(Var v) {
        // Constants are also registered as ordinary vars, so normal lookup finds them. Having no
        // parent, they count as unparented candidates in getRawVar.
        addVar(v);
        constants.add(v);
        constantNames.add(v.name);
    }

    private void addVar(Var v) {
        // Vars of the same name accumulate here. Ambiguity is decided at lookup time, not at
        // insertion.
        List<Var> vars = allVars.get(v.name);
        if (vars == null) {
            vars = new ArrayList<Var>(8);
            allVars.put(v.name, vars);
        }
        vars.add(v);
    }

    /**
     * @param name
     * @param error
     */
    public void addSpecialError(String name, String error) {
        this.specialErrors.put(name, error);
    }

    /**
     * @param name
     *          variable name
     * @param expr
     *          variable expr
     */
    public void addVariable(String name, CExpr expr) {
        addVar(new Var(null, name, expr, null));
    }
    public void replaceVar(Var parent, String name, CExpr expr) {
        replaceVar(new Var(parent, name, expr, null));
    }
    
    /**
     * This drops every var of that name, including fields of other tuples that share it, and
     * leaves only the new one.
     */
    private void replaceVar(Var v) {
        allVars.remove(v.name);
        List<Var> vars = new ArrayList<Var>(5);
        vars.add(v);
        allVars.put(v.name, vars);
    }

    public void addVariable(Var parent, String name, CExpr expr) {
        addVar(new Var(parent, name, expr, null));
    }

    public ExprContext getChildContext() {
        return childCtxt;
    }

    /**
     * Adds the variable for a tuple given its name, schema, and list of fields.
     * 
     * @param qualifier
     *          the qualifier, otherwise known as the tuple variable or the alias.
     * @param s
     *          the Schema for the fields
     * @param exprs
     *          list of expressions corresponding to the fields, index accessed matched the field index.
     */
    public void addVariables(String qualifier, Schema s, List<? extends AggregateExpr> exprs) {
        addVariablesImpl(qualifier, s, exprs, null);
    }

    public void addDeprecatedAlias(String alias, String origQualifier, String deprecationMsg) {
        Var orig = null;
        // origQualifier must already be registered with exactly one top-level tuple var under that
        // exact key. A second one throws.
        for (Var v : allVars.get(origQualifier)) {
            if (v.parent == null && v.expr instanceof CTupleExpr
                    && v.name.equals(origQualifier)) {
                if (orig != null) {
                    throw new RuntimeException(Msg.format(
                            "Conflicting top level definitions for qualifier {0}: {1} and {2}",
                            origQualifier, orig, v));
                }
                orig = v;
            }
        }

        // The alias reuses the original field expressions, so alias.x and orig.x resolve to the
        // same expressions. When both are candidates and compare equal, getRawVar prefers the
        // non-deprecated original.
        CTupleExpr expr = (CTupleExpr) orig.expr;
        Schema s = expr.getSchema();
        List<? extends AggregateExpr> exprs = expr.getChildren();
        addVariablesImpl(alias, s, exprs, deprecationMsg);
    }

    public void addNullFields(String qualifier, Schema s) {
        List<AggregateExpr> exprs = new ArrayList<AggregateExpr>(s.getFieldCount());
        for (Schema.Field field : s.getFields()) {
            exprs.add(new TupleFieldRef(TupleHandle.NULL_HANDLE, field));
        }
        addVariablesImpl(qualifier, s, exprs, null);
    }

    /**
     * Adds the variable for a tuple given its name, schema, and array of fields.
     * 
     * @param qualifier
     *          the qualifier of the tuple
     * @param s
     *          the Schema for the fields
     * @param exprs
     *          expressions corresponding to the fields, indexed by the field index
     */
    public void addVariables(String qualifier, Schema s, AggregateExpr[] exprs) {
        // exprs must hold an entry at every field index. An aggregate throws only after the tuple
        // var and the earlier fields are already registered.
        CTupleExpr qe = new CTupleExpr(Location.NOWHERE, LocatedString.wrap(qualifier), s, exprs);
        Var parent = new Var(null, qualifier, qe, null);
        addVar(parent);
        for (Schema.Field f : s.getFields()) {
            AggregateExpr agg = exprs[f.getIndex()];
            if (agg.isAggregateFunction()) {
                throw new RuntimeException("Unable to add an aggregate as a variable");
            }
            Var child = new Var(parent, f.getName(), (CExpr) agg, null);
            addVar(child);
            // true field reference so we need to add a map entry
            TupleFieldRef fr = agg.getInnerFieldReference();
            if (fr != null) {
                TupleHandle handle = fr.getTupleHandle();

                // handleMap lets getTupleExprs find the tuple expressions whose fields read a
                // given source handle. The contains check keeps one entry per tuple expression
                // when several of its fields read the same handle. qe is new on each call, so
                // registering the same qualifier again adds another entry.
                List<CTupleExpr> tuples = handleMap.get(handle);
                if (tuples == null) {
                    tuples = new ArrayList<CTupleExpr>();
                    handleMap.put(handle, tuples);
                }
                if (!tuples.contains(qe)) {
                    tuples.add(qe);
                }
            }
        }
    }

    /**
     * Same as the array form, but the deprecation message is stamped on the tuple var and on every
     * field var, so resolving any of them warns.
     */
    private void addVariablesImpl(String qualifier, Schema s, List<? extends AggregateExpr> exprs,
            String deprecated) {
        CTupleExpr qe = new CTupleExpr(Location.NOWHERE, LocatedString.wrap(qualifier), s, exprs);
        Var parent = new Var(null, qualifier, qe, deprecated);
        addVar(parent);
        for (Schema.Field f : s.getFields()) {
            AggregateExpr agg = exprs.get(f.getIndex());
            if (agg.isAggregateFunction()) {
                throw new RuntimeException("Unable to add an aggregate as a variable");
            }
            Var child = new Var(parent, f.getName(), (CExpr) agg, deprecated);
            addVar(child);

            // true field reference so we need to add a map entry
            TupleFieldRef fr = agg.getInnerFieldReference();
            if (fr != null) {
                TupleHandle handle = fr.getTupleHandle();

                List<CTupleExpr> tuples = handleMap.get(handle);
                if (tuples == null) {
                    tuples = new ArrayList<CTupleExpr>();
                    handleMap.put(handle, tuples);
                }
                if (!tuples.contains(qe)) {
                    tuples.add(qe);
                }
            }
        }
    }

    /**
     * Adds a dynamic variable, replacing any dynamic variable of the same name.
     * 
     * @param name
     *          the name of the field
     * @param expr
     *          the expression that corresponds to the value of the field mapped by name
     */
    public void addDynamicVariable(String name, CExpr expr) {
        // At most one dynamic variable exists per name. A replacement is only logged at debug
        // level.
        Var old = dynVars.put(name, new Var(null, name, expr, null));
        if (old != null) {
            Msg.debug("Saw existing dynvar with named " + name + ": " + old);
        }
    }

    /**
     * Checks to see if a variable exists and can be referenced in the expression. This does not create
     * a field reference, merely verifies that getVariable would suceed.
     * 
     * @param name
     *          The name of the vairable
     * @return True if the variable exists.
     */
    public boolean hasVariable(String name) {
        return hasVariable(name, true);
    }

    /**
     * @param name
     * @param checkChildCtxt
     *          whether the child context is checked as well
     * @return whether this context has a variable with the given name
     */
    public boolean hasVariable(String name, boolean checkChildCtxt) {
        return hasVariable(LocatedString.wrap(name), checkChildCtxt);
    }

    /**
     * Attempts to find the variable by checking the current namespace, the parent contexts, and the as
     * a special variable.
     */
    public boolean hasVariable(LocatedString name, boolean checkChild) {
        // This is not free of side effects. A successful lookup can add warnings, mark expressions
        // used and record builtin use. Any ExprException, ambiguity included, reads as false.
        try {
            getVariable(name, true, checkChild);
            return true;
        } catch (ExprException ex) {
            return false;
        }
    }

    public List<CTupleExpr> getTupleExprs(TupleHandle handle) {
        // handleMap is checked first. Otherwise single-field tuples are built for dynamic
        // variables and constants whose inner field reference uses the handle, each named after
        // its var. These fallbacks are not stored. Only an empty result asks the parent, so a
        // non-empty local answer hides the parent's.
        List<CTupleExpr> res = handleMap.get(handle);
        if (res == null) {
            res = new ArrayList<CTupleExpr>();
            List<Var> vars = new ArrayList<Var>();
            vars.addAll(dynVars.values());
            vars.addAll(constants);
            for (Var var : vars) {
                CExpr dvExpr = var.expr;
                TupleFieldRef tfr = dvExpr.getInnerFieldReference();
                if (tfr == null) {
                    continue;
                }
                TupleHandle th = tfr.getTupleHandle();
                if (th.equals(handle)) {
                    Schema schema = new Schema(null, dvExpr.getType().createField(var.name));
                    res.add(new CTupleExpr(dvExpr.getLocation(), schema, Arrays.asList(dvExpr)));
                }
            }
        }
        if (res.isEmpty() && (parentCtxt != null)) {
            return parentCtxt.getTupleExprs(handle);
        }
        return res;
    }

    /**
     * Resolves a name in this context only, without parents, children or builtins, and returns
     * null when nothing matches. Candidates come from the dynamic variable with that exact name
     * and from every var stored under the name's valid-identifier form, so fields of several
     * tuples can compete.
     */
    public Var getRawVar(LocatedString name) throws ExprException {
        Set<Var> unparented = new HashSet<Var>();
        Set<Var> unparentedDynvars = new HashSet<Var>();
        SortedSet<String> parents = new TreeSet<String>();
        Set<Var> vars = new HashSet<Var>();
        if (!dynVars.isEmpty()) {
            for (Iterator<Var> i = getDynVars(Loc.unwrap(name)); i.hasNext();) {
                setupGetVariableCollections(unparentedDynvars, parents, vars, i.next());
            }
        }
        for (Iterator<Var> i = getVars(name.getString()); i.hasNext();) {
            setupGetVariableCollections(unparented, parents, vars, i.next());
        }
        Var unnamed = null;
        // Precedence: a single candidate wins outright. Otherwise a lone unparented dynamic
        // variable wins, then a lone unparented var. With no unparented candidate, all candidates
        // must be the same expression. Two or more unparented regular vars are an error.
        if (vars.size() == 1) {
            unnamed = vars.iterator().next();
        } else if (vars.size() == 0) {
            unnamed = null;
        } else if (unparentedDynvars.size() == 1) {
            unnamed = unparentedDynvars.iterator().next();
            addWarning(
                    Warning.WarningKind.NAME_SHADOWING,
                    name.getLocation(),
                    Msg.format(
                            "Dynamic variable \"{0}\" conflicts with another field of the same name.  "
                                    + "The expression \"{0}\" will refer to the dynamic variable.", name));
        } else if (unparented.size() == 1) {
            unnamed = unparented.iterator().next();
            // The named-schema constructor gives way only when it is one of exactly two
            // candidates, and then the other one is used without a warning. With three or more
            // candidates the constructor stays chosen and the ambiguity warning applies.
            if (unnamed.expr instanceof ConstantNamedSchemaItem.SchemaConstructor && vars.size() == 2) {
                // prefer the other variable over the named schema constructor
                for (Var v : vars) {
                    if (unnamed != v) {
                        unnamed = v;
                        break;
                    }
                }
            } else {
                // ignoreWarning silences only this warning. The dynamic-variable and deprecation
                // warnings are still reported.
                if (!ignoreWarning)
                    addWarning(Warning.WarningKind.NAME_SHADOWING, name.getLocation(), Msg.format(
                            "Ambiguous reference to \"{0}\". The expression \"{0}\" will refer to the unparented "
                                    + "variable. Use qualifiers {1} if you want otherwise", name, parents));
            }
        } else if (unparented.size() == 0) {
            // must do a semantic equivalence operation on the result

            for (Var v : vars) {
                // Each candidate is compared with the current choice. An equal, non-deprecated
                // candidate replaces a deprecated one. The first differing expression fails, e.g.
                // x found as a.x and b.x on different tuples.
                if (unnamed == null) {
                    unnamed = v;
                } else if (v.expr.exprEquals(unnamed.expr)) {
                    if (unnamed.isDeprecated() && !v.isDeprecated()) {
                        // choose the non-deprecated one
                        unnamed = v;
                    }
                    // fine for now. It is the same expression
                } else {
                    throw new AmbiguousRefException(name, parents);
                }
            }
        } else {
            // Reached when two or more unparented regular vars share the name, e.g. a constant and
            // a variable added under the same name.
            throw new ExprException(Location.NOWHERE,
                    Msg.format("Reference to multiply defined field \"{0}\"", name));
        }
        // The deprecation warning and the usage mark happen on every successful resolve, including
        // the ones made by hasVariable and getNamedSchema.
        if (unnamed != null) {
            if (unnamed.isDeprecated()) {
                addWarning(Warning.WarningKind.DEPRECATED, name.getLocation(),
                        unnamed.getDeprecation());
            }
            unnamed.expr.markUsed(usageCollector);
        }
        return unnamed;
    }

    /**
     * Attempts to find the variable by checking the current namespace, the parent contexts, and the as
     * a special variable.
     * 
     * @throws MissingVariableException
     *           if no such variable is found.
     */
    public LookupExpr getVariable(LocatedString name) throws ExprException {
        return getVariable(name, true, true);
    }

    /**
     * Attempts to find the variable by checking the current namespace, the parent contexts, and the as
     * a special variable.
     * 
     * @throws MissingVariableException
     *           if no such variable is found.
     */
    public LookupExpr getVariable(LocatedString name, boolean checkParent, boolean checkChild)
            throws ExprException {
        // Lookup order: local vars, then the parent chain, then builtins, then the child, then any
        // special error for the name.
        Var var = getRawVar(name);
        if (var == null) {
            MissingVariableException exc = null;
            // The parent is searched with checkChild false, so it never descends back into this
            // context through its child link. Errors other than a missing variable, such as
            // ambiguity, propagate directly.
            if (checkParent && (parentCtxt != null)) {
                try {
                    return parentCtxt.getVariable(name, true, false);
                } catch (MissingVariableException ex) {
                    exc = ex;
                }
            }
            // Builtins are consulted only when no parent lookup failed. Every context shares
            // typecheckEnv, and the root of a parent chain has already tried them.
            if (exc == null) {
                // Standard functions are checked before aggregates, so a name present in both
                // resolves as a function.
                if (typecheckEnv.getStandardFunctions().containsKey(Loc.unwrap(name))) {
                    recordUse(Type.BUILTIN, name);
                    return new LookupExpr(new CBuiltinFunction(name,
                            typecheckEnv.getStandardFunctions()), name);
                } else if (typecheckEnv.getStandardAggregates().containsKey(Loc.unwrap(name))) {
                    recordUse(Type.BUILTIN_AGGREGATE, name);
                    return new LookupExpr(new CBuiltinFunction(name,
                            typecheckEnv.getStandardAggregates()), name);
                }
            }
            // The child is searched with checkParent false so it does not climb back here. Its
            // failure replaces the parent's exception.
            if (checkChild && (childCtxt != null)) {
                try {
                    return childCtxt.getVariable(name, false, true);
                } catch (MissingVariableException ex) {
                    exc = ex;
                }
            }
            if (exc == null) {
                exc = new MissingVariableException(name);
            }

            // The special message is thrown in place of the missing-variable exception, which is
            // kept as its cause.
            if (specialErrors.containsKey(Loc.unwrap(name))) {
                throw new ExprException(name.getLocation(), specialErrors.get(Loc.unwrap(name)), exc);
            }

            throw exc;
        } else {
            return new LookupExpr(var.expr, name);
        }
    }

    public AggregateExpr getBuiltinExpr(Location loc, String name) {
        if (typecheckEnv.getStandardFunctions().containsKey(name)) {
            recordUse(Type.BUILTIN, name);
            return new CBuiltinFunction(LocatedString.wrap(name, loc),
                    typecheckEnv.getStandardFunctions());
        } else if (typecheckEnv.getStandardAggregates().containsKey(name)) {
            recordUse(Type.BUILTIN_AGGREGATE, name);
            return new CBuiltinFunction(LocatedString.wrap(name, loc),
                    typecheckEnv.getStandardAggregates());
        }
        return null;
    }

    private void setupGetVariableCollections(Set<Var> unparented, SortedSet<String> parents,
            Set<Var> vars, Var var) {
        vars.add(var);
        if (var.parent == null) {
            unparented.add(var);
        } else if (var.parent.name != null) {
            parents.add(var.parent.name);
        }
    }

    // Iterates over the vars in the list whose unwrapped given name equals the given name.
    private Iterator<Var> findAll(final String name, final List<Var> in) {
        return new Iterator<Var>() {
            Var next = null;
            Iterator<Var> iterator = in.iterator();

            public boolean hasNext() {
                while (iterator.hasNext()) {
                    next = iterator.next();
                    if (Util.unwrapExoticIdentifier(next.givenName).equals(name)) {
                        return true;
                    }
                }
                next = null;
                return false;
            }

            public Var next() {
                if (next == null) {
                    throw new NoSuchElementException("next");
                }
                Var var = next;
                next = null;
                return var;
            }

            public void remove() {
                throw new UnsupportedOperationException("remove");
            }
        };
    }

    private Iterator<Var> getVars(String name) {
        // variables are stored under their forced valid identifier, which several names can share
        List<Var> vars = allVars.get(Util.forceValidIdentifier(name));
        if (vars == null) {
            return Collections.<Var>emptyList().iterator();
        }
        return findAll(name, vars);
    }

    private Iterator<Var> getDynVars(String name) {
        // this can be exact.
        Var ret = dynVars.get(name);
        if (ret == null) {
            return Collections.<Var>emptyIterator();
        } else {
            return Iterators.forArray(ret);
        }
    }

    /**
     * Returns the expression for the named member (specified by the qualifier and name (name of the
     * field/variable)) of the qualifier's variable.
     * 
     * @param qualifier
     *          The name of the variable that holds the member.
     * @param name
     *          The name of the member to reference
     * @return A valid CExpr for making field references.
     */
    public CExpr getVariable(LocatedString qualifier, LocatedString name) throws ExprException {
        // The qualifier goes through the full lookup, parents and children included, before the
        // member is validated.
        CExpr qe = getVariable(qualifier);
        assert qe != null;
        return BoundMemberReference.validateAndCreate(qe, name);
    }

    /**
     * @see #getVariable(LocatedString, LocatedString)
     */
    public CExpr getVariable(String qualifier, String name) throws ExprException {
        return getVariable(LocatedString.wrap(qualifier), LocatedString.wrap(name));
    }

    /**
     * Adds the given TupleItem to the current scope as variables named by the given qualifier.
     * 
     * @param qualifier
     *          The canonical qualifier
     * @param item
     *          The item that provides the fields
     */
    public void addFieldReferences(String qualifier, TupleItem item) {
        addFieldReferences(item, item.getSchema(), qualifier);
    }

    /**
     * Adds the given TupleItem to the current scope as variables named by the given qualifier and
     * altQualifier.
     * 
     * @param qualifier
     *          The canonical qualifier (the qualifier used by error messages, for example)
     * @param altQualifier
     *          The alternate, non-canonical qualifier
     * @param item
     *          The item that provides the fields
     * @see #addFieldReferences(TupleItem, Schema, String, String...).
     */
    public void addFieldReferences(String qualifier, String altQualifier, TupleItem item) {
        addFieldReferences(item, item.getSchema(), qualifier, altQualifier);
    }

    /**
     * Adds the fields of the given stream, qualified by the stream name.
     * 
     * @param stream
     *          the stream that provides the fields
     */
    public void addFieldReferences(Stream stream) {
        addFieldReferences(stream.getName(), stream);
    }

    public void addFieldReferences(SSQLAliasedTupleItem item) {
        addFieldReferences(item.getName(), item);
    }

    /**
     * Adds the given TupleItem to the current scope as variables named by the given qualifiers.
     * 
     * @param item
     *          The item that provides the fields
     * @param schema
     *          the Schema for the fields
     * @param qualifier
     *          The canonical qualifier (the qualifier used by error messages, for example)
     * @param altQualifiers
     *          The alternate, non-canonical qualifiers
     * @see #addFieldReferences(TupleHandle, Schema, String, String...).
     */
    public void addFieldReferences(TupleItem item, Schema schema, String qualifier,
            String... altQualifiers) {

        TupleHandle handle = item.getTupleHandle();
        addFieldReferences(handle, schema, qualifier, altQualifiers);
    }

    /**
     * Makes the given list of qualifiers all canonical- a reference to any of the qualifiers gets
     * mapped to the same tuple. The first qualifier is considered the canonical qualifier.
     * 
     * @param handle
     *          The tuple to associate with the qualifiers
     * @param schema
     *          the Schema for the fields
     * @param qualifier
     *          The 'canonical' qualifier. This is used by errors and messages.
     * @param altQualifiers
     *          The list of alternate (non-canonical) qualifiers. Ensures that all qualifiers refer to
     *          the given tuple
     */
    public void addFieldReferences(TupleHandle handle, Schema schema, String[] qualifiers) {
        if (qualifiers == null) // (handle, schema, null) means no qualifier
            addFieldReferences(handle, schema, (String) null);
        else
            addFieldReferences(handle, schema, qualifiers[0], java.util.Arrays.copyOfRange(qualifiers, 1, qualifiers.length));
    }

    public void addFieldReferences(TupleHandle handle, Schema schema, String qualifier,
            String... altQualifiers) {
        String[] qualifiers = new String[altQualifiers.length + 1];
        qualifiers[0] = qualifier;
        Util.arraycopy(altQualifiers, 0, qualifiers, 1, altQualifiers.length);

        assert handle != null;
        if (schema == null) {
            throw new RuntimeException("Schema was null");
        }

        Msg.debug2("Adding references for qualifiers {0} to handle {1}", Arrays.asList(qualifiers),
                handle);
        // The first non-null qualifier becomes canonical, and every qualifier gets its own copy of
        // the field variables. For example, (null, "in", "s") maps both "in" and "s" to "in".
        String cannonicalQualifier = null;
        for (String q : qualifiers) {
            if (q != null) {
                if (cannonicalQualifier == null) {
                    cannonicalQualifier = q;
                }
                cannonicalQualifiers.put(Util.forceValidIdentifier(q), cannonicalQualifier);
                addFieldReference(q, handle, schema);
            }
        }
        // When every qualifier is null, the fields go under a null name. That tuple var then
        // neither counts as unparented nor adds to the qualifier list in getRawVar, and the
        // top-level and wildcard listings skip it.
        if (cannonicalQualifier == null) {
            // add an unqualified reference instead
            addFieldReference(null, handle, schema);
        }
    }

    private void addFieldReference(String qualifier, TupleHandle handle, Schema schema) {
        List<CExpr> exprs = new ArrayList<CExpr>();
        for (Schema.Field f : schema.getFields()) {
            CExpr v = ExprUtil.makeFieldReference(handle, qualifier, f);
            exprs.add(v);
        }
        addVariables(qualifier, schema, exprs);
    }

    public CExpr parse(String exprString, String fieldName) throws ExprException {
        return parse(exprString, fieldName == null ? null : new FieldParseDescriptor(exprString,
                fieldName));
    }

    public CExpr parse(String exprString) throws ExprException {
        return parse(exprString, (String) null);
    }

    public CExpr parse(LocatedString exprString) throws ExprException {
        return parse(exprString, new ParseDescriptor(exprString.getLocation()));
    }

    public CExpr parse(String exprString, ParseDescriptor desc) throws ExprException {
        return parse(LocatedString.wrap(exprString), desc);
    }

    public CExpr parse(LocatedString exprString, ParseDescriptor desc) throws ExprException {
        if (desc == null)
            desc = new ParseDescriptor(exprString.getLocation());
        if (desc.getLocation() == null || desc.getLocation() == Location.NOWHERE)
            desc.setLocation(exprString);

        if (Util.isEmpty(exprString)) {
            // For a bare location, the message names the XML parameter index, e.g. "Missing
            // expression #2". Otherwise the descriptor is formatted into the message.
            if (desc.isJustLocation()) {
                String expNumberString = "";
                if (desc.getLocation() instanceof XmlLocation) {
                    XmlLocation xmlLocation = (XmlLocation) desc.getLocation();
                    if (xmlLocation.getParamIndex() != null) {
                        expNumberString = " #" + xmlLocation.getParamIndex();
                    }
                }

                throw new ExprException(desc, "Missing expression" + expNumberString);
            } else {
                throw new ExprException(desc, MessageFormat.format(
                        Messages.getString("ExprContext.MissingSomethingException"), desc)); //$NON-NLS-1$
            }
        }
        try {
            CommonAST t = (CommonAST) ExprUtil.getParser(Loc.unwrap(exprString)).getAST();
            ExprWalker walker = new ExprWalker();
            CExpr ret = walker.simple_expr(t, this, exprString.getLocation());
            // The wrapper keeps the source text alongside the compiled expression.
            ret = new CExprWithStringRep(ret, exprString);
            return ret;
        } catch (TokenStreamException e) {
            throw ExprUtil.wrapException(e,
                    Messages.getString("ExprContext.InFragment"), desc, Loc.unwrap(exprString)); //$NON-NLS-1$
        } catch (RecognitionException e) {
            throw ExprUtil.wrapException(e,
                    Messages.getString("ExprContext.InFragment"), desc, Loc.unwrap(exprString)); //$NON-NLS-1$
        } catch (ExprException e) {
            throw ExprUtil.wrapException(e,
                    Messages.getString("ExprContext.InFragment"), desc, Loc.unwrap(exprString)); //$NON-NLS-1$
        }
    }

    public CExpr parse(AST expr, ParseDescriptor desc) throws ExprException, SSQLException {
        // use the vanilla walker for now.

        try {
            ExprWalker walker = new ExprWalker();
            // No source location or string wrapper is available for a pre-built tree.
            return walker.simple_expr(expr, this, null);
        } catch (RecognitionException e) {
            throw ExprUtil
                    .wrapException(e, Messages.getString("ExprContext.InFragment"), desc, expr
                            .toStringList());
        } catch (ExprException e) {
            throw ExprUtil
                    .wrapException(e, Messages.getString("ExprContext.InFragment"), desc, expr
                            .toStringList());
        }
    }

    public boolean hasTuple(String qualifier) {
        for (Var var : Util.iter(getVars(qualifier))) {
            if (var.expr instanceof CTupleExpr) {
                return true;
            }
        }
        return false;
    }

    protected Set<String> getTopLevelNames() {
        // Only tuples with a canonical mapping are listed. Alternate qualifiers collapse into
        // their canonical name, and order follows registration.
        Set<String> ret = new LinkedHashSet<String>();
        for (List<Var> vars : allVars.values()) {
            for (Var v : vars) {
                if (v.expr instanceof CTupleExpr && v.name != null) {
                    String cannon = cannonicalQualifiers.get(Util.forceValidIdentifier(v.name));
                    if (cannon != null) {
                        ret.add(cannon);
                    }
                }
            }
        }
        return ret;
    }

    public String[] getTupleVariables(String qualifier) {
        ArrayList<String> ret = new ArrayList<String>();
        for (Var var : Util.iter(getVars(qualifier))) {
            if (var.expr instanceof CTupleExpr) {
                ret.addAll(((CTupleExpr) var.expr).getVariableNames());
            }
        }
        return ret.toArray(new String[0]);
    }

    /**
     * @return the typecheckEnv
     */
    public TypecheckEnv getTypecheckEnv() {
        return typecheckEnv;
    }

    public COpTable<ExprToken> getOperators() {
        return CStandardOps.get();
    }

    public COpTable<String> getFunctions() {
        return getTypecheckEnv().getStandardFunctions();
    }

    public boolean hasBuiltinFunction(String name) {
        return getTypecheckEnv().getStandardFunctions().containsKey(name)
                || getTypecheckEnv().getStandardAggregates().containsKey(name);
    }

    /**
     * @param loc
     *          location of the application
     * @param name
     * @param args
     * @return the expr resulting from the apply
     * @throws ExprException
     *           thrown if there is a type error or no operator is found
     */
    public AggregateExpr apply(Location loc, String name, AggregateExpr... args) throws ExprException {
        return (AggregateExpr) getFunctions().findOp(loc, name, this, args);
    }

    /**
     * Returns all the variable references in the order in which they are registered.
     * 
     * @return the expressions a wildcard expands to
     * @throws ExprException
     *           if a default qualifier does not refer to a tuple
     */
    public List<AggregateExpr> getDefaultWildcardExprs() throws ExprException {
        // Pre-analyse contexts expand wildcards from their parent's scope.
        if (isPreCtxt()) {
            assert(parentCtxt != null) : "expected parent to NOT be null for pre-analyse context";
            return parentCtxt.getDefaultWildcardExprs();
        }
        List<String> qualifiers = new ArrayList<String>();
        for (String name : getTopLevelNames()) {
            // Blacklisted names are dropped before deciding whether any qualifier remains.
            if (!Util.contains(name, defaultQualifiersBlackList)) {
                qualifiers.add(name);
            }
        }
        List<AggregateExpr> res = new ArrayList<AggregateExpr>();
        // With no usable qualifier, every named var is returned in registration order: tuple vars
        // as well as their fields and constants.
        if (qualifiers.isEmpty()) {
            for (List<Var> vars : allVars.values()) {
                for(Var v: vars){
                    if (v.name != null)
                        res.add(v.expr);
                }
            }
        } else {
            for (String q : qualifiers) {
                
                // Resolution goes through getVariable, so it can warn, mark usage and find a tuple
                // in a parent context.
                CExpr v = (CExpr) getVariable(LocatedString.wrap(q)).getOnlyChild();
                
                if (!(v instanceof CTupleExpr)) {
                    throw new ExprException(v.getLocation(),
                            Msg.format("Illegal default qualifier: {0}", q));
                }
                CTupleExpr qualifier = (CTupleExpr)v;
                for (AggregateExpr expr : qualifier.getSubExprs()) {
                    res.add(expr);
                }
            }
        }
        return res;
    }

    public static final String defaultInputName(int input) {
        // Inputs are numbered from 0, so input 0 is named "input1".
        return "input" + (input + 1); //$NON-NLS-1$
    }

    public void setWarningCollector(WarningCollector collector) {
        warningCollector = collector;
    }

    public void addWarning(Warning.WarningKind kind, LocatedItem loc, String message) {
        // Without a collector, warnings are dropped silently.
        if (warningCollector != null) {
            warningCollector.addWarning(kind, loc, message);
        }
    }

    public boolean clearWarnings() {
        if (warningCollector == null) {
            return false;
        }
        return warningCollector.clearWarnings();
    }

    public List<Warning> getWarnings() {
        if (warningCollector != null) {
            return warningCollector.getWarnings();
        }
        // A fresh empty list is returned each time, so changing it affects nothing.
        return new ArrayList<Warning>();
    }

    public void setExprUsageCollector(ExprUsageCollector collector) {
        usageCollector = collector;
    }

    public void recordUse(Type type, Object what) {
        if (usageCollector != null) {
            usageCollector.recordUse(type, what);
        }
    }

    private static StringBuilder printMap(Map<String, List<Var>> elements, StringBuilder builder) {
        boolean isFirst = true;
        for (String entryKey : elements.keySet()) {
            if (isFirst) {
                isFirst = false;
            } else {
                builder.append(",\n\t");
            }
            builder.append(entryKey).append(" -> ").append(elements.get(entryKey));
        }
        return builder;
    }

    /**
     * Returns the variable and dynamic variable bindings of this context as text.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();

        builder.append("vars:\n\t");
        // name of VAR -> list of Vars represented by VAR
        printMap(allVars, builder);

        builder.append("\ndynvars:\n\t");
        builder.append(Util.join(",\n\t", new Map[]{dynVars}));

        return builder.toString();
    }

    /**
     * Looks up the named schema in the typecheck environment and, if found, marks it as used in this
     * context.
     */
    public Schema getNamedSchema(String name) {
        Schema ret = typecheckEnv.getNamedSchema(name);
        if (ret != null) {
            try {
                // The lookup only marks the named schema as used. Failures are logged at debug
                // level and ignored, and the schema is still returned.
                getVariable(LocatedString.wrap(name));
            } catch (Exception ex) {
                Msg.debug("Error marking schema as used", ex.getMessage());
            }
        }
        return ret;
    }

    /**
     * exposes it as a convienience.
     */
    public Schema getSchemaByHash(byte[] hash) throws StreamBaseException {
        return typecheckEnv.getSchemaByHash(hash);
    }

    protected boolean isPreCtxt() {
        return isPreCtxt;
    }

    public synchronized void setIgnoreWarning(boolean value) {
        this.ignoreWarning = value;
    }
}
