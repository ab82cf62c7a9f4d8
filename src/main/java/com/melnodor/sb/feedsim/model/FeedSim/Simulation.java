/*
 * Interface for the top of the model: a simulation with a description and a list of streams. The
 * package declares the streams list as containment with no upper bound.
 */
package com.melnodor.sb.feedsim.model.FeedSim;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;

/**
 * A representation of the model object '<em><b>Simulation</b></em>'.
 */
public interface Simulation extends EObject {
	/**
	 * Returns the value of the '<em><b>Description</b></em>' attribute.
	 */
	String getDescription();

	void setDescription(String value);

	/**
	 * Returns the value of the '<em><b>Sim Streams</b></em>' containment reference.
	 */
	EList<SimStream> getSimStreams();

} // Simulation
