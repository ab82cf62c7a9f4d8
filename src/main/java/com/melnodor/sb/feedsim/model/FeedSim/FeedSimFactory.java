/*
 * EMF factory interface with a create method for each concrete model class of the package. Callers
 * reach it through the shared eINSTANCE.
 */
package com.melnodor.sb.feedsim.model.FeedSim;

import org.eclipse.emf.ecore.EFactory;

/**
 * The <b>Factory</b> for the model: a create method for each non-abstract class.
 */
public interface FeedSimFactory extends EFactory {
	String copyright = "(c) 2006-2020 Example Corp.";

	/**
	 * Set once, when the interface is first initialized, from FeedSimFactoryImpl.init; all callers
	 * share this instance.
	 */
	FeedSimFactory eINSTANCE = com.melnodor.sb.feedsim.model.FeedSim.impl.FeedSimFactoryImpl.init();

	SimStream createSimStream();
	Simulation createSimulation();
	ProcessingOptions createProcessingOptions();
	DataSource createDataSource();
	DataField createDataField();
	DataMapping createDataMapping();
	SimSchema createSimSchema();
	SimSchemaField createSimSchemaField();
	SimCompleteDataType createSimCompleteDataType();
	FieldDistribution createFieldDistribution();
	DistributionEnum createDistributionEnum();
	DistributionSwitch createDistributionSwitch();
	JDBCDataSource createJDBCDataSource();
	ConditionalFieldCases createConditionalFieldCases();
	ConditionalFieldCase createConditionalFieldCase();
	CaseEnumNameAndValue createCaseEnumNameAndValue();

	/**
	 * Returns the package metadata that this factory belongs to.
	 */
	FeedSimPackage getFeedSimPackage();

} // FeedSimFactory
