package com.melnodor.sb.expr;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Schema.Field;
import com.melnodor.sb.streamsql.SSQLUtil;
import com.melnodor.sb.util.LocUtil;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.LocatedStringMap;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Pair;
import com.melnodor.sb.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

/**
 * Handles the "refactoring" of SBExpr trees. Fields of schemas, named schemas,
 * constants and dynamic variables can be given new names in a refactor, and
 * references to the old names in SBExpr trees are renamed accordingly.
 */
public class RefactorContext {

	/**
	 * Mappings from a stream/alias name to a schema pair embodying the old and
	 * new field names.
	 */
	private final Map<String, Pair<Schema, Schema>> qualifiedSchemas;

	/**
	 * Mappings from a schema name to a schema pair embodying the old and
	 * new field names.
	 */
	private final Map<String, Pair<Schema, Schema>> namedSchemas;

	/**
     * Mappings from an original constant name to its refactored name.
     */
    private final Map<String, String> constants;
    

    /**
     * Mappings from an original dynamic variable name to its refactored name.
     */
    private final Map<String, String> dynamicVariables;
	
	public RefactorContext() {
		qualifiedSchemas = new HashMap<String, Pair<Schema, Schema>>();
		namedSchemas = new HashMap<String, Pair<Schema, Schema>>();
		constants = new HashMap<String, String>();
		dynamicVariables = new HashMap<String, String>();
	}

	/**
	 * Lists only stream and alias refactors. Named schemas, constants and dynamic variables are
	 * not shown.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (Entry<String, Pair<Schema, Schema>> e : qualifiedSchemas.entrySet()) {
			sb.append(e.getKey()).append(": ");
			sb.append(e.getValue().first.toHumanString());
			sb.append(" -> ");
			sb.append(e.getValue().second.toHumanString());
			sb.append("\n");
		}
		return sb.toString();
	}

	/**
	 * Refactor the schema for the given stream or alias.
	 * 
	 * @param oldName
	 *            the stream or alias name to refactor
	 * @param original
	 *            the original schema
	 * @param refactor
	 *            the refactored schema
	 */
	public void refactorSchema(String oldName, Schema original, Schema refactor) {
		// Fields are later paired by index between the two schemas, so their field types must line
		// up. Registering the same name again replaces the earlier pair.
		if (!original.sameFieldTypes(refactor)) {
			throw new IllegalArgumentException("schemas must have identical field types to be valid for refactoring");
		}
		// Stored under oldName as given. Unlike constants and variables, it is not wrapped.
		qualifiedSchemas.put(oldName, Pair.create(original, refactor));
	}

	/**
	 * Refactor the schema for the given schema name
	 * 
	 * @param original
	 *            the original schema
	 * @param refactor
	 *            the refactored schema
	 */
	public void refactorNamedSchema(Schema original, Schema refactor) {
		if (!original.sameFieldTypes(refactor)) {
			throw new IllegalArgumentException("schemas must have identical field types to be valid for refactoring");
		}
		if (Util.isEmpty(original.getName()) || Util.isEmpty(refactor.getName())) {
			throw new IllegalArgumentException("Named schemas must have names");
		}

		// Keyed by the original name, which refactorFunctionCall looks up by the called function's
		// name.
		namedSchemas.put(original.getName(), Pair.create(original, refactor));
	}

	/**
	 * Refactor the named schema for the given schema name
	 * 
	 * @param originalName
	 *            the original schema name
	 * @param refactorName
	 *            the refactored schema name
	 */
	public void refactorNamedSchema(String originalName, String refactorName) {
		// Reserved words and invalid identifiers are stored wrapped, so lookups must use the
		// wrapped spelling.
		originalName = wrapIdentifier(originalName);
		refactorName = wrapIdentifier(refactorName);

		// Fieldless placeholder schemas: only the schema name changes, and no call arguments match
		// fields to rename.
		Schema originalSchema = new Schema(originalName, Collections.<Field> emptyList());
		Schema refactorSchema = new Schema(refactorName, Collections.<Field> emptyList());

		namedSchemas.put(originalName, Pair.create(originalSchema, refactorSchema));
	}

	/**
	 * Refactor the constant with the given original name to the given refactored name.
	 * 
	 * @param originalName
	 *            the original constant name
	 * @param refactorName
	 *            the refactored constant name
	 */
	public void refactorConstant(String originalName, String refactorName) {
		// Emptiness is checked on the raw names, before wrapping.
		if (Util.isEmpty(originalName) || Util.isEmpty(refactorName)) {
			throw new IllegalArgumentException("Constants must have names");
		}

		originalName = wrapIdentifier(originalName);
		refactorName = wrapIdentifier(refactorName);

		constants.put(originalName, refactorName);
	}

