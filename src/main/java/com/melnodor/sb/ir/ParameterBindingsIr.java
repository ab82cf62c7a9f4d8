package com.melnodor.sb.ir;

import com.melnodor.sb.ir.metadata.ElementDescriptor;
import com.melnodor.sb.ir.metadata.ListDesc;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.runtime.Params;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An ordered list of name/value bindings. List order is kept in every map and Params built from
 * it.
 */
@ElementDescriptor(name = "parameter-bindings")
public class ParameterBindingsIr extends ListIrObjs<ParameterBindingIr>
{
	public ParameterBindingsIr(LocatedItem location)
	{
		super(PARAMETER_BINDINGS, location);
	}

	@Override
	public <E extends Exception> void visit(IrVisitor<E> visitor) throws E
	{
		visitor.acceptParameterBindings(this);
	}
	
	public void setParam(String name, String value)
	{
		// Both plain strings take this list's location.
		setParam(LocatedString.wrap(name, this), LocatedString.wrap(value, this));
	}
	
	/** If a ParameterBindingIr with param name already
	 * exists in this List, sets the referenced parameter to value param. 
	 * Otherwise creates a new ParameterBindingIr, sets it to 
	 * reference param name and value param and adds it to this 
	 * list. */
	public void setParam(LocatedString name, LocatedString value)
	{
		// An existing binding keeps its place and only its value changes, so setParam never adds a
		// second binding with the same name. A new binding gets the list's location, not the
		// name's.
		ParameterBindingIr binding = getParam(LocatedString.unwrap(name));
		if ( binding == null ) {
			binding = new ParameterBindingIr(getLocation());
			binding.name().set(name);
			this.add(binding);
		}
		binding.value().set(value);
	}

	public ParameterBindingIr getParam(String name)
	{
		// Linear scan where the first match wins. Returns null when nothing matches. name must be
		// non-null.
		for ( ParameterBindingIr binding : this ) {
			if ( name.equals(binding.name().get()) ) {
				return binding;
			}
		}
		return null;
	}
	
	public Map<LocatedString, LocatedString> toMapLocated()
	{
		Map<LocatedString, LocatedString> ret = 
			new LinkedHashMap<LocatedString, LocatedString>();
		for ( ParameterBindingIr binding : this ) {
			// If the list holds duplicate names, the last value wins, but the key stays where it
			// first appeared.
			ret.put(binding.name().getLocated(), binding.value().getLocated());
		}
		return ret;
	}

	public Map<String, String> toMap()
	{
		Map<String, String> ret = new LinkedHashMap<String, String>();
		for ( ParameterBindingIr binding : this ) {
			ret.put(binding.name().get(), binding.value().get());
		}
		return ret;
	}
	
	/** Returns these ParameterBindingIrs as a Params object. If
	 *  value is missing will return the empty string. If you need to
	 *  know whether the value is specified call {@link #getParam(String)} 
	 *  and call value().isEmpty() on the result. */
	public Params toParams()
	{
		Params ret = new Params(getLocation());
		for ( ParameterBindingIr paramBinding : this ) {
			LocatedString val = paramBinding.value().getLocated();
			// An unset value becomes "" at the value's location, so Params never sees a null
			// value.
			if ( val == null ) val = LocatedString.wrap("", paramBinding.value().getLocation());
			ret.addParam(paramBinding.name().getLocated(), val);
		}
		return ret;
	}
	
	private static final ListDesc<ParameterBindingIr> PARAMETER_BINDINGS = 
		ListDesc.create(ParameterBindingIr.class);
}
