package com.melnodor.sbfs1;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;

/**
 * A representation of the model object '<em><b>FeedSimulation</b></em>' of the legacy (FS1) .sbfs format.
 */
public interface FeedSimulation extends EObject {
	/**
	 * The 'property' elements, of type {@link Property}.
	 */
	EList getProperty();

	/**
	 * The 'define-enum' elements, of type {@link DefineEnum}.
	 */
	EList getDefineEnum();

	/**
	 * The 'stream' elements, of type {@link Stream}.
	 */
	EList getStream();

} // FeedSimulation
