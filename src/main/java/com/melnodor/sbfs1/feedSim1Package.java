/*
 * Declares the FS1 metamodel's identifiers: a numeric class ID for each of the 21 model classes,
 * the feature IDs within each class, and accessors for the EClass objects and the factory. The
 * Impl classes switch on these feature IDs in eGet, eSet, eUnset and eIsSet, and return Literals
 * constants from eStaticClass. The IDs are plain ints, so they must stay in step with the order of
 * features in the registered EClasses.
 */
package com.melnodor.sbfs1;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;

/**
 * The <b>Package</b> of the legacy (FS1) .sbfs format. It has no namespace: FS1 files are plain XML
 * whose element and attribute names are the hyphenated feature names (feed-simulation, define-enum,
 * random-walk, trace-file, per-second, ...), mapped through extended metadata.
 */
public interface feedSim1Package extends EPackage {
	String copyright = "(c) 2006-2020 Example Vendor";

	String eNAME = "sbfs1";

	String eNS_URI = "";

	String eNS_PREFIX = "sbfs1";

	/**
	 * Filled by feedSim1PackageImpl.init() when this interface is first initialised; Literals
	 * reads from it, so the package is built before any literal is used.
	 */
	feedSim1Package eINSTANCE = com.melnodor.sbfs1.impl.feedSim1PackageImpl.init();

	/**
	 * Each block gives the class ID, then feature IDs counted from 0 within that class, then the
	 * feature count, one past the last ID: DEFINE_ENUM has value 0 and name 1, so its count is 2.
	 */
	int DEFINE_ENUM = 0;
	int DEFINE_ENUM__VALUE = 0;
	int DEFINE_ENUM__NAME = 1;
	int DEFINE_ENUM_FEATURE_COUNT = 2;

	/**
	 * The first three features are the usual document-root slots for mixed content, the xmlns
	 * prefix map and xsi:schemaLocation; feed simulation, the root element, follows at 3.
	 */
	int DOCUMENT_ROOT = 1;
	int DOCUMENT_ROOT__MIXED = 0;
	int DOCUMENT_ROOT__X_MLNS_PREFIX_MAP = 1;
	int DOCUMENT_ROOT__X_SI_SCHEMA_LOCATION = 2;
	int DOCUMENT_ROOT__FEED_SIMULATION = 3;
	int DOCUMENT_ROOT_FEATURE_COUNT = 4;

	/**
	 * Mixed content at 0 and weight at 1; EnumValueImpl switches on these same numbers written as
	 * literals.
	 */
	int ENUM_VALUE = 2;
	int ENUM_VALUE__MIXED = 0;
	int ENUM_VALUE__WEIGHT = 1;
	int ENUM_VALUE_FEATURE_COUNT = 2;

	int FEED_SIMULATION = 3;
	int FEED_SIMULATION__PROPERTY = 0;
	int FEED_SIMULATION__DEFINE_ENUM = 1;
	int FEED_SIMULATION__STREAM = 2;
	int FEED_SIMULATION_FEATURE_COUNT = 3;

	/**
	 * Source kinds take IDs 0 to 10 and name takes 11, so FIELD_FEATURE_COUNT is 12; FieldImpl's
	 * switches use these same numbers as literals.
	 */
	int FIELD = 4;
	int FIELD__ENUM = 0;
	int FIELD__TRACE = 1;
	int FIELD__RANDOM_STRING = 2;
	int FIELD__CONSTANT = 3;
	int FIELD__UNIFORM = 4;
	int FIELD__EXP = 5;
	int FIELD__STEP = 6;
	int FIELD__RANDOM_WALK = 7;
	int FIELD__NORMAL = 8;
	int FIELD__LOG_NORMAL = 9;
	int FIELD__PARETO = 10;
	int FIELD__NAME = 11;
	int FIELD_FEATURE_COUNT = 12;

