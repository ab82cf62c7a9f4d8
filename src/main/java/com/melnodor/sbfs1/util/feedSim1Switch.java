/*
 * Dispatches on the EMF class of an FS1 model object. doSwitch reads the object's classifier ID,
 * casts the object and calls the matching caseX method. It falls back to defaultCase when that
 * method returns null or when the object comes from another package. Every case method here
 * returns null, so a bare instance always yields null, and a subclass overrides only the cases it
 * needs. Each branch tries only its own class's method, with no supertype step before defaultCase.
 */
package com.melnodor.sbfs1.util;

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
import com.melnodor.sbfs1.feedSim1Package;

import org.eclipse.emf.ecore.EObject;

/**
 * The raw, Object-returning switch over the FS1 model: doSwitch calls the case method of the
 * object's class, and a null result falls through to defaultCase.
 */
public class feedSim1Switch {
	public static final String copyright = "(c) 2006-2020 Example Vendor";

	/**
	 * Static and shared by all instances; it is filled by the first constructor call and then
	 * compared by identity in doSwitch.
	 */
	protected static feedSim1Package modelPackage;

	public feedSim1Switch() {
		// The null check leaves the field as it is after the first instance, and the value is
		// feedSim1Package.eINSTANCE either way.
		if (modelPackage == null) {
			modelPackage = feedSim1Package.eINSTANCE;
		}
	}

	/**
	 * theEObject must not be null, since eClass() is called on it first. Classifier IDs only mean
	 * something within one package, so an object from any other package goes straight to
	 * defaultCase instead of being matched by number.
	 */
	public Object doSwitch(EObject theEObject) {
		if (theEObject.eClass().getEPackage() != modelPackage) {
			return defaultCase(theEObject);
		}
		// eClass() gives the object's exact class, so an instance is matched by the ID of that
		// class alone.
		switch (theEObject.eClass().getClassifierID()) {
			// Every branch follows one pattern. For a SourceNormal, if a subclass's
			// caseSourceNormal returns "n", doSwitch returns "n". If it returns null, the result
			// is whatever defaultCase returns, which is null unless that method is overridden too.
			case feedSim1Package.DEFINE_ENUM: {
				Object result = caseDefineEnum((DefineEnum)theEObject);
				if (result == null) result = defaultCase(theEObject);
				return result;
			}
			case feedSim1Package.DOCUMENT_ROOT: {
				Object result = caseDocumentRoot((DocumentRoot)theEObject);
				if (result == null) result = defaultCase(theEObject);
				return result;
			}
			case feedSim1Package.ENUM_VALUE: {
				Object result = caseEnumValue((EnumValue)theEObject);
				if (result == null) result = defaultCase(theEObject);
				return result;
			}
			case feedSim1Package.FEED_SIMULATION: {
				Object result = caseFeedSimulation((FeedSimulation)theEObject);
				if (result == null) result = defaultCase(theEObject);
				return result;
			}
			case feedSim1Package.FIELD: {
				Object result = caseField((Field)theEObject);
				if (result == null) result = defaultCase(theEObject);
				return result;
			}
			case feedSim1Package.INTERVAL: {
				Object result = caseInterval((Interval)theEObject);
				if (result == null) result = defaultCase(theEObject);
				return result;
			}
			case feedSim1Package.PROPERTY: {
				Object result = caseProperty((Property)theEObject);
				if (result == null) result = defaultCase(theEObject);
				return result;
			}
			case feedSim1Package.RATE: {
				Object result = caseRate((Rate)theEObject);
				if (result == null) result = defaultCase(theEObject);
				return result;
			}
			case feedSim1Package.SOURCE_CONSTANT: {
				Object result = caseSourceConstant((SourceConstant)theEObject);
				if (result == null) result = defaultCase(theEObject);
				return result;
			}
			case feedSim1Package.SOURCE_ENUM: {
				Object result = caseSourceEnum((SourceEnum)theEObject);
				if (result == null) result = defaultCase(theEObject);
				return result;
			}
			case feedSim1Package.SOURCE_EXP: {
				Object result = caseSourceExp((SourceExp)theEObject);
				if (result == null) result = defaultCase(theEObject);
				return result;
			}
			case feedSim1Package.SOURCE_LOG_NORMAL: {
				Object result = caseSourceLogNormal((SourceLogNormal)theEObject);
				if (result == null) result = defaultCase(theEObject);
				return result;
			}
			case feedSim1Package.SOURCE_NORMAL: {
				Object result = caseSourceNormal((SourceNormal)theEObject);
				if (result == null) result = defaultCase(theEObject);
				return result;
			}
			case feedSim1Package.SOURCE_PARETO: {
				Object result = caseSourcePareto((SourcePareto)theEObject);
				if (result == null) result = defaultCase(theEObject);
				return result;
			}
			case feedSim1Package.SOURCE_RANDOM_STRING: {
				Object result = caseSourceRandomString((SourceRandomString)theEObject);
				if (result == null) result = defaultCase(theEObject);
				return result;
			}
			case feedSim1Package.SOURCE_RANDOM_WALK: {
				Object result = caseSourceRandomWalk((SourceRandomWalk)theEObject);
				if (result == null) result = defaultCase(theEObject);
				return result;
			}
			case feedSim1Package.SOURCE_STEP: {
				Object result = caseSourceStep((SourceStep)theEObject);
				if (result == null) result = defaultCase(theEObject);
				return result;
			}
			case feedSim1Package.SOURCE_TRACE: {
				Object result = caseSourceTrace((SourceTrace)theEObject);
				if (result == null) result = defaultCase(theEObject);
				return result;
			}
			case feedSim1Package.SOURCE_UNIFORM: {
				Object result = caseSourceUniform((SourceUniform)theEObject);
				if (result == null) result = defaultCase(theEObject);
				return result;
			}
			case feedSim1Package.STREAM: {
				Object result = caseStream((Stream)theEObject);
				if (result == null) result = defaultCase(theEObject);
				return result;
			}
			case feedSim1Package.TIMESTAMP: {
				Object result = caseTimestamp((Timestamp)theEObject);
				if (result == null) result = defaultCase(theEObject);
				return result;
			}
			// Reached by a classifier ID of this package that has no branch above.
			default: return defaultCase(theEObject);
		}
	}

