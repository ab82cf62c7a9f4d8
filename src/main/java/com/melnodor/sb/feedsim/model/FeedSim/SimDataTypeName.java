package com.melnodor.sb.feedsim.model.FeedSim;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.eclipse.emf.common.util.Enumerator;

/**
 * <!-- begin-user-doc -->
 * A representation of the literals of the enumeration '<em><b>Sim Data Type Name</b></em>',
 * and utility methods for working with them.
 * <!-- end-user-doc -->
 * @model
 * @generated
 */
public enum SimDataTypeName implements Enumerator {
	/**
	 * The '<em><b>bool</b></em>' literal object.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #BOOL_LITERAL
	 * @model name="bool"
	 * @generated
	 * @ordered
	 */
	BOOL_LITERAL(0, "bool", "bool"),

	/**
	 * The '<em><b>double</b></em>' literal object.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #DOUBLE_LITERAL
	 * @model name="double"
	 * @generated
	 * @ordered
	 */
	DOUBLE_LITERAL(1, "double", "double"),

	/**
	 * The '<em><b>int</b></em>' literal object.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #INT_LITERAL
	 * @model name="int"
	 * @generated
	 * @ordered
	 */
	INT_LITERAL(2, "int", "int"),

	/**
	 * The '<em><b>string</b></em>' literal object.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #STRING_LITERAL
	 * @model name="string"
	 * @generated
	 * @ordered
	 */
	STRING_LITERAL(3, "string", "string"),

	/**
	 * The '<em><b>timestamp</b></em>' literal object.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #TIMESTAMP_LITERAL
	 * @model name="timestamp"
	 * @generated
	 * @ordered
	 */
	TIMESTAMP_LITERAL(4, "timestamp", "timestamp"),

	/**
	 * The '<em><b>long</b></em>' literal object.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #LONG_LITERAL
	 * @model name="long"
	 * @generated
	 * @ordered
	 */
	LONG_LITERAL(5, "long", "long"),

	/**
	 * The '<em><b>blob</b></em>' literal object.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #BLOB_LITERAL
	 * @model name="blob"
	 * @generated
	 * @ordered
	 */
	BLOB_LITERAL(6, "blob", "blob"),

	/**
	 * The '<em><b>tuple</b></em>' literal object.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #TUPLE_LITERAL
	 * @model name="tuple"
	 * @generated
	 * @ordered
	 */
	TUPLE_LITERAL(7, "tuple", "tuple"),

	/**
	 * The '<em><b>list</b></em>' literal object.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #LIST_LITERAL
	 * @model name="list"
	 * @generated
	 * @ordered
	 */
	LIST_LITERAL(8, "list", "list"),

	/**
	 * The '<em><b>function</b></em>' literal object.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #FUNCTION_LITERAL
	 * @model name="function"
	 * @generated
	 * @ordered
	 */
	FUNCTION_LITERAL(9, "function", "function");

	/**
	 * The copyright notice.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public static final String copyright = "(c) 2006-2020 Example Corp.";

	/**
	 * The '<em><b>bool</b></em>' literal value.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #BOOL_LITERAL
	 * @generated
	 * @ordered
	 */
	public static final int BOOL = 0;

	/**
	 * The '<em><b>double</b></em>' literal value.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #DOUBLE_LITERAL
	 * @generated
	 * @ordered
	 */
	public static final int DOUBLE = 1;

	/**
	 * The '<em><b>int</b></em>' literal value.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #INT_LITERAL
	 * @generated
	 * @ordered
	 */
	public static final int INT = 2;

	/**
	 * The '<em><b>string</b></em>' literal value.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #STRING_LITERAL
	 * @generated
	 * @ordered
	 */
	public static final int STRING = 3;

	/**
	 * The '<em><b>timestamp</b></em>' literal value.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #TIMESTAMP_LITERAL
	 * @generated
	 * @ordered
	 */
	public static final int TIMESTAMP = 4;

	/**
	 * The '<em><b>long</b></em>' literal value.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #LONG_LITERAL
	 * @generated
	 * @ordered
	 */
	public static final int LONG = 5;

	/**
	 * The '<em><b>blob</b></em>' literal value.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #BLOB_LITERAL
	 * @generated
	 * @ordered
	 */
	public static final int BLOB = 6;

	/**
	 * The '<em><b>tuple</b></em>' literal value.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #TUPLE_LITERAL
	 * @generated
	 * @ordered
	 */
	public static final int TUPLE = 7;

	/**
	 * The '<em><b>list</b></em>' literal value.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #LIST_LITERAL
	 * @generated
	 * @ordered
	 */
	public static final int LIST = 8;

	/**
	 * The '<em><b>function</b></em>' literal value.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #FUNCTION_LITERAL
	 * @generated
	 * @ordered
	 */
	public static final int FUNCTION = 9;

	/**
	 * An array of all the '<em><b>Sim Data Type Name</b></em>' enumerators.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	private static final SimDataTypeName[] VALUES_ARRAY =
		new SimDataTypeName[] {
			BOOL_LITERAL,
			DOUBLE_LITERAL,
			INT_LITERAL,
			STRING_LITERAL,
			TIMESTAMP_LITERAL,
			LONG_LITERAL,
			BLOB_LITERAL,
			TUPLE_LITERAL,
			LIST_LITERAL,
			FUNCTION_LITERAL,
		};

	/**
	 * A public read-only list of all the '<em><b>Sim Data Type Name</b></em>' enumerators.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public static final List<SimDataTypeName> VALUES = Collections.unmodifiableList(Arrays.asList(VALUES_ARRAY));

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
	 * Returns the '<em><b>Sim Data Type Name</b></em>' literal with the specified literal value.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @param literal the literal.
	 * @return the matching enumerator or <code>null</code>.
	 * @generated
	 */
	public static SimDataTypeName get(String literal) {
		for (int i = 0; i < VALUES_ARRAY.length; ++i) {
			SimDataTypeName result = VALUES_ARRAY[i];
			if (result.toString().equals(literal)) {
				return result;
			}
		}
		return null;
	}

	/**
	 * Returns the '<em><b>Sim Data Type Name</b></em>' literal with the specified name.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @param name the name.
	 * @return the matching enumerator or <code>null</code>.
	 * @generated
	 */
	public static SimDataTypeName getByName(String name) {
		for (int i = 0; i < VALUES_ARRAY.length; ++i) {
			SimDataTypeName result = VALUES_ARRAY[i];
			if (result.getName().equals(name)) {
				return result;
			}
		}
		return null;
	}

	/**
	 * Returns the '<em><b>Sim Data Type Name</b></em>' literal with the specified integer value.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @param value the integer value.
	 * @return the matching enumerator or <code>null</code>.
	 * @generated
	 */
	public static SimDataTypeName get(int value) {
		switch (value) {
			case BOOL: return BOOL_LITERAL;
			case DOUBLE: return DOUBLE_LITERAL;
			case INT: return INT_LITERAL;
			case STRING: return STRING_LITERAL;
			case TIMESTAMP: return TIMESTAMP_LITERAL;
			case LONG: return LONG_LITERAL;
			case BLOB: return BLOB_LITERAL;
			case TUPLE: return TUPLE_LITERAL;
			case LIST: return LIST_LITERAL;
			case FUNCTION: return FUNCTION_LITERAL;
		}
		return null;
	}

	/**
	 * Only this class can construct instances.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	private SimDataTypeName(int value, String name, String literal) {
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
	
} //SimDataTypeName
