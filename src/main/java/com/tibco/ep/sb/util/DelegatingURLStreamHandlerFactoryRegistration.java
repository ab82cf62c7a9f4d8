package com.tibco.ep.sb.util;

import java.net.URLStreamHandlerFactory;

/**
 * Similar to {@link URLStreamHandlerFactoryRegistration}.  But when there is a match,
 * an Object of type URLStreamHandlerFactory will be used to perform the actual work,
 * instead of the runtime creating an instance of a class.
 * This allows more flexibility, to use customized URLStreamHandlerFactorys.
 *
 */
public interface DelegatingURLStreamHandlerFactoryRegistration {

	/**
	 * Returns the factory responsible for creating the URLStreamHandler instances
	 * that should be used for the associated protocol.
	 * <p>
	 * It is the responsibility of the user to ensure this object is thread safe.
	 * @return The factory.  Should not return null.
	 */
	URLStreamHandlerFactory getFactory();

	/**
	 * Does this factory support the specified protocol?  In other words, will it
	 * allow the protocol handler to be created?
	 * <p>
	 * It is a best practice for the implementation of this method to not throw any
	 * exceptions, so that it doesn't affect other factory lookups.
	 * @param protocol The specific protocol to check
	 * @return If the factory supports the protocol, then it should
	 * return true, otherwise it should return false.
	 */
	boolean supports(String protocol);

}
