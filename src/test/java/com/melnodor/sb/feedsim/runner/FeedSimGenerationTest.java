/*
 * Exercises the feed simulation from the model file to the tuples it produces. Simulations are
 * loaded from .sbfs text through `AbstractFeedSimRunner.loadSimulation`, and can be saved again
 * through `FeedSimResourceImpl`. Field values can be generated directly with `FeedSimUtil`, after
 * `initSimSchemaForTask` binds the simulated fields to a server schema. Whole runs go through
 * `CollectingRunner`, which swaps the send step of each stream thread for appends to in-memory
 * lists and blocks until the runner reports completion or error. The remaining tests cover CSV,
 * gzip and bzip2 data files, pacing by a timestamp column, a JDBC source when one is configured,
 * and the command line against an in-process sbd.
 */
package com.melnodor.sb.feedsim.runner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.melnodor.sb.DataType;
import com.melnodor.sb.sbd.InProcessSbd;
import com.melnodor.sb.client.StreamBaseAdminClient;
import com.melnodor.sb.client.StreamBaseClient;
import com.melnodor.sb.client.StreamBaseURI;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.feedsim.distributions.FeedSimGenerationContext;
import com.melnodor.sb.feedsim.model.FeedSim.FieldDataGenerationMethod;
import com.melnodor.sb.feedsim.model.FeedSim.SimStream;
import com.melnodor.sb.feedsim.model.FeedSim.Simulation;
import com.melnodor.sb.feedsim.model.FeedSim.util.FeedSimResourceImpl;
import com.melnodor.sb.sbd.SBDConf;
import com.melnodor.sb.sbd.SbdIntegrationTest;
import com.melnodor.sb.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.GZIPOutputStream;

