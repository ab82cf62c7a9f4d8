package com.melnodor.sb.feedsim.model.FeedSim;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.eclipse.emf.common.util.Enumerator;

/**
 * <!-- begin-user-doc -->
 * A representation of the literals of the enumeration '<em><b>Field Data Generation Method</b></em>',
 * and utility methods for working with them.
 * <!-- end-user-doc -->
 * @model
 * @generated
 */
public enum FieldDataGenerationMethod implements Enumerator {
	/**
	 * The '<em><b>Constant</b></em>' literal object.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #CONSTANT_LITERAL
	 * @model name="Constant"
	 * @generated
	 * @ordered
	 */
	CONSTANT_LITERAL(0, "Constant", "Constant"),

	/**
	 * The '<em><b>Enumerated</b></em>' literal object.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #ENUMERATED_LITERAL
	 * @model name="Enumerated"
	 * @generated
	 * @ordered
	 */
	ENUMERATED_LITERAL(1, "Enumerated", "Enumerated"),

	/**
	 * The '<em><b>Incremented</b></em>' literal object.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #INCREMENTED_LITERAL
	 * @model name="Incremented"
	 * @generated
	 * @ordered
	 */
	INCREMENTED_LITERAL(2, "Incremented", "Incremented"),

	/**
	 * The '<em><b>Random</b></em>' literal object.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #RANDOM_LITERAL
	 * @model name="Random"
	 * @generated
	 * @ordered
	 */
	RANDOM_LITERAL(3, "Random", "Random"),

	/**
	 * The '<em><b>Uniform</b></em>' literal object.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #UNIFORM_LITERAL
	 * @model name="Uniform"
	 * @generated
	 * @ordered
	 */
	UNIFORM_LITERAL(4, "Uniform", "Uniform"),

	/**
	 * The '<em><b>Random String</b></em>' literal object.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #RANDOM_STRING_LITERAL
	 * @model name="RandomString"
	 * @generated
	 * @ordered
	 */
	RANDOM_STRING_LITERAL(6, "RandomString", "RandomString"),

	/**
	 * The '<em><b>Conditional</b></em>' literal object.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #CONDITIONAL_LITERAL
	 * @model name="Conditional"
	 * @generated
	 * @ordered
	 */
	CONDITIONAL_LITERAL(9, "Conditional", "Conditional"),

	/**
	 * The '<em><b>Random Blob</b></em>' literal object.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #RANDOM_BLOB_LITERAL
	 * @model name="RandomBlob"
	 * @generated
	 * @ordered
	 */
	RANDOM_BLOB_LITERAL(5, "RandomBlob", "RandomBlob"),

	/**
	 * The '<em><b>List Size</b></em>' literal object.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #LIST_SIZE_LITERAL
	 * @model name="ListSize"
	 * @generated
	 * @ordered
	 */
	LIST_SIZE_LITERAL(7, "ListSize", "ListSize"),

	/**
	 * The '<em><b>Undefined</b></em>' literal object.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #UNDEFINED_LITERAL
	 * @model name="Undefined"
	 * @generated
	 * @ordered
	 */
	UNDEFINED_LITERAL(8, "Undefined", "Undefined");

	/**
	 * The copyright notice.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public static final String copyright = "(c) 2006-2020 Example Corp.";

	/**
	 * The '<em><b>Constant</b></em>' literal value.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #CONSTANT_LITERAL
	 * @generated
	 * @ordered
	 */
	public static final int CONSTANT = 0;

	/**
	 * The '<em><b>Enumerated</b></em>' literal value.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #ENUMERATED_LITERAL
	 * @generated
	 * @ordered
	 */
	public static final int ENUMERATED = 1;

	/**
	 * The '<em><b>Incremented</b></em>' literal value.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #INCREMENTED_LITERAL
	 * @generated
	 * @ordered
	 */
	public static final int INCREMENTED = 2;

	/**
	 * The '<em><b>Random</b></em>' literal value.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #RANDOM_LITERAL
	 * @generated
	 * @ordered
	 */
	public static final int RANDOM = 3;

	/**
	 * The '<em><b>Uniform</b></em>' literal value.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #UNIFORM_LITERAL
	 * @generated
	 * @ordered
	 */
	public static final int UNIFORM = 4;

