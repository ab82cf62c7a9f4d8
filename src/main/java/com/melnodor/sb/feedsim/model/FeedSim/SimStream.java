/*
 * Interface for a named stream in a simulation. A stream owns a schema and processing options. It
 * also carries two untyped Object values, which the package declares transient and volatile.
 */
package com.melnodor.sb.feedsim.model.FeedSim;

import org.eclipse.emf.ecore.EObject;

/**
 * A representation of the model object '<em><b>Sim Stream</b></em>'.
 */
public interface SimStream extends EObject {
	/**
	 * Returns the value of the '<em><b>Name</b></em>' attribute.
	 */
	String getName();

	void setName(String value);

	/**
	 * Returns the value of the '<em><b>Schema</b></em>' containment reference.
	 */
	SimSchema getSchema();

	void setSchema(SimSchema value);

	/**
	 * Returns the value of the '<em><b>Processing Options</b></em>' containment reference.
	 */
	ProcessingOptions getProcessingOptions();

	void setProcessingOptions(ProcessingOptions value);

	/**
	 * Returns the value of the '<em><b>SB Schema</b></em>' attribute.
	 */
	Object getSBSchema();

	/**
	 * The package declares SBSchema transient and volatile, so it is never written out with the
	 * model. Any value placed here is present only at runtime.
	 */
	void setSBSchema(Object value);

	/**
	 * Returns the value of the '<em><b>SB Stream Properties</b></em>' attribute.
	 */
	Object getSBStreamProperties();

	/**
	 * Like SBSchema, this is transient and volatile. It does not survive save and load.
	 */
	void setSBStreamProperties(Object value);

} // SimStream
