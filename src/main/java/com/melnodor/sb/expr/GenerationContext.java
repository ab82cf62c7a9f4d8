/*
 * Keeps the state used while emitting code: a chain of contexts, each wrapping a statement
 * container that receives added statements, plus the enclosing class, window object, capture
 * manager, module reference, field bindings, properties and cached calculations. Child contexts
 * are created when a loop, if, try or lock block is opened, and lookups walk up the parent chain
 * until some context supplies a value, so inner code sees outer bindings while its own definitions
 * stay local. Each start or push call returns the child that must be used for the nested body, and
 * the matching end call returns the parent to resume in. It also reuses aggregate calculations
 * through a per-context cache and records which aggregates were already incremented, up to the
 * nearest parking-spot context.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.Schema;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.IStatementContainerVisitor;
import com.melnodor.sb.codegen.cg.IStmtContainer;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.control.For;
import com.melnodor.sb.codegen.cg.control.If;
import com.melnodor.sb.codegen.cg.control.Return;
import com.melnodor.sb.codegen.cg.control.Try;
import com.melnodor.sb.codegen.cg.control.While;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.MethodCall;
import com.melnodor.sb.codegen.cg.expr.Op;
import com.melnodor.sb.codegen.cg.expr.This;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.codegen.cg.stmt.ForEach;
import com.melnodor.sb.codegen.cg.stmt.LockSynchronized;
import com.melnodor.sb.codegen.cg.stmt.Stmt;
import com.melnodor.sb.codegen.cg.structure.ClassDecl;
import com.melnodor.sb.codegen.cg.structure.FieldDecl;
import com.melnodor.sb.codegen.cg.structure.MethodDecl;
import com.melnodor.sb.dataclass.DataClassGen;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.expr.type.CUtil;
import com.melnodor.sb.runtime.CompilerProperties;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Util;

import java.lang.reflect.Modifier;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * Container calls are forwarded to the wrapped block, so a context can be passed wherever an
 * IStmtContainer is expected, including as the block of another context.
 */
public class GenerationContext implements IStmtContainer{
    /**
     * Full inheritance chain for every lookup; null for the root and for fields-only children.
     */
    private final GenerationContext parent;
    /**
     * Set only by the fields-only constructor; consulted by field lookups and by nothing else.
     */
    private final GenerationContext fieldsLookup;
    private final IStmtContainer block;
    private final ClassDecl enclosingClass;
    /**
     * The statement whose body this context writes into; the end, else, catch and element methods
     * cast it to reach the If, Try, For or ForEach.
     */
    private final Stmt activeStatement;
    private final Expr captureManager;
    /**
     * Mutable, unlike the other context values; when null here, the parent's value is used.
     */
    private Expr emittedBy;
    private Expr oldest;
    private final Expr windowObj;
    /**
     * Bindings defined in this context only; a child's definitions never reach its parent or its
     * siblings.
     */
    private final Map<FieldKey, CValue> fields = new HashMap<FieldKey, CValue>();
    private final Map<String, Object> properties = new HashMap<String, Object>();
    /**
     * Keyed by a HashHolder wrapping the expression; entries are written only into the context
     * that calculated them.
     */
    private final Map<HashHolder, CValue> cachedValues  = new HashMap<HashHolder, CValue>();
    /**
     * Created lazily and filled only on a parking-spot context or on the root.
     */
    private Set<AggregateExpr> incredValues;
    private boolean isParkingSpot;
    private Expr moduleRef; //this points to methods accessible from the current context

    public GenerationContext(GenerationContext parent, IStmtContainer block,
            Stmt activeStatement, ClassDecl enclosingClass, Expr windowObj, Expr captureManager) {
        this(parent, block, activeStatement, enclosingClass, windowObj, captureManager, false);
    }
    
