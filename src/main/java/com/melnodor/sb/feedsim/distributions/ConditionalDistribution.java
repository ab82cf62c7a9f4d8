/*
 * Generates a field's value from the first conditional case that matches the tuple built so far,
 * using that case's own Distribution; matches does the test and nextValue makes the choice.
 */
package com.melnodor.sb.feedsim.distributions;

import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.feedsim.model.FeedSim.CaseEnumNameAndValue;
import com.melnodor.sb.feedsim.model.FeedSim.ConditionalFieldCase;

/**
 * A field whose value depends on fields generated before it. The cases are tried in order: a case
 * applies when each of its name/value pairs names a field of the tuple whose value prints as the
 * given value (the null string stands for null). The first case that applies generates the value
 * with its own distribution; a case without pairs is the default. No case gives null.
 */
public class ConditionalDistribution extends Distribution {
	/**
	 * A null field value is compared as this text, "null" unless setNullString changes it.
	 */
	private String nullString = "null";

	public void setNullString(String nullString) {
		this.nullString = nullString;
	}

	@Override
	protected Object nextValue(Tuple tuple, FeedSimGenerationContext ctx) {
		if (distribution.getConditionalCases() == null) {
			return null;
		}
		// Only the first case without pairs is kept as the fallback, and it is used only after
		// every case with pairs fails, wherever it stands in the list. For [default, {side=BUY}]
		// and a side of BUY, the second case wins.
		ConditionalFieldCase fallback = null;
		for (ConditionalFieldCase aCase : distribution.getConditionalCases().getCases()) {
			if (aCase.getEnumNamesAndValues().isEmpty()) {
				if (fallback == null) {
					fallback = aCase;
				}
				continue;
			}
			if (matches(aCase, tuple)) {
				return generate(aCase, tuple, ctx);
			}
		}
		return fallback == null ? null : generate(fallback, tuple, ctx);
	}

	private boolean matches(ConditionalFieldCase aCase, Tuple tuple) {
		for (CaseEnumNameAndValue pair : aCase.getEnumNamesAndValues()) {
			// Every pair must match: a null tuple or a field the schema lacks fails the case, and
			// so does a TupleException while reading the field.
			if (tuple == null || !tuple.getSchema().hasField(pair.getName())) {
				return false;
			}
			Object value;
			try {
				value = tuple.isNull(pair.getName()) ? null : tuple.getField(pair.getName());
			} catch (TupleException e) {
				return false;
			}
			String text = value == null ? nullString : value.toString();
			// The pair's value goes through String.valueOf, so a null pair value becomes "null"
			// and matches a null field under the default null string.
			if (!String.valueOf(pair.getValue()).equals(text)) {
				return false;
			}
		}
		return true;
	}

	private Object generate(ConditionalFieldCase aCase, Tuple tuple, FeedSimGenerationContext ctx) {
		// A case with no distribution, or whose generator is not a Distribution, yields null;
		// otherwise the case's generator also applies its own null probability.
		if (aCase.getDistribution() == null || !(aCase.getDistribution().getSBDistribution() instanceof Distribution)) {
			return null;
		}
		return ((Distribution) aCase.getDistribution().getSBDistribution()).generateFieldValue(tuple, ctx);
	}
}
