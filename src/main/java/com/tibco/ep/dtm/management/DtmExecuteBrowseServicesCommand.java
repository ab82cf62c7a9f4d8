package com.tibco.ep.dtm.management;

import com.tibco.ep.dtm.discovery.Browse;
import com.tibco.ep.dtm.discovery.ContextFactory;
import com.tibco.ep.dtm.discovery.DiscoveryException;
import com.tibco.ep.dtm.discovery.IBrowseMonitor;
import com.tibco.ep.dtm.discovery.IService;
import com.tibco.ep.dtm.discovery.Lookup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Internal implementation of the "browse services" command.
 */
class DtmExecuteBrowseServicesCommand extends DtmExecute implements IDtmExecute
{
    /**
     * Create an instance of browse services.
     * 
     * @param command    Command object
     * @param parameters arguments to the command
     * @param progress   Progress object where callback results must be delivered.
     */
    DtmExecuteBrowseServicesCommand(DtmCommand command, Map<String, String> parameters, IDtmProgress progress)
    {
        super(command, progress);
        // A null argument becomes an empty map, so every later lookup has a map to work on.
        m_parameters = (parameters == null ? new HashMap<>() : parameters);

        // The containsKey check comes first, so parameters.get is never reached when the argument
        // map was null. Any value other than "true" (case ignored) gives false.
        boolean detailed = m_parameters.containsKey("detailed") && Boolean.parseBoolean(parameters.get("detailed"));

        // zero denotes looping until canceled
        if (m_parameters.containsKey("iterations"))
        {
            // A non-integer value throws NumberFormatException from the constructor. Zero loops
            // until canceled, and a negative count skips the loop entirely.
            m_iterations = Integer.parseInt(m_parameters.get("iterations"));
        }
        else
        {
            // if the argument is not passed in to command, loop until canceled
            m_iterations = 0;
        }

        // browse default simulates the ep-exec browse command
        if (m_parameters.containsKey("interval"))
        {
            long seconds = Long.parseLong(m_parameters.get("interval"));
            // Given in seconds and stored in milliseconds, so "5" becomes 5000. The same value is
            // both the lookup timeout and the wait between deliveries.
            m_interval = TimeUnit.SECONDS.toMillis(seconds);
        }
        else
        {
            // if argument is not passed in to command, then use this default
            m_interval = Lookup.DEFAULT_TIMEOUT_MILLISECONDS;
        }

        m_showProperty = m_parameters.getOrDefault("showproperty", null);

        // added a "properties" column to the results table if "detailed" is true OR
        // "showproperty" is not null.
        m_doPropertiesColumn = detailed || m_showProperty != null;
    }

    @Override
    public void run()
    {
        try
        {
            // transform command parameters into Browse service filters
            Map<String, String> filters = createFilters();

            // create a Lookup object with the lookup timeout set to the --interval value
            Lookup lookup = ContextFactory.createLookup(m_interval);

            // start a Browse instance to monitor for service matching the filters expression
            m_browseMonitor = new BrowseMonitor();
            m_browse = new Browse(lookup, m_browseMonitor);
            // Only the showproperty name is watched. Without it, no properties are watched.
            Optional<List<String>> watchedProperties = m_showProperty != null ? Optional.of(List.of(m_showProperty)) : Optional.empty();
            m_browse.start(Optional.of(filters), watchedProperties);

            // sleep for the sample interval time, then display any results in a table
            // loop by the number of iterations (or forever if commanded)
            int iteration = 0;
            // With iterations 3 the body runs four times (iteration 0 to 3). With 0, iteration
            // never advances, so only cancel ends the loop.
            while (iteration <= m_iterations)
            {
                // wait for notifications from Browse
                nap();
                // deliver formatted command result(s) to client via DtmProgress
                deliverResults();
                // a discovery error reported by Browse fails the command
                if (m_browseMonitor.m_discoveryException != null)
                    throw m_browseMonitor.m_discoveryException;
                // something cancel the command (thru ep-exec)
                if (m_canceled.get())
                    break;
                // keep track of iterations if finite (i.e. > 0)
                if (m_iterations > 0)
                    iteration++;
            }
        }
        catch (DiscoveryException ex)
        {
            /*
             * Discovery Exceptions are typically due to incorrect or invalid parameters. Report back the command
             * failure to ep-exec.
             */
            if (m_browse != null)
                m_browse.stop();
            // failure code for an invalid parameter
            reportFailure(1, ex);
            // Returns before the setIdle calls below.
            return;
        }

        // post-loop completion results: register command completion
        if (m_canceled.get())
        {
            // Cancel is seen only after a full nap and one delivery, so stopping can lag the
            // cancel request by up to one interval.
            m_browse.stop();
            // indicate that the command was canceled
            getCommand().setIdle(-100);
        }
        else
        {
            // command is complete
            m_browse.stop();
            getCommand().setIdle(0);
        }
    }

