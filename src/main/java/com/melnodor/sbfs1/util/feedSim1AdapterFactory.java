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

import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.common.notify.Notifier;
import org.eclipse.emf.common.notify.impl.AdapterFactoryImpl;
import org.eclipse.emf.ecore.EObject;

/**
 * <!-- begin-user-doc -->
 * The <b>Adapter Factory</b> for the model.
 * It provides an adapter <code>createXXX</code> method for each class of the model.
 * <!-- end-user-doc -->
 * @see com.melnodor.sbfs1.feedSim1Package
 * @generated
 */
public class feedSim1AdapterFactory extends AdapterFactoryImpl {
	/**
	 * The copyright notice.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public static final String copyright="(c) 2006-2020 Example Vendor";
	
	/**
	 * The cached model package.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	protected static feedSim1Package modelPackage;

	/**
	 * Creates an instance of the adapter factory.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public feedSim1AdapterFactory() {
		if (modelPackage == null) {
			modelPackage = feedSim1Package.eINSTANCE;
		}
	}

	/**
	 * Returns whether this factory is applicable for the type of the object.
	 * <!-- begin-user-doc -->
	 * This implementation returns <code>true</code> if the object is either the model's package or is an instance object of the model.
	 * <!-- end-user-doc -->
	 * @return whether this factory is applicable for the type of the object.
	 * @generated
	 */
	@Override
	public boolean isFactoryForType(Object object) {
		if (object == modelPackage) {
			return true;
		}
		if (object instanceof EObject) {
			return ((EObject)object).eClass().getEPackage() == modelPackage;
		}
		return false;
	}

	/**
	 * The switch that delegates to the <code>createXXX</code> methods.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	protected feedSim1Switch modelSwitch =
		new feedSim1Switch() {
			@Override
			public Object caseDefineEnum(DefineEnum object) {
				return createDefineEnumAdapter();
			}
			@Override
			public Object caseDocumentRoot(DocumentRoot object) {
				return createDocumentRootAdapter();
			}
			@Override
			public Object caseEnumValue(EnumValue object) {
				return createEnumValueAdapter();
			}
			@Override
			public Object caseFeedSimulation(FeedSimulation object) {
				return createFeedSimulationAdapter();
			}
			@Override
			public Object caseField(Field object) {
				return createFieldAdapter();
			}
			@Override
			public Object caseInterval(Interval object) {
				return createIntervalAdapter();
			}
			@Override
			public Object caseProperty(Property object) {
				return createPropertyAdapter();
			}
			@Override
			public Object caseRate(Rate object) {
				return createRateAdapter();
			}
			@Override
			public Object caseSourceConstant(SourceConstant object) {
				return createSourceConstantAdapter();
			}
			@Override
			public Object caseSourceEnum(SourceEnum object) {
				return createSourceEnumAdapter();
			}
			@Override
			public Object caseSourceExp(SourceExp object) {
				return createSourceExpAdapter();
			}
			@Override
			public Object caseSourceLogNormal(SourceLogNormal object) {
				return createSourceLogNormalAdapter();
			}
			@Override
			public Object caseSourceNormal(SourceNormal object) {
				return createSourceNormalAdapter();
			}
			@Override
			public Object caseSourcePareto(SourcePareto object) {
				return createSourceParetoAdapter();
			}
			@Override
			public Object caseSourceRandomString(SourceRandomString object) {
				return createSourceRandomStringAdapter();
			}
			@Override
			public Object caseSourceRandomWalk(SourceRandomWalk object) {
				return createSourceRandomWalkAdapter();
			}
			@Override
			public Object caseSourceStep(SourceStep object) {
				return createSourceStepAdapter();
			}
			@Override
			public Object caseSourceTrace(SourceTrace object) {
				return createSourceTraceAdapter();
			}
			@Override
			public Object caseSourceUniform(SourceUniform object) {
				return createSourceUniformAdapter();
			}
			@Override
			public Object caseStream(Stream object) {
				return createStreamAdapter();
			}
			@Override
			public Object caseTimestamp(Timestamp object) {
				return createTimestampAdapter();
			}
			@Override
			public Object defaultCase(EObject object) {
				return createEObjectAdapter();
			}
		};

	/**
	 * Creates an adapter for the <code>target</code>.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @param target the object to adapt.
	 * @return the adapter for the <code>target</code>.
	 * @generated
	 */
	@Override
	public Adapter createAdapter(Notifier target) {
		return (Adapter)modelSwitch.doSwitch((EObject)target);
	}


