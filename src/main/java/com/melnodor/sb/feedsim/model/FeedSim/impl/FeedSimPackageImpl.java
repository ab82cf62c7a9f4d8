/*
 * Builds the FeedSim Ecore package in code and registers it. init runs createPackageContents,
 * which creates every EClass, feature and EEnum in the order of the FeedSimPackage ID constants.
 * It then runs initializePackageContents, which gives those objects names, types, bounds, flags
 * and default literals. Finally it freezes the package and stores it in the global EPackage
 * registry under eNS_URI. The getters return the classifier fields that createPackageContents
 * fills. The model classes' eStaticClass methods read those classifiers through
 * FeedSimPackage.Literals, so init must finish before those classes are used reflectively.
 */
package com.melnodor.sb.feedsim.model.FeedSim.impl;

import com.melnodor.sb.feedsim.model.FeedSim.CaseEnumNameAndValue;
import com.melnodor.sb.feedsim.model.FeedSim.ColumnMappingMethod;
import com.melnodor.sb.feedsim.model.FeedSim.ConditionalFieldCase;
import com.melnodor.sb.feedsim.model.FeedSim.ConditionalFieldCases;
import com.melnodor.sb.feedsim.model.FeedSim.DataField;
import com.melnodor.sb.feedsim.model.FeedSim.DataMapping;
import com.melnodor.sb.feedsim.model.FeedSim.DataRateGenerationMethod;
import com.melnodor.sb.feedsim.model.FeedSim.DataRateMethod;
import com.melnodor.sb.feedsim.model.FeedSim.DataSource;
import com.melnodor.sb.feedsim.model.FeedSim.DistributionEnum;
import com.melnodor.sb.feedsim.model.FeedSim.DistributionSwitch;
import com.melnodor.sb.feedsim.model.FeedSim.EnumerationMethod;
import com.melnodor.sb.feedsim.model.FeedSim.FeedSimFactory;
import com.melnodor.sb.feedsim.model.FeedSim.FeedSimPackage;
import com.melnodor.sb.feedsim.model.FeedSim.FieldDataGenerationMethod;
import com.melnodor.sb.feedsim.model.FeedSim.FieldDistribution;
import com.melnodor.sb.feedsim.model.FeedSim.JDBCDataSource;
import com.melnodor.sb.feedsim.model.FeedSim.ProcessingOptions;
import com.melnodor.sb.feedsim.model.FeedSim.SimCompleteDataType;
import com.melnodor.sb.feedsim.model.FeedSim.SimDataTypeName;
import com.melnodor.sb.feedsim.model.FeedSim.SimSchema;
import com.melnodor.sb.feedsim.model.FeedSim.SimSchemaField;
import com.melnodor.sb.feedsim.model.FeedSim.SimStream;
import com.melnodor.sb.feedsim.model.FeedSim.Simulation;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EEnum;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.impl.EPackageImpl;

/**
 * The package built in code: createPackageContents makes the classifiers in ID order and
 * initializePackageContents gives them their features, types and defaults.
 */
public class FeedSimPackageImpl extends EPackageImpl implements FeedSimPackage {
	public static final String copyright = "(c) 2006-2020 Example Corp.";

	/**
	 * Each classifier field stays null until createPackageContents runs, and its getter returns
	 * null before then.
	 */
	private EClass simStreamEClass = null;
	private EClass simulationEClass = null;
	private EClass processingOptionsEClass = null;
	private EClass dataSourceEClass = null;
	private EClass dataFieldEClass = null;
	private EClass dataMappingEClass = null;
	private EClass simSchemaEClass = null;
	private EClass simSchemaFieldEClass = null;
	private EClass simCompleteDataTypeEClass = null;
	private EClass fieldDistributionEClass = null;
	private EClass distributionEnumEClass = null;
	private EClass distributionSwitchEClass = null;
	private EClass jDBCDataSourceEClass = null;
	private EClass conditionalFieldCasesEClass = null;
	private EClass conditionalFieldCaseEClass = null;
	private EClass caseEnumNameAndValueEClass = null;
	private EEnum dataRateGenerationMethodEEnum = null;
	private EEnum dataRateMethodEEnum = null;
	private EEnum fieldDataGenerationMethodEEnum = null;
	private EEnum simDataTypeNameEEnum = null;
	private EEnum enumerationMethodEEnum = null;
	private EEnum columnMappingMethodEEnum = null;

	/**
	 * The namespace URI and the factory instance are fixed at construction. The constructor is
	 * private, so init is the only way to obtain an instance here.
	 */
	private FeedSimPackageImpl() {
		super(eNS_URI, FeedSimFactory.eINSTANCE);
	}

	/**
	 * Static flag shared by all callers. It lets init build the package only once per class
	 * loader.
	 */
	private static boolean isInited = false;

	/**
	 * Creates, registers and initializes the package, once. Later calls return the registered one.
	 */
	public static FeedSimPackage init() {
		// Repeat calls return whatever the registry holds for the namespace URI. The cast assumes
		// that entry is this package.
		if (isInited) return (FeedSimPackage)EPackage.Registry.INSTANCE.getEPackage(FeedSimPackage.eNS_URI);

		Object registeredFeedSimPackage = EPackage.Registry.INSTANCE.get(eNS_URI);
		// A FeedSimPackageImpl already in the registry is reused, so init does not make a second
		// copy. Any other registry entry, or none, leads to a new instance.
		FeedSimPackageImpl theFeedSimPackage = registeredFeedSimPackage instanceof FeedSimPackageImpl ? (FeedSimPackageImpl)registeredFeedSimPackage : new FeedSimPackageImpl();

		isInited = true;

		// Creation must come before initialization. initializePackageContents looks features up by
		// index and points references at classifiers that may be created later in the list. For
		// example, SimStream's schema reference needs simSchemaEClass to exist already.
		theFeedSimPackage.createPackageContents();
		theFeedSimPackage.initializePackageContents();
		// Freezing marks the finished package as read-only metadata. This is why all of its
		// contents must be in place first.
		theFeedSimPackage.freeze();

		// The package is registered last, so code that reads the registry by URI finds a package
		// that is already fully built.
		EPackage.Registry.INSTANCE.put(FeedSimPackage.eNS_URI, theFeedSimPackage);
		return theFeedSimPackage;
	}

