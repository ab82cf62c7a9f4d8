/*
 * Implements the root object of a feed simulation document. It holds a mixed feature map and two
 * string-to-string maps, each built on first access, and stores the single FeedSimulation child as
 * an entry inside the mixed map rather than in a field of its own. The reflective eGet, eSet,
 * eUnset, eIsSet and eInverseRemove switches use feature IDs 0 to 3. These match the IDs passed
 * when the collections are built, so the typed accessors and the reflective API read and write the
 * same storage. Any other ID goes to EObjectImpl.
 */
package com.melnodor.sbfs1.impl;

import com.melnodor.sbfs1.DocumentRoot;
import com.melnodor.sbfs1.FeedSimulation;
import com.melnodor.sbfs1.feedSim1Package;

import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.common.util.EMap;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.EObjectImpl;
import org.eclipse.emf.ecore.impl.EStringToStringMapEntryImpl;
import org.eclipse.emf.ecore.util.BasicFeatureMap;
import org.eclipse.emf.ecore.util.EcoreEMap;
import org.eclipse.emf.ecore.util.FeatureMap;
import org.eclipse.emf.ecore.util.InternalEList;

/**
 * An implementation of the model object '<em><b>Document Root</b></em>'.
 * <p>
 * The following features are implemented:
 * </p><ul>
 *   <li>{@link com.melnodor.sbfs1.impl.DocumentRootImpl#getMixed <em>Mixed</em>}</li>
 *   <li>{@link com.melnodor.sbfs1.impl.DocumentRootImpl#getXMLNSPrefixMap <em>XMLNS Prefix Map</em>}</li>
 *   <li>{@link com.melnodor.sbfs1.impl.DocumentRootImpl#getXSISchemaLocation <em>XSI Schema Location</em>}</li>
 *   <li>{@link com.melnodor.sbfs1.impl.DocumentRootImpl#getFeedSimulation <em>Feed Simulation</em>}</li>
 * </ul>
 */
public class DocumentRootImpl extends EObjectImpl implements DocumentRoot {
	public static final String copyright = "(c) 2006-2020 Example Vendor";
/**
	 * The cached value of the '{@link #getMixed() <em>Mixed</em>}' attribute list.
	 * @see #getMixed()
	 */
	protected FeatureMap mixed = null;

	/**
	 * The cached value of the '{@link #getXMLNSPrefixMap() <em>XMLNS Prefix Map</em>}' map.
	 * @see #getXMLNSPrefixMap()
	 */
	protected EMap xMLNSPrefixMap = null;

	/**
	 * The cached value of the '{@link #getXSISchemaLocation() <em>XSI Schema Location</em>}' map.
	 * @see #getXSISchemaLocation()
	 */
	protected EMap xSISchemaLocation = null;

