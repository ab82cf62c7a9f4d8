/*
 * Runs JDBC operators inside an in-process sbd against a live database named by environment
 * variables, and skips each test when the URL is unset. jdbcOperatorsRunInSbd creates a table with
 * a unique name and seeds it. It passes the name to runApp, which writes the application and
 * configuration into the temporary directory, starts sbd on a free port and drives each operator
 * through a client. The test then reads the table back and drops it. Each step in runApp dequeues
 * exactly the tuples its enqueue produces before the next enqueue, so the counts given to dequeue
 * keep the steps apart, and the table's final rows show every write in order.
 */
package com.melnodor.sb.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.melnodor.sb.sbd.InProcessSbd;
import com.melnodor.sb.client.StreamBaseAdminClient;
import com.melnodor.sb.client.StreamBaseURI;
import com.melnodor.sb.sbd.SBDConf;
import com.melnodor.sb.util.Util;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * An application with a JDBC table naming a data source of the sbd configuration, and JDBC operators
 * on it running a SELECT, an UPDATE and an INSERT with {field} parameters, served by sbd. The
 * database is the one named by SB_TEST_JDBC_URL (with SB_TEST_JDBC_USER and SB_TEST_JDBC_PASSWORD);
 * without it the test is skipped.
 */
class JdbcAppTest {
    /**
     * Both data sources take their URL and user from the same environment variables the tests
     * read, and the password falls back to empty through the :- default. The batch source sets
     * jdbc-batch-size to 1, so the two Late tuples in runApp are written as separate batches.
     */
    private static final String CONF = """
        <streambase-configuration>
            <data-sources>
                <data-source name="db" type="jdbc">
                    <uri value="${SB_TEST_JDBC_URL}"/>
                    <driver value="org.postgresql.Driver"/>
                    <param name="user" value="${SB_TEST_JDBC_USER}"/>
                    <param name="password" value="${SB_TEST_JDBC_PASSWORD:-}"/>
                </data-source>
                <data-source name="batch" type="jdbc">
                    <uri value="${SB_TEST_JDBC_URL}"/>
                    <driver value="org.postgresql.Driver"/>
                    <param name="user" value="${SB_TEST_JDBC_USER}"/>
                    <param name="password" value="${SB_TEST_JDBC_PASSWORD:-}"/>
                    <param name="jdbc-batch-size" value="1"/>
                </data-source>
            </data-sources>
        </streambase-configuration>
        """;

    /**
     * runApp replaces every occurrence of the word TABLE with the generated table name, so the
     * text must not use that word for anything else. Lookup and Names both read Asks, and Store
     * and Touch both update on Sets. Only Touch has no target list, which is why one Sets tuple
     * yields two outputs. &gt; is the XML escape of > inside the sql attribute.
     */
    private static final String APP = """
        <application version="11.0.0">
            <stream name="Asks"><schema><field name="min" type="double"/></schema></stream>
            <stream name="Sets"><schema><field name="symbol" type="string"/><field name="price" type="double"/></schema></stream>
            <stream name="News"><schema><field name="symbol" type="string"/><field name="price" type="double"/></schema></stream>
            <data name="Db" type="jdbctable">
                <param name="jdbc-data-source" value="db"/>
            </data>
            <box name="Lookup" type="jdbc">
                <input port="1" stream="Asks"/>
                <output port="1" stream="Answers"/>
                <dataref id="jdbctable" name="Db"/>
                <param name="sql" value="SELECT symbol, price FROM TABLE WHERE price &gt;= {min} ORDER BY symbol"/>
                <target-list>
                    <item name="input" selection="all"/>
                    <item name="table" selection="all"/>
                </target-list>
            </box>
            <box name="Names" type="jdbc">
                <input port="1" stream="Asks"/>
                <output port="1" stream="Named"/>
                <dataref id="jdbctable" name="Db"/>
                <param name="sql" value="SELECT symbol AS sym, price AS p FROM TABLE WHERE price &gt;= {min} ORDER BY symbol"/>
                <param name="result-set" value="explicit-schema"/>
                <schema><field name="p" type="double"/><field name="sym" type="string"/></schema>
                <target-list><item name="table" selection="all"/></target-list>
            </box>
            <box name="Store" type="jdbc">
                <input port="1" stream="Sets"/>
                <output port="1" stream="Stored"/>
                <dataref id="jdbctable" name="Db"/>
                <param name="sql" value="UPDATE TABLE SET price = {price} WHERE symbol = {symbol}"/>
                <target-list><item name="input" selection="all"/></target-list>
            </box>
            <box name="Add" type="jdbc">
                <input port="1" stream="News"/>
                <output port="1" stream="Added"/>
                <dataref id="jdbctable" name="Db"/>
                <param name="sql" value="INSERT INTO TABLE (symbol, price) VALUES ({symbol}, {price})"/>
                <target-list><item name="input" selection="all"/></target-list>
            </box>
            <box name="Touch" type="jdbc">
                <input port="1" stream="Sets"/>
                <output port="1" stream="Touched"/>
                <dataref id="jdbctable" name="Db"/>
                <param name="sql" value="UPDATE TABLE SET price = {price} WHERE symbol = {symbol}"/>
            </box>
            <stream name="Late"><schema><field name="symbol" type="string"/><field name="price" type="double"/></schema></stream>
            <data name="BatchDb" type="jdbctable"><param name="jdbc-data-source" value="batch"/></data>
            <box name="Batched" type="jdbc">
                <input port="1" stream="Late"/>
                <output port="1" stream="Late2"/>
                <dataref id="jdbctable" name="BatchDb"/>
                <param name="sql" value="INSERT INTO TABLE (symbol, price) VALUES ({symbol}, {price})"/>
                <target-list><item name="input" selection="all"/></target-list>
            </box>
            <output-stream name="Late2"/>
            <output-stream name="Touched"/>
            <output-stream name="Answers"/>
            <output-stream name="Named"/>
            <output-stream name="Stored"/>
            <output-stream name="Added"/>
        </application>
        """;

