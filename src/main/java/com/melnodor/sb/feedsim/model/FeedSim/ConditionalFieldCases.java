package com.melnodor.sb.feedsim.model.FeedSim;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;

/**
 * A representation of the model object '<em><b>Conditional Field Cases</b></em>'.
 */
public interface ConditionalFieldCases extends EObject {
	/**
	 * Returns the value of the '<em><b>Field Depended On</b></em>' attribute.
	 */
	EList<String> getFieldDependedOn();

	/**
	 * Returns the value of the '<em><b>Cases</b></em>' containment reference.
	 */
	EList<ConditionalFieldCase> getCases();

} // ConditionalFieldCases
