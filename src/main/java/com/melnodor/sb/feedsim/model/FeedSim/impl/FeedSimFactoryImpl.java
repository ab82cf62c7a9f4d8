/*
 * Builds the feed-simulation model objects and converts the model's enumeration datatypes to and
 * from strings, as an EMF factory. The static init method returns the factory registered for the
 * package's namespace URI, or a new one if none can be found. The create, createFromString and
 * convertToString methods look at the classifier ID and pass the work to one typed helper for each
 * ID. Creators for classes 0 to 15 each build a new implementation object; the schema-field and
 * complete-data-type creators also attach a fresh FieldDistribution. Converters for datatypes 16
 * to 21 parse enumerator strings and print them back.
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

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EDataType;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.impl.EFactoryImpl;
import org.eclipse.emf.ecore.plugin.EcorePlugin;

/**
 * An implementation of the model <b>Factory</b>.
 */
public class FeedSimFactoryImpl extends EFactoryImpl implements FeedSimFactory
{
    /**
     * The cached copyright string.
     */
    public static final String copyright = "(c) 2006-2020 Example Vendor";

	/**
     * Creates the default factory implementation.
     */
    public static FeedSimFactory init()
    {
        // The registry lookup is inside a try block, so any exception from it is only logged and
        // init still returns a usable factory.
        try
        {
            // The cast assumes the registered factory implements FeedSimFactory; a
            // ClassCastException here is caught and logged below, and the fallback is used.
            FeedSimFactory theFeedSimFactory = (FeedSimFactory)EPackage.Registry.INSTANCE.getEFactory("http://www.melnodor.com/schemas/feedsim/02/SBFS");
            if (theFeedSimFactory != null)
            {
                // Returning the registered instance means callers of init share the factory that
                // the EMF registry already holds, rather than each getting their own.
                return theFeedSimFactory;
            }
        }
        catch (Exception exception)
        {
            EcorePlugin.INSTANCE.log(exception);
        }
        // Reached when the registry has no factory for the URI (null) or the lookup threw; the new
        // factory is not put into the registry here.
        return new FeedSimFactoryImpl();
    }

	/**
     * Creates an instance of the factory.
     */
    public FeedSimFactoryImpl()
    {
        // No state is set; the package link that getFeedSimPackage relies on comes from
        // EFactoryImpl's getEPackage.
        super();
    }

    @Override
    public EObject create(EClass eClass)
    {
        // IDs 0 to 15 must match the classifier IDs that the package assigns to its classes; for
        // example an EClass with ID 7 yields a SimSchemaField with a distribution already
        // attached.
        switch (eClass.getClassifierID())
        {
            case 0:
                return createSimStream();
            case 1:
                return createSimulation();
            case 2:
                return createProcessingOptions();
            case 3:
                return createDataSource();
            case 4:
                return createDataField();
            case 5:
                return createDataMapping();
            case 6:
                return createSimSchema();
            case 7:
                return createSimSchemaField();
            case 8:
                return createSimCompleteDataType();
            case 9:
                return createFieldDistribution();
            case 10:
                return createDistributionEnum();
            case 11:
                return createDistributionSwitch();
            case 12:
                return createJDBCDataSource();
            case 13:
                return createConditionalFieldCases();
            case 14:
                return createConditionalFieldCase();
            case 15:
                return createCaseEnumNameAndValue();
            default:
                // Any ID outside 0 to 15, including the datatype IDs 16 to 21, ends here with an
                // IllegalArgumentException naming the class.
                throw new IllegalArgumentException("The class '" + eClass.getName() + "' is not a valid classifier");
        }
    }

    @Override
    public Object createFromString(EDataType eDataType, String initialValue)
    {
        // Only the six datatype IDs 16 to 21 are handled; each is an enumeration type whose helper
        // turns a literal into its enumerator or throws.
        switch (eDataType.getClassifierID())
        {
            case 16:
                return createDataRateGenerationMethodFromString(eDataType, initialValue);
            case 17:
                return createDataRateMethodFromString(eDataType, initialValue);
            case 18:
                return createFieldDataGenerationMethodFromString(eDataType, initialValue);
            case 19:
                return createSimDataTypeNameFromString(eDataType, initialValue);
            case 20:
                return createEnumerationMethodFromString(eDataType, initialValue);
            case 21:
                return createColumnMappingMethodFromString(eDataType, initialValue);
            default:
                // Passing an EClass's datatype ID of 0 to 15, or any other unknown ID, fails here
                // rather than returning null.
                throw new IllegalArgumentException("The datatype '" + eDataType.getName() + "' is not a valid classifier");
        }
    }