    public GenerationContext(GenerationContext parent, IStmtContainer block,
            Stmt activeStatement, ClassDecl enclosingClass, Expr windowObj, Expr captureManager, boolean inheritFieldsOnly) {
        this.block = block;
        if (inheritFieldsOnly) {
            //a limited child: only field lookups fall back to the given context
            this.fieldsLookup = parent;
            // With no parent, the enclosing class, window, capture manager, properties, cache and
            // increment marks are not inherited, and moduleRef stays null until setModule is
            // called.
            this.parent = null;
        } else {
            this.fieldsLookup = null;
            this.parent = parent;
            // The module is copied when the child is built, so a later setModule on the parent
            // does not reach children that already exist.
            moduleRef = parent != null ? parent.getModule() : null;
        }
        this.windowObj = windowObj;
        this.enclosingClass = enclosingClass;
        this.activeStatement = activeStatement;
        this.captureManager = captureManager;
    }
    
    public GenerationContext(IStmtContainer block, ClassDecl enclosingClass) {
        this(null, block, null, enclosingClass, null, null);
    }

    public Expr getModule() {
        return moduleRef;
    }

    public void setModule(Expr newModule) {
        moduleRef = newModule;
    }

    @Override
    public <T extends Stmt> T add(T stmt) {
        return block.add(stmt);
    }
    
    @Override
    public void insertFirst(Stmt stmt) {
        block.insertFirst(stmt);
    }

    /**
     * Returns the first non-null class walking up the chain; pushClass is the usual way to set
     * one.
     */
    public ClassDecl getEnclosingClass() {
        if (enclosingClass != null) {
            return enclosingClass;
        } else if (parent != null) {
            return parent.getEnclosingClass();
        } else {
            return null;
        }
    }

    /**
     * Sticky: once set on a context, that context and every descendant report true, and nothing
     * clears it.
     */
    private boolean generatingNestedTupleMethods = false;
    //tracks if we're in a context of generating a nested tuple type method such as prettyPrint
    public boolean isGeneratingNestedTupleMethods() {
        if (generatingNestedTupleMethods) {
            return true;
        } else if (parent != null) {
            return parent.isGeneratingNestedTupleMethods();
        } else {
            return false;
        }
    }
    public void setGeneratingNestedTupleMethods() {
        generatingNestedTupleMethods = true;
    }
    

    /**
     * Checks this context's block, then one level inside a block that is itself a context, then
     * the parent chain; a context nested two levels deep as a block is not unwrapped.
     */
    public Optional<MethodDecl> getEnclosingMethod() {
        if (block instanceof MethodDecl) {
            return Optional.of((MethodDecl) block);
        } else if (block instanceof GenerationContext
                && ((GenerationContext) block).block instanceof MethodDecl) {
            return Optional.of((MethodDecl) ((GenerationContext) block).block);
        } else if (parent != null) {
            return parent.getEnclosingMethod();
        } else {
            return Optional.empty();
        }
    }

    /**
     * At the root the fallback is the CG.Null expression rather than Java null, so callers can
     * emit the result directly, whereas getWindowObj returns null there.
     */
    public Expr getCaptureManager() {
        if (captureManager != null) {
            return captureManager;
        } else if (parent != null) {
            return parent.getCaptureManager();
        } else {
            return CG.Null;
        }
    }

    public Expr getWindowObj() {
        if (windowObj != null) {
            return windowObj;
        } else if (parent != null) {
            return parent.getWindowObj();
        } else {
            return null;
        }
    }

    public void setEmittedBy(Expr closedBy) {
        this.emittedBy = closedBy;
    }

    public Expr getEmittedBy() {
        if (emittedBy == null) {
            return parent == null ? null : parent.getEmittedBy();
        } else {
            return emittedBy;
        }
    }

    public void setOldestWindow(Expr oldest) {
        this.oldest = oldest;
    }

    public Expr getOldestWindow() {
        if (oldest == null) {
            return parent == null ? null : parent.getOldestWindow();
        } else {
            return oldest;
        }
    }

    /**
     * The only push that changes the target container; pushClass, pushWindow and
     * pushCaptureManager keep the same block, so statements still land where they did and only the
     * inherited values change.
     */
    public GenerationContext push(IStmtContainer block) {
        return new GenerationContext(this, block, null, null, null, null);
    }

