/*
 * Model element for a uniform source bounded by max and min doubles, each unsettable so an omitted
 * bound can be told from a given one.
 */
package com.melnodor.sbfs1;

import org.eclipse.emf.ecore.EObject;

/**
 * A representation of the model object '<em><b>SourceUniform</b></em>' of the legacy (FS1) .sbfs format.
 */
public interface SourceUniform extends EObject {
	double getMax();

	void setMax(double value);


	void unsetMax();

	boolean isSetMax();

	double getMin();

	void setMin(double value);


	void unsetMin();

	boolean isSetMin();

} // SourceUniform