	@Override
	public EClass getSimStream() {
		return simStreamEClass;
	}

	@Override
	public EClass getSimulation() {
		return simulationEClass;
	}

	@Override
	public EClass getProcessingOptions() {
		return processingOptionsEClass;
	}

	@Override
	public EClass getDataSource() {
		return dataSourceEClass;
	}

	@Override
	public EClass getDataField() {
		return dataFieldEClass;
	}

	@Override
	public EClass getDataMapping() {
		return dataMappingEClass;
	}

	@Override
	public EClass getSimSchema() {
		return simSchemaEClass;
	}

	@Override
	public EClass getSimSchemaField() {
		return simSchemaFieldEClass;
	}

	@Override
	public EClass getSimCompleteDataType() {
		return simCompleteDataTypeEClass;
	}

	@Override
	public EClass getFieldDistribution() {
		return fieldDistributionEClass;
	}

	@Override
	public EClass getDistributionEnum() {
		return distributionEnumEClass;
	}

	@Override
	public EClass getDistributionSwitch() {
		return distributionSwitchEClass;
	}

	@Override
	public EClass getJDBCDataSource() {
		return jDBCDataSourceEClass;
	}

	@Override
	public EClass getConditionalFieldCases() {
		return conditionalFieldCasesEClass;
	}

	@Override
	public EClass getConditionalFieldCase() {
		return conditionalFieldCaseEClass;
	}

	@Override
	public EClass getCaseEnumNameAndValue() {
		return caseEnumNameAndValueEClass;
	}

	@Override
	public EEnum getDataRateGenerationMethod() {
		return dataRateGenerationMethodEEnum;
	}

	@Override
	public EEnum getDataRateMethod() {
		return dataRateMethodEEnum;
	}

	@Override
	public EEnum getFieldDataGenerationMethod() {
		return fieldDataGenerationMethodEEnum;
	}

	@Override
	public EEnum getSimDataTypeName() {
		return simDataTypeNameEEnum;
	}

	@Override
	public EEnum getEnumerationMethod() {
		return enumerationMethodEEnum;
	}

	@Override
	public EEnum getColumnMappingMethod() {
		return columnMappingMethodEEnum;
	}

	@Override
	public FeedSimFactory getFeedSimFactory() {
		// The factory passed to the constructor is FeedSimFactory.eINSTANCE, so this cast matches
		// the object stored at construction.
		return (FeedSimFactory)getEFactoryInstance();
	}

	/**
	 * Guards against running creation twice. A second run would add duplicate classifiers and
	 * features.
	 */
	private boolean isCreated = false;

