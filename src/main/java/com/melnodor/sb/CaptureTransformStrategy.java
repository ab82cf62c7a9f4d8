/*
 * Maps each way of showing a module's capture fields to the schema coercion options used when a
 * schema crosses the module boundary, one set for each direction. RAW carries two empty sets, so
 * no capture coercion applies to it, while FLATTEN and NEST each carry exactly one option per
 * direction.
 */
package com.melnodor.sb;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

import com.melnodor.sb.SchemaUtil.CoercionOptions;

/**
 * How the capture fields of a module's schemas look from outside the module: kept as they are
 * (RAW), expanded into the captured fields (FLATTEN), or turned into tuple fields of the captured
 * schemas (NEST).
 */
public enum CaptureTransformStrategy {
    RAW(null, null),
    FLATTEN(CoercionOptions.CAPTURE_RAW_TO_FLAT, CoercionOptions.CAPTURE_FLAT_TO_RAW),
    NEST(CoercionOptions.CAPTURE_RAW_TO_NEST, CoercionOptions.CAPTURE_NEST_TO_RAW);

    private final Set<CoercionOptions> goingOut;
    private final Set<CoercionOptions> goingIn;

    CaptureTransformStrategy(CoercionOptions out, CoercionOptions in) {
        // A null option becomes an empty set rather than a null set, so callers can iterate either
        // set without a check. Both sets are wrapped unmodifiable because each constant, and so
        // each set, is shared by every caller.
        this.goingOut = Collections.unmodifiableSet(out == null ? EnumSet.noneOf(CoercionOptions.class) : EnumSet.of(out));
        this.goingIn = Collections.unmodifiableSet(in == null ? EnumSet.noneOf(CoercionOptions.class) : EnumSet.of(in));
    }

    /** The options that turn an internal schema into what outside sees. */
    public Set<CoercionOptions> getOptionsGoingOut() {
        return goingOut;
    }

    /** The options that turn what outside sends into the internal schema. */
    public Set<CoercionOptions> getOptionsGoingIn() {
        return goingIn;
    }
}
