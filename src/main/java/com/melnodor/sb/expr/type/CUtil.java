/*
 * Converts the engine's complete data types into code-generation CTypes, builds declarations from
 * those types, hashes type signatures, and builds schemas from typed expressions. Each operation
 * looks up a Helper strategy by DataType in a registry filled once in the static initializer.
 * Tuple, list and function helpers call back into toCType and buildTypeHash for their nested
 * types, so conversion and hashing recurse through parameterized types. The declaration helpers
 * turn CTypes into CVarDecl/CFieldDecl lists, flatten them into low-level decls, or add them to a
 * block or class.
 */
package com.melnodor.sb.expr.type;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.SchemaUtil;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.codegen.cg.IStmtContainer;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.codegen.cg.structure.ClassDecl;
import com.melnodor.sb.codegen.cg.structure.FieldDecl;
import com.melnodor.sb.expr.CExprList;
import com.melnodor.sb.expr.CFieldDecl;
import com.melnodor.sb.expr.CLValue;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.CVarDecl;
import com.melnodor.sb.expr.ExprUtil;
import com.melnodor.sb.expr.TargetedExpr;
import com.melnodor.sb.expr.TypedExpr;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Util;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

public class CUtil {
	private CUtil(){}

	/**
	 * Supplies one name per field declaration in toFieldDecls; when no Namer is given, every
	 * created field gets a null name.
	 */
	private static interface Namer { String createName(); }
	/**
	 * Per-DataType strategy. Subclasses must supply fromCompleteType. By default the null
	 * expression is the type name followed by "()", hashing covers the optional name and the
	 * DataType, and sanitizing returns the type unchanged.
	 */
	private static abstract class Helper implements DataType.Registry.Functor {
		public abstract CType fromCompleteType(CompleteDataType type, boolean sanitizeFieldNames);
		public String getNullExprString(CompleteDataType type) { return type.getName() + "()"; }
		/**
		 * The name is folded in only when names matter and one is given. List elements and
		 * function return types pass a null name, so only their types count.
		 */
		void hashType(CompleteDataType dt, String name, MessageDigest md, boolean ignoreNames) {
			if (!ignoreNames && name != null)
				md.update(name.getBytes());
			md.update(dt.getDataType().toString().getBytes());
		}
		public CType sanitizeType(CType orig) { return orig; }
	}

