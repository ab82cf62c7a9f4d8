/*
 * Model element for an enum source, holding only a string ref that is read and written as given.
 */
package com.melnodor.sbfs1;

import org.eclipse.emf.ecore.EObject;

/**
 * A representation of the model object '<em><b>SourceEnum</b></em>' of the legacy (FS1) .sbfs format.
 */
public interface SourceEnum extends EObject {
	String getRef();

	void setRef(String value);

} // SourceEnum
