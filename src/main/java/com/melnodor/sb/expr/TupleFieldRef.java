/*
 * A bound expression leaf that names one field of the tuple identified by a TupleHandle. During
 * code generation it asks the generation context for that field and coerces the result to its own
 * declared type. Equality and hashing depend only on the handle and the field name, so two refs
 * that differ only in type or location count as equal. The substitute and rewrite methods replace
 * the ref only when its handle is the very handle passed in (compared by identity): through a
 * name-keyed substitution map, a move to a new handle with optional renaming, a member reference
 * on a new expression, or a mangled field of a stream's schema.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.Schema;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.expr.type.CUtil;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.runtime.AppUtil;
import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.text.MessageFormat;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This represents a reference to a tuple typedef field.  Note
 * that this is a 'fake' part of the expression tree since it is not actually
 * an operation on a value; generally it is replaceable with a variable name.
 * 
 * Also, when the substitute operation is called with this expression, the op
 * should return the replacement expression.
 */
public class TupleFieldRef extends CExpr {

    /**
     * Identifies the tuple the field is read from; it is part of equality and of the cached hash,
     * so it must not change after construction.
     */
    private final TupleHandle handle;
    private final String fieldName;

    public TupleFieldRef(TupleHandle handle, Schema.Field field) {
        this(Location.NOWHERE, handle, field);
    }

    public TupleFieldRef(CType type, TupleHandle handle, String name) {
        this(Location.NOWHERE, type, handle, name);
    }

    /**
     * The expression type is derived from the schema field through CUtil.toCType, and only the
     * field's name is kept.
     */
    public TupleFieldRef(Location loc, TupleHandle handle, Schema.Field field) {
        this(loc, CUtil.toCType(field), handle, field.getName());
    }

    /**
     *  {@inheritDoc}
     */
    public Set<TupleFieldRef> getFunctionalInputs() {
        // A field reference depends on no other input than itself, so the set always holds exactly
        // this one ref.
        Set<TupleFieldRef> ret = new HashSet<TupleFieldRef>();
        ret.add(this);
        return ret;
    }

    /**
     *  {@inheritDoc}
     */
    public boolean isPurelyFunctional() {
        return true;
    }

    /**
     *  {@inheritDoc}
     */
    public boolean isStaticallyEvaluatable() {
        // The value is read from a tuple during generation, so it cannot be folded at compile
        // time.
        return false;
    }

    public TupleFieldRef(Location loc, CType type, TupleHandle handle, String name) {
        super(loc, type);
        this.handle = handle;
        this.fieldName = name;
    }

    @Override
    public TupleFieldRef getInnerFieldReference() {
        return this;
    }

    /**
     * Looks the field up by name in the item's schema; a failed lookup surfaces as a
     * TupleException from this constructor.
     */
    public TupleFieldRef(TupleItem tupleItem, String name) throws TupleException {
        this(tupleItem.getTupleHandle(), tupleItem.getSchema().getField(name));
    }

    public String getFieldName() {
        return fieldName;
    }

    public LocatedString getName() {
        return LocatedString.wrap(this.fieldName, this.getLocation());
    }

    public TupleHandle getTupleHandle() {
        return handle;
    }

    @Override
    protected CValue calculateImpl(GenerationContext genCtxt) {
        // The context may return a value whose type differs from the declared one; it is accepted
        // only when Coercer allows the conversion, and any other type throws
        // IllegalStateException.
        CValue val = genCtxt.dereferenceField(handle, getFieldName(), getType());
        if(!Coercer.canCoerce(val.getType(), getType())) {
            throw new IllegalStateException(Msg.format("Dereferenced field \"{0}\" of type {1} but got type {2}", getFieldName(),
                                                    getType(), val.getType()));
        }
        return getType().coerceFrom(val);
    }

    @Override
    protected String getStringRepImpl() {
        return ExprUtil.handleExoticIdentifier(getFieldName());
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (o instanceof TupleFieldRef) {
            TupleFieldRef r = (TupleFieldRef) o;
            // Type and location are left out of the comparison, which matches hashCode below.
            return (this.handle.equals(r.handle)) 
                && (getFieldName().equals(r.getFieldName()));
        }
        return false;
    }

    @Override
    public int hashCode() {
        // The hash is computed once and cached in hashVal; this holds only because handle and
        // fieldName are final.
        if (computed) {
            return this.hashVal;
        }
        computed = true;
        return this.hashVal = this.handle.hashCode() ^ getFieldName().hashCode();
    }
    
    public boolean exprEquals(TypedExpr o) {
        return this.equals(o);
    }

