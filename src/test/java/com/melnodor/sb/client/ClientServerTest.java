/*
 * Starts a server thread in the test's JVM for each test and drives it through the admin and plain
 * clients. The tests cover status, listing and unknown commands; password authentication from a
 * file; containers, dynamic variables and list enqueues; table reads, deletes and name lookup; and
 * operator, schema, clock, leadership, deployment and connection commands. Every test calls start
 * and waits for the socket before any client connects. Each test ends with a shutdown command and
 * joins the server thread in finally, so a server never outlives its test.
 */
package com.melnodor.sb.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.sbd.SBDConf;
import com.melnodor.sb.sbd.StreamBaseServer;
import com.melnodor.sb.sbd.net.NetServer;
import com.melnodor.sb.util.Base64;
import com.melnodor.sb.util.Util;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The client library against an sbd server started in the test's JVM, the way SBD starts it.
 */
class ClientServerTest {

    /**
     * JUnit gives each test a new directory, which holds the password file and the deployment
     * application file.
     */
    @TempDir
    Path dir;

    /** A running server and the thread running it. */
    private static final class Running {
        final StreamBaseServer server;
        final Thread thread;
        final int port;

        Running(StreamBaseServer server, Thread thread, int port) {
            this.server = server;
            this.thread = thread;
            this.port = port;
        }
    }

    /**
     * Picks a free port, builds the runtime from the given configuration, and runs runServer on
     * its own thread, since runServer only returns after shutdown. A latch released by
     * socketIsSetUp makes start return only once clients can connect. If runServer throws before
     * the socket is up, the exception is printed and the wait fails after 60 seconds.
     */
    private static Running start(SBDConf conf) throws Exception {
        int port = Util.freePort();
        CountDownLatch up = new CountDownLatch(1);
        RuntimeEnv env = RuntimeEnv.createEnv(conf, false, null);
        StreamBaseServer server = new StreamBaseServer(env, "", "", port, false, new NetServer.StateChangeListener() {
            @Override
            public void socketIsSetUp(NetServer acceptor) {
                up.countDown();
            }

            @Override
            public void serverIsClosed(NetServer acceptor) {
            }
        }, null, true);
        // The thread has a fixed name so it can be recognised in thread dumps. The tests join it
        // after shutdown.
        Thread t = new Thread(() -> {
            try {
                server.runServer();
            } catch (StreamBaseException e) {
                e.printStackTrace();
            }
        }, "sbd-under-test");
        t.start();
        assertTrue(up.await(60, TimeUnit.SECONDS), "server did not start listening");
        return new Running(server, t, port);
    }

    @Test
    void helloWelcomeStatusListAndUnknownCommand() throws Exception {
        Running r = start(SBDConf.EMPTY_CONF);
        try {
            StreamBaseAdminClient client = new StreamBaseAdminClient(new StreamBaseURI("localhost", r.port));

            String[] status = client.status();
            // Even with an empty configuration, the status starts with the sbd prefix and a system
            // container is listed.
            assertTrue(status[0].startsWith("sbd at "), Arrays.toString(status));

            assertTrue(Arrays.asList(client.listEntities("container", 0)).contains("system"));

            // An unknown command is refused with a message that names the command.
            StreamBaseException e = assertThrows(StreamBaseException.class, () -> client.invoke("sbd.no_such_command"));
            assertTrue(e.getMessage().contains("sbd.no_such_command"), e.getMessage());

            // the binary connection: X-SB request, Hello, Welcome with the id the server chose
            assertNull(client.dequeue(200));
            assertNotNull(client.getConnectionId());
            String[] connections = client.listConnections(StreamBaseAdminClient.ListConnectionArgument.current);
            // Exactly one connection is listed, the client's own, and its line carries that id.
            assertEquals(1, connections.length, Arrays.toString(connections));
            assertTrue(connections[0].contains("id=" + client.getConnectionId()), connections[0]);

            client.shutdown();
            client.close();
        } finally {
            // The join is in finally so a failed assertion still waits up to 30 s for the server
            // thread. The check below then proves that shutdown made runServer return.
            r.thread.join(30000);
        }
        assertTrue(!r.thread.isAlive(), "SHUTDOWN did not stop the server");
    }

