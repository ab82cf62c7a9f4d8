/*
 * Renames legacy aggregate dimension params into their indexed form and returns the result as a
 * new sorted map.
 */
package com.melnodor.sb.ir.xml;

import com.melnodor.sb.util.LocatedString;

import java.util.Map;
import java.util.TreeMap;

/**
 * Upgrades the params of an aggregate operator written by older versions, which had a single
 * window dimension with unindexed names ("dimension-type" rather than "dimension-type.0").
 */
public class AggregateParamsXml
{
    private static final String DIMENSION_PREFIX = "dimension-";

    /**
     * A copy of params with every unindexed "dimension-*" name given index 0, unless the indexed
     * name is already there.
     */
    public static Map<String, LocatedString> upgradeParams(Map<String, LocatedString> params)
    {
        // The result is a TreeMap, so it is ordered by name whatever the input's order, and the
        // input map is never changed.
        Map<String, LocatedString> ret = new TreeMap<String, LocatedString>();
        for (Map.Entry<String, LocatedString> entry : params.entrySet())
        {
            String name = entry.getKey();
            // For example, {"dimension-type": a} becomes {"dimension-type.0": a}. If
            // "dimension-type.0" is also present, both entries keep their names and neither
            // overwrites the other. A name that already contains a dot is never renamed.
            if (name.startsWith(DIMENSION_PREFIX) && name.indexOf('.') < 0
                    && !params.containsKey(name + ".0"))
                name = name + ".0";
            ret.put(name, entry.getValue());
        }
        return ret;
    }
}
