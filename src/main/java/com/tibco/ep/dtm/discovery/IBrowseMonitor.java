/*
 * Receives the results of Browse round by round; every call is made from the browse thread, one
 * after another.
 */
package com.tibco.ep.dtm.discovery;

import java.util.Map;

/**
 * Told by a {@link Browse} of the services that appear, change or go away.
 */
public interface IBrowseMonitor
{
    /**
     * @param watchedProperties the values of the watched properties the service has
     */
    void serviceAdded(IService service, Map<String, String> watchedProperties);

    /**
     * Called once for each name that the previous successful round had but the current round
     * lacks.
     */
    void serviceRemoved(IService service);

    /**
     * A watched property of a service changed.
     */
    void serviceChanged(IService service, Map<String, String> newValues, Map<String, String> previousValues);

    /**
     * A lookup failed; browsing goes on.
     */
    void error(DiscoveryException cause);
}
