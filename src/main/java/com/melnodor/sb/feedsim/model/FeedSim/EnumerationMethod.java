/*
 * EMF enumeration of how an enumerated distribution picks its values, with an int value, a name
 * and a literal for each. Lookups by literal, by name or by int return null for an unknown key.
 */
package com.melnodor.sb.feedsim.model.FeedSim;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.eclipse.emf.common.util.Enumerator;

/**
 * A representation of the literals of the enumeration '<em><b>EnumerationMethod</b></em>': how an enumerated distribution picks its values (all equally likely, by weight, or in turn).
 */
public enum EnumerationMethod implements Enumerator {
	/**
	 * EnumeratedDistribution handles this first literal, and any method it does not match, with a
	 * uniform pick.
	 */
	RANDOM_VALUES_EQUAL_WEIGHTS_LITERAL(0, "RandomValuesEqualWeights", "RandomValuesEqualWeights"),
	/**
	 * Falls back to a uniform pick when all weights are zero.
	 */
	RANDOM_VALUES_WEIGHTED_LITERAL(1, "RandomValuesWeighted", "RandomValuesWeighted"),
	/**
	 * Cycles through the values in list order and wraps to the start.
	 */
	SEQUENTIAL_VALUES_LITERAL(2, "SequentialValues", "SequentialValues");

	public static final String copyright = "(c) 2006-2020 Example Corp.";

	/**
	 * Int codes equal the literals' value fields; get(int) switches on them.
	 */
	public static final int RANDOM_VALUES_EQUAL_WEIGHTS = 0;
	public static final int RANDOM_VALUES_WEIGHTED = 1;
	public static final int SEQUENTIAL_VALUES = 2;

	/**
	 * Fixes the order of VALUES and of the string lookups, which follows declaration order.
	 */
	private static final EnumerationMethod[] VALUES_ARRAY =
		new EnumerationMethod[] {
			RANDOM_VALUES_EQUAL_WEIGHTS_LITERAL,
			RANDOM_VALUES_WEIGHTED_LITERAL,
			SEQUENTIAL_VALUES_LITERAL,
		};

	/**
	 * Read-only view of the literals; add or remove on it throws UnsupportedOperationException.
	 */
	public static final List<EnumerationMethod> VALUES = Collections.unmodifiableList(Arrays.asList(VALUES_ARRAY));

	private final int value;
	private final String name;
	private final String literal;

	public static EnumerationMethod get(String literal) {
		for (int i = 0; i < VALUES_ARRAY.length; ++i) {
			EnumerationMethod result = VALUES_ARRAY[i];
			// Compares with toString, which returns the literal. A null argument matches nothing
			// and yields null.
			if (result.toString().equals(literal)) {
				return result;
			}
		}
		return null;
	}

	public static EnumerationMethod getByName(String name) {
		for (int i = 0; i < VALUES_ARRAY.length; ++i) {
			EnumerationMethod result = VALUES_ARRAY[i];
			// Matches on the name, which for every literal here is the same text as the literal.
			if (result.getName().equals(name)) {
				return result;
			}
		}
		return null;
	}

	public static EnumerationMethod get(int value) {
		switch (value) {
			case RANDOM_VALUES_EQUAL_WEIGHTS: return RANDOM_VALUES_EQUAL_WEIGHTS_LITERAL;
			case RANDOM_VALUES_WEIGHTED: return RANDOM_VALUES_WEIGHTED_LITERAL;
			case SEQUENTIAL_VALUES: return SEQUENTIAL_VALUES_LITERAL;
		}
		// Any int outside 0 to 2 yields null.
		return null;
	}

	private EnumerationMethod(int value, String name, String literal) {
		this.value = value;
		this.name = name;
		this.literal = literal;
	}

	public int getValue() {
	  return value;
	}

	public String getName() {
	  return name;
	}

	public String getLiteral() {
	  return literal;
	}

	@Override
	public String toString() {
		return literal;
	}
} //EnumerationMethod
