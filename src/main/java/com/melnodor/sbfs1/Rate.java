/*
 * Model element for a stream rate as a per-second double; unset and isSet tell an explicit value
 * from an absent one.
 */
package com.melnodor.sbfs1;

import org.eclipse.emf.ecore.EObject;

/**
 * A representation of the model object '<em><b>Rate</b></em>' of the legacy (FS1) .sbfs format.
 */
public interface Rate extends EObject {
	double getPerSecond();

	void setPerSecond(double value);


	void unsetPerSecond();

	boolean isSetPerSecond();

} // Rate