	/**
	 * Creates a new adapter for an object of class '{@link com.melnodor.sbfs1.DefineEnum <em>Define Enum</em>}'.
	 * <!-- begin-user-doc -->
	 * This default implementation returns null so that we can easily ignore cases;
	 * it's useful to ignore a case when inheritance will catch all the cases anyway.
	 * <!-- end-user-doc -->
	 * @return the new adapter.
	 * @see com.melnodor.sbfs1.DefineEnum
	 * @generated
	 */
	public Adapter createDefineEnumAdapter() {
		return null;
	}

	/**
	 * Creates a new adapter for an object of class '{@link com.melnodor.sbfs1.DocumentRoot <em>Document Root</em>}'.
	 * <!-- begin-user-doc -->
	 * This default implementation returns null so that we can easily ignore cases;
	 * it's useful to ignore a case when inheritance will catch all the cases anyway.
	 * <!-- end-user-doc -->
	 * @return the new adapter.
	 * @see com.melnodor.sbfs1.DocumentRoot
	 * @generated
	 */
	public Adapter createDocumentRootAdapter() {
		return null;
	}

	/**
	 * Creates a new adapter for an object of class '{@link com.melnodor.sbfs1.EnumValue <em>Enum Value</em>}'.
	 * <!-- begin-user-doc -->
	 * This default implementation returns null so that we can easily ignore cases;
	 * it's useful to ignore a case when inheritance will catch all the cases anyway.
	 * <!-- end-user-doc -->
	 * @return the new adapter.
	 * @see com.melnodor.sbfs1.EnumValue
	 * @generated
	 */
	public Adapter createEnumValueAdapter() {
		return null;
	}

	/**
	 * Creates a new adapter for an object of class '{@link com.melnodor.sbfs1.FeedSimulation <em>Feed Simulation</em>}'.
	 * <!-- begin-user-doc -->
	 * This default implementation returns null so that we can easily ignore cases;
	 * it's useful to ignore a case when inheritance will catch all the cases anyway.
	 * <!-- end-user-doc -->
	 * @return the new adapter.
	 * @see com.melnodor.sbfs1.FeedSimulation
	 * @generated
	 */
	public Adapter createFeedSimulationAdapter() {
		return null;
	}

	/**
	 * Creates a new adapter for an object of class '{@link com.melnodor.sbfs1.Field <em>Field</em>}'.
	 * <!-- begin-user-doc -->
	 * This default implementation returns null so that we can easily ignore cases;
	 * it's useful to ignore a case when inheritance will catch all the cases anyway.
	 * <!-- end-user-doc -->
	 * @return the new adapter.
	 * @see com.melnodor.sbfs1.Field
	 * @generated
	 */
	public Adapter createFieldAdapter() {
		return null;
	}

	/**
	 * Creates a new adapter for an object of class '{@link com.melnodor.sbfs1.Interval <em>Interval</em>}'.
	 * <!-- begin-user-doc -->
	 * This default implementation returns null so that we can easily ignore cases;
	 * it's useful to ignore a case when inheritance will catch all the cases anyway.
	 * <!-- end-user-doc -->
	 * @return the new adapter.
	 * @see com.melnodor.sbfs1.Interval
	 * @generated
	 */
	public Adapter createIntervalAdapter() {
		return null;
	}

	/**
	 * Creates a new adapter for an object of class '{@link com.melnodor.sbfs1.Property <em>Property</em>}'.
	 * <!-- begin-user-doc -->
	 * This default implementation returns null so that we can easily ignore cases;
	 * it's useful to ignore a case when inheritance will catch all the cases anyway.
	 * <!-- end-user-doc -->
	 * @return the new adapter.
	 * @see com.melnodor.sbfs1.Property
	 * @generated
	 */
	public Adapter createPropertyAdapter() {
		return null;
	}

