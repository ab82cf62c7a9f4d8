/*
 * Model element for an exponential source with a mean; unset and isSet separate an explicit mean
 * from none given.
 */
package com.melnodor.sbfs1;

import org.eclipse.emf.ecore.EObject;

/**
 * A representation of the model object '<em><b>SourceExp</b></em>' of the legacy (FS1) .sbfs format.
 */
public interface SourceExp extends EObject {
	double getMean();

	void setMean(double value);


	void unsetMean();

	boolean isSetMean();

} // SourceExp
