/*
 * Model element for a trace source holding a column as a BigInteger, which has no unset or isSet
 * pair.
 */
package com.melnodor.sbfs1;

import java.math.BigInteger;
import org.eclipse.emf.ecore.EObject;

/**
 * A representation of the model object '<em><b>SourceTrace</b></em>' of the legacy (FS1) .sbfs format.
 */
public interface SourceTrace extends EObject {
	BigInteger getColumn();

	void setColumn(BigInteger value);

} // SourceTrace
