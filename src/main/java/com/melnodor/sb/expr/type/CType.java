/*
 * Defines the abstract base for the expression compiler's value types. It holds shared singleton
 * type instances and a lookup from Java classes to types. It also holds final template methods
 * that generate code moving values between serialized byte buffers, tuples, Java objects and
 * lists. Each template wraps a subclass hook (the abstract or overridable ...Impl methods) in
 * generated null checks, and reading and writing agree on the null-mask convention: a set bit
 * means the field is present. Coercion goes through promoteTo, which wraps an expression in
 * PromotedExpr, or through coerceFrom and coerceDynamically. "Flat" variants take extra
 * declaration containers or guard conditions; many base versions ignore these and fall back to the
 * nested form.
 */
package com.melnodor.sb.expr.type;

import com.melnodor.sb.ApplicationValidationException;
import com.melnodor.sb.ByteArrayView;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.SchemaUtil;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.codegen.SkipForCodeGenComments;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.IStmtContainer;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.control.If;
import com.melnodor.sb.codegen.cg.control.Throw;
import com.melnodor.sb.codegen.cg.expr.Cast;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.Op;
import com.melnodor.sb.codegen.cg.expr.StaticMethodCall;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.codegen.cg.stmt.Block;
import com.melnodor.sb.codegen.cg.stmt.StmtSequence;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CLValue;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.CVarDecl;
import com.melnodor.sb.expr.Coercer;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.ExprUtil;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.op.CCoercedExpr;
import com.melnodor.sb.expr.util.DataOutputGen;
import com.melnodor.sb.expr.util.StrGen;
import com.melnodor.sb.functions.ThrowFunc;
import com.melnodor.sb.internal.CapturedSchemas;
import com.melnodor.sb.runtime.CompilerProperties;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.BitOps;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Util;

import java.lang.reflect.ParameterizedType;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Each type instance records the Java class of its values, its DataType, and the array of
 * component classes that make up its generated representation.
 */
@SkipForCodeGenComments
public abstract class CType {
   /**
    * Shared canonical instances; comparisons against them go through each subclass's equals, which
    * is abstract here.
    */
   public static final CBoolType BOOL = new CBoolType();
   public static final CDoubleType DOUBLE = new CDoubleType();
   public static final CIntType INT = new CIntType();
   public static final CLongType LONG = new CLongType();
   public static final CNullType NULL = new CNullType();
   public static final CStringType STRING = new CStringType();
   public static final CTimestampType TIMESTAMP = new CTimestampType();
   public static final CBlobType BLOB = new CBlobType();
   /**
    * The representative tuple type is built over a schema with a null name and no fields.
    */
   public static final CTupleType TUPLE = CTupleType.forSchema(new Schema(null, new Schema.Field[0]));
   public static final CCaptureType CAPTURE = new CCaptureType("");
   /**
    * Placeholder function type taking the empty schema and returning INT.
    */
   public static final CFunctionType FUNCTION = new CFunctionType(SchemaUtil.EMPTY_SCHEMA, CType.INT);
   /**
    * The representative LIST is a list of INT; DOUBLE_LIST and LONG_LIST are the matching list
    * types for those element types.
    */
   public static final CListType LIST = CListType.forType(CType.INT);
   public static final CListType DOUBLE_LIST = CListType.forType(CType.DOUBLE);
   public static final CListType LONG_LIST = CListType.forType(CType.LONG);
   /**
    * Holds nine types, filled in the static block; NULL, CAPTURE, FUNCTION, DOUBLE_LIST and
    * LONG_LIST are not members.
    */
   public static final Set<CType> ALL_TYPES;
   /**
    * Written only in the static block and afterwards only read by forClass.
    */
   private static final Map<Class<?>, CType> CTYPES_BY_CLASS;
   public static final int NULL_HASH_VALUE = -559038737;
   /**
    * Locates null-mask bits: field index / 8 picks the mask byte and index % 8 picks the bit
    * within it.
    */
   public static final int BITS_PER_BYTE = 8;
   /**
    * Returned directly by getClasses and indexed by getClass(int), so its length is the component
    * count.
    */
   private final Class<?>[] classes;
   private final DataType dataType;
   private final Class<?> valueClass;

   static {
      // Static initializers run in textual order, so the constants above already exist here;
      // moving this block above them would insert nulls.
      Set<CType> temp = new HashSet<CType>();
      temp.add(BOOL);
      temp.add(DOUBLE);
      temp.add(INT);
      temp.add(LONG);
      temp.add(STRING);
      temp.add(TIMESTAMP);
      temp.add(BLOB);
      temp.add(TUPLE);
      temp.add(LIST);
      // Wrapped so callers cannot add or remove types.
      ALL_TYPES = Collections.unmodifiableSet(temp);
      CTYPES_BY_CLASS = new HashMap<Class<?>, CType>();
      // Primitives are keyed by their TYPE class, so a lookup with Boolean.class or Integer.class
      // finds nothing.
      CTYPES_BY_CLASS.put(Boolean.TYPE, BOOL);
      CTYPES_BY_CLASS.put(Double.TYPE, DOUBLE);
      CTYPES_BY_CLASS.put(Integer.TYPE, INT);
      CTYPES_BY_CLASS.put(Long.TYPE, LONG);
      CTYPES_BY_CLASS.put(String.class, STRING);
      CTYPES_BY_CLASS.put(Timestamp.class, TIMESTAMP);
      CTYPES_BY_CLASS.put(ByteArrayView.class, BLOB);
      CTYPES_BY_CLASS.put(Tuple.class, TUPLE);
      // Lookup is by exact class, so List.class maps to the INT list while ArrayList.class or any
      // other implementation returns null.
      CTYPES_BY_CLASS.put(List.class, LIST);
   }

