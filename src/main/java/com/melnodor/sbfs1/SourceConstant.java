/*
 * Model element for a constant source; its value is typed Object, so any kind of value may be
 * held.
 */
package com.melnodor.sbfs1;

import org.eclipse.emf.ecore.EObject;

/**
 * A representation of the model object '<em><b>SourceConstant</b></em>' of the legacy (FS1) .sbfs format.
 */
public interface SourceConstant extends EObject {
	Object getValue();

	void setValue(Object value);

} // SourceConstant
