package com.melnodor.sb.ir;

import com.melnodor.sb.ir.event.ReferenceListener;
import com.melnodor.sb.ir.metadata.AttrString;
import com.melnodor.sb.ir.metadata.Desc;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Util;

import java.util.List;

/**
 * A reference is empty, named (refName) or private (an owned, nameless object). A bound object can
 * sit on top of either form. Named and private never coexist. getChildren leaves out the bound
 * object, so traversals see only the name or the private object.
 */
public abstract class ReferenceIr<Ir extends NamedIrObj,P> extends BaseIr
{
	protected ReferenceIr(
		Desc<String> refNameDesc,
		LocatedItem location,
		Class<Ir> refClass)
	{
		super(location);
		this.refName = new AttrString(refNameDesc, location);
		this.privateObj = ObjPtrIr.create(location, refClass);
		this.boundObj = ObjPtrIr.create(location, refClass);
		this.assertValid();
	}

	@Override
	public List<? extends IrObj> getChildren()
	{
		return children(this.refName, this.privateObj);
	}

	@Override
	public <Ex extends Exception> void visit(IrVisitor<Ex> visitor) throws Ex
	{
		visitor.acceptReference(this);
	}
	
	/**
	 * Binds this reference to the object it currently refers to, looking up
	 * named references in the given provider.
	 * <P>
	 * To ultimately unbind this reference after having bound it, either call
	 * {@link #unbind()} to convert this reference to a named reference, or 
	 * call {@link #unbindToPrivate()} to turn this reference into a private reference. 
	 * 
	 * @param provider the provider to bind the reference to
	 */
	public void bind(P provider)
	{
		setBound(getReferenced(provider));
	}

	public void setBound(Ir obj)
	{
		this.boundObj.setReference(obj);
		assertValid();
	}
	
	/**
	 * Unbinds this reference, replacing it with the private object.
	 * <P> 
	 * If this reference is not bound, then an assertion will fail.
	 */
	public void unbindToPrivate()
	{
		// The bound slot is cleared first because setPrivate asserts the reference is unbound.
		assert (isBound());
		Ir ir = this.boundObj.get();
		this.boundObj.clear();
		this.setPrivate(ir);
		assertValid();
	}
	
	/**
	 * Unbinds this reference, either to a private reference or to a named reference.
	 * <P>
	 * If this reference is not bound, than an assertion will fail.
	 * <P>
	 * If the bound object has no name, the unbound reference becomes a private reference;
	 * otherwise it becomes a named reference with the bound object's name.
	 */
	public void unbind()
	{
		assert (isBound());
		Ir ir = this.boundObj.get();
		this.boundObj.clear();
		// A nameless bound object becomes private. Otherwise only its name is kept and the object
		// is dropped.
		if ( ir.name().isEmpty() ) {
			this.setPrivate(ir);
		}
		else {
			this.setRefName(ir.name().getLocated());
		}
		assertValid();
	}	

	public Ir getBound()
	{
		return this.boundObj.get();
	}

	@Override
	protected void setImpl(IrObj other, LocatedItem location, DeepOrShallowCopy deepOrShallow) throws CloneNotSupportedException
	{
		if ( other instanceof ReferenceIr ) {
			@SuppressWarnings("unchecked")
			ReferenceIr<Ir,P> otherRef = (ReferenceIr<Ir,P>) other;
			// The named or private form is copied first. clear() asserts the reference is unbound,
			// so an empty source must not be copied onto a bound target. A deep copy also clones
			// the private object.
			if ( otherRef.isNamed() )  {
				this.setRefName(otherRef.getRefName());
			}
			else if ( otherRef.isPrivate() ) {
				if (deepOrShallow == DeepOrShallowCopy.SHALLOW) {
					this.setPrivate(otherRef.getPrivate());
				}
				else {
					this.setPrivate(Util.clone(otherRef.getPrivate()));
				}
			}
			else {
				this.clear();
			}
			// The bound state is applied last. An unbound source leaves this reference's bound
			// object as it was.
			if ( otherRef.isBound() ) {
				if (deepOrShallow == DeepOrShallowCopy.SHALLOW) {
					this.boundObj.set(otherRef.getBound());
				}
				else {
					this.boundObj.set(Util.clone(otherRef.getBound()));
				}
			}
		}
		else {  // assume we were handed the thing we refer to
			// setReferenced asserts this is impossible if we're bound).
			@SuppressWarnings("unchecked")
			Ir obj = (Ir) other;
			this.setReferenced(obj);
		}
		assertValid();
	}

	public Ir getReferenced(P provider)
	{
		// Precedence is bound, then private, then a name lookup. An empty reference yields null.
		if ( isBound() ) return this.boundObj.get();
		if ( isPrivate() ) return this.getPrivate();
		if ( isNamed() ) return lookupByName(provider, this.getRefName());

		return null;
	}

