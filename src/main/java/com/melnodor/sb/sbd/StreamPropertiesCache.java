/*
 * Declares a lookup of subscribed streams' properties by logical path or by stream hash.
 */
package com.melnodor.sb.sbd;

import com.melnodor.sb.StreamProperties;
import com.melnodor.sb.util.ByteString;
import com.melnodor.sb.util.Path;

/**
 * StreamProperties of a client's subscriptions, found by logical path or by stream hash.
 */
public interface StreamPropertiesCache {
    /** @return the properties previously held for the same path, or null */
    StreamProperties add(StreamProperties props);

    /**
     * Looks up properties by stream hash rather than by path.
     */
    StreamProperties get(ByteString hash);

    StreamProperties get(Path path);

    /** @return true if properties for the path were held */
    boolean remove(Path path);
}