	/**
	 * Shared registry keyed by DataType; lookups here pass either a CompleteDataType or a bare
	 * DataType.
	 */
	private static DataType.Registry<Helper> helper = new DataType.Registry<Helper>();
	static {
		helper.register(DataType.BOOL, new Helper(){
			public CType fromCompleteType(CompleteDataType type, boolean sanitizeFieldNames){ return CType.BOOL; }
		});
		helper.register(DataType.BLOB, new Helper(){
			public CType fromCompleteType(CompleteDataType type, boolean sanitizeFieldNames){ return CType.BLOB; }
		});
		helper.register(DataType.DOUBLE, new Helper(){
			public CType fromCompleteType(CompleteDataType type, boolean sanitizeFieldNames){ return CType.DOUBLE; }
		});
		helper.register(DataType.INT, new Helper(){
			public CType fromCompleteType(CompleteDataType type, boolean sanitizeFieldNames){ return CType.INT; }
		});
		helper.register(DataType.LONG, new Helper(){
			public CType fromCompleteType(CompleteDataType type, boolean sanitizeFieldNames){ return CType.LONG; }
		});
		helper.register(DataType.STRING, new Helper(){
			public CType fromCompleteType(CompleteDataType type, boolean sanitizeFieldNames){ return CType.STRING; }
		});
		helper.register(DataType.TIMESTAMP, new Helper(){
			public CType fromCompleteType(CompleteDataType type, boolean sanitizeFieldNames){ return CType.TIMESTAMP; }
		});
		helper.register(DataType.TUPLE, new Helper(){
			public CType fromCompleteType(CompleteDataType type, boolean sanitizeFieldNames){
				// A tuple CType cannot be built without a schema, so a null type is rejected
				// instead of producing a schemaless tuple.
				if (type == null) throw new RuntimeException("Cannot create an unparameterized CTupleType");
				// When sanitizing, field names are rewritten before the CTupleType lookup, and the
				// flag is also forwarded so that nested types are handled the same way.
				Schema s = sanitizeFieldNames ? SchemaUtil.sanitizeFieldNames(type.getSchema()) : type.getSchema();
				return CTupleType.forSchema(s, sanitizeFieldNames);
			}
			// Uses the schema's name rather than the type name, so a tuple whose schema is named
			// "S" yields "S()".
			public String getNullExprString(CompleteDataType type){ return type.getSchema().getName() + "()"; }
			void hashType(CompleteDataType dt, String name, MessageDigest md, boolean ignoreNames) {
				super.hashType(dt, name, md, ignoreNames);
				// Appends the 16-byte digest of the tuple's schema, which hashes every field in
				// turn, so nested tuples contribute their full structure.
				md.update(CUtil.buildTypeHash(dt.getSchema(), ignoreNames));
			}
			public CType sanitizeType(CType orig) {
				// Rebuilds the tuple type from a schema with sanitized field names.
				return CTupleType.forSchema(SchemaUtil.sanitizeFieldNames(((CTupleType)orig).getSchema()));
			}
		});

		// Capture has no sanitizeType override, so sanitizing returns the same instance.
		helper.register(DataType.CAPTURE, new Helper(){
			public String getNullExprString(CompleteDataType type){
				return type.toHumanString() + "()";
			}
			void hashType(CompleteDataType dt, String name, MessageDigest md, boolean ignoreNames) {
				super.hashType(dt, name, md, ignoreNames);
				// Adding the capture name keeps two captures with the same DataType from hashing
				// alike.
				md.update(((CompleteDataType.CaptureType)dt).getCaptureName().getBytes());
			}
			public CType fromCompleteType(CompleteDataType type, boolean sanitizeFieldNames){
				return new CCaptureType(((CompleteDataType.CaptureType)type).getCaptureName());
			}
		});

		helper.register(DataType.LIST, new Helper(){
			public CType fromCompleteType(CompleteDataType type, boolean sanitizeFieldNames){
				if (type == null) throw new RuntimeException("Cannot create an unparameterized CListType");
				// The element type is converted recursively with the same sanitize flag, so tuples
				// inside lists are sanitized too.
				CType elementType = toCType(type.getElementType(), sanitizeFieldNames);
				return CListType.forType(elementType);
			}
			// The result nests the element's null expression. If getName gave "list" and the
			// element's null expression were "int()", the result would be "list(int())".
			public String getNullExprString(CompleteDataType type){ return type.getName() + "(" + CUtil.getNullExprString(type.getElementType()) + ")"; }
			void hashType(CompleteDataType dt, String name, MessageDigest md, boolean ignoreNames) {
				super.hashType(dt, name, md, ignoreNames);
				// The element is hashed through its own helper into the same digest, with no name.
				helper.get(dt.getElementType().getDataType()).hashType(dt.getElementType(), null, md, ignoreNames);
			}
			public CType sanitizeType(CType orig) {
				return CListType.forType(CUtil.sanitizeType(((CListType)orig).getElementType()));
			}
		});

		helper.register(DataType.FUNCTION, new Helper(){
			public CType fromCompleteType(CompleteDataType type, boolean sanitizeFieldNames){
				if (type == null) throw new RuntimeException("Cannot create an unparameterized CFunctionType");
				// The return type goes through the one-argument toCType, so sanitizeFieldNames
				// reaches neither it nor the argument schema.
				return new CFunctionType(type.getArgumentSchema(), toCType(type.getReturnType()));
			}
			public String getNullExprString(CompleteDataType type){ return "function " + type.toHumanString() + "{}"; }
			void hashType(CompleteDataType dt, String name, MessageDigest md, boolean ignoreNames) {
				super.hashType(dt, name, md, ignoreNames);
				helper.get(dt.getReturnType().getDataType()).hashType(dt.getReturnType(), null, md, ignoreNames);
				// The argument schema is always hashed with names included, whatever ignoreNames
				// the caller passed.
				md.update(CUtil.buildTypeHash(dt.getArgumentSchema(),false));
			}
			public CType sanitizeType(CType orig) {
				CFunctionType cft = (CFunctionType)orig;
				// Returns a new CFunctionType with the same argument schema and return type;
				// neither is rewritten.
				return new CFunctionType(cft.getArgumentSchema(), cft.getReturnType());
			}
		});

		// Closes the registry after all helpers have been added.
		helper.finishedRegistering();
	}

	/**
	 * Return the CType for the provided CompleteDataType.
	 */
	public static CType toCType(CompleteDataType type){
		// A null type yields null only in this overload; the two-argument overload hands its input
		// straight to the registry lookup.
		if(type==null) return null;
		return helper.get(type).fromCompleteType(type,false);
	}

