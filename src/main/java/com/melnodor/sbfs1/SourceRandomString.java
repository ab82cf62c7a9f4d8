/*
 * Model element for a random string source with one boolean, randomLength; isSet tells a given
 * false from the flag being absent.
 */
package com.melnodor.sbfs1;

import org.eclipse.emf.ecore.EObject;

/**
 * A representation of the model object '<em><b>SourceRandomString</b></em>' of the legacy (FS1) .sbfs format.
 */
public interface SourceRandomString extends EObject {
	boolean isRandomLength();

	void setRandomLength(boolean value);


	void unsetRandomLength();

	boolean isSetRandomLength();

} // SourceRandomString
