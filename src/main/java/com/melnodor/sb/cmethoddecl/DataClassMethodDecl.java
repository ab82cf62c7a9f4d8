/*
 * Declares a generated method whose typed arguments travel packed in one data class instance. The
 * method takes a final DataClassBase parameter named dc, followed by plain simple-typed
 * parameters, and its body reads the values through a cast local that is inserted on first use.
 * Callers get one of two call sites: one passes an existing instance of the same shape straight
 * through, the other fills a private final field of the calling class with every value and passes
 * that field. MethodArguments exposes the arguments to other generators and can stash the instance
 * in a field and reload it elsewhere. setupMethodDecl must run before any other member, because it
 * builds the data class, parameters, method and body context that they all read.
 */
package com.melnodor.sb.cmethoddecl;

import com.melnodor.sb.appgen.AppGenUtil;
import com.melnodor.sb.codegen.SkipForCodeGenComments;
import com.melnodor.sb.codegen.cg.IStmtContainer;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.MethodCall;
import com.melnodor.sb.codegen.cg.expr.This;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.codegen.cg.stmt.Comment;
import com.melnodor.sb.codegen.cg.structure.ClassDecl;
import com.melnodor.sb.codegen.cg.structure.FieldDecl;
import com.melnodor.sb.codegen.cg.structure.MethodDecl;
import com.melnodor.sb.dataclass.DataClassCache;
import com.melnodor.sb.dataclass.DataClassGen;
import com.melnodor.sb.dataclass.DataClassSanitizedGen;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.expr.CExprList;
import com.melnodor.sb.expr.CLValue;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.runtime.CompilerProperties;
import com.melnodor.sb.util.Util;

import java.lang.reflect.Modifier;

@SkipForCodeGenComments
public class DataClassMethodDecl extends AbstractMethodDecl {
    /**
     * Shared data class built from the CTypes. It supplies the argument type, the value accessors
     * and the setter and assign helpers.
     */
    private DataClassGen dataClassGen;
    private MethodDecl method;
    /**
     * One parameter per simple type, declared after dc in the method signature.
     */
    private VarDecl[] simpleDecls;
    private VarDecl dcArgDecl;
    /**
     * Local that holds dc cast to the data class type. It stays null until getCastedDecl creates
     * it, and it is never created for abstract methods.
     */
    private VarDecl dcCastDecl;
    /**
     * Current body context. pushBlock replaces it, so later statements go into the pushed block.
     */
    private GenerationContext block;
    private int modifiers;
    /**
     * Values read from the cast local. They are computed once by getCArgs and then reused.
     */
    private CLValue[] cargs;
    
    /**
     * This object maintains a clean interface to the arguments of this
     * method, backed by the data class argument.
     */
    private class MethodArguments implements DataClassCache.DataClassMethodArguments {
        /**
         * Field that holds the instance across stash and unstash. Because it is created lazily per
         * MethodArguments object, stashing and unstashing must use the same object to refer to the
         * same field.
         */
        private FieldDecl field;

        public Expr[] getSimpleExprs() {
            return simpleDecls;
        }

        public CValue[] getCValues() {
            return getCArgs();
        }

        public Expr getDataClassInstance(GenerationContext genCtxt) {
            return getCastedDecl();
        }
        
        public boolean sameDataClass(DataClassGen other) {
            return dataClassGen.sameTypes(other);
        }

        public void stashArguments(ClassDecl clazz, Expr obj, GenerationContext block) {
            // Only the data class instance is stashed, so simple arguments would be lost. The
            // check is skipped when simple types are ignored.
            if (!ignoreSimpleTypes && simpleDecls != null && simpleDecls.length != 0) {
                throw new UnsupportedOperationException("Can't stash arguments when there are simpledecls");
            }
            
            lazyInitStashField();
            
            clazz.add(field);
            // The assignment goes into the block passed in, which shadows the outer body context,
            // and the stored value is the cast local of this method.
            block.add(field.assign(obj, getDataClassInstance(block)));
        }

        private void lazyInitStashField() {
            if (field == null) {
                field = new FieldDecl(dataClassGen.getType(), null, 0);
            }
        }

        public CMethodArguments unstashArguments(Expr obj, IStmtContainer block) {
            if (!ignoreSimpleTypes && simpleDecls != null && simpleDecls.length != 0) {
                throw new UnsupportedOperationException("Can't stash arguments when there are simpledecls");
            }

            lazyInitStashField();
            
            //Make a new 'dcCastDecl' and assign it the value of field.ref(obj)
            VarDecl myDcCastDecl = new VarDecl(dcCastDecl.getType(), dcCastDecl.getName());
            block.add(myDcCastDecl);
            block.add(myDcCastDecl.assign(field.ref(obj)));
            
            return new MethodArguments();
        }