	/**
	 * Return the CType for the provided CompleteDataType, sanitizing the schemas of parameterized types.
	 */
	public static CType toCType(CompleteDataType type, boolean sanitizeFieldNames) {
		return helper.get(type).fromCompleteType(type, sanitizeFieldNames);
	}

	/**
	 * Parse the given name and return the CType for the resulting CompleteDataType.
	 * 
	 * @param name  CompleteDataType name
	 * @param provider  A named schema provider.
	 * @return  the corresponding CType
	 * @throws StreamBaseException if the name cannot be parsed
	 */
	public static CType toCType(String name, SchemaUtil.SchemaProvider provider) throws StreamBaseException {
		// The parse uses Location.NOWHERE, so a parse error carries no source position. The
		// resulting type is never sanitized.
		return toCType(ExprUtil.parseCompleteType(Location.NOWHERE, name, provider), false);
	}
	public static CType [] toCTypes(CompleteDataType[] types){
		return toCTypes(types, false);
	}

	/**
	 * Each type is converted on its own; the output keeps the input's length and order.
	 */
	public static CType [] toCTypes(CompleteDataType[] types, boolean sanitizeNestedFieldNames){
		CType [] ret = new CType[types.length];
		for(int i=0; i<types.length; i++) {
			ret[i] = toCType(types[i], sanitizeNestedFieldNames);
		}
		return ret;
	}

	public static CType toCType(Schema.Field field){
		return toCType(field.getCompleteDataType(), false);
	}

	public static CType toCType(Schema.Field field, boolean sanitizeNestedFieldNames){
		return toCType(field.getCompleteDataType(), sanitizeNestedFieldNames);
	}

	public static CType [] toCTypes(Schema s){
		return toCTypes(s.getFields(), false);
	}

	public static CType [] toCTypes(Schema s, boolean sanitizeNestedFieldNames){
		return toCTypes(s.getFields(), sanitizeNestedFieldNames);
	}

	public static CType [] toCTypes(Schema.Field[] fields){
		return toCTypes(fields, false);
	}

	/**
	 * Converts field by field through each field's complete data type; the output keeps field
	 * order.
	 */
	public static CType [] toCTypes(Schema.Field[] fields, boolean sanitizeNestedFieldNames){
		CType [] ret = new CType[fields.length];
		for(int i=0; i<fields.length; i++)
			ret[i] = toCType(fields[i], sanitizeNestedFieldNames);
		return ret;
	}

	/**
	 * Reads the types the expressions already carry; nothing is converted.
	 */
	public static CType [] toCTypes(CExprList exprs){
		CType [] ret = new CType[exprs.size()];
		for(int i=0; i<ret.length; i++)
			ret[i] = exprs.get(i).getType();
		return ret;
	}

	public static CType [] toCTypes(CValue[] cArgs){
		CType[] types = new CType[cArgs.length];
		for(int i=0; i<types.length; i++)
			types[i] = cArgs[i].getType();
		return types;
	}

	/**
	 * Goes the other way, from each expression's CType back to a CompleteDataType, keeping order.
	 */
	public static CompleteDataType[] toCompleteDataTypes(TypedExpr[] exprs){
		CompleteDataType[] completeTypes = new CompleteDataType[exprs.length];
		for(int i=0; i< exprs.length; i++){
			completeTypes[i] = exprs[i].getType().createCompleteDataType();
		}
		return completeTypes;
	}


	public static CompleteDataType[] toCompleteDataTypes(CType[] types){
		CompleteDataType[] completeTypes = new CompleteDataType[types.length];
		for(int i=0; i< types.length; i++){
			completeTypes[i] = types[i].createCompleteDataType();
		}
		return completeTypes;
	}


	/**
	 * Return a string containing a valid null expression for
	 * the given type.
	 */
	public static String getNullExprString(CompleteDataType type) {
		// Dispatches on the bare DataType, so each parameterized helper reads its own parameters
		// from the full type.
		return helper.get(type.getDataType()).getNullExprString(type);
	}

	/**
	 * Return the CType for the provided DataType.
	 */
	public static CType toCType(DataType type){
		// Wraps the DataType as a simple complete type and uses the null-tolerant one-argument
		// overload.
		return toCType(CompleteDataType.forSimpleType(type));
	}

