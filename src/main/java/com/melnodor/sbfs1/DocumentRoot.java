/*
 * EMF root object of a parsed legacy .sbfs document: mixed content, namespace prefix and
 * schema-location maps, and the one FeedSimulation it holds.
 */
package com.melnodor.sbfs1;

import org.eclipse.emf.common.util.EMap;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.FeatureMap;

/**
 * A representation of the model object '<em><b>DocumentRoot</b></em>' of the legacy (FS1) .sbfs format.
 */
public interface DocumentRoot extends EObject {
	FeatureMap getMixed();

	EMap getXMLNSPrefixMap();

	EMap getXSISchemaLocation();

	FeedSimulation getFeedSimulation();

	void setFeedSimulation(FeedSimulation value);

} // DocumentRoot
