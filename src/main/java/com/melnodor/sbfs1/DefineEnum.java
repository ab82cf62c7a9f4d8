/*
 * EMF model interface for an enumeration definition in the legacy .sbfs format: a name plus a list
 * of EnumValue entries.
 */
package com.melnodor.sbfs1;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;

/**
 * A representation of the model object '<em><b>DefineEnum</b></em>' of the legacy (FS1) .sbfs format.
 */
public interface DefineEnum extends EObject {
	/**
	 * The 'value' elements, of type {@link EnumValue}.
	 */
	EList getValue();

	String getName();

	void setName(String value);

} // DefineEnum
