/*
 * EMF model interface for a named field whose value comes from one of eleven source kinds, each
 * with its own getter and setter pair. Nothing in this interface stops more than one source from
 * being set at once. The name is a plain string set separately.
 */
package com.melnodor.sbfs1;

import org.eclipse.emf.ecore.EObject;

/**
 * A representation of the model object '<em><b>Field</b></em>' of the legacy (FS1) .sbfs format.
 */
public interface Field extends EObject {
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

	String getName();

	void setName(String value);

} // Field