    /**
     * Wait for interval time for services to be observed.
     */
    private void nap()
    {
        try
        {
            // An interrupt only shortens this wait. The loop keeps running.
            Thread.sleep(m_interval);
        }
        catch (InterruptedException ex)
        {
            // ignore;
        }
    }

    /**
     * Cancel the operation.
     * 
     * This method marks the command as canceling and tells the run() loop to stop.
     */
    @Override
    public void cancel()
    {
        // notify the ep-exec client of the transition to canceling state
        getCommand().setCanceling();
        // this tells the run() method to terminate the commmand; this flag is only read by one (main) thread
        m_canceled.set(true);
    }

    /**
     * The first call always delivers, so the client gets the header even with no rows. Later calls
     * deliver only when events are queued.
     */
    private void deliverResults() throws DiscoveryException
    {
        if (!m_browseMonitor.hasResults() && m_headerShown)
        {
            return;
        }
        // results are delivered at least once, even when no services were seen
        m_headerShown = true;

        // create header row with column titles
        DtmRow header = buildHeader();

        // columnTypes is a list with each column datatype
        ArrayList<ColumnType> columnTypes = buildColumnTypes();

        List<DtmIdentifierColumn> identifierColumns = List.of(new DtmIdentifierColumn(header.getColumn(1), 1, ColumnType.STRING, "servicename"));

        // Header, column types and each row all add the properties column under the same flag, so
        // all three always have the same width: four columns, or five.
        List<DtmRow> dataRows = buildDataRows();
        DtmResultSet resultSet = new DtmResultSet(dataRows);
        DtmResults dtmResults = new DtmResults("dtm", header, columnTypes, identifierColumns, resultSet);

        getProgress().results(dtmResults);
    }

    private List<DtmRow> buildDataRows() throws DiscoveryException
    {
        ArrayList<DtmRow> dataRows = new ArrayList<>();
        // Drains the queue. Events the monitor adds while draining are included in this batch.
        while (m_browseMonitor.hasResults())
        {
            BrowsedService browsedService = m_browseMonitor.remove();
            IService service = browsedService.service;
            ArrayList<String> columns = new ArrayList<>();
            // column 1: state
            columns.add(browsedService.state);

            // column 2: service name
            columns.add(service.getName());

            // column 3: service type
            columns.add(service.getType());

            // column 4: service address
            columns.add(service.getAddress().orElse(""));

            if (m_doPropertiesColumn)
            {
                // Pairs are joined by one space, for example a=1 b=2. With showproperty set, only
                // that key's pair remains, and a service without that key gets an empty cell.
                String propertiesColumn = "";
                Optional<Map<String, String>> properties = service.getProperties();
                if (properties.isPresent())
                {
                    for (Map.Entry<String, String> property : properties.get().entrySet())
                    {
                        // "showproperty" is not null,
                        // so filter out all properties except for the one with that name.
                        if (m_showProperty != null && !m_showProperty.equals(property.getKey()))
                        {
                            continue;
                        }

                        // optional column 5: service properties
                        if (!propertiesColumn.isEmpty())
                        {
                            propertiesColumn += " ";
                        }

                        propertiesColumn += property.getKey();
                        propertiesColumn += "=";
                        propertiesColumn += property.getValue();
                    }
                }
                columns.add(propertiesColumn);
            }

            // Add the row data to the list
            dataRows.add(new DtmRow(columns));
        }

        return dataRows;
    }

    private DtmRow buildHeader()
    {
        // create header row with column titles
        List<String> columns = new ArrayList<>();
        // column 1: browsed state
        columns.add("Browsed State");
        // column 2: service name
        columns.add("Service Name");
        // column 3: service type
        columns.add("Service Type");
        // column 4: Address
        columns.add("Network Address");

        if (m_doPropertiesColumn)
        {
            // column 5, optional: service properties (include only the -showproperty name)
            columns.add("Properties");
        }

        DtmRow header = new DtmRow(columns);

        return header;
    }

