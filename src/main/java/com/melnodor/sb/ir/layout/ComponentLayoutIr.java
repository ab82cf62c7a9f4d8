/*
 * Named layout element, registered under the descriptor name component, that owns exactly one box
 * layout. The box layout is reported among the children after those of the named object, visits
 * dispatch to the component layout callback, and bounds queries are delegated to the box layout.
 */
package com.melnodor.sb.ir.layout;

import com.melnodor.sb.ir.IrObj;
import com.melnodor.sb.ir.NamedIrObj;
import com.melnodor.sb.ir.metadata.ElementDescriptor;
import com.melnodor.sb.ir.parameters.BoxLayoutIr;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;

import java.util.List;

@ElementDescriptor(name="component")
public class ComponentLayoutIr extends NamedIrObj {

	private final BoxLayoutIr boxLayout;
	
	public ComponentLayoutIr(LocatedItem location) {
		super(location);
		// The box layout is created once and is final; the two-argument constructor copies into it
		// rather than replacing it.
		this.boxLayout = new BoxLayoutIr(location);
	}

	public ComponentLayoutIr(LocatedString name, BoxLayoutIr boxLayout) {
		// The given layout serves as the location for this object and its new box layout, which is
		// then set from that layout.
		this(boxLayout);
		this.name().set(name);
		this.boxLayout.set(boxLayout);
	}
	
	@Override
	public List<? extends IrObj> getChildren() {
		return childrenWithSuper(super.getChildren(), boxLayout);
	}

	@Override
	public <T extends Exception> void visit(IrVisitor<T> visitor) throws T {
		visitor.acceptComponentLayout(this);
	}

	public BoxLayoutIr boxLayout() {
		return boxLayout;
	}
	
	public boolean hasBounds() {
		return boxLayout().hasBounds();
	}
}
