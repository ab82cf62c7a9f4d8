/*
 * Each warning pairs one kind from a fixed enum with a location and a message, all held by the
 * Audit base class. The enum also yields each kind's suppression key and filters warning
 * collections by a set of kinds.
 */
package com.melnodor.sb.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;

/** A typecheck warning of some {@link WarningKind}, at a location. */
public class Warning extends Audit<Warning.WarningKind> {

    /** The kinds of warnings; an application may suppress kinds by name (annotations/suppress-warning). */
    public enum WarningKind {
        CONSTANT_NOT_STATIC,
        CONTAINER_CONNECTION_MISSING_ENDPOINT,
        DEFAULT_PACKAGE,
        DEPRECATED,
        DYNAMIC_VARIABLE_DUPLICATE,
        MISSING_TYPE_METADATA,
        NAME_SHADOWING,
        NOT_MONOTONIC,
        OVERRIDING_TRANSACTION_ISOLATION_LEVEL,
        TABLE_PLANNING,
        TARGETLIST_FIELDMAP_LOSES_INFO,
        UNCONNECTED_ERROR_PORT_OR_STREAM,
        UNUSED_IMPORT,
        AMBIGUOUS_FIELD_REFERENCE;

        /**
         * The warnings about a module's own declarations (its type information, package and
         * imports); these are the ones reported again for a module used from another.
         */
        public static final EnumSet<WarningKind> PREAMBLE_WARNINGS = EnumSet.of(MISSING_TYPE_METADATA, DEFAULT_PACKAGE, UNUSED_IMPORT);

        /** The name used in applications to suppress this kind, e.g. "unused-import". */
        public String getKey() {
            // Lower-cases the constant name and turns underscores into hyphens, so
            // AMBIGUOUS_FIELD_REFERENCE gives "ambiguous-field-reference".
            return name().toLowerCase().replace('_', '-');
        }

        /** The warnings whose kind is in kinds, in order. */
        public static List<Warning> newFilteredList(Collection<? extends Warning> warnings, EnumSet<WarningKind> kinds) {
            List<Warning> ret = new ArrayList<Warning>();
            // Keeps the input's iteration order and any duplicates, and leaves the input
            // unchanged. An empty kinds set yields an empty list.
            for (Warning w : warnings)
                if (kinds.contains(w.getKind()))
                    ret.add(w);
            return ret;
        }
    }

    public Warning(WarningKind kind, LocatedItem loc, CharSequence message) {
        super(kind, loc, message);
    }
}