        public DataClassGen getDataClassGen() {
            return dataClassGen;
        }

        public VarDecl newDataClassInstance(GenerationContext genCtxt) {
            return dataClassGen.newVarDecl(null).addTo(genCtxt);
        }

        public boolean ignoreSimpleFields() {
            return ignoreSimpleTypes;
        }
    }

    /**
     * Used when the CValues are already backed by a data class instance of
     * the same shape.  Calls the method directly and passes that instance
     * through as the data class argument.
     */
    private class PassThroughCallSite implements CMethodCallSite {
        private Expr[] simpleExprs;
        private final Expr dataClassArg;
        private final Type returnType;
        
        public PassThroughCallSite(Expr[] simpleExprs, Expr dataClassArg, Type returnType) {
            this.simpleExprs = simpleExprs;
            this.dataClassArg = dataClassArg;
            this.returnType = returnType;
        }
        
        public MethodCall call(GenerationContext ctxt, Expr obj) {
            // Arguments go in declaration order: the data class instance first, then the simple
            // expressions, matching the dc-then-simpleDecls signature.
            return new MethodCall(obj, getName(), getReturnType(), Util.concat(dataClassArg, simpleExprs));
        }
        
        public CMethodArguments getCallSiteArgument() {
            return new MethodArguments();
        }

        public Type getReturnType() {
            return returnType;
        }
    }
    
    /**
     * Assigns all the CArgs into a field of the enclosing class and passes
     * that field to the method.
     */
    private class AssignAllCallSite implements CMethodCallSite {
        private Expr[] simpleExprs;
        private CValue[] cvals;
        private FieldDecl callingArgDecl;
        /**
         * Sum of the values' modification counts at the moment they were assigned. It lets a
         * cached site tell whether identical value objects have since changed.
         */
        private int cvalsModificationCount;
        private Type returnType;
        
        public MethodCall call(GenerationContext ctxt, Expr obj) {
            // When sharing is enabled, the last site that created a field for this data class is
            // kept in the context under the data class key.
            AssignAllCallSite cachedCallSite = CompilerProperties.getInstance().CODEGEN.DATA_CLASS_METHOD_SHARE_ASSIGNALL
                ? (AssignAllCallSite) ctxt.getProperty(dataClassGen.getKey())
                : null;
            if (reuseCallingArgDecl(cachedCallSite)) {
                callingArgDecl = cachedCallSite.callingArgDecl;
                ctxt.add(new Comment("AssignAllCallSite optimization used - reusing previously defined callsite"));
            }
            // The null check also covers a second call on the same site, which reuses its own
            // field without emitting the setters again.
            if (callingArgDecl == null) {
                callingArgDecl = dataClassGen.newFieldDecl(AppGenUtil.mangleUnique(getName())
                                                               + "MethodArg",
                                                           Modifier.PRIVATE);
                callingArgDecl.setFinal();
                ctxt.getEnclosingClass().add(callingArgDecl);
                // Emits setters that copy every CValue into this.<field> in the current context
                // before the call is built.
                dataClassGen.callSetFields(ctxt,
                                           callingArgDecl.ref(new This(ctxt.getEnclosingClass()
                                                                           .getType())),
                                           new CExprList(cvals),
                                           false);
                // Registers this site so that later sites with identical values in the same
                // context can reuse its field.
                ctxt.setProperty(dataClassGen.getKey(), this);
            }
                        
            return new MethodCall(obj, 
                                  getName(), 
                                  getReturnType(),
                                  Util.concat(
                                    callingArgDecl.ref(new This(ctxt.getEnclosingClass().getType())), 
                                    simpleExprs));
        }

        /**
         * Reuse requires an equal modification-count sum, an equal number of values and the same
         * CValue objects at each index. Equality by exprEquals is not enough. Example: cached
         * values a,b with sum 5 match this site's a,b only if the sum is still 5, while b,a never
         * matches.
         */
        private boolean reuseCallingArgDecl(
            AssignAllCallSite cachedCallSite) {
            if (cachedCallSite == null) {
                return false;
            }
            if (this.cvalsModificationCount == cachedCallSite.cvalsModificationCount) {
                int thisSize  = Util.size(cvals);
                int cachedSize = Util.size(cachedCallSite.cvals);
                if (thisSize == cachedSize) {
                        for (int i = 0; i < thisSize; i++) {
                            if (cvals[i] != cachedCallSite.cvals[i]) {
                                return false;
                            }
                        }
                        //they were equal
                        return true;
                }
                return false;
            }
            return false;
        }
        
