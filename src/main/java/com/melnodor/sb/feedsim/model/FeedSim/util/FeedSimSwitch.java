/*
 * Dispatches a FeedSim model object by its classifier ID to the case method for its type, and uses
 * that method's result, or the result of defaultCase when the case method returns null. Every case
 * method and defaultCase return null here, so a plain instance yields null for any object.
 * Subclasses override only the cases they need and fix T as their result type. The model package
 * is looked up once and kept in a static field shared by all instances, and isSwitchFor compares
 * against it.
 */
package com.melnodor.sb.feedsim.model.FeedSim.util;

import com.melnodor.sb.feedsim.model.FeedSim.CaseEnumNameAndValue;
import com.melnodor.sb.feedsim.model.FeedSim.ConditionalFieldCase;
import com.melnodor.sb.feedsim.model.FeedSim.ConditionalFieldCases;
import com.melnodor.sb.feedsim.model.FeedSim.DataField;
import com.melnodor.sb.feedsim.model.FeedSim.DataMapping;
import com.melnodor.sb.feedsim.model.FeedSim.DataSource;
import com.melnodor.sb.feedsim.model.FeedSim.DistributionEnum;
import com.melnodor.sb.feedsim.model.FeedSim.DistributionSwitch;
import com.melnodor.sb.feedsim.model.FeedSim.FeedSimPackage;
import com.melnodor.sb.feedsim.model.FeedSim.FieldDistribution;
import com.melnodor.sb.feedsim.model.FeedSim.JDBCDataSource;
import com.melnodor.sb.feedsim.model.FeedSim.ProcessingOptions;
import com.melnodor.sb.feedsim.model.FeedSim.SimCompleteDataType;
import com.melnodor.sb.feedsim.model.FeedSim.SimSchema;
import com.melnodor.sb.feedsim.model.FeedSim.SimSchemaField;
import com.melnodor.sb.feedsim.model.FeedSim.SimStream;
import com.melnodor.sb.feedsim.model.FeedSim.Simulation;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.util.Switch;

public class FeedSimSwitch<T> extends Switch<T> {
	public static final String copyright = "(c) 2006-2020 Example Corp.";

	/**
	 * Shared by every instance whatever its T; the first constructor call sets it, and isSwitchFor
	 * compares against it by identity.
	 */
	protected static FeedSimPackage modelPackage;

	public FeedSimSwitch() {
		if (modelPackage == null) {
			modelPackage = FeedSimPackage.eINSTANCE;
		}
	}

	@Override
	protected boolean isSwitchFor(EPackage ePackage) {
		return ePackage == modelPackage;
	}

