/*
 * EMF model interface for a DefineEnum entry: its mixed content plus a weight kept as a string.
 */
package com.melnodor.sbfs1;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.FeatureMap;

/**
 * A representation of the model object '<em><b>EnumValue</b></em>' of the legacy (FS1) .sbfs format.
 */
public interface EnumValue extends EObject {
	FeatureMap getMixed();

	String getWeight();

	void setWeight(String value);

} // EnumValue