	/**
	 * Return an EnumSet containing the DataTypes corresponding to the given CTypes.
	 */
	public static EnumSet<DataType> toDataTypeSet(Collection<CType> ctypes){
		// Convert to DataType's and retain in set to avoid duplicates
		EnumSet<DataType> dtypes = EnumSet.noneOf(DataType.class);
		// Several CTypes with the same DataType, such as two tuple types, collapse to one entry.
		for(CType t: ctypes) {
			dtypes.add(t.getDataType());
		}
		return dtypes;
	}

	/**
	 * Return the CType for each of the input TypedExpr's.
	 */
	public static CType [] toCTypes(List<? extends TypedExpr> exprs) {
		// Gives the same result as the array overload below, for lists.
		return exprs.stream().map(TypedExpr::getType).toArray(CType[]::new);
	}

	/**
	 * Return the CType for each of the input TypedExpr's.
	 */
	public static CType [] toCTypes(TypedExpr[] args){
		int exprCount = args.length;
		CType [] ctypes = new CType[exprCount];

		for(int i= 0; i<exprCount; i++){
			ctypes[i] = args[i].getType();
		}

		return ctypes;
	}

	public static List<CVarDecl> toVarDecls(Schema s) {
		return toVarDecls(toCTypes(s.getFields(), false));
	}
	public static List<CVarDecl> toVarDecls(Schema.Field... fields) {
		return toVarDecls(toCTypes(fields, false));
	}
	public static List<CVarDecl> toVarDecls(CType... types) {
		return toVarDecls(Arrays.asList(types));
	}
	/**
	 * Makes one CVarDecl per type, with no name, in the given order.
	 */
	public static List<CVarDecl> toVarDecls(List<? extends CType> types) {
		List<CVarDecl> decls = new ArrayList<CVarDecl>(types.size());
		for (CType t : types) decls.add(new CVarDecl(t));
		return decls;
	}

	public static List<CFieldDecl> toFieldDecls(int modifier, Schema.Field... fields) {
		// Passes no Namer, so every field declaration created here is unnamed.
		return toFieldDecls(modifier, null, toCTypes(fields, false));
	}
	public static List<CFieldDecl> toFieldDecls(int modifier, Namer namer, CType... types) {
		// Empty input returns Collections.emptyList(), which is immutable, so callers must not add
		// to the result.
		if (Util.isEmpty(types)) return Collections.emptyList();
		List<CFieldDecl> decls = new ArrayList<CFieldDecl>(types.length);
		for (CType t : types)
			decls.add(new CFieldDecl(t, namer == null ? null : namer.createName(), modifier));
		return decls;
	}

	/**
	 * One CVarDecl may expand to several low-level VarDecls; they are flattened in declaration
	 * order.
	 */
	public static VarDecl[] getSimpleVarDecls(List<CVarDecl> decls) {
		List<VarDecl> res = new ArrayList<VarDecl>();
		for (CVarDecl vd : decls)
			Util.addAll(res, vd.getDecls());
		return res.toArray(new VarDecl[res.size()]);
	}

	/**
	 * Flattens each CFieldDecl's field decls into one array, in list order.
	 */
	public static FieldDecl[] getSimpleFieldDecls(List<CFieldDecl> decls) {
		List<FieldDecl> res = new ArrayList<FieldDecl>();
		for (CFieldDecl vd : decls)
			Util.addAll(res, vd.getFieldDecls());
		return res.toArray(new FieldDecl[res.size()]);
	}

	public static FieldDecl[] getSimpleFieldDecls(CFieldDecl[] decls) {
		List<FieldDecl> res = new ArrayList<FieldDecl>();
		for (CFieldDecl vd : decls)
			Util.addAll(res, vd.getFieldDecls());
		return res.toArray(new FieldDecl[res.size()]);
	}

	public static void addDeclsToBlock(IStmtContainer block, List<CVarDecl> decls) {
		// Each declaration adds itself, so the list's order becomes the order of statements in the
		// block.
		for (CVarDecl d : decls) d.add(block);
	}
	public static void addDeclsToClass(ClassDecl clazz, List<CFieldDecl> decls) {
		for (CFieldDecl d : decls) d.add(clazz);
	}
	/**
	 * Selects each declared field from obj, giving one assignable value per declaration in the
	 * same order.
	 */
	public static List<CLValue> select(Expr obj, List<CFieldDecl> decls) {
		List<CLValue> res = new ArrayList<CLValue>(decls.size());
		for (CFieldDecl fd : decls)
			res.add(fd.select(obj));
		return res;
	}

