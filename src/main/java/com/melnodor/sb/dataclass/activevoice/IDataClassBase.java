/*
 * Defines the contract for data-class objects that can be copied, compared, turned into tuples or
 * bytes and filled back from them. Every serialization default goes through getUtilClasses(),
 * whose translation object is found by naming convention and does the real work.
 * StreamBaseException is wrapped as TupleException or EvalException, except in populateFromBytes,
 * where it propagates unchanged. Static helpers merge field transformers: null and no-op ones are
 * dropped, and a chain collapses to a NoopFieldTransformer when its first input class equals its
 * last output class and that input schema has no capture. The indexed field accessors throw
 * UnsupportedOperationException unless an implementation overrides them.
 */
package com.melnodor.sb.dataclass.activevoice;

import com.melnodor.sb.ByteArrayView;
import com.melnodor.sb.ReadOnlyTupleByIndexWrapper;
import com.melnodor.sb.Schema;
import com.melnodor.sb.SchemaUtil;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.dataclass.definitions.DataClassDefinition;
import com.melnodor.sb.functions.activevoice.FunctionBase;
import com.melnodor.sb.internal.CloneableData;
import com.melnodor.sb.runtime.CaptureManager;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.ByteArrayUtils;
import com.melnodor.sb.util.ByteOrderedDataOutput;
import com.melnodor.sb.util.SBCloneable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public interface IDataClassBase extends Serializable, Comparable<Object>, Cloneable, CloneableData, SBCloneable {

	public static final String SERIALIZE_TO_TUPLE = "serializeToTuple";
	public static final String POPULATE_FROM_TUPLE = "populateFromTuple";
	public static final String POPULATE_FROM_BYTES = "populateFromBytes";
	public static final String SERIALIZE_TO_BYTES = "serializeToBytes";

	/**
	 * UtilClasses uses this as the prefix of the translation class it loads: for class key K it
	 * looks for a class named Translation_K in the data class's own package.
	 */
	public static final String TRANSLATION_UTILS = "Translation";
	public static final String FIELD_MAPPER = "fieldMapper";

	public static final int NEEDS_RESET = -1;
	public static final int RESET_HASH_COLLISION_VALUE = -2;

	/**
	 * Traced cases: f1 null gives f2, even when f2 is null or a no-op. f1 real with f2 null gives
	 * f1. If f1 takes A and f2 outputs A, and A's schema has no capture, the result is a no-op
	 * over A's schema. Otherwise the result is a ChainFieldTransformer of f1 then f2.
	 */
	public static FieldTransformer combineTransformers(FieldTransformer f1, FieldTransformer f2) {
		if (f1 == null || f1.isNoop()) { // f1 may be nothing or noop
			return f2;
		}
		if (!(f2 == null || f2.isNoop())) { // f1 not nothing and not noop, now need to check f2
			// The check compares the classes of newly created input and output data classes. A
			// capture anywhere in the input schema stops the collapse even when the classes match.
			if (f1.newInputDataClass().getClass().equals(f2.newOutputDataClass().getClass()) &&
				!SchemaUtil.hasCapture(f1.newInputDataClass().getSanitizedSchema())) { // f1 and f2 cancel each other out?
				return new NoopFieldTransformer(f1.newInputDataClass().getSanitizedSchema());
			}
			return new ChainFieldTransformer(f1, f2);
		}
		return f1; // f2 is nothing or noop
	}

	/**
	 * An empty list gives null. A one-element list returns that element unchanged, even if it is
	 * null or a no-op, because filtering only starts with two or more.
	 */
	public static FieldTransformer combineTransformers(List<FieldTransformer> transformers) {
		if (transformers.isEmpty()) {
			return null;
		}
		if (transformers.size() == 1) {
			return transformers.get(0);
		}
		// Order is kept, so the chain runs the remaining transformers in list order.
		List<FieldTransformer> toCombine = new ArrayList<FieldTransformer>(); // filter out Nones and NoOps
		for (FieldTransformer trans : transformers) {
			if (trans != null && !trans.isNoop()) {
				toCombine.add(trans);
			}
		}
		// Every element was null or a no-op, so the first one is returned as it stands.
		if (toCombine.isEmpty()) { // all Nones or NoOps, new one would be no better, just return one of them
			if (transformers.isEmpty()) {
				return null;
			}
			return transformers.get(0);
		}
		// Only the two ends are compared, not the classes in between. Example: [A to B, null, B to
		// A] filters to two, A equals A, so with no capture the result is a no-op over A's schema.
		if (toCombine.get(0).newInputDataClass().getClass().equals(toCombine.get(toCombine.size() - 1).newOutputDataClass().getClass()) &&
			!SchemaUtil.hasCapture(toCombine.get(0).newInputDataClass().getSanitizedSchema())) { // first input matches last output?
			return new NoopFieldTransformer(toCombine.get(0).newInputDataClass().getSanitizedSchema()); // they cancel each other out
		}
		return new ChainFieldTransformer(toCombine);
	}

	/**
	 * Static so that several defaults can share it. The translation object is created on the first
	 * call through UtilClasses and reused after that.
	 */
	public static Tuple serializeToTupleImpl(IDataClassBase dcb, CaptureManager captureManager) throws TupleException {
		UtilClasses utils = dcb.getUtilClasses();
		try {
			return utils.getByteTupleTranslation(dcb).transform(dcb, captureManager);
		}
		catch (StreamBaseException e) {
			throw new TupleException("serialization error", e);
		}
	}

	/**
	 * Adds nothing to assignThis. Passing a DataClassBase there compiles only because it is an
	 * IDataClassBase.
	 */
	public default void assignNonManagedThis(DataClassBase other) {
		assignThis(other);
	}

	public default void assignSafe(DataClassBase other) {
		assignThis(other);
	}

	/**
	 * Gives the same result as serializeToTuple with a null visibleSchema.
	 */
	public default Tuple serializeToSanitizedTuple(CaptureManager captureManager) throws TupleException {
		return serializeToTupleImpl(this, captureManager);
	}

	/**
	 * With a null visibleSchema the translated tuple is returned directly. Otherwise it is wrapped
	 * in a ReadOnlyTupleByIndexWrapper built from visibleSchema.
	 */
	public default Tuple serializeToTuple(Schema visibleSchema, CaptureManager captureManager) throws TupleException {
		if (visibleSchema == null) {
			return serializeToTupleImpl(this, captureManager);
		}
		Tuple base = serializeToTupleImpl(this, captureManager);
		return new ReadOnlyTupleByIndexWrapper(visibleSchema, base);
	}

	/**
	 * Returns whatever int the translation returns, and passes tupleId through without change.
	 */
	public default int serializeToBytes(ByteOrderedDataOutput buffer, int tupleId) throws EvalException {
		UtilClasses utils = getUtilClasses();
		try {
			return utils.getByteTupleTranslation(this).transform(this, buffer, tupleId);
		}
		catch (StreamBaseException e) {
			throw new EvalException("serialization error", e);
		}
	}

	/**
	 * Unlike the other defaults, this one lets StreamBaseException out unwrapped. The int result
	 * comes from the translation, which starts reading at position.
	 */
	public default int populateFromBytes(byte[] array, ByteArrayUtils bau, int position, RuntimeEnv env) throws StreamBaseException {
		UtilClasses utils = getUtilClasses();
		return utils.getByteTupleTranslation(this).transform(this, array, bau, position, env);
	}

	/**
	 * Fills this object in place; the translation's return value is discarded.
	 */
	public default void populateFromTuple(CaptureManager captureManager, Tuple tuple, RuntimeEnv env) throws TupleException {
		UtilClasses utils = getUtilClasses();
		try {
			utils.getByteTupleTranslation(this).transform(this, captureManager, tuple, env);
		}
		catch (StreamBaseException e) {
			throw new TupleException("error populating from tuple", e);
		}
	}

	/**
	 * Each UtilClasses caches one translation, so returning the same instance on every call lets
	 * the translation lookup happen only once.
	 */
	public UtilClasses getUtilClasses();

	/**
	 * The key becomes the suffix of the translation class name, so it must match a class that
	 * actually exists.
	 */
	public String getClassKey();

	public void assignThis(IDataClassBase other);

	public String getFieldTypesHash();

	public int getFieldCount();

	public Schema getSanitizedSchema();

	public void changed();

	public int hashCodeImpl();

	public void clear();

	public void delete();

	public Object getTempObj();

	public void clearTempObject();

	public void setTempObject(Object obj);

	public default DataClassDefinition getDefinition() {
		throw new UnsupportedOperationException("Not overridden");
	}

	/**
	 * Each indexed accessor takes a field number and the array indexes of a nested element.
	 * Booleans travel as a byte and timestamps as a long. Every default throws, naming the field,
	 * so implementations must override each accessor their fields use.
	 */
	public default boolean isNull(int field, int indexesLength, int... arrayIndexes) {
		throw new UnsupportedOperationException("Not overridden, field=" + field);
	}

	public default int getArrayLength(int field, int indexesLength, int... arrayIndexes) {
		throw new UnsupportedOperationException("Not overridden, field=" + field);
	}

	public default void setArrayLength(int field, int length, int indexesLength, int... arrayIndexes) {
		throw new UnsupportedOperationException("Not overridden, field=" + field);
	}

	public default String getString(int field, int indexesLength, int... arrayIndexes) {
		throw new UnsupportedOperationException("Not overridden, field=" + field);
	}

	public default void setString(int field, String value, int indexesLength, int... arrayIndexes) {
		throw new UnsupportedOperationException("Not overridden, field=" + field);
	}

	public default long getLong(int field, int indexesLength, int... arrayIndexes) {
		throw new UnsupportedOperationException("Not overridden, field=" + field);
	}

	public default void setLong(int field, long value, int indexesLength, int... arrayIndexes) {
		throw new UnsupportedOperationException("Not overridden, field=" + field);
	}

	public default int getInt(int field, int indexesLength, int... arrayIndexes) {
		throw new UnsupportedOperationException("Not overridden, field=" + field);
	}

	public default void setInt(int field, int value, int indexesLength, int... arrayIndexes) {
		throw new UnsupportedOperationException("Not overridden, field=" + field);
	}

	public default byte getBool(int field, int indexesLength, int... arrayIndexes) {
		throw new UnsupportedOperationException("Not overridden, field=" + field);
	}

	public default void setBool(int field, byte value, int indexesLength, int... arrayIndexes) {
		throw new UnsupportedOperationException("Not overridden, field=" + field);
	}

	public default long getTimestamp(int field, int indexesLength, int... arrayIndexes) {
		throw new UnsupportedOperationException("Not overridden, field=" + field);
	}

	public default void setTimestamp(int field, long value, int indexesLength, int... arrayIndexes) {
		throw new UnsupportedOperationException("Not overridden, field=" + field);
	}

	public default ByteArrayView getBlob(int field, int indexesLength, int... arrayIndexes) {
		throw new UnsupportedOperationException("Not overridden, field=" + field);
	}

	public default void setBlob(int field, ByteArrayView value, int indexesLength, int... arrayIndexes) {
		throw new UnsupportedOperationException("Not overridden, field=" + field);
	}

	public default FunctionBase getFunction(int field, int indexesLength, int... arrayIndexes) {
		throw new UnsupportedOperationException("Not overridden, field=" + field);
	}

	public default void setFunction(int field, FunctionBase value, int indexesLength, int... arrayIndexes) {
		throw new UnsupportedOperationException("Not overridden, field=" + field);
	}

	public default double getDouble(int field, int indexesLength, int... arrayIndexes) {
		throw new UnsupportedOperationException("Not overridden, field=" + field);
	}

	public default void setDouble(int field, double value, int indexesLength, int... arrayIndexes) {
		throw new UnsupportedOperationException("Not overridden, field=" + field);
	}
}