    public GenerationContext pushClass(ClassDecl classDecl) {
        return new GenerationContext(this, block, null, classDecl, null, null);
    }

    public GenerationContext pushWindow(Expr windowObj) {
        return new GenerationContext(this, block, null, null, windowObj, null);
    }

    public GenerationContext pushCaptureManager(Expr captureManager) {
        return new GenerationContext(this, block, null, null, null, captureManager);
    }

    /**
     * Each expression is calculated against this context, and the result is bound under the
     * expression's own name.
     */
    public void defineFields(TupleHandle handle, TargetedSimpleExpr... exprs) {
        for (int i = 0; i < exprs.length; i++) {
            defineField(handle, exprs[i].getName(), exprs[i].calculate(this));
        }
    }

    /**
     * Binds value i of the data-class instance under the name of schema field i, for each of the
     * generator's values.
     */
    public void defineFields(TupleHandle handle, DataClassGen dcg, Expr instance) {
        for (int i = 0; i < dcg.getValueCount(); i++) {
            defineField(handle, dcg.getSchema().getField(i).getName(), dcg.getValue(instance, i));
        }
    }

    public void defineField(TupleHandle handle, LocatedString name, CValue val) {
        defineField(handle, name.getString(), val);
    }

    /**
     * Overwrites any binding with the same key in this context and shadows one in an ancestor
     * without touching it.
     */
    public void defineField(TupleHandle handle, String name, CValue val) {
        assert handle != null;
        FieldKey field = new FieldKey(handle, name);
        getFields().put(field, val);
    }
    
    /**
     * Binds every field of the tuple's schema to a null value of the field's CType, so later
     * dereferences find a value instead of throwing.
     */
    public void defineNullFields(TupleItem ti) {
        Schema s = ti.getSchema();
        int fieldCount = s.getFieldCount();
        for (int i = 0; i < fieldCount; i++) {
            Schema.Field field = s.getField(i);
            defineField(ti.getTupleHandle(), field.getName(), CUtil.toCType(field).createNullValue());
        }
    }
    

    public boolean hasField(TupleHandle handle, String name) {
        return hasField(new FieldKey(handle, name));
    }

    /**
     * Searches this context, then the parent chain, then the fields-only fallback.
     */
    private boolean hasField(FieldKey key) {
        return fields == null ? false :
               (fields.containsKey(key) || (parent != null && parent.hasField(key))
                || (fieldsLookup != null && fieldsLookup.hasField(key)));
    }

    /**
     * The null handle short-circuits to a null value of the requested type, with no lookup and no
     * exception.
     */
    public CValue dereferenceField(TupleHandle handle, String name, CType fieldType) {
        if (handle == TupleHandle.NULL_HANDLE) {
            return fieldType.createNullValue();
        }
        return dereferenceField(new FieldKey(handle, name));
    }

    
    /**
     * Search order is local map, then parent, then fieldsLookup; a constructed context has at most
     * one of the last two. For example, a field bound in the root and read inside a for body
     * resolves after two hops; if no context binds it, the exception names it as handle.name.
     */
    private CValue dereferenceField(FieldKey key) {
        CValue value = fields == null ? null : fields.get(key);
        if (value != null) {
            return value;
        } else if (parent != null) {
            return parent.dereferenceField(key);
        } else if (fieldsLookup != null) {
            return fieldsLookup.dereferenceField(key);
        } else {
            throw new DereferenceNonExistentFieldException(
                    MessageFormat.format(
                            "Attempted to dereference nonexistent field {0}.{1}",
                            key.handle, key.name));
        }
    }

    /**
     * Forcing stores the result even when the expression reports itself as not cacheable.
     */
    public CValue calculateWithForcedCaching(AggregateExpr expr) {
        return calculateWithCaching(expr, true, true);
    }

