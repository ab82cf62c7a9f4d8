/*
 * Holds the name = value pairs of one parameter clause and checks them while it is built. Each
 * name must be one of the accepted names, compared without regard to case, and no name may appear
 * twice. Callers can then look up a pair by name, walk the pairs in the order written, or take
 * them as an ordered map from name to value.
 */
package com.melnodor.sb.streamsql;

import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The parameters of one WITH PARAMETERS, APPLY (...) or CREATE PARAMETERS clause. */
public class SSQLParameterList implements LocatedItem {

    /**
     * Kept in the order written; getPairs and getParametersAsMap both follow this order.
     */
    private final List<SSQLParameterPair> pairs;
    private final Location location;

    /**
     * @param validParams the names this clause accepts (any case); none means any name
     * @throws SSQLException for a name not among {@code validParams}, or a name given twice
     */
    public SSQLParameterList(List<SSQLParameterPair> pairs, Location location, String... validParams)
            throws SSQLException {
        this.pairs = pairs;
        this.location = location;
        for (int i = 0; i < pairs.size(); i++) {
            SSQLParameterPair p = pairs.get(i);
            String name = p.getName().getString();
            // An empty validParams skips this check, so any name passes. With validParams
            // {"size"}, "SIZE" passes and "width" throws at the name's location.
            if (validParams.length > 0 && !contains(validParams, name)) {
                throw new SSQLException(Msg.format("Unknown parameter {0}", name), p.getNameLocation());
            }
            // Compares each pair only with the pairs before it, so the error points at the second
            // occurrence. For a, B, b, the pair at index 2 fails against B.
            for (int j = 0; j < i; j++) {
                if (pairs.get(j).getName().getString().equalsIgnoreCase(name)) {
                    throw new SSQLException(Msg.format("Duplicate parameter {0}", name), p.getNameLocation());
                }
            }
        }
    }

    private static boolean contains(String[] names, String name) {
        for (String n : names) {
            if (n.equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    /** The pair named {@code name} (any case), or null. */
    public SSQLParameterPair get(String name) {
        // Returns the first match. The constructor has already rejected names that differ only in
        // case, so at most one pair can match.
        for (SSQLParameterPair p : pairs) {
            if (p.getName().getString().equalsIgnoreCase(name)) {
                return p;
            }
        }
        return null;
    }

    public List<SSQLParameterPair> getPairs() {
        // A read-only view over the list given to the constructor.
        return Collections.unmodifiableList(pairs);
    }

    /** Name to value, in the order written. */
    public Map<LocatedString, LocatedString> getParametersAsMap() {
        // LinkedHashMap keeps the written order. The keys are the pairs' located names, and a pair
        // without a value maps to null.
        Map<LocatedString, LocatedString> ret = new LinkedHashMap<LocatedString, LocatedString>();
        for (SSQLParameterPair p : pairs) {
            ret.put(p.getName(), p.getValue());
        }
        return ret;
    }

    @Override
    public Location getLocation() {
        return location;
    }
}
