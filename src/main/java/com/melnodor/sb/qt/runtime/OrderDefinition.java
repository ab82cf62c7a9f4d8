package com.melnodor.sb.qt.runtime;

import com.melnodor.sb.Schema;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Path;
import com.melnodor.sb.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;

/** OrderDefinition describes an ordering, such as
 *  "f ASC". An order definition consists of one or more elements,
 *  separated by commas. An element consists solely of a fieldname and
 *  a direction.
 */
public class OrderDefinition {
	public enum Options {
		IS_METADATA, IS_NORMAL
	}
	
	/**
	 * This is a shared definition with no elements. prefix(0) returns it, and the factory
	 * overloads pass it to mean no ordering.
	 */
	public static final OrderDefinition NONE = new OrderDefinition(new String[0]);
	

	/** Get an OrderDefinition from its string representation,
	 *  i.e. the one below. E.g.,
	 *    OrderDefinition od = OrderDefinition.fromStringRep(
	 *         "f desc, g asc");
	 */
	public static OrderDefinition fromStringRep(String rep) {
		// Each comma-separated element must hold a field name and a direction word separated by
		// whitespace. An element with only a field name makes parts[1] out of range. For example,
		// "f desc, g asc" gives f DESCENDING and g ASCENDING.
		final String[] elements = rep.split(",");
		Direction[] dirs = new Direction[elements.length];
		String[] fields = new String[elements.length];
		for (int i=0; i<elements.length; i++) {
			String[] parts = elements[i].trim().split("\\s+");
			fields[i] = parts[0];
			// Only the first letter of the direction word is checked, in any case. A word starting
			// with "a" means ascending; every other word means descending.
			dirs[i] = parts[1].toLowerCase().startsWith("a") ?
					Direction.ASCENDING : Direction.DESCENDING;
		}
		return new OrderDefinition(fields, dirs);
	}

	/** An OrderElement is a single field and direction. */
	public static class OrderElement {

		public OrderElement(String field, Direction direction) {
			Path fieldPath = new Path(field);
			// For a path under "metadata", only the last component is stored as the field name,
			// and the flag records where it came from.
			isMetadata = fieldPath.startsWith(new Path("metadata"));
			final String fieldName;
			if (isMetadata) {
			    fieldName = fieldPath.getLastComponent();
			} else {
			    fieldName = field;
			}
			this.field = fieldName;
			this.direction = direction;
		}
		
		/**
		 * Here the field is stored exactly as given, with no path parsing, and only the options
		 * decide the metadata flag.
		 */
		public OrderElement(String field, EnumSet<Options> options, Direction direction) {
			this.isMetadata = options.contains(Options.IS_METADATA);
			this.field = field;
			this.direction = direction;
		}
		
		public boolean isMetadata() {
			return this.isMetadata;
		}

		@Override
        public boolean equals(Object o) {
		    // Field, direction and metadata flag must all match; isCompatible relies on this.
		    OrderElement other = (OrderElement) o;
		    return field.equals(other.field) &&
		           direction == other.direction &&
                   isMetadata == other.isMetadata;
		}

        public String getField() {
			return field;
		}
		
		public Direction getDirection() {
			return direction;
		}
		
		@Override
		public String toString() {
			return field + " " + direction.toString();
		}
		
		/**
		 * The metadata flag is carried over through getOptions, so only the direction changes.
		 */
		public OrderElement reverse() {
			EnumSet<Options> options = this.getOptions();
			return new OrderElement(field, options, direction.reverse());
		}
		
		public EnumSet<Options> getOptions() {
			// IS_NORMAL is always present, and IS_METADATA is added on top of it.
			EnumSet<Options> options = EnumSet.of(Options.IS_NORMAL);
			if (this.isMetadata) {
				options.add(Options.IS_METADATA);
			}
			return options;
		}
		
		private final String field;
		private final Direction direction;
		private final boolean isMetadata;
	}