    @Override
    public String convertToString(EDataType eDataType, Object instanceValue)
    {
        // Uses the same ID-to-type mapping as createFromString, so a value printed here can be
        // passed back through the matching parse helper for that datatype.
        switch (eDataType.getClassifierID())
        {
            case 16:
                return convertDataRateGenerationMethodToString(eDataType, instanceValue);
            case 17:
                return convertDataRateMethodToString(eDataType, instanceValue);
            case 18:
                return convertFieldDataGenerationMethodToString(eDataType, instanceValue);
            case 19:
                return convertSimDataTypeNameToString(eDataType, instanceValue);
            case 20:
                return convertEnumerationMethodToString(eDataType, instanceValue);
            case 21:
                return convertColumnMappingMethodToString(eDataType, instanceValue);
            default:
                throw new IllegalArgumentException("The datatype '" + eDataType.getName() + "' is not a valid classifier");
        }
    }

    @Override
    public SimStream createSimStream()
    {
        // Plain creators such as this one return an object with only its constructor defaults; no
        // child objects are attached.
        SimStreamImpl simStream = new SimStreamImpl();
        return simStream;
    }

    @Override
    public Simulation createSimulation()
    {
        SimulationImpl simulation = new SimulationImpl();
        return simulation;
    }

    @Override
    public DataSource createDataSource()
    {
        DataSourceImpl dataSource = new DataSourceImpl();
        return dataSource;
    }

    @Override
    public DataField createDataField()
    {
        DataFieldImpl dataField = new DataFieldImpl();
        return dataField;
    }

    @Override
    public DataMapping createDataMapping()
    {
        DataMappingImpl dataMapping = new DataMappingImpl();
        return dataMapping;
    }

    @Override
    public FieldDistribution createFieldDistribution()
    {
        FieldDistributionImpl fieldDistribution = new FieldDistributionImpl();
        return fieldDistribution;
    }

    @Override
    public SimSchema createSimSchema()
    {
        SimSchemaImpl simSchema = new SimSchemaImpl();
        return simSchema;
    }

    @Override
    public SimSchemaField createSimSchemaField()
    {
        SimSchemaFieldImpl simSchemaField = new SimSchemaFieldImpl();
        // Each new schema field gets its own new FieldDistribution, so getDistribution is non-null
        // on a freshly created field and two fields never share one distribution object.
        simSchemaField.setDistribution(createFieldDistribution());
        return simSchemaField;
    }

    @Override
    public SimCompleteDataType createSimCompleteDataType()
    {
        SimCompleteDataTypeImpl simCompleteDataType = new SimCompleteDataTypeImpl();
        // Same rule as for SimSchemaField: every complete data type starts with its own
        // distribution rather than a shared or null one.
        simCompleteDataType.setDistribution(createFieldDistribution());
        return simCompleteDataType;
    }

    @Override
    public DistributionEnum createDistributionEnum()
    {
        DistributionEnumImpl distributionEnum = new DistributionEnumImpl();
        return distributionEnum;
    }

    @Override
    public ProcessingOptions createProcessingOptions()
    {
        ProcessingOptionsImpl processingOptions = new ProcessingOptionsImpl();
        return processingOptions;
    }

    @Override
    public DistributionSwitch createDistributionSwitch()
    {
        DistributionSwitchImpl distributionSwitch = new DistributionSwitchImpl();
        return distributionSwitch;
    }

    @Override
    public JDBCDataSource createJDBCDataSource()
    {
        JDBCDataSourceImpl jdbcDataSource = new JDBCDataSourceImpl();
        return jdbcDataSource;
    }

    @Override
    public ConditionalFieldCases createConditionalFieldCases()
    {
        ConditionalFieldCasesImpl conditionalFieldCases = new ConditionalFieldCasesImpl();
        return conditionalFieldCases;
    }

    @Override
    public ConditionalFieldCase createConditionalFieldCase()
    {
        ConditionalFieldCaseImpl conditionalFieldCase = new ConditionalFieldCaseImpl();
        return conditionalFieldCase;
    }

    @Override
    public CaseEnumNameAndValue createCaseEnumNameAndValue()
    {
        CaseEnumNameAndValueImpl caseEnumNameAndValue = new CaseEnumNameAndValueImpl();
        return caseEnumNameAndValue;
    }

