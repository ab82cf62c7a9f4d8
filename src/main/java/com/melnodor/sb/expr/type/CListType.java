/*
 * Generates Java code that stores, reads, writes, compares, hashes, prints and converts list
 * values. A list is held as one array per component class of its element type, and element k is
 * entry k of every one of those arrays. forType caches one instance per element type on each
 * thread. CBasicArrayRef addresses a single element at an index expression, so the element type's
 * own generators can read or assign it. Conversions come in pairs: from external Lists or arrays
 * and back to ArrayList, through the tuple getList/setList calls, and through a byte buffer laid
 * out as byte length, element count, word-rounded null bitmap, then the non-null elements. Many
 * generators follow the same order: declare the length, open a null check, allocate arrays, emit a
 * loop from createElementLoop and let the element type fill the loop body, while the Flat variants
 * hoist declarations into a separate decls sequence.
 */
package com.melnodor.sb.expr.type;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.SchemaUtil;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.IStmtContainer;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.control.For;
import com.melnodor.sb.codegen.cg.control.If;
import com.melnodor.sb.codegen.cg.control.Throw;
import com.melnodor.sb.codegen.cg.expr.ArrayCopy;
import com.melnodor.sb.codegen.cg.expr.Cast;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.Length;
import com.melnodor.sb.codegen.cg.expr.Literal;
import com.melnodor.sb.codegen.cg.expr.MsgCall;
import com.melnodor.sb.codegen.cg.expr.New;
import com.melnodor.sb.codegen.cg.expr.NewArray;
import com.melnodor.sb.codegen.cg.expr.Op;
import com.melnodor.sb.codegen.cg.expr.StaticMethodCall;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.codegen.cg.stmt.Assert;
import com.melnodor.sb.codegen.cg.stmt.Block;
import com.melnodor.sb.codegen.cg.stmt.Stmt;
import com.melnodor.sb.codegen.cg.stmt.StmtSequence;
import com.melnodor.sb.expr.AbstractCValues;
import com.melnodor.sb.expr.CLValue;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.CVarDecl;
import com.melnodor.sb.expr.EvalInterfaces;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.TypedExpr;
import com.melnodor.sb.expr.mapper.NestToRawMappingExpr;
import com.melnodor.sb.expr.mapper.RawToNestMappingExpr;
import com.melnodor.sb.expr.util.BitOpsGen;
import com.melnodor.sb.expr.util.DataOutputGen;
import com.melnodor.sb.internal.CapturedSchemas;
import com.melnodor.sb.runtime.CompilerProperties;
import com.melnodor.sb.runtime.TupleString;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;

