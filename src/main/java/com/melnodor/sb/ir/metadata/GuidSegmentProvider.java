/*
 * Lets an IR object name its own piece of a dotted guid path.
 */
package com.melnodor.sb.ir.metadata;

/**
 * Contributes one segment to a guid path (e.g. "box1.param"); null adds nothing.
 */
public interface GuidSegmentProvider
{
    String getGuidSegment();
}
