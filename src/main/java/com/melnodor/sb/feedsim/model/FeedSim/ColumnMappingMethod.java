/*
 * EMF enumeration of the two ways data-source columns are matched to schema fields. Each literal
 * carries an int value, a name and a literal string. Lookups go by literal, by name or by int
 * value, and all three return null for an unknown key instead of throwing.
 */
package com.melnodor.sb.feedsim.model.FeedSim;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.eclipse.emf.common.util.Enumerator;

/**
 * A representation of the literals of the enumeration '<em><b>ColumnMappingMethod</b></em>': how data file columns map to schema fields (by column position or by header name).
 */
public enum ColumnMappingMethod implements Enumerator {
	ORDINAL_LITERAL(0, "Ordinal", "Ordinal"),
	NAME_LITERAL(1, "Name", "Name");

	public static final String copyright = "(c) 2006-2020 Example Corp.";

	/**
	 * Int codes equal the literals' value fields; get(int) switches on them.
	 */
	public static final int ORDINAL = 0;
	public static final int NAME = 1;

	/**
	 * Fixes the order of VALUES and of the string lookups, which follows declaration order.
	 */
	private static final ColumnMappingMethod[] VALUES_ARRAY =
		new ColumnMappingMethod[] {
			ORDINAL_LITERAL,
			NAME_LITERAL,
		};

	public static final List<ColumnMappingMethod> VALUES = Collections.unmodifiableList(Arrays.asList(VALUES_ARRAY));

	private final int value;
	private final String name;
	private final String literal;

	public static ColumnMappingMethod get(String literal) {
		for (int i = 0; i < VALUES_ARRAY.length; ++i) {
			ColumnMappingMethod result = VALUES_ARRAY[i];
			// Compares with toString, which returns the literal. A null argument matches nothing
			// and yields null.
			if (result.toString().equals(literal)) {
				return result;
			}
		}
		return null;
	}

	public static ColumnMappingMethod getByName(String name) {
		for (int i = 0; i < VALUES_ARRAY.length; ++i) {
			ColumnMappingMethod result = VALUES_ARRAY[i];
			// Matches on the name, which for both literals is the same text as the literal.
			if (result.getName().equals(name)) {
				return result;
			}
		}
		return null;
	}

	public static ColumnMappingMethod get(int value) {
		switch (value) {
			case ORDINAL: return ORDINAL_LITERAL;
			case NAME: return NAME_LITERAL;
		}
		return null;
	}

	private ColumnMappingMethod(int value, String name, String literal) {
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
} //ColumnMappingMethod