	/**
	 * The '<em><b>Random String</b></em>' literal value.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #RANDOM_STRING_LITERAL
	 * @generated
	 * @ordered
	 */
	public static final int RANDOM_STRING = 6;

	/**
	 * The '<em><b>Conditional</b></em>' literal value.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #CONDITIONAL_LITERAL
	 * @generated
	 * @ordered
	 */
	public static final int CONDITIONAL = 9;

	/**
	 * The '<em><b>Random Blob</b></em>' literal value.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #RANDOM_BLOB_LITERAL
	 * @generated
	 * @ordered
	 */
	public static final int RANDOM_BLOB = 5;

	/**
	 * The '<em><b>List Size</b></em>' literal value.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #LIST_SIZE_LITERAL
	 * @generated
	 * @ordered
	 */
	public static final int LIST_SIZE = 7;

	/**
	 * The '<em><b>Undefined</b></em>' literal value.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #UNDEFINED_LITERAL
	 * @generated
	 * @ordered
	 */
	public static final int UNDEFINED = 8;

	/**
	 * An array of all the '<em><b>Field Data Generation Method</b></em>' enumerators.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	private static final FieldDataGenerationMethod[] VALUES_ARRAY =
		new FieldDataGenerationMethod[] {
			CONSTANT_LITERAL,
			ENUMERATED_LITERAL,
			INCREMENTED_LITERAL,
			RANDOM_LITERAL,
			UNIFORM_LITERAL,
			RANDOM_STRING_LITERAL,
			CONDITIONAL_LITERAL,
			RANDOM_BLOB_LITERAL,
			LIST_SIZE_LITERAL,
			UNDEFINED_LITERAL,
		};

	/**
	 * A public read-only list of all the '<em><b>Field Data Generation Method</b></em>' enumerators.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public static final List<FieldDataGenerationMethod> VALUES = Collections.unmodifiableList(Arrays.asList(VALUES_ARRAY));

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
	 * Returns the '<em><b>Field Data Generation Method</b></em>' literal with the specified literal value.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @param literal the literal.
	 * @return the matching enumerator or <code>null</code>.
	 * @generated
	 */
	public static FieldDataGenerationMethod get(String literal) {
		for (int i = 0; i < VALUES_ARRAY.length; ++i) {
			FieldDataGenerationMethod result = VALUES_ARRAY[i];
			if (result.toString().equals(literal)) {
				return result;
			}
		}
		return null;
	}

	/**
	 * Returns the '<em><b>Field Data Generation Method</b></em>' literal with the specified name.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @param name the name.
	 * @return the matching enumerator or <code>null</code>.
	 * @generated
	 */
	public static FieldDataGenerationMethod getByName(String name) {
		for (int i = 0; i < VALUES_ARRAY.length; ++i) {
			FieldDataGenerationMethod result = VALUES_ARRAY[i];
			if (result.getName().equals(name)) {
				return result;
			}
		}
		return null;
	}

	/**
	 * Returns the '<em><b>Field Data Generation Method</b></em>' literal with the specified integer value.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @param value the integer value.
	 * @return the matching enumerator or <code>null</code>.
	 * @generated
	 */
	public static FieldDataGenerationMethod get(int value) {
		switch (value) {
			case CONSTANT: return CONSTANT_LITERAL;
			case ENUMERATED: return ENUMERATED_LITERAL;
			case INCREMENTED: return INCREMENTED_LITERAL;
			case RANDOM: return RANDOM_LITERAL;
			case UNIFORM: return UNIFORM_LITERAL;
			case RANDOM_BLOB: return RANDOM_BLOB_LITERAL;
			case RANDOM_STRING: return RANDOM_STRING_LITERAL;
			case LIST_SIZE: return LIST_SIZE_LITERAL;
			case UNDEFINED: return UNDEFINED_LITERAL;
			case CONDITIONAL: return CONDITIONAL_LITERAL;
		}
		return null;
	}

	/**
	 * Only this class can construct instances.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	private FieldDataGenerationMethod(int value, String name, String literal) {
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
	
} //FieldDataGenerationMethod