    @Test
    void callsWithoutCredentialsAreDeniedWhenAuthenticationIsOn() throws Exception {
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        // Each line of the password file holds a user name, the hex MD5 hash of the password and a
        // role. Here admin gets SBAdmin and enq gets SBEnqueue, both with the same password.
        String hash = Util.toHexString(md5.digest("secret".getBytes(StandardCharsets.UTF_8)));
        File passwd = dir.resolve("sbpasswd").toFile();
        Files.write(passwd.toPath(), ("admin:" + hash + ":SBAdmin\nenq:" + hash + ":SBEnqueue\n").getBytes(StandardCharsets.UTF_8));
        // The configuration turns authentication on and points it at the password file by absolute
        // path.
        SBDConf conf = new SBDConf("<streambase-configuration><authentication>"
            + "<param name='enabled' value='true'/>"
            + "<param name='filepath' value='" + passwd.getAbsolutePath() + "'/>"
            + "</authentication></streambase-configuration>");

        Running r = start(conf);
        try {
            StreamBaseAdminClient anonymous = new StreamBaseAdminClient(new StreamBaseURI("localhost", r.port));
            // A client without credentials is refused with an authentication failure, and a wrong
            // password for admin is refused too.
            StreamBaseException denied = assertThrows(StreamBaseException.class, anonymous::status);
            assertTrue(denied.getMessage().contains("Authentication failed"), denied.getMessage());

            StreamBaseAdminClient wrong = new StreamBaseAdminClient(new StreamBaseURI("sb://admin:nope@localhost:" + r.port + "/"));
            assertThrows(StreamBaseException.class, wrong::status);

            // The right credentials give the admin user a normal status answer.
            StreamBaseAdminClient admin = new StreamBaseAdminClient(new StreamBaseURI("sb://admin:secret@localhost:" + r.port + "/"));
            assertTrue(admin.status()[0].startsWith("sbd at "));
            // an enqueue-only user reads the stream's schema to enqueue
            StreamBaseClient enq = new StreamBaseClient(new StreamBaseURI("sb://enq:secret@localhost:" + r.port + "/"));
            assertEquals("system.control", enq.getStreamProperties("system.control").getPath().toString());
            // a line with an unknown role, or a role list with spaces, does not lock out the users
            Files.write(passwd.toPath(), ("admin:" + hash + ":SBAdmin\nold:" + hash + ":SBGuest\nenq:" + hash
                + ":SBEnqueue, SBDequeue\n").getBytes(StandardCharsets.UTF_8));
            // The modification time is moved 2000 ms forward, so the rewritten file differs in
            // time from the first write. The call after it checks that enq still gets in.
            passwd.setLastModified(passwd.lastModified() + 2000);
            assertEquals("system.control", enq.getStreamProperties("system.control").getPath().toString());
            admin.shutdown();
        } finally {
            r.thread.join(30000);
        }
    }

    @Test
    void containerByNameAndItsDynamicVariables() throws Exception {
        Running r = start(SBDConf.EMPTY_CONF);
        try {
            StreamBaseAdminClient client = new StreamBaseAdminClient(new StreamBaseURI("localhost", r.port));
            // The application has a pass-through stream, a dynamic variable dv with default 1, and
            // a stream that multiplies the second element of an int list by 10.
            byte[] app = ("CREATE INPUT STREAM TIn (k int);\n"
                + "CREATE OUTPUT STREAM TOut AS SELECT k FROM TIn;\n"
                + "DECLARE dv int DEFAULT 1;\n"
                + "CREATE INPUT STREAM LIn (li list(int));\n"
                + "CREATE OUTPUT STREAM LOut AS SELECT li[1] * 10 AS second FROM LIn;\n").getBytes(StandardCharsets.UTF_8);
            client.invoke("sbd.add_container", "c", app);

            // a list field in an XML-RPC (CSV) enqueue
            client.subscribe("c.LOut");
            // The list is quoted because its commas would otherwise split the CSV fields. li[1] is
            // the second element, 2, so the output is 20.
            client.enqueueCSV("c.LIn", "\"[1, 2,3]\"");
            assertEquals("20", client.dequeue(20000).getTuples().get(0).toString());

            // a bare container name is that container, not an operator of "default"
            client.suspend("c");
            // describe reports the container's state, SUSPENDED after suspend and RUNNING after
            // resume.
            assertTrue(client.describe("c").contains("state=\"SUSPENDED\""), client.describe("c"));
            client.resume("c");
            assertTrue(client.describe("c").contains("state=\"RUNNING\""), client.describe("c"));

            Schema one = new Schema(null, new Schema.Field("dv", DataType.INT));
            Tuple five = one.createTuple();
            five.setInt(0, 5);
            // The new value is sent as a one-field tuple named dv, written in its schema's byte
            // order and Base64 encoded.
            client.invoke("sbd.set_dynamic_variable", "c.dv", Base64.encodeBytes(five.toBytes(one.getByteOrder())));
            Object[] vars = (Object[]) client.invoke("sbd.get_dynamic_variables", "c");
            // The value 5 is reported as text at index 1 of the returned array.
            assertEquals("5", vars[1]);
            // a module without dynamic variables has none to report
            assertEquals(0, ((Object[]) client.invoke("sbd.get_dynamic_variables", "system")).length);

            // An application that does not parse is refused, and the container stays listed, so a
            // failed modify leaves it in place.
            assertThrows(StreamBaseException.class, () -> client.invoke("sbd.modify_application", "c", "garbage".getBytes(StandardCharsets.UTF_8)));
            assertTrue(Arrays.asList(client.listEntities("container", 0)).contains("c"));
            client.removeContainer("c");
            assertTrue(!Arrays.asList(client.listEntities("container", 0)).contains("c"));
            client.shutdown();
        } finally {
            r.thread.join(30000);
        }
    }