	@Override
	protected T doSwitch(int classifierID, EObject theEObject) {
		// Each ID selects one type and one case method, and the cast assumes the ID is the
		// object's own classifier ID. For example, a DataSource with ID 3 goes to caseDataSource;
		// if that returns null, defaultCase supplies the result, which is null unless overridden.
		switch (classifierID) {
		case 0: {
			SimStream simStream = (SimStream)theEObject;
			T result = caseSimStream(simStream);
			if (result == null) result = defaultCase(theEObject);
			return result;
		}
		case 1: {
			Simulation simulation = (Simulation)theEObject;
			T result = caseSimulation(simulation);
			if (result == null) result = defaultCase(theEObject);
			return result;
		}
		case 2: {
			ProcessingOptions processingOptions = (ProcessingOptions)theEObject;
			T result = caseProcessingOptions(processingOptions);
			if (result == null) result = defaultCase(theEObject);
			return result;
		}
		case 3: {
			DataSource dataSource = (DataSource)theEObject;
			T result = caseDataSource(dataSource);
			if (result == null) result = defaultCase(theEObject);
			return result;
		}
		case 4: {
			DataField dataField = (DataField)theEObject;
			T result = caseDataField(dataField);
			if (result == null) result = defaultCase(theEObject);
			return result;
		}
		case 5: {
			DataMapping dataMapping = (DataMapping)theEObject;
			T result = caseDataMapping(dataMapping);
			if (result == null) result = defaultCase(theEObject);
			return result;
		}
		case 6: {
			SimSchema simSchema = (SimSchema)theEObject;
			T result = caseSimSchema(simSchema);
			if (result == null) result = defaultCase(theEObject);
			return result;
		}
		case 7: {
			SimSchemaField simSchemaField = (SimSchemaField)theEObject;
			T result = caseSimSchemaField(simSchemaField);
			if (result == null) result = defaultCase(theEObject);
			return result;
		}
		case 8: {
			SimCompleteDataType simCompleteDataType = (SimCompleteDataType)theEObject;
			T result = caseSimCompleteDataType(simCompleteDataType);
			if (result == null) result = defaultCase(theEObject);
			return result;
		}
		case 9: {
			FieldDistribution fieldDistribution = (FieldDistribution)theEObject;
			T result = caseFieldDistribution(fieldDistribution);
			if (result == null) result = defaultCase(theEObject);
			return result;
		}
		case 10: {
			DistributionEnum distributionEnum = (DistributionEnum)theEObject;
			T result = caseDistributionEnum(distributionEnum);
			if (result == null) result = defaultCase(theEObject);
			return result;
		}
		case 11: {
			DistributionSwitch distributionSwitch = (DistributionSwitch)theEObject;
			T result = caseDistributionSwitch(distributionSwitch);
			if (result == null) result = defaultCase(theEObject);
			return result;
		}
		// A JDBCDataSource is sent only to caseJDBCDataSource here, so overriding caseDataSource
		// alone does not reach it through this dispatch.
		case 12: {
			JDBCDataSource jdbcDataSource = (JDBCDataSource)theEObject;
			T result = caseJDBCDataSource(jdbcDataSource);
			if (result == null) result = defaultCase(theEObject);
			return result;
		}
		case 13: {
			ConditionalFieldCases conditionalFieldCases = (ConditionalFieldCases)theEObject;
			T result = caseConditionalFieldCases(conditionalFieldCases);
			if (result == null) result = defaultCase(theEObject);
			return result;
		}
		case 14: {
			ConditionalFieldCase conditionalFieldCase = (ConditionalFieldCase)theEObject;
			T result = caseConditionalFieldCase(conditionalFieldCase);
			if (result == null) result = defaultCase(theEObject);
			return result;
		}
		case 15: {
			CaseEnumNameAndValue caseEnumNameAndValue = (CaseEnumNameAndValue)theEObject;
			T result = caseCaseEnumNameAndValue(caseEnumNameAndValue);
			if (result == null) result = defaultCase(theEObject);
			return result;
		}
		// IDs outside 0 to 15 skip every case method and go straight to defaultCase.
		default: return defaultCase(theEObject);
		}
	}

	/**
	 * A null return means not handled, so doSwitch falls through to defaultCase; any non-null
	 * value becomes the final result.
	 */
	public T caseSimStream(SimStream object) {
		return null;
	}

	public T caseSimulation(Simulation object) {
		return null;
	}

	public T caseDataSource(DataSource object) {
		return null;
	}

	public T caseDataField(DataField object) {
		return null;
	}

	public T caseDataMapping(DataMapping object) {
		return null;
	}

	public T caseFieldDistribution(FieldDistribution object) {
		return null;
	}

	public T caseSimSchema(SimSchema object) {
		return null;
	}

	public T caseSimSchemaField(SimSchemaField object) {
		return null;
	}

	public T caseSimCompleteDataType(SimCompleteDataType object) {
		return null;
	}

	public T caseDistributionEnum(DistributionEnum object) {
		return null;
	}

	public T caseProcessingOptions(ProcessingOptions object) {
		return null;
	}

	public T caseDistributionSwitch(DistributionSwitch object) {
		return null;
	}

	public T caseJDBCDataSource(JDBCDataSource object) {
		return null;
	}

	public T caseConditionalFieldCases(ConditionalFieldCases object) {
		return null;
	}

	public T caseConditionalFieldCase(ConditionalFieldCase object) {
		return null;
	}

	public T caseCaseEnumNameAndValue(CaseEnumNameAndValue object) {
		return null;
	}

	/**
	 * Last step of every dispatch path, unknown IDs included; it returns null unless a subclass
	 * overrides it.
	 */
	@Override
	public T defaultCase(EObject object) {
		return null;
	}

}
