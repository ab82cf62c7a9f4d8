/*
 * EMF model of how one stream runs. It holds limits on tuples and time, the contained file and
 * JDBC data sources, the rate, the generation and rate methods, timestamp handling, and options
 * for buffering and looping tuples. FeedSimGenerationContext reads the data rate to set its
 * starting tuple rate.
 */
package com.melnodor.sb.feedsim.model.FeedSim;

import org.eclipse.emf.ecore.EObject;

/**
 * A representation of the model object '<em><b>Processing Options</b></em>'.
 */
public interface ProcessingOptions extends EObject {
	/**
	 * Returns the value of the '<em><b>Max Tuples</b></em>' attribute.
	 */
	long getMaxTuples();

	/**
	 * The tuple limit is held as a long.
	 */
	void setMaxTuples(long value);

	/**
	 * Returns the value of the '<em><b>Max Time</b></em>' attribute.
	 */
	long getMaxTime();

	void setMaxTime(long value);

	/**
	 * Returns the value of the '<em><b>Data Source</b></em>' containment reference.
	 */
	DataSource getDataSource();

	/**
	 * A containment reference, so the data source belongs to these options in EMF.
	 */
	void setDataSource(DataSource value);

	/**
	 * Returns the value of the '<em><b>Data Rate Per Second</b></em>' attribute.
	 */
	double getDataRatePerSecond();

	/**
	 * FeedSimGenerationContext starts its tuple rate at this value.
	 */
	void setDataRatePerSecond(double value);

	/**
	 * Returns the value of the '<em><b>Time Stamp Column</b></em>' attribute.
	 */
	int getTimeStampColumn();

	/**
	 * The timestamp column is an int index.
	 */
	void setTimeStampColumn(int value);

	/**
	 * Returns the value of the '<em><b>Use First Value As Start Time</b></em>' attribute.
	 */
	boolean isUseFirstValueAsStartTime();

	void setUseFirstValueAsStartTime(boolean value);

	/**
	 * Returns the value of the '<em><b>Data Generation Method</b></em>' attribute.
	 */
	DataRateGenerationMethod getDataGenerationMethod();

	void setDataGenerationMethod(DataRateGenerationMethod value);

	/**
	 * Returns the value of the '<em><b>Data Gen Rate Method</b></em>' attribute.
	 */
	DataRateMethod getDataGenRateMethod();

	/**
	 * The rate method is separate from the generation method in the setter above it.
	 */
	void setDataGenRateMethod(DataRateMethod value);

	/**
	 * Returns the value of the '<em><b>Data Gen Start</b></em>' attribute.
	 */
	long getDataGenStart();

	void setDataGenStart(long value);

	/**
	 * Returns the value of the '<em><b>Log To Input</b></em>' attribute.
	 */
	boolean isLogToInput();

	void setLogToInput(boolean value);

	/**
	 * Returns the value of the '<em><b>Null String</b></em>' attribute.
	 */
	String getNullString();

	/**
	 * The text used to stand for a null value is held as a plain string.
	 */
	void setNullString(String value);

	/**
	 * Returns the value of the '<em><b>JDBC Data Source</b></em>' containment reference.
	 */
	JDBCDataSource getJDBCDataSource();

	/**
	 * A containment reference, like the file data source.
	 */
	void setJDBCDataSource(JDBCDataSource value);

	/**
	 * Returns the value of the '<em><b>Prefill Tuple Buffer</b></em>' attribute.
	 */
	boolean isPrefillTupleBuffer();

	void setPrefillTupleBuffer(boolean value);

	/**
	 * Returns the value of the '<em><b>Tuple Buffer Size</b></em>' attribute.
	 */
	int getTupleBufferSize();

	/**
	 * The generation context keeps its own tuple buffer size with a separate setter.
	 */
	void setTupleBufferSize(int value);

	/**
	 * Returns the value of the '<em><b>Loop On Tuple Buffer</b></em>' attribute.
	 */
	boolean isLoopOnTupleBuffer();

	void setLoopOnTupleBuffer(boolean value);

	/**
	 * Returns the value of the '<em><b>Time Synchronized</b></em>' attribute.
	 */
	boolean isTimeSynchronized();

	/**
	 * A boolean switch with no logic in the model itself.
	 */
	void setTimeSynchronized(boolean value);

} // ProcessingOptions
