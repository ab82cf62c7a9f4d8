/*
 * Gathers the string names used by EventFlow XML and by legacy operator params into one nested
 * interface and one utility class. The two enums turn their constants into lower-case names, so
 * printing or concatenating a constant gives the XML text directly. QtParams builds param names by
 * adding fixed prefixes and suffixes to a role or a map name. None of these types holds any state.
 */
package com.melnodor.sb.ir.util;

/**
 * Names shared by the EventFlow XML reader and writer and by the typecheckers that read legacy
 * operator params.
 */
public interface EventFlowXmlConstants
{
    /**
     * Target lists: each section selects all or none of the fields of its input, then applies
     * field changes, each written as an element named after its action.
     */
    interface TargetListParams
    {
        /**
         * Types nested in an interface are implicitly public and static, so Selection and Action
         * can be reached as TargetListParams.Selection and TargetListParams.Action without any
         * instance.
         */
        enum Selection
        {
            ALL,
            NONE;

            public String getName()
            {
                // Lower-cases the constant's name, so ALL gives "all" and NONE gives "none";
                // renaming a constant changes the name it yields.
                return name().toLowerCase();
            }

            @Override
            public String toString()
            {
                // Matches getName, so string concatenation and printing give the lower-case form
                // rather than the upper-case constant name.
                return getName();
            }
        }

        enum Action
        {
            INCLUDE,
            REMOVE,
            REPLACE,
            DECLARE,
            SET;

            /**
             * The XML element name of a change with this action.
             */
            public String getName()
            {
                return name().toLowerCase();
            }

            @Override
            public String toString()
            {
                return getName();
            }
        }
    }

    /**
     * Legacy param names of the query operator, built from a role ("input", "table", "new",
     * "old", "current") or a map name.
     */
    final class QtParams
    {
        /**
         * The private constructor keeps the class from being instantiated; it has only static
         * builders.
         */
        private QtParams()
        {
        }

        /** "input" gives "input-prefix". */
        public static String suffixWithPrefix(String role)
        {
            // No null check is made: a null role is concatenated as the text "null", giving
            // "null-prefix".
            return role + "-prefix";
        }

        /** "new" gives "delta-new-prefix". */
        public static String asDeltaPrefix(String role)
        {
            return "delta-" + role + "-prefix";
        }

        /** "new" gives "delta-output-new": whether the delta output includes that role. */
        public static String prefixWithDeltaOutput(String role)
        {
            return "delta-output-" + role;
        }

        /** "update" gives "update-field". */
        public static String suffixWithField(String mapName)
        {
            return mapName + "-field";
        }

        /** "update" gives "update-value". */
        public static String suffixWithValue(String mapName)
        {
            return mapName + "-value";
        }
    }
}
