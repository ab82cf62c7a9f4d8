/*
 * Holds the shared output handler, options, target files and the list of node services that later
 * connections are built from. discoverServices fills that list in one of two ways. It either
 * resolves a service name through IPv4 discovery, or, when no name is given, builds a single
 * service from the host name and admin port. Each failure path reports through Output.die. nap and
 * wakeup share this object's monitor, so one thread can sleep with a timeout while another cuts
 * that sleep short.
 */
package com.lanbeto.platform.management;

import com.tibco.ep.dtm.discovery.DiscoveryException;
import com.tibco.ep.dtm.discovery.IPv4Lookup;
import com.tibco.ep.dtm.discovery.IService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;

    /**
     *  Holds the objects that the rest of the program depends upon:
     *  output handler, options, target files and discovered node services.
     */


class GlobalContext {
    private final Output m_output;
    private final Options m_options;
    private final TargetFiles m_targetFiles;
    private final ArrayList<NodeService> m_nodeServices;

    GlobalContext(Output output, Options options) {
        m_output = output;
        m_options = options;
        // this is passed to TargetFiles before m_nodeServices is assigned, so getNodeServices
        // returns null until the constructor finishes.
        m_targetFiles = new TargetFiles(this);
        m_nodeServices = new ArrayList<>();
    }


    Output getOutputHandler() {
        return m_output;
    }

    Options getOptions() {
        return m_options;
    }


    TargetFiles getTargetFiles() {
        return m_targetFiles;
    }

    /** Returns a modifiable reference */
    protected ArrayList<NodeService> getNodeServices() {
        // This is the same list that discoverServices and doDiscovery fill, so changes made by a
        // caller are seen by later discovery and connection code.
        return m_nodeServices;
    }


     Connection createConnection(NodeService nodeService) {
        return new Connection(this, nodeService);
    }


    void discoverServices() {

        {// 1. Check service name.
            String serviceName = m_options.getServiceName();
            // A service name takes precedence over the admin port; when it is set, the
            // host-and-port path below is never reached.
            if(serviceName != null) {
                doDiscovery(serviceName);
                return;
            }  else {
                // Checked only when assertions are enabled; with them off, an admin port of 0
                // produces an address ending in ":0".
                assert m_options.getAdminPort() != 0: m_options.getAdminPort();
            }
        }

        {// 2. Try -adminPort
            String address = m_options.getHostName();
            address += ":";
            // For example, host "localhost" and admin port 2000 give "localhost:2000", which is
            // used as both the service name and the address; the list is appended to, not cleared.
            address += m_options.getAdminPort();

            try {
                m_nodeServices.add( new NodeService(address, address) );
            } catch(DiscoveryException ex) {
                m_output.die("Couldn't construct node service " + address + ": " + ex);
            }

        }
    }


    protected
    void doDiscovery(String serviceName) {
        m_output.verbosePrint("Resolving service name ["+serviceName+"] with timeout [" + m_options.getDiscoveryTimeoutSeconds() + "] ...");

        //
        // A service name without a '.' is looked up as the partial name ".name".
        //


        String serviceNameTarget = serviceName;
        // For example, "A" becomes ".A", while "A.B" and ".A" are left unchanged.
        if(!serviceNameTarget.contains("."))
            serviceNameTarget = "." + serviceName;

        HashMap<String, String> filters = new HashMap<>();
        filters.put("name", serviceNameTarget);
        filters.put("type", "node");

        long timeoutMilliseconds = m_options.getDiscoveryTimeoutMilliseconds();
        int discoveryPort = m_options.getDiscoveryPort();
        ArrayList<String> discoveryHosts = new ArrayList<>();
        if (!m_options.getDiscoveryHosts().isEmpty()) {
            // A limit of -1 keeps trailing empty strings, so "h1,h2," yields three entries, the
            // last of them empty.
            for(String hostName: m_options.getDiscoveryHosts().split(",", -1)){
                discoveryHosts.add(hostName);
            }
        }

        // The list is cleared so that repeated discovery replaces earlier results instead of
        // accumulating them.
        m_nodeServices.clear();

        try {

            IPv4Lookup lookup = new IPv4Lookup(Optional.of(Long.valueOf(timeoutMilliseconds)),
                    Optional.of(Integer.valueOf(discoveryPort)),
                    Optional.of(discoveryHosts));

            Optional<List<IService>> discoverServicesResult = lookup.discoverServices(Optional.of(filters));

            if (discoverServicesResult.isPresent()) {
                for (IService service : discoverServicesResult.get()) {
                    // With assertions off, a service without an address makes get() throw
                    // NoSuchElementException.
                    assert service.getAddress().isPresent();
                    m_nodeServices.add(new NodeService(service.getName(), service.getAddress().get()));
                }
            }
        } catch(DiscoveryException ex) {
            m_output.die("Failed to resolve servicename [" + serviceName + "] : " + ex);
        }
        if(m_nodeServices.size() ==0) {
            // This tests the name as given, not serviceNameTarget: "A" and ".A" count as partial,
            // while "A.B" counts as fully qualified.
            if(serviceName.startsWith(".") || !serviceName.contains(".")) {
                m_output.die("No nodes were found for partially qualified servicename ["+serviceName+"]");
            } else {
                m_output.die("Failed to resolve servicename ["+serviceName+"]");
            }
        }
    }



    /**
     *  Just like Thread.sleep(), but can be woken early by wakeup()
     */
    synchronized void nap(int milliseconds) {
        try {
            // Returns on notify, on timeout or spuriously; a value of 0 waits until notified, and
            // a negative value throws IllegalArgumentException.
            wait(milliseconds);
        } catch(InterruptedException ignored) {
        }
    }

    synchronized void wakeup() {
        // Wakes every thread currently inside nap on this context, not just one.
        notifyAll();
    }

}
