package com.melnodor.sb.feedsim.model.FeedSim;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.eclipse.emf.common.util.Enumerator;

/**
 * <!-- begin-user-doc -->
 * A representation of the literals of the enumeration '<em><b>Data Rate Method</b></em>',
 * and utility methods for working with them.
 * <!-- end-user-doc -->
 * @model
 * @generated
 */
public enum DataRateMethod implements Enumerator {
	/**
	 * The '<em><b>Exact Rate</b></em>' literal object.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #EXACT_RATE_LITERAL
	 * @model name="ExactRate"
	 * @generated
	 * @ordered
	 */
	EXACT_RATE_LITERAL(0, "ExactRate", "ExactRate"),

	/**
	 * The '<em><b>As Fast As Possible</b></em>' literal object.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #AS_FAST_AS_POSSIBLE_LITERAL
	 * @model name="AsFastAsPossible"
	 * @generated
	 * @ordered
	 */
	AS_FAST_AS_POSSIBLE_LITERAL(1, "AsFastAsPossible", "AsFastAsPossible"),

	/**
	 * The '<em><b>Timestamp From Column</b></em>' literal object.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #TIMESTAMP_FROM_COLUMN_LITERAL
	 * @model name="TimestampFromColumn"
	 * @generated
	 * @ordered
	 */
	TIMESTAMP_FROM_COLUMN_LITERAL(2, "TimestampFromColumn", "TimestampFromColumn"),

	/**
	 * The '<em><b>Average Rate</b></em>' literal object.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #AVERAGE_RATE_LITERAL
	 * @model name="AverageRate"
	 * @generated
	 * @ordered
	 */
	AVERAGE_RATE_LITERAL(3, "AverageRate", "AverageRate");

	/**
	 * The copyright notice.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public static final String copyright = "(c) 2006-2020 Example Corp.";

	/**
	 * The '<em><b>Exact Rate</b></em>' literal value.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #EXACT_RATE_LITERAL
	 * @generated
	 * @ordered
	 */
	public static final int EXACT_RATE = 0;

	/**
	 * The '<em><b>As Fast As Possible</b></em>' literal value.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #AS_FAST_AS_POSSIBLE_LITERAL
	 * @generated
	 * @ordered
	 */
	public static final int AS_FAST_AS_POSSIBLE = 1;

	/**
	 * The '<em><b>Timestamp From Column</b></em>' literal value.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #TIMESTAMP_FROM_COLUMN_LITERAL
	 * @generated
	 * @ordered
	 */
	public static final int TIMESTAMP_FROM_COLUMN = 2;

	/**
	 * The '<em><b>Average Rate</b></em>' literal value.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #AVERAGE_RATE_LITERAL
	 * @generated
	 * @ordered
	 */
	public static final int AVERAGE_RATE = 3;

	/**
	 * An array of all the '<em><b>Data Rate Method</b></em>' enumerators.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	private static final DataRateMethod[] VALUES_ARRAY =
		new DataRateMethod[] {
			EXACT_RATE_LITERAL,
			AS_FAST_AS_POSSIBLE_LITERAL,
			TIMESTAMP_FROM_COLUMN_LITERAL,
			AVERAGE_RATE_LITERAL,
		};

	/**
	 * A public read-only list of all the '<em><b>Data Rate Method</b></em>' enumerators.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public static final List<DataRateMethod> VALUES = Collections.unmodifiableList(Arrays.asList(VALUES_ARRAY));

	/**
	 * The integer value, name and literal of the enumerator.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	private final int value;
	private final String name;
	private final String literal;

	/**
	 * Returns the '<em><b>Data Rate Method</b></em>' literal with the specified literal value.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @param literal the literal.
	 * @return the matching enumerator or <code>null</code>.
	 * @generated
	 */
	public static DataRateMethod get(String literal) {
		for (int i = 0; i < VALUES_ARRAY.length; ++i) {
			DataRateMethod result = VALUES_ARRAY[i];
			if (result.toString().equals(literal)) {
				return result;
			}
		}
		return null;
	}

	/**
	 * Returns the '<em><b>Data Rate Method</b></em>' literal with the specified name.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @param name the name.
	 * @return the matching enumerator or <code>null</code>.
	 * @generated
	 */
	public static DataRateMethod getByName(String name) {
		for (int i = 0; i < VALUES_ARRAY.length; ++i) {
			DataRateMethod result = VALUES_ARRAY[i];
			if (result.getName().equals(name)) {
				return result;
			}
		}
		return null;
	}

	/**
	 * Returns the '<em><b>Data Rate Method</b></em>' literal with the specified integer value.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @param value the integer value.
	 * @return the matching enumerator or <code>null</code>.
	 * @generated
	 */
	public static DataRateMethod get(int value) {
		switch (value) {
			case EXACT_RATE: return EXACT_RATE_LITERAL;
			case AS_FAST_AS_POSSIBLE: return AS_FAST_AS_POSSIBLE_LITERAL;
			case TIMESTAMP_FROM_COLUMN: return TIMESTAMP_FROM_COLUMN_LITERAL;
			case AVERAGE_RATE: return AVERAGE_RATE_LITERAL;
		}
		return null;
	}

	/**
	 * Only this class can construct instances.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	private DataRateMethod(int value, String name, String literal) {
		this.value = value;
		this.name = name;
		this.literal = literal;
	}

	/**
	 * Returns the integer value of the enumerator.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public int getValue() {
	  return value;
	}

	/**
	 * Returns the name of the enumerator.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public String getName() {
	  return name;
	}

	/**
	 * Returns the literal value of the enumerator, which is its string representation.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public String getLiteral() {
	  return literal;
	}

	/**
	 * Returns the literal value of the enumerator, which is its string representation.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	@Override
	public String toString() {
		return literal;
	}
	
} //DataRateMethod