	public void createPackageContents() {
		if (isCreated) return;
		isCreated = true;

		// createEClass and createEAttribute/createEReference append in call order. The position of
		// each feature becomes its index in getEStructuralFeatures, and initializePackageContents
		// depends on those indices. Reordering these calls without reordering the matching
		// initializer calls would attach the wrong names and types to features.
		simStreamEClass = createEClass(SIM_STREAM);
		createEAttribute(simStreamEClass, SIM_STREAM__NAME);
		createEReference(simStreamEClass, SIM_STREAM__SCHEMA);
		createEReference(simStreamEClass, SIM_STREAM__PROCESSING_OPTIONS);
		createEAttribute(simStreamEClass, SIM_STREAM__SB_SCHEMA);
		createEAttribute(simStreamEClass, SIM_STREAM__SB_STREAM_PROPERTIES);

		simulationEClass = createEClass(SIMULATION);
		createEAttribute(simulationEClass, SIMULATION__DESCRIPTION);
		createEReference(simulationEClass, SIMULATION__SIM_STREAMS);

		// ProcessingOptions gets sixteen features here, in order. They become indices 0 to 15 in
		// the initializer, starting with maxTuples at 0 and ending with timeSynchronized at 15.
		processingOptionsEClass = createEClass(PROCESSING_OPTIONS);
		createEAttribute(processingOptionsEClass, PROCESSING_OPTIONS__MAX_TUPLES);
		createEAttribute(processingOptionsEClass, PROCESSING_OPTIONS__MAX_TIME);
		createEReference(processingOptionsEClass, PROCESSING_OPTIONS__DATA_SOURCE);
		createEAttribute(processingOptionsEClass, PROCESSING_OPTIONS__DATA_RATE_PER_SECOND);
		createEAttribute(processingOptionsEClass, PROCESSING_OPTIONS__TIME_STAMP_COLUMN);
		createEAttribute(processingOptionsEClass, PROCESSING_OPTIONS__USE_FIRST_VALUE_AS_START_TIME);
		createEAttribute(processingOptionsEClass, PROCESSING_OPTIONS__DATA_GENERATION_METHOD);
		createEAttribute(processingOptionsEClass, PROCESSING_OPTIONS__DATA_GEN_RATE_METHOD);
		createEAttribute(processingOptionsEClass, PROCESSING_OPTIONS__DATA_GEN_START);
		createEAttribute(processingOptionsEClass, PROCESSING_OPTIONS__LOG_TO_INPUT);
		createEAttribute(processingOptionsEClass, PROCESSING_OPTIONS__NULL_STRING);
		createEReference(processingOptionsEClass, PROCESSING_OPTIONS__JDBC_DATA_SOURCE);
		createEAttribute(processingOptionsEClass, PROCESSING_OPTIONS__PREFILL_TUPLE_BUFFER);
		createEAttribute(processingOptionsEClass, PROCESSING_OPTIONS__TUPLE_BUFFER_SIZE);
		createEAttribute(processingOptionsEClass, PROCESSING_OPTIONS__LOOP_ON_TUPLE_BUFFER);
		createEAttribute(processingOptionsEClass, PROCESSING_OPTIONS__TIME_SYNCHRONIZED);

		// DataSource gets twelve features, indices 0 to 11. The containment list dataFields is at
		// index 2.
		dataSourceEClass = createEClass(DATA_SOURCE);
		createEAttribute(dataSourceEClass, DATA_SOURCE__NAME);
		createEAttribute(dataSourceEClass, DATA_SOURCE__DATA_SOURCE_URI);
		createEReference(dataSourceEClass, DATA_SOURCE__DATA_FIELDS);
		createEAttribute(dataSourceEClass, DATA_SOURCE__FIELD_DELIMITER);
		createEAttribute(dataSourceEClass, DATA_SOURCE__QUOTE_CHAR);
		createEAttribute(dataSourceEClass, DATA_SOURCE__FLAT_HIERARCHICAL_DATA);
		createEAttribute(dataSourceEClass, DATA_SOURCE__TIMESTAMP_FORMAT);
		createEAttribute(dataSourceEClass, DATA_SOURCE__TIMESTAMP_COMPOSITION);
		createEAttribute(dataSourceEClass, DATA_SOURCE__TIMESTAMP_COMPOSITE_FIELD);
		createEAttribute(dataSourceEClass, DATA_SOURCE__TIMESTAMP_COMPOSITE_COLUMN);
		createEAttribute(dataSourceEClass, DATA_SOURCE__PLUGIN_READER_CLASS);
		createEAttribute(dataSourceEClass, DATA_SOURCE__SKIP_LINE_COUNT);

		dataFieldEClass = createEClass(DATA_FIELD);
		createEAttribute(dataFieldEClass, DATA_FIELD__FILE_POSITION);
		createEAttribute(dataFieldEClass, DATA_FIELD__FIELD_NAME);

		dataMappingEClass = createEClass(DATA_MAPPING);
		createEAttribute(dataMappingEClass, DATA_MAPPING__DEST_FIELD_NUM);
		createEAttribute(dataMappingEClass, DATA_MAPPING__SOURCE_FIELD_NAME);
		createEAttribute(dataMappingEClass, DATA_MAPPING__COLUMN_MAPPING_METHOD);

		simSchemaEClass = createEClass(SIM_SCHEMA);
		createEAttribute(simSchemaEClass, SIM_SCHEMA__NAME);
		createEReference(simSchemaEClass, SIM_SCHEMA__FIELDS);
		createEAttribute(simSchemaEClass, SIM_SCHEMA__COLUMN_MAPPING_METHOD);

		// SimSchemaField's nine features run from name at index 0 to dataType at index 8.
		// References and attributes are interleaved, so the initializer casts each index to the
		// right kind.
		simSchemaFieldEClass = createEClass(SIM_SCHEMA_FIELD);
		createEAttribute(simSchemaFieldEClass, SIM_SCHEMA_FIELD__NAME);
		createEAttribute(simSchemaFieldEClass, SIM_SCHEMA_FIELD__POSITION);
		createEReference(simSchemaFieldEClass, SIM_SCHEMA_FIELD__DISTRIBUTION);
		createEAttribute(simSchemaFieldEClass, SIM_SCHEMA_FIELD__DATA_TYPE_NAME);
		createEAttribute(simSchemaFieldEClass, SIM_SCHEMA_FIELD__FIELD_LENGTH);
		createEReference(simSchemaFieldEClass, SIM_SCHEMA_FIELD__DATA_SOURCE_MAPPING);
		createEAttribute(simSchemaFieldEClass, SIM_SCHEMA_FIELD__DESCRIPTION);
		createEReference(simSchemaFieldEClass, SIM_SCHEMA_FIELD__SCHEMA);
		createEReference(simSchemaFieldEClass, SIM_SCHEMA_FIELD__DATA_TYPE);

		simCompleteDataTypeEClass = createEClass(SIM_COMPLETE_DATA_TYPE);
		createEAttribute(simCompleteDataTypeEClass, SIM_COMPLETE_DATA_TYPE__NAME);
		createEReference(simCompleteDataTypeEClass, SIM_COMPLETE_DATA_TYPE__ELEMENT_TYPE);
		createEAttribute(simCompleteDataTypeEClass, SIM_COMPLETE_DATA_TYPE__DATA_TYPE_NAME);
		createEReference(simCompleteDataTypeEClass, SIM_COMPLETE_DATA_TYPE__SCHEMA);
		createEReference(simCompleteDataTypeEClass, SIM_COMPLETE_DATA_TYPE__DISTRIBUTION);

		// FieldDistribution has twenty features, indices 0 to 19. The initializer's get(15) and
		// get(16) are the groupByField and switchedDist references, and get(19) is
		// conditionalCases.
		fieldDistributionEClass = createEClass(FIELD_DISTRIBUTION);
		createEAttribute(fieldDistributionEClass, FIELD_DISTRIBUTION__GENERATION_METHOD);
		createEAttribute(fieldDistributionEClass, FIELD_DISTRIBUTION__MIN_VALUE);
		createEAttribute(fieldDistributionEClass, FIELD_DISTRIBUTION__MAX_VALUE);
		createEAttribute(fieldDistributionEClass, FIELD_DISTRIBUTION__START_VALUE);
		createEAttribute(fieldDistributionEClass, FIELD_DISTRIBUTION__DELTA);
		createEAttribute(fieldDistributionEClass, FIELD_DISTRIBUTION__NULL_PROBABILITY);
		createEAttribute(fieldDistributionEClass, FIELD_DISTRIBUTION__DISTRIBUTION_CLASS);
		createEAttribute(fieldDistributionEClass, FIELD_DISTRIBUTION__SB_DISTRIBUTION);
		createEReference(fieldDistributionEClass, FIELD_DISTRIBUTION__ENUMERATED_DIST);
		createEAttribute(fieldDistributionEClass, FIELD_DISTRIBUTION__CONSTANT_VALUE);
		createEAttribute(fieldDistributionEClass, FIELD_DISTRIBUTION__CYCLE);
		createEAttribute(fieldDistributionEClass, FIELD_DISTRIBUTION__CURRENT_VALUE);
		createEAttribute(fieldDistributionEClass, FIELD_DISTRIBUTION__USE_RANDOM_SIZE);
		createEAttribute(fieldDistributionEClass, FIELD_DISTRIBUTION__NUM_RANDOM_ENUM_VALUES);
		createEAttribute(fieldDistributionEClass, FIELD_DISTRIBUTION__ENUMERATED_DIST_METHOD);
		createEReference(fieldDistributionEClass, FIELD_DISTRIBUTION__GROUP_BY_FIELD);
		createEReference(fieldDistributionEClass, FIELD_DISTRIBUTION__SWITCHED_DIST);
		createEAttribute(fieldDistributionEClass, FIELD_DISTRIBUTION__BLOB_SIZE);
		createEAttribute(fieldDistributionEClass, FIELD_DISTRIBUTION__BLOB_MIN_SIZE);
		createEReference(fieldDistributionEClass, FIELD_DISTRIBUTION__CONDITIONAL_CASES);

		distributionEnumEClass = createEClass(DISTRIBUTION_ENUM);
		createEAttribute(distributionEnumEClass, DISTRIBUTION_ENUM__VALUE);
		createEAttribute(distributionEnumEClass, DISTRIBUTION_ENUM__WEIGHT);

		distributionSwitchEClass = createEClass(DISTRIBUTION_SWITCH);
		createEReference(distributionSwitchEClass, DISTRIBUTION_SWITCH__FIELD);
		createEReference(distributionSwitchEClass, DISTRIBUTION_SWITCH__DISTRIBUTION);
		createEAttribute(distributionSwitchEClass, DISTRIBUTION_SWITCH__CASE_VALUE);

		jDBCDataSourceEClass = createEClass(JDBC_DATA_SOURCE);
		createEAttribute(jDBCDataSourceEClass, JDBC_DATA_SOURCE__URI);
		createEAttribute(jDBCDataSourceEClass, JDBC_DATA_SOURCE__DRIVER_CLASS_NAME);
		createEAttribute(jDBCDataSourceEClass, JDBC_DATA_SOURCE__USER_NAME);
		createEAttribute(jDBCDataSourceEClass, JDBC_DATA_SOURCE__PASSWORD);
		createEAttribute(jDBCDataSourceEClass, JDBC_DATA_SOURCE__SQL);
		createEAttribute(jDBCDataSourceEClass, JDBC_DATA_SOURCE__FETCH_SIZE);

		conditionalFieldCasesEClass = createEClass(CONDITIONAL_FIELD_CASES);
		createEAttribute(conditionalFieldCasesEClass, CONDITIONAL_FIELD_CASES__FIELD_DEPENDED_ON);
		createEReference(conditionalFieldCasesEClass, CONDITIONAL_FIELD_CASES__CASES);

		conditionalFieldCaseEClass = createEClass(CONDITIONAL_FIELD_CASE);
		createEReference(conditionalFieldCaseEClass, CONDITIONAL_FIELD_CASE__ENUM_NAMES_AND_VALUES);
		createEReference(conditionalFieldCaseEClass, CONDITIONAL_FIELD_CASE__DISTRIBUTION);

		caseEnumNameAndValueEClass = createEClass(CASE_ENUM_NAME_AND_VALUE);
		createEAttribute(caseEnumNameAndValueEClass, CASE_ENUM_NAME_AND_VALUE__NAME);
		createEAttribute(caseEnumNameAndValueEClass, CASE_ENUM_NAME_AND_VALUE__VALUE);

		// The EEnums are created after all classes. They stay empty until
		// initializePackageContents adds their literals.
		dataRateGenerationMethodEEnum = createEEnum(DATA_RATE_GENERATION_METHOD);
		dataRateMethodEEnum = createEEnum(DATA_RATE_METHOD);
		fieldDataGenerationMethodEEnum = createEEnum(FIELD_DATA_GENERATION_METHOD);
		simDataTypeNameEEnum = createEEnum(SIM_DATA_TYPE_NAME);
		enumerationMethodEEnum = createEEnum(ENUMERATION_METHOD);
		columnMappingMethodEEnum = createEEnum(COLUMN_MAPPING_METHOD);
	}

