/*
 * Model element holding one FS1 property as a name string and a value string, each read and
 * written as given.
 */
package com.melnodor.sbfs1;

import org.eclipse.emf.ecore.EObject;

/**
 * A representation of the model object '<em><b>Property</b></em>' of the legacy (FS1) .sbfs format.
 */
public interface Property extends EObject {
	String getName();

	void setName(String value);

	String getValue();

	void setValue(String value);

} // Property