    public CValue calculateWithCaching(AggregateExpr expr, boolean allowSimplify) {
        return calculateWithCaching(expr, allowSimplify, false);
    }
    
    /**
     * This class never supplies a constant and always returns null.
     */
    protected CValue getConstantValue(AggregateExpr expr) {
        return null;
    }
    
    /**
     * setHere marks that useCacheIfAvail holds a decided value, either set explicitly or copied
     * from the parent.
     */
    private boolean useCacheIfAvail = false;
    private boolean setHere = false;
    public void setUseCache(boolean b) {
        useCacheIfAvail = b;
        setHere = true;
    }
    public boolean useCacheIfAvailable() { //inherits the parent's setting unless set on this context
        if (useCacheIfAvail || setHere) {
            return useCacheIfAvail;
        }
        // The parent's answer is memoized here, so a later setUseCache on the parent is not seen
        // by this context once it has asked. For example, a child asked while the root is unset
        // stores false and keeps it.
        if (parent!=null) {
            useCacheIfAvail = parent.useCacheIfAvailable();
            setHere = true;
            return useCacheIfAvail;
        }
        return false;
    }

    /**
     * A CValue is already a result and is returned as is. When cache use is inherited or set, any
     * cached result from this context or an ancestor is taken first; otherwise, cacheable or
     * forced expressions are looked up, calculated on a miss and stored in this context, and the
     * rest are calculated every time.
     */
    private CValue calculateWithCaching(AggregateExpr expr, boolean allowSimplify, boolean forcedCaching) {
        if (expr instanceof CValue) {
            return (CValue) expr;
        } else if (useCacheIfAvailable()) {
            CValue res = getCachedCalculation(expr);
            if (res != null) {
                return res;
            }
        }
        
        if (!expr.isCacheable() && !forcedCaching) {
            return expr.calculateWithoutCaching(this, allowSimplify);
        } else {
            CValue res = getCachedCalculation(expr);
            if (res != null) {
                return res;
            }
            res = expr.calculateWithoutCaching(this, allowSimplify);
            // Stored locally only, so sibling branches calculate separately while nested children
            // can reuse it.
            cachedValues.put(new HashHolder(expr), res);
            return res;
        }
    }

    /**
     * Stores unconditionally, replacing any earlier entry for an equal expression in this context.
     */
    public void cache(AggregateExpr expr, CValue value) {
        HashHolder hash = new HashHolder(expr);
        cachedValues.put(hash, value);
    }

    /**
     * The search goes up through non-parking-spot contexts and stops after the first parking spot,
     * so marks above a parking spot are not seen below it.
     */
    private boolean hasBeebIncred(AggregateExpr expr) {
        return (incredValues != null && incredValues.contains(expr))
            || ((!this.isParkingSpot) && parent != null && parent.hasBeebIncred(expr));
    }

    //incremented expressions are recorded on the nearest parking spot (or the root context)
    private void setHasBeenIncred(AggregateExpr expr) {
        // Walks up to the nearest parking spot, or to the root when there is none, so marks
        // survive the end of nested blocks.
        if ((!this.isParkingSpot) && parent != null) {
            parent.setHasBeenIncred(expr);
        } else {
            if (incredValues == null) {
                incredValues = new HashSet<AggregateExpr>();
            }
            incredValues.add(expr);
        }
    }

    public void setIsParkingSpot(boolean isParkingSpot) {
        this.isParkingSpot = isParkingSpot;
    }
    
    public boolean isParkingSpot() {
        return this.isParkingSpot;
    }
    
    /**
     * Clears only the set on the nearest parking spot; if the chain has none, the call reaches the
     * root and clears nothing.
     */
    public void unmarkIncredNodes() {
        if (this.isParkingSpot) {
            if (this.incredValues != null)
                this.incredValues.clear();
        } else if (this.parent != null) {
            parent.unmarkIncredNodes();
        }
    }