        public void assignSimpleExprs(Expr... exprs) {
            this.simpleExprs = Util.concat(this.simpleExprs, exprs);
        }

        public void assignReturnType(Type returnType) {
            this.returnType = returnType;
        }
        
        public void assignCValues(CValue ... args) {
            // Values accumulate across calls, and the count is recomputed over the whole array.
            // Example: values with counts 2 and 3 give 5.
            this.cvals = Util.concat(cvals, args);
            this.cvalsModificationCount = 0;
            for (CValue cval : cvals) {
                this.cvalsModificationCount += cval.getModificationCount();
            }
        }

        public Type getReturnType() {
            return returnType;
        }
        
        public CMethodArguments getCallSiteArgument() {
            return new MethodArguments();
        }        
    }
    public DataClassMethodDecl(Class<?> ret,
                               String name,
                               int modifiers,
                               Type[] simpleTypes,
                               CType[] types,
                               int maxRealArguments,
                               ClassDecl enclosingClass) {
        super(ret, name, modifiers, simpleTypes, types, maxRealArguments, enclosingClass);
    }

    public DataClassMethodDecl(Class<?> ret,
                               String name,
                               int modifiers,
                               Type[] simpleTypes,
                               CType[] types,
                               int maxRealArguments,
                               ClassDecl enclosingClass,
                               boolean allowRefactoring,
                               boolean ignoreSimpleTypes) {
        super(ret, name, modifiers, simpleTypes, types, maxRealArguments, enclosingClass, allowRefactoring, ignoreSimpleTypes);
    }

    
    public Type getType() {
        return dataClassGen.getType();
    }

    public DataClassGen getDataClassGen() {
        return dataClassGen;
    }

    /**
     * Creates everything the other members read: the shared data class, the simple parameters, the
     * final dc parameter, the method declaration and the body context. The order matters because
     * the method needs the parameters and the context needs the method.
     */
    protected void setupMethodDecl(String name,
                                   int modifiers,
                                   Type[] simpleTypes,
                                   CType[] types,
                                   int maxRealArguments,
                                   boolean allowRefactoring) {
        this.dataClassGen = DataClassCache.createSharedDataClass(types);
        this.modifiers = modifiers;
        
        simpleDecls = new VarDecl[simpleTypes.length];
        for (int i = 0 ; i < simpleDecls.length; i++) {
            simpleDecls[i] = new VarDecl(simpleTypes[i]);
        }
        dcArgDecl = new VarDecl(DataClassBase.class, "dc").cacheStringRepresentation();
        dcArgDecl.setFinal();
        method = new MethodDecl(name, modifiers, getReturnType(), allowRefactoring, Util.concat(dcArgDecl, simpleDecls));
        block = new GenerationContext(getMethod(), getEnclosingClass());
    }

    /**
     * Same as the full overload, with refactoring allowed.
     */
    protected void setupMethodDecl(String name,
                                   int modifiers,
                                   Type[] simpleTypes,
                                   CType[] types,
                                   int maxRealArguments) {
        setupMethodDecl(name, modifiers, simpleTypes, types, maxRealArguments, true);
    }
    
    /**
     * On first call, inserts final dcCast = (DataClassType) dc at the top of the method body. For
     * abstract methods it returns null, because there is no body to insert into.
     */
    private Expr getCastedDecl() {
        if (dcCastDecl == null && !Modifier.isAbstract(modifiers)) {
            dcCastDecl = new VarDecl(dataClassGen.getType(), "dcCast", dcArgDecl.cast(dataClassGen.getType()));
            dcCastDecl.setFinal();
            method.insertFirst(dcCastDecl);
        }
        return dcCastDecl;
    }
    
    public Expr[] getSimpleDecls() {
        return simpleDecls;
    }

    public void pushBlock(IStmtContainer newBlock) {
        block = block.push(newBlock);
    }

    public GenerationContext getBody() {
        return block;
    }

    public CValue[] getCArgs() {
        if (cargs == null) {
            cargs = dataClassGen.getValues(getCastedDecl());
        }
        return cargs;
    }

    public CType[] getCTypes() {
        return dataClassGen.getTypes();
    }
    
    public MethodDecl getMethod() {
        return method;
    }

    /**
     * The sub-method shares this method's CTypes, so a call to it can pass this method's arguments
     * straight through.
     */
    @Override
    public CMethodDecl subMethod(Class<?> returnType,
                                 String name,
                                 int modifiers,
                                 ClassDecl enclosingClass,
                                 Type... simpleTypes) {
        return MethodFactory.newDecl(returnType,
                                        name,
                                        modifiers,
                                        simpleTypes,
                                        getCTypes(),
                                        enclosingClass,
                                        false);
    }

