/*
 * Model element for a step source with the same four unsettable doubles as the random walk (delta,
 * max, min, start), plus a cycle kept as a string that has no unset or isSet pair.
 */
package com.melnodor.sbfs1;

import org.eclipse.emf.ecore.EObject;

/**
 * A representation of the model object '<em><b>SourceStep</b></em>' of the legacy (FS1) .sbfs format.
 */
public interface SourceStep extends EObject {
	String getCycle();

	void setCycle(String value);

	double getDelta();

	void setDelta(double value);


	void unsetDelta();

	boolean isSetDelta();

	double getMax();

	void setMax(double value);


	void unsetMax();

	boolean isSetMax();

	double getMin();

	void setMin(double value);


	void unsetMin();

	boolean isSetMin();

	double getStart();

	void setStart(double value);


	void unsetStart();

	boolean isSetStart();

} // SourceStep