    @Test
    void memoryTableIsReadAfterInsertAndDeleteAndAnUnknownOperatorIsNotFound() throws Exception {
        Running r = start(SBDConf.EMPTY_CONF);
        try {
            StreamBaseAdminClient client = new StreamBaseAdminClient(new StreamBaseURI("localhost", r.port));
            // The memory table is filled from TIn and emptied by matching keys from Del. P runs
            // the PassThrough operator of another test class, so that operator lookups have a
            // named operator to find.
            byte[] app = ("CREATE INPUT STREAM TIn (k int, v string);\n"
                + "CREATE MEMORY TABLE T (k int, v string, PRIMARY KEY(k) USING HASH);\n"
                + "INSERT INTO T SELECT k, v FROM TIn;\n"
                + "CREATE INPUT STREAM Del (k int);\n"
                + "DELETE FROM T USING Del WHERE T.k = Del.k;\n"
                + "CREATE OUTPUT STREAM Passed;\n"
                + "APPLY JAVA \"" + com.melnodor.sb.streamsql.SSQLApplicationTest.PassThrough.class.getName() + "\" AS P FROM TIn INTO Passed;\n")
                .getBytes(StandardCharsets.UTF_8);
            client.invoke("sbd.add_container", "tab", app);
            // sbd.enqueue takes one CSV line per tuple, so two rows reach the table.
            client.invoke("sbd.enqueue", "tab.TIn", "1,one", "2,two");

            // the table's hidden row-modification-count index must not stop the read
            Object[] rows = (Object[]) client.invoke("sbd.read_table", "tab.T", 10, "");
            // Index 1 of the answer goes from 2 to 1 after one key is deleted.
            assertEquals("2", String.valueOf(rows[1]), Arrays.toString(rows));
            // a delete without an output stream
            client.invoke("sbd.enqueue", "tab.Del", "2");
            rows = (Object[]) client.invoke("sbd.read_table", "tab.T", 10, "");
            assertEquals("1", String.valueOf(rows[1]), Arrays.toString(rows));

            // a predicate that is not a bool is refused as subscribe refuses it
            StreamBaseException notBool = assertThrows(StreamBaseException.class, () -> client.invoke("sbd.read_table", "tab.T", 10, "k"));
            // The expected message has two spaces after the period, and the test matches it
            // exactly.
            assertTrue(notBool.getMessage().contains("Expression k returns the wrong type.  Expected bool, got int"), notBool.getMessage());

            StreamBaseException e = assertThrows(StreamBaseException.class,
                () -> client.invoke("sbd.get_operator_properties", "tab.NoSuchOp"));
            // An operator name that does not exist in the container is reported as not found.
            assertTrue(e.getMessage().contains("was not found"), e.getMessage());

            // names are looked up in the container the URI or the name's first component gives
            StreamBaseAdminClient inTab = new StreamBaseAdminClient(new StreamBaseURI("localhost", "tab", r.port));
            // The admin client for the tab container finds P by its bare name.
            inTab.invoke("sbd.get_operator_properties", "P");
            assertTrue(client.describe("tab.T").startsWith("<data name=\"T\""), client.describe("tab.T"));
            // Listing the container's operators gives the same names as
            // sbd.get_names_for_container.
            assertEquals(Arrays.asList(client.listEntities("tab.operator", 0)),
                Arrays.asList(StreamBaseClient.toStrings(client.invoke("sbd.get_names_for_container", "tab"))));
            assertTrue(client.internalCommand("getOutputQueueStats", "tab").length > 0);
            // a buffering client learns at its next enqueue that the server has gone
            StreamBaseClient buffered = new StreamBaseClient(new StreamBaseURI("localhost", r.port));
            buffered.enableBuffering(100, 50);
            Tuple t = buffered.getStreamProperties("tab.TIn").getSchema().createTuple();
            // The first enqueue goes out while the server is still up. Shutdown and join then make
            // sure the server is gone before the loop below.
            buffered.enqueue("tab.TIn", t);
            client.shutdown();
            r.thread.join(30000);
            // Up to 100 enqueues, 50 ms apart, about 5 seconds in all: one of them must throw, or
            // assertThrows fails.
            assertThrows(StreamBaseException.class, () -> {
                for (int i = 0; i < 100; i++) {
                    buffered.enqueue("tab.TIn", t);
                    Thread.sleep(50);
                }
            });
        } finally {
            // When the thread has already ended, this join returns at once.
            r.thread.join(30000);
        }
    }