import org.apache.tools.bzip2.CBZip2OutputStream;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class FeedSimGenerationTest {

	/**
	 * One stream with eight fields, each generated a different way. NONE has weight 0, so only IBM
	 * and HPQ can appear; size depends on sym; the run stops after 200 tuples.
	 */
	private static final String SBFS = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<FeedSim:Simulation xmlns:FeedSim=\"http://www.melnodor.com/schemas/feedsim/02/SBFS\" description=\"quotes\">\n"
			+ "  <simStreams name=\"Quotes\">\n"
			+ "    <schema>\n"
			+ "      <fields name=\"sym\" dataTypeName=\"string\">\n"
			+ "        <distribution generationMethod=\"Enumerated\" enumeratedDistMethod=\"RandomValuesWeighted\">\n"
			+ "          <enumeratedDist value=\"IBM\" weight=\"3\"/><enumeratedDist value=\"NONE\" weight=\"0\"/><enumeratedDist value=\"HPQ\" weight=\"1\"/>\n"
			+ "        </distribution>\n"
			+ "      </fields>\n"
			+ "      <fields name=\"die\" dataTypeName=\"int\"><distribution generationMethod=\"Uniform\" minValue=\"1\" maxValue=\"6\"/></fields>\n"
			+ "      <fields name=\"step\" dataTypeName=\"int\"><distribution generationMethod=\"Incremented\" startValue=\"1\" minValue=\"1\" maxValue=\"5\" delta=\"2\" cycle=\"true\"/></fields>\n"
			+ "      <fields name=\"walk\" dataTypeName=\"double\"><distribution generationMethod=\"Random\" startValue=\"10\" minValue=\"9\" maxValue=\"11\" delta=\"0.5\"/></fields>\n"
			+ "      <fields name=\"venue\" dataTypeName=\"string\"><distribution generationMethod=\"Constant\" constantValue=\"NYSE\"/></fields>\n"
			+ "      <fields name=\"id\" dataTypeName=\"string\"><distribution generationMethod=\"RandomString\" blobSize=\"5\"/></fields>\n"
			+ "      <fields name=\"size\" dataTypeName=\"string\">\n"
			+ "        <distribution generationMethod=\"Conditional\">\n"
			+ "          <conditionalCases>\n"
			+ "            <fieldDependedOn>sym</fieldDependedOn>\n"
			+ "            <cases><enumNamesAndValues name=\"sym\" value=\"IBM\"/><distribution generationMethod=\"Constant\" constantValue=\"big\"/></cases>\n"
			+ "            <cases><distribution generationMethod=\"Constant\" constantValue=\"small\"/></cases>\n"
			+ "          </conditionalCases>\n"
			+ "        </distribution>\n"
			+ "      </fields>\n"
			+ "      <fields name=\"flag\" dataTypeName=\"bool\"><distribution generationMethod=\"Constant\" constantValue=\"true\"/></fields>\n"
			+ "    </schema>\n"
			+ "    <processingOptions maxTuples=\"200\" dataGenerationMethod=\"Custom\"/>\n"
			+ "  </simStreams>\n"
			+ "</FeedSim:Simulation>\n";

	/**
	 * The server-side schema matching the SBFS fields in order and type; tests pass it in because
	 * no server supplies one.
	 */
	private static final Schema QUOTES = new Schema(null, new Schema.Field("sym", DataType.STRING), new Schema.Field("die", DataType.INT),
			new Schema.Field("step", DataType.INT), new Schema.Field("walk", DataType.DOUBLE), new Schema.Field("venue", DataType.STRING),
			new Schema.Field("id", DataType.STRING), new Schema.Field("size", DataType.STRING), new Schema.Field("flag", DataType.BOOL));

	/** A runner whose streams hand their tuples to a list instead of a server. */
	static class CollectingRunner extends AbstractFeedSimRunner {
		/**
		 * The three lists are appended together under the lock of `sent`, so index i of each
		 * describes the same tuple: the tuple, the wall-clock time it was sent, and
		 * "stream:tuple".
		 */
		final List<Tuple> sent = Collections.synchronizedList(new ArrayList<>());
		final List<Long> sentAt = Collections.synchronizedList(new ArrayList<>());
		final List<String> sentTo = Collections.synchronizedList(new ArrayList<>());
		/**
		 * Set by `run`; `stopRunning` uses it, so it is only valid once a run has started.
		 */
		SimulationTimer<CollectingRunner> timer;

		CollectingRunner(boolean asFastAsPossible) {
			super(null);
			setRunAsFastAsPossible(asFastAsPossible);
		}

		@Override
		protected void stopRunning() {
			timer.stopSimulationThreads();
		}

		/**
		 * The listener is added before the status turns RUNNING and before the timer starts, so a
		 * quick end is not missed. It releases the latch on COMPLETED or ERROR, and
		 * `compareAndSet` keeps only the first such status.
		 */
		FeedSimStatus run(Simulation sim) throws Exception {
			CountDownLatch done = new CountDownLatch(1);
			AtomicReference<FeedSimStatus> end = new AtomicReference<>();
			addNotificationListener((n, h) -> {
				FeedSimStatus s = (FeedSimStatus) n.getSource();
				if (s.getCode() == FeedSimulationStatus.COMPLETED.getStatusCode() || s.getCode() == FeedSimulationStatus.ERROR.getStatusCode()) {
					end.compareAndSet(null, s);
					done.countDown();
				}
			}, null, null);
			setStatus(FeedSimulationStatus.RUNNING);
			// The timer is subclassed so that each stream thread it creates sends into the lists
			// above instead of to a server.
			timer = new SimulationTimer<CollectingRunner>(this) {
				@Override
				SimulationThread<CollectingRunner> createSimulationThread(SimStream stream) {
					return new SimulationThread<CollectingRunner>(runner, this, stream, 100) {
						@Override
						boolean send(Tuple tuple) {
							// Locking on `sent` keeps the three lists aligned when several stream
							// threads send at once.
							synchronized (sent) {
								sent.add(tuple);
								sentAt.add(System.currentTimeMillis());
								sentTo.add(getSimStream().getName() + ":" + tuple);
							}
							return true;
						}
					};
				}
			};
			timer.start(sim);
			// Fails the test if no final status arrives within 20 seconds, rather than hanging.
			assertTrue(done.await(20, TimeUnit.SECONDS), "simulation did not end");
			return end.get();
		}
	}

	/** @return the first n tuples the client dequeues, each as its stream name, a colon and the tuple */
	private static List<String> outputs(StreamBaseClient client, int n) throws Exception {
		List<String> out = new ArrayList<>();
		while (out.size() < n) {
			StreamBaseClient.DequeueResult r = client.dequeue(20000);
			assertNotNull(r, "missing output; got " + out);
			for (Tuple t : r.getTuples()) {
				out.add(r.getStreamName() + ":" + t);
			}
		}
		return out;
	}

	private static Simulation load(Path dir, String text) throws Exception {
		File f = dir.resolve("quotes.sbfs").toFile();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		// The model loader takes an EMF file URI, built here from the absolute path.
		return AbstractFeedSimRunner.loadSimulation(URI.createFileURI(f.getAbsolutePath()));
	}

	@Test
	public void sbfsFileIsLoadedAndSavedThroughTheModel(@TempDir Path dir) throws Exception {
		Simulation sim = load(dir, SBFS);
		SimStream stream = sim.getSimStreams().get(0);
		assertEquals("Quotes", stream.getName());
		assertEquals(8, stream.getSchema().getFields().size());
		assertEquals(FieldDataGenerationMethod.CONDITIONAL_LITERAL, stream.getSchema().getFields().get(6).getDistribution().getGenerationMethod());
		assertEquals(200, stream.getProcessingOptions().getMaxTuples());

		// Changes a value in memory, saves through a new resource and reloads, so the round trip
		// shows that edits and nested enum values both persist.
		stream.getProcessingOptions().setMaxTuples(7);
		Resource out = new FeedSimResourceImpl(URI.createFileURI(dir.resolve("saved.sbfs").toString()));
		out.getContents().add(sim);
		out.save(null);
		Simulation again = AbstractFeedSimRunner.loadSimulation(out.getURI());
		assertEquals(7, again.getSimStreams().get(0).getProcessingOptions().getMaxTuples());
		assertEquals("IBM", again.getSimStreams().get(0).getSchema().getFields().get(0).getDistribution().getEnumeratedDist().get(0).getValue());
	}

	@Test
	public void fieldValuesComeFromEachDistribution(@TempDir Path dir) throws Exception {
		SimStream stream = load(dir, SBFS).getSimStreams().get(0);
		// `initSimSchemaForTask` has to run before `fillTupleFromSimSchema`, to bind the simulated
		// fields to the QUOTES schema within this context.
		FeedSimGenerationContext ctx = new FeedSimGenerationContext(stream);
		FeedSimUtil.initSimSchemaForTask(ctx, stream.getSchema(), QUOTES, stream.getProcessingOptions());

		Set<Object> dice = new HashSet<>();
		List<Object> steps = new ArrayList<>();
		// 300 tuples make it overwhelmingly likely that the uniform field shows all six values
		// from 1 to 6.
		for (int i = 0; i < 300; i++) {
			Tuple t = QUOTES.createTuple();
			FeedSimUtil.fillTupleFromSimSchema(t, stream.getSchema(), ctx, stream.getProcessingOptions());
			String sym = t.getString("sym");
			assertTrue(sym.equals("IBM") || sym.equals("HPQ"), sym);
			// The conditional field is big when sym is IBM, and the case with no condition gives
			// small for every other value.
			assertEquals(sym.equals("IBM") ? "big" : "small", t.getString("size"));
			dice.add(t.getInt("die"));
			steps.add(t.getInt("step"));
			double walk = t.getDouble("walk");
			assertTrue(walk >= 9 && walk <= 11, "walk " + walk);
			assertEquals("NYSE", t.getString("venue"));
			assertEquals(5, t.getString("id").length());
			assertTrue(t.getBoolean("flag"));
		}
		assertEquals(Set.of(1, 2, 3, 4, 5, 6), dice);
		// The step starts at 1 and adds 2 up to the maximum of 5, then cycles back to the minimum:
		// 1, 3, 5, 1, 3, 5.
		assertEquals(List.of(1, 3, 5, 1, 3, 5), steps.subList(0, 6));
	}

	/** A conditional field is filled beside a tuple field; made-up enum values of a long field are whole numbers. */
	@Test
	public void conditionalFieldBesideATupleAndRandomLongEnumValues(@TempDir Path dir) throws Exception {
		// A long field with two made-up enum values between 10 and 20, a conditional whose only
		// case has no condition and so always applies, and a tuple-typed field with its own nested
		// schema.
		SimStream stream = load(dir, "<FeedSim:Simulation xmlns:FeedSim=\"http://www.melnodor.com/schemas/feedsim/02/SBFS\"><simStreams name=\"S\"><schema>"
				+ "<fields name=\"n\" dataTypeName=\"long\"><distribution generationMethod=\"Enumerated\" numRandomEnumValues=\"2\" minValue=\"10\" maxValue=\"20\"/></fields>"
				+ "<fields name=\"c\" dataTypeName=\"string\"><distribution generationMethod=\"Conditional\"><conditionalCases><fieldDependedOn>n</fieldDependedOn>"
				+ "<cases><distribution generationMethod=\"Constant\" constantValue=\"x\"/></cases></conditionalCases></distribution></fields>"
				+ "<fields name=\"tp\" dataTypeName=\"tuple\"><schema><fields name=\"a\" dataTypeName=\"int\"><distribution generationMethod=\"Constant\" constantValue=\"1\"/></fields>"
				+ "<fields name=\"b\" dataTypeName=\"int\"><distribution generationMethod=\"Constant\" constantValue=\"2\"/></fields></schema></fields>"
				+ "</schema><processingOptions dataGenerationMethod=\"Custom\"/></simStreams></FeedSim:Simulation>").getSimStreams().get(0);
		Schema schema = new Schema(null, new Schema.Field("n", DataType.LONG), new Schema.Field("c", DataType.STRING), new Schema.Field("tp",
				com.melnodor.sb.CompleteDataType.forTuple(new Schema(null, new Schema.Field("a", DataType.INT), new Schema.Field("b", DataType.INT)))));
		FeedSimGenerationContext ctx = new FeedSimGenerationContext(stream);
		FeedSimUtil.initSimSchemaForTask(ctx, stream.getSchema(), schema, stream.getProcessingOptions());
		Tuple t = schema.createTuple();
		FeedSimUtil.fillTupleFromSimSchema(t, stream.getSchema(), ctx, stream.getProcessingOptions());
		assertEquals("x", t.getString("c"));
		assertTrue(t.getLong("n") >= 10 && t.getLong("n") <= 20, t.toString());
	}

	/**
	 * A header line, a row whose die field is the text null, and a quoted venue that contains a
	 * comma.
	 */
	private static final String CSV = "sym,die,step,walk,venue,id,size\n" + "IBM,1,2,3.5,NYSE,a,big\n" + "HPQ,null,4,4.5,\"LSE, old\",b,small\n";

	private static Simulation dataFileSimulation(Path dir, String fileName) throws Exception {
		// Switches the stream to a data file source that skips the header line and uses a double
		// quote as the quote character; `&quot;` is needed because the value sits inside an XML
		// attribute.
		String text = SBFS.replace("dataGenerationMethod=\"Custom\"/>",
				"dataGenerationMethod=\"DataFile\"><dataSource name=\"f\" dataSourceURI=\"" + dir.resolve(fileName) + "\" skipLineCount=\"1\" quoteChar=\"&quot;\"/></processingOptions>");
		Simulation sim = load(dir, text);
		// Supplies the schema the file rows are parsed into, as a server would.
		sim.getSimStreams().get(0).setSBSchema(QUOTES);
		return sim;
	}

	@Test
	public void csvGzAndBz2DataFilesAreReadIntoTuples(@TempDir Path dir) throws Exception {
		byte[] csv = CSV.getBytes(StandardCharsets.UTF_8);
		Files.write(dir.resolve("q.csv"), csv);
		try (OutputStream out = new GZIPOutputStream(new FileOutputStream(dir.resolve("q.csv.gz").toFile()))) {
			out.write(csv);
		}
		try (FileOutputStream file = new FileOutputStream(dir.resolve("q.csv.bz2").toFile())) {
			// The "BZ" signature is written by hand before the compressed data, because this
			// output stream writes only what follows it.
			file.write('B');
			file.write('Z');
			try (OutputStream out = new CBZip2OutputStream(file)) {
				out.write(csv);
			}
		}
		// The same rows in plain, gzip and bzip2 form must give the same two tuples.
		for (String name : List.of("q.csv", "q.csv.gz", "q.csv.bz2")) {
			CollectingRunner runner = new CollectingRunner(true);
			FeedSimStatus end = runner.run(dataFileSimulation(dir, name));
			assertEquals(AbstractFeedSimRunner.FeedSimulationStatus.COMPLETED.getStatusCode(), end.getCode(), name + ": " + end.getMessage());
			assertEquals(2, runner.sent.size(), name);
			Tuple first = runner.sent.get(0);
			assertEquals("IBM", first.getString("sym"));
			assertEquals(3.5, first.getDouble("walk"));
			Tuple second = runner.sent.get(1);
			// The text null in a numeric column is read as a null field, not as a parse error.
			assertTrue(second.isNull("die"), name);
			assertEquals("LSE, old", second.getString("venue"));
		}

		// a bad row after good ones ends the run with an error, not as completed, once the good
		// ones are sent (at the default rate, more than one generation's 10)
		StringBuilder bad = new StringBuilder("sym,die\n");
		// Twelve good rows, then one whose int column cannot be parsed.
		for (int i = 0; i < 12; i++) {
			bad.append("IBM,1\n");
		}
		Files.writeString(dir.resolve("bad.csv"), bad.append("IBM,notanint\n"));
		Simulation sim = dataFileSimulation(dir, "bad.csv");
		sim.getSimStreams().get(0).getProcessingOptions().setMaxTuples(0);
		CollectingRunner runner = new CollectingRunner(false);
		// With a buffer of 10, the 12 good rows span more than one batch, so the test shows that
		// rows before the failure are still sent: exactly 12, and the error names the bad text.
		runner.setParentTupleBufferSize(10);
		FeedSimStatus error = runner.run(sim);
		assertEquals(AbstractFeedSimRunner.FeedSimulationStatus.ERROR.getStatusCode(), error.getCode());
		assertEquals(12, runner.sent.size());
		assertTrue(String.valueOf(error.getException()).contains("notanint"), String.valueOf(error.getException()));
	}

	@Test
	public void generatedSimulationStopsAtMaxTuples(@TempDir Path dir) throws Exception {
		Simulation sim = load(dir, SBFS);
		sim.getSimStreams().get(0).setSBSchema(QUOTES);
		// Run as fast as possible; it ends by completing, with exactly the 200 tuples of
		// maxTuples.
		CollectingRunner runner = new CollectingRunner(true);
		FeedSimStatus end = runner.run(sim);
		assertEquals(AbstractFeedSimRunner.FeedSimulationStatus.COMPLETED.getStatusCode(), end.getCode());
		assertEquals(200, runner.sent.size());

		// a stream sent as fast as possible by its own rate method, with a speed-up factor
		sim = load(dir, SBFS.replace("dataGenerationMethod=\"Custom\"", "dataGenerationMethod=\"Custom\" dataGenRateMethod=\"AsFastAsPossible\""));
		sim.getSimStreams().get(0).setSBSchema(QUOTES);
		runner = new CollectingRunner(false);
		runner.setSpeedupFactor(2);
		assertEquals(AbstractFeedSimRunner.FeedSimulationStatus.COMPLETED.getStatusCode(), runner.run(sim).getCode());
		assertEquals(200, runner.sent.size());
	}

	@Test
	public void timestampColumnPacesTheTuples(@TempDir Path dir) throws Exception {
		// Timestamps 100.0 to 100.5 give 0.5 s of data; the two rows at 100.2 must keep their file
		// order.
		Files.write(dir.resolve("t.csv"), "t,v\n100.0,a\n100.2,b\n100.2,c\n100.5,d\n".getBytes(StandardCharsets.UTF_8));
		Simulation sim = load(dir, "<FeedSim:Simulation xmlns:FeedSim=\"http://www.melnodor.com/schemas/feedsim/02/SBFS\"><simStreams name=\"S\">"
				+ "<processingOptions dataGenerationMethod=\"DataFile\" dataGenRateMethod=\"TimestampFromColumn\" timeStampColumn=\"1\">"
				+ "<dataSource name=\"f\" dataSourceURI=\"" + dir.resolve("t.csv") + "\" skipLineCount=\"1\"/></processingOptions></simStreams></FeedSim:Simulation>");
		sim.getSimStreams().get(0).setSBSchema(new Schema(null, new Schema.Field("t", DataType.DOUBLE), new Schema.Field("v", DataType.STRING)));
		CollectingRunner runner = new CollectingRunner(false);
		assertEquals(AbstractFeedSimRunner.FeedSimulationStatus.COMPLETED.getStatusCode(), runner.run(sim).getCode());
		List<String> order = new ArrayList<>();
		for (Tuple t : runner.sent) {
			order.add(t.getString("v"));
		}
		assertEquals(List.of("a", "b", "c", "d"), order);
		long span = runner.sentAt.get(3) - runner.sentAt.get(0);
		// The first and last sends must be at least 300 ms apart, which allows slack under the 500
		// ms in the data, and must finish under 3 s.
		assertTrue(span >= 300 && span < 3000, "the 0.5 s of data took " + span + " ms");
	}

	/**
	 * Two streams paced by their timestamp columns, apart or time synchronized: every tuple is sent,
	 * in timestamp order (of its stream, when apart), no more than one window (100 ms) before its
	 * time; time synchronized, each tuple still goes to the stream it was read for.
	 */
	@Test
	public void timestampStreamsKeepTheirPaceAndTheirTuples(@TempDir Path dir) throws Exception {
		StringBuilder a = new StringBuilder();
		StringBuilder b = new StringBuilder();
		// Stream A's rows fall at 0.0 to 0.7 s, and b.csv's rows fall 0.05 s after each of A's, so
		// synchronized streams interleave.
		for (int i = 0; i < 8; i++) {
			a.append(i / 10.0).append(",a").append(i).append('\n');
			b.append(i / 10.0 + 0.05).append(",b").append(i).append('\n');
		}
		Files.writeString(dir.resolve("a.csv"), a);
		Files.writeString(dir.resolve("b.csv"), b);
		// When the streams run apart, B reads this two-row file whose second row comes 1.2 s in,
		// after all of A's rows: 8 + 2 = 10 tuples, against 8 + 8 = 16 when synchronized.
		Files.writeString(dir.resolve("late.csv"), "0.0,b0\n1.2,b1\n");
		String stream = "<simStreams name=\"%s\"><processingOptions dataGenerationMethod=\"DataFile\" dataGenRateMethod=\"TimestampFromColumn\" "
				+ "timeStampColumn=\"1\" timeSynchronized=\"%s\"><dataSource name=\"f\" dataSourceURI=\"%s\"/></processingOptions></simStreams>";
		for (boolean synced : List.of(false, true)) {
			Simulation sim = load(dir, "<FeedSim:Simulation xmlns:FeedSim=\"http://www.melnodor.com/schemas/feedsim/02/SBFS\">"
					+ String.format(stream, "A", synced, dir.resolve("a.csv"))
					+ String.format(stream, "B", synced, dir.resolve(synced ? "b.csv" : "late.csv")) + "</FeedSim:Simulation>");
			for (SimStream s : sim.getSimStreams()) {
				s.setSBSchema(new Schema(null, new Schema.Field("t", DataType.DOUBLE), new Schema.Field("v", DataType.STRING)));
			}
			CollectingRunner runner = new CollectingRunner(false);
			assertEquals(AbstractFeedSimRunner.FeedSimulationStatus.COMPLETED.getStatusCode(), runner.run(sim).getCode());
			assertEquals(synced ? 16 : 10, runner.sent.size(), runner.sentTo.toString());
			long start = Collections.min(runner.sentAt);
			Map<String, Double> last = new TreeMap<>();
			for (int i = 0; i < runner.sent.size(); i++) {
				String sent = runner.sentTo.get(i);
				double t = runner.sent.get(i).getDouble("t");
				// Timestamps must strictly increase within each stream when apart, keyed by the
				// first letter of the stream name, and across both streams when synchronized,
				// under one shared key.
				assertTrue(t > last.getOrDefault(synced ? "" : sent.substring(0, 1), -1.0), "out of order: " + runner.sentTo);
				last.put(synced ? "" : sent.substring(0, 1), t);
				// early is the intended offset in ms minus the actual offset since the first send;
				// the 120 ms limit is the 100 ms window plus 20 ms of slack.
				long early = Math.round(t * 1000) - (runner.sentAt.get(i) - start);
				assertTrue(early <= 120, sent + " went " + early + " ms early");
				// When synchronized, a row read from a.csv (its text contains ",a") must still go
				// out on stream A.
				assertTrue(!synced || sent.startsWith("A:") == sent.contains(",a"), sent);
			}
		}
	}
	@Test
	public void jdbcDataSourceRowsBecomeTuples(@TempDir Path dir) throws Exception {
		// The test is skipped unless a JDBC URL is given in the environment.
		String url = System.getenv("SB_TEST_JDBC_URL");
		assumeTrue(url != null && !url.isEmpty(), "SB_TEST_JDBC_URL not set");
		// The URL is put into an XML attribute, so & has to be escaped as &amp;.
		Simulation sim = load(dir, "<FeedSim:Simulation xmlns:FeedSim=\"http://www.melnodor.com/schemas/feedsim/02/SBFS\"><simStreams name=\"S\">"
				+ "<processingOptions dataGenerationMethod=\"JDBC\" dataGenRateMethod=\"AsFastAsPossible\"><JDBCDataSource URI=\"" + url.replace("&", "&amp;")
				+ "\" driverClassName=\"org.postgresql.Driver\" userName=\"" + System.getenv("SB_TEST_JDBC_USER") + "\" password=\""
				+ (System.getenv("SB_TEST_JDBC_PASSWORD") == null ? "" : System.getenv("SB_TEST_JDBC_PASSWORD"))
				+ "\" SQL=\"SELECT 'J' || g AS sym, g::numeric AS n FROM generate_series(1, 3) AS g ORDER BY g\"/></processingOptions></simStreams></FeedSim:Simulation>");
		sim.getSimStreams().get(0).setSBSchema(new Schema(null, new Schema.Field("sym", DataType.STRING), new Schema.Field("n", DataType.INT)));
		CollectingRunner runner = new CollectingRunner(true);
		FeedSimStatus end = runner.run(sim);
		assertEquals(AbstractFeedSimRunner.FeedSimulationStatus.COMPLETED.getStatusCode(), end.getCode(), end.getMessage());
		List<String> rows = new ArrayList<>();
		for (Tuple t : runner.sent) {
			rows.add(t.toString());
		}
		// Rows arrive in the query's ORDER BY order, and the numeric column fills the int field.
		assertEquals(List.of("J1,1", "J2,2", "J3,3"), rows);
	}

	/**
	 * sbfeedsim against sbd: with no .sbfs it sends default load to every input stream (in process, as its
	 * main runs it); with one it sends the simulation's tuples to the stream it names; -l runs a legacy one.
	 */
	@Test
	public void commandLineSendsDefaultLoadAndASimulationToSbd(@TempDir Path dir) throws Exception {
		Path app = dir.resolve("app.ssql");
		// An application with two input streams, each copied straight to an output stream, so
		// dequeued tuples show what the simulation sent.
		Files.writeString(app, "CREATE INPUT STREAM In1 (s string, n int);\nCREATE OUTPUT STREAM Out1 AS SELECT * FROM In1;\n"
				+ "CREATE INPUT STREAM In2 (x double);\nCREATE OUTPUT STREAM Out2 AS SELECT * FROM In2;\n");
		int port = Util.freePort();
		// The server runs on a thread in this JVM, on a free port.
		Thread sbd = InProcessSbd.start(SBDConf.EMPTY_CONF, app.toString(), port);
		StreamBaseAdminClient client = new StreamBaseAdminClient(new StreamBaseURI("localhost", port));
		try {
			client.subscribe("Out1");
			client.subscribe("Out2");
			// With no .sbfs file the command line sends default load to every input stream;
			// dequeuing stops once 2 seconds pass with no output.
			new FeedSimulationCmdLine().run(new String[] { "-p", String.valueOf(port), "-a", "-q", "--max-tuples", "20" });
			Map<String, Integer> got = new TreeMap<>();
			for (StreamBaseClient.DequeueResult r; (r = client.dequeue(2000)) != null;) {
				got.merge(r.getStreamName(), r.getTupleCount(), Integer::sum);
			}
			assertEquals(Set.of("default.Out1", "default.Out2"), got.keySet(), got.toString());

			Files.writeString(dir.resolve("x.sbfs"), "<FeedSim:Simulation xmlns:FeedSim=\"http://www.melnodor.com/schemas/feedsim/02/SBFS\">"
					+ "<simStreams name=\"In2\"><schema><fields name=\"x\" dataTypeName=\"double\">"
					+ "<distribution generationMethod=\"Constant\" constantValue=\"1.5\"/></fields></schema>"
					+ "<processingOptions maxTuples=\"3\" dataGenerationMethod=\"Custom\"/></simStreams></FeedSim:Simulation>");
			// Runs the command line in a separate process, where the relative name x.sbfs is
			// resolved against dir; exit code 0 means success.
			assertEquals(0, SbdIntegrationTest.run(FeedSimulationCmdLine.class, dir, "-p", String.valueOf(port), "-a", "-q", "x.sbfs")
					.waitFor());
			assertEquals(List.of("default.Out2:1.5", "default.Out2:1.5", "default.Out2:1.5"), outputs(client, 3));

			// in process, with exits thrown rather than ending the JVM, a completed simulation ends in that throw
			FeedSimulationCmdLine inProcess = new FeedSimulationCmdLine();
			// Throwing in place of `System.exit` keeps this JVM alive; even a completed run ends
			// in that exception, and the preemptive 60 second timeout stops a run that never
			// exits.
			inProcess.setThrowExceptionInsteadOfCallingSystemExit(true);
			assertTimeoutPreemptively(Duration.ofSeconds(60), () -> assertThrows(FeedSimulationCmdLine.FeedsimExitedException.class,
					() -> inProcess.run(new String[] { "-p", String.valueOf(port), "-a", "-q", dir.resolve("x.sbfs").toString() })));
			assertEquals(List.of("default.Out2:1.5", "default.Out2:1.5", "default.Out2:1.5"), outputs(client, 3));

			// a legacy simulation, converted against the schemas of the legacy application it names and run (-l)
			Files.writeString(dir.resolve("old.sbapp"), "<modify><add><schema name=\"S\"><field name=\"s\" type=\"string\"/>"
					+ "<field name=\"n\" type=\"int\"/></schema><stream name=\"In1\" schema=\"S\"/></add></modify>");
			Files.writeString(dir.resolve("old.sbfs"), "<feed-simulation><property name=\"application\" value=\"old.sbapp\"/>"
					+ "<define-enum name=\"e\"><value>k</value></define-enum>"
					+ "<stream name=\"In1\" max-tuples=\"2\"><field name=\"s\"><enum ref=\"e\"/></field>"
					+ "<field name=\"n\"><step start=\"1\" min=\"1\" max=\"5\" delta=\"2\"/></field></stream></feed-simulation>");
			assertEquals(0, SbdIntegrationTest.run(FeedSimulationCmdLine.class, dir, "-p", String.valueOf(port), "-a", "-q", "-l", "old.sbfs")
					.waitFor());
			assertEquals(List.of("default.Out1:k,1", "default.Out1:k,3"), outputs(client, 2));
			// The server is shut down inside the try; the finally block then closes the client and
			// waits up to 30 seconds for the server thread to end.
			client.shutdown();
		} finally {
			client.close();
			sbd.join(30000);
		}
	}
}
