/*
 * Records one change between an old and a current value, each with its guid, tagged with a change
 * kind; every field is fixed at construction. findElement matches a path against the name of the
 * value on the requested side, and getGuidSegment takes the guid segment from the current value
 * or, failing that, the old one. equals compares all six fields, while hashCode uses only the name
 * and the two values, which keeps the two consistent.
 */
package com.melnodor.sb.ir.diff;

import com.google.common.base.Objects;
import com.melnodor.sb.ir.NamedIrObj;
import com.melnodor.sb.ir.metadata.GuidSegmentProvider;
import com.melnodor.sb.util.Util;

public class ChangeElement<T> implements IChangeElement<T> {
	
	private final String name;

	private final T currentValue;
	private final String currentGuid;

	private final T oldValue;
	private final String oldGuid;

	private final IChangeElement.ChangeType change;
	
	public ChangeElement(String name, IChangeElement.ChangeType change,
	             T currentValue, T oldValue, String currentGuid, String oldGuid) {

		this.name = name;
		
		this.currentValue = currentValue;
		this.currentGuid = currentGuid;
		
		this.oldValue = oldValue;
		this.oldGuid = oldGuid;

		this.change = change;
	}
	
	@Override
	public IChangeElement.ChangeType getChange() {
		return change;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public T getCurrentValue() {
		return currentValue;
	}

	@Override
	public T getOldValue() {
		return oldValue;
	}

	@Override
	public String getCurrentGuid() {
		return currentGuid;
	}

	@Override
	public String getOldGuid() {
		return oldGuid;
	}

	@Override
	public IChangeElement findElement(String path, ChangeSide side) {
		// Matches only when the value on the requested side is a NamedIrObj whose name equals
		// path; any other value gives a null segment, which never equals a non-null path.
		if (path.equals(getPathSegment(side))) {
			return this;
		}
		return null;
    }

	protected String getPathSegment(ChangeSide side) {
		// Any side other than OLD reads the current value.
		final T value = side == ChangeSide.OLD ? getOldValue() : getCurrentValue();

		if (value instanceof NamedIrObj) {
			final NamedIrObj namedObj = (NamedIrObj) value;
			return namedObj.getName();
		}

		return null;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		final ChangeElement that = (ChangeElement) o;

		return Util.equals(getName(), that.getName())
				&& Util.equals(getCurrentValue(), that.getCurrentValue())
				&& Util.equals(getCurrentGuid(),  that.getCurrentGuid())
				&& Util.equals(getOldValue(),     that.getOldValue())
				&& Util.equals(getOldGuid(),      that.getOldGuid())
				&& Util.equals(getChange(),       that.getChange());
	}

	@Override
	public String toString() {
		final char ch;

		// Any change kind other than the three listed prints as N; e.g. a MODIFICATION named x
		// with values 1 and 2 and guids g1 and g2 prints "x M 1(g1):2(g2)".
		switch (getChange()) {
			case ADDITION:
				ch = 'A';
				break;

			case MODIFICATION:
				ch = 'M';
				break;

			case DELETION:
				ch = 'D';
				break;

			default:
				ch = 'N';
				break;
		}

		return getName()
				+ " "           + ch
				+ " "           + getCurrentValue() + "(" + getCurrentGuid() + ")"
				+ ":"           + getOldValue()     + "(" + getOldGuid()     + ")";
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(name, currentValue, oldValue);
	}

	/**
	 * Get the guid segment this element should add to a Guid path.
	 *
	 * @return the guid segment of the current value if it provides one, otherwise
	 *         that of the old value, or null if neither provides one.
	 */
	@Override
	public String getGuidSegment() {
		// The current value wins, so the old value is consulted only when the current one is not a
		// provider, e.g. when it is null.
		if (currentValue instanceof GuidSegmentProvider) {
			final GuidSegmentProvider segmentProvider = (GuidSegmentProvider) currentValue;
			return segmentProvider.getGuidSegment();
		}

		if (oldValue instanceof GuidSegmentProvider) {
			final GuidSegmentProvider segmentProvider = (GuidSegmentProvider) oldValue;
			return segmentProvider.getGuidSegment();
		}

		return null;
	}
}