	/**
	 * The NULL type has no helper route and is hashed as the bytes of "null"; any other type is
	 * hashed by its DataType's helper through its complete data type.
	 */
	public static void buildTypeHash(CType type, String name, MessageDigest md, boolean ignoreNames) {
		if(CType.NULL.equals(type)) md.update("null".getBytes());
		else helper.get(type.getDataType()).hashType(type.createCompleteDataType(), name, md, ignoreNames);
	}
	/**
	 * Hashes the types in sequence, so reordering them changes the result. The output is always 16
	 * bytes: a longer digest is cut, a shorter one leaves trailing zero bytes.
	 */
	public static byte [] buildTypeHash(CType [] types, boolean ignoreNames){
		MessageDigest md = Util.newMD5Digest();
		for(CType type : types)
			buildTypeHash(type, null, md, ignoreNames);
		byte [] b = md.digest();
		byte [] out = new byte[16];
		System.arraycopy(b, 0, out, 0, Math.min(b.length, out.length));
		return out;
	}
	/**
	 * Each field is hashed with its name unless ignoreNames is set, so two schemas that differ
	 * only in field names hash alike when names are ignored.
	 */
	public static byte [] buildTypeHash(Schema s, boolean ignoreNames){
		MessageDigest md = Util.newMD5Digest();
		for(Schema.Field f : s)
			buildTypeHash(toCType(f), f.getName(), md, ignoreNames);
		byte [] b = md.digest();
		byte [] out = new byte[16];
		System.arraycopy(b, 0, out, 0, Math.min(b.length, out.length));
		return out;
	}

	public static CType sanitizeType(CType type) {
		// The NULL type goes back unchanged; every other type goes through its DataType's
		// sanitizeType.
		return (CType.NULL.equals(type) ? type : helper.get(type.getDataType()).sanitizeType(type));
	}

	/**
	 * Sanitizes each type on its own into a new array of the same length.
	 */
	public static CType[] sanitizeTypes(CType [] types) {
		CType [] ret = new CType[types.length];
		for(int i=0; i<ret.length; i++)
			ret[i] = sanitizeType(types[i]);
		return ret;
	}

	/**
	 * Return a schema with a field for each provided TargetedExpr
	 * @param exprs the exprs to create fields for
	 * @param nullTypeHints a schema with field types to fall back to for exprs of null type
	 * @return the constructed Schema
	 */
	public static Schema getSchema(List<? extends TargetedExpr> exprs, Schema nullTypeHints) {
		List<Schema.Field> fields = new ArrayList<Schema.Field>(exprs.size());
		for(TargetedExpr expr : exprs){
			// A null complete type marks a null-typed expression. Its field comes from the hint
			// schema when a field with that name exists there, copying that hint field whole.
			if (expr.getType().createCompleteDataType() == null) {
				int ind = nullTypeHints == null ? -1 : nullTypeHints.getFieldIndex(expr.getNameString());
				if (ind != -1) {
					fields.add(new Schema.Field(nullTypeHints.getField(ind))); 
				}
				else {
					// For now, if null type we assume (null-)int
					fields.add(new Schema.Field(expr.getNameString(),CompleteDataType.forInt()));
				}
			} else {
				fields.add(new Schema.Field(expr.getNameString(),expr.getType().createCompleteDataType()));
			}
		}
		// The schema is built unnamed, with fields in expression order.
		return new Schema(null, fields);
	}

	/**
	 * Same as getSchema, but fields built here carry their expression's source location; fields
	 * copied from the hints keep whatever the hint field holds.
	 */
	public static Schema getSchemaWithLocations(List<? extends TargetedExpr> exprs, Schema nullTypeHints) {
		List<Schema.Field> fields = new ArrayList<Schema.Field>(exprs.size());
		for(TargetedExpr expr : exprs){
			if (expr.getType().createCompleteDataType() == null) {
				int ind = nullTypeHints == null ? -1 : nullTypeHints.getFieldIndex(expr.getNameString());
				if (ind != -1) {
					fields.add(new Schema.Field(nullTypeHints.getField(ind))); 
				}
				else {
					// For now, if null type we assume (null-)int
					fields.add(new Schema.Field(expr.getNameString(),CompleteDataType.forInt(),expr.getLocation()));
				}
			} else {
				fields.add(new Schema.Field(expr.getNameString(),expr.getType().createCompleteDataType(),expr.getLocation()));
			}
		}
		return new Schema(null, fields);
	}

}