    /**
     * Admin commands on the operators, schemas, clock, leadership, deployments and connections of a running
     * server, each checked by its answer or its effect.
     */
    @Test
    void operatorSchemaTimeLeadershipAndConnectionCommands() throws Exception {
        // a JDBC data source that nothing has connected to yet
        Running r = start(new SBDConf("<streambase-configuration><data-sources><data-source name='db' type='jdbc'>"
            + "<uri value='jdbc:postgresql://localhost/none'/><driver value='org.postgresql.Driver'/></data-source>"
            + "</data-sources></streambase-configuration>"));
        try {
            StreamBaseAdminClient client = new StreamBaseAdminClient(new StreamBaseURI("localhost", r.port));
            // TIn uses the named schema pair. E evaluates the text in x as an expression with an
            // int hint, and also evaluates now() from a string.
            byte[] app = ("CREATE SCHEMA pair (k int, v string);\n"
                + "CREATE INPUT STREAM TIn pair;\n"
                + "CREATE OUTPUT STREAM Passed;\n"
                + "APPLY JAVA \"" + com.melnodor.sb.streamsql.SSQLApplicationTest.PassThrough.class.getName() + "\" AS P FROM TIn INTO Passed;\n"
                + "CREATE INPUT STREAM EIn (x string);\nCREATE OUTPUT STREAM E AS SELECT _eval(x, 0) AS e, _eval('now()', now()) AS t FROM EIn;\n")
                .getBytes(StandardCharsets.UTF_8);
            client.invoke("sbd.add_container", "op", app);
            // The subscription to Passed lets the dequeue below see what P passes through.
            client.subscribe("op.Passed");

            client.invoke("sbd.suspend_operators", "op.P");
            // Operator status is read as name=state pairs. P goes from SUSPENDED back to STARTED,
            // and a tuple then passes through it unchanged.
            assertEquals("op.P=SUSPENDED", String.join(";", client.getOperatorStatus("op")));
            client.invoke("sbd.resume_operators", "op.P");
            assertEquals("op.P=STARTED", String.join(";", client.getOperatorStatus("op")));
            client.enqueueCSV("op.TIn", "2,two");
            assertEquals("2,two", client.dequeue(20000).getTuples().get(0).toString());

            // a schema by its name and by the hash of a stream's schema
            Schema pair = client.getStreamProperties("op.TIn").getSchema();
            // A schema is found by its name within container op, or by the hash string of the
            // stream's schema. Both answers are XML with the field names.
            String byName = (String) client.invoke("sbd.get_schema_by_name", "pair", "op");
            String byHash = (String) client.invoke("sbd.get_schema_by_hash", pair.getHashString());
            assertTrue(byName.contains("name=\"k\"") && byHash.contains("name=\"v\""), byName + byHash);

            // typecheck gives the streams of a correct app and refuses a wrong one
            String ok = String.join("", StreamBaseClient.toStrings(client.invoke("sbd.typecheck",
                "CREATE INPUT STREAM A (x int);\nCREATE OUTPUT STREAM B AS SELECT x * 2 AS y FROM A;\n", "t.ssql")));
            // The typecheck output includes field y and marks stream B as output only. Multiplying
            // an int by a string fails the typecheck.
            assertTrue(ok.contains("\"y\"") && ok.contains("input=\"false\" name=\"B\" output=\"true\""), ok);
            assertThrows(StreamBaseException.class, () -> client.invoke("sbd.typecheck",
                "CREATE INPUT STREAM A (x int);\nCREATE OUTPUT STREAM B AS SELECT x * 'two' AS y FROM A;\n", "t.ssql"));

            // the clock moves to a controllable time the server then reports
            String moved = String.valueOf(client.invoke("sbd.fast_forward_time", "60000"));
            assertEquals(moved, String.valueOf(client.invoke("sbd.get_target_time")));
            assertThrows(StreamBaseException.class, () -> client.invoke("sbd.fast_forward_time", "-5"));

            // The configured JDBC data source is listed with 0 open connections, since the
            // application never uses it.
            assertEquals("db: 0 open connections", String.join(";",
                StreamBaseClient.toStrings(client.invoke("sbd.manage_jdbc_connections", "list"))));

            client.invoke("sbd.set_leadership_status", "NON_LEADER");
            // The leadership status set is the one read back.
            assertEquals("NON_LEADER", client.invoke("sbd.get_leadership_status"));

            client.invoke("sbd.set_runtime_param", "p", "1", "op.P");
            // A runtime parameter set on an existing operator is accepted. For an unknown operator
            // the command fails with No such operator.
            StreamBaseException e = assertThrows(StreamBaseException.class,
                () -> client.invoke("sbd.set_runtime_param", "p", "1", "op.NoSuchOp"));
            assertTrue(e.getMessage().contains("No such operator"), e.getMessage());

            // a refused property value is not kept for the operator's restart
            assertThrows(StreamBaseException.class, () -> client.invoke("sbd.set_operator_property", "op.P", "factor", "notanint"));
            client.invoke("sbd.shutdown_operators", "op.P");
            // P still restarts to STARTED after the refused property value. It then shows SHUTDOWN
            // after a second shutdown.
            client.invoke("sbd.restart_operators", "op.P");
            assertEquals("op.P=STARTED", String.join(";", client.getOperatorStatus("op")));
            client.invoke("sbd.shutdown_operators", "op.P");
            assertEquals("op.P=SHUTDOWN", String.join(";", client.getOperatorStatus("op")));
            // an expression compiled at run time is kept in the eval cache until the cache is cleared
            client.subscribe("op.E");
            client.enqueueCSV("op.EIn", "40 + 2");
            // The text 40 + 2 is compiled at run time and gives 42 as the first output field. Its
            // expression then appears in the eval cache content.
            assertTrue(client.dequeue(20000).getTuples().get(0).toString().startsWith("42,"));
            assertTrue(String.valueOf(client.invoke("sbd.get_eval_cache_content", "op")).contains("EXPR: [40 + 2]"));
            assertEquals("DONE", client.invoke("sbd.clear_eval_cache", "op"));
            // After clear_eval_cache answers DONE, the content still starts with its INT header
            // but lists no expression.
            assertTrue(String.valueOf(client.invoke("sbd.get_eval_cache_content", "op")).startsWith("Cache for INT"));
            assertTrue(!String.valueOf(client.invoke("sbd.get_eval_cache_content", "op")).contains("EXPR:"));

            // a deployment file's application becomes a container
            File d = dir.resolve("d.ssql").toFile();
            Files.write(d.toPath(), "CREATE INPUT STREAM DIn (x int);\n".getBytes(StandardCharsets.UTF_8));
            // The deployment XML names container d and the application file by absolute path. The
            // new container's stream DIn is then listed.
            client.invoke("sbd.add_deploy", ("<deploy><runtime><application container='d' file='" + d.getAbsolutePath()
                + "'/></runtime></deploy>").getBytes(StandardCharsets.UTF_8));
            assertTrue(Arrays.asList(client.listEntities("d.stream", 0)).contains("DIn"));

            // enqueue switched off on the container, then a second client's connection killed
            client.invoke("sbd.modify_container", "op", "--enqueue=disabled");
            // With enqueue disabled on the container, an enqueue to one of its streams fails.
            assertThrows(StreamBaseException.class, () -> client.enqueueCSV("op.TIn", "3,three"));
            StreamBaseClient other = new StreamBaseClient(new StreamBaseURI("localhost", r.port));
            other.subscribe("op.Passed");
            // The other client's subscription opens a second connection. Killing it by its id
            // leaves only this client's connection.
            assertEquals(2, client.listConnections(StreamBaseAdminClient.ListConnectionArgument.current).length);
            client.killConnections(other.getConnectionId());
            assertEquals(1, client.listConnections(StreamBaseAdminClient.ListConnectionArgument.current).length);
            client.shutdown();
        } finally {
            r.thread.join(30000);
        }
    }
}
