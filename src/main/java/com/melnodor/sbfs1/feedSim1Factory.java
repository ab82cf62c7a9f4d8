/*
 * Creates every FS1 model object, one method per class, and exposes the shared factory's package.
 * The impl constructors are protected, so code outside the impl package builds objects through
 * eINSTANCE and these methods.
 */
package com.melnodor.sbfs1;

import org.eclipse.emf.ecore.EFactory;

/**
 * The <b>Factory</b> of the legacy (FS1) model.
 */
public interface feedSim1Factory extends EFactory {
	String copyright = "(c) 2006-2020 Example Vendor";

	/**
	 * Filled from feedSim1FactoryImpl.init() when this interface is first initialised, so every
	 * caller shares one factory.
	 */
	feedSim1Factory eINSTANCE = com.melnodor.sbfs1.impl.feedSim1FactoryImpl.init();

	DefineEnum createDefineEnum();
	DocumentRoot createDocumentRoot();
	EnumValue createEnumValue();
	FeedSimulation createFeedSimulation();
	Field createField();
	Interval createInterval();
	Property createProperty();
	Rate createRate();
	SourceConstant createSourceConstant();
	SourceEnum createSourceEnum();
	SourceExp createSourceExp();
	SourceLogNormal createSourceLogNormal();
	SourceNormal createSourceNormal();
	SourcePareto createSourcePareto();
	SourceRandomString createSourceRandomString();
	SourceRandomWalk createSourceRandomWalk();
	SourceStep createSourceStep();
	SourceTrace createSourceTrace();
	SourceUniform createSourceUniform();
	Stream createStream();
	Timestamp createTimestamp();

	feedSim1Package getfeedSim1Package();

} // feedSim1Factory