   /**
    * Keys factories by the type's DataType, so two CType instances that share a DataType share one
    * registry entry.
    */
   public static class Registry<T extends DataType.Registry.Functor> extends DataType.Registry<T> {
      public Registry(String name) {
         super();
      }

      public void register(CType type, T factory) {
         this.register(type.getDataType(), factory);
      }

      public T get(CType t) {
         return this.get(t.getDataType());
      }
   }

   /**
    * Returns null for any class not put in the map above, including boxed types and subclasses.
    */
   public static CType forClass(Class<?> clazz) {
      return CTYPES_BY_CLASS.get(clazz);
   }

   protected CType(Class<?> valueClass, DataType dataType, Class<?>[] classes) {
      this.valueClass = valueClass;
      this.dataType = dataType;
      this.classes = classes;
   }

   public Class<?> getValueClass() {
      return this.valueClass;
   }

   /**
    * The null type is assignable to every type. Otherwise the decision is delegated to the
    * complete data types. A type whose createCompleteDataType returns null accepts only the null
    * type.
    */
   public final boolean canAssignFrom(CType other) {
      if (other instanceof CNullType) {
         return true;
      } else {
         CompleteDataType completeDataType = this.createCompleteDataType();
         return completeDataType == null ? false : completeDataType.canAssignFrom(other.createCompleteDataType());
      }
   }

   /**
    * Delegates to the complete data types, so it needs both types to produce a non-null complete
    * data type.
    */
   public long rateCoercion(CType type) {
      return this.createCompleteDataType().rateCoercion(type.createCompleteDataType());
   }

   public boolean isList() {
      return false;
   }

   /**
    * Ratings up to and including 4294967296 (2^32) count as promotable; promoteTo rejects anything
    * rated higher.
    */
   protected boolean isPromotable(CType fromType, CType toType) {
      return Coercer.rateCoercion(fromType, toType) <= 4294967296L;
   }

   /**
    * Overridable hook, so a subclass can supply its own promoted-expression node while promoteTo
    * keeps the checks.
    */
   protected PromotedExpr getPromotedExpr(Location location, CType toType, AggregateExpr fromExpr) {
      return this.new PromotedExpr(location, toType, fromExpr);
   }

   /**
    * The cases are checked in order. An expression already of the target type is returned
    * unchanged. The NULL literal becomes a typed null, and a ThrowFunc is retyped. A promotable
    * expression is wrapped in a PromotedExpr. Anything else throws, prefixing the expression's
    * name when it has one, e.g. "x: cannot coerce A to B". The assert (active only with -ea)
    * requires this type to be the expression's own type.
    */
   public final AggregateExpr promoteTo(AggregateExpr fromExpr, CType toType) {
      assert fromExpr.getType().equals(this) : "Unexpected type of argument expression: " + fromExpr.getType();

      if (fromExpr.getType().equals(toType)) {
         return fromExpr;
      } else if (CValue.NULL.equals(fromExpr)) {
         return CValue.nullValue(toType);
      } else if (fromExpr instanceof ThrowFunc) {
         return ((ThrowFunc)fromExpr).promoteType(fromExpr.getLocation(), toType, fromExpr.getOnlyChild());
      } else if (this.isPromotable(fromExpr.getType(), toType)) {
         return this.getPromotedExpr(fromExpr.getLocation(), toType, fromExpr);
      } else {
         throw new IllegalArgumentException(MessageFormat.format("{0}cannot coerce {1} to {2}", Util.isEmpty(fromExpr.getName()) ? "" : fromExpr.getName() + ": ", fromExpr.getType(), toType));
      }
   }

   protected abstract boolean supportZeroCopy();

   /**
    * The base version accepts only a value of exactly this type, returned as is, or the NULL
    * value, turned into a null of this type; any other value throws IllegalArgumentException.
    */
   public CValue coerceFrom(CValue value) {
      if (value.getType().equals(this)) {
         return value;
      } else if (CValue.NULL.equals(value)) {
         return CValue.nullValue(this);
      } else {
         throw new IllegalArgumentException(MessageFormat.format("cannot coerce {0} to {1}", value.getType(), this));
      }
   }

   /**
    * The base version ignores the options, schema map and context and simply coerces.
    */
   public CValue fieldMap(CValue value, Set<SchemaUtil.CoercionOptions> options, CapturedSchemas schemaMap, GenerationContext genCtxt) {
      return this.coerceFrom(value);
   }

   /**
    * For a value whose type is a supported literal type, it builds a literal and returns the
    * static value of coerceFrom's result. Values of any other type are returned unchanged and
    * uncoerced.
    */
   public Object coerceDynamically(Object value, CType valueType, Location loc) throws ExprException, EvalException {
      return CValue.SUPPORTED_LITERALS.contains(valueType.getDataType()) ? this.coerceFrom(CValue.literal(loc, value, valueType)).getStaticValue() : value;
   }