	/** Create an OrderDefinition directly from a list of elements. */
	public OrderDefinition(OrderElement...elements) {
		this.elements = elements;
		this.fields = null;
		this.directions = null;
	}
	
	/** Create an OrderDefinition directly from a list of elements and generate the 
	 * lists of fields and directions, which could be used for code generation later on. */
	public OrderDefinition(boolean toListOfStrings, OrderElement...elements) {
		// Only this constructor fills fieldsString and directionsString; every other constructor
		// leaves them null. For elements f and g, fieldsString is "f, g".
		this.elements = elements;
		if (toListOfStrings) {
			this.fields = new ArrayList<>(elements.length);
			this.directions= new ArrayList<>(elements.length);
			
			StringBuilder dir = new StringBuilder();
			StringBuilder f = new StringBuilder();
			for (OrderElement e : elements) {
				fields.add(e.field);
				directions.add(e.direction.toString());
				f = f.append(e.field).append(", ");
				dir = dir.append(e.direction.toString()).append(", ");
			}
			//delete last 2 characters
			if (dir.length() > 1 &&
					dir.charAt(dir.length() - 2) == ',' &&
					dir.charAt(dir.length() - 1) == ' ' ) {
				dir = dir.delete(dir.length() - 2, dir.length());
				f = f.delete(f.length() - 2, f.length());
			}
			this.fieldsString = f.toString();
			this.directionsString = dir.toString();
		}
		else {
			this.fields = null;
			this.directions = null;
		}
	}
	
	public void makeDirectionsAndFieldsLists() {
		// Null fields means the lists have not been built yet; they are built at most once.
		assert fields == null: "lists already created";
		fields = new ArrayList<>(this.elements.length);
		directions = new ArrayList<>(this.elements.length);

		for (OrderElement e : elements) {
			fields.add(e.field);
			directions.add(e.direction.toString());
		}
		return;
	}
	/**
	 * The lists are built on the first call.
	 */
	public List<String> getDirections() {
		if (directions == null) {
			makeDirectionsAndFieldsLists();
		}
		return this.directions;
	}
	
	public List<String> getFields() {
		if (directions == null) {
			makeDirectionsAndFieldsLists();
		}
		return this.fields;
	}
	
	public String getDirectionsAsString() {
		return this.directionsString;
	}

	public String getFieldsAsString() {
		return this.fieldsString;
	}
	
	/** Creates an OrderDefinition from the provided fields and direction. */
	public OrderDefinition(String[] fields, Direction direction) {
		this(fields, makeDirections(direction, fields.length));
	}


	/** create an order definition for the given schema using the 
	 *  qualifier as the prefix, i.e.
	 *  	new OrderDefinition("T", Ascending)
	 *  for a schema
	 *  	M(f int, g int)
	 *  returns 
	 *  	T.f asc, T.g asc
	 */
	public OrderDefinition(Schema s, Direction order, String qualifier) {
		this(fieldsNames(s, qualifier), order);
	}

	/** create an ascending order definition for the given fields
	 */
	public OrderDefinition(String...fields) {
		this(fields, Direction.ASCENDING);
	}

	/** create an order definition for the given schema and order specification.
	 *  @param fields are the names of the fields to order on. name may be a simple name such as 'f' or a qualified name such as 'T.f'.
	 *  @param directions are the directions of each of the fields, i.e. each direction in the array corresponds to the field at the same location in the array
	 */
	public OrderDefinition(String[] fields, Direction[] directions) {
		// This delegates with an array of nulls and then fills each slot. Field names are trimmed.
		// The two array lengths are only checked by assertion.
		this(new OrderElement[fields.length]);
		assert fields.length == directions.length;
		for (int i=0; i<fields.length; i++) {
			this.elements[i] = new OrderElement(fields[i].trim(), directions[i]);
		}
	}

	/** Returns true if this schema order is empty. */
	public boolean isEmpty() {
		return elements == null || elements.length == 0;
	}