    /**
     * For example, two references to the same aggregate inside one loop body emit its increment
     * once, until unmarkIncredNodes clears the set on the parking spot.
     */
    public void incrOnce(AggregateExpr expr) {
        if (this.hasBeebIncred(expr)) {
            return;
        }
        expr.incrOnce(this);
        this.setHasBeenIncred(expr);
    }

    /**
     * When common subexpression elimination is turned off in the compiler properties, every lookup
     * misses, so results are still stored but always recalculated. Lookups follow the parent chain
     * only, never the fields-only fallback.
     */
    public CValue getCachedCalculation(AggregateExpr expr) {
        if (!CompilerProperties.getInstance().CODEGEN.COMMON_SUBEXPRESSION_ELIMINATION) {
            return null;
        }

        CValue res = Util.get(cachedValues, new HashHolder(expr));
        if (res == null && parent != null) {
            res = parent.getCachedCalculation(expr);
        }
        return res;
    }

    public VarDecl addCachedState(Class type, Expr value) {
        return addCachedState( type, value, false );
    }

    /**
     * Without an enclosing class the field is added to the current block; with nullIfError it is
     * left non-final and assigned inside a try whose catch assigns null. With a class, nullIfError
     * adds a uniquely named create_ method returning the value or null on error, and the final
     * field is initialised by calling it on this.
     */
    public VarDecl addCachedState(Class type, Expr value, boolean nullIfError) {
        ClassDecl enclosingClass = getEnclosingClass();
        FieldDecl decl;
        if (enclosingClass == null) {
            if (nullIfError) {
                block.add(decl = new FieldDecl(type, null, Modifier.PUBLIC));
                block.add(CG.wrapInTryCatch(decl.assign(value), decl.assign(CG.Null), true));
            } else {
                block.add(decl = new FieldDecl(type, null, Modifier.PUBLIC | Modifier.FINAL, value));
            }
        } else {
            if (nullIfError) {
                MethodDecl fooMethod = new MethodDecl(CG.unique("create_" + type.getSimpleName()), Modifier.PUBLIC | Modifier.FINAL, type);
                fooMethod.add(CG.wrapInTryCatch(new Return(value), new Return(CG.Null), true));
                enclosingClass.add(fooMethod);
                enclosingClass.add(decl = new FieldDecl(type, null, Modifier.PUBLIC | Modifier.FINAL, fooMethod.call(new This())));
            } else {
                enclosingClass.add(decl = new FieldDecl(type, null, Modifier.PUBLIC | Modifier.FINAL, value));                
            }
        }
        // The reference is built on This typed with the enclosing class, or untyped when there is
        // none.
        return decl.ref(new This(enclosingClass == null ? null : enclosingClass.getType()));
    }

    @Override
    public boolean isEmpty() {
        return block.isEmpty();
    }

    @Override
    public List<Stmt> getStatements() {
        return block.getStatements();
    }

    @Override
    public void accept(IStatementContainerVisitor v) {
        block.accept(v);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // Walks the parent chain only; the fields-only fallback is not printed.
        for (GenerationContext p=this;
                p != null; p = p.parent) {
            builder.append("GenCtxt - ");
            builder.append(p.hashCode());
            builder.append(":\n");
            for (Map.Entry<FieldKey, CValue> v : p.getFields().entrySet()) {
                builder.append(" ");
                builder.append(v.getKey());
                builder.append(" -> ");
                builder.append(v.getValue().getType().toStringExternal());
                builder.append("\n");
            }
            if (!p.cachedValues.isEmpty()) {
                for (Map.Entry<HashHolder, CValue> v : p.cachedValues.entrySet()) {
                    builder.append(" ");
                    builder.append(v.getKey().hashCode());
                    builder.append("\t");
                    builder.append(v.getKey());
                    builder.append(" -> ");
                    builder.append(v.getValue().getStringRep());
                    builder.append("\n");
                }
            }
        }
        return builder.toString();
    }
     
    @Override
    public void addComment(String c) {
        block.addComment(c);
    }

    private Map<FieldKey, CValue> getFields() {
        return fields;

    }

