package com.melnodor.sb.qt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.sbd.InProcessSbd;
import com.melnodor.sb.client.StreamBaseAdminClient;
import com.melnodor.sb.client.StreamBaseURI;
import com.melnodor.sb.client.internal.AbstractTransaction;
import com.melnodor.sb.sbd.SBDConf;
import com.melnodor.sb.util.Util;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Query tables beyond heap storage, each run in sbd: a table in transactional memory (on the
 * node stand-in), a replicated table under high availability (its replication module applies the
 * delta stream), a table preloaded from a file on the class path, and a materialized window.
 */
public class QueryTableStorageTest {

    /** A server running one application, and an admin client connected to it. */
    private static final class Sbd implements AutoCloseable {
        final StreamBaseAdminClient client;
        final Thread thread;

        Sbd(Path dir, String fileName, String app, SBDConf conf) throws Exception {
            Path file = dir.resolve(fileName);
            Files.write(file, app.getBytes(StandardCharsets.UTF_8));
            int port = Util.freePort();
            thread = InProcessSbd.start(conf, file.toString(), port);
            client = new StreamBaseAdminClient(new StreamBaseURI("localhost", port));
        }

        /** @return the number of rows of the table (read-table admin command) matching predicate */
        int count(String table, String predicate) throws StreamBaseException {
            Object[] rows = (Object[]) client.invoke("sbd.read_table", "default." + table, 100, predicate);
            return Integer.parseInt(String.valueOf(rows[1]));
        }

        List<String> dequeue(int n) throws StreamBaseException {
            return InProcessSbd.dequeue(client, n);
        }

        @Override
        public void close() throws Exception {
            try {
                client.shutdown();
            } finally {
                client.close();
                thread.join(30000);
            }
        }
    }

    /** Insert, update, delete and join on a table in transactional memory, on the node stand-in. */
    @Test
    void transactionalMemoryTable(@TempDir Path dir) throws Exception {
        String app = "CREATE INPUT STREAM TIn (k int, v string);\n"
            + "CREATE TRANSACTIONAL_MEMORY TABLE TmT (k int, v string, PRIMARY KEY(k) USING HASH);\n"
            + "INSERT INTO TmT SELECT k, v FROM TIn;\n"
            + "CREATE INPUT STREAM Upd (k int, v string);\n"
            + "UPDATE TmT USING Upd SET v = Upd.v WHERE TmT.k = Upd.k;\n"
            + "CREATE INPUT STREAM Del (k int);\n"
            + "DELETE FROM TmT USING Del WHERE TmT.k = Del.k;\n"
            + "CREATE INPUT STREAM Q (k int);\n"
            + "CREATE OUTPUT STREAM QOut AS SELECT Q.k AS qk, TmT.v AS v FROM Q OUTER JOIN TmT WHERE TmT.k = Q.k;\n";
        AbstractTransaction.forceTransactionalRuntime();
        try (Sbd sbd = new Sbd(dir, "tm.ssql", app, SBDConf.EMPTY_CONF)) {
            sbd.client.subscribe("QOut");
            sbd.client.enqueueCSV("TIn", "1,one", "2,two", "3,three");
            sbd.client.enqueueCSV("Upd", "2,TWO");
            sbd.client.enqueueCSV("Del", "3");
            sbd.client.enqueueCSV("Q", "1", "2", "3");
            assertEquals(List.of("1,one", "2,TWO", "3,null"), sbd.dequeue(3));
            assertEquals(2, sbd.count("TmT", ""));
            assertEquals(1, sbd.count("TmT", "v == 'TWO'"));
        } finally {
            AbstractTransaction.resetTransactionalRuntime();
        }
    }

    /**
     * With high availability on, a replicated table gets the replication module, which applies
     * the tuples of the table's delta stream by primary key.
     */
    @Test
    void replicatedTableAppliesDeltas(@TempDir Path dir) throws Exception {
        String app = "<application version=\"11.0.0\"><table-schemas><table-schema name=\"TS\">"
            + "<schema><field name=\"k\" type=\"int\"/><field name=\"v\" type=\"string\"/></schema>"
            + "<primary-index type=\"hash\"><field name=\"k\"/></primary-index></table-schema></table-schemas>"
            + "<data name=\"T\" type=\"querytable\"><param name=\"table-schema\" value=\"TS\"/>"
            + "<param name=\"replicated\" value=\"true\"/></data></application>";
        SBDConf ha = new SBDConf("<streambase-configuration><high-availability>"
            + "<param name=\"enabled\" value=\"true\"/><param name=\"ha-container\" value=\"default\"/>"
            + "</high-availability></streambase-configuration>");
        try (Sbd sbd = new Sbd(dir, "repl.sbapp", app, ha)) {
            sbd.client.enqueueCSV("_SB_delta_T", "insert,1,null,\"1,one\"", "insert,2,null,\"2,two\"");
            assertEquals(2, sbd.count("T", ""));
            sbd.client.enqueueCSV("_SB_delta_T", "update,3,\"1,one\",\"1,uno\"", "delete,4,\"2,two\",null");
            assertEquals(1, sbd.count("T", ""));
            assertEquals(1, sbd.count("T", "k == 1 && v == 'uno'"));
        }
    }