	/**
	 * Same source-kind numbering as FIELD, but with no name feature, so the count stops at 11.
	 */
	int INTERVAL = 5;
	int INTERVAL__ENUM = 0;
	int INTERVAL__TRACE = 1;
	int INTERVAL__RANDOM_STRING = 2;
	int INTERVAL__CONSTANT = 3;
	int INTERVAL__UNIFORM = 4;
	int INTERVAL__EXP = 5;
	int INTERVAL__STEP = 6;
	int INTERVAL__RANDOM_WALK = 7;
	int INTERVAL__NORMAL = 8;
	int INTERVAL__LOG_NORMAL = 9;
	int INTERVAL__PARETO = 10;
	int INTERVAL_FEATURE_COUNT = 11;

	int PROPERTY = 6;
	int PROPERTY__NAME = 0;
	int PROPERTY__VALUE = 1;
	int PROPERTY_FEATURE_COUNT = 2;

	int RATE = 7;
	int RATE__PER_SECOND = 0;
	int RATE_FEATURE_COUNT = 1;

	int SOURCE_CONSTANT = 8;
	int SOURCE_CONSTANT__VALUE = 0;
	int SOURCE_CONSTANT_FEATURE_COUNT = 1;

	int SOURCE_ENUM = 9;
	int SOURCE_ENUM__REF = 0;
	int SOURCE_ENUM_FEATURE_COUNT = 1;

	int SOURCE_EXP = 10;
	int SOURCE_EXP__MEAN = 0;
	int SOURCE_EXP_FEATURE_COUNT = 1;

	int SOURCE_LOG_NORMAL = 11;
	int SOURCE_LOG_NORMAL__MEAN = 0;
	int SOURCE_LOG_NORMAL__STDDEV = 1;
	int SOURCE_LOG_NORMAL_FEATURE_COUNT = 2;

	int SOURCE_NORMAL = 12;
	int SOURCE_NORMAL__MEAN = 0;
	int SOURCE_NORMAL__STDDEV = 1;
	int SOURCE_NORMAL_FEATURE_COUNT = 2;

	int SOURCE_PARETO = 13;
	int SOURCE_PARETO__SHAPE = 0;
	int SOURCE_PARETO__SCALE = 1;
	int SOURCE_PARETO_FEATURE_COUNT = 2;

	int SOURCE_RANDOM_STRING = 14;
	int SOURCE_RANDOM_STRING__RANDOM_LENGTH = 0;
	int SOURCE_RANDOM_STRING_FEATURE_COUNT = 1;

	int SOURCE_RANDOM_WALK = 15;
	int SOURCE_RANDOM_WALK__DELTA = 0;
	int SOURCE_RANDOM_WALK__MAX = 1;
	int SOURCE_RANDOM_WALK__MIN = 2;
	int SOURCE_RANDOM_WALK__START = 3;
	int SOURCE_RANDOM_WALK_FEATURE_COUNT = 4;

	int SOURCE_STEP = 16;
	int SOURCE_STEP__CYCLE = 0;
	int SOURCE_STEP__DELTA = 1;
	int SOURCE_STEP__MAX = 2;
	int SOURCE_STEP__MIN = 3;
	int SOURCE_STEP__START = 4;
	int SOURCE_STEP_FEATURE_COUNT = 5;

	int SOURCE_TRACE = 17;
	int SOURCE_TRACE__COLUMN = 0;
	int SOURCE_TRACE_FEATURE_COUNT = 1;

	int SOURCE_UNIFORM = 18;
	int SOURCE_UNIFORM__MAX = 0;
	int SOURCE_UNIFORM__MIN = 1;
	int SOURCE_UNIFORM_FEATURE_COUNT = 2;

	/**
	 * Rate, timestamp and interval children come first at 0 to 2, the field list at 3, then the
	 * scalar attributes from 4 to 10.
	 */
	int STREAM = 19;
	int STREAM__RATE = 0;
	int STREAM__TIMESTAMP = 1;
	int STREAM__INTERVAL = 2;
	int STREAM__FIELD = 3;
	int STREAM__DROP_PROBABILITY = 4;
	int STREAM__MAX_TIME = 5;
	int STREAM__MAX_TUPLES = 6;
	int STREAM__NAME = 7;
	int STREAM__TRACE_FILE = 8;
	int STREAM__TRACE_FILE_DELIMITER = 9;
	int STREAM__TRACE_FILE_QUOTE = 10;
	int STREAM_FEATURE_COUNT = 11;