    /**
     * The loop is added to the current block before the child is built, so the loop sits in order
     * with earlier statements and its body fills through the returned child.
     */
    public GenerationContext startFor(For forStmt) {
        add(forStmt);
        return new GenerationContext(this, forStmt, forStmt, null, null, null);
    }
    
    public GenerationContext startFor(Expr array) {
        For forStmt = For.fromArray(this, array);
        add(forStmt);
        return new GenerationContext(this, forStmt, forStmt, null, null, null);
    }

    public GenerationContext startForCounter(Expr startIndex, Expr endIndex, boolean ascending) {
        For forStmt = For.forCounter(startIndex, endIndex, this, ascending);
        add(forStmt);
        return new GenerationContext(this, forStmt, forStmt, null, null, null);
    }

    public GenerationContext startForCounter(Expr startIndex, Expr endIndex) {
        return startForCounter(startIndex, endIndex, true);
    }

    public GenerationContext startForEach(Expr container, Type elementType) {
        ForEach f = new ForEach(container, elementType);
        add(f);
        return new GenerationContext(this, f, f, null, null, null);
    }

    public GenerationContext startWhile(Expr condition) {
        While whileStmt = new While(condition);
        add(whileStmt);
        return new GenerationContext(this, whileStmt, whileStmt, null, null, null);
    }

    public GenerationContext startCWhile(String expr, ExprContext ctxt) {
        CWhile whileStmt = new CWhile(expr, ctxt);
        add(whileStmt);
        return new GenerationContext(this, whileStmt, whileStmt, null, null, null);
    }

    /**
     * Valid only on the context returned by startFor; the assertion rejects any other active
     * statement.
     */
    public Op.ArrayRef getForElement() {
        assert activeStatement instanceof For;
        return ((For) activeStatement).getElement();
    }

    public Expr getForCounter() {
        assert activeStatement instanceof For;
        return ((For) activeStatement).getCounter();
    }

    public Expr getForEachElement() {
        assert activeStatement instanceof ForEach;
        return ((ForEach) activeStatement).getVariable();
    }

    /**
     * Returns the parent, where code after the loop is added; the assertion checks that a For is
     * being closed.
     */
    public GenerationContext endFor() {
        assert activeStatement instanceof For;
        return parent;
    }

    public GenerationContext endForEach() {
        assert activeStatement instanceof ForEach;
        return parent;
    }

    public GenerationContext endWhile() {
        assert activeStatement instanceof While;
        return parent;
    }

    public GenerationContext endCWhile() {
        assert activeStatement instanceof CWhile;
        return parent;
    }

    public VarDecl addVariable(Class<?> variableClass, String name, Expr value) {
        VarDecl var = new VarDecl(variableClass, name, value);
        add(var);
        return var;
    }
    
    public VarDecl addVariable(Type type, String name, Expr value) {
        VarDecl var = new VarDecl(type, name, value);
        add(var);
        return var;
    }

    /**
     * The child writes into the first condition's block, and the If itself becomes its active
     * statement so later else branches can reach it.
     */
    public GenerationContext startIf (Expr condition){
        If ifStmt = new If();
        add(ifStmt);
        return new GenerationContext(this, ifStmt.addCondition(condition), ifStmt, null, null, null);
    }

    public GenerationContext addElseIf(Expr condition){
        assert activeStatement instanceof If;
        // Called on a branch context; the new branch gets that branch's parent, so bindings and
        // cached values from an earlier branch are not visible in this one.
        return new GenerationContext(parent, ((If)activeStatement).addCondition(condition), activeStatement, null, null, null);
    }

    public GenerationContext addElse(){
        assert activeStatement instanceof If;
        return new GenerationContext(parent, ((If)activeStatement).getElseBlock(), activeStatement, null, null, null);
    }

    /**
     * Works from any branch context, since every branch shares the same parent.
     */
    public GenerationContext endIf() {
        assert activeStatement instanceof If;
        return parent;
    }