	/**
	 * Refactor the dynamic variable with the given original name to the given refactored name.
	 * 
	 * @param originalName
	 *            the original dynamic variable name
	 * @param refactorName
	 *            the refactored dynamic variable name
	 */
	public void refactorDynamicVariable(String originalName, String refactorName) {
		if (Util.isEmpty(originalName) || Util.isEmpty(refactorName)) {
			throw new IllegalArgumentException("Dynamic Variables must have names");
		}

		originalName = wrapIdentifier(originalName);
		refactorName = wrapIdentifier(refactorName);

		dynamicVariables.put(originalName, refactorName);
	}

    /**
     * An UnboundExpr standing in for a reference to a field of a refactored
     * schema. Its string representation uses the field's new name.
     */
	private static class RefactorExpr extends UnboundExpr {
		private final Field oldField;
		private final Field newField;
		private final SBExpr qualifier;
		private final SBExpr subscript;

		public RefactorExpr(SBExpr qualifier, SBExpr subscript, Field o, Field r) throws ExprException {
			// A null qualifier or subscript is left out of the children.
			super(Location.NOWHERE, Util.filterNull(new SBExpr[] { qualifier, subscript }));
			this.oldField = o;
			this.newField = r;
			this.qualifier = qualifier;
			this.subscript = subscript;
		}

		@Override
		protected AggregateExpr constructBoundVersion(ExprContext ctxt, List<AggregateExpr> boundChildren)
				throws ExprException {
			throw new RuntimeException("Cannot bind a refactor!");
		}

		@Override
		protected String getStringRepImpl(LocatedStringMap idMap) {
			StringBuilder sb = new StringBuilder();
			if (qualifier != null) {
				sb.append(qualifier.getStringRep());
				sb.append(".");
			}
			// Rendered with the new name. For example, qualifier "s", field "a" renamed "b" and
			// subscript "0" give "s.b[0]".
			sb.append(newField.getName());
			if (subscript != null) {
				sb.append("[");
				sb.append(subscript.getStringRep());
				sb.append("]");
			}
			return sb.toString();
		}

		@Override
		public SBExpr copyWithDifferentChildren(List<SBExpr> children) throws ExprException {
			return this;
		}

		public SBExpr extendFieldReference(LocatedString name) throws ExprException {
			Schema original = oldField.getSchema();
			Schema refactor = newField.getSchema();

			// The index found in the original nested schema is reused in the refactored one, so
			// both must list fields in the same order. A field with no schema yields a plain
			// member reference.
			int i = original != null ? original.getFieldIndex(name) : -1;
			if (i != -1) {
				return new RefactorExpr(this, null, original.getField(i), refactor.getField(i));
			} else {
				return new UnboundMemberReference(this, name);
			}
		}

		public SBExpr extendElementReference(SBExpr subscript) throws ExprException {
			CompleteDataType oldType = oldField.getElementType();
			CompleteDataType newType = newField.getElementType();
			// Keeps the field names but switches to element types, so a later member reference
			// resolves against the element's schema.
			return new RefactorExpr(this.qualifier, subscript, new Field(oldField.getName(), oldType), new Field(newField.getName(), newType));
		}
	}

	/**
	 * Refactor the given reference found in an SBExpr, if the reference
	 * names a field of a refactored schema, a refactored stream, a constant
	 * or a dynamic variable.
	 * 
	 * @param ref
	 *            the field reference being re-factored.
	 * @return an expression with the appropriate markers set for
	 *         this field, or the original reference if no markers were found
	 */
	public SBExpr refactorFieldReference(UnboundFieldReference ref) throws ExprException {
		String fieldName = ref.getName().getString();
		// Field names of refactored streams are checked before stream names, constants and dynamic
		// variables. The first match wins.
		for (Pair<Schema, Schema> p : qualifiedSchemas.values()) {
			Schema original = p.first;
			Schema refactor = p.second;
			int i = original.getFieldIndex(fieldName);
			if (i != -1) {
				return new RefactorExpr(null, null, original.getField(i), refactor.getField(i));
			}
		}

		// Tuple reference of a refactored stream. Pick a TUPLE field to mark up.
		if (qualifiedSchemas.containsKey(fieldName)) {
		    // A name that is a refactored stream marks a whole-tuple reference, built from TUPLE
		    // fields of both schemas.
		    Pair<Schema, Schema> p = qualifiedSchemas.get(fieldName);
			return new RefactorExpr(null, null, Schema.createTupleField(fieldName, p.first), Schema.createTupleField(fieldName, p.second));
		}

		if (constants.containsKey(fieldName)) {
		    String newName = constants.get(fieldName);
			// The replacement reference is wrapped without the original location.
			return new UnboundFieldReference(LocatedString.wrap(newName));
		}

		if (dynamicVariables.containsKey(fieldName)) {
		    String newName = dynamicVariables.get(fieldName);
			return new UnboundFieldReference(LocatedString.wrap(newName));
		}

		// Names matching nothing are returned unchanged.
		return ref;
	}