	protected abstract Ir lookupByName(P provider, String refName);

	protected void setReferenced(Ir namedObj)
	{
		assert !isBound();
		// A null object empties the reference. A nameless object is stored privately. A named
		// object is stored only by its name.
		if ( namedObj == null ) clear();
		else if ( namedObj.getName() == null ) setPrivate(namedObj);
		else setRefName(namedObj.name().getLocated());
		assertValid();
	}

	public Ir getPrivate()
	{
		return this.privateObj.get();
	}

	public boolean isPrivate()
	{
		return !this.privateObj.isEmpty();
	}

	public boolean isNamed()
	{
		return !this.refName().isEmpty();
	}

	public boolean isBound()
	{
		return !this.boundObj.isEmpty();
	}

	public boolean isParameterized()
	{
		return refName().isModuleParam();
	}
	
	public boolean isEmpty()
	{
		return this.privateObj().isEmpty() && this.refName().isEmpty() && this.boundObj.isEmpty();
	}

	public void setPrivate(Ir privateObj)
	{
		assert !isBound();
		this.firePreSet(null);
		// The change event reports the previous private object, or else the previous name, as the
		// old value.
		LocatedItem oldVal = this.isPrivate() ? this.privateObj().get(): this.refName().getLocated();
		this.privateObj().set(privateObj);
		// This strips the stored object's name, so privateObj must be non-null. The caller's
		// object is changed too.
		this.getPrivate().name().set((LocatedString) null);
		this.refName().set((LocatedString) null);
		this.assertValid();
		this.firePostSet(null);
		this.fireChanged(privateObj, oldVal);
	}

	/**
	 * Unlike setPrivate, this never asserts the reference is unbound. It clears any bound object
	 * itself.
	 */
	public void setRefName(LocatedString name)
	{
		this.firePreSet(null);
		LocatedItem oldVal = this.isPrivate() ? this.privateObj().get(): this.refName().getLocated();
		this.refName().set(name);
		this.privateObj().clear();
		this.boundObj.clear();
		this.assertValid();
		this.firePostSet(null);
		this.fireChanged(name, oldVal);
	}
	
	/** Uses the located source annotation of <code>{@link #refName}</code>. */
	public void setRefName(String name)
	{
		// The new name takes the location of the existing refName attribute.
		this.setRefName(LocatedString.wrap(name, this.refName));
	}

	public String getRefName()
	{
		return this.refName.get();
	}

	public void clear()
	{
		// Only the name and private object are cleared, so a bound reference is rejected.
		assert !isBound();
		this.assertValid();
		this.refName().set((LocatedString) null);
		this.privateObj().set(null);
	}
	
	private AttrString refName() {
		return this.refName;
	}
	
	private ObjPtrIr<Ir> privateObj() {
		return this.privateObj;
	}

	@Override
	public String toString()
	{
		String ret = "";
		if(isBound()) ret = "BOUND: ";
		if ( this.isPrivate() ) {
			ret += "(" + this.getPrivate() + ")";
		}
		else if ( this.isNamed() ) {
			ret += "(" + this.refName().get() + ")";
		}
		else ret += "<empty>";
		return ret;
	}

	/**
	 * Checks that named and private are mutually exclusive and that every state is exactly one of
	 * private, named, bound-only or empty.
	 */
	private void assertValid()
	{
		if ( isPrivate() ) {
			assert this.getPrivate() != null;
			assert !isNamed();
			assert !isEmpty();
		}
		else if ( isNamed() ) {
			assert !this.refName.isEmpty();
			assert !isPrivate();
			assert !isEmpty();
		}
		else if(isBound()) {
			assert !isEmpty();
		}
		else if ( isEmpty() ) {
			assert !isNamed();
			assert !isPrivate();
			assert !isBound();
		}
		else{
			assert false;
		}
	}

	public Desc<String> getDesc()
	{
		return this.refName().getDesc();
	}
	
	/**
	 * The provider is not consulted. Only name and private-object changes reach the listener, and
	 * bound changes do not.
	 */
	public void addListeners(ReferenceListener<Ir, P> listener, P provider)
	{
		this.refName().addListener(listener.getNameChangeListener());
		this.privateObj().addListener(listener.getPrivateObjListener());
	}
	
	public void removeListeners(ReferenceListener<Ir, P> listener, P provider)
	{
		this.refName().removeListener(listener.getNameChangeListener());
		this.privateObj().removeListener(listener.getPrivateObjListener());
	}

	private final AttrString refName;
	private final ObjPtrIr<Ir> privateObj;
	private final ObjPtrIr<Ir> boundObj;
}
