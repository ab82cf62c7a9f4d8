/*
 * Gathers the static entry points that start a field mapping. map checks its inputs, fills in
 * defaults, and has a FieldMapBuilder for the target schema build the strategy from the source
 * schema. strictUnion and strictSuperset first work out a target schema from their inputs, then
 * return a builder for it with only the SUPERSET option and empty captures. Both strict forms
 * require shared fields to have identical complete data types and report conflicts as
 * TypecheckException. Null locations become Location.NOWHERE, so builders always receive a
 * location.
 */
package com.melnodor.sb.expr.mapper;

import com.melnodor.sb.Schema;
import com.melnodor.sb.SchemaUtil.CoercionOptions;
import com.melnodor.sb.internal.CapturedSchemas;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.qt.gen.QueryMetaData;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.Location;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Entry points for mapping tuples of one schema onto another by field name (the schema
 * matching used by streams, module ports, imported tables and coerced tuple values).
 */
public final class FieldMapUtil {

    /** The capture option in force when no option transforms captures. */
    public static final CoercionOptions NOT_CAPTURING_PLACEHOLDER = CoercionOptions.NOTHING;

    /**
     * The metadata fields of query tables, which take no part in capture matching under
     * {@link CoercionOptions#IGNORE_METADATA_FIELDS_FOR_CAPTURE} (nor does any "_SB__" field).
     */
    public static final Set<String> METADATA_FIELDS = Collections.unmodifiableSet(new HashSet<String>(java.util.Arrays.asList(
            QueryMetaData.ROW_MODIFY_COUNT_FIELD, QueryMetaData.TABLE_MODIFY_COUNT_FIELD, QueryMetaData.ROW_NUMBER_FIELD)));

    private FieldMapUtil() {
    }

    /** The name inputs are known by in messages and expressions: "input1", "input2", ... */
    public static String getDefaultInputName(int index) {
        // The index is zero-based: index 0 gives input1.
        return "input" + (index + 1);
    }

    /**
     * The mapping of tuples of schema from onto schema to (each field of to is read from the
     * field of from with its name, coerced where it may be), under the given options.
     *
     * @param captures the captured schemas bound so far (null for none)
     * @return the mapping; never null
     * @throws TypecheckException when from cannot be mapped onto to
     */
    public static FieldMapStrategy map(LocatedItem loc, Schema from, String fromDesc, Schema to, String toDesc,
            Set<CoercionOptions> options, CapturedSchemas captures) throws TypecheckException {
        // A null location becomes NOWHERE, null options become an empty set, and null captures
        // become a fresh empty CapturedSchemas. Only a null source schema is an error, and its
        // message names fromDesc.
        LocatedItem where = loc == null ? Location.NOWHERE : loc;
        if (from == null)
            throw new TypecheckException(where, "no schema for " + fromDesc);
        Set<CoercionOptions> opts = options == null ? EnumSet.noneOf(CoercionOptions.class) : options;
        CapturedSchemas caps = captures == null ? new CapturedSchemas() : captures;
        FieldMapBuilder builder = new FieldMapBuilder(where, to, toDesc, opts, caps);
        return builder.build(from, fromDesc, 0, where);
    }

    /**
     * A builder whose output schema is the union of the given schemas (the fields of the first,
     * then the new fields of the next ones); a field in several of them must have the same type
     * in each. Inputs lacking some of its fields get them null.
     */
    public static FieldMapBuilder strictUnion(LocatedItem loc, Schema... schemas) throws TypecheckException {
        return strictUnion(loc, null, schemas);
    }

    /** {@link #strictUnion(LocatedItem, Schema...)}, naming what is unioned (e.g. a stream) in messages. */
    public static FieldMapBuilder strictUnion(LocatedItem loc, String name, Schema... schemas) throws TypecheckException {
        LocatedItem where = loc == null ? Location.NOWHERE : loc;
        // A LinkedHashMap keeps first-seen order: the first schema's fields, then each later
        // schema's new fields in that schema's own order.
        Map<String, Schema.Field> union = new LinkedHashMap<String, Schema.Field>();
        String schemaName = null;
        for (Schema s : schemas) {
            // Null schemas are skipped, so strictUnion(loc, a, null) gives the fields of a alone.
            if (s == null)
                continue;
            // The union is named after the first non-null schema.
            if (schemaName == null)
                schemaName = s.getName();
            for (Schema.Field f : s.getFields()) {
                Schema.Field prev = union.get(f.getName());
                if (prev == null) {
                    union.put(f.getName(), f);
                } else if (!prev.getCompleteDataType().equals(f.getCompleteDataType())) {
                    throw new TypecheckException(where, MessageFormat.format(
                            "Cannot union schemas{0}: field {1} is {2} in one and {3} in another",
                            name == null ? "" : " of " + name, f.getName(), prev.getCompleteDataType(),
                            f.getCompleteDataType()));
                }
            }
        }
        // When no schema is non-null, the output has a null name and no fields.
        Schema out = new Schema(schemaName, new ArrayList<Schema.Field>(union.values()));
        return new FieldMapBuilder(where, out, name, EnumSet.of(CoercionOptions.SUPERSET), new CapturedSchemas());
    }

    /**
     * A builder whose output schema is whichever of the two schemas has all the fields of the
     * other (with the same types); an error when neither does.
     */
    public static FieldMapBuilder strictSuperset(LocatedItem loc, Schema a, Schema b) throws TypecheckException {
        LocatedItem where = loc == null ? Location.NOWHERE : loc;
        Schema out;
        // a is tried first, so when each contains the other (same names and types in any order), a
        // is the result.
        if (contains(a, b))
            out = a;
        else if (contains(b, a))
            out = b;
        else
            throw new TypecheckException(where, MessageFormat.format(
                    "Neither schema has all the fields of the other: {0} and {1}", describe(a), describe(b)));
        return new FieldMapBuilder(where, out, null, EnumSet.of(CoercionOptions.SUPERSET), new CapturedSchemas());
    }

    /** Whether big has every field of small, with the same type. */
    private static boolean contains(Schema big, Schema small) {
        for (Schema.Field f : small.getFields()) {
            Schema.Field g = big.findField(f.getName());
            // Each field is looked up by name in big. The first missing field or differing
            // complete type fails the check, and an empty small is contained in any schema.
            if (g == null || !g.getCompleteDataType().equals(f.getCompleteDataType()))
                return false;
        }
        return true;
    }

    private static String describe(Schema s) {
        List<String> fields = new ArrayList<String>();
        for (Schema.Field f : s.getFields())
            fields.add(f.getName() + " " + f.getCompleteDataType());
        // Each field appears as its name and complete data type, comma-separated inside
        // parentheses.
        return "(" + String.join(", ", fields) + ")";
    }
}