	/**
	 * Separate from isCreated, so creation and initialization can each run at most once, in either
	 * of two separate calls.
	 */
	private boolean isInitialized = false;

	public void initializePackageContents() {
		if (isInitialized) return;
		isInitialized = true;

		// The name, namespace prefix and namespace URI come from the FeedSimPackage constants.
		// Saved models refer to the package by this URI.
		setName(eNAME);
		setNsPrefix(eNS_PREFIX);
		setNsURI(eNS_URI);

		// Each class is concrete and not an interface, and its instance class is the generated
		// Java interface. EMF uses that interface to check values assigned to references of this
		// type.
		initEClass(simStreamEClass, SimStream.class, "SimStream", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		// The arguments that follow the name give the default literal (null here), then lower
		// bound 0 and upper bound 1, so the attribute is optional and single-valued. The flags say
		// it is stored and saved, changeable, not unsettable, not an ID, unique and ordered.
		initEAttribute((EAttribute)simStreamEClass.getEStructuralFeatures().get(0), ecorePackage.getEString(), "name", null, 0, 1, SimStream.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		// IS_COMPOSITE makes schema a containment reference. !IS_RESOLVE_PROXIES fits that,
		// because a contained child is stored here directly and not loaded through a proxy.
		initEReference((EReference)simStreamEClass.getEStructuralFeatures().get(1), this.getSimSchema(), null, "schema", null, 0, 1, SimStream.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference((EReference)simStreamEClass.getEStructuralFeatures().get(2), this.getProcessingOptions(), null, "processingOptions", null, 0, 1, SimStream.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		// IS_TRANSIENT keeps SBSchema out of saved files. IS_VOLATILE means EMF expects the
		// implementation to provide it without a generated backing field. Its type is EJavaObject,
		// so any Java object is accepted.
		initEAttribute((EAttribute)simStreamEClass.getEStructuralFeatures().get(3), ecorePackage.getEJavaObject(), "SBSchema", null, 0, 1, SimStream.class, IS_TRANSIENT, IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute((EAttribute)simStreamEClass.getEStructuralFeatures().get(4), ecorePackage.getEJavaObject(), "SBStreamProperties", null, 0, 1, SimStream.class, IS_TRANSIENT, IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		initEClass(simulationEClass, Simulation.class, "Simulation", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute((EAttribute)simulationEClass.getEStructuralFeatures().get(0), ecorePackage.getEString(), "description", null, 0, 1, Simulation.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		// Upper bound -1 means unbounded, so simStreams is a list. It is a containment reference,
		// which means the simulation owns every stream in it.
		initEReference((EReference)simulationEClass.getEStructuralFeatures().get(1), this.getSimStream(), null, "simStreams", null, 0, -1, Simulation.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		initEClass(processingOptionsEClass, ProcessingOptions.class, "ProcessingOptions", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		// Defaults are given as text and converted with the attribute's data type. Here "0"
		// becomes the long value 0.
		initEAttribute((EAttribute)processingOptionsEClass.getEStructuralFeatures().get(0), ecorePackage.getELong(), "maxTuples", "0", 0, 1, ProcessingOptions.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute((EAttribute)processingOptionsEClass.getEStructuralFeatures().get(1), ecorePackage.getELong(), "maxTime", "0", 0, 1, ProcessingOptions.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference((EReference)processingOptionsEClass.getEStructuralFeatures().get(2), this.getDataSource(), null, "dataSource", null, 0, 1, ProcessingOptions.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		// A stream that never sets a data rate reads 10.0 per second.
		initEAttribute((EAttribute)processingOptionsEClass.getEStructuralFeatures().get(3), ecorePackage.getEDouble(), "dataRatePerSecond", "10.0", 0, 1, ProcessingOptions.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute((EAttribute)processingOptionsEClass.getEStructuralFeatures().get(4), ecorePackage.getEInt(), "timeStampColumn", "0", 0, 1, ProcessingOptions.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute((EAttribute)processingOptionsEClass.getEStructuralFeatures().get(5), ecorePackage.getEBoolean(), "useFirstValueAsStartTime", "true", 0, 1, ProcessingOptions.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		// For an enum-typed attribute the default is given as literal text. It is resolved against
		// the EEnum, whose literals are added near the end of this method.
		initEAttribute((EAttribute)processingOptionsEClass.getEStructuralFeatures().get(6), dataRateGenerationMethodEEnum, "dataGenerationMethod", "Default", 0, 1, ProcessingOptions.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute((EAttribute)processingOptionsEClass.getEStructuralFeatures().get(7), dataRateMethodEEnum, "dataGenRateMethod", "ExactRate", 0, 1, ProcessingOptions.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute((EAttribute)processingOptionsEClass.getEStructuralFeatures().get(8), ecorePackage.getELong(), "dataGenStart", "0", 0, 1, ProcessingOptions.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute((EAttribute)processingOptionsEClass.getEStructuralFeatures().get(9), ecorePackage.getEBoolean(), "logToInput", "true", 0, 1, ProcessingOptions.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		// The default is the four-character text "null", not a null reference, so a fresh object
		// returns a real string here.
		initEAttribute((EAttribute)processingOptionsEClass.getEStructuralFeatures().get(10), ecorePackage.getEString(), "nullString", "null", 0, 1, ProcessingOptions.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference((EReference)processingOptionsEClass.getEStructuralFeatures().get(11), this.getJDBCDataSource(), null, "JDBCDataSource", null, 0, 1, ProcessingOptions.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute((EAttribute)processingOptionsEClass.getEStructuralFeatures().get(12), ecorePackage.getEBoolean(), "prefillTupleBuffer", "false", 0, 1, ProcessingOptions.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		// The tuple buffer size defaults to 40000. prefillTupleBuffer and loopOnTupleBuffer, the
		// boolean attributes around it, both default to false.
		initEAttribute((EAttribute)processingOptionsEClass.getEStructuralFeatures().get(13), ecorePackage.getEInt(), "tupleBufferSize", "40000", 0, 1, ProcessingOptions.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute((EAttribute)processingOptionsEClass.getEStructuralFeatures().get(14), ecorePackage.getEBoolean(), "loopOnTupleBuffer", "false", 0, 1, ProcessingOptions.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute((EAttribute)processingOptionsEClass.getEStructuralFeatures().get(15), ecorePackage.getEBoolean(), "timeSynchronized", "false", 0, 1, ProcessingOptions.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		initEClass(dataSourceEClass, DataSource.class, "DataSource", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute((EAttribute)dataSourceEClass.getEStructuralFeatures().get(0), ecorePackage.getEString(), "name", null, 0, 1, DataSource.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute((EAttribute)dataSourceEClass.getEStructuralFeatures().get(1), ecorePackage.getEString(), "dataSourceURI", null, 0, 1, DataSource.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference((EReference)dataSourceEClass.getEStructuralFeatures().get(2), this.getDataField(), null, "dataFields", null, 0, -1, DataSource.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		// EChar attributes take a one-character default text. Here the delimiter defaults to a
		// comma, and the quote character on the next line defaults to a single quote.
		initEAttribute((EAttribute)dataSourceEClass.getEStructuralFeatures().get(3), ecorePackage.getEChar(), "fieldDelimiter", ",", 0, 1, DataSource.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute((EAttribute)dataSourceEClass.getEStructuralFeatures().get(4), ecorePackage.getEChar(), "quoteChar", "'", 0, 1, DataSource.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute((EAttribute)dataSourceEClass.getEStructuralFeatures().get(5), ecorePackage.getEBoolean(), "flatHierarchicalData", "true", 0, 1, DataSource.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		// The timestamp format default is a date pattern text, stored as an ordinary String
		// attribute.
		initEAttribute((EAttribute)dataSourceEClass.getEStructuralFeatures().get(6), ecorePackage.getEString(), "timestampFormat", "yyyy-MM-dd HH:mm:ss.SSSZ", 0, 1, DataSource.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute((EAttribute)dataSourceEClass.getEStructuralFeatures().get(7), ecorePackage.getEString(), "timestampComposition", "", 0, 1, DataSource.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute((EAttribute)dataSourceEClass.getEStructuralFeatures().get(8), ecorePackage.getEString(), "timestampCompositeField", "", 0, 1, DataSource.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		// timestampCompositeColumn defaults to -1, which differs from the 0 default the package
		// uses for its other int attributes.
		initEAttribute((EAttribute)dataSourceEClass.getEStructuralFeatures().get(9), ecorePackage.getEInt(), "timestampCompositeColumn", "-1", 0, 1, DataSource.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute((EAttribute)dataSourceEClass.getEStructuralFeatures().get(10), ecorePackage.getEString(), "pluginReaderClass", null, 0, 1, DataSource.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute((EAttribute)dataSourceEClass.getEStructuralFeatures().get(11), ecorePackage.getEInt(), "skipLineCount", "0", 0, 1, DataSource.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		initEClass(dataFieldEClass, DataField.class, "DataField", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute((EAttribute)dataFieldEClass.getEStructuralFeatures().get(0), ecorePackage.getEInt(), "filePosition", "0", 0, 1, DataField.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute((EAttribute)dataFieldEClass.getEStructuralFeatures().get(1), ecorePackage.getEString(), "fieldName", null, 0, 1, DataField.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		initEClass(dataMappingEClass, DataMapping.class, "DataMapping", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute((EAttribute)dataMappingEClass.getEStructuralFeatures().get(0), ecorePackage.getEInt(), "destFieldNum", "0", 0, 1, DataMapping.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute((EAttribute)dataMappingEClass.getEStructuralFeatures().get(1), ecorePackage.getEString(), "sourceFieldName", null, 0, 1, DataMapping.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute((EAttribute)dataMappingEClass.getEStructuralFeatures().get(2), columnMappingMethodEEnum, "columnMappingMethod", "Ordinal", 0, 1, DataMapping.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		initEClass(simSchemaEClass, SimSchema.class, "SimSchema", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute((EAttribute)simSchemaEClass.getEStructuralFeatures().get(0), ecorePackage.getEString(), "name", null, 0, 1, SimSchema.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference((EReference)simSchemaEClass.getEStructuralFeatures().get(1), this.getSimSchemaField(), null, "fields", null, 0, -1, SimSchema.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute((EAttribute)simSchemaEClass.getEStructuralFeatures().get(2), columnMappingMethodEEnum, "columnMappingMethod", "Ordinal", 0, 1, SimSchema.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		initEClass(simSchemaFieldEClass, SimSchemaField.class, "SimSchemaField", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute((EAttribute)simSchemaFieldEClass.getEStructuralFeatures().get(0), ecorePackage.getEString(), "name", null, 0, 1, SimSchemaField.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute((EAttribute)simSchemaFieldEClass.getEStructuralFeatures().get(1), ecorePackage.getEInt(), "position", "0", 0, 1, SimSchemaField.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference((EReference)simSchemaFieldEClass.getEStructuralFeatures().get(2), this.getFieldDistribution(), null, "distribution", null, 0, 1, SimSchemaField.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute((EAttribute)simSchemaFieldEClass.getEStructuralFeatures().get(3), simDataTypeNameEEnum, "dataTypeName", "bool", 0, 1, SimSchemaField.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute((EAttribute)simSchemaFieldEClass.getEStructuralFeatures().get(4), ecorePackage.getEInt(), "fieldLength", "0", 0, 1, SimSchemaField.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference((EReference)simSchemaFieldEClass.getEStructuralFeatures().get(5), this.getDataMapping(), null, "dataSourceMapping", null, 0, 1, SimSchemaField.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute((EAttribute)simSchemaFieldEClass.getEStructuralFeatures().get(6), ecorePackage.getEString(), "description", null, 0, 1, SimSchemaField.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		// A field's schema is composite. The field owns the schema, and that schema can own
		// further fields, so schemas nest.
		initEReference((EReference)simSchemaFieldEClass.getEStructuralFeatures().get(7), this.getSimSchema(), null, "schema", null, 0, 1, SimSchemaField.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference((EReference)simSchemaFieldEClass.getEStructuralFeatures().get(8), this.getSimCompleteDataType(), null, "dataType", null, 0, 1, SimSchemaField.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		initEClass(simCompleteDataTypeEClass, SimCompleteDataType.class, "SimCompleteDataType", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute((EAttribute)simCompleteDataTypeEClass.getEStructuralFeatures().get(0), ecorePackage.getEString(), "name", null, 0, 1, SimCompleteDataType.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		// elementType points at the same class and is composite. A type can therefore own a chain
		// of nested element types, each owned by the one above it.
		initEReference((EReference)simCompleteDataTypeEClass.getEStructuralFeatures().get(1), this.getSimCompleteDataType(), null, "elementType", null, 0, 1, SimCompleteDataType.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute((EAttribute)simCompleteDataTypeEClass.getEStructuralFeatures().get(2), simDataTypeNameEEnum, "dataTypeName", "bool", 0, 1, SimCompleteDataType.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference((EReference)simCompleteDataTypeEClass.getEStructuralFeatures().get(3), this.getSimSchema(), null, "schema", null, 0, 1, SimCompleteDataType.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference((EReference)simCompleteDataTypeEClass.getEStructuralFeatures().get(4), this.getFieldDistribution(), null, "distribution", null, 0, 1, SimCompleteDataType.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		initEClass(fieldDistributionEClass, FieldDistribution.class, "FieldDistribution", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		// Distributions default to the generation method literal "Undefined". The numeric defaults
		// that follow give a range from 0.0 to 10000.0, a start value of 0.0, a delta of 1.0 and a
		// null probability of 0.0.
		initEAttribute((EAttribute)fieldDistributionEClass.getEStructuralFeatures().get(0), fieldDataGenerationMethodEEnum, "generationMethod", "Undefined", 0, 1, FieldDistribution.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute((EAttribute)fieldDistributionEClass.getEStructuralFeatures().get(1), ecorePackage.getEDouble(), "minValue", "0.0", 0, 1, FieldDistribution.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute((EAttribute)fieldDistributionEClass.getEStructuralFeatures().get(2), ecorePackage.getEDouble(), "maxValue", "10000.0", 0, 1, FieldDistribution.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute((EAttribute)fieldDistributionEClass.getEStructuralFeatures().get(3), ecorePackage.getEDouble(), "startValue", "0.0", 0, 1, FieldDistribution.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute((EAttribute)fieldDistributionEClass.getEStructuralFeatures().get(4), ecorePackage.getEDouble(), "delta", "1.0", 0, 1, FieldDistribution.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute((EAttribute)fieldDistributionEClass.getEStructuralFeatures().get(5), ecorePackage.getEDouble(), "nullProbability", "0.0", 0, 1, FieldDistribution.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		// The distributionClass default is a plain string, "ConstantDistribution". It is not a
		// type reference, so EMF does not check it.
		initEAttribute((EAttribute)fieldDistributionEClass.getEStructuralFeatures().get(6), ecorePackage.getEString(), "distributionClass", "ConstantDistribution", 0, 1, FieldDistribution.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		// SBDistribution is transient and volatile, like the SB attributes on SimStream, so it is
		// never saved.
		initEAttribute((EAttribute)fieldDistributionEClass.getEStructuralFeatures().get(7), ecorePackage.getEJavaObject(), "SBDistribution", null, 0, 1, FieldDistribution.class, IS_TRANSIENT, IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference((EReference)fieldDistributionEClass.getEStructuralFeatures().get(8), this.getDistributionEnum(), null, "enumeratedDist", null, 0, -1, FieldDistribution.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute((EAttribute)fieldDistributionEClass.getEStructuralFeatures().get(9), ecorePackage.getEString(), "constantValue", null, 0, 1, FieldDistribution.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute((EAttribute)fieldDistributionEClass.getEStructuralFeatures().get(10), ecorePackage.getEBoolean(), "cycle", "false", 0, 1, FieldDistribution.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		// currentValue is also transient and volatile. It holds a runtime Object that is not saved
		// with the model.
		initEAttribute((EAttribute)fieldDistributionEClass.getEStructuralFeatures().get(11), ecorePackage.getEJavaObject(), "currentValue", null, 0, 1, FieldDistribution.class, IS_TRANSIENT, IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute((EAttribute)fieldDistributionEClass.getEStructuralFeatures().get(12), ecorePackage.getEBoolean(), "useRandomSize", "false", 0, 1, FieldDistribution.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute((EAttribute)fieldDistributionEClass.getEStructuralFeatures().get(13), ecorePackage.getEInt(), "numRandomEnumValues", "0", 0, 1, FieldDistribution.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute((EAttribute)fieldDistributionEClass.getEStructuralFeatures().get(14), enumerationMethodEEnum, "enumeratedDistMethod", "RandomValuesEqualWeights", 0, 1, FieldDistribution.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		// groupByField is a plain cross-reference, not containment, to a SimSchemaField owned
		// elsewhere. IS_RESOLVE_PROXIES lets it point into another resource and be resolved when
		// read.
		initEReference((EReference)fieldDistributionEClass.getEStructuralFeatures().get(15), this.getSimSchemaField(), null, "groupByField", null, 0, 1, FieldDistribution.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		// switchedDist is likewise a non-owning, proxy-resolving reference, so the
		// DistributionSwitch it names must be contained somewhere else to be saved.
		initEReference((EReference)fieldDistributionEClass.getEStructuralFeatures().get(16), this.getDistributionSwitch(), null, "switchedDist", null, 0, 1, FieldDistribution.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		// Blob sizes default to 4 for blobSize and 1 for blobMinSize.
		initEAttribute((EAttribute)fieldDistributionEClass.getEStructuralFeatures().get(17), ecorePackage.getEInt(), "blobSize", "4", 0, 1, FieldDistribution.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute((EAttribute)fieldDistributionEClass.getEStructuralFeatures().get(18), ecorePackage.getEInt(), "blobMinSize", "1", 0, 1, FieldDistribution.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		// conditionalCases is a single contained ConditionalFieldCases object. That object in turn
		// owns its cases, and each case owns a FieldDistribution, so distributions nest through
		// conditions.
		initEReference((EReference)fieldDistributionEClass.getEStructuralFeatures().get(19), this.getConditionalFieldCases(), null, "conditionalCases", null, 0, 1, FieldDistribution.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		initEClass(distributionEnumEClass, DistributionEnum.class, "DistributionEnum", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute((EAttribute)distributionEnumEClass.getEStructuralFeatures().get(0), ecorePackage.getEString(), "value", null, 0, 1, DistributionEnum.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute((EAttribute)distributionEnumEClass.getEStructuralFeatures().get(1), ecorePackage.getEDouble(), "weight", "1.0", 0, 1, DistributionEnum.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		initEClass(distributionSwitchEClass, DistributionSwitch.class, "DistributionSwitch", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		// Both of the switch's references, field and distribution, are non-containment. A switch
		// only points at objects owned elsewhere.
		initEReference((EReference)distributionSwitchEClass.getEStructuralFeatures().get(0), this.getSimSchemaField(), null, "field", null, 0, 1, DistributionSwitch.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference((EReference)distributionSwitchEClass.getEStructuralFeatures().get(1), this.getFieldDistribution(), null, "distribution", null, 0, 1, DistributionSwitch.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		// caseValue is an EJavaObject attribute that is not transient, so it is included when the
		// model is saved.
		initEAttribute((EAttribute)distributionSwitchEClass.getEStructuralFeatures().get(2), ecorePackage.getEJavaObject(), "caseValue", null, 0, 1, DistributionSwitch.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		initEClass(jDBCDataSourceEClass, JDBCDataSource.class, "JDBCDataSource", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute((EAttribute)jDBCDataSourceEClass.getEStructuralFeatures().get(0), ecorePackage.getEString(), "URI", null, 0, 1, JDBCDataSource.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute((EAttribute)jDBCDataSourceEClass.getEStructuralFeatures().get(1), ecorePackage.getEString(), "driverClassName", null, 0, 1, JDBCDataSource.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute((EAttribute)jDBCDataSourceEClass.getEStructuralFeatures().get(2), ecorePackage.getEString(), "userName", null, 0, 1, JDBCDataSource.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute((EAttribute)jDBCDataSourceEClass.getEStructuralFeatures().get(3), ecorePackage.getEString(), "password", null, 0, 1, JDBCDataSource.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute((EAttribute)jDBCDataSourceEClass.getEStructuralFeatures().get(4), ecorePackage.getEString(), "SQL", null, 0, 1, JDBCDataSource.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		// fetchSize defaults to 0. Every other JDBCDataSource attribute is a String that defaults
		// to null.
		initEAttribute((EAttribute)jDBCDataSourceEClass.getEStructuralFeatures().get(5), ecorePackage.getEInt(), "fetchSize", "0", 0, 1, JDBCDataSource.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		initEClass(conditionalFieldCasesEClass, ConditionalFieldCases.class, "ConditionalFieldCases", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		// !IS_UNIQUE allows duplicate strings in fieldDependedOn. This matches the EDataTypeEList
		// in ConditionalFieldCasesImpl, which accepts repeats.
		initEAttribute((EAttribute)conditionalFieldCasesEClass.getEStructuralFeatures().get(0), ecorePackage.getEString(), "fieldDependedOn", null, 0, -1, ConditionalFieldCases.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, !IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference((EReference)conditionalFieldCasesEClass.getEStructuralFeatures().get(1), this.getConditionalFieldCase(), null, "cases", null, 0, -1, ConditionalFieldCases.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		initEClass(conditionalFieldCaseEClass, ConditionalFieldCase.class, "ConditionalFieldCase", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		// Each ConditionalFieldCase owns its name/value pairs in an unbounded containment list.
		initEReference((EReference)conditionalFieldCaseEClass.getEStructuralFeatures().get(0), this.getCaseEnumNameAndValue(), null, "enumNamesAndValues", null, 0, -1, ConditionalFieldCase.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		// Each case also owns one distribution. ConditionalFieldCaseImpl manages this reference
		// through basicSetDistribution and the inverse add and remove calls.
		initEReference((EReference)conditionalFieldCaseEClass.getEStructuralFeatures().get(1), this.getFieldDistribution(), null, "distribution", null, 0, 1, ConditionalFieldCase.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		initEClass(caseEnumNameAndValueEClass, CaseEnumNameAndValue.class, "CaseEnumNameAndValue", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute((EAttribute)caseEnumNameAndValueEClass.getEStructuralFeatures().get(0), ecorePackage.getEString(), "name", null, 0, 1, CaseEnumNameAndValue.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute((EAttribute)caseEnumNameAndValueEClass.getEStructuralFeatures().get(1), ecorePackage.getEString(), "value", null, 0, 1, CaseEnumNameAndValue.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		// Each EEnum is bound to its generated Java enum class. Its literals are then added in the
		// order of that class's VALUES list.
		initEEnum(dataRateGenerationMethodEEnum, DataRateGenerationMethod.class, "DataRateGenerationMethod");
		for (DataRateGenerationMethod literal : DataRateGenerationMethod.VALUES) {
			addEEnumLiteral(dataRateGenerationMethodEEnum, literal);
		}

		initEEnum(dataRateMethodEEnum, DataRateMethod.class, "DataRateMethod");
		for (DataRateMethod literal : DataRateMethod.VALUES) {
			addEEnumLiteral(dataRateMethodEEnum, literal);
		}

		initEEnum(fieldDataGenerationMethodEEnum, FieldDataGenerationMethod.class, "FieldDataGenerationMethod");
		for (FieldDataGenerationMethod literal : FieldDataGenerationMethod.VALUES) {
			addEEnumLiteral(fieldDataGenerationMethodEEnum, literal);
		}

		initEEnum(simDataTypeNameEEnum, SimDataTypeName.class, "SimDataTypeName");
		for (SimDataTypeName literal : SimDataTypeName.VALUES) {
			addEEnumLiteral(simDataTypeNameEEnum, literal);
		}

		initEEnum(enumerationMethodEEnum, EnumerationMethod.class, "EnumerationMethod");
		for (EnumerationMethod literal : EnumerationMethod.VALUES) {
			addEEnumLiteral(enumerationMethodEEnum, literal);
		}

		initEEnum(columnMappingMethodEEnum, ColumnMappingMethod.class, "ColumnMappingMethod");
		for (ColumnMappingMethod literal : ColumnMappingMethod.VALUES) {
			addEEnumLiteral(columnMappingMethodEEnum, literal);
		}

		// Creates a resource with the namespace URI and places the package in it. References to
		// the package's classifiers can then be resolved by URI.
		createResource(eNS_URI);
	}

} // FeedSimPackageImpl