    private Map<String, String> createFilters() throws DiscoveryException
    {
        // Renames command parameters into filter keys: servicetype becomes type and serviceaddress
        // becomes address.
        HashMap<String, String> filters = new HashMap<>();
        for (Map.Entry<String, String> entry: m_parameters.entrySet())
        {
            switch (entry.getKey())
            {
                    case "servicename" :
                        // the name=value endpoint does not deliver a "name" property to the subscriber, so
                        // we ensure that no matter what is assigned to this command-level parameter, it will be
                        // ignored.
                    case "showproperty" :
                        // handled from command parameter -showproperty
                    case "detailed" :
                        // handled from command parameter --detailed
                    case "interval" :
                        // handled from command parameter --interval
                    case "iterations" :
                        // handled from command parameter --iterations
                        continue;
                    case "servicetype" :
                        filters.put("type", entry.getValue());
                        break;
                    case "serviceaddress" :
                        filters.put("address", entry.getValue());
                        break;
                    case "properties" :
                        // Expects comma-separated name=value pairs. For example, a=1,b=2 adds
                        // filters a to 1 and b to 2 alongside any type or address filter.
                        for (String property: entry.getValue().split(","))
                        {
                            String []nameAndValue = property.split("=");
                            if (nameAndValue.length < 2)
                                throw new DiscoveryException(
                                        property + " is an invalid property filter for the browse services command");
                            filters.put(nameAndValue[0], nameAndValue[1]);
                        }
                        break;
                    default :
                        // An unknown parameter name fails the whole command before Browse starts,
                        // and run reports it with failure code 1.
                        throw new DiscoveryException(
                                entry.getKey() + " is an invalid parameter for the browse services command");
            }
        }

        return filters;
    }

    private ArrayList<ColumnType> buildColumnTypes()
    {
        // the datatypes are in the same order as the values in the tuple row
        ArrayList<ColumnType> columnTypes = new ArrayList<>();
        // column 1: state
        columnTypes.add(ColumnType.STRING);
        // column 2: service name
        columnTypes.add(ColumnType.STRING);
        // column 3: service type
        columnTypes.add(ColumnType.STRING);
        // column 4: service address
        columnTypes.add(ColumnType.STRING);

        if (m_doPropertiesColumn)
        {
            // column 5, optional: service properties
            columnTypes.add(ColumnType.STRING);
        }

        return columnTypes;
    }

    private class BrowsedService
    {
        /**
         * One queued discovery event. watchedProperties is null for removals and holds the new
         * values for changes.
         */
        BrowsedService(IService service, String state, Map<String, String> watchedProperties)
        {
            this.service = service;
            this.state = state;
            this.watchedProperties = watchedProperties;
        }
        final IService service;
        final String state;
        final Map<String, String> watchedProperties;
    }
    // This will carry service discovery events to main thread for sending back to client
    private class BrowseMonitor implements IBrowseMonitor
    {

        BrowseMonitor()
        {
        }

        @Override
        public void serviceAdded(IService service, Map<String, String> watchedProperties)
        {
            // ConcurrentLinkedQueue is unbounded, so add always returns true and the assertion
            // only guards that contract.
            final boolean added = m_servicesSeen.add(new BrowsedService(service, STATE_ADDED, watchedProperties));
            assert (added) : "BrowseMonitor.add failed on " + service;
        }

        @Override
        public void serviceRemoved(IService service)
        {
            final boolean added = m_servicesSeen.add(new BrowsedService(service, STATE_REMOVED, null));
            assert (added) : "BrowseMonitor.add failed on " + service;
        }

        @Override
        public void serviceChanged(IService service, Map<String, String> newValues, Map<String, String> previousValues)
        {
            final boolean added = m_servicesSeen.add(new BrowsedService(service, STATE_CHANGED, newValues));
            assert (added) : "BrowseMonitor.add failed on " + service;
        }

        @Override
        public void error(DiscoveryException cause)
        {
            m_discoveryException = cause;
        }

        boolean hasResults()
        {
            return !m_servicesSeen.isEmpty();
        }

        BrowsedService remove()
        {
            return m_servicesSeen.remove();
        }

        /**
         * Concurrent queue because Browse callbacks can add events while run() drains it.
         */
        final ConcurrentLinkedQueue<BrowsedService> m_servicesSeen  = new ConcurrentLinkedQueue<>();
        volatile DiscoveryException m_discoveryException = null;
    }
    
    private boolean m_headerShown = false;
    private final int m_iterations;

    // sample interval (ms) for sending back discovered services (delta; i.e. changes from previous sample)
    private final long m_interval;
    private BrowseMonitor m_browseMonitor;
    private Browse m_browse = null;

    private final Map<String, String> m_parameters;
    /**
     * Set by cancel() and read by run(), which may run on different threads.
     */
    private final AtomicBoolean m_canceled = new AtomicBoolean(false);

    // refer to command parameter -showproperty.
    // This is the name of the property that will be shown/displayed in the
    // optional "properties" column which only happens if this property is
    // observed for the services that match the browse command context.
    private final String m_showProperty;

    private final boolean m_doPropertiesColumn;


    private static String STATE_ADDED = "Added";
    private static String STATE_REMOVED = "Removed";
    private static String STATE_CHANGED = "Changed";
}
