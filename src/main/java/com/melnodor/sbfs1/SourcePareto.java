/*
 * Model element for a Pareto source with shape and scale doubles; each has unset and isSet, so an
 * absent parameter can be told from one given explicitly.
 */
package com.melnodor.sbfs1;

import org.eclipse.emf.ecore.EObject;

/**
 * A representation of the model object '<em><b>SourcePareto</b></em>' of the legacy (FS1) .sbfs format.
 */
public interface SourcePareto extends EObject {
	double getShape();

	void setShape(double value);


	void unsetShape();

	boolean isSetShape();

	double getScale();

	void setScale(double value);


	void unsetScale();

	boolean isSetScale();

} // SourcePareto