	/**
	 * Same eleven source kinds as FIELD at 0 to 10, with origin taking 11 where FIELD has name.
	 */
	int TIMESTAMP = 20;
	int TIMESTAMP__ENUM = 0;
	int TIMESTAMP__TRACE = 1;
	int TIMESTAMP__RANDOM_STRING = 2;
	int TIMESTAMP__CONSTANT = 3;
	int TIMESTAMP__UNIFORM = 4;
	int TIMESTAMP__EXP = 5;
	int TIMESTAMP__STEP = 6;
	int TIMESTAMP__RANDOM_WALK = 7;
	int TIMESTAMP__NORMAL = 8;
	int TIMESTAMP__LOG_NORMAL = 9;
	int TIMESTAMP__PARETO = 10;
	int TIMESTAMP__ORIGIN = 11;
	int TIMESTAMP_FEATURE_COUNT = 12;

	/**
	 * Each getter returns the EClass for the class of the same name, the source of the Literals
	 * constants below.
	 */
	EClass getDefineEnum();
	EClass getDocumentRoot();
	EClass getEnumValue();
	EClass getFeedSimulation();
	EClass getField();
	EClass getInterval();
	EClass getProperty();
	EClass getRate();
	EClass getSourceConstant();
	EClass getSourceEnum();
	EClass getSourceExp();
	EClass getSourceLogNormal();
	EClass getSourceNormal();
	EClass getSourcePareto();
	EClass getSourceRandomString();
	EClass getSourceRandomWalk();
	EClass getSourceStep();
	EClass getSourceTrace();
	EClass getSourceUniform();
	EClass getStream();
	EClass getTimestamp();

	feedSim1Factory getfeedSim1Factory();

	/**
	 * Holds each EClass once, fetched from eINSTANCE when Literals is first used; Impl classes
	 * return these from eStaticClass.
	 */
	interface Literals {
		EClass DEFINE_ENUM = eINSTANCE.getDefineEnum();
		EClass DOCUMENT_ROOT = eINSTANCE.getDocumentRoot();
		EClass ENUM_VALUE = eINSTANCE.getEnumValue();
		EClass FEED_SIMULATION = eINSTANCE.getFeedSimulation();
		EClass FIELD = eINSTANCE.getField();
		EClass INTERVAL = eINSTANCE.getInterval();
		EClass PROPERTY = eINSTANCE.getProperty();
		EClass RATE = eINSTANCE.getRate();
		EClass SOURCE_CONSTANT = eINSTANCE.getSourceConstant();
		EClass SOURCE_ENUM = eINSTANCE.getSourceEnum();
		EClass SOURCE_EXP = eINSTANCE.getSourceExp();
		EClass SOURCE_LOG_NORMAL = eINSTANCE.getSourceLogNormal();
		EClass SOURCE_NORMAL = eINSTANCE.getSourceNormal();
		EClass SOURCE_PARETO = eINSTANCE.getSourcePareto();
		EClass SOURCE_RANDOM_STRING = eINSTANCE.getSourceRandomString();
		EClass SOURCE_RANDOM_WALK = eINSTANCE.getSourceRandomWalk();
		EClass SOURCE_STEP = eINSTANCE.getSourceStep();
		EClass SOURCE_TRACE = eINSTANCE.getSourceTrace();
		EClass SOURCE_UNIFORM = eINSTANCE.getSourceUniform();
		EClass STREAM = eINSTANCE.getStream();
		EClass TIMESTAMP = eINSTANCE.getTimestamp();
		/**
		 * Index 3 is DOCUMENT_ROOT__FEED_SIMULATION; the cast holds only while that feature is a
		 * reference at that position.
		 */
		EReference DOCUMENT_ROOT__FEED_SIMULATION = (EReference)DOCUMENT_ROOT.getEStructuralFeatures().get(3);
	}

} // feedSim1Package
