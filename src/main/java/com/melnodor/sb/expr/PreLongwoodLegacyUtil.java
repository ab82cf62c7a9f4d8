/*
 * Static helpers that copy ParamMap entries, by index, into located triples or name/expression
 * pairs, and turn a Loc value into a LocatedString. Each conversion keeps the source locations, so
 * later errors can point back at the original parameters.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.runtime.ParamMap;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Pair;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map.Entry;

public class PreLongwoodLegacyUtil {
    /**
     * Groups an enabled flag, a field name and a value; its location covers all three parts.
     */
    public static class ExplicitlySelectedValue implements LocatedItem {
        public final LocatedString enabled;
        public final LocatedString name;
        public final LocatedString value;

        public ExplicitlySelectedValue(LocatedString selected, LocatedString field,
                LocatedString value) {
            enabled = selected;
            name = field;
            this.value = value;
        }

        @Override
        public String toString() {
            return MessageFormat.format("{0}: \"{1}\" <- \"{2}\"", enabled, name, value);
        }

        @Override
        public Location getLocation() {
            // The superset of the three parts' locations, so an error reported on the whole triple
            // spans enabled flag, name and value.
            return Location.superSet(enabled, name, value);
        }
    }

    /**
     * Produces one triple per index, taking the aux entry as the enabled flag, the key as the name
     * and the value as the value; an empty map gives an empty list.
     */
    public static List<ExplicitlySelectedValue> paramMapToOutputTripleList(final ParamMap paramMap) {
        List<ExplicitlySelectedValue> outputTriples =
            new ArrayList<ExplicitlySelectedValue>();
        for (int i = 0; i < paramMap.size(); ++i) {
            outputTriples.add(new ExplicitlySelectedValue(
                    paramMap.getAux(i),
                    paramMap.getKey(i),
                    paramMap.getValue(i)));
        }
        return outputTriples;
    }

    /**
     * Produces key/value pairs in index order and ignores the aux entries.
     */
    public static List<Entry<LocatedString,LocatedString>> paramMapToEntryList(
            final ParamMap paramMap) {
        List<Entry<LocatedString,LocatedString>> outputExpression =
            new ArrayList<Entry<LocatedString,LocatedString>>();
        for (int i = 0; i < paramMap.size(); ++i) {
            outputExpression.add(Pair.create(paramMap.getKey(i), paramMap.getValue(i)));
        }
        return outputExpression;
    }

    /**
     * The private constructor keeps this holder of static methods from being instantiated.
     */
    private PreLongwoodLegacyUtil() {}

    /**
     * Convert a Loc<T> to a LocatedString using .toString() to create the String value,
     * e.g. Loc<Integer> to LocatedString. If obj is null, null is returned.
     * @param obj the located value to convert
     * @return converted object or null
     */
    public static <T> LocatedString locToLocString(Loc<T> obj) {
        if (obj == null) {
            return null;
        }
        // The result keeps the Loc's location; a non-null Loc holding a null value makes the
        // toString call throw NullPointerException.
        return LocatedString.wrap(obj.getValue().toString(), obj.getLocation());
    }
}
