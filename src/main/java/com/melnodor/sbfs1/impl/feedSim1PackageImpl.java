/*
 * Defines the FS1 configuration metamodel in code and registers it with EMF, so that FS1 XML can
 * be loaded into typed objects and saved from them. init builds the single package instance in
 * three steps. createPackageContents makes every class and its features in a fixed order.
 * initializePackageContents gives each feature its name, type, bounds and containment by position,
 * and createExtendedMetaDataAnnotations attaches the XML names. These steps share the EClass
 * fields and the feature indexes, so they must run in that order and agree on every index; the
 * finished package is frozen and registered under its namespace URI.
 */
package com.melnodor.sbfs1.impl;

import com.melnodor.sbfs1.DefineEnum;
import com.melnodor.sbfs1.DocumentRoot;
import com.melnodor.sbfs1.EnumValue;
import com.melnodor.sbfs1.FeedSimulation;
import com.melnodor.sbfs1.Field;
import com.melnodor.sbfs1.Interval;
import com.melnodor.sbfs1.Property;
import com.melnodor.sbfs1.Rate;
import com.melnodor.sbfs1.SourceConstant;
import com.melnodor.sbfs1.SourceEnum;
import com.melnodor.sbfs1.SourceExp;
import com.melnodor.sbfs1.SourceLogNormal;
import com.melnodor.sbfs1.SourceNormal;
import com.melnodor.sbfs1.SourcePareto;
import com.melnodor.sbfs1.SourceRandomString;
import com.melnodor.sbfs1.SourceRandomWalk;
import com.melnodor.sbfs1.SourceStep;
import com.melnodor.sbfs1.SourceTrace;
import com.melnodor.sbfs1.SourceUniform;
import com.melnodor.sbfs1.Stream;
import com.melnodor.sbfs1.Timestamp;
import com.melnodor.sbfs1.feedSim1Factory;
import com.melnodor.sbfs1.feedSim1Package;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.impl.EPackageImpl;
import org.eclipse.emf.ecore.xml.type.XMLTypePackage;

/**
 * The FS1 package built in code, with the extended metadata that maps it onto the FS1 XML.
 */
public class feedSim1PackageImpl extends EPackageImpl implements feedSim1Package {
	public static final String copyright = "(c) 2006-2020 Example Vendor";

	/**
	 * EClass handles filled in by createPackageContents; every one is null until that has run. The
	 * getters, initializePackageContents and the annotation step all read these fields directly
	 * rather than looking classes up by name.
	 */
	private EClass defineEnumEClass = null;
	private EClass documentRootEClass = null;
	private EClass enumValueEClass = null;
	private EClass feedSimulationEClass = null;
	private EClass fieldEClass = null;
	private EClass intervalEClass = null;
	private EClass propertyEClass = null;
	private EClass rateEClass = null;
	private EClass sourceConstantEClass = null;
	private EClass sourceEnumEClass = null;
	private EClass sourceExpEClass = null;
	private EClass sourceLogNormalEClass = null;
	private EClass sourceNormalEClass = null;
	private EClass sourceParetoEClass = null;
	private EClass sourceRandomStringEClass = null;
	private EClass sourceRandomWalkEClass = null;
	private EClass sourceStepEClass = null;
	private EClass sourceTraceEClass = null;
	private EClass sourceUniformEClass = null;
	private EClass streamEClass = null;
	private EClass timestampEClass = null;

	/**
	 * Private, so init is the only way to obtain an instance; it hands the namespace URI and the
	 * factory singleton to EPackageImpl, which is what getfeedSim1Factory later returns.
	 */
	private feedSim1PackageImpl() {
		super(eNS_URI, feedSim1Factory.eINSTANCE);
	}

	/**
	 * Static guard shared by every caller of init and set once the first build starts; later calls
	 * take the registry shortcut instead of building a second package.
	 */
	private static boolean isInited = false;

	public static feedSim1Package init() {
		// Second and later calls return whatever the registry holds for the namespace URI, which
		// is the instance stored on the put below once the first call has finished.
		if (isInited) return (feedSim1Package)EPackage.Registry.INSTANCE.getEPackage(feedSim1Package.eNS_URI);

		// An entry already in the registry is reused only when it is already an instance of this
		// class; otherwise a fresh package is constructed.
		Object registered = EPackage.Registry.INSTANCE.get(eNS_URI);
		feedSim1PackageImpl thePackage = registered instanceof feedSim1PackageImpl ? (feedSim1PackageImpl)registered : new feedSim1PackageImpl();

		// Set before the build steps, so any call to init made while the package is still being
		// built returns through the shortcut above instead of starting a second build.
		isInited = true;

		// Touching the XML type package forces it to initialise and register itself.
		// initializePackageContents fetches it from the registry by namespace URI, so without this
		// step there could be nothing to take the string, double, integer and decimal types from.
		XMLTypePackage.eINSTANCE.eClass();

		// The order matters: creation makes the classes and features, initialisation reads them by
		// index, and freezing comes last so that it applies to the completed metadata.
		thePackage.createPackageContents();
		thePackage.initializePackageContents();
		thePackage.freeze();

		// Registration happens after freezing, so code that finds this package through the
		// registry sees it fully built; the key is the same URI that the top of init looks up.
		EPackage.Registry.INSTANCE.put(feedSim1Package.eNS_URI, thePackage);
		return thePackage;
	}

	/**
	 * Like every EClass getter here, it returns the field set by createPackageContents and is null
	 * before that step. initializePackageContents calls these getters to supply reference types;
	 * this one types the defineEnum list of FeedSimulation.
	 */
	@Override
	public EClass getDefineEnum() {
		return defineEnumEClass;
	}

	@Override
	public EClass getDocumentRoot() {
		return documentRootEClass;
	}

	/**
	 * Used as the target type of the value reference in DefineEnum, so a define-enum element holds
	 * an ordered list of EnumValue children.
	 */
	@Override
	public EClass getEnumValue() {
		return enumValueEClass;
	}

	@Override
	public EClass getFeedSimulation() {
		return feedSimulationEClass;
	}

	@Override
	public EClass getField() {
		return fieldEClass;
	}

	@Override
	public EClass getInterval() {
		return intervalEClass;
	}

	@Override
	public EClass getProperty() {
		return propertyEClass;
	}