    /**
     * Seeds two rows, runs every operator through runApp, then compares the table's final
     * contents. The table is dropped whether or not anything fails.
     */
    @Test
    void jdbcOperatorsRunInSbd(@TempDir Path dir) throws Exception {
        String url = System.getenv("SB_TEST_JDBC_URL");
        assumeTrue(url != null && !url.isEmpty(), "SB_TEST_JDBC_URL not set");
        // The nanoTime hex suffix keeps repeated runs on one database from sharing a table. The
        // name holds only letters, digits and underscores, which matters because it is spliced
        // straight into SQL here and into APP.
        String table = "sb_jdbc_app_" + Long.toHexString(System.nanoTime());
        try (Connection conn = DriverManager.getConnection(url, System.getenv("SB_TEST_JDBC_USER"),
                System.getenv("SB_TEST_JDBC_PASSWORD"))) {
            try (Statement st = conn.createStatement()) {
                // The primary key on symbol is what makes the later insert of A,9.0 through
                // Batched fail.
                st.execute("CREATE TABLE " + table + " (symbol VARCHAR(16) PRIMARY KEY, price DOUBLE PRECISION)");
            }
            try (PreparedStatement ps = conn.prepareStatement("INSERT INTO " + table + " VALUES (?, ?), (?, ?)")) {
                ps.setString(1, "A");
                ps.setDouble(2, 1.5);
                ps.setString(3, "B");
                ps.setDouble(4, 2.5);
                ps.executeUpdate();
            }
            // The finally drops the table even when runApp or the assertion throws.
            try {
                runApp(dir, table);
                List<String> rows = new ArrayList<String>();
                try (Statement st = conn.createStatement();
                        ResultSet rs = st.executeQuery("SELECT symbol, price FROM " + table + " ORDER BY symbol")) {
                    while (rs.next())
                        rows.add(rs.getString(1) + "," + rs.getDouble(2));
                }
                // A keeps 1.5 because the insert of A,9.0 broke the key. B became 7.5 through the
                // Sets updates. D'Or,3.0 came from Add and E,5.0 from Batched. The string sort
                // puts A < B < D'Or < E, and Java prints the doubles as 1.5, 7.5, 3.0 and 5.0.
                assertEquals(List.of("A,1.5", "B,7.5", "D'Or,3.0", "E,5.0"), rows);
            } finally {
                try (Statement st = conn.createStatement()) {
                    st.execute("DROP TABLE " + table);
                }
            }
        }
    }