    public CMethodArguments getInputArgs() {
        return new MethodArguments();
    }
    
    /**
     * Tries pass-through first, when it is allowed and the values are exactly the fields of one
     * instance of a matching data class. Otherwise it builds an assign-all site that copies the
     * values into a field.
     */
    public CMethodCallSite createCallSite(GenerationContext genCtxt, CValue[] args, Expr... simpleArgs) {
        if (CompilerProperties.getInstance().CODEGEN.DATA_CLASS_METHOD_ALLOW_PASSTHROUGH) {
            Expr dcArg = recoverArgFromCValues(dataClassGen, args);
            if (dcArg != null) {
                return new PassThroughCallSite(simpleArgs, dcArg, Type.forClass(getReturnType()));
            }
        }
        AssignAllCallSite site = new AssignAllCallSite();
        site.assignCValues(args);
        site.assignSimpleExprs(simpleArgs);
        site.assignReturnType(Type.forClass(getReturnType()));
        return site;
    }
    
    public CMethodCallSite createCallSite(GenerationContext genCtxt,
                                             CMethodArguments args,
                                             Expr... simpleArgs) {
        // Unless simple fields are ignored, the caller's simple expressions from args come before
        // the extra simple arguments.
        simpleArgs = args.ignoreSimpleFields() ? simpleArgs : Util.concat(args.getSimpleExprs(), simpleArgs);
        if (CompilerProperties.getInstance().CODEGEN.DATA_CLASS_METHOD_ALLOW_PASSTHROUGH) {
            if (args instanceof DataClassCache.DataClassMethodArguments) {

                    DataClassCache.DataClassMethodArguments inputArgs = (DataClassCache.DataClassMethodArguments) args;
                    // A matching data class lets the incoming instance be passed as it is.
                    // Otherwise control falls through to the CValue overload, which may still
                    // recover an instance from the values.
                    if (inputArgs.sameDataClass(dataClassGen)) {
                        return new PassThroughCallSite(simpleArgs,
                                                      inputArgs.getDataClassInstance(genCtxt),
                                                      Type.forClass(getReturnType()));
                    }
            }
        }
        
        return createCallSite(genCtxt, args.getCValues(), simpleArgs);
    }

    /**
     * Empty assign-all site. The caller must fill in values, simple expressions and return type
     * through the assign methods before calling call.
     */
    public CMethodCallSite createCallSite() {
        return new AssignAllCallSite();
    }

    /**
     * Assigns this method's arguments into the other instance, directly if the
     * data classes match and field by field otherwise.
     */    
    public void assign(GenerationContext genCtxt, DataClassGen otherDataClassGen, Expr otherInstance) {
        // With matching data classes, the raw dc parameter is assigned as a whole. Otherwise the
        // values are copied field by field from the cast local.
        DataClassCache.DataClassMethodArguments thisMethodArgs = (DataClassCache.DataClassMethodArguments) getInputArgs();
        if (thisMethodArgs.sameDataClass(otherDataClassGen)) {
            otherDataClassGen.callAssign(genCtxt, otherInstance, dcArgDecl);
        } else {
            dataClassGen.callSetFields(genCtxt, otherInstance, new CExprList(thisMethodArgs.getCValues()), true);
        }
    }
    
    /**
     * Returns the common target object only if the values are, in order, exactly the fields of one
     * sanitized instance with the same value count. Otherwise it returns null, and it also returns
     * null for zero values. Example: for a three-value class, args x.f0, x.f1, x.f2 give x, while
     * x.f1, x.f0, x.f2 give null.
     */
    public static Expr recoverArgFromCValues(DataClassGen dataClassGen, CValue... args) {
        if ((dataClassGen.getValueCount() != args.length) || (args.length == 0)) {
            return null;
        } 
        // Only the first value is inspected for its kind. The loop below then checks every index
        // against that first value's target.
        if (args[0] instanceof DataClassSanitizedGen.DataClassSantizedSelectedField) {
            DataClassSanitizedGen.DataClassSantizedSelectedField arg = (DataClassSanitizedGen.DataClassSantizedSelectedField) args[0];
            Expr ret = arg.getTargetObject();

            DataClassSanitizedGen argDataClass = arg.getDataClass();
            if (argDataClass.getValueCount() != dataClassGen.getValueCount()) {
                return null;
            }
            for (int i = 0; i < args.length; i++) {
                CValue other = dataClassGen.getValue(ret, i);
                if (!other.exprEquals(args[i])) {
                    return null;
                }
            }
            return ret;
        }
        return null;
    }
}