	@Override
	public EClass getRate() {
		return rateEClass;
	}

	@Override
	public EClass getSourceConstant() {
		return sourceConstantEClass;
	}

	/**
	 * SourceEnum types the enum reference in Field, Interval and Timestamp alike. Its only
	 * attribute, ref, is a plain string, so it is not tied to a DefineEnum object by a model
	 * reference.
	 */
	@Override
	public EClass getSourceEnum() {
		return sourceEnumEClass;
	}

	@Override
	public EClass getSourceExp() {
		return sourceExpEClass;
	}

	@Override
	public EClass getSourceLogNormal() {
		return sourceLogNormalEClass;
	}

	@Override
	public EClass getSourceNormal() {
		return sourceNormalEClass;
	}

	@Override
	public EClass getSourcePareto() {
		return sourceParetoEClass;
	}

	@Override
	public EClass getSourceRandomString() {
		return sourceRandomStringEClass;
	}

	@Override
	public EClass getSourceRandomWalk() {
		return sourceRandomWalkEClass;
	}

	@Override
	public EClass getSourceStep() {
		return sourceStepEClass;
	}

	@Override
	public EClass getSourceTrace() {
		return sourceTraceEClass;
	}

	@Override
	public EClass getSourceUniform() {
		return sourceUniformEClass;
	}

	@Override
	public EClass getStream() {
		return streamEClass;
	}

	@Override
	public EClass getTimestamp() {
		return timestampEClass;
	}

	/**
	 * Casts the factory that the constructor passed to the superclass; for instances built through
	 * init that is always feedSim1Factory.eINSTANCE, so the cast holds.
	 */
	@Override
	public feedSim1Factory getfeedSim1Factory() {
		return (feedSim1Factory)getEFactoryInstance();
	}

	/**
	 * Per-instance guard that makes createPackageContents run at most once; a second call returns
	 * at once and leaves the existing classes untouched.
	 */
	private boolean isCreated = false;

