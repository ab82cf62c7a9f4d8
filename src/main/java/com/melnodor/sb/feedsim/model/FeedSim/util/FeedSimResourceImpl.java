/*
 * EMF XML resource for simulation files, configured in the constructor so every save writes UTF-8
 * and every load records any unknown features it meets.
 */
package com.melnodor.sb.feedsim.model.FeedSim.util;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.xmi.XMLResource;
import org.eclipse.emf.ecore.xmi.impl.XMLResourceImpl;

/**
 * The resource for new-format .sbfs files: plain XML whose root is a FeedSim Simulation in the
 * package namespace. Saved files are UTF-8 and references between fields are written as URI
 * fragments.
 */
public class FeedSimResourceImpl extends XMLResourceImpl {
	public static final String copyright = "(c) 2006-2020 Example Corp.";

	public FeedSimResourceImpl(URI uri) {
		super(uri);
		getDefaultSaveOptions().put(XMLResource.OPTION_ENCODING, "UTF-8");
		getDefaultLoadOptions().put(XMLResource.OPTION_RECORD_UNKNOWN_FEATURE, Boolean.TRUE);
	}

} //FeedSimResourceImpl
