/*
 * Base of field value generators: a subclass supplies nextValue, and this class holds the
 * configuration, the random source, null injection and the conversion of raw numbers and text to
 * the field's type. Setup order matters. setConditionalFieldCase must come before setField for the
 * case's distribution to be used. setCompleteDataType replaces the distribution for list elements.
 * initializeContext binds the context and runs the initialize hook, and it belongs before the
 * first generateFieldValue.
 */
package com.melnodor.sb.feedsim.distributions;

import com.melnodor.sb.ByteArrayView;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.feedsim.model.FeedSim.ConditionalFieldCase;
import com.melnodor.sb.feedsim.model.FeedSim.FieldDistribution;
import com.melnodor.sb.feedsim.model.FeedSim.SimCompleteDataType;
import com.melnodor.sb.feedsim.model.FeedSim.SimDataTypeName;
import com.melnodor.sb.feedsim.model.FeedSim.SimSchemaField;
import com.melnodor.sb.feedsim.runner.FeedSimUtil;

import java.nio.charset.StandardCharsets;
import java.util.Random;

/**
 * Generates the values of one field (or of list elements) from its FieldDistribution. FeedSimUtil
 * loads a subclass by name for each generation method, attaches the field (or complete data type)
 * and the stream's context, and then calls generateFieldValue once per tuple.
 */
public abstract class Distribution {
	protected SimSchemaField field;
	protected SimCompleteDataType completeDataType;
	protected ConditionalFieldCase conditionalFieldCase;
	protected FieldDistribution distribution;
	protected FeedSimGenerationContext context;
	/**
	 * Seeded with a fixed seed, so runs without a context repeat exactly; initializeContext
	 * replaces it with the context's random source.
	 */
	protected Random random = new Random(FeedSimGenerationContext.RANDOM_SEED);

	/** The field this distribution fills; a conditional case's distribution is that case's. */
	public void setField(SimSchemaField field) {
		this.field = field;
		// A case set before this call makes the case's distribution win over the field's own.
		this.distribution = conditionalFieldCase != null ? conditionalFieldCase.getDistribution() : field.getDistribution();
	}

	/** The list element type this distribution fills. */
	public void setCompleteDataType(SimCompleteDataType completeDataType) {
		this.completeDataType = completeDataType;
		this.distribution = completeDataType.getDistribution();
	}

	public void setConditionalFieldCase(ConditionalFieldCase conditionalFieldCase) {
		this.conditionalFieldCase = conditionalFieldCase;
	}

	/** Binds the stream's context (and its random source), then lets the subclass set its start state. */
	public void initializeContext(FeedSimGenerationContext ctx) {
		this.context = ctx;
		// With a null context, the seeded random source stays.
		if (ctx != null) {
			this.random = ctx.getRandom();
		}
		initialize();
	}

	protected void initialize() {
	}

	/**
	 * The next value: null with the distribution's null probability, otherwise the subclass's value.
	 */
	public Object generateFieldValue(Tuple tuple, FeedSimGenerationContext ctx) {
		// No random number is drawn when the null probability is 0, so such fields leave the
		// random sequence untouched; with 0.25, about one call in four returns null.
		if (distribution != null && distribution.getNullProbability() > 0 && random.nextDouble() < distribution.getNullProbability()) {
			return null;
		}
		return nextValue(tuple, ctx);
	}

	protected abstract Object nextValue(Tuple tuple, FeedSimGenerationContext ctx);

	protected SimDataTypeName getDataTypeName() {
		if (field != null) {
			return field.getDataTypeName();
		}
		// A field takes precedence over a complete data type; with neither, the result is null,
		// which the typed helpers treat as untyped.
		return completeDataType != null ? completeDataType.getDataTypeName() : null;
	}

	protected boolean isIntegral() {
		SimDataTypeName t = getDataTypeName();
		return t == SimDataTypeName.INT_LITERAL || t == SimDataTypeName.LONG_LITERAL;
	}

	/**
	 * A number as a value of the field's type: a string for string fields, the number itself for
	 * booleans (FeedSimUtil turns it into true at 0.5 and above), else the converted value.
	 */
	protected Object typedNumber(double v) {
		SimDataTypeName t = getDataTypeName();
		if (t == null || t == SimDataTypeName.BOOL_LITERAL) {
			return v;
		}
		if (t == SimDataTypeName.STRING_LITERAL) {
			// Whole numbers below 1e15 print without a fraction: 3.0 gives "3", while 2.5 gives
			// "2.5" and 1e16 gives "1.0E16".
			return v == Math.rint(v) && Math.abs(v) < 1e15 ? Long.toString((long) v) : Double.toString(v);
		}
		Object o = FeedSimUtil.convertToSbType(t, Double.valueOf(v));
		// When the conversion gives null, the raw double is returned.
		return o == null ? v : o;
	}

	/** Text as a value of the field's type; blobs of a top-level field become byte views. */
	protected Object typedText(String s) {
		if (s == null) {
			return null;
		}
		SimDataTypeName t = getDataTypeName();
		if (t == null || t == SimDataTypeName.STRING_LITERAL) {
			return s;
		}
		if (t == SimDataTypeName.BLOB_LITERAL) {
			// Blobs of list elements, where field is null, stay as text.
			return field != null ? ByteArrayView.makeView(s.getBytes(StandardCharsets.UTF_8)) : s;
		}
		// Only "true" or "false", in any letter case, becomes a Boolean here; other text for a
		// boolean goes through convertToSbType.
		if (t == SimDataTypeName.BOOL_LITERAL && (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("false"))) {
			return Boolean.valueOf(s);
		}
		return FeedSimUtil.convertToSbType(t, s);
	}
}