	/**
	 * Creates each class with its ID constant, then its features. The call order fixes each
	 * feature's position in getEStructuralFeatures(), and the other two build steps address
	 * features only by that position. For example, DefineEnum gets value at index 0 and name at
	 * index 1, so inserting a feature means renumbering every later get(n) in both methods and the
	 * matching ID constants.
	 */
	public void createPackageContents() {
		if (isCreated) return;
		isCreated = true;

		defineEnumEClass = createEClass(DEFINE_ENUM);
		createEReference(defineEnumEClass, DEFINE_ENUM__VALUE);
		createEAttribute(defineEnumEClass, DEFINE_ENUM__NAME);

		// The document root holds the mixed content map, the two namespace maps and the top-level
		// feedSimulation reference, at indexes 0 to 3.
		documentRootEClass = createEClass(DOCUMENT_ROOT);
		createEAttribute(documentRootEClass, DOCUMENT_ROOT__MIXED);
		createEReference(documentRootEClass, DOCUMENT_ROOT__X_MLNS_PREFIX_MAP);
		createEReference(documentRootEClass, DOCUMENT_ROOT__X_SI_SCHEMA_LOCATION);
		createEReference(documentRootEClass, DOCUMENT_ROOT__FEED_SIMULATION);

		// EnumValue keeps its mixed content map at index 0 and weight at index 1; both
		// initialisation and annotation rely on this order.
		enumValueEClass = createEClass(ENUM_VALUE);
		createEAttribute(enumValueEClass, ENUM_VALUE__MIXED);
		createEAttribute(enumValueEClass, ENUM_VALUE__WEIGHT);

		feedSimulationEClass = createEClass(FEED_SIMULATION);
		createEReference(feedSimulationEClass, FEED_SIMULATION__PROPERTY);
		createEReference(feedSimulationEClass, FEED_SIMULATION__DEFINE_ENUM);
		createEReference(feedSimulationEClass, FEED_SIMULATION__STREAM);

		// Field, Interval and Timestamp repeat the same eleven source references in the same
		// order, at indexes 0 to 10. Field then adds name at index 11.
		fieldEClass = createEClass(FIELD);
		createEReference(fieldEClass, FIELD__ENUM);
		createEReference(fieldEClass, FIELD__TRACE);
		createEReference(fieldEClass, FIELD__RANDOM_STRING);
		createEReference(fieldEClass, FIELD__CONSTANT);
		createEReference(fieldEClass, FIELD__UNIFORM);
		createEReference(fieldEClass, FIELD__EXP);
		createEReference(fieldEClass, FIELD__STEP);
		createEReference(fieldEClass, FIELD__RANDOM_WALK);
		createEReference(fieldEClass, FIELD__NORMAL);
		createEReference(fieldEClass, FIELD__LOG_NORMAL);
		createEReference(fieldEClass, FIELD__PARETO);
		createEAttribute(fieldEClass, FIELD__NAME);

		// Interval mirrors the eleven source references of Field but declares no attribute, so its
		// last feature is at index 10.
		intervalEClass = createEClass(INTERVAL);
		createEReference(intervalEClass, INTERVAL__ENUM);
		createEReference(intervalEClass, INTERVAL__TRACE);
		createEReference(intervalEClass, INTERVAL__RANDOM_STRING);
		createEReference(intervalEClass, INTERVAL__CONSTANT);
		createEReference(intervalEClass, INTERVAL__UNIFORM);
		createEReference(intervalEClass, INTERVAL__EXP);
		createEReference(intervalEClass, INTERVAL__STEP);
		createEReference(intervalEClass, INTERVAL__RANDOM_WALK);
		createEReference(intervalEClass, INTERVAL__NORMAL);
		createEReference(intervalEClass, INTERVAL__LOG_NORMAL);
		createEReference(intervalEClass, INTERVAL__PARETO);

		// Property is two string attributes, name at index 0 and value at index 1.
		propertyEClass = createEClass(PROPERTY);
		createEAttribute(propertyEClass, PROPERTY__NAME);
		createEAttribute(propertyEClass, PROPERTY__VALUE);

		// Rate has a single attribute, so its per-second value is feature 0.
		rateEClass = createEClass(RATE);
		createEAttribute(rateEClass, RATE__PER_SECOND);

		sourceConstantEClass = createEClass(SOURCE_CONSTANT);
		createEAttribute(sourceConstantEClass, SOURCE_CONSTANT__VALUE);

		sourceEnumEClass = createEClass(SOURCE_ENUM);
		createEAttribute(sourceEnumEClass, SOURCE_ENUM__REF);

		sourceExpEClass = createEClass(SOURCE_EXP);
		createEAttribute(sourceExpEClass, SOURCE_EXP__MEAN);

		sourceLogNormalEClass = createEClass(SOURCE_LOG_NORMAL);
		createEAttribute(sourceLogNormalEClass, SOURCE_LOG_NORMAL__MEAN);
		createEAttribute(sourceLogNormalEClass, SOURCE_LOG_NORMAL__STDDEV);

		sourceNormalEClass = createEClass(SOURCE_NORMAL);
		createEAttribute(sourceNormalEClass, SOURCE_NORMAL__MEAN);
		createEAttribute(sourceNormalEClass, SOURCE_NORMAL__STDDEV);

		sourceParetoEClass = createEClass(SOURCE_PARETO);
		createEAttribute(sourceParetoEClass, SOURCE_PARETO__SHAPE);
		createEAttribute(sourceParetoEClass, SOURCE_PARETO__SCALE);

		sourceRandomStringEClass = createEClass(SOURCE_RANDOM_STRING);
		createEAttribute(sourceRandomStringEClass, SOURCE_RANDOM_STRING__RANDOM_LENGTH);

		sourceRandomWalkEClass = createEClass(SOURCE_RANDOM_WALK);
		createEAttribute(sourceRandomWalkEClass, SOURCE_RANDOM_WALK__DELTA);
		createEAttribute(sourceRandomWalkEClass, SOURCE_RANDOM_WALK__MAX);
		createEAttribute(sourceRandomWalkEClass, SOURCE_RANDOM_WALK__MIN);
		createEAttribute(sourceRandomWalkEClass, SOURCE_RANDOM_WALK__START);

		sourceStepEClass = createEClass(SOURCE_STEP);
		createEAttribute(sourceStepEClass, SOURCE_STEP__CYCLE);
		createEAttribute(sourceStepEClass, SOURCE_STEP__DELTA);
		createEAttribute(sourceStepEClass, SOURCE_STEP__MAX);
		createEAttribute(sourceStepEClass, SOURCE_STEP__MIN);
		createEAttribute(sourceStepEClass, SOURCE_STEP__START);

		sourceTraceEClass = createEClass(SOURCE_TRACE);
		createEAttribute(sourceTraceEClass, SOURCE_TRACE__COLUMN);

		sourceUniformEClass = createEClass(SOURCE_UNIFORM);
		createEAttribute(sourceUniformEClass, SOURCE_UNIFORM__MAX);
		createEAttribute(sourceUniformEClass, SOURCE_UNIFORM__MIN);

		// Stream lists its four child references before its seven attributes, so the references
		// sit at indexes 0 to 3 and the attributes at 4 to 10; the get(n) calls for Stream depend
		// on this split.
		streamEClass = createEClass(STREAM);
		createEReference(streamEClass, STREAM__RATE);
		createEReference(streamEClass, STREAM__TIMESTAMP);
		createEReference(streamEClass, STREAM__INTERVAL);
		createEReference(streamEClass, STREAM__FIELD);
		createEAttribute(streamEClass, STREAM__DROP_PROBABILITY);
		createEAttribute(streamEClass, STREAM__MAX_TIME);
		createEAttribute(streamEClass, STREAM__MAX_TUPLES);
		createEAttribute(streamEClass, STREAM__NAME);
		createEAttribute(streamEClass, STREAM__TRACE_FILE);
		createEAttribute(streamEClass, STREAM__TRACE_FILE_DELIMITER);
		createEAttribute(streamEClass, STREAM__TRACE_FILE_QUOTE);

		// Timestamp mirrors Field, with origin in place of name at index 11.
		timestampEClass = createEClass(TIMESTAMP);
		createEReference(timestampEClass, TIMESTAMP__ENUM);
		createEReference(timestampEClass, TIMESTAMP__TRACE);
		createEReference(timestampEClass, TIMESTAMP__RANDOM_STRING);
		createEReference(timestampEClass, TIMESTAMP__CONSTANT);
		createEReference(timestampEClass, TIMESTAMP__UNIFORM);
		createEReference(timestampEClass, TIMESTAMP__EXP);
		createEReference(timestampEClass, TIMESTAMP__STEP);
		createEReference(timestampEClass, TIMESTAMP__RANDOM_WALK);
		createEReference(timestampEClass, TIMESTAMP__NORMAL);
		createEReference(timestampEClass, TIMESTAMP__LOG_NORMAL);
		createEReference(timestampEClass, TIMESTAMP__PARETO);
		createEAttribute(timestampEClass, TIMESTAMP__ORIGIN);

	}

	/**
	 * A guard separate from isCreated, so the initialisation step also runs at most once per
	 * instance.
	 */
	private boolean isInitialized = false;

