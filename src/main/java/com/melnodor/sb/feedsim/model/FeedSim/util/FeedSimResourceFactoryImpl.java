/*
 * Creates a FeedSimResourceImpl for each URI given to the factory, so EMF loads and saves FeedSim
 * models through that resource class.
 */
package com.melnodor.sb.feedsim.model.FeedSim.util;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.impl.ResourceFactoryImpl;

public class FeedSimResourceFactoryImpl extends ResourceFactoryImpl {
	public static final String copyright = "(c) 2006-2020 Example Corp.";

	@Override
	public Resource createResource(URI uri) {
		Resource result = new FeedSimResourceImpl(uri);
		return result;
	}

}
