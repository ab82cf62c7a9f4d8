/*
 * EMF model interface pairing a name with a value, both held as text; a conditional field case
 * holds a list of these pairs.
 */
package com.melnodor.sb.feedsim.model.FeedSim;

import org.eclipse.emf.ecore.EObject;

/**
 * A representation of the model object '<em><b>Case Enum Name And Value</b></em>'.
 */
public interface CaseEnumNameAndValue extends EObject {
	/**
	 * Returns the value of the '<em><b>Name</b></em>' attribute.
	 */
	String getName();

	/**
	 * Setting a value notifies any attached EMF adapters.
	 */
	void setName(String value);

	/**
	 * Returns the value of the '<em><b>Value</b></em>' attribute.
	 */
	String getValue();

	void setValue(String value);

} // CaseEnumNameAndValue