	/**
	 * Creates a new adapter for an object of class '{@link com.melnodor.sbfs1.Rate <em>Rate</em>}'.
	 * <!-- begin-user-doc -->
	 * This default implementation returns null so that we can easily ignore cases;
	 * it's useful to ignore a case when inheritance will catch all the cases anyway.
	 * <!-- end-user-doc -->
	 * @return the new adapter.
	 * @see com.melnodor.sbfs1.Rate
	 * @generated
	 */
	public Adapter createRateAdapter() {
		return null;
	}

	/**
	 * Creates a new adapter for an object of class '{@link com.melnodor.sbfs1.SourceConstant <em>Source Constant</em>}'.
	 * <!-- begin-user-doc -->
	 * This default implementation returns null so that we can easily ignore cases;
	 * it's useful to ignore a case when inheritance will catch all the cases anyway.
	 * <!-- end-user-doc -->
	 * @return the new adapter.
	 * @see com.melnodor.sbfs1.SourceConstant
	 * @generated
	 */
	public Adapter createSourceConstantAdapter() {
		return null;
	}

	/**
	 * Creates a new adapter for an object of class '{@link com.melnodor.sbfs1.SourceEnum <em>Source Enum</em>}'.
	 * <!-- begin-user-doc -->
	 * This default implementation returns null so that we can easily ignore cases;
	 * it's useful to ignore a case when inheritance will catch all the cases anyway.
	 * <!-- end-user-doc -->
	 * @return the new adapter.
	 * @see com.melnodor.sbfs1.SourceEnum
	 * @generated
	 */
	public Adapter createSourceEnumAdapter() {
		return null;
	}

	/**
	 * Creates a new adapter for an object of class '{@link com.melnodor.sbfs1.SourceExp <em>Source Exp</em>}'.
	 * <!-- begin-user-doc -->
	 * This default implementation returns null so that we can easily ignore cases;
	 * it's useful to ignore a case when inheritance will catch all the cases anyway.
	 * <!-- end-user-doc -->
	 * @return the new adapter.
	 * @see com.melnodor.sbfs1.SourceExp
	 * @generated
	 */
	public Adapter createSourceExpAdapter() {
		return null;
	}

	/**
	 * Creates a new adapter for an object of class '{@link com.melnodor.sbfs1.SourceLogNormal <em>Source Log Normal</em>}'.
	 * <!-- begin-user-doc -->
	 * This default implementation returns null so that we can easily ignore cases;
	 * it's useful to ignore a case when inheritance will catch all the cases anyway.
	 * <!-- end-user-doc -->
	 * @return the new adapter.
	 * @see com.melnodor.sbfs1.SourceLogNormal
	 * @generated
	 */
	public Adapter createSourceLogNormalAdapter() {
		return null;
	}

	/**
	 * Creates a new adapter for an object of class '{@link com.melnodor.sbfs1.SourceNormal <em>Source Normal</em>}'.
	 * <!-- begin-user-doc -->
	 * This default implementation returns null so that we can easily ignore cases;
	 * it's useful to ignore a case when inheritance will catch all the cases anyway.
	 * <!-- end-user-doc -->
	 * @return the new adapter.
	 * @see com.melnodor.sbfs1.SourceNormal
	 * @generated
	 */
	public Adapter createSourceNormalAdapter() {
		return null;
	}

	/**
	 * Creates a new adapter for an object of class '{@link com.melnodor.sbfs1.SourcePareto <em>Source Pareto</em>}'.
	 * <!-- begin-user-doc -->
	 * This default implementation returns null so that we can easily ignore cases;
	 * it's useful to ignore a case when inheritance will catch all the cases anyway.
	 * <!-- end-user-doc -->
	 * @return the new adapter.
	 * @see com.melnodor.sbfs1.SourcePareto
	 * @generated
	 */
	public Adapter createSourceParetoAdapter() {
		return null;
	}

