/*
 * Chains operator resource resolvers in constructor order. The content and file lookups return the
 * first resolver's answer and move on only on ResourceNotFoundException. The listing methods merge
 * what all resolvers report. The chain counts as empty only when every resolver in it is empty.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.operator.ResourceNotFoundException;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Asks several operator resource resolvers in turn; the first that has the resource wins.
 */
public class MultiOperatorResourceResolver implements OperatorResourceResolver {
    /**
     * Null resolvers are dropped at construction, so the loops below never check for null.
     */
    private final List<OperatorResourceResolver> resolvers = new ArrayList<OperatorResourceResolver>();

    public MultiOperatorResourceResolver(OperatorResourceResolver... resolvers) {
        for (OperatorResourceResolver r : Arrays.asList(resolvers)) {
            if (r != null) {
                this.resolvers.add(r);
            }
        }
    }

    public InputStream getResourceContents(String name) throws ResourceNotFoundException, StreamBaseException {
        for (OperatorResourceResolver r : resolvers) {
            try {
                // Only ResourceNotFoundException moves the search on; any other
                // StreamBaseException or runtime error from a resolver stops it and propagates.
                return r.getResourceContents(name);
            } catch (ResourceNotFoundException e) {
                // try the next one
            }
        }
        // Also reached when the chain has no resolvers. For example, a chain built from (null,
        // null) throws at once.
        throw new ResourceNotFoundException(name);
    }

    public File getResourceFile(String name) throws ResourceNotFoundException {
        for (OperatorResourceResolver r : resolvers) {
            try {
                return r.getResourceFile(name);
            } catch (ResourceNotFoundException e) {
                // try the next one
            }
        }
        throw new ResourceNotFoundException(name);
    }

    public Collection<String> resolvedResources() {
        // The LinkedHashSet drops names that several resolvers report and keeps the order in which
        // each name was first seen.
        Collection<String> ret = new LinkedHashSet<String>();
        for (OperatorResourceResolver r : resolvers) {
            ret.addAll(r.resolvedResources());
        }
        return ret;
    }

    public List<File> getOperatorResourceSearchPath() {
        // A List keeps duplicates in resolver order, so a directory on two resolvers' paths
        // appears twice.
        List<File> ret = new ArrayList<File>();
        for (OperatorResourceResolver r : resolvers) {
            ret.addAll(r.getOperatorResourceSearchPath());
        }
        return ret;
    }

    public boolean isEmpty() {
        // With no resolvers the loop never runs and the answer is true, so an empty chain counts
        // as empty.
        for (OperatorResourceResolver r : resolvers) {
            if (!r.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public String toString() {
        return "MultiOperatorResourceResolver" + resolvers;
    }
}
