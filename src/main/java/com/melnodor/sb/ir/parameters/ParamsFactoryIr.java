/*
 * Maps an operator type string to a new, empty params object. Both public entry points funnel into
 * create, which rejects a missing or blank type, normalizes it with getNormalizedType and switches
 * on the result. Any type not listed, including a misspelled one, gets GenericOpParamsIr. The
 * class has only static methods and a private constructor, so it is never instantiated.
 */
package com.melnodor.sb.ir.parameters;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.XmlLocation;

import org.w3c.dom.Element;

/**
 * Creates the parameters object of an operator from its type. Types whose parameters have no
 * structure of their own (map, filter, heartbeat, ...) get GenericOpParamsIr, which keeps them as
 * legacy params.
 */
public final class ParamsFactoryIr
{
    private ParamsFactoryIr()
    {
    }

    /**
     * The type as the typecheckers know it: trimmed and lower case, with old names replaced
     * ("sequenceid" by "seqnum", "java-operator" by "java").
     */
    public static LocatedString getNormalizedType(LocatedString type)
    {
        // Null passes through as null; create checks for null before it calls this.
        if (type == null)
            return null;
        // For example, "  SequenceID " becomes "sequenceid" here and then "seqnum" below. The
        // result keeps the location of the input.
        String t = type.getString().trim().toLowerCase();
        if (t.equals("sequenceid"))
            t = "seqnum";
        else if (t.equals("java-operator"))
            t = "java";
        return LocatedString.wrap(t, type);
    }

    /**
     * Empty parameters for a new operator of the given type.
     */
    public static OpParamsIr createNewParams(String type) throws StreamBaseException
    {
        // A new operator has no source position, so both the type and the params are located at
        // Location.NOWHERE.
        return create(LocatedString.wrap(type, Location.NOWHERE), Location.NOWHERE);
    }

    /**
     * Empty parameters for an operator of the given type read from elt; the caller then visits
     * them with the XML reader.
     */
    public static OpParamsIr createParamsForDeserialize(LocatedString type, Element elt) throws StreamBaseException
    {
        // Uses the type string's own location for errors and for the new params. It falls back to
        // the element's location only when the type is null, which create then rejects.
        return create(type, type != null ? type : XmlLocation.forNode(elt));
    }

    private static OpParamsIr create(LocatedString type, LocatedItem location) throws StreamBaseException
    {
        // Checked before normalizing, which would fail on null; a type made only of spaces is
        // rejected too.
        if (type == null || type.getString().trim().isEmpty())
            throw new StreamBaseException(location, "Operator has no type");
        // Case labels must be normalized forms: input "sequenceid" is matched as "seqnum", and
        // "java-operator" as "java".
        switch (getNormalizedType(type).getString())
        {
        case "aggregate":
            return new AggregateParamsIr(location);
        case "bsort":
            return new BSortParamsIr(location);
        case "gather":
            return new GatherParamsIr(location);
        case "java":
            return new JavaParamsIr(location);
        case "jdbc":
            return new JdbcParamsIr(location);
        case "join":
            return new JoinParamsIr(location);
        case "merge":
            return new MergeParamsIr(location);
        case "pattern":
            return new PatternParamsIr(location);
        case "query":
            return new QueryOperatorParamsIr(location);
        case "seqnum":
            return new SeqNumParamsIr(location);
        case "sequence":
            return new SequenceParamsIr(location);
        case "split":
            return new SplitParamsIr(location);
        case "union":
            return new UnionParamsIr(location);
        case "iterate":
            return new IterateParamsIr(location);
        case "decision-table":
            return new DecisionTableParamsIr(location);
        case "tibco-ams":
            return new TibcoAMSParamsIr(location);
        case "materializedwindow:operator":
            return new WindowsParamsIr(location);
        // Everything unlisted, such as "map" or "filter", keeps its params as legacy params.
        default:
            return new GenericOpParamsIr(location);
        }
    }
}