import java.lang.reflect.Array;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CListType extends CParameterizedRepType {

    /**
     * A list needs normalization exactly when its element type does, since normalization is
     * applied element by element in assignImpl and generateArrayCopy.
     */
    @Override
    public boolean needsNormalization() {
        return getElementType().needsNormalization();
    }

    /**
     * Returns the first component array as it is, with no copy. The assertion requires the
     * requested class to be exactly that component's array class.
     */
    public Expr primitiveValueArrayRef(CValue cval, Class<?> toClass) {
        assert getClass(0).equals(toClass);
        return cval.componentRef(0);
    }
    
    /**
     * L-value for one list element at an index expression: its component i is the array of list
     * component startOff+i, indexed by elementIndex. Element type generators can read or assign
     * through it as if it were a standalone value of the element type.
     */
    public class CBasicArrayRef extends CLValue {
        private final Expr elementIndex;
        private final CValue value;
        /**
         * Together with endOff, this is the window [startOff, endOff) of list components this
         * reference covers. The public constructor covers all of them, and createSubDecl narrows
         * the window to a nested field.
         */
        private final int startOff;
        private final int endOff;
        
        /**
         * Full-element reference: the window runs from 0 to the list's class count, and the type
         * is the list's element type.
         */
        public CBasicArrayRef(Location loc, CValue value, Expr elementIndex) {
            this(loc, CListType.this.getElementType(), value, elementIndex, 0, value.getType().getClassCount());
        }

        private CBasicArrayRef(Location loc, CType type, CValue value, Expr elementIndex, int startOff, int endOff) {
            super(loc, type);
            assert elementIndex != null;
            this.value = value;
            this.elementIndex = elementIndex;
            this.startOff = startOff;
            this.endOff = endOff;
        }
        
        public Expr getElementIndex() {
            return elementIndex;
        }

        @Override
        public Stmt assignImpl(int i, Expr expr) {
            // Assigning component i writes value.componentRef(startOff+i)[elementIndex] = expr, so
            // a sub-declaration writes only into its own slice of the parallel arrays.
            return new Op.ArrayRef(value.componentRef(startOff + i), elementIndex).assign(expr);
        }

        @Override
        public CLValue createSubDecl(IStmtContainer block, CType forField, int refOffset, boolean includeAssert) {
            if (includeAssert) {
                assertNotNull(block, refOffset);
            }
            return new CBasicArrayRef(getLocation(), forField, value, elementIndex, startOff + refOffset, startOff + refOffset + forField.getClassCount());
        }

        @Override
        public Expr componentRef(int i) {
            // The index is relative to the window, so it must stay below the window's width.
            assert i < (endOff - startOff);
            return new Op.ArrayRef(value.componentRef(startOff + i), elementIndex);
        }

        @Override
        protected String getStringRepImpl() {
            // No source-level form exists for this generated reference, so a fixed placeholder
            // text is returned.
            return "<internally-generated expression; insufficient information present to stringify>";
        }

        @Override
        public boolean exprEquals(TypedExpr other) {
            // Two distinct references are never equal, even over the same list and index;
            // isExprEquivalent uses the same identity rule.
            return this == other;
        }

        @Override
        public boolean isExprEquivalent(TypedExpr other) {
            return exprEquals(other);
        }

        @Override
        public boolean isList() {
            return true;
        }
        
        /**
         * Helper method that returns the indexes of the array if this represents
         * a nested list.
         */
        public List<VarDecl> getIndexes(){
        	// Collects index variables outermost first. For a component expression a[i][j] the
        	// recursion yields i then j, and elementIndex is appended last, giving [i, j,
        	// elementIndex]. Only the first component that is an array access is inspected; if no
        	// component is one, the result holds elementIndex alone. elementIndex must be a
        	// VarDecl, or the cast below fails.
        	List<VarDecl> indexes = new ArrayList<VarDecl>();
        	for(Expr expr : value.componentRefs()) {
        		if(expr instanceof Op.ArrayRef) {        			
        			Op.ArrayRef arrayRef = (Op.ArrayRef)expr;        			
        			getNestedIndexes(arrayRef, indexes);
        			break;
        		}
        		
        	}
        	
        	VarDecl outerIndex = (VarDecl)this.elementIndex;
        	indexes.add(outerIndex);
        	return indexes;
        }
        
        /**
         * Walks the chain of array accesses down to the one applied to a non-access expression. It
         * adds that access's index first and each enclosing access's index on the way back, so
         * indexes come out in source subscript order.
         */
        private void getNestedIndexes(Op.ArrayRef arrayRef, List<VarDecl> indexes) {
        	if(!(arrayRef.getArrayReference() instanceof Op.ArrayRef)) {
        		indexes.add(arrayRef.getIndex());
        		return;
        	}
        	
    		getNestedIndexes((Op.ArrayRef)arrayRef.getArrayReference(), indexes);
    		indexes.add(arrayRef.getIndex());
        }
        
        @Override
        public void assertNotNull(IStmtContainer block, int refOffset) {
            // A null block gives nothing to add the check to, so nothing is emitted. The check
            // uses this reference's nullExpr regardless of refOffset.
            if (block != null) {
                block.add(new Assert(Op.NOT(nullExpr()), DEFAULT_MSG));
            }
        }
    }

    /** offset in bytes of the encoded element count, i.e. the size of the preceding length field. */
    private static final int SIZE_OF_LENGTH_IN_ELEMENTS = 4;
    /**
     * Literal form of the byte offset of the element count from the start of the encoding; both
     * buffer readers add it to foffset.
     */
    private static final Expr SIZE_OF_LENGTH_IN_ELEMENTS_EXPR = CG.literal(SIZE_OF_LENGTH_IN_ELEMENTS);
    
    /** size in number of bytes of the encoded length field. */
    private static final int SIZE_OF_LENGTH_IN_BYTES = 4;
    /**
     * Added to the stored byte length when a reader reports how far it advanced, because the
     * stored length leaves out its own 4-byte field.
     */
    private static final Expr SIZE_OF_LENGTH_IN_BYTES_EXPR = CG.literal(SIZE_OF_LENGTH_IN_BYTES);
    
    /**
     * The element type, kept both as a CType and as a CompleteDataType that the constructor builds
     * once for use by createCompleteDataType.
     */
    private final CType elementCType;
    private final CompleteDataType elementType;
    /**
     * Filled lazily by getValueClass; it is not final because computing it needs the element's
     * value class.
     */
    private Class<?> valueClass;

    /**
     * Per-thread cache from element type to list type, so forType can share one instance per
     * element type within a thread without locking. Lookups depend on CType equality and hashing.
     * Each thread starts with an empty HashMap.
     */
    private static ThreadLocal<Map<CType, CListType>> listTypeCache = new ThreadLocal<Map<CType, CListType>>() {
        @Override
        protected synchronized Map<CType, CListType> initialValue() {
            return new HashMap<CType, CListType>();
        }
    };
    
    /**
     * The component classes are computed from the element type before the fields are set. Building
     * the complete data type here makes a failure surface when the list type is created, and the
     * assertion rejects a null result.
     */
    protected CListType(CType elementCType) {
        super(List.class, DataType.LIST, listClassesFor(elementCType));
        
        this.elementCType = elementCType;
        this.elementType = elementCType.createCompleteDataType();
        assert elementType != null;
    }
    
    /**
     * Maps each component class of the element to its array class; for example, an element with
     * component classes int and String yields int[] and String[]. The class count of a list
     * therefore equals that of its element. A failed lookup becomes a RuntimeException.
     */
    private static Class<?>[] listClassesFor(CType elementType) {
        Class<?>[] ret = new Class[elementType.getClassCount()];
        for (int i = 0; i < ret.length; i++) {
            Class<?> ec = elementType.getClass(i);
            try {
                ret[i] = Type.forClass(ec).array().toClass();
            }  catch (ClassNotFoundException e) {
                throw new RuntimeException(
                        Msg.format("Could not find java.lang.Class for an array of {0}, this shouldn''t happen", ec));
            }
        }
        return ret;
    }

    /**
     * Returns the current thread's cached instance for this element type, creating and storing one
     * on first use. Different threads may hold different instances, and these still compare equal
     * through equals.
     */
    public static CListType forType(CType elementType) {
        assert listTypeCache != null : "thread local storage not initialized";
        assert listTypeCache.get() != null : listTypeCache;
        CListType cType = listTypeCache.get().get(elementType);
        if (cType == null) {
            cType = new CListType(elementType);
            listTypeCache.get().put(elementType, cType);
        }
        return cType;
    }

    @Override
    public Class<?> getJavaObjectClass() {
        return List.class;
    }
    
    @Override
    public Class<?> getEvalBaseClass() {
        return EvalInterfaces.ListEval.class;
    }

    @Override
    public String getCacheGetterMethod() {
        return "getListEvalCache";
    }
   
    /**
     * Computes the array class of the element's value class once; for example, an element value
     * class of long gives long[]. Array.newInstance with length 1 is used only to obtain that
     * class.
     */
    @Override
    public Class<?> getValueClass() {
        if (valueClass == null) {
            valueClass = Array.newInstance(elementCType.getValueClass(), 1).getClass();
        }
        return valueClass;
    }
    
    @Override
    public Expr toJavaObjectFlat(StmtSequence decls, CValue value, GenerationContext genCtxt, Class<? extends Throwable> promoteExceptionsTo, Expr cond) {
        // Goes through the flat external conversion, so the resulting Java object is an ArrayList
        // or null.
        return toExternalExpressionFlat(decls, value, genCtxt, cond);
    }

    @Override
    public CValue fromJavaObject(GenerationContext block, Expr expr, Class<? extends Throwable> promoteExceptionsTo) {
        CVarDecl var = new CVarDecl(this, block);
        if (expr.getType().isArray()) {
            var.assignFrom(block, fromExternalExpression(block, expr, promoteExceptionsTo));
        } else {
            try {
                if (List.class.isAssignableFrom(expr.getType().toClass())) {
                    var.assignFrom(block, fromExternalExpression(block, expr, promoteExceptionsTo));
                    // Returns early so that the runtime dispatch below is not emitted as well.
                    return var;
                }
            } catch (ClassNotFoundException e) {
                Msg.debug(e);                
            }
            // startIf, addElseIf and addElse each return the context of the new branch, so the
            // assignFrom that follows each one lands inside that branch.
            block = block.startIf(new Op.InstanceOf(expr, getJavaObjectClass()));
            var.assignFrom(block, fromExternalExpression(block, new Cast(getJavaObjectClass(), expr), promoteExceptionsTo));
            block = block.addElseIf(CG.chainMethodCalls(expr, "getClass", "isArray"));
            // Casts to the value class, the array class of the element's value class, such as
            // long[] for long elements.
            var.assignFrom(block, fromExternalExpression(block, new Cast(getValueClass(), expr), promoteExceptionsTo));
            block = block.addElse();
            block.add(new Throw(EvalException.class, "Type of object ''{0}'' doesn''t conform with StreamBase type ''{1}''", 
                    expr.call("getClass").call("getSimpleName"), CG.literal(toStringExternal())));
        }
        return var;
    }

    @Override
    protected Expr compareToExprImplWithReturn(CValue a, CValue b, GenerationContext genCtxt) {
        VarDecl aLength = createLengthInElementsDecl(a, genCtxt);
        VarDecl bLength = createLengthInElementsDecl(b, genCtxt);
        
        // Holds the latest element comparison; 0 means every pair compared so far was equal.
        VarDecl res = new VarDecl(int.class, null, CG.literal(0));
        genCtxt.add(res);
        
        // Set to true once an element comparison is nonzero. The loop condition tests its
        // negation, so the loop ends right after the first difference.
        VarDecl resIsZero = new VarDecl(Type.BOOLEAN, CG.unique("resIsZero"), CG.BOOL_FALSE);
        genCtxt.add(resIsZero);
        
        VarDecl elementIndex = new VarDecl(Type.INT);
        genCtxt.add(elementIndex);
        // Bounding the loop by the smaller length keeps every index inside both lists.
        For elementLoop = createElementLoop(elementIndex, Op.MATHMIN(aLength, bLength), genCtxt, Op.NOT(resIsZero));
        
        CValue aRef = getElementValue(a, elementIndex);
        CValue bRef = getElementValue(b, elementIndex);
        Expr part = aRef.compareToExprWithReturn(bRef, genCtxt.push(elementLoop));

        elementLoop.add(res.assign(part));
        If elementIfStmt = new If();
        elementLoop.add(elementIfStmt);
        elementIfStmt.addCondition(Op.EQ_0(res));
        // Only the else branch holds a statement, so the flag changes only when res is nonzero.
        elementIfStmt.getElseBlock().add(resIsZero.assign(CG.BOOL_TRUE));

        // When res is 0 the lengths decide: a shorter a gives -1, equal lengths give 0 and a
        // longer a gives 1. Otherwise the first nonzero element result is returned unchanged.
        return new Op.Ternary(Op.EQ_0(res), 
                    new Op.Ternary(Op.LT(aLength, bLength), 
                            CG.literal(-1), 
                            new Op.Ternary(Op.EQ(aLength, bLength), 
                                        CG.literal(0), 
                                        CG.literal(1))), 
                    res);        
    }
    
    @Override
    protected Expr compareToExprImpl(CValue a, CValue b, GenerationContext genCtxt) {
        VarDecl aLength = createLengthInElementsDecl(a, genCtxt);
        VarDecl bLength = createLengthInElementsDecl(b, genCtxt);
        
        VarDecl res = new VarDecl(int.class, null, CG.literal(0));
        genCtxt.add(res);
        
        VarDecl resIsZero = new VarDecl(Type.BOOLEAN, CG.unique("resIsZero"), CG.BOOL_FALSE);
        genCtxt.add(resIsZero);
        
        VarDecl elementIndex = new VarDecl(Type.INT);
        genCtxt.add(elementIndex);
        For elementLoop = createElementLoop(elementIndex, Op.MATHMIN(aLength, bLength), genCtxt, Op.NOT(resIsZero));
        
        CValue aRef = getElementValue(a, elementIndex);
        CValue bRef = getElementValue(b, elementIndex);
        Expr part = aRef.compareToExpr(bRef, genCtxt.push(elementLoop));

        elementLoop.add(res.assign(part));
        If elementIfStmt = new If();
        elementLoop.add(elementIfStmt);
        elementIfStmt.addCondition(Op.EQ_0(res));
        elementIfStmt.getElseBlock().add(resIsZero.assign(CG.BOOL_TRUE));

        return new Op.Ternary(Op.EQ_0(res), 
                    new Op.Ternary(Op.LT(aLength, bLength), 
                            CG.literal(-1), 
                            new Op.Ternary(Op.EQ(aLength, bLength), 
                                        CG.literal(0), 
                                        CG.literal(1))), 
                    res);        
        
    }
    
    @Override
    public CValue createNullValue() {
        // Typed null list: each component is null cast to that component's array class, as in
        // (int[]) null.
        return new AbstractCValues.CTypedNullValue(Location.NOWHERE, this) {

            @Override
            public Expr componentRef(int i) {
                return new Cast(CListType.this.getClass(i), CG.Null);
            }

            @Override
            public String getStringRepImpl() {
                // Renders as nulllist(...) around the string form of the element type's null
                // value.
                return Msg.formatSourceCode("nulllist({0})",
                        CListType.this.getElementType().createNullValue().getStringRep());
            }
        };
    }

    @Override
    public CValue fromExternalExpression(GenerationContext block, Expr expr) {
        // Converts without promoting exceptions.
        return fromExternalExpression(block, expr, null);
    }
    
    @Override
    public CValue fromExternalExpressionFlat(GenerationContext block, IStmtContainer decls, Expr expr, Class<? extends Throwable> promoteExceptionsTo) {
        // Fills a fresh declaration with zero copy allowed, since an external expression may
        // already be a compatible plain array.
        CVarDecl decl = new CVarDecl(Location.NOWHERE, this, block);
        getDataFromListHelperFlat(block, decls, decl, expr, promoteExceptionsTo, true);
        return decl;
    }
   
    @Override
    public CValue fromExternalExpression(GenerationContext block, Expr expr, Class<? extends Throwable> promoteExceptionsTo) {
        CVarDecl decl = new CVarDecl(Location.NOWHERE, this, block);
        getDataFromListHelper(block, decl, expr, promoteExceptionsTo, true);
        return decl;
    }
    
    @Override
    protected void getDataFromTupleImpl(GenerationContext genCtxt, Expr tuple, Expr field, CLValue decl, Class<? extends Throwable> promoteExceptionsTo) {
        // The tuple's list is held in a local, so getList runs once while the helper refers to it
        // many times. Zero copy is not attempted on this path.
        final VarDecl list = new VarDecl(Type.LIST, null, tuple.call("getList", field));
        genCtxt.add(list);
        getDataFromListHelper(genCtxt, decl, list, promoteExceptionsTo, false);
    }
        
    @Override
    public final void getDataFromTupleFlat(GenerationContext ctxt, IStmtContainer decls, Expr tuple, Expr field, CLValue decl,
            Class<? extends Throwable> promoteExceptionsTo, Expr cond) {
        // Declared final, so subclasses cannot change this entry point for flat tuple reads.
        doGetDataFromTupleFlat(ctxt, decls, tuple, field, decl, promoteExceptionsTo, cond);
    }

    @Override
    protected void getDataFromTupleFlatImpl(GenerationContext ctxt, IStmtContainer decls, Expr parentTuple, Expr parentField, CLValue decl,
            Class<? extends Throwable> promoteExceptionsTo, Expr cond) {
        // All reading happens only when cond holds, while declarations placed in decls stay
        // outside this if.
        ctxt = ctxt.startIf(cond);
        final VarDecl list = new VarDecl(Type.LIST, null, parentTuple.call("getList", parentField));
        ctxt.add(list);
        getDataFromListHelperFlat(ctxt, decls, decl, list, promoteExceptionsTo, false);
        ctxt = ctxt.endIf();
    }
    
    @Override
    public final boolean isList() {
        return true;
    }    
 
    /**
     * A generated type whose class cannot be loaded counts as incompatible.
     */
    public static boolean plainAndCompatibleArrays(Type listType, CType cListType) {
        try {
            return plainAndCompatibleArrays(listType.toClass(), cListType);
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
    
    /**
     * True when the Java class is an array of exactly the element value class and the element type
     * supports zero copy. Nested lists recurse: for list(list(X)) against an array of arrays, the
     * inner array type is checked against list(X) in the same way. A non-list type or a non-array
     * class gives false.
     */
    public static boolean plainAndCompatibleArrays(Class<?> type, CType cListType) {        
        if (cListType.isList() && type.isArray()) {
            final CType elementType = ((CListType) cListType).getElementType();
            final Class<?> elementClass = type.getComponentType();            
            
            return !elementType.isList() ? elementType.supportZeroCopy() && elementClass.equals(elementType.getValueClass()) 
                    : plainAndCompatibleArrays(elementClass, (CListType) elementType);
        }
        
        return false;
    }

    @Override
    protected boolean supportZeroCopy() {
        // A list supports zero copy exactly when its element type does.
        return elementCType.supportZeroCopy();
    }
    
    /**
     * Flat form of getDataFromListHelper with the same steps; element reads go through
     * getDataFromInternalListFlat or getDataFromExternalListFlat and receive decls for their
     * hoisted declarations.
     */
    private void getDataFromListHelperFlat(GenerationContext genCtxt, IStmtContainer decls, CLValue decl, Expr list,
            Class<? extends Throwable> promoteExceptionsTo, boolean attempZeroCopy) {
        genCtxt = genCtxt.startIf(list.isNull());
        decl.setNull(genCtxt);
        genCtxt = genCtxt.addElse();

        
        final boolean typeIsKnown = list.getType() != null;
        final boolean isPlainArray = attempZeroCopy && typeIsKnown && plainAndCompatibleArrays(list.getType(), this);
        final VarDecl lengthInElements = new VarDecl(Type.INT, null, 
                !isPlainArray ? 
                    (typeIsKnown && list.getType().isArray() ? list.field("length") : list.call("size")) 
                        :  list.field("length"));

        genCtxt.add(lengthInElements);
        if (isPlainArray) {
            genCtxt.add(decl.assign(0, list));
            for (int i = 1; i < elementCType.getClassCount(); i++) {
                Type et = Type.forClass(elementCType.getClass(i));
                genCtxt.add(decl.assign(i, new NewArray(et, lengthInElements)));
            }
            final VarDecl elementIndex = new VarDecl(Type.INT);
            genCtxt.add(elementIndex);
            For elementLoop = createElementLoop(elementIndex, lengthInElements, genCtxt);
            final GenerationContext elementLoopGenCtxt = genCtxt.push(elementLoop);
            elementCType.getDataFromInternalListFlat(elementLoopGenCtxt, decls, decl, list, elementIndex, promoteExceptionsTo);           
        } else {
            generateNewArrays(decl, lengthInElements, genCtxt);            
            final VarDecl elementIndex = new VarDecl(Type.INT);
            genCtxt.add(elementIndex);
            For elementLoop = createElementLoop(elementIndex, lengthInElements, genCtxt);
            final GenerationContext elementLoopGenCtxt = genCtxt.push(elementLoop);
            elementCType.getDataFromExternalListFlat(elementLoopGenCtxt, decls, decl, list, elementIndex, promoteExceptionsTo);           
        }
        genCtxt = genCtxt.endIf();
    }

    /**
     * Fills decl from a List or array expression. A null source gives a null list; otherwise the
     * length is read, the component arrays are set up, and a loop hands each index to the element
     * type. attempZeroCopy is true on the fromExternalExpression paths and false for tuple reads.
     */
    private void getDataFromListHelper(GenerationContext genCtxt, CLValue decl, Expr list, Class<? extends Throwable> promoteExceptionsTo, boolean attempZeroCopy) {
        // The else branch opened here holds all the remaining code and is closed at the end.
        genCtxt = genCtxt.startIf(list.isNull());
        decl.setNull(genCtxt);
        genCtxt = genCtxt.addElse();

        
        // A source with no static type is treated as a List, so its length comes from size().
        final boolean typeIsKnown = list.getType() != null;
        // Zero copy needs the caller's permission, a known static type, and a plain compatible
        // array as judged by plainAndCompatibleArrays.
        final boolean isPlainArray = attempZeroCopy && typeIsKnown && plainAndCompatibleArrays(list.getType(), this);
        final VarDecl lengthInElements = new VarDecl(Type.INT, null, 
                !isPlainArray ? 
                    (typeIsKnown && list.getType().isArray() ? list.field("length") : list.call("size")) 
                        :  list.field("length"));

        genCtxt.add(lengthInElements);
        if (isPlainArray) {
            // Zero copy: the source array itself becomes component 0 with no copying, and only the
            // remaining components get new arrays of the same length for the element type to fill
            // from the source.
            genCtxt.add(decl.assign(0, list));
            for (int i = 1; i < elementCType.getClassCount(); i++) {
                Type et = Type.forClass(elementCType.getClass(i));
                genCtxt.add(decl.assign(i, new NewArray(et, lengthInElements)));
            }
            final VarDecl elementIndex = new VarDecl(Type.INT);
            genCtxt.add(elementIndex);
            For elementLoop = createElementLoop(elementIndex, lengthInElements, genCtxt);
            final GenerationContext elementLoopGenCtxt = genCtxt.push(elementLoop);
            elementCType.getDataFromInternalList(elementLoopGenCtxt, decl, list, elementIndex, promoteExceptionsTo);           
        } else {
            // Otherwise every component gets a fresh array, and each element is converted from the
            // external list.
            generateNewArrays(decl, lengthInElements, genCtxt);            
            final VarDecl elementIndex = new VarDecl(Type.INT);
            genCtxt.add(elementIndex);
            For elementLoop = createElementLoop(elementIndex, lengthInElements, genCtxt);
            final GenerationContext elementLoopGenCtxt = genCtxt.push(elementLoop);
            elementCType.getDataFromExternalList(elementLoopGenCtxt, decl, list, elementIndex, promoteExceptionsTo);           
        }
        genCtxt = genCtxt.endIf();
    }

    @Override
    protected Expr getDataFromBufferImpl(GenerationContext block, ByteOpGenerator bog, VarDecl foffset, CLValue decl) {
        // length of the list's encoding in bytes, excluding the 4 bytes for this length.
        VarDecl lengthInBytes = new VarDecl(Type.INT, null, bog.getPrimitive(Type.INT, foffset));
        lengthInBytes.setFinal();
        block.add(lengthInBytes);
        
        VarDecl lengthInElements = new VarDecl(Type.INT, null, bog.getPrimitive(Type.INT, Op.ADD(foffset, SIZE_OF_LENGTH_IN_ELEMENTS_EXPR)));
        lengthInElements.setFinal();
        block.add(lengthInElements);
        
        // The mask follows the two 4-byte ints, 8 bytes after foffset.
        VarDecl offsetToNullMask = new VarDecl(Type.INT, null, Op.ADD(foffset, CG.literal(2 * SIZE_OF_LENGTH_IN_BYTES)));
        block.add(offsetToNullMask);
        
        VarDecl nullMaskSize = new VarDecl(Type.INT, null, BitOpsGen.bytesRequiredForBits(lengthInElements));
        block.add(nullMaskSize);
        
        // Elements start at the end of the mask rounded by roundToWord, skipping the padding the
        // writer leaves after the mask.
        VarDecl offsetToElement = new VarDecl(Type.INT, null, BitOpsGen.roundToWord(Op.ADD(offsetToNullMask, nullMaskSize)));
        block.add(offsetToElement);
                
        generateNewArrays(decl, lengthInElements, block);
        
        VarDecl elementIndex = new VarDecl(Type.INT);
        block.add(elementIndex);
        final For elementLoop = createElementLoop(elementIndex, lengthInElements, block);
        block = block.push(elementLoop);

        CLValue arrayRef = getElementLValue(decl, elementIndex);
        // Every element is first set to null, so an element whose mask bit is clear stays null and
        // takes no bytes.
        arrayRef.setNull(block);
        final Expr notNullCond = BitOpsGen.testBit(bog.getArray(), offsetToNullMask, elementIndex);
        block = block.startIf(notNullCond);
        {
            // The element reader returns the number of bytes it consumed, which moves
            // offsetToElement to the next element; null elements leave it where it is.
            Expr length = elementCType.getDataFromBufferImpl(block, bog, offsetToElement, arrayRef);
            block.add(new Op.PlusAssign(offsetToElement, length));
        }
        block = block.endIf();
        
        // The stored byte length excludes its own 4-byte field, so 4 is added to give the full
        // span.
        return Op.ADD(lengthInBytes, SIZE_OF_LENGTH_IN_BYTES_EXPR);
    }

    @Override
    protected Expr getDataFromBufferFlatImpl(StmtSequence decls, GenerationContext outerBlock,
                            GenerationContext block, ByteOpGenerator bog, VarDecl foffset,
                            CLValue decl, Expr condition) {
        // length of the list's encoding in bytes, excluding the 4 bytes for this length.
        VarDecl lengthInBytes = new VarDecl(Type.INT, null, CG.literal(0));
        decls.add(lengthInBytes);
        block.add(lengthInBytes.assign(bog.getPrimitive(Type.INT, foffset)));
        
        VarDecl lengthInElements = new VarDecl(Type.INT, null, CG.literal(0));
        decls.add(lengthInElements);
        block.add(
            lengthInElements.assign(
                bog.getPrimitive(Type.INT, Op.ADD(foffset, SIZE_OF_LENGTH_IN_ELEMENTS_EXPR))));
        
        VarDecl offsetToNullMask = new VarDecl(Type.INT, null, CG.literal(0));
        decls.add(offsetToNullMask);
        block.add(
                offsetToNullMask.assign(
                    Op.ADD(foffset, CG.literal(2 * SIZE_OF_LENGTH_IN_BYTES))));
        
        VarDecl nullMaskSize = new VarDecl(Type.INT, null, CG.literal(0));
        decls.add(nullMaskSize);
        block.add(
            nullMaskSize.assign(
                BitOpsGen.bytesRequiredForBits(lengthInElements)));
        
        VarDecl offsetToElement = new VarDecl(Type.INT, null, CG.literal(0));
        decls.add(offsetToElement);
        block.add(offsetToElement.assign(BitOpsGen.roundToWord(Op.ADD(offsetToNullMask, nullMaskSize))));
                
        generateNewArrays(decl, lengthInElements, block);
        
        VarDecl elementIndex = new VarDecl(Type.INT, null, CG.literal(0));
        decls.add(elementIndex);
        final For elementLoop = createElementLoop(elementIndex, lengthInElements, block);
        block = block.push(elementLoop);
        {
            CLValue arrayRef = getElementLValue(decl, elementIndex);
            arrayRef.setNull(block);

            // An element is read only when the parent condition holds and its mask bit is set.
            // This flag becomes the nested reader's own condition.
            VarDecl notNull = new VarDecl(Type.BOOLEAN, null, CG.literal(false));
            decls.add(notNull);
            block.add(
                notNull.assign(
                    Op.AND(
                        condition, 
                        BitOpsGen.testBit(bog.getArray(), offsetToNullMask, elementIndex))));
            
            block = block.startIf(notNull);
            {
                Expr length = elementCType.getDataFromBufferFlatImpl(decls, block, block, bog, offsetToElement, arrayRef, notNull);
                block.add(new Op.PlusAssign(offsetToElement, length));
            }

            block = block.endIf();
        }
        
        return Op.ADD(lengthInBytes, SIZE_OF_LENGTH_IN_BYTES_EXPR);
    } 
    
    /**
     * Writes the list as its length in bytes, its element count, a null mask
     * and then the non-null elements.
     */
    @Override
    protected void putDataToBufferImpl(IStmtContainer block, StmtSequence varDecls, DataOutputGen dataGen, CValue value, Block notNullBlock, Expr /*BOOLEAN*/parentIsNotNull) {
        assert value.getType().equals(this);

        // puts -1 in place of the 4-byte length of the encoding; this will be
        // patched up later.
        final VarDecl lengthInBytesPlaceholder = dataGen.prepareMarker(varDecls, notNullBlock);
        // Writes -1 where the byte length belongs; the real value is written once the end of the
        // encoding is known.
        notNullBlock.add(dataGen.writeInt(CG.literal(-1)));
        
        // the beginning of the encoding of the list, i.e., after the 4 byte length field.
        final VarDecl startMarker = dataGen.prepareMarker(varDecls, notNullBlock);

        // The count's declaration goes into varDecls and its assignment into notNullBlock.
        final VarDecl lengthInElements = createLengthInElementsDecl(varDecls, value, notNullBlock);
        notNullBlock.add(dataGen.writeInt(lengthInElements));
        
        // Marks where the null mask starts, then skips its word-rounded size. The loop sets each
        // bit in place behind the current position, so the mask is filled in after its space has
        // been passed.
        final VarDecl nullMaskMarker = dataGen.prepareMarker(varDecls, notNullBlock);
        notNullBlock.add(dataGen.advanceInternalPosition(
                BitOpsGen.roundToWord(
                    BitOpsGen.bytesRequiredForBits(
                            lengthInElements))));
        
        final VarDecl elementIndex = new VarDecl(Type.INT, null, CG.literal(0));
        varDecls.add(elementIndex);
        final For elementLoop = createElementLoop(elementIndex, lengthInElements, notNullBlock);
        final CValue element = getElementValue(value, elementIndex);

        final If ifElementIsNotNull = new If(); 
        elementLoop.add(ifElementIsNotNull);
        final Block isNotNullBlock = ifElementIsNotNull.addCondition(new Op.Not(element.nullExpr()));
        {
            // Sets the element's bit and writes the element right after the previous ones; a null
            // element only clears its bit and writes nothing.
            isNotNullBlock.add(BitOpsGen.setBit(dataGen.getBytes(), nullMaskMarker, elementIndex));
            // The nested element gets the same varDecls and parentIsNotNull, with isNotNullBlock
            // serving as its own not-null block.
            elementCType.putDataToBufferImpl(isNotNullBlock, varDecls, dataGen, element, isNotNullBlock, parentIsNotNull);
            
        }
        final Block isNullBlock = ifElementIsNotNull.getElseBlock();
        {
            isNullBlock.add(BitOpsGen.unsetBit(dataGen.getBytes(), nullMaskMarker, elementIndex));
        }
        
        // Length patch-up: with the end position saved, the writer moves back to the placeholder
        // and writes end minus start, the bytes after the length field (40 when the count, mask
        // and elements take 40 bytes). It then returns to the end so that later writes follow the
        // list.
        final VarDecl endMarker = dataGen.prepareMarker(notNullBlock);
        dataGen.restoreMarker(notNullBlock, lengthInBytesPlaceholder);
        notNullBlock.add(dataGen.writeInt(Op.SUBSTRACT(endMarker.ref(), startMarker.ref())));
        dataGen.restoreMarker(notNullBlock, endMarker);
    }

    @Override
    protected void putDataToBufferImpl(IStmtContainer block, DataOutputGen dataGen, CValue value) {
        assert value.getType().equals(this);

        // puts -1 in place of the 4-byte length of the encoding; this will be
        // patched up later.
        final VarDecl lengthInBytesPlaceholder = dataGen.prepareMarker(block);
        block.add(dataGen.writeInt(CG.literal(-1)));
        
        // the beginning of the encoding of the list, i.e., after the 4 byte length field.
        final VarDecl startMarker = dataGen.prepareMarker(block);

        final VarDecl lengthInElements = createLengthInElementsDecl(value, block);
        block.add(dataGen.writeInt(lengthInElements));
        
        final VarDecl nullMaskMarker = dataGen.prepareMarker(block);
        block.add(dataGen.advanceInternalPosition(
                BitOpsGen.roundToWord(
                    BitOpsGen.bytesRequiredForBits(
                            lengthInElements))));
        
        final VarDecl elementIndex = new VarDecl(Type.INT);
        block.add(elementIndex);
        final For elementLoop = createElementLoop(elementIndex, lengthInElements, block);
        final CValue element = getElementValue(value, elementIndex);

        final If ifElementIsNotNull = new If(); 
        elementLoop.add(ifElementIsNotNull);
        final Block isNotNullBlock = ifElementIsNotNull.addCondition(new Op.Not(element.nullExpr()));
        {
            isNotNullBlock.add(BitOpsGen.setBit(dataGen.getBytes(), nullMaskMarker, elementIndex));
            elementCType.putDataToBufferImpl(isNotNullBlock, dataGen, element);
            
        }
        final Block isNullBlock = ifElementIsNotNull.getElseBlock();
        {
            isNullBlock.add(BitOpsGen.unsetBit(dataGen.getBytes(), nullMaskMarker, elementIndex));
        }
        
        final VarDecl endMarker = dataGen.prepareMarker(block);
        dataGen.restoreMarker(block, lengthInBytesPlaceholder);
        block.add(dataGen.writeInt(Op.SUBSTRACT(endMarker.ref(), startMarker.ref())));
        dataGen.restoreMarker(block, endMarker);
    }

    
    @Override
    public void putDataToTupleFlat(StmtSequence decls, GenerationContext outer, GenerationContext inner, Expr parentTuple, Expr parentField,
            CValue cValue, Class<? extends Throwable> promoteExceptionsTo, Expr cond) {
        // Stores the flat external conversion, an ArrayList or null, through setList.
        inner.add(parentTuple.call("setList", parentField, toExternalExpressionFlat(decls, cValue, inner, cond)));        
    }
    
    @Override
    protected void putDataToTupleImpl(GenerationContext block, Expr tuple, Expr field, 
                CValue value, Class<? extends Throwable>promoteExceptionsTo) {
        // Stores the non-flat external conversion, an ArrayList or null, through setList.
        block.add(tuple.call("setList", field, toExternalExpression(value, block, promoteExceptionsTo)));        
    }

    @Override
    public String getClassName(int i) {
        // Delegates to the element type for the same index.
        return elementCType.getClassName(i);
    }
  
    @Override
    public Type getExternalExpressionType() {
        return Type.forClass(List.class);
    }

    @Override
    public Expr hashExprImplFlat(IStmtContainer outerBlock, IStmtContainer block, CValue value, Expr /*BOOLEAN*/ parentNotNullExpr) {
        // Requires the ALLOW_REFACTORING code generation property; with assertions enabled, the
        // call fails without it.
        assert CompilerProperties.getInstance().CODEGEN.ALLOW_REFACTORING : outerBlock;
        
        // Polynomial hash: hash = hash*67 + elementHash, starting from 0. Elements with hashes 3
        // and 5 give 3*67+5 = 206, so element order changes the result.
        VarDecl hash = new VarDecl(int.class, null, CG.literal(0));
        block.add(hash);
        
        VarDecl lengthInElements = createLengthInElementsDecl(value, block);

        VarDecl elementIndex = new VarDecl(Type.INT);
        block.add(elementIndex);
        For elementLoop = createElementLoop(elementIndex, lengthInElements, block);
        CValue element = getElementValue(value, elementIndex);
        elementLoop.add(hash.assign(
                Op.ADD(
                    Op.MULTIPLY(hash, _ARBITRARY_SMALL_PRIME_NUMBER), 
                    element.hashExprFlat(elementLoop, elementLoop, parentNotNullExpr)
                )));
        
        return hash;
    }
    
    @Override
    protected Expr hashExprImpl(IStmtContainer block, CValue value) {
        // The same polynomial hash as the flat form, built with each element's non-flat hashExpr.
        VarDecl hash = new VarDecl(int.class, null, CG.literal(0));
        block.add(hash);

        VarDecl lengthInElements = createLengthInElementsDecl(value, block);

        VarDecl elementIndex = new VarDecl(Type.INT);
        block.add(elementIndex);
        For elementLoop = createElementLoop(elementIndex, lengthInElements, block);
        CValue element = getElementValue(value, elementIndex);
        elementLoop.add(hash.assign(
                Op.ADD(
                    Op.MULTIPLY(hash, _ARBITRARY_SMALL_PRIME_NUMBER), 
                    element.hashExpr(elementLoop)
                )));
        
        return hash;        
    }
    
    @Override
    public boolean isAddable() {
        return false;
    }

    @Override
    protected Expr nullExprImpl(CValue decl) {
        // With CType.NULL elements the value always reports null here, and getLength reports 0.
        if (elementCType.equals(CType.NULL)) {
            return CG.literal(true); // in this exotic case the only possible list value is the list of nulls
        } else {
            assert getClassCount() > 0;
            // A list is null exactly when its first component array is null; setNull nulls every
            // component together, so the other components agree.
            return decl.componentRef(0).isNull();
        }
    }

    @Override
    public void setNull(IStmtContainer block, CLValue value) {
        // Nulls every component array, keeping them consistent with the component-0 test in
        // nullExprImpl.
        for (int i = 0; i < getClassCount(); i++) {
            block.add(value.assign(i, CG.Null));
        }
    }

    @Override
    public void setNullWithoutInitializing(IStmtContainer block, CLValue value) {
        // Performs the same nulling as setNull, so both entry points leave every component null.
        setNull(block, value);
    }

    @Override
    protected Expr stringExprImpl(CValue value, GenerationContext genCtxt) {
        VarDecl stringBuilder = new VarDecl(StringBuilder.class, null, new New(StringBuilder.class));
        genCtxt.add(stringBuilder);
        If ifNull = new If().addTo(genCtxt);
        GenerationContext ifNullCtxt = genCtxt.push(ifNull.addCondition(nullExpr(value)));
        ifNullCtxt.add(stringBuilder.call("append", CG.literal("null")));
        
        // Everything after this line is generated in the else branch of the null check.
        genCtxt = genCtxt.push(ifNull.getElseBlock());
        
        genCtxt.add(stringBuilder.call("append", CG.literal('[')));
        VarDecl lengthInElements = createLengthInElementsDecl(value, genCtxt);
        VarDecl elementIndex = new VarDecl(Type.INT);
        genCtxt.add(elementIndex);
        For elementLoop = createElementLoop(elementIndex, lengthInElements, genCtxt);
        GenerationContext elementLoopCtxt = genCtxt.push(elementLoop);
        CValue element = getElementValue(value, elementIndex);
        
        // append the string rep of the element
        // append comma if not the first element
        If ifFirst = new If();
        ifFirst.addTo(elementLoop);
        Block isNotFirstBlock = ifFirst.addCondition(Op.NOT(Op.EQ_0(elementIndex)));
        isNotFirstBlock.add(stringBuilder.call("append", CG.literal(',')));
        elementLoop.add(new StaticMethodCall(TupleString.class, "appendField", stringBuilder, element.stringExpr(elementLoopCtxt), CG.literal(false)));
        // Added after the loop in the else context, so the closing bracket follows all elements.
        genCtxt.add(stringBuilder.call("append", CG.literal(']')));
        return stringBuilder.call("toString");
    }

    @Override
    public Expr toExternalExpression(CValue value, GenerationContext genCtxt, Class<? extends Throwable> promoteExceptionsTo, Class<?> targetType) {
        if (plainAndCompatibleArrays(targetType, this)) {
            return value.componentRef(0);
        }
        
        return doToExternalExpression(value, genCtxt, promoteExceptionsTo, targetType);
    }

    @Override
    public Expr toExternalExpressionFlat(StmtSequence decls, CValue value, GenerationContext outerBlock, Expr cond) {
        // The flat form passes no exception promotion and no element target class.
        return doToExternalExpressionFlat(decls, value, outerBlock, null, null, cond);        
    }

    private Expr doToExternalExpressionFlat(StmtSequence decls, CValue value, GenerationContext genCtxt, 
            Class<? extends Throwable> promoteExceptionsTo, Class<?> elementTargetType, Expr cond) {
        assert value.getType() == this;
        
        Type listType = Type.forClass(java.util.ArrayList.class);
        VarDecl list = listType.VarDecl(null);
        genCtxt.add(list);
        
        If ifNull = new If();
        genCtxt.add(ifNull);
        ifNull.addCondition(value.nullExpr()).add(list.assign(CG.Null));
        genCtxt = genCtxt.push(ifNull.getElseBlock());

        VarDecl lengthInElements = createLengthInElementsDecl(value, genCtxt);
        genCtxt.add(list.assign(new New(listType, lengthInElements)));
        
        VarDecl elementIndex = new VarDecl(Type.INT);
        genCtxt.add(elementIndex);
        For elementLoop = createElementLoop(elementIndex, lengthInElements, genCtxt);
        genCtxt = genCtxt.push(elementLoop);
        CValue element = getElementValue(value, elementIndex);
        If ifNullElement = new If();
        genCtxt.add(ifNullElement);
        ifNullElement.addCondition(element.nullExpr()).add(
                list.call("add", CG.Null));
        Expr ext = element.toExternalListElementFlat(decls, genCtxt.push(ifNullElement.getElseBlock()), promoteExceptionsTo, cond);
        
        ifNullElement.getElseBlock().add(list.call("add", ext));
        // The result is the ArrayList variable, which holds null for a null list.
        return list.ref();
    }

    @Override
    public Expr toExternalExpression(CValue value, GenerationContext genCtxt, 
                                     Class<? extends Throwable> promoteExceptionsTo, ParameterizedType targetType) {
        if (targetType.getRawType().getClass().isArray()) {
            assertTypes(value.getType(), targetType.getRawType().getClass());
            return value.componentRef(0);
        } 
        
        // Exactly one type argument is accepted. A parameterized argument is handled by recursing
        // into it, so List<List<Integer>> reaches Integer and uses it as the element target class.
        // A wildcard or type variable gives no element target, and any other argument is taken as
        // the element's target class.
        java.lang.reflect.Type[] params = targetType.getActualTypeArguments();
        if (params.length != 1) {
            throw new UnsupportedOperationException("Multi-parameter type is not supported yet");
        } else if (params[0] instanceof ParameterizedType) {
            return toExternalExpression(value, genCtxt, promoteExceptionsTo, (ParameterizedType) params[0]);
        } else if (params[0] instanceof WildcardType || params[0] instanceof TypeVariable) {
        	return doToExternalExpression(value, genCtxt, promoteExceptionsTo, null);
        } else {
            return doToExternalExpression(value, genCtxt, promoteExceptionsTo, (Class<?>) params[0]);
        }
    }
    
    /**
     * Throws AssertionError whenever areSameTypes rejects the pair, even with assertions disabled.
     */
    private void assertTypes(CType type, Class<?> targetClass) {
        assert type == this;
        if (!CListType.areSameTypes(type, targetClass)) {
            throw new AssertionError(type.toString() + " is not compatible with " + targetClass);
        }        
    }

    /**
     * Test if track type and given java types are targeting same element type.
     */
    public static boolean elementTypeOf(CType cType, java.lang.reflect.Type javaType) {
        return areSameTypes(cType, javaType, true, false);
    }
    
    /**
     * Test if track type and given java type are the same types.
     * Same types means:
     * - Same element types for external lists and multi-dimensional arrays
     */
    public static boolean areSameTypes(CType cType, java.lang.reflect.Type javaType) {
        return areSameTypes(cType, javaType, false, false);
    }
    
    /**
     * Structural match between a list type and a Java type. Generic arrays and array classes match
     * by their component, and parameterized List types by their type argument, where wildcards and
     * type variables always match. Object and any List class match a list type. A non-list type
     * matches only a Class equal to its external expression type, or that type's boxed form when
     * autoBoxing is on. Other combinations are logged and give false. With unwrapOne, the list
     * type itself rather than its element is compared with the Java component.
     */
    private static boolean areSameTypes(CType cType, java.lang.reflect.Type javaType, boolean unwrapOne, boolean autoBoxing) {
        if (cType.isList()) {
            if (javaType instanceof GenericArrayType) {
                return  CListType.areSameTypes(
                        /* handle case of comparison with element type of multi-dimensional array */
                        unwrapOne ? cType : ((CListType) cType).getElementType(), 
                        ((GenericArrayType) javaType).getGenericComponentType());
            } else if (javaType instanceof ParameterizedType) {
                ParameterizedType paramType = (ParameterizedType) javaType;
                java.lang.reflect.Type innerType;
                // The raw type must be a List class. autoBoxing is switched on only for this type
                // argument, so an element whose external type is int matches List<Integer>.
                return paramType.getRawType() instanceof Class<?> && 
                       List.class.isAssignableFrom((Class<?>) paramType.getRawType()) && /* support only 'Lists' (include List itself). */
                       ((innerType = paramType.getActualTypeArguments()[0]) instanceof WildcardType ||
                         innerType instanceof TypeVariable || /* cannot check tracks with free variables */
                         areSameTypes(
                             /* handle case of comparison with element type of multi-dimensional array */
                             unwrapOne ? cType : ((CListType) cType).getElementType(), innerType,
                             false, true));
            } else if (javaType instanceof Class<?>) {
                Class<?> clazz = (Class<?>) javaType;
                // Object matches any list type.
                if (Object.class.equals(javaType)) { /* protects in reverse case */
                    return true;
                } else if (clazz.isArray()) { 
                    return CListType.areSameTypes(
                            /* handle case of comparison with element type of multi-dimensional array */
                            unwrapOne ? cType : ((CListType) cType).getElementType(),  
                            clazz.getComponentType());
                } else if (List.class.isAssignableFrom(clazz)) {
                    return true;
                }
            }
        } else if (javaType instanceof Class<?>) {
            if (Object.class.equals(javaType)) { /* protects in reverse case */
                /**
                 * arguable case, since 
                 * Object javaObject = List.of .... /../
                 * test(cType, Object.class) -> returns true
                 * 
                 * ANOTHER arguable case:
                 * Object javaObject = (Object[]) null;
                 * test(cType, Object.class) -> returns true
                 */
                return true;
            } 
            // Non-list type against a class: the external expression type must equal the class, or
            // its boxed object type when autoBoxing is on.
            final Type javaCgType = Type.forClass((Class<?>) javaType);
            final Type cgType = cType.getExternalExpressionType(); 
            return cgType.equals(javaCgType) || 
                   (autoBoxing && cgType.isPrimitive() && cgType.getObjectType().equals(javaCgType)); 
        }
        Msg.debug("Unexpected arguments CTYPE: {0} vs Type: {1}", cType, javaType);
        return false;
    }
    
    @Override
    public Expr toExternalExpression(CValue value, GenerationContext genCtxt, Class<? extends Throwable> promoteExceptionsTo) {
        return doToExternalExpression(value, genCtxt, promoteExceptionsTo, null); 
    }

    private Expr doToExternalExpression(CValue value, GenerationContext genCtxt, 
            Class<? extends Throwable> promoteExceptionsTo, Class<?> elementTargetType) {
        assert value.getType() == this;
        
        Type listType = Type.forClass(java.util.ArrayList.class);
        VarDecl list = listType.VarDecl(null);
        genCtxt.add(list);
        
        If ifNull = new If();
        genCtxt.add(ifNull);
        ifNull.addCondition(value.nullExpr()).add(list.assign(CG.Null));
        genCtxt = genCtxt.push(ifNull.getElseBlock());

        VarDecl lengthInElements = createLengthInElementsDecl(value, genCtxt);
        genCtxt.add(list.assign(new New(listType, lengthInElements)));
        
        VarDecl elementIndex = new VarDecl(Type.INT);
        genCtxt.add(elementIndex);
        For elementLoop = createElementLoop(elementIndex, lengthInElements, genCtxt);
        genCtxt = genCtxt.push(elementLoop);
        CValue element = getElementValue(value, elementIndex);
        If ifNullElement = new If();
        genCtxt.add(ifNullElement);
        ifNullElement.addCondition(element.nullExpr()).add(
                list.call("add", CG.Null));
        Expr ext = 
            (elementTargetType == null) ? 
                    element.toExternalListElement(genCtxt.push(ifNullElement.getElseBlock()), promoteExceptionsTo) :
                    element.toExternalListElement(genCtxt.push(ifNullElement.getElseBlock()), promoteExceptionsTo, elementTargetType);
        
        ifNullElement.getElseBlock().add(list.call("add", ext));
        return list.ref();
    }

    @Override
    public boolean equals(Object other) {
        // Two list types are equal when their element types are equal, whatever the instance, so
        // instances created on different threads by forType compare equal.
        return (other instanceof CListType && ((CListType) other).getElementType().equals(getElementType()));
    }

    @Override
    public String toString() {
        return "list(" + elementCType + ")";
    }

    @Override
    public CValue zero() {
        // The zero value of a list is the null value.
        return CValue.NULL;
    }
    
    public void generateArrayCopy(IStmtContainer block, CValue src, Expr srcPos, CLValue dst, Expr dstPos, Expr length) {
        // Contiguous copy with a stride of 1.
        generateArrayCopy(block, src, srcPos, dst, dstPos, length, CG.literal(1));
    }

    /**
     * @param incr  how many elements to skip (like a stride) between copies.  Note there is no optimized case for >1.
     */
    public void generateArrayCopy(IStmtContainer block, CValue src, Expr srcPos, CLValue dst, Expr dstPos, Expr length, Expr incr) {
        assert dst.getType().equals(this);
        assert src.getType().equals(this);
        
        CListType srcType = (CListType) src.getType();
        // Fast path: with a literal stride of 1 and no element normalization, one ArrayCopy per
        // component array moves the whole range. Otherwise an explicit loop assigns each element
        // through its l-value.
        if (incr instanceof Literal && ((Literal) incr).intValue() == 1
            && !srcType.needsNormalization()
           ) 
        {
            for (int i = 0; i < elementCType.getClassCount(); i++) {
                block.add(new ArrayCopy(src.componentRef(i), srcPos, dst.componentRef(i), dstPos, length));
            }
        } else {
            VarDecl srcOffset = new VarDecl(Type.INT, null, srcPos);
            block.add(srcOffset);
            VarDecl dstOffset = new VarDecl(Type.INT, null, dstPos);
            block.add(dstOffset);
            
            VarDecl i = new VarDecl(Type.INT, null, CG.literal(0));
            // i counts source positions in steps of incr up to length, while the destination
            // advances by one. With srcPos 0, length 6 and incr 2, source 0, 2 and 4 go to dstPos,
            // dstPos+1 and dstPos+2.
            For loop = new For(i, Op.LT(i, length), new Op.PlusAssign(i, incr));
            block.add(loop);
            {
                getElementLValue(dst, dstOffset).assignFrom(loop, srcType.getElementValue(src, srcOffset));
                loop.add(Op.PREINCR(dstOffset));
                loop.add(new Op.PlusAssign(srcOffset, incr));
            }
        }
    }

    public Expr normalizeIndex(CValue list, Expr index) {
        assert list.getType().equals(this);
        // Negative indexes count from the end: -1 on a list of length 5 gives 4, while 3 stays 3.
        // An index still outside the list after this is left to checkBounds.
        return Op.TERNARY(Op.LT_0(index), Op.ADD(getLength(list), index), index);
    }

    public void checkBounds(If ifStmt, CValue list, Expr normalizedIndex, Expr actualIndex, boolean allowLength) {
        // An index is out of bounds below 0 or at or above the length; with allowLength the length
        // itself is accepted, so on a list of length 5 index 5 passes only then. The message shows
        // actualIndex, the index as given before normalization, together with the length.
        Block outOfBounds = ifStmt.addCondition(
                Op.OR(
                    Op.LT_0(normalizedIndex),
                    allowLength ?
                        Op.GT(normalizedIndex, getLength(list)) :
                        Op.GTE(normalizedIndex, getLength(list))));
        outOfBounds.add(
                new Throw(EvalException.class, 
                        new MsgCall.MsgFormat(
                              "Index out of bounds: given index \"{0}\" for a list of length \"{1}\"", 
                               actualIndex, 
                               getLength(list))));
    }

    /**
     * Same check as checkBounds, but it opens its own if in the generation context instead of
     * adding a branch to an existing If.
     */
    public void doCheckBoundsExpr(GenerationContext genCtxt, CValue list, Expr normalizedIndex, 
                                  Expr actualIndex, boolean allowLength) {
        GenerationContext ctx = genCtxt.startIf(
                Op.OR(
                    Op.LT_0(normalizedIndex),
                    allowLength ?
                        Op.GT(normalizedIndex, getLength(list)) :
                        Op.GTE(normalizedIndex, getLength(list))));
        ctx.add(
                new Throw(EvalException.class, 
                        new MsgCall.MsgFormat(
                              "Index out of bounds: given index \"{0}\" for a list of length \"{1}\"", 
                               actualIndex, 
                               getLength(list))));
        ctx = ctx.endIf();
    }
    
    
    /**
     * Creates one new array per element component, each with lengthInElements entries, replacing
     * whatever decl held before.
     */
    public void generateNewArrays(CLValue decl, Expr lengthInElements, IStmtContainer block) {
        for (int i = 0; i < elementCType.getClassCount(); i++) {
            Type et = Type.forClass(elementCType.getClass(i));
            block.add(decl.assign(i, new NewArray(et, lengthInElements)));
        }
    }

    
    public CType getElementType() {
        return elementCType;
    }

    public Expr getLength(CValue list) {
        // Lists of CType.NULL elements report length 0 without touching any component. Otherwise
        // the length is that of component 0, since generateNewArrays gives every component the
        // same length.
        if (elementCType.equals(CType.NULL)) {
            return CG.literal(0); // in this exotic case the only possible list value is the list of nulls 
        } else {
            return new Length(list.componentRef(0));
        }
    }
    
    /**
     * Each call creates a new reference object, which by exprEquals is unequal to every other
     * reference.
     */
    public CLValue getElementLValue(CValue value, Expr elementIndex) {
        return new CBasicArrayRef(value.getLocation(), value, elementIndex);
    }

    public CValue getElementValue(CValue value, Expr elementIndex) {
        // The element value is the same reference object that serves as the l-value.
        return getElementLValue(value, elementIndex);
    }

    @Override
    public CompleteDataType createCompleteDataType() {
        return CompleteDataType.forList(elementType);
    }

    public static For createElementLoop(VarDecl elementIndex, Expr lengthInElements, IStmtContainer block) {
        // Builds the loop with no extra condition.
        return createElementLoop(elementIndex, lengthInElements,block, null);
    }
    
    public static For createElementLoop(VarDecl elementIndex, Expr lengthInElements, IStmtContainer block, Expr additionalCond) {
        // Generates for (i = 0; [extra &&] i < length; ++i) and adds it to block; the caller fills
        // the body through the returned For. The extra condition is tested before every iteration,
        // including the first.
        For elementLoop = new For(elementIndex.assign(CG.literal(0)), 
                additionalCond == null ? Op.LT(elementIndex, lengthInElements) : Op.AND(additionalCond, Op.LT(elementIndex, lengthInElements)),
                new Op.PreIncr(elementIndex));
        block.add(elementLoop);
        return elementLoop;
    }

    public VarDecl createLengthInElementsDecl(CValue list, IStmtContainer block) {
        // A final int initialized with the list length and declared in place.
        final VarDecl lengthInElements = new VarDecl(Type.INT, null, getLength(list));
        lengthInElements.setFinal();
        block.add(lengthInElements);
        return lengthInElements;
    }

    public VarDecl createLengthInElementsDecl(StmtSequence decls, CValue list, IStmtContainer block) {
        // Declared in decls with 0 and assigned in block, so the variable is visible outside a
        // conditional block, while the length is read only when block runs.
        final VarDecl lengthInElements = new VarDecl(Type.INT, null, CG.literal(0));
        decls.add(lengthInElements);
        block.add(lengthInElements.assign(getLength(list)));
        return lengthInElements;
    }

    @Override
    public CValue coerceFrom(CValue value) {
        if (value.getType().equals(this)) {
            return value;
        } else if (value.getType() instanceof CNullType) {
            return createNullValue();
        } else {
            return new CValue(value.getLocation(), new CCoercedListType((CListType) value.getType(), getElementType())) {
                @Override
                public Expr componentRef(int i) {
                    return value.componentRef(i);
                }
    
                @Override
                protected String getStringRepImpl() {
                    return value.getStringRep();
                }                        
            };
        }
    }

    /** A list value of valueType as a list of this type, element by element. */
    @Override
    public Object coerceDynamically(Object value, CType valueType, Location loc) throws com.melnodor.sb.expr.ExprException, EvalException {
        // Runtime coercion: a value that is not a List, or whose type is not a list type, passes
        // through unchanged. Otherwise a new ArrayList is built with each non-null element coerced
        // from the source element type and each null kept as null, so [1, null] still has two
        // entries.
        if (!(value instanceof List) || !valueType.isList())
            return value;
        CType from = ((CListType) valueType).getElementType();
        List<Object> ret = new java.util.ArrayList<Object>();
        for (Object o : (List<?>) value)
            ret.add(o == null ? null : getElementType().coerceDynamically(o, from, loc));
        return ret;
    }

    @Override
    public CValue fieldMap(CValue value, Set<SchemaUtil.CoercionOptions> options, CapturedSchemas schemaMap, GenerationContext genCtxt) {
        // Non-list sources fall back to plain coercion.
        if (!value.getType().isList()) {
            return coerceFrom(value);
        }

        CListType destType = this;
        CListType srcType = (CListType) value.getType();
        SchemaUtil.CoercionOptions captureOpt = SchemaUtil.CoercionOptions.findCaptureOption(options);

        // Element-wise mapping is needed only when a capture option other than NOTHING is
        // requested and either list's complete data type contains a capture; otherwise the whole
        // list is coerced at once.
        boolean hasCapture =
            SchemaUtil.hasCapture(destType.createCompleteDataType()) ||
            SchemaUtil.hasCapture(value.getType().createCompleteDataType());
        if (captureOpt != SchemaUtil.CoercionOptions.NOTHING && hasCapture) {

            VarDecl elementIndex = new VarDecl(int.class);
            genCtxt.add(elementIndex);

            CVarDecl result = new CVarDecl(value.getLocation(), destType, genCtxt);
            // The result arrays take the source length, and each mapped element is stored at the
            // same index.
            generateNewArrays(result, srcType.getLength(value), genCtxt);
            GenerationContext loop = genCtxt.push(
                    createElementLoop(elementIndex, srcType.getLength(value), genCtxt));
            CValue elementValue = srcType.getElementValue(value, elementIndex);

            CValue resValue;
            switch (captureOpt) {
                // For flat and raw capture options, each element is mapped with the element type's
                // own fieldMap.
                case CAPTURE_FLAT_TO_RAW :
                case CAPTURE_RAW_TO_FLAT :
                    resValue = getElementType().fieldMap(elementValue, options, schemaMap, loop);
                    break;

                case CAPTURE_NEST_TO_RAW :
                    // A capture element in the destination is built from the source element by
                    // NestToRawMappingExpr, using the captured schema for that name. Otherwise the
                    // destination element must be a tuple, which is mapped recursively.
                    if (destType.getElementType() instanceof CCaptureType) {
                        String captureName = ((CCaptureType) destType.getElementType()).getName();
                        NestToRawMappingExpr n2r = new NestToRawMappingExpr(captureName, 
                                schemaMap.get(captureName), elementValue);
                        resValue = n2r.calculate(loop);
                    } else {
                        assert destType.getElementType() instanceof CTupleType : destType.getElementType();

                        resValue = getElementType().fieldMap(elementValue, options, schemaMap, loop);
                    }
                    break;

                case CAPTURE_RAW_TO_NEST :
                    // Mirror of the previous case, chosen by whether the source element is a
                    // capture; RawToNestMappingExpr is given the captured schema and the element.
                    if (srcType.getElementType() instanceof CCaptureType) {
                        String captureName = ((CCaptureType) srcType.getElementType()).getName();
                        RawToNestMappingExpr r2n = new RawToNestMappingExpr(
                                schemaMap.get(captureName), elementValue);
                        resValue = r2n.calculate(loop);
                    } else {
                        assert srcType.getElementType() instanceof CTupleType : srcType.getElementType();

                        resValue = getElementType().fieldMap(elementValue, options, schemaMap, loop);
                    }
                    break;
                default : throw new RuntimeException("Unhandled capture type: " + captureOpt);

            }

            // Stored inside the loop context, after the switch has emitted the mapping code there.
            getElementLValue(result, elementIndex).assignFrom(loop, resValue);
            return result;
        } else {
            return coerceFrom(value);
        }
    }

    /**
     * Multiplier used at each step of the list hash in hashExprImpl and hashExprImplFlat.
     */
    private static final Expr _ARBITRARY_SMALL_PRIME_NUMBER = CG.literal(67);

    @Override
    protected void assignImpl(IStmtContainer block, CLValue dest, CValue src) {        
        // Types without normalization are assigned by the superclass. Otherwise a null source
        // nulls dest, and a non-null source gets new arrays of its length, filled by
        // generateArrayCopy. generateArrayCopy takes its element-by-element path because the
        // source type needs normalization.
        if (!src.getType().needsNormalization()) { 
            super.assignImpl(block, dest, src);
            return; 
        }
        
        /* code generated is something like:
         * if (src == null) {
         *    null -> dest
         * } else {
         *    newarray -> dest
         *    for (i = 0; i < src.length; i++) {
         *        normalize(src[i]) -> dest[i]
         *    }
         * }
         */
            
        If cond = new If();
        block.add(cond);
            
        block = cond.addCondition(src.nullExpr());
        setNull(block, dest);
            
        block = cond.getElseBlock();
        Expr len = getLength(src);
        generateNewArrays(dest, len, block);
        
        generateArrayCopy(block, src, CG.literal(0), dest, CG.literal(0), len);
    }

}