    /** A backslash-escaped curly brace reaches the database as a brace, also in SQL without any {field}. */
    @Test
    void escapedBracesReachTheDatabaseAsBraces(@TempDir Path dir) throws Exception {
        String url = System.getenv("SB_TEST_JDBC_URL");
        assumeTrue(url != null && !url.isEmpty(), "SB_TEST_JDBC_URL not set");
        File app = dir.resolve("braces.sbapp").toFile();
        // The Java text \\{ is written to the file as \{. The target list selects only the table
        // side, so the single output field is the column b.
        Files.writeString(app.toPath(), "<application version='11.0.0'><stream name='In'><schema><field name='n' type='int'/>"
                + "</schema></stream><data name='Db' type='jdbctable'><param name='jdbc-data-source' value='db'/></data>"
                + "<box name='B' type='jdbc'><input port='1' stream='In'/><output port='1' stream='Out'/>"
                + "<dataref id='jdbctable' name='Db'/><param name='sql' value=\"SELECT '\\{x\\}' AS b\"/>"
                + "<target-list><item name='table' selection='all'/></target-list></box><output-stream name='Out'/></application>");
        File conf = dir.resolve("jdbc.sbconf").toFile();
        Files.write(conf.toPath(), CONF.getBytes(StandardCharsets.UTF_8));
        int port = Util.freePort();
        // start returns the server's thread, which the finally joins for at most 30 seconds once
        // the client is closed.
        Thread sbd = InProcessSbd.start(new SBDConf(conf), app.getAbsolutePath(), port);
        StreamBaseAdminClient client = new StreamBaseAdminClient(new StreamBaseURI("localhost", port));
        try {
            // Subscribing before the enqueue means the one output tuple cannot be missed.
            client.subscribe("Out");
            client.enqueueCSV("In", "1");
            assertEquals(List.of("{x}"), InProcessSbd.dequeue(client, 1));
            client.shutdown();
        } finally {
            client.close();
            sbd.join(30000);
        }
    }

    /**
     * Writes APP with the real table name and CONF, starts sbd on a free port and drives each
     * operator in sequence. Later steps depend on the table state left by earlier ones: Asks sees
     * D'Or and the new price of B, and the Late batch meets the seeded key A.
     */
    private static void runApp(Path dir, String table) throws Exception {
        File app = dir.resolve("jdbc.sbapp").toFile();
        Files.write(app.toPath(), APP.replace("TABLE", table).getBytes(StandardCharsets.UTF_8));
        File conf = dir.resolve("jdbc.sbconf").toFile();
        Files.write(conf.toPath(), CONF.getBytes(StandardCharsets.UTF_8));
        int port = Util.freePort();
        Thread sbd = InProcessSbd.start(new SBDConf(conf), app.getAbsolutePath(), port);
        StreamBaseAdminClient client = new StreamBaseAdminClient(new StreamBaseURI("localhost", port));
        try {
            // All six outputs are subscribed before any input, so every dequeue count below covers
            // all of them.
            for (String s : new String[] { "Answers", "Named", "Stored", "Added", "Touched", "Late2" })
                client.subscribe(s);
            // the quote goes to the database as a parameter value
            client.enqueueCSV("News", "D'Or,3.0");
            assertEquals(List.of("D'Or,3.0"), InProcessSbd.dequeue(client, 1));
            // a box without a target list (the legacy form) outputs a tuple with no fields per UPDATE
            client.enqueueCSV("Sets", "B,7.5");
            // Store outputs the input fields B,7.5 and Touch outputs an empty line. The two
            // streams may arrive in either order, so the list is sorted, which puts the empty
            // string first.
            assertEquals(List.of("", "B,7.5"), InProcessSbd.dequeue(client, 2).stream().sorted().toList());
            // one output tuple per row, after the input's fields; an explicit schema takes the columns by name
            client.enqueueCSV("Asks", "2.0");
            // Four tuples are expected. At this point only B at 7.5 and D'Or at 3.0 reach 2.0 (A
            // at 1.5 does not), and Lookup and Names each yield one tuple per row.
            List<String> rows = InProcessSbd.dequeue(client, 4);
            // Lookup's tuples begin with the input's min, 2.0. Names outputs p before sym, in the
            // order of its schema, so its lines begin with the price and are split off by this
            // prefix test.
            assertEquals(List.of("2.0,B,7.5", "2.0,D'Or,3.0"), rows.stream().filter(r -> r.startsWith("2.0,")).toList());
            assertEquals(List.of("7.5,B", "3.0,D'Or"), rows.stream().filter(r -> !r.startsWith("2.0,")).toList());
            // the admin command closes the data source's connections; the operators open new ones
            String closed = String.valueOf(client.invoke("sbd.manage_jdbc_connections", "close", "db"));
            assertTrue(closed.matches("db: [1-9]\\d* open connections closed"), closed);
            assertEquals("db: 0 open connections", client.invoke("sbd.manage_jdbc_connections", "list", "db"));
            // Repeating the update after the close shows the operators reconnect. B is already
            // 7.5, so the table does not change.
            client.enqueueCSV("Sets", "B,7.5");
            assertEquals(List.of("", "B,7.5"), InProcessSbd.dequeue(client, 2).stream().sorted().toList());
            // a failed batch is rolled back, so the next batch on its connection is written
            client.enqueueCSV("Late", "A,9.0");
            client.enqueueCSV("Late", "E,5.0");
            assertEquals(List.of("A,9.0", "E,5.0"), InProcessSbd.dequeue(client, 2));
            client.shutdown();
        } finally {
            client.close();
            sbd.join(30000);
        }
    }
}
