/*
 * Model element for one FS1 stream: single rate, timestamp and interval children, a list of field
 * children, and scalar settings for drop probability, limits on time and tuples, a name, and trace
 * file options.
 */
package com.melnodor.sbfs1;

import java.math.BigDecimal;
import java.math.BigInteger;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;

/**
 * A representation of the model object '<em><b>Stream</b></em>' of the legacy (FS1) .sbfs format.
 */
public interface Stream extends EObject {
	Rate getRate();

	void setRate(Rate value);

	Timestamp getTimestamp();

	void setTimestamp(Timestamp value);

	Interval getInterval();

	void setInterval(Interval value);

	/**
	 * The 'field' elements, of type {@link Field}.
	 */
	EList getField();

	/**
	 * These are object-typed and have no unset or isSet pair, unlike the double parameters of the
	 * source types.
	 */
	BigDecimal getDropProbability();

	void setDropProbability(BigDecimal value);

	BigInteger getMaxTime();

	void setMaxTime(BigInteger value);

	BigInteger getMaxTuples();

	void setMaxTuples(BigInteger value);

	String getName();

	void setName(String value);

	String getTraceFile();

	void setTraceFile(String value);

	String getTraceFileDelimiter();

	void setTraceFileDelimiter(String value);

	String getTraceFileQuote();

	void setTraceFileQuote(String value);

} // Stream