    /** A table loaded at start-up from a CSV file found on the class path the configuration gives. */
    @Test
    void tablePreloadedFromFile(@TempDir Path dir) throws Exception {
        Files.write(dir.resolve("rows.csv"), "1,one\n2,two\n3,three\n".getBytes(StandardCharsets.UTF_8));
        String app = "<application version=\"11.0.0\"><table-schemas><table-schema name=\"TS\">"
            + "<schema><field name=\"k\" type=\"int\"/><field name=\"v\" type=\"string\"/></schema>"
            + "<primary-index type=\"hash\"><field name=\"k\"/></primary-index></table-schema></table-schemas>"
            + "<data name=\"T\" type=\"querytable\"><param name=\"table-schema\" value=\"TS\"/>"
            + "<param name=\"preload-mode\" value=\"file\"/><param name=\"preload-file\" value=\"rows.csv\"/></data>"
            + "</application>";
        SBDConf conf = new SBDConf("<streambase-configuration><java-vm><dir path=\"" + dir + "\"/></java-vm>"
            + "</streambase-configuration>");
        try (Sbd sbd = new Sbd(dir, "preload.sbapp", app, conf)) {
            assertEquals(3, sbd.count("T", ""));
            assertEquals(1, sbd.count("T", "k == 3 && v == 'three'"));
        }
    }

    /**
     * A materialized window of the last three tuples of each symbol, read by a join, on the heap
     * and in transactional memory (whose ordered scans start at the least composite key).
     */
    @Test
    void materializedWindow(@TempDir Path dir) throws Exception {
        for (String storage : new String[] { "", "TRANSACTIONAL_MEMORY " }) {
            String app = "CREATE INPUT STREAM In (sym string, px double);\n"
                + "CREATE " + storage + "MATERIALIZED WINDOW W AS In [SIZE 3 ADVANCE 1 TUPLES PARTITION BY sym];\n"
                + "CREATE INPUT STREAM Q (s string);\n"
                + "CREATE OUTPUT STREAM Out AS SELECT Q.s AS s, count() AS n, sum(W.px) AS total "
                + "FROM Q, W WHERE W.sym == Q.s GROUP BY Q.s;\n";
            if (!storage.isEmpty()) {
                AbstractTransaction.forceTransactionalRuntime();
            }
            try (Sbd sbd = new Sbd(dir, "mw.ssql", app, SBDConf.EMPTY_CONF)) {
                sbd.client.subscribe("Out");
                sbd.client.enqueueCSV("In", "A,1.0", "A,2.0", "B,10.0", "A,3.0", "A,4.0");
                sbd.client.enqueueCSV("Q", "A", "B");
                assertEquals(List.of("A,3,9.0", "B,1,10.0"), sbd.dequeue(2), storage);
                assertEquals(4, sbd.count("W", ""), storage);
            } finally {
                AbstractTransaction.resetTransactionalRuntime();
            }
        }
    }

    /**
     * Partitioned value and time windows: a row is trimmed by a later row of its own partition, and rows of
     * two partitions at the same place in the window are both kept.
     */
    @Test
    void partitionedValueAndTimeWindows(@TempDir Path dir) throws Exception {
        String app = "CREATE INPUT STREAM In (sym string, v int);\n"
            + "CREATE MATERIALIZED WINDOW W AS In [SIZE 10 ADVANCE 1 ON v PARTITION BY sym];\n"
            + "CREATE MATERIALIZED WINDOW T AS In [SIZE 60 ADVANCE 1 TIME PARTITION BY sym];\n"
            + "CREATE INPUT STREAM Q (s string);\n"
            + "CREATE OUTPUT STREAM Out AS SELECT Q.s AS s, count() AS n, sum(W.v) AS total "
            + "FROM Q, W WHERE W.sym == Q.s GROUP BY Q.s;\n";
        try (Sbd sbd = new Sbd(dir, "pw.ssql", app, SBDConf.EMPTY_CONF)) {
            sbd.client.subscribe("Out");
            sbd.client.enqueueCSV("In", "A,1", "B,1", "A,2", "B,3", "A,5", "B,20");
            sbd.client.enqueueCSV("Q", "A", "B");
            // B,20 trims B,1 and B,3 (more than 10 below it), not A's rows
            assertEquals(List.of("A,3,8", "B,1,20"), sbd.dequeue(2));
            assertEquals(4, sbd.count("W", ""));
            assertEquals(6, sbd.count("T", ""));
        }
    }
}