	/**
	 * Refactor the given qualified reference found in an SBExpr, extending
	 * any markup already in the qualifier to the referenced member.
	 * 
	 * @param ref
	 *            the member reference being re-factored.
	 * @return an expression with the markup for this field present
	 */
	public SBExpr refactorMemberReference(UnboundMemberReference ref) throws ExprException {
		// The qualifier is refactored first. Only RefactorExpr markup is carried on to the member.
		SBExpr r = ref.getChild(0).refactor(this);
		if (r instanceof RefactorExpr) {
			RefactorExpr refactored = (RefactorExpr) r;
			return refactored.extendFieldReference(ref.getName());
		}
		return new UnboundMemberReference(r, ref.getName());
	}

	/**
	 * Refactor the given element reference found in an SBExpr, extending
	 * any markup already in the referenced list to its elements.
	 * 
	 * @param ref
	 *            the element reference being re-factored.
	 * @return an expression with the markup for this field present
	 */
	public SBExpr refactorElementReference(UnboundElementReference ref) throws ExprException {
		SBExpr src = ref.getChild(0).refactor(this);
		SBExpr idx = ref.getChild(1).refactor(this);
		if (src instanceof RefactorExpr) {
			RefactorExpr refactored = (RefactorExpr) src;
			return refactored.extendElementReference(idx);
		}
		return ref.copyWithDifferentChildren(Arrays.<SBExpr> asList(src, idx));
	}

	/**
	 * Refactor the given unbound function call found in an SBExpr. If the
	 * function name is a refactored named schema, the call is redirected to the
	 * refactored schema and explicitly named arguments matching fields of the
	 * original schema are renamed to the refactored field names. Otherwise only
	 * the arguments are refactored.
	 * 
	 * @param ref
	 *            the UnboundFunctionCall reference being re-factored.
	 * @return the refactored function call
	 */
	public SBExpr refactorFunctionCall(UnboundFunctionCall ref) throws ExprException {
		Location loc = ref.getLocation();
		LocatedString functionName = ref.getFunctionName();
		// Keys were stored wrapped, so the function name must match that spelling.
		Pair<Schema, Schema> refactor = namedSchemas.get(functionName.getValue());
		SBExpr refactoredFunction = ref.getChild(0).refactor(this);
		List<SBExpr> args = new ArrayList<SBExpr>();
		// Child 0 is the function itself. Arguments start at index 1.
		for (SBExpr e : ref.getChildren().subList(1, ref.getChildren().size())) {
			SBExpr r = e.refactor(this);
			if (refactor != null) {
				LocatedString leafName = null;
				if (r instanceof TargetedExpr) {
					TargetedExpr t = (TargetedExpr) r;
					// Only explicitly named arguments and as-expressions are renamed. Positional
					// arguments keep their form.
					if (t.isExplicitlyNamed()) {
						leafName = t.getTarget().getLeafName();
					}
				} else if (r instanceof UnboundAs) {
					UnboundAs as = (UnboundAs) r;
					leafName = as.getName();
				}

				int fieldIndex = refactor.first.getFieldIndex(leafName);
				if (fieldIndex != -1) {
					String newName = refactor.second.getField(fieldIndex).getName();
					// The renamed argument is rebuilt from its inner expression with the
					// refactored field name.
					r = r.getChild(0).createNamedExpr(newName);
				}
			}
			args.add(r);
		}
		
		TypecheckEnv env = TypecheckEnv.getBuiltinTypecheckEnv();

		if (refactor == null) {
			return new UnboundFunctionCall(args, refactoredFunction, loc);
		} else {
			// The call is redirected to a builtin named after the refactored schema, and the
			// refactored function child is not used.
			return new UnboundFunctionCall(args, new CBuiltinFunction(LocUtil.wrap(refactor.second.getName()), env.getStandardFunctions()), loc);
		}
	}


	/**
	 * Wraps reserved words and invalid identifiers. Other names are returned as given.
	 */
	private String wrapIdentifier(String id) {
		if (SSQLUtil.isReservedWord(id) || !Util.isValidIdentifier(id)) {
			id = Util.wrapExoticIdentifier(id);
		}
		return id;
	}
}
