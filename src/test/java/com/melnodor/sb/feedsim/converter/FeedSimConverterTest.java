/*
 * Tests the converter from the legacy feed simulation XML to the current model. `loadFS1` reads
 * the file and reports its application property and format version. `Convert` then builds a
 * `Simulation` from the legacy elements, or writes it to a destination file in the new namespace.
 * The tests check how rates, enum weights, step fields and timestamp columns map into the model,
 * that a written file is read back as format 2, and that an interval rate or an unknown enum
 * reference makes conversion throw.
 */
package com.melnodor.sb.feedsim.converter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.feedsim.model.FeedSim.DataRateMethod;
import com.melnodor.sb.feedsim.model.FeedSim.FieldDataGenerationMethod;
import com.melnodor.sb.feedsim.model.FeedSim.FieldDistribution;
import com.melnodor.sb.feedsim.model.FeedSim.ProcessingOptions;
import com.melnodor.sb.feedsim.model.FeedSim.SimStream;
import com.melnodor.sb.feedsim.model.FeedSim.Simulation;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class FeedSimConverterTest {

	/**
	 * A legacy document with a weighted and an unweighted enum value, a per-second rate, a cycling
	 * step field and a timestamp taken from column 3.
	 */
	private static final String FS1 = "<?xml version=\"1.0\"?>\n"
			+ "<feed-simulation>\n"
			+ "  <property name=\"application\" value=\"trades.sbapp\"/>\n"
			+ "  <property name=\"description\" value=\"old sim\"/>\n"
			+ "  <define-enum name=\"syms\">\n"
			+ "    <value weight=\"3\">IBM</value>\n"
			+ "    <value>MSFT</value>\n"
			+ "  </define-enum>\n"
			+ "  <stream name=\"Trades\" max-tuples=\"500\">\n"
			+ "    <rate per-second=\"25\"/>\n"
			+ "    <field name=\"sym\"><enum ref=\"syms\"/></field>\n"
			+ "    <field name=\"price\"><uniform min=\"1\" max=\"9\"/></field>\n"
			+ "    <field name=\"qty\"><step start=\"1\" min=\"1\" max=\"5\" delta=\"2\" cycle=\"true\"/></field>\n"
			+ "    <timestamp><trace column=\"3\"/></timestamp>\n"
			+ "  </stream>\n"
			+ "</feed-simulation>\n";

	/**
	 * Writes the text as UTF-8 under the temporary directory and returns the file for the
	 * converter to open.
	 */
	private File write(Path dir, String name, String text) throws Exception {
		File f = dir.resolve(name).toFile();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	@Test
	public void legacyFileIsConverted(@TempDir Path dir) throws Exception {
		FeedSimConverter converter = new FeedSimConverter(write(dir, "old.sbfs", FS1));
		// `loadFS1` must run before `Convert`; it returns the value of the application property.
		assertEquals("trades.sbapp", converter.loadFS1());
		assertEquals(1, converter.getInputSimVersion());

		// With a null argument, `Convert` returns the built model so its fields can be inspected.
		Simulation sim = converter.Convert(null);
		assertEquals("old sim", sim.getDescription());
		SimStream stream = sim.getSimStreams().get(0);
		assertEquals("Trades", stream.getName());
		ProcessingOptions po = stream.getProcessingOptions();
		assertEquals(25.0, po.getDataRatePerSecond());
		assertEquals(500L, po.getMaxTuples());
		assertEquals(3, po.getTimeStampColumn());
		// The timestamp element wins over the rate element for the rate method, although the
		// per-second rate of 25 is still copied.
		assertEquals(DataRateMethod.TIMESTAMP_FROM_COLUMN_LITERAL, po.getDataGenRateMethod());

		FieldDistribution sym = stream.getSchema().getFields().get(0).getDistribution();
		assertEquals(FieldDataGenerationMethod.ENUMERATED_LITERAL, sym.getGenerationMethod());
		assertEquals(2, sym.getEnumeratedDist().size());
		assertEquals("IBM", sym.getEnumeratedDist().get(0).getValue());
		// The explicit weight 3 is kept, and the value written without a weight gets 1.0.
		assertEquals(3.0, sym.getEnumeratedDist().get(0).getWeight());
		assertEquals(1.0, sym.getEnumeratedDist().get(1).getWeight());

		FieldDistribution qty = stream.getSchema().getFields().get(2).getDistribution();
		// The step element becomes an incremented distribution with its delta of 2 and the cycle
		// flag.
		assertEquals(FieldDataGenerationMethod.INCREMENTED_LITERAL, qty.getGenerationMethod());
		assertEquals(2.0, qty.getDelta());
		assertTrue(qty.isCycle());
	}

	@Test
	public void convertedFileIsWrittenAndReadAsNewFormat(@TempDir Path dir) throws Exception {
		FeedSimConverter converter = new FeedSimConverter(write(dir, "old.sbfs", FS1));
		converter.loadFS1();
		File dest = dir.resolve("new.sbfs").toFile();
		// The two-argument form writes the converted simulation to `dest`; the saved text must
		// carry the new format namespace.
		converter.Convert(dest, java.util.Collections.emptyMap());
		String saved = new String(Files.readAllBytes(dest.toPath()), StandardCharsets.UTF_8);
		assertTrue(saved.contains("http://www.melnodor.com/schemas/feedsim/02/SBFS"), saved);

		FeedSimConverter again = new FeedSimConverter(dest);
		// On a file that is already in the new format, `loadFS1` finds no legacy application and
		// returns null, and the version is 2.
		assertEquals(null, again.loadFS1());
		assertEquals(2, again.getInputSimVersion());
	}

	@Test
	public void intervalRateAndUndefinedEnumAreRejected(@TempDir Path dir) throws Exception {
		// An interval element in place of the rate cannot be converted, so `Convert` throws; the
		// next case does the same with an enum reference to an undefined name.
		String withInterval = FS1.replace("<rate per-second=\"25\"/>", "<interval><uniform min=\"1\" max=\"2\"/></interval>");
		FeedSimConverter converter = new FeedSimConverter(write(dir, "old.sbfs", withInterval));
		converter.loadFS1();
		assertThrows(StreamBaseException.class, () -> converter.Convert(null));

		FeedSimConverter badEnum = new FeedSimConverter(write(dir, "enum.sbfs", FS1.replace("<enum ref=\"syms\"/>", "<enum ref=\"nope\"/>")));
		badEnum.loadFS1();
		assertThrows(StreamBaseException.class, () -> badEnum.Convert(null));
	}
}