	/**
	 * Must run after createPackageContents. It reads the EClass fields and fetches each feature by
	 * index, so on an instance whose contents were never created the fields are null and the calls
	 * fail. Each initEReference or initEAttribute sets the name, type, bounds and flags of the
	 * feature at that index; an upper bound of -1 means unbounded.
	 */
	public void initializePackageContents() {
		if (isInitialized) return;
		isInitialized = true;

		// The name, prefix and namespace URI come from the constants in feedSim1Package. The URI
		// set here is the same one that init uses as the registry key and that createResource uses
		// below.
		setName(eNAME);
		setNsPrefix(eNS_PREFIX);
		setNsURI(eNS_URI);

		// Relies on the registration forced in init; the returned package supplies the XML Schema
		// simple types used as attribute types throughout this method.
		XMLTypePackage theXMLTypePackage = (XMLTypePackage)EPackage.Registry.INSTANCE.getEPackage(XMLTypePackage.eNS_URI);

		// Every class is concrete and has a generated instance interface, so the factory can
		// create objects of each, exposed through interfaces such as DefineEnum.
		initEClass(defineEnumEClass, DefineEnum.class, "DefineEnum", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		// References have no opposite and are containments (IS_COMPOSITE), so each child belongs
		// to exactly one parent and the object tree follows the XML nesting. A lower bound of 0
		// and an upper bound of -1 make this an ordered list that may be empty.
		initEReference((EReference)defineEnumEClass.getEStructuralFeatures().get(0), this.getEnumValue(), null, "value", null, 0, -1, DefineEnum.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute((EAttribute)defineEnumEClass.getEStructuralFeatures().get(1), theXMLTypePackage.getString(), "name", null, 0, 1, DefineEnum.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		initEClass(documentRootEClass, DocumentRoot.class, "DocumentRoot", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		// A feature map attribute that records text and element entries of the document root in
		// document order. It is non-unique because equal entries may legitimately appear more than
		// once.
		initEAttribute((EAttribute)documentRootEClass.getEStructuralFeatures().get(0), ecorePackage.getEFeatureMapEntry(), "mixed", null, 0, -1, DocumentRoot.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, !IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		// Both namespace maps are transient lists of string-to-string map entries with no
		// container class; the annotations below map them onto xmlns prefix declarations and
		// xsi:schemaLocation.
		initEReference((EReference)documentRootEClass.getEStructuralFeatures().get(1), ecorePackage.getEStringToStringMapEntry(), null, "xMLNSPrefixMap", null, 0, -1, null, IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference((EReference)documentRootEClass.getEStructuralFeatures().get(2), ecorePackage.getEStringToStringMapEntry(), null, "xSISchemaLocation", null, 0, -1, null, IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		// The top-level feedSimulation reference is transient, volatile and derived, so no
		// separate storage is declared for it here. Its upper bound of -2 marks the multiplicity
		// as unspecified rather than unbounded.
		initEReference((EReference)documentRootEClass.getEStructuralFeatures().get(3), this.getFeedSimulation(), null, "feedSimulation", null, 0, -2, null, IS_TRANSIENT, IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, IS_DERIVED, IS_ORDERED);

		initEClass(enumValueEClass, EnumValue.class, "EnumValue", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		// Apart from the document root, EnumValue is the only class with mixed content, so the
		// text inside an enum-value element lands in this feature map rather than in a named
		// attribute.
		initEAttribute((EAttribute)enumValueEClass.getEStructuralFeatures().get(0), ecorePackage.getEFeatureMapEntry(), "mixed", null, 0, -1, EnumValue.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, !IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		// weight is typed as an XML string, so it is kept as text, and any numeric meaning is up
		// to the code that reads it.
		initEAttribute((EAttribute)enumValueEClass.getEStructuralFeatures().get(1), theXMLTypePackage.getString(), "weight", null, 0, 1, EnumValue.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		initEClass(feedSimulationEClass, FeedSimulation.class, "FeedSimulation", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		// A feed simulation owns three independent, ordered and possibly empty lists: properties,
		// enum definitions and streams.
		initEReference((EReference)feedSimulationEClass.getEStructuralFeatures().get(0), this.getProperty(), null, "property", null, 0, -1, FeedSimulation.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference((EReference)feedSimulationEClass.getEStructuralFeatures().get(1), this.getDefineEnum(), null, "defineEnum", null, 0, -1, FeedSimulation.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference((EReference)feedSimulationEClass.getEStructuralFeatures().get(2), this.getStream(), null, "stream", null, 0, -1, FeedSimulation.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		initEClass(fieldEClass, Field.class, "Field", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		// Each source kind is its own 0..1 containment, so nothing in this metadata restricts a
		// field to just one of them.
		initEReference((EReference)fieldEClass.getEStructuralFeatures().get(0), this.getSourceEnum(), null, "enum", null, 0, 1, Field.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference((EReference)fieldEClass.getEStructuralFeatures().get(1), this.getSourceTrace(), null, "trace", null, 0, 1, Field.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference((EReference)fieldEClass.getEStructuralFeatures().get(2), this.getSourceRandomString(), null, "randomString", null, 0, 1, Field.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference((EReference)fieldEClass.getEStructuralFeatures().get(3), this.getSourceConstant(), null, "constant", null, 0, 1, Field.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference((EReference)fieldEClass.getEStructuralFeatures().get(4), this.getSourceUniform(), null, "uniform", null, 0, 1, Field.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference((EReference)fieldEClass.getEStructuralFeatures().get(5), this.getSourceExp(), null, "exp", null, 0, 1, Field.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference((EReference)fieldEClass.getEStructuralFeatures().get(6), this.getSourceStep(), null, "step", null, 0, 1, Field.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference((EReference)fieldEClass.getEStructuralFeatures().get(7), this.getSourceRandomWalk(), null, "randomWalk", null, 0, 1, Field.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference((EReference)fieldEClass.getEStructuralFeatures().get(8), this.getSourceNormal(), null, "normal", null, 0, 1, Field.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference((EReference)fieldEClass.getEStructuralFeatures().get(9), this.getSourceLogNormal(), null, "logNormal", null, 0, 1, Field.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference((EReference)fieldEClass.getEStructuralFeatures().get(10), this.getSourcePareto(), null, "pareto", null, 0, 1, Field.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		// name is declared after the eleven sources, at index 11, and the annotations use that
		// same index to map it to an XML attribute.
		initEAttribute((EAttribute)fieldEClass.getEStructuralFeatures().get(11), theXMLTypePackage.getString(), "name", null, 0, 1, Field.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		// Interval uses the same source references at the same indexes as Field but has no name
		// attribute.
		initEClass(intervalEClass, Interval.class, "Interval", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEReference((EReference)intervalEClass.getEStructuralFeatures().get(0), this.getSourceEnum(), null, "enum", null, 0, 1, Interval.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference((EReference)intervalEClass.getEStructuralFeatures().get(1), this.getSourceTrace(), null, "trace", null, 0, 1, Interval.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference((EReference)intervalEClass.getEStructuralFeatures().get(2), this.getSourceRandomString(), null, "randomString", null, 0, 1, Interval.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference((EReference)intervalEClass.getEStructuralFeatures().get(3), this.getSourceConstant(), null, "constant", null, 0, 1, Interval.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference((EReference)intervalEClass.getEStructuralFeatures().get(4), this.getSourceUniform(), null, "uniform", null, 0, 1, Interval.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference((EReference)intervalEClass.getEStructuralFeatures().get(5), this.getSourceExp(), null, "exp", null, 0, 1, Interval.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference((EReference)intervalEClass.getEStructuralFeatures().get(6), this.getSourceStep(), null, "step", null, 0, 1, Interval.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference((EReference)intervalEClass.getEStructuralFeatures().get(7), this.getSourceRandomWalk(), null, "randomWalk", null, 0, 1, Interval.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference((EReference)intervalEClass.getEStructuralFeatures().get(8), this.getSourceNormal(), null, "normal", null, 0, 1, Interval.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference((EReference)intervalEClass.getEStructuralFeatures().get(9), this.getSourceLogNormal(), null, "logNormal", null, 0, 1, Interval.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference((EReference)intervalEClass.getEStructuralFeatures().get(10), this.getSourcePareto(), null, "pareto", null, 0, 1, Interval.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		initEClass(propertyEClass, Property.class, "Property", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute((EAttribute)propertyEClass.getEStructuralFeatures().get(0), theXMLTypePackage.getString(), "name", null, 0, 1, Property.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute((EAttribute)propertyEClass.getEStructuralFeatures().get(1), theXMLTypePackage.getString(), "value", null, 0, 1, Property.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		initEClass(rateEClass, Rate.class, "Rate", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		// Double attributes are declared unsettable because a primitive double cannot be null. The
		// unset state tells a missing per-second attribute apart from one written as 0.0. The same
		// holds for the mean, stddev, shape, scale, min, max, delta and start doubles below.
		initEAttribute((EAttribute)rateEClass.getEStructuralFeatures().get(0), theXMLTypePackage.getDouble(), "perSecond", null, 0, 1, Rate.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		initEClass(sourceConstantEClass, SourceConstant.class, "SourceConstant", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		// anySimpleType accepts any lexical value, so a constant is not limited to numbers. Unlike
		// the doubles, it needs no unsettable flag, since an absent value can simply be null.
		initEAttribute((EAttribute)sourceConstantEClass.getEStructuralFeatures().get(0), theXMLTypePackage.getAnySimpleType(), "value", null, 0, 1, SourceConstant.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		initEClass(sourceEnumEClass, SourceEnum.class, "SourceEnum", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute((EAttribute)sourceEnumEClass.getEStructuralFeatures().get(0), theXMLTypePackage.getString(), "ref", null, 0, 1, SourceEnum.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		initEClass(sourceExpEClass, SourceExp.class, "SourceExp", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute((EAttribute)sourceExpEClass.getEStructuralFeatures().get(0), theXMLTypePackage.getDouble(), "mean", null, 0, 1, SourceExp.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		initEClass(sourceLogNormalEClass, SourceLogNormal.class, "SourceLogNormal", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute((EAttribute)sourceLogNormalEClass.getEStructuralFeatures().get(0), theXMLTypePackage.getDouble(), "mean", null, 0, 1, SourceLogNormal.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute((EAttribute)sourceLogNormalEClass.getEStructuralFeatures().get(1), theXMLTypePackage.getDouble(), "stddev", null, 0, 1, SourceLogNormal.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		initEClass(sourceNormalEClass, SourceNormal.class, "SourceNormal", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute((EAttribute)sourceNormalEClass.getEStructuralFeatures().get(0), theXMLTypePackage.getDouble(), "mean", null, 0, 1, SourceNormal.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute((EAttribute)sourceNormalEClass.getEStructuralFeatures().get(1), theXMLTypePackage.getDouble(), "stddev", null, 0, 1, SourceNormal.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		initEClass(sourceParetoEClass, SourcePareto.class, "SourcePareto", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute((EAttribute)sourceParetoEClass.getEStructuralFeatures().get(0), theXMLTypePackage.getDouble(), "shape", null, 0, 1, SourcePareto.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute((EAttribute)sourceParetoEClass.getEStructuralFeatures().get(1), theXMLTypePackage.getDouble(), "scale", null, 0, 1, SourcePareto.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		initEClass(sourceRandomStringEClass, SourceRandomString.class, "SourceRandomString", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		// randomLength is a primitive boolean, so it is unsettable as well; unset means the
		// attribute was absent, which is distinct from false.
		initEAttribute((EAttribute)sourceRandomStringEClass.getEStructuralFeatures().get(0), theXMLTypePackage.getBoolean(), "randomLength", null, 0, 1, SourceRandomString.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		initEClass(sourceRandomWalkEClass, SourceRandomWalk.class, "SourceRandomWalk", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute((EAttribute)sourceRandomWalkEClass.getEStructuralFeatures().get(0), theXMLTypePackage.getDouble(), "delta", null, 0, 1, SourceRandomWalk.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute((EAttribute)sourceRandomWalkEClass.getEStructuralFeatures().get(1), theXMLTypePackage.getDouble(), "max", null, 0, 1, SourceRandomWalk.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute((EAttribute)sourceRandomWalkEClass.getEStructuralFeatures().get(2), theXMLTypePackage.getDouble(), "min", null, 0, 1, SourceRandomWalk.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute((EAttribute)sourceRandomWalkEClass.getEStructuralFeatures().get(3), theXMLTypePackage.getDouble(), "start", null, 0, 1, SourceRandomWalk.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		initEClass(sourceStepEClass, SourceStep.class, "SourceStep", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		// cycle is a string rather than a double, unlike the other SourceStep attributes, so its
		// format is not checked by this type.
		initEAttribute((EAttribute)sourceStepEClass.getEStructuralFeatures().get(0), theXMLTypePackage.getString(), "cycle", null, 0, 1, SourceStep.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute((EAttribute)sourceStepEClass.getEStructuralFeatures().get(1), theXMLTypePackage.getDouble(), "delta", null, 0, 1, SourceStep.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute((EAttribute)sourceStepEClass.getEStructuralFeatures().get(2), theXMLTypePackage.getDouble(), "max", null, 0, 1, SourceStep.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute((EAttribute)sourceStepEClass.getEStructuralFeatures().get(3), theXMLTypePackage.getDouble(), "min", null, 0, 1, SourceStep.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute((EAttribute)sourceStepEClass.getEStructuralFeatures().get(4), theXMLTypePackage.getDouble(), "start", null, 0, 1, SourceStep.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		initEClass(sourceTraceEClass, SourceTrace.class, "SourceTrace", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		// XML integer types map to BigInteger, so column has no fixed range here and is null when
		// absent, which is why it needs no unsettable flag.
		initEAttribute((EAttribute)sourceTraceEClass.getEStructuralFeatures().get(0), theXMLTypePackage.getInteger(), "column", null, 0, 1, SourceTrace.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		initEClass(sourceUniformEClass, SourceUniform.class, "SourceUniform", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute((EAttribute)sourceUniformEClass.getEStructuralFeatures().get(0), theXMLTypePackage.getDouble(), "max", null, 0, 1, SourceUniform.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute((EAttribute)sourceUniformEClass.getEStructuralFeatures().get(1), theXMLTypePackage.getDouble(), "min", null, 0, 1, SourceUniform.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		initEClass(streamEClass, Stream.class, "Stream", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEReference((EReference)streamEClass.getEStructuralFeatures().get(0), this.getRate(), null, "rate", null, 0, 1, Stream.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference((EReference)streamEClass.getEStructuralFeatures().get(1), this.getTimestamp(), null, "timestamp", null, 0, 1, Stream.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference((EReference)streamEClass.getEStructuralFeatures().get(2), this.getInterval(), null, "interval", null, 0, 1, Stream.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference((EReference)streamEClass.getEStructuralFeatures().get(3), this.getField(), null, "field", null, 0, -1, Stream.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		// dropProbability is an XML decimal held as BigDecimal, so the written digits are kept
		// without binary rounding; no range is declared for it here.
		initEAttribute((EAttribute)streamEClass.getEStructuralFeatures().get(4), theXMLTypePackage.getDecimal(), "dropProbability", null, 0, 1, Stream.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		// maxTime and maxTuples are XML integers, so large values cannot overflow at this level.
		// For example, max-tuples="100" loads as the BigInteger 100, and leaving the attribute out
		// leaves the value null.
		initEAttribute((EAttribute)streamEClass.getEStructuralFeatures().get(5), theXMLTypePackage.getInteger(), "maxTime", null, 0, 1, Stream.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute((EAttribute)streamEClass.getEStructuralFeatures().get(6), theXMLTypePackage.getInteger(), "maxTuples", null, 0, 1, Stream.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute((EAttribute)streamEClass.getEStructuralFeatures().get(7), theXMLTypePackage.getString(), "name", null, 0, 1, Stream.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute((EAttribute)streamEClass.getEStructuralFeatures().get(8), theXMLTypePackage.getString(), "traceFile", null, 0, 1, Stream.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute((EAttribute)streamEClass.getEStructuralFeatures().get(9), theXMLTypePackage.getString(), "traceFileDelimiter", null, 0, 1, Stream.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute((EAttribute)streamEClass.getEStructuralFeatures().get(10), theXMLTypePackage.getString(), "traceFileQuote", null, 0, 1, Stream.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		// Timestamp repeats the eleven source references at indexes 0 to 10 and adds origin at
		// index 11.
		initEClass(timestampEClass, Timestamp.class, "Timestamp", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEReference((EReference)timestampEClass.getEStructuralFeatures().get(0), this.getSourceEnum(), null, "enum", null, 0, 1, Timestamp.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference((EReference)timestampEClass.getEStructuralFeatures().get(1), this.getSourceTrace(), null, "trace", null, 0, 1, Timestamp.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference((EReference)timestampEClass.getEStructuralFeatures().get(2), this.getSourceRandomString(), null, "randomString", null, 0, 1, Timestamp.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference((EReference)timestampEClass.getEStructuralFeatures().get(3), this.getSourceConstant(), null, "constant", null, 0, 1, Timestamp.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference((EReference)timestampEClass.getEStructuralFeatures().get(4), this.getSourceUniform(), null, "uniform", null, 0, 1, Timestamp.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference((EReference)timestampEClass.getEStructuralFeatures().get(5), this.getSourceExp(), null, "exp", null, 0, 1, Timestamp.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference((EReference)timestampEClass.getEStructuralFeatures().get(6), this.getSourceStep(), null, "step", null, 0, 1, Timestamp.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference((EReference)timestampEClass.getEStructuralFeatures().get(7), this.getSourceRandomWalk(), null, "randomWalk", null, 0, 1, Timestamp.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference((EReference)timestampEClass.getEStructuralFeatures().get(8), this.getSourceNormal(), null, "normal", null, 0, 1, Timestamp.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference((EReference)timestampEClass.getEStructuralFeatures().get(9), this.getSourceLogNormal(), null, "logNormal", null, 0, 1, Timestamp.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference((EReference)timestampEClass.getEStructuralFeatures().get(10), this.getSourcePareto(), null, "pareto", null, 0, 1, Timestamp.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		// origin is an XML integer like maxTime, held as BigInteger and null when absent.
		initEAttribute((EAttribute)timestampEClass.getEStructuralFeatures().get(11), theXMLTypePackage.getInteger(), "origin", null, 0, 1, Timestamp.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		// Places the package in a resource under its namespace URI; this runs only after every
		// class and feature has been initialised.
		createResource(eNS_URI);

		// Annotations come last because they attach to the classes and features built above,
		// fetched by the same indexes.
		createExtendedMetaDataAnnotations();
	}

	/**
	 * Adds an extended-metadata annotation whose details are alternating keys and values, such as
	 * "kind", "element", "name", "value". An EClass target is annotated as a class, and any other
	 * target is cast to a structural feature, so passing another kind of object fails the cast.
	 */
	private void meta(Object target, String... details) {
		if (target instanceof EClass) {
			addAnnotation((EClass)target, "http:///org/eclipse/emf/ecore/util/ExtendedMetaData", details);
		}
		else {
			addAnnotation((EStructuralFeature)target, "http:///org/eclipse/emf/ecore/util/ExtendedMetaData", details);
		}
	}

	/**
	 * Maps classes and features onto FS1 XML names: a feature named randomWalk is read from and
	 * written to an element random-walk, and a single-valued attribute such as maxTuples to an XML
	 * attribute max-tuples.
	 */
	protected void createExtendedMetaDataAnnotations() {
		// Class annotations give the XML type name and the content kind; elementOnly marks a type
		// whose content is child elements and attributes without text.
		meta(defineEnumEClass, "name", "define-enum", "kind", "elementOnly");
		// Feature annotations say whether a feature is read as a child element or as an XML
		// attribute, and give its XML name. The index passed to get must match the position set in
		// createPackageContents.
		meta(defineEnumEClass.getEStructuralFeatures().get(0), "kind", "element", "name", "value");
		meta(defineEnumEClass.getEStructuralFeatures().get(1), "kind", "attribute", "name", "name");
		// The document root has mixed content, so top-level text and elements are recorded in
		// order in its feature map.
		meta(documentRootEClass, "name", "", "kind", "mixed");
		// The ":mixed" wildcard name marks feature 0 as the map that records this mixed content.
		meta(documentRootEClass.getEStructuralFeatures().get(0), "kind", "elementWildcard", "name", ":mixed");
		// These two lines map the transient namespace maps onto xmlns prefix declarations and the
		// xsi:schemaLocation attribute.
		meta(documentRootEClass.getEStructuralFeatures().get(1), "kind", "attribute", "name", "xmlns:prefix");
		meta(documentRootEClass.getEStructuralFeatures().get(2), "kind", "attribute", "name", "xsi:schemaLocation");
		// The top element of an FS1 document is feed-simulation, held by feature 3 of the root.
		meta(documentRootEClass.getEStructuralFeatures().get(3), "kind", "element", "name", "feed-simulation");
		// enum-value is mixed, so the text inside an enum-value element is kept in feature 0,
		// while weight is read as an attribute.
		meta(enumValueEClass, "name", "enum-value", "kind", "mixed");
		meta(enumValueEClass.getEStructuralFeatures().get(0), "kind", "elementWildcard", "name", ":mixed");
		meta(enumValueEClass.getEStructuralFeatures().get(1), "kind", "attribute", "name", "weight");
		meta(feedSimulationEClass, "name", "feed-simulation", "kind", "elementOnly");
		meta(feedSimulationEClass.getEStructuralFeatures().get(0), "kind", "element", "name", "property");
		meta(feedSimulationEClass.getEStructuralFeatures().get(1), "kind", "element", "name", "define-enum");
		meta(feedSimulationEClass.getEStructuralFeatures().get(2), "kind", "element", "name", "stream");
		meta(fieldEClass, "name", "field", "kind", "elementOnly");
		// Element names inside a field drop the source- prefix used for the type names. A uniform
		// child element, for example, fills the uniform reference of the Field with a
		// SourceUniform, whose XML type is named source-uniform.
		meta(fieldEClass.getEStructuralFeatures().get(0), "kind", "element", "name", "enum");
		meta(fieldEClass.getEStructuralFeatures().get(1), "kind", "element", "name", "trace");
		meta(fieldEClass.getEStructuralFeatures().get(2), "kind", "element", "name", "random-string");
		meta(fieldEClass.getEStructuralFeatures().get(3), "kind", "element", "name", "constant");
		meta(fieldEClass.getEStructuralFeatures().get(4), "kind", "element", "name", "uniform");
		meta(fieldEClass.getEStructuralFeatures().get(5), "kind", "element", "name", "exp");
		meta(fieldEClass.getEStructuralFeatures().get(6), "kind", "element", "name", "step");
		// For example, a random-walk child element with start 0, delta 1, min -5 and max 5 loads
		// into feature 7 of the Field as a SourceRandomWalk whose four doubles are all marked as
		// set.
		meta(fieldEClass.getEStructuralFeatures().get(7), "kind", "element", "name", "random-walk");
		meta(fieldEClass.getEStructuralFeatures().get(8), "kind", "element", "name", "normal");
		meta(fieldEClass.getEStructuralFeatures().get(9), "kind", "element", "name", "log-normal");
		meta(fieldEClass.getEStructuralFeatures().get(10), "kind", "element", "name", "pareto");
		// The name of a Field, at index 11, is an XML attribute, unlike the eleven child elements
		// before it.
		meta(fieldEClass.getEStructuralFeatures().get(11), "kind", "attribute", "name", "name");
		meta(intervalEClass, "name", "interval", "kind", "elementOnly");
		meta(intervalEClass.getEStructuralFeatures().get(0), "kind", "element", "name", "enum");
		meta(intervalEClass.getEStructuralFeatures().get(1), "kind", "element", "name", "trace");
		meta(intervalEClass.getEStructuralFeatures().get(2), "kind", "element", "name", "random-string");
		meta(intervalEClass.getEStructuralFeatures().get(3), "kind", "element", "name", "constant");
		meta(intervalEClass.getEStructuralFeatures().get(4), "kind", "element", "name", "uniform");
		meta(intervalEClass.getEStructuralFeatures().get(5), "kind", "element", "name", "exp");
		meta(intervalEClass.getEStructuralFeatures().get(6), "kind", "element", "name", "step");
		meta(intervalEClass.getEStructuralFeatures().get(7), "kind", "element", "name", "random-walk");
		meta(intervalEClass.getEStructuralFeatures().get(8), "kind", "element", "name", "normal");
		meta(intervalEClass.getEStructuralFeatures().get(9), "kind", "element", "name", "log-normal");
		meta(intervalEClass.getEStructuralFeatures().get(10), "kind", "element", "name", "pareto");
		meta(propertyEClass, "name", "property", "kind", "elementOnly");
		meta(propertyEClass.getEStructuralFeatures().get(0), "kind", "attribute", "name", "name");
		meta(propertyEClass.getEStructuralFeatures().get(1), "kind", "attribute", "name", "value");
		meta(rateEClass, "name", "rate", "kind", "elementOnly");
		// Multi-word feature names become hyphenated XML names, so perSecond is read from and
		// written to per-second.
		meta(rateEClass.getEStructuralFeatures().get(0), "kind", "attribute", "name", "per-second");
		meta(sourceConstantEClass, "name", "source-constant", "kind", "elementOnly");
		meta(sourceConstantEClass.getEStructuralFeatures().get(0), "kind", "attribute", "name", "value");
		meta(sourceEnumEClass, "name", "source-enum", "kind", "elementOnly");
		meta(sourceEnumEClass.getEStructuralFeatures().get(0), "kind", "attribute", "name", "ref");
		meta(sourceExpEClass, "name", "source-exp", "kind", "elementOnly");
		meta(sourceExpEClass.getEStructuralFeatures().get(0), "kind", "attribute", "name", "mean");
		meta(sourceLogNormalEClass, "name", "source-log-normal", "kind", "elementOnly");
		meta(sourceLogNormalEClass.getEStructuralFeatures().get(0), "kind", "attribute", "name", "mean");
		meta(sourceLogNormalEClass.getEStructuralFeatures().get(1), "kind", "attribute", "name", "stddev");
		meta(sourceNormalEClass, "name", "source-normal", "kind", "elementOnly");
		meta(sourceNormalEClass.getEStructuralFeatures().get(0), "kind", "attribute", "name", "mean");
		meta(sourceNormalEClass.getEStructuralFeatures().get(1), "kind", "attribute", "name", "stddev");
		meta(sourceParetoEClass, "name", "source-pareto", "kind", "elementOnly");
		meta(sourceParetoEClass.getEStructuralFeatures().get(0), "kind", "attribute", "name", "shape");
		meta(sourceParetoEClass.getEStructuralFeatures().get(1), "kind", "attribute", "name", "scale");
		meta(sourceRandomStringEClass, "name", "source-random-string", "kind", "elementOnly");
		// The boolean randomLength maps to the random-length attribute; when that attribute is
		// absent, the feature stays unset rather than false.
		meta(sourceRandomStringEClass.getEStructuralFeatures().get(0), "kind", "attribute", "name", "random-length");
		meta(sourceRandomWalkEClass, "name", "source-random-walk", "kind", "elementOnly");
		meta(sourceRandomWalkEClass.getEStructuralFeatures().get(0), "kind", "attribute", "name", "delta");
		meta(sourceRandomWalkEClass.getEStructuralFeatures().get(1), "kind", "attribute", "name", "max");
		meta(sourceRandomWalkEClass.getEStructuralFeatures().get(2), "kind", "attribute", "name", "min");
		meta(sourceRandomWalkEClass.getEStructuralFeatures().get(3), "kind", "attribute", "name", "start");
		meta(sourceStepEClass, "name", "source-step", "kind", "elementOnly");
		meta(sourceStepEClass.getEStructuralFeatures().get(0), "kind", "attribute", "name", "cycle");
		meta(sourceStepEClass.getEStructuralFeatures().get(1), "kind", "attribute", "name", "delta");
		meta(sourceStepEClass.getEStructuralFeatures().get(2), "kind", "attribute", "name", "max");
		meta(sourceStepEClass.getEStructuralFeatures().get(3), "kind", "attribute", "name", "min");
		meta(sourceStepEClass.getEStructuralFeatures().get(4), "kind", "attribute", "name", "start");
		meta(sourceTraceEClass, "name", "source-trace", "kind", "elementOnly");
		meta(sourceTraceEClass.getEStructuralFeatures().get(0), "kind", "attribute", "name", "column");
		meta(sourceUniformEClass, "name", "source-uniform", "kind", "elementOnly");
		meta(sourceUniformEClass.getEStructuralFeatures().get(0), "kind", "attribute", "name", "max");
		meta(sourceUniformEClass.getEStructuralFeatures().get(1), "kind", "attribute", "name", "min");
		// The four references of Stream become child elements and its seven scalars become
		// attributes, matching the split at index 4 in createPackageContents.
		meta(streamEClass, "name", "stream", "kind", "elementOnly");
		meta(streamEClass.getEStructuralFeatures().get(0), "kind", "element", "name", "rate");
		meta(streamEClass.getEStructuralFeatures().get(1), "kind", "element", "name", "timestamp");
		meta(streamEClass.getEStructuralFeatures().get(2), "kind", "element", "name", "interval");
		meta(streamEClass.getEStructuralFeatures().get(3), "kind", "element", "name", "field");
		// The drop-probability, max-time and max-tuples attributes of a stream element load into
		// indexes 4, 5 and 6.
		meta(streamEClass.getEStructuralFeatures().get(4), "kind", "attribute", "name", "drop-probability");
		meta(streamEClass.getEStructuralFeatures().get(5), "kind", "attribute", "name", "max-time");
		meta(streamEClass.getEStructuralFeatures().get(6), "kind", "attribute", "name", "max-tuples");
		meta(streamEClass.getEStructuralFeatures().get(7), "kind", "attribute", "name", "name");
		meta(streamEClass.getEStructuralFeatures().get(8), "kind", "attribute", "name", "trace-file");
		meta(streamEClass.getEStructuralFeatures().get(9), "kind", "attribute", "name", "trace-file-delimiter");
		meta(streamEClass.getEStructuralFeatures().get(10), "kind", "attribute", "name", "trace-file-quote");
		// Timestamp is annotated exactly like Field, except that feature 11 is the origin
		// attribute.
		meta(timestampEClass, "name", "timestamp", "kind", "elementOnly");
		meta(timestampEClass.getEStructuralFeatures().get(0), "kind", "element", "name", "enum");
		meta(timestampEClass.getEStructuralFeatures().get(1), "kind", "element", "name", "trace");
		meta(timestampEClass.getEStructuralFeatures().get(2), "kind", "element", "name", "random-string");
		meta(timestampEClass.getEStructuralFeatures().get(3), "kind", "element", "name", "constant");
		meta(timestampEClass.getEStructuralFeatures().get(4), "kind", "element", "name", "uniform");
		meta(timestampEClass.getEStructuralFeatures().get(5), "kind", "element", "name", "exp");
		meta(timestampEClass.getEStructuralFeatures().get(6), "kind", "element", "name", "step");
		meta(timestampEClass.getEStructuralFeatures().get(7), "kind", "element", "name", "random-walk");
		meta(timestampEClass.getEStructuralFeatures().get(8), "kind", "element", "name", "normal");
		meta(timestampEClass.getEStructuralFeatures().get(9), "kind", "element", "name", "log-normal");
		meta(timestampEClass.getEStructuralFeatures().get(10), "kind", "element", "name", "pareto");
		// This is the last annotation; any feature added to a class needs its own line here to get
		// an FS1 XML name and kind.
		meta(timestampEClass.getEStructuralFeatures().get(11), "kind", "attribute", "name", "origin");
	}

} // feedSim1PackageImpl