	/**
	 * Returning null means "not handled" and sends doSwitch on to defaultCase, while an override
	 * that returns a non-null value ends the dispatch. Every case method below behaves the same
	 * way.
	 */
	public Object caseDefineEnum(DefineEnum object) {
		return null;
	}

	public Object caseDocumentRoot(DocumentRoot object) {
		return null;
	}

	public Object caseEnumValue(EnumValue object) {
		return null;
	}

	public Object caseFeedSimulation(FeedSimulation object) {
		return null;
	}

	public Object caseField(Field object) {
		return null;
	}

	public Object caseInterval(Interval object) {
		return null;
	}

	public Object caseProperty(Property object) {
		return null;
	}

	public Object caseRate(Rate object) {
		return null;
	}

	public Object caseSourceConstant(SourceConstant object) {
		return null;
	}

	public Object caseSourceEnum(SourceEnum object) {
		return null;
	}

	public Object caseSourceExp(SourceExp object) {
		return null;
	}

	public Object caseSourceLogNormal(SourceLogNormal object) {
		return null;
	}

	public Object caseSourceNormal(SourceNormal object) {
		return null;
	}

	public Object caseSourcePareto(SourcePareto object) {
		return null;
	}

	public Object caseSourceRandomString(SourceRandomString object) {
		return null;
	}

	public Object caseSourceRandomWalk(SourceRandomWalk object) {
		return null;
	}

	public Object caseSourceStep(SourceStep object) {
		return null;
	}

	public Object caseSourceTrace(SourceTrace object) {
		return null;
	}

	public Object caseSourceUniform(SourceUniform object) {
		return null;
	}

	public Object caseStream(Stream object) {
		return null;
	}

	public Object caseTimestamp(Timestamp object) {
		return null;
	}

	/**
	 * Last resort for unhandled or foreign objects; its result, null by default, is what doSwitch
	 * returns in those cases.
	 */
	public Object defaultCase(EObject object) {
		return null;
	}

} //feedSim1Switch
