/*
 * Publishes two discovery records: one of the requested type with an address and a "colour"
 * property, and one of another type. It then runs "browse services" through DtmCommand for a
 * single pass and collects rows from the progress callback. Exactly one row must come back, for
 * the matching service, in state Added with the property shown as "colour=blue". Both records are
 * removed in finally, whether or not the command succeeds.
 */
package com.tibco.ep.dtm.management;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tibco.ep.dtm.discovery.Publish;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.Test;

/**
 * The "browse services" administration command: the discovered services of the requested type,
 * one row each with their state, name, type, address and the property asked for.
 */
class BrowseServicesTest
{
    @Test
    void browsesTheServicesOfAType() throws Exception
    {
        // Set only when absent, so a port supplied from outside the test is kept; the property is
        // set before Publish is created.
        if (System.getProperty("com.tibco.ep.dtm.discovery.port") == null)
        {
            System.setProperty("com.tibco.ep.dtm.discovery.port", "0");
        }
        Publish publish = new Publish();
        publish.add("browse-test-node", "browse-test-type", Optional.of("dtm-adm://browse-test:2000"), Optional.empty());
        publish.setProperty("browse-test-node", "colour", "blue");
        // A record of another type, which the servicetype filter must leave out of the single
        // expected row.
        publish.add("browse-test-other", "browse-test-other-type", Optional.empty(), Optional.empty());
        List<DtmRow> rows = new ArrayList<>();
        try
        {
            // servicetype filters the services, showproperty adds the "colour=blue" column, and
            // one iteration at interval 1 makes the command finish so waitForIdle can return.
            DtmCommand command = DtmCommand.start("browse services",
                Map.of("servicetype", "browse-test-type", "showproperty", "colour", "iterations", "1", "interval", "1"),
                new IDtmProgress()
                {
                    @Override
                    public void results(DtmResults results)
                    {
                        // Results may come in several batches; all rows are gathered and counted
                        // afterwards.
                        rows.addAll(results.getResultSet().getRows());
                    }

                    @Override
                    public void failure(int code, String message)
                    {
                        // Any failure report is turned into an AssertionError carrying the
                        // command's message.
                        throw new AssertionError(message);
                    }
                });
            // Waits at most 10000 ms for the command to go idle, then requires exit code 0.
            assertTrue(command.waitForIdle(10000));
            assertEquals(0, command.getExitCode());
        }
        finally
        {
            publish.remove("browse-test-node");
            publish.remove("browse-test-other");
        }
        assertEquals(1, rows.size(), rows.toString());
        assertEquals(List.of("Added", "browse-test-node", "browse-test-type", "dtm-adm://browse-test:2000", "colour=blue"),
            rows.get(0).getColumns());
    }
}