    private int hashVal = 0;
    private boolean computed = false;

    public int exprHashCode() {
        return this.hashCode();
    }
    
    @Override
    public AggregateExpr substitute(TupleHandle handle, Map<String, AggregateExpr> substitutes) throws ExprException {
        // Handles are compared by identity here, not with equals.
        if (this.getTupleHandle() == handle) {
            if (substitutes.containsKey(Loc.unwrap(getName()))) {
                AggregateExpr ret = substitutes.get(Loc.unwrap(getName()));
                // If this ref had to be parenthesized, the replacement taken from the map is
                // changed in place: a rep of "a+b" becomes "(a+b)" and the replacement is flagged
                // as needing parens.
                if (needsParens()) {
                    ret.setStringRep("(" + ret.getStringRep() + ")");
                    ret.setNeedsParens(true);
                }
                return ret;
            }
        }
        return super.substitute(handle, substitutes);
    }

    @Override
    public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
        // A field ref has no children, so it is returned unchanged.
        assert(children.isEmpty());
        return this;
    }


    @Override
    public AggregateExpr rewrite(TupleHandle origTupleHandle,
                                 TupleHandle newTupleHandle,
                                 Map<String, String> fieldNameMap) {
        TupleFieldRef ref = this;
        
        if (this.getTupleHandle() == origTupleHandle) {
            // With an empty map every ref on the old handle moves to the new handle under its own
            // name. With a map such as {a -> b}, ref a becomes b on the new handle, while ref c
            // has no entry and stays on the old handle.
            if (Util.isEmpty(fieldNameMap)) {
                ref = new TupleFieldRef(ref.getType(), newTupleHandle, ref.getFieldName());
            } else {
                String mappedFieldName = Util.get(fieldNameMap, ref.getFieldName());
                if (mappedFieldName != null) {
                    ref = new TupleFieldRef(ref.getType(), newTupleHandle, mappedFieldName);
                }
            }
            Msg.debug2("New handle for {0}, old one was {1}", ref.getTupleHandle(), origTupleHandle);
        }
        
        return ref;
    }

    @Override
    public AggregateExpr rewrite(TupleHandle origTupleHandle, AggregateExpr newExpr) {
        if (this.getTupleHandle() == origTupleHandle) {
            // Turns field x of the old handle into a member reference x on newExpr, keeping this
            // ref's location.
            AggregateExpr substExpr = new BoundMemberReference(getLocation(), newExpr, LocatedString.wrap(getFieldName(), getLocation()));
            Msg.debug2("New expr {0}, old one was {1}", substExpr, origTupleHandle);
            return substExpr;
        }
        return this;
    }
    
    @Override
    public AggregateExpr rewrite(Stream stream, Map<TupleHandle, String> tupleHandleToStreamName) throws TypecheckException {
        TupleFieldRef ref = this;
        
        // Refs whose handle has no stream name in the map are returned unchanged.
        String streamName = tupleHandleToStreamName.get(this.getTupleHandle());
        if (streamName != null) {
            // The stream's schema must hold the field under the name mangled from the stream name
            // and the field name; if it does not, the stream counts as not accessible.
            String mangledFieldName = AppUtil.mangleFieldName(streamName, this.getFieldName());
            if(!stream.getSchema().hasField(mangledFieldName)) {
                // bad result
                throw new TypecheckException(this, Msg.format("Stream {0} is not accessible", streamName, getFieldName()));
            }
            Schema.Field field;
            try {
                field = stream.getSchema().getField(mangledFieldName);
            } catch (TupleException e) {
                // should not happen
                throw new TypecheckException(e);
            }
            // The new ref takes the stream's handle and the type of the mangled schema field.
            ref = new TupleFieldRef(stream.getTupleHandle(), field);
        } else {
            Msg.debug("Did not rewrite TupleFieldRef " + this);
            Msg.debug2("because the streamName was null");
        }
        
        return ref;
    }

	public AggregateExpr bindSingle(ExprContext ctxt) throws ExprException {
		// The tuple expressions registered for this handle are tried in context order. The first
		// one holding the field name wins, and if none holds it an ExprException is thrown.
		List<CTupleExpr> options = ctxt.getTupleExprs(this.handle); 
		for(CTupleExpr tuple : options) {
			if(tuple.hasVariable(this.fieldName)) {
				return BoundMemberReference.validateAndCreate(tuple, LocatedString.wrap(this.fieldName, this.getLocation()));
			}
		}
		throw new ExprException(this.getLocation(), MessageFormat.format("Unable to find variable {0}", this.fieldName));
	}

    
}