	private static Direction[] makeDirections(Direction direction, int size) {
		Direction[] dirs = new Direction[size];
		for (int i=0; i<size; i++) {
			dirs[i] = direction;
		}
		return dirs;
	}

	private static String[] fieldsNames(Schema s, String qualifier) {
		// An empty qualifier adds no prefix. Qualifier "T" with fields f and g gives "T.f" and
		// "T.g".
		final String prefix = Util.isEmpty(qualifier) ? "" : qualifier + ".";
		String[] ret = new String[s.getFieldCount()];
		for (int i=0; i<ret.length; i++) {
			ret[i] = prefix + s.getField(i).getName();
		}
		return ret;
	}


	/** Returns true iff every field in this OrderDefinition (in the same order)
	 *  is present in the OrderDefinition.
	 */
	public boolean isCompatible(OrderDefinition order) {
		// Fields of this definition that are equality-constrained in the other are skipped. The
		// other's EQUAL and EQUAL_NOT_NULL elements are passed over. For example, (a ASC) is
		// compatible with (b EQUAL, a ASC).
		if (this.elements.length > order.elements.length) {
			return false;
		}

		// The index only moves forward, so matched fields must keep their relative order.
		int otherIndex = 0;  // We don't need to bother going back.
		for (OrderElement e : elements) {
			if (order.containsEqualsElement(e.field) == false) {
				// skip all the equals-constrained fields we have
				while ((otherIndex < order.elements.length) &&
						((order.elements[otherIndex].direction == Direction.EQUAL) ||
						(order.elements[otherIndex].direction == Direction.EQUAL_NOT_NULL))) {
					otherIndex++;
				}

				if (otherIndex == order.elements.length) {
					// Ran out of elements in the other list.
					return false;
				}

				OrderElement otherElement = order.elements[otherIndex];
				if (e.equals(otherElement) == false) {
					return false;
				}
				otherIndex++;
			}

		}
		return true;
	}

	private boolean containsEqualsElement(String field) {
		for (int i=0; i<this.elements.length; i++) {
			if (this.elements[i].field.equals(field)) {
				// The first element with this name decides the result.
				return elements[i].direction == Direction.EQUAL ||
				    elements[i].direction == Direction.EQUAL_NOT_NULL;

			}
		}
		return false;
	}

	/** Returns the OrderElements that implement this OrderDefinition. */
	public OrderElement[] getElements() {
		// This returns the internal array, not a copy.
		return elements;
	}

	@Override
	public String toString() {
		return Msg.format("OrderDefinition({0})", Arrays.toString(this.getElements()));
	}

	/* OrderElement's toString provides a parseable string. */
	public String getStringRep() {
		if (isEmpty()) {
			return "";
		}
		StringBuilder bd = new StringBuilder(elements[0].toString());
		for (int i=1; i<elements.length; i++) {
			bd.append(", ").append(elements[i]);
		}
		return bd.toString();
	}

	/** Returns a schema order giving the opposite ordering in every column. */
	public OrderDefinition reverse() {
		OrderElement[] newElements = new OrderElement[elements.length];
		for (int i=0; i<elements.length; i++) {
			newElements[i] = elements[i].reverse();
		}
		return new OrderDefinition(newElements);
	}

	/** prefix return a new OrderDefinition containing only the first
	 *  n columns in the order.
	 */
	public OrderDefinition prefix(int length) {
		// Past zero, length must not exceed the element count. The elements are shared with this
		// definition.
		if (length == 0) {
			return NONE;
		}
		assert length <= elements.length;

		OrderElement[] newElements = new OrderElement[length];
		System.arraycopy(elements, 0, newElements, 0, length);
		return new OrderDefinition(newElements);
	}
		
	
	private final OrderElement[] elements;
	private List<String> fields;
	private List<String> directions;
	private String fieldsString;
	private String directionsString;
}
