/*
 * Keeps a given listener attached to whatever object a reference currently points at.
 * addSubListeners registers this object on a ReferenceIr and attaches the wrapped listener to the
 * resolved target; removeSubListeners undoes both. The two inner listeners handle a change of the
 * referenced name or of a directly held object: they detach from the old target, attach to the new
 * one and report it through refChanged. Subclasses supply lookupByName and refChanged, and may
 * override getSubElement to listen to part of the target. The hierarchical callbacks do nothing.
 */
package com.melnodor.sb.ir.event;

import com.melnodor.sb.ir.IrObj;
import com.melnodor.sb.ir.NamedIrObj;
import com.melnodor.sb.ir.ReferenceIr;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Util;

public abstract class ReferenceListener<Ir extends NamedIrObj, P> implements IrHierarchicalListener {
	
	// Listener for changes of the referenced name: moves the sub element
	// listener from the previously referenced object to the newly referenced one.
	private final IrListener nameChangeListener = new BaseIrListener() {
		@Override public void irChanged(IrObj changed, LocatedItem newValue, LocatedItem oldValue) {
			// Both values are cast to LocatedString, so this listener belongs only on name values;
			// if the old name no longer resolves, nothing is detached.
			if (!Util.isEmpty((LocatedString) oldValue)) {
				Ir oldRef = lookupByName(oldValue.toString());
				if (oldRef != null) {
					removeSubElementListener(oldRef);
				}
			}

			if (!Util.isEmpty((LocatedString) newValue)) {
				Ir newReferenced = lookupByName(newValue.toString());
				if (newReferenced != null) {
					addSubElementListener(newReferenced);
				}
				// refChanged runs even when the new name resolves to nothing, passing null, so
				// subclasses treat an unresolved name like an empty one.
				refChanged(newReferenced);
			} else {
				refChanged(null);
			}
		}
	};

	// Listener for changes of a directly held referenced object.
	private final IrListener privateObjListener = new BaseIrListener() {
		@Override public void irChanged(IrObj changed, LocatedItem newValue, LocatedItem oldValue) {
			// Values are cast straight to Ir, so this listener suits references that hold the
			// object itself rather than its name.
			if (oldValue != null) {
				removeSubElementListener((Ir) oldValue);
			}

			if (newValue != null) {
				addSubElementListener((Ir) newValue);
				refChanged((Ir) newValue);
			} else {
				refChanged(null);
			}
		}
	};

	private final P provider;
	/**
	 * The listener moved between targets; both inner listeners and the add and remove paths use
	 * this same instance.
	 */
	private IrListener listener;

	protected ReferenceListener(P provider, IrListener listener) {
		this.provider = provider;
		this.listener = listener;
	}
	
	/**
	 * Default attaches to the referenced object itself; add and remove both go through this hook,
	 * so an override must return the same element for the same target.
	 */
	protected IrObj getSubElement(Ir referencedObj) {
		return referencedObj;
	}
    
	public abstract void refChanged(Ir referenced);

	@Override
	public void irChanged(IrObj changed, LocatedItem newValue, LocatedItem oldValue) {

	}

	@Override
	public void irChildAdded(IrObj parent, IrObj added) {

	}

	@Override
	public void irChildRemoved(IrObj parent, IrObj removed) {

	}
	
	@Override
	public void irPreSet(IrObj objectBeingSet, IrObj objectBeingSetTo) {

	}

	@Override
	public void irPostSet(IrObj objectBeingSet, IrObj objectBeingSetTo) {

	}
	
	public abstract Ir lookupByName(String name);

	public IrListener getNameChangeListener() {
		return nameChangeListener;
	}
	
	public IrListener getPrivateObjListener() {
		return privateObjListener;
	}

	protected P getProvider() {
		return provider;
	}
	
	@Override
	public void addSubListeners(IrObj root) {
		if (root instanceof ReferenceIr) {
			ReferenceIr<Ir, P> ref = (ReferenceIr<Ir, P>) root;
			ref.addListeners(this, provider);
			// An empty reference is not resolved at all, and a reference that fails to resolve
			// returns null, so no listener is attached.
			if (!ref.isEmpty()) {
				Ir referenced = ref.getReferenced(provider);
				if (referenced != null) {
					addSubElementListener(referenced);
				}
			}
		}
	}

	@Override
	public void removeSubListeners(IrObj root) {
		if (root instanceof ReferenceIr) {
			ReferenceIr<Ir, P> ref = (ReferenceIr<Ir, P>) root;
			ref.removeListeners(this, provider);
			// The target is resolved again at removal time, so the listener is detached from
			// whatever the reference points at now.
			if (!ref.isEmpty()) {
				Ir referenced = ref.getReferenced(provider);
				if (referenced != null) {
					removeSubElementListener(referenced);
				}
			}
		}
	}
	
	private void addSubElementListener(Ir referenced) {
		getSubElement(referenced).addListener(listener);
	}
	
	private void removeSubElementListener(Ir referenced) {
		getSubElement(referenced).removeListener(listener);
	}
}