	/**
	 * Creates a new adapter for an object of class '{@link com.melnodor.sbfs1.SourceRandomString <em>Source Random String</em>}'.
	 * <!-- begin-user-doc -->
	 * This default implementation returns null so that we can easily ignore cases;
	 * it's useful to ignore a case when inheritance will catch all the cases anyway.
	 * <!-- end-user-doc -->
	 * @return the new adapter.
	 * @see com.melnodor.sbfs1.SourceRandomString
	 * @generated
	 */
	public Adapter createSourceRandomStringAdapter() {
		return null;
	}

	/**
	 * Creates a new adapter for an object of class '{@link com.melnodor.sbfs1.SourceRandomWalk <em>Source Random Walk</em>}'.
	 * <!-- begin-user-doc -->
	 * This default implementation returns null so that we can easily ignore cases;
	 * it's useful to ignore a case when inheritance will catch all the cases anyway.
	 * <!-- end-user-doc -->
	 * @return the new adapter.
	 * @see com.melnodor.sbfs1.SourceRandomWalk
	 * @generated
	 */
	public Adapter createSourceRandomWalkAdapter() {
		return null;
	}

	/**
	 * Creates a new adapter for an object of class '{@link com.melnodor.sbfs1.SourceStep <em>Source Step</em>}'.
	 * <!-- begin-user-doc -->
	 * This default implementation returns null so that we can easily ignore cases;
	 * it's useful to ignore a case when inheritance will catch all the cases anyway.
	 * <!-- end-user-doc -->
	 * @return the new adapter.
	 * @see com.melnodor.sbfs1.SourceStep
	 * @generated
	 */
	public Adapter createSourceStepAdapter() {
		return null;
	}

	/**
	 * Creates a new adapter for an object of class '{@link com.melnodor.sbfs1.SourceTrace <em>Source Trace</em>}'.
	 * <!-- begin-user-doc -->
	 * This default implementation returns null so that we can easily ignore cases;
	 * it's useful to ignore a case when inheritance will catch all the cases anyway.
	 * <!-- end-user-doc -->
	 * @return the new adapter.
	 * @see com.melnodor.sbfs1.SourceTrace
	 * @generated
	 */
	public Adapter createSourceTraceAdapter() {
		return null;
	}

	/**
	 * Creates a new adapter for an object of class '{@link com.melnodor.sbfs1.SourceUniform <em>Source Uniform</em>}'.
	 * <!-- begin-user-doc -->
	 * This default implementation returns null so that we can easily ignore cases;
	 * it's useful to ignore a case when inheritance will catch all the cases anyway.
	 * <!-- end-user-doc -->
	 * @return the new adapter.
	 * @see com.melnodor.sbfs1.SourceUniform
	 * @generated
	 */
	public Adapter createSourceUniformAdapter() {
		return null;
	}

	/**
	 * Creates a new adapter for an object of class '{@link com.melnodor.sbfs1.Stream <em>Stream</em>}'.
	 * <!-- begin-user-doc -->
	 * This default implementation returns null so that we can easily ignore cases;
	 * it's useful to ignore a case when inheritance will catch all the cases anyway.
	 * <!-- end-user-doc -->
	 * @return the new adapter.
	 * @see com.melnodor.sbfs1.Stream
	 * @generated
	 */
	public Adapter createStreamAdapter() {
		return null;
	}

	/**
	 * Creates a new adapter for an object of class '{@link com.melnodor.sbfs1.Timestamp <em>Timestamp</em>}'.
	 * <!-- begin-user-doc -->
	 * This default implementation returns null so that we can easily ignore cases;
	 * it's useful to ignore a case when inheritance will catch all the cases anyway.
	 * <!-- end-user-doc -->
	 * @return the new adapter.
	 * @see com.melnodor.sbfs1.Timestamp
	 * @generated
	 */
	public Adapter createTimestampAdapter() {
		return null;
	}

	/**
	 * Creates a new adapter for the default case.
	 * <!-- begin-user-doc -->
	 * This default implementation returns null.
	 * <!-- end-user-doc -->
	 * @return the new adapter.
	 * @generated
	 */
	public Adapter createEObjectAdapter() {
		return null;
	}

} //feedSim1AdapterFactory