    public DataRateGenerationMethod createDataRateGenerationMethodFromString(EDataType eDataType, String initialValue)
    {
        // The enum's static get(String) returns null when the string matches no enumerator; that
        // null is turned into an IllegalArgumentException naming both the bad value and the
        // datatype, so callers never get a null enumerator back.
        DataRateGenerationMethod result = DataRateGenerationMethod.get(initialValue);
        if (result == null) throw new IllegalArgumentException("The value '" + initialValue + "' is not a valid enumerator of '" + eDataType.getName() + "'");
        return result;
    }

    public String convertDataRateGenerationMethodToString(EDataType eDataType, Object instanceValue)
    {
        // A null value prints as null, not as the string "null"; any other value is printed with
        // its toString, and the datatype argument is not used.
        return instanceValue == null ? null : instanceValue.toString();
    }

    public DataRateMethod createDataRateMethodFromString(EDataType eDataType, String initialValue)
    {
        // Same pattern as the other parse helpers: an unknown string such as a misspelled rate
        // method throws instead of defaulting to some enumerator.
        DataRateMethod result = DataRateMethod.get(initialValue);
        if (result == null) throw new IllegalArgumentException("The value '" + initialValue + "' is not a valid enumerator of '" + eDataType.getName() + "'");
        return result;
    }

    public String convertDataRateMethodToString(EDataType eDataType, Object instanceValue)
    {
        return instanceValue == null ? null : instanceValue.toString();
    }

    public FieldDataGenerationMethod createFieldDataGenerationMethodFromString(EDataType eDataType, String initialValue)
    {
        // Parse failure here shows the field-data-generation datatype name in the exception
        // message, which helps trace which attribute held the bad string.
        FieldDataGenerationMethod result = FieldDataGenerationMethod.get(initialValue);
        if (result == null) throw new IllegalArgumentException("The value '" + initialValue + "' is not a valid enumerator of '" + eDataType.getName() + "'");
        return result;
    }

    public String convertFieldDataGenerationMethodToString(EDataType eDataType, Object instanceValue)
    {
        return instanceValue == null ? null : instanceValue.toString();
    }

    public SimDataTypeName createSimDataTypeNameFromString(EDataType eDataType, String initialValue)
    {
        // SimDataTypeName strings are resolved the same way; an empty or unknown name makes get
        // return null and so raises the exception.
        SimDataTypeName result = SimDataTypeName.get(initialValue);
        if (result == null) throw new IllegalArgumentException("The value '" + initialValue + "' is not a valid enumerator of '" + eDataType.getName() + "'");
        return result;
    }

    public String convertSimDataTypeNameToString(EDataType eDataType, Object instanceValue)
    {
        return instanceValue == null ? null : instanceValue.toString();
    }

    public EnumerationMethod createEnumerationMethodFromString(EDataType eDataType, String initialValue)
    {
        // The enumeration-method datatype uses the same lookup-then-reject rule as the helpers
        // above.
        EnumerationMethod result = EnumerationMethod.get(initialValue);
        if (result == null) throw new IllegalArgumentException("The value '" + initialValue + "' is not a valid enumerator of '" + eDataType.getName() + "'");
        return result;
    }

    public String convertEnumerationMethodToString(EDataType eDataType, Object instanceValue)
    {
        return instanceValue == null ? null : instanceValue.toString();
    }

    public ColumnMappingMethod createColumnMappingMethodFromString(EDataType eDataType, String initialValue)
    {
        // The last of the six parse helpers; adding a new enumeration datatype needs a helper like
        // this one plus a case in both dispatch switches.
        ColumnMappingMethod result = ColumnMappingMethod.get(initialValue);
        if (result == null) throw new IllegalArgumentException("The value '" + initialValue + "' is not a valid enumerator of '" + eDataType.getName() + "'");
        return result;
    }

    public String convertColumnMappingMethodToString(EDataType eDataType, Object instanceValue)
    {
        // Like the other print helpers, this one does no type check, so a non-enumerator object is
        // printed through its own toString.
        return instanceValue == null ? null : instanceValue.toString();
    }

    @Override
    public FeedSimPackage getFeedSimPackage()
    {
        // Returns the package this factory is bound to, cast to FeedSimPackage; the cast fails if
        // the factory was attached to another package.
        return (FeedSimPackage)getEPackage();
    }

	@Deprecated
	public static FeedSimPackage getPackage()
    {
        // Reads the package singleton directly, so it works without a factory instance;
        // getFeedSimPackage gives the instance-bound package instead.
        return FeedSimPackage.eINSTANCE;
    }

} //FeedSimFactoryImpl