    /**
     * The child writes into the try body; catch and finally contexts are made from it afterwards.
     */
    public GenerationContext startTry() {
        Try tryStmt = new Try();
        add(tryStmt);
        return new GenerationContext(this, tryStmt.getBlock(), tryStmt, null, null, null);
    }
    public GenerationContext startLockSync(Expr obj) {
        LockSynchronized lockSync = new LockSynchronized(obj);
        add(lockSync);
        return new GenerationContext(this, lockSync, lockSync, null, null, null);
    }
    
    

    public GenerationContext addCatch(VarDecl exception) {
        assert activeStatement instanceof Try;
        // Like else branches, the catch context is a sibling of the try body under the same
        // parent.
        return new GenerationContext(parent, ((Try)activeStatement).addCatch(exception), activeStatement, null, null, null);
    }

    public GenerationContext addFinally() {
        assert activeStatement instanceof Try;
        return new GenerationContext(parent, ((Try)activeStatement).getFinallyBlock(), activeStatement, null, null, null);
    }

    /**
     * Passes the exception classes and expressions to the Try this context is writing into; only
     * valid inside a try context.
     */
    public void promoteException(Class<? extends Throwable> from, Class<? extends Throwable> to,
            Expr... exprs ) {
        assert activeStatement instanceof Try;
        ((Try)activeStatement).promoteException(from, to, exprs);
    }
    public GenerationContext endTry() {
        assert activeStatement instanceof Try;
        return parent;
    }

    public GenerationContext endLockSync() {
        assert activeStatement instanceof LockSynchronized;
        return parent;
    }
    
    
    /**
     * A null value counts as absent and falls through to the parent, so storing null cannot hide a
     * parent's property.
     */
    public Object getProperty(String key) {
        Object ret = properties == null ? null : properties.get(key);
        if (ret != null) {
            return ret;
        } else if (parent != null){
            return parent.getProperty(key);
        }else{
            return null;
        }
    }
    /**
     * Stored on this context only, visible to its children but not to its parent.
     */
    public void setProperty(String key, Object value) {
        properties.put(key, value);
    }

    public static final String RUNTIME_ENV = "RUNTIME_ENV";

    /**
     * An explicit RUNTIME_ENV property wins; otherwise a getEnv call on the module reference is
     * emitted.
     */
    public Expr getRuntimeEnv() {
        if (getProperty(GenerationContext.RUNTIME_ENV) != null) {
            return (Expr) getProperty(GenerationContext.RUNTIME_ENV);
        } else {
            return new MethodCall(getModule(), "getEnv");
        }
    }

    /**
     * Emitted as a call on the current module reference.
     */
    public Expr getNowExpr() {
        return new MethodCall(getModule(), "getTimeServiceTargetTimeAsTimestampLong");
    }

    public Expr getTimeService() {
        return new MethodCall(getModule(), "getTimeService");
    }

    /**
     * Identifies a binding by tuple handle and field name; equal handles with equal names address
     * the same binding.
     */
    private static final class FieldKey {
        private final TupleHandle handle;
        private final String name;
        FieldKey(TupleHandle handle, String name) {
            this.handle = handle; 
            this.name = name;
        }
        @Override
        public boolean equals( Object obj )
        {
            if(obj == this)
            {
                return true;
            }
            if(obj instanceof FieldKey)
            {
                FieldKey other = (FieldKey) obj;
                return handle.equals(other.handle) && name.equals(other.name);
            }
            else
            {
                return false;
            }
        }
        
        @Override
        public int hashCode() {
            // Sum of both hashes, which keeps equal keys at equal hash codes.
            return handle.hashCode() + name.hashCode();
        }
        @Override
        public String toString() {
            return handle.toString() + "." + name;
        }
    }

    @Override
    public void doRefactorStatement(com.melnodor.sb.codegen.RefactorContext context, Type type,
            Expr ins, boolean isStatic) {
        // Forwards to the wrapped block, passing null in place of the given refactor context.
        block.doRefactorStatement(null, type, ins, isStatic);        
    }
}