   /**
    * The generated code declares a STRING result variable, handles the null case first, and
    * converts the non-null value with String.valueOf on its external form.
    */
   public AggregateExpr coerceToString(AggregateExpr from) {
      return new CCoercedExpr(from.getLocation(), CType.STRING, from) {
         protected CValue calculateImpl(GenerationContext context) {
            CValue fromExpr = this.getOnlyChild().calculate(context);
            CVarDecl ret = new CVarDecl(this.getLocation(), this.getType());
            ret.add(context);
            // The returned context is where the non-null conversion is emitted; the assignment
            // below goes there, not into context.
            GenerationContext nonNullCtxt = ExprUtil.genHandleNullCase(context, fromExpr.nullExpr(), ret);
            Expr externalExpr = fromExpr.toExternalExpression(nonNullCtxt);
            StaticMethodCall stringExpr = CG.staticCall(String.class, "valueOf", new Expr[]{externalExpr});
            ret.assignFrom(nonNullCtxt, StrGen.toCV(stringExpr));
            return ret;
         }

         public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
            // Rebuilding through coerceToString keeps copies wrapped in the same coercion.
            return CType.this.coerceToString(children.get(0));
         }
      };
   }

   public abstract Expr compareToExpr(CValue lft, CValue rgt, GenerationContext genCtxt);

   /**
    * Defaults to the plain comparison; subclasses may override when the comparison needs a
    * returned value.
    */
   public Expr compareToExprWithReturn(CValue lft, CValue rgt, GenerationContext genCtxt) {
      return this.compareToExpr(lft, rgt, genCtxt);
   }

   public Object fromMethodCallObject(Object value) {
      return value;
   }

   public Object toMethodCallObject(Object value) {
      return value;
   }

   public abstract CValue createNullValue();

   public abstract boolean equals(Object other);

   /**
    * Equal only for the exact same runtime class, so two instances of one subclass compare equal
    * whatever their parameters.
    */
   protected boolean defaultEquals(Object other) {
      return other != null && other.getClass() == this.getClass();
   }

   /**
    * Equality is derived from ordering: the comparison result is tested against zero.
    */
   public Expr equalsExpr(CValue lft, CValue rgt, GenerationContext genCtxt) {
      Expr cmpRes = this.compareToExpr(lft, rgt, genCtxt);
      return Op.EQ_0(cmpRes);
   }

   /**
    * The presence bit sits at index + headerSize * 8 from offset. For example, a header size of 2
    * and field index 3 test bit 19. Only when that bit is set is the value read and foffset
    * advanced by the returned length. When it is unset, nothing is read, foffset is unchanged and
    * value is left untouched.
    */
   public final void getDataFromBuffer(GenerationContext block, Schema schema, Schema.Field field, ByteOpGenerator bog, Expr offset, VarDecl foffset, CLValue value) {
      assert foffset != null;

      Expr isNull = CG.staticCall(BitOps.class, "testBit", bog.getArray(), offset, CG.literal(field.getIndex() + schema.getHeaderSize() * BITS_PER_BYTE));
      block = block.startIf(isNull);
      Expr length = this.getDataFromBufferImpl(block, bog, foffset, value);
      block.add(new Op.PlusAssign(foffset, length));
      block = block.endIf();
   }

   /**
    * The combined condition (outer condition and presence bit) is stored in a boolean declared in
    * outerBlock. The flat hook can then reuse it, and hoist declarations into decls, outside the
    * if.
    */
   public final void getDataFromBufferFlat(StmtSequence decls, GenerationContext outerBlock, Schema schema, Schema.Field field, ByteOpGenerator bog, Expr offset, VarDecl foffset, CLValue value, Expr outerCondition) {
      assert foffset != null;

      VarDecl condition = new VarDecl(Type.BOOLEAN, null, Op.AND(outerCondition, CG.staticCall(BitOps.class, "testBit", bog.getArray(), offset, CG.literal(field.getIndex() + schema.getHeaderSize() * BITS_PER_BYTE))));
      outerBlock.add(condition);
      GenerationContext block = outerBlock.startIf(condition);
      Expr length = this.getDataFromBufferFlatImpl(decls, outerBlock, block, bog, foffset, value, condition);
      block.add(new Op.PlusAssign(foffset, length));
      block = block.endIf();
   }

   protected abstract Expr getDataFromBufferImpl(GenerationContext block, ByteOpGenerator bog, VarDecl foffset, CLValue value);

   /**
    * The base version ignores the flat extras and reads inside the if block.
    */
   protected Expr getDataFromBufferFlatImpl(StmtSequence decls, GenerationContext outerBlock, GenerationContext block, ByteOpGenerator bog, VarDecl foffset, CLValue value, Expr condition) {
      return this.getDataFromBufferImpl(block, bog, foffset, value);
   }

   /**
    * With a parent condition, the one-element array lets setNullBit replace that condition with
    * one that also requires this value to be non-null. The implementation then receives the
    * updated notNull[0]. Without a parent condition, only a plain non-null if is emitted.
    */
   public final void putDataToBuffer(IStmtContainer block, StmtSequence varDecls, Schema schema, Schema.Field field, DataOutputGen dataGen, CValue value, VarDecl[] nullMasks, Expr parentIsNotNull) {
      if (parentIsNotNull != null) {
         Expr[] notNull = new Expr[]{parentIsNotNull};
         Block notNullBlock = this.setNullBit(block, notNull, field, value, nullMasks);
         this.putDataToBufferImpl(block, varDecls, dataGen, value, notNullBlock, notNull[0]);
      } else {
         IStmtContainer notNullBlock = this.setNullBit(block, field, value, nullMasks);
         this.putDataToBufferImpl(notNullBlock, dataGen, value);
      }

   }

   /**
    * For a field without a nested schema, the combined condition is inlined. For a field that has
    * one, the condition is stored in a final uniquely named boolean, so nested fields refer to the
    * variable instead of repeating the expression. Either way, the caller's array receives the new
    * condition.
    */
   private Block setNullBit(IStmtContainer block, Expr[] parentIsNotNull, Schema.Field field, CValue value, VarDecl[] nullMasks) {
      Expr isNotNull;
      if (field.getSchema() == null) {
         isNotNull = parentIsNotNull[0] = Op.AND(parentIsNotNull[0], Op.NOT(this.nullExpr(value)));
      } else {
         VarDecl notNull = new VarDecl(Type.BOOLEAN, CG.unique("_isParentNotNull_"), Op.AND(parentIsNotNull[0], Op.NOT(this.nullExpr(value))));
         notNull.setFinal();
         block.add(notNull);
         isNotNull = notNull;
         parentIsNotNull[0] = notNull.ref();
      }

      If ifstmt = new If();
      block.add(ifstmt);
      Block notNullBlock = ifstmt.addCondition(isNotNull);
      // mark the field as present in its byte of the null mask
      int index = field.getIndex();
      // E.g. field index 10 selects nullMasks[1] and the bit 1 << 2 = 4.
      VarDecl nullMask = nullMasks[index / BITS_PER_BYTE];
      int nullMaskBit = 1 << index % BITS_PER_BYTE;
      notNullBlock.add(new Op.BitOrAssign(nullMask, CG.literal(nullMaskBit)));
      return notNullBlock;
   }

   /**
    * Simple form: sets the presence bit inside if (value not null) and returns that block for the
    * value write.
    */
   private IStmtContainer setNullBit(IStmtContainer block, Schema.Field field, CValue value, VarDecl[] nullMasks) {
      If ifstmt = new If();
      block.add(ifstmt);
      IStmtContainer notNullBlock = ifstmt.addCondition(Op.NOT(this.nullExpr(value)));
      int index = field.getIndex();
      VarDecl nullMask = nullMasks[index / BITS_PER_BYTE];
      int nullMaskBit = 1 << index % BITS_PER_BYTE;
      notNullBlock.add(new Op.BitOrAssign(nullMask, CG.literal(nullMaskBit)));
      return notNullBlock;
   }

   /**
    * The base version ignores varDecls and the parent condition, writing into the non-null block
    * when one was created.
    */
   protected void putDataToBufferImpl(IStmtContainer block, StmtSequence varDecls, DataOutputGen dataGen, CValue value, Block notNullBlock, Expr parentIsNotNull) {
      if (notNullBlock != null) {
         this.putDataToBufferImpl(notNullBlock, dataGen, value);
      } else {
         this.putDataToBufferImpl(block, dataGen, value);
      }

   }

   protected abstract void putDataToBufferImpl(IStmtContainer block, DataOutputGen dataGen, CValue value);

   /**
    * Index must be below getClassCount, otherwise the array access throws
    * ArrayIndexOutOfBoundsException.
    */
   public final Class getClass(int i) {
      return this.classes[i];
   }

   public final Type getComponentType(int i) {
      return Type.forClass(this.getClass(i));
   }

   public int getClassCount() {
      return this.classes.length;
   }

   /**
    * Returns the internal array itself, so changes made by a caller alter this type.
    */
   public Class<?>[] getClasses() {
      return this.classes;
   }

   public abstract String getClassName(int index);

   public DataType getDataType() {
      return this.dataType;
   }

   /**
    * Depends only on the runtime class, matching defaultEquals; every instance of one subclass
    * gets the same hash.
    */
   public int hashCode() {
      return this.getClass().hashCode() * 37;
   }

   public abstract Expr hashExpr(IStmtContainer block, CValue value);

   /**
    * The base version ignores the inner block and parent condition and emits the hash into
    * outerBlock; with assertions on, it requires the refactoring property.
    */
   public Expr hashExprFlat(IStmtContainer outerBlock, IStmtContainer block, CValue value, Expr parentNotNullExpr) {
      assert CompilerProperties.getInstance().CODEGEN.ALLOW_REFACTORING : outerBlock;

      return this.hashExpr(outerBlock, value);
   }

   public final Expr nullExpr(CValue decl) {
      return this.nullExprImpl(decl);
   }

   protected abstract Expr nullExprImpl(CValue value);

   public abstract void setNull(IStmtContainer block, CLValue value);

   public abstract void setNullWithoutInitializing(IStmtContainer block, CLValue value);

   /**
    * The base version throws; only types that override it support marking a value non-null.
    */
   public void setNotNull(IStmtContainer block, CLValue value) {
      throw new UnsupportedOperationException("setNotNull is not supported for type " + this.toString());
   }

   /**
    * The generated ternary yields the literal "null" for a null value. The implementation's
    * expression is built regardless, but at run time it is evaluated only on the non-null branch.
    */
   public final Expr stringExpr(CValue value, GenerationContext genCtxt) {
      Expr ret = this.stringExprImpl(value, genCtxt);
      return new Op.Ternary(value.nullExpr(), CG.literal("null"), ret);
   }

   protected abstract Expr stringExprImpl(CValue value, GenerationContext genCtxt);

   /**
    * The base version has no common supertype for different types: it returns this only for equal
    * types and throws otherwise.
    */
   public CType superset(CType other) {
      if (this.equals(other)) {
         return this;
      } else {
         throw new IllegalArgumentException(MessageFormat.format("unequal types provided to superset: {0} and {1}", this, other));
      }
   }

   public abstract CValue zero();

   public final Schema.Field toField(String name) throws ApplicationValidationException {
      return this.toField(LocatedString.wrap(name));
   }

   /**
    * Fails with an ApplicationValidationException at the name's location when the name is not a
    * valid identifier, or when this type cannot form a complete data type and so needs a cast
    * first.
    */
   public final Schema.Field toField(LocatedString name) throws ApplicationValidationException {
      if (!Util.isValidIdentifier(name)) {
         throw new ApplicationValidationException(name.getLocation(), MessageFormat.format("Invalid field name {0}", new Object[]{name}));
      } else {
         Schema.Field field = this.createField(name.getString());
         if (field == null) {
            throw new ApplicationValidationException(name.getLocation(), MessageFormat.format("Expression is of type \"{0}\" and must be cast to be used as a field", new Object[]{this}));
         } else {
            return field;
         }
      }
   }

   /**
    * Returns null instead of throwing when there is no complete data type; toField turns that into
    * an error.
    */
   public final Schema.Field createField(CharSequence name) {
      CompleteDataType type = this.createCompleteDataType();
      return type == null ? null : new Schema.Field(name.toString(), type);
   }

   public abstract CompleteDataType createCompleteDataType();

   public abstract String toString();

   public String toStringExternal() {
      return this.toString();
   }

   /**
    * Passes null, meaning no exception promotion; the targetType overloads below drop the target
    * type in the base version.
    */
   public Expr toExternalExpression(CValue value, GenerationContext genCtxt) {
      return this.toExternalExpression(value, genCtxt, null);
   }

   public abstract Expr toExternalExpression(CValue value, GenerationContext genCtxt, Class<? extends Throwable> promoteExceptionsTo);

   public Expr toExternalExpressionFlat(StmtSequence decls, CValue value, GenerationContext genCtxt, Expr cond) {
      return this.toExternalExpression(value, genCtxt);
   }

   public Expr toExternalExpression(CValue value, GenerationContext genCtxt, Class<? extends Throwable> promoteExceptionsTo, Class<?> targetType) {
      return this.toExternalExpression(value, genCtxt, promoteExceptionsTo);
   }

   public Expr toExternalExpression(CValue value, GenerationContext genCtxt, Class<? extends Throwable> promoteExceptionsTo, ParameterizedType targetType) {
      return this.toExternalExpression(value, genCtxt, promoteExceptionsTo);
   }

   public abstract CValue fromExternalExpression(GenerationContext block, Expr expr);

   /**
    * The base versions ignore promoteExceptionsTo or the extra declaration container and use the
    * two-argument form.
    */
   public CValue fromExternalExpression(GenerationContext block, Expr expr, Class<? extends Throwable> promoteExceptionsTo) {
      return this.fromExternalExpression(block, expr);
   }

   public CValue fromExternalExpressionFlat(GenerationContext block, IStmtContainer vars, Expr expr, Class<? extends Throwable> promoteExceptionsTo) {
      return this.fromExternalExpression(block, expr);
   }

   public abstract Type getExternalExpressionType();

   public abstract Class<?> getEvalBaseClass();

   public abstract String getCacheGetterMethod();

   /**
    * For a primitive expression, the conversion is emitted only when this type's value class is
    * that same primitive; otherwise a throw of EvalException is emitted. For other expressions, or
    * when the type is unknown, a run-time instanceof check against getJavaObjectClass guards a
    * cast and conversion. The else branch throws EvalException naming the object's simple class
    * name. Doubled apostrophes are MessageFormat's escape for a single quote.
    */
   public CValue fromJavaObject(GenerationContext block, Expr expr, Class<? extends Throwable> promoteExceptionsTo) {
      CVarDecl var = new CVarDecl(this, block);
      if (expr.getType() != null && expr.getType().isPrimitive()) {
         try {
            Type exprType = expr.getType();
            Class<?> thisClass = this.getValueClass();
            if (thisClass.isPrimitive() && thisClass.equals(exprType.toClass())) {
               var.assignFrom(block, this.fromExternalExpression(block, expr, promoteExceptionsTo));
            } else {
               block.add(new Throw(EvalException.class, "Type of object ''{0}'' doesn''t conform with StreamBase type ''{1}''", CG.literal(expr.getType().toString()), CG.literal(this.toStringExternal())));
            }
         } catch (ClassNotFoundException e) {
            block.add(new Throw(EvalException.class, e.getMessage()));
         }
      } else {
         block = block.startIf(new Op.InstanceOf(expr, this.getJavaObjectClass()));
         var.assignFrom(block, this.fromExternalExpression(block, new Cast(this.getJavaObjectClass(), expr), promoteExceptionsTo));
         block = block.addElse();
         block.add(new Throw(EvalException.class, "Type of object ''{0}'' doesn''t conform with StreamBase type ''{1}''", expr.call("getClass").call("getSimpleName"), CG.literal(this.toStringExternal())));
      }

      return var;
   }

   /**
    * Same as fromJavaObject except that conversions use the flat external hook and may hoist
    * declarations into decls.
    */
   public final CValue fromJavaObjectFlat(GenerationContext block, IStmtContainer decls, Expr expr, Class<? extends Throwable> promoteExceptionsTo) {
      CVarDecl var = new CVarDecl(this, block);
      if (expr.getType() != null && expr.getType().isPrimitive()) {
         try {
            Type exprType = expr.getType();
            Class<?> thisClass = this.getValueClass();
            if (thisClass.isPrimitive() && thisClass.equals(exprType.toClass())) {
               var.assignFrom(block, this.fromExternalExpressionFlat(block, decls, expr, promoteExceptionsTo));
            } else {
               block.add(new Throw(EvalException.class, "Type of object ''{0}'' doesn''t conform with StreamBase type ''{1}''", CG.literal(expr.getType().toString()), CG.literal(this.toStringExternal())));
            }
         } catch (ClassNotFoundException e) {
            block.add(new Throw(EvalException.class, e.getMessage()));
         }
      } else {
         block = block.startIf(new Op.InstanceOf(expr, this.getJavaObjectClass()));
         var.assignFrom(block, this.fromExternalExpressionFlat(block, decls, new Cast(this.getJavaObjectClass(), expr), promoteExceptionsTo));
         block = block.addElse();
         block.add(new Throw(EvalException.class, "Type of object ''{0}'' doesn''t conform with StreamBase type ''{1}''", expr.call("getClass").call("getSimpleName"), CG.literal(this.toStringExternal())));
      }

      return var;
   }

   public CValue fromJavaObject(GenerationContext block, Expr expr) {
      return this.fromJavaObject(block, expr, null);
   }

   public Expr toJavaObject(CValue value, GenerationContext genCtxt, Class<? extends Throwable> promoteExceptionsTo) {
      return this.toExternalExpression(value, genCtxt, promoteExceptionsTo);
   }

   public Expr toJavaObjectFlat(StmtSequence decls, CValue value, GenerationContext genCtxt, Class<? extends Throwable> promoteExceptionsTo, Expr cond) {
      return this.toJavaObject(value, genCtxt, promoteExceptionsTo);
   }

   public Expr toJavaObject(CValue value, GenerationContext genCtxt, Class<? extends Throwable> promoteExceptionsTo, Class<?> targetType) {
      return this.toExternalExpression(value, genCtxt, promoteExceptionsTo, targetType);
   }

   /**
    * Checks assignability first. A null-typed source turns into setNull, and any other source is
    * copied by assignImpl. An incompatible source throws IllegalArgumentException before any code
    * is emitted.
    */
   public final void assign(IStmtContainer block, CLValue dest, CValue src) {
      if (this.canAssignFrom(src.getType())) {
         if (src.getType() instanceof CNullType) {
            this.setNull(block, dest);
         } else {
            this.assignImpl(block, dest, src);
         }

      } else {
         throw new IllegalArgumentException(MessageFormat.format("Cannot assign value of type {0} to variable of type {1}.", src.getType().toString(), this));
      }
   }

   /**
    * Copies component by component and requires both sides to have the same number of declaration
    * components.
    */
   protected void assignImpl(IStmtContainer block, CLValue dest, CValue src) {
      assert dest.getDeclCount() == src.getDeclCount();

      for(int i = 0; i < dest.getDeclCount(); ++i) {
         block.add(dest.assign(i, src.componentRef(i)));
      }

   }

   public Type getMethodCallOpType() {
      return this.getExternalExpressionType();
   }

   public CType getMethodCallOpCType() {
      return this;
   }

   /**
    * Method-call conversions promote exceptions to RuntimeException.
    */
   public CValue fromMethodCallOpType(GenerationContext block, Expr expr) {
      return this.fromExternalExpression(block, expr, RuntimeException.class);
   }

   public Expr toMethodCallOpType(CValue value, GenerationContext genCtxt) {
      return this.toExternalExpression(value, genCtxt, RuntimeException.class);
   }

   public static boolean isStringType(CType type) {
      return type instanceof CStringType;
   }

   /**
    * Tests the subclass directly, covering only int, double and long; it is independent of the
    * overridable isNumeric.
    */
   public static boolean isNumericType(CType type) {
      return type instanceof CIntType || type instanceof CDoubleType || type instanceof CLongType;
   }

   /**
    * Emits if (tuple.isNull(field)) to mark decl null, with the read placed in the else block
    * through a pushed context.
    */
   public void getDataFromTuple(GenerationContext ctxt, Expr tuple, Expr field, CLValue decl, Class<? extends Throwable> promoteExceptionsTo) {
      If ifNull = new If();
      ctxt.add(ifNull);
      IStmtContainer isNullBlock = ifNull.addCondition(tuple.call("isNull", field));
      this.setNullWithoutInitializing(isNullBlock, decl);
      this.getDataFromTupleImpl(ctxt.push(ifNull.getElseBlock()), tuple, field, decl, promoteExceptionsTo);
   }

   /**
    * The base flat version wraps the whole nested read in if (notNullCond) and ignores decls.
    */
   public void getDataFromTupleFlat(GenerationContext ctxt, IStmtContainer decls, Expr tuple, Expr field, CLValue decl, Class<? extends Throwable> promoteExceptionsTo, Expr notNullCond) {
      ctxt = ctxt.startIf(notNullCond);
      this.getDataFromTuple(ctxt, tuple, field, decl, promoteExceptionsTo);
      ctxt = ctxt.endIf();
   }

   /**
    * Emits if (cond && isNull) to mark decl null, then declares a boolean cond && !isNull and
    * passes it as the guard for the read. When cond is false, neither branch runs and decl is left
    * untouched.
    */
   public final void doGetDataFromTupleFlat(GenerationContext ctxt, IStmtContainer varDecls, Expr tuple, Expr field, CLValue decl, Class<? extends Throwable> promoteExceptionsTo, Expr cond) {
      If ifNull = new If();
      ctxt.add(ifNull);
      IStmtContainer isNullBlock = ifNull.addCondition(Op.AND(cond, tuple.call("isNull", field)));
      this.setNullWithoutInitializing(isNullBlock, decl);
      VarDecl isNotNull = new VarDecl(Type.BOOLEAN, null, Op.AND(cond, Op.NOT(tuple.call("isNull", field))));
      ctxt.add(isNotNull);
      this.getDataFromTupleFlatImpl(ctxt, varDecls, tuple, field, decl, promoteExceptionsTo, isNotNull);
   }

   protected abstract void getDataFromTupleImpl(GenerationContext ctxt, Expr tuple, Expr field, CLValue decl, Class<? extends Throwable> promoteExceptionsTo);

   /**
    * The base version guards the plain read with the condition and does not hoist anything into
    * varDecls.
    */
   protected void getDataFromTupleFlatImpl(GenerationContext context, IStmtContainer varDecls, Expr tuple, Expr field, CLValue decl, Class<? extends Throwable> promoteExceptionsTo, Expr cond) {
      context = context.startIf(cond);
      this.getDataFromTupleImpl(context, tuple, field, decl, promoteExceptionsTo);
      context = context.endIf();
   }

   /**
    * The implementation's statements are generated into the if body before the If is added to
    * ctxt. A null value writes nothing, leaving the tuple's field as it was.
    */
   public final void putDataToTuple(GenerationContext ctxt, Expr tuple, Expr field, CValue cValue, Class<? extends Throwable> promoteExceptionsTo) {
      If ifNonNull = new If();
      IStmtContainer ifNonNullBlock = ifNonNull.addCondition(Op.NOT(this.nullExpr(cValue)));
      this.putDataToTupleImpl(ctxt.push(ifNonNullBlock), tuple, field, cValue, promoteExceptionsTo);
      ctxt.add(ifNonNull);
   }

   /**
    * The base version ignores decls, outer and cond and writes in the inner context.
    */
   public void putDataToTupleFlat(StmtSequence decls, GenerationContext outer, GenerationContext inner, Expr tuple, Expr field, CValue cValue, Class<? extends Throwable> promoteExceptionsTo, Expr cond) {
      this.putDataToTuple(inner, tuple, field, cValue, promoteExceptionsTo);
   }

   protected abstract void putDataToTupleImpl(GenerationContext ctxt, Expr tuple, Expr field, CValue cValue, Class<? extends Throwable> promoteExceptionsTo);

   protected void putDataToTupleFlatImpl(StmtSequence decls, GenerationContext outer, GenerationContext inner, Expr tuple, Expr field, CValue cValue, Class<? extends Throwable> promoteExceptionsTo, Expr cond) {
      this.putDataToTupleImpl(inner, tuple, field, cValue, promoteExceptionsTo);
   }

   /**
    * The element is read by array indexing when the list's static type is an array, otherwise with
    * list.get(index), and is held as Object. decl's type must be a CListType or the cast fails. A
    * null element sets the list slot null; any other element is converted by the element type's
    * fromJavaObject, which throws at run time on a wrong class.
    */
   public final void getDataFromExternalList(GenerationContext genCtxt, CLValue decl, Expr list, Expr elementIndex, Class<? extends Throwable> promoteExceptionsTo) {
      VarDecl element = new VarDecl(Type.OBJECT, null, list.getType() != null && list.getType().isArray() ? list.arrayElement(elementIndex) : list.call("get", new Expr[]{elementIndex}));
      CListType listType = (CListType)decl.getType();
      element.addTo(genCtxt);
      CLValue cElement = listType.getElementLValue(decl, elementIndex);
      If ifNullElement = new If();
      genCtxt.add(ifNullElement);
      Block isNullBlock = ifNullElement.addCondition(Op.EQ(element, CG.Null));
      cElement.setNull(isNullBlock);
      cElement.assignFrom(ifNullElement.getElseBlock(), listType.getElementType().fromJavaObject(genCtxt.push(ifNullElement.getElseBlock()), element, promoteExceptionsTo));
   }

   public final void getDataFromExternalListFlat(GenerationContext genCtxt, IStmtContainer decls, CLValue decl, Expr list, Expr elementIndex, Class<? extends Throwable> promoteExceptionsTo) {
      VarDecl element = new VarDecl(Type.OBJECT, null, list.getType() != null && list.getType().isArray() ? list.arrayElement(elementIndex) : list.call("get", new Expr[]{elementIndex}));
      CListType listType = (CListType)decl.getType();
      element.addTo(genCtxt);
      CLValue cElement = listType.getElementLValue(decl, elementIndex);
      If ifNullElement = new If();
      genCtxt.add(ifNullElement);
      Block isNullBlock = ifNullElement.addCondition(Op.EQ(element, CG.Null));
      cElement.setNull(isNullBlock);
      cElement.assignFrom(ifNullElement.getElseBlock(), listType.getElementType().fromJavaObjectFlat(genCtxt.push(ifNullElement.getElseBlock()), decls, element, promoteExceptionsTo));
   }

   /**
    * The list is always indexed as an array, and the element variable takes the array's element
    * type, so the assert requires that type to be known.
    */
   public void getDataFromInternalList(GenerationContext genCtxt, CLValue decl, Expr list, Expr elementIndex, Class<? extends Throwable> promoteExceptionsTo) {
      Expr arrayElement = list.arrayElement(elementIndex);
      assert arrayElement.getType() != null : "type of element is NOT known at this point for " + list;

      VarDecl element = new VarDecl(arrayElement.getType(), null, arrayElement);
      CListType listType = (CListType)decl.getType();
      element.addTo(genCtxt);
      CLValue cElement = listType.getElementLValue(decl, elementIndex);
      GenerationContext notNullBlock = genCtxt;
      // Primitive elements cannot be null, so the null branch is skipped and notNullBlock stays
      // the current context.
      if (!element.getType().isPrimitive()) {
         genCtxt = genCtxt.startIf(element.isNull());
         cElement.setNull(genCtxt);
         notNullBlock = genCtxt = genCtxt.addElse();
      }

      cElement.assignFrom(notNullBlock, listType.getElementType().fromJavaObject(genCtxt.push(notNullBlock), element, promoteExceptionsTo));
   }

   public void getDataFromInternalListFlat(GenerationContext genCtxt, IStmtContainer decls, CLValue decl, Expr list, Expr elementIndex, Class<? extends Throwable> promoteExceptionsTo) {
      Expr arrayElement = list.arrayElement(elementIndex);
      assert arrayElement.getType() != null : "type of element is NOT known at this point for " + list;

      VarDecl element = new VarDecl(arrayElement.getType(), null, arrayElement);
      CListType listType = (CListType)decl.getType();
      element.addTo(genCtxt);
      CLValue cElement = listType.getElementLValue(decl, elementIndex);
      GenerationContext notNullBlock = genCtxt;
      if (!element.getType().isPrimitive()) {
         genCtxt = genCtxt.startIf(element.isNull());
         cElement.setNull(genCtxt);
         notNullBlock = genCtxt = genCtxt.addElse();
      }

      cElement.assignFrom(notNullBlock, listType.getElementType().fromJavaObjectFlat(genCtxt.push(notNullBlock), decls, element, promoteExceptionsTo));
   }

   /**
    * Used as the instanceof target and cast class in fromJavaObject; the default is the value
    * class.
    */
   public Class getJavaObjectClass() {
      return this.getValueClass();
   }

   /**
    * E.g. two types a and b produce "(a, b)"; an empty array produces "()".
    */
   public static String formatTypeList(CType[] argTypes) {
      int typeCount = argTypes.length;
      if (typeCount > 0) {
         StringBuilder out = (new StringBuilder(128)).append('(').append(argTypes[0]);

         for(int i = 1; i < typeCount; ++i) {
            out.append(',').append(' ').append(argTypes[i]);
         }

         return out.append(')').toString();
      } else {
         return "()";
      }
   }

   public abstract boolean isAddable();

   /**
    * By default numeric means addable, and standard deviation requires numeric, so overriding
    * isAddable changes all three.
    */
   public boolean isNumeric() {
      return this.isAddable();
   }

   public boolean isStdDevable() {
      return this.isNumeric();
   }

   public boolean isScalar() {
      return true;
   }

   public CType getDeclType() {
      return this;
   }

   public boolean needsNormalization() {
      return false;
   }

   public boolean isFunction() {
      return false;
   }

   /**
    * Only when normalization is needed is the value copied into a new variable of the declared
    * type; otherwise the same value is returned.
    */
   public CValue normalize(IStmtContainer block, CValue cValue) {
      return this.needsNormalization() ? new CVarDecl(this.getDeclType(), null, block, cValue) : cValue;
   }

   /**
    * Inner class tied to its outer CType, which copyWithDifferentChildren uses to re-promote. It
    * shares its child's state index.
    */
   protected class PromotedExpr extends CExpr {
      public PromotedExpr(Location location, CType toType, AggregateExpr fromExpr) {
         super(location, toType, fromExpr);
      }

      public int getStateIndex() {
         return this.getOnlyChild().getStateIndex();
      }

      /**
       * A statically evaluatable child of a supported literal type or a list type is coerced
       * directly through the target type's coerceDynamically; anything else uses the generic
       * calculation.
       */
      protected Object calculateCurrentValue(RuntimeEnv env) throws ExprException, EvalException {
         AggregateExpr child = this.getOnlyChild();
         // A list too: its text form list(x) would read as a list holding x.
         if (this.getOnlyChild().isStaticallyEvaluatable() && (CValue.SUPPORTED_LITERALS.contains(child.getType().getDataType()) || child.getType().isList())) {
            return this.getType().coerceDynamically(child.getStaticValue(), child.getType(), this.getLocation());
         } else {
            return super.calculateCurrentValue(env);
         }
      }

      /**
       * Relies on the target type's coerceFrom accepting the child's type. The base coerceFrom
       * accepts only the same type or null.
       */
      protected CValue calculateImpl(GenerationContext genCtxt) {
         return this.getType().coerceFrom(this.getOnlyChild().calculate(genCtxt));
      }

      /**
       * Renders as the target DataType's name followed by the child in parentheses.
       */
      protected String getStringRepImpl() {
         return this.getType().getDataType().getName() + "(" + this.getOnlyChild().getStringRep() + ")";
      }

      /**
       * Rebuilds through promoteTo, so a replacement child that already has the target type is
       * returned without a wrapper.
       */
      public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
         return CType.this.promoteTo(children.get(0), this.getType());
      }

      public boolean isPurelyFunctional() {
         return true;
      }
   }
}
