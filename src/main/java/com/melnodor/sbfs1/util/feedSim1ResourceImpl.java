/*
 * Gives the FS1 model an XML resource class whose only code is a constructor handing the URI to
 * XMLResourceImpl, so all loading and saving comes from that superclass.
 */
package com.melnodor.sbfs1.util;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.xmi.impl.XMLResourceImpl;

/**
 * The resource of the FS1 format: plain XML read and written with the options that
 * feedSim1ResourceFactoryImpl sets (extended metadata, encoded attribute style).
 * @see com.melnodor.sbfs1.util.feedSim1ResourceFactoryImpl
 */
public class feedSim1ResourceImpl extends XMLResourceImpl {
	public static final String copyright = "(c) 2006-2020 Example Vendor";

	public feedSim1ResourceImpl(URI uri) {
		super(uri);
	}

} //feedSim1ResourceImpl