	protected DocumentRootImpl() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		// EObjectImpl uses the EClass returned here to resolve this object's feature IDs and
		// metadata.
		return feedSim1Package.Literals.DOCUMENT_ROOT;
	}

	@Override
	public FeatureMap getMixed() {
		if (mixed == null) {
			// Feature ID 0 ties the map to the mixed feature, so its notifications and
			// eInverseRemove case 0 refer to the same feature.
			mixed = new BasicFeatureMap(this, 0);
		}
		return mixed;
	}

	@Override
	public EMap getXMLNSPrefixMap() {
		if (xMLNSPrefixMap == null) {
			// Built on first use with feature ID 1; entries are EStringToStringMapEntryImpl
			// objects holding string keys and values.
			xMLNSPrefixMap = new EcoreEMap(EcorePackage.Literals.ESTRING_TO_STRING_MAP_ENTRY, EStringToStringMapEntryImpl.class, this, 1);
		}
		return xMLNSPrefixMap;
	}

	@Override
	public EMap getXSISchemaLocation() {
		if (xSISchemaLocation == null) {
			// Same construction as the prefix map but bound to feature ID 2.
			xSISchemaLocation = new EcoreEMap(EcorePackage.Literals.ESTRING_TO_STRING_MAP_ENTRY, EStringToStringMapEntryImpl.class, this, 2);
		}
		return xSISchemaLocation;
	}

	@Override
	public FeedSimulation getFeedSimulation() {
		// No field backs this feature: the value is looked up in the mixed map under the
		// FEED_SIMULATION feature, with proxy resolution on, so reading it also creates the mixed
		// map if it was still null.
		return (FeedSimulation)getMixed().get(feedSim1Package.Literals.DOCUMENT_ROOT__FEED_SIMULATION, true);
	}

	public NotificationChain basicSetFeedSimulation(FeedSimulation newFeedSimulation, NotificationChain msgs) {
		// basicAdd queues its notifications on msgs instead of sending them, so the caller must
		// dispatch the returned chain; eInverseRemove passes null here to drop the child.
		return ((FeatureMap.Internal)getMixed()).basicAdd(feedSim1Package.Literals.DOCUMENT_ROOT__FEED_SIMULATION, newFeedSimulation, msgs);
	}

	@Override
	public void setFeedSimulation(FeedSimulation newFeedSimulation) {
		((FeatureMap.Internal)getMixed()).set(feedSim1Package.Literals.DOCUMENT_ROOT__FEED_SIMULATION, newFeedSimulation);
	}

	@Override
	public NotificationChain eInverseRemove(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		// Runs when a contained object leaves. IDs 0 to 2 remove it from the matching collection
		// without calling back into it, and ID 3 clears the child entry.
		switch (featureID) {
			case 0:
				return ((InternalEList)getMixed()).basicRemove(otherEnd, msgs);
			case 1:
				return ((InternalEList)getXMLNSPrefixMap()).basicRemove(otherEnd, msgs);
			case 2:
				return ((InternalEList)getXSISchemaLocation()).basicRemove(otherEnd, msgs);
			case 3:
				return basicSetFeedSimulation(null, msgs);
			default:
				return super.eInverseRemove(otherEnd, featureID, msgs);
		}
	}

	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
			case 0:
				if (coreType) return getMixed();
				// Callers asking for the non-core form get a wrapper view of the feature map
				// instead of the raw map.
				return ((FeatureMap.Internal)getMixed()).getWrapper();
			case 1:
				// The non-core form is a java.util.Map view over the entry list.
				if (coreType) return getXMLNSPrefixMap();
				else return getXMLNSPrefixMap().map();
			case 2:
				if (coreType) return getXSISchemaLocation();
				else return getXSISchemaLocation().map();
			case 3:
				return getFeedSimulation();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID) {
			// Replaces the whole mixed content with the given value.
			case 0:
				((FeatureMap.Internal)getMixed()).set(newValue);
				return;
			case 1:
				((EStructuralFeature.Setting)getXMLNSPrefixMap()).set(newValue);
				return;
			case 2:
				((EStructuralFeature.Setting)getXSISchemaLocation()).set(newValue);
				return;
			case 3:
				setFeedSimulation((FeedSimulation)newValue);
				return;
		}
		super.eSet(featureID, newValue);
	}

	@Override
	public void eUnset(int featureID) {
		switch (featureID) {
			case 0:
				// Unsetting empties the collection, which makes eIsSet report false; the field
				// stays allocated.
				getMixed().clear();
				return;
			case 1:
				getXMLNSPrefixMap().clear();
				return;
			case 2:
				getXSISchemaLocation().clear();
				return;
			case 3:
				setFeedSimulation((FeedSimulation)null);
				return;
		}
		super.eUnset(featureID);
	}

	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID) {
			case 0:
				// Reads the field rather than calling getMixed, so the check never allocates; a
				// created but empty map counts as unset.
				return mixed != null && !mixed.isEmpty();
			case 1:
				return xMLNSPrefixMap != null && !xMLNSPrefixMap.isEmpty();
			case 2:
				return xSISchemaLocation != null && !xSISchemaLocation.isEmpty();
			case 3:
				// Goes through getFeedSimulation, which may allocate the mixed map and resolve a
				// proxy.
				return getFeedSimulation() != null;
		}
		return super.eIsSet(featureID);
	}

	@Override
	public String toString() {
		// Proxies print only the base description.
		if (eIsProxy()) return super.toString();

		StringBuffer result = new StringBuffer(super.toString());
		// Only the mixed map is appended, which also carries the FeedSimulation entry; the two
		// string maps are left out, and a never-accessed map prints as null.
		result.append(" (mixed: ");
		result.append(mixed);
		result.append(')');
		return result.toString();
	}

} //DocumentRootImpl
