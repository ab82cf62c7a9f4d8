package com.tibco.ep.dtm.ha.routing;

import com.lanbeto.platform.KeyFieldValueList;
import com.lanbeto.platform.KeyManager;
import com.lanbeto.platform.KeyQuery;
import com.lanbeto.platform.LockMode;
import com.lanbeto.platform.ResourceUnavailableException;
import com.lanbeto.platform.annotation.Asynchronous;
import com.lanbeto.platform.annotation.Managed;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Managed
class Dispatcher {

    private static final Logger _LOGGER = LoggerFactory.getLogger(Dispatcher.class);

    private static final String NODE_NAME = System.getProperty("com.lanbeto.platform.node.name");
    private static final String ENGINE_NAME = System.getProperty("com.lanbeto.platform.engine.name");

    /**
     * Called when an asynchronous request is received. Dispatches that request to the
     * correct instance in this engine.
     *
     * @param routerName the router name
     * @param nodeName the node name
     * @param payload the tuple to process
     */
    @Asynchronous
    public void processAsyncRequest(String routerName, String nodeName, byte[] payload) {
        _LOGGER.trace("processAsyncRequest from node {} called on engine {}", nodeName, System.getProperty("com.lanbeto.platform.engine.name"));

        _processRequest(routerName, nodeName, payload);
    }

    /**
     * Called when a synchronous request is received. Dispatches that request to the
     * correct instance in this engine.
     *
     * @param routerName the router name
     * @param nodeName the node name
     * @param payload the tuple to process
     */
    public void processRequest(String routerName, String nodeName, byte[] payload) {
        _LOGGER.trace("processRequest from node {} called on engine {}", nodeName, System.getProperty("com.lanbeto.platform.engine.name"));

        _processRequest(routerName, nodeName, payload);
    }

    /**
     * Called when a  request is received. Dispatches that request to the
     * correct instance in this engine.
     *
     * @param routerName the router name
     * @param nodeName the node name
     * @param payload the tuple to process
     */
    private void _processRequest(String routerName, String nodeName, byte[] payload) {
        // Matches every RouterHelper with this router name, using only the first field of the
        // ordered two-field key; there is at most one per engine.
        KeyManager<RouterHelper> km = new KeyManager<RouterHelper>();
        KeyQuery<RouterHelper> kq = km.createKeyQuery(RouterHelper.class,
                                                      RouterHelper.KEY_NAME);

        KeyFieldValueList fvl = new KeyFieldValueList();
        fvl.add("m_routerName", routerName);

        kq.defineQuery(fvl);

        boolean found = false;
        ResourceUnavailableException routerException =  null;
        RouterUnavailableHelper.Code exceptionCode = RouterUnavailableHelper.Code.NONE;

        // Every matching router gets the request. One success is enough, and the failures of the
        // others are then dropped.
        for (RouterHelper router : kq.getResults(LockMode.READLOCK)) {
            try {
                router.processRequest(nodeName, payload);
                // Also set when the helper has no router, since RouterHelper.processRequest then
                // only logs a warning.
                found = true;
            } catch (ResourceUnavailableException e) {
                _LOGGER.trace("Router {} not available on engine {}: {}", routerName, ENGINE_NAME, e.getMessage(), e);
                RouterUnavailableHelper.Code currentCode;
                // A router on an engine that is still starting is reported as a start in progress,
                // whatever the original exception said.
                if (StartingEngineHelper.isEngineStarting(router.getEngineName())) {
                    currentCode = RouterUnavailableHelper.Code.ENGINE_START_IN_PROGRESS;

                    e = new ResourceUnavailableException(RouterUnavailableHelper.getRouterUnavailableMessage(routerName,
                            System.getProperty("com.lanbeto.platform.node.name"),currentCode));

                } else {
                    currentCode = RouterUnavailableHelper.getCode(e);
                }
                // The code that comes latest in the enum order wins; on a tie the first failure is
                // kept, because the comparison is strict.
                if (routerException == null || currentCode.compareTo(exceptionCode) > 0 ) {
                    routerException = e;
                    exceptionCode = currentCode;
                }
            }
        }

        if (!found) {
            // No matching router at all, so the cause depends on whether this engine itself is
            // starting.
            if (routerException == null) {
                if (StartingEngineHelper.isEngineStarting()) {
                    exceptionCode = RouterUnavailableHelper.Code.ENGINE_START_IN_PROGRESS;
                } else {
                    exceptionCode = RouterUnavailableHelper.Code.ROUTER_DOES_NOT_EXIST;
                }

                routerException = new ResourceUnavailableException(RouterUnavailableHelper.getRouterUnavailableMessage(routerName,
                        NODE_NAME,exceptionCode));
            }

            _LOGGER.trace("Router {} not available on node {}: {}", routerName, NODE_NAME, routerException.getMessage(), routerException);
            throw routerException;
        }
    }
}
