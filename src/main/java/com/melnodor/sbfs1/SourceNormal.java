/*
 * Model element for a normal source, shaped like the log-normal one: mean and stddev doubles, each
 * with its own unset and isSet pair.
 */
package com.melnodor.sbfs1;

import org.eclipse.emf.ecore.EObject;

/**
 * A representation of the model object '<em><b>SourceNormal</b></em>' of the legacy (FS1) .sbfs format.
 */
public interface SourceNormal extends EObject {
	double getMean();

	void setMean(double value);


	void unsetMean();

	boolean isSetMean();

	double getStddev();

	void setStddev(double value);


	void unsetStddev();

	boolean isSetStddev();

} // SourceNormal
