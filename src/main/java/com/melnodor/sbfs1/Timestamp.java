/*
 * Model element for a stream timestamp with one reference per source kind (enum, trace, random
 * string, constant, uniform, exp, step, random walk, normal, log-normal, Pareto) plus a BigInteger
 * origin. The same eleven kinds, in the same order, take feature IDs 0 to 10 for Field and
 * Interval in the package.
 */
package com.melnodor.sbfs1;

import java.math.BigInteger;
import org.eclipse.emf.ecore.EObject;

/**
 * A representation of the model object '<em><b>Timestamp</b></em>' of the legacy (FS1) .sbfs format.
 */
public interface Timestamp extends EObject {
	SourceEnum getEnum();

	void setEnum(SourceEnum value);

	SourceTrace getTrace();

	void setTrace(SourceTrace value);

	SourceRandomString getRandomString();

	void setRandomString(SourceRandomString value);

	SourceConstant getConstant();

	void setConstant(SourceConstant value);

	SourceUniform getUniform();

	void setUniform(SourceUniform value);

	SourceExp getExp();

	void setExp(SourceExp value);

	SourceStep getStep();

	void setStep(SourceStep value);

	SourceRandomWalk getRandomWalk();

	void setRandomWalk(SourceRandomWalk value);

	SourceNormal getNormal();

	void setNormal(SourceNormal value);

	SourceLogNormal getLogNormal();

	void setLogNormal(SourceLogNormal value);

	SourcePareto getPareto();

	void setPareto(SourcePareto value);

	BigInteger getOrigin();

	void setOrigin(BigInteger value);

} // Timestamp
