/*
 * Lists the audit error kinds a caller may suppress; the key that applications use for each kind
 * comes from its constant name.
 */
package com.melnodor.sb.util;

/** The kinds of audit errors: problems of a module's placement that a caller may choose to suppress. */
public enum ErrorKind {
    /** The module's package does not match its directory. */
    INVALID_DIRECTORY_PATH,
    /** The module's type name does not match its file name. */
    INVALID_FILE_NAME,
    /** The module's type does not match its file suffix. */
    INVALID_FILE_SUFFIX,
    /** A data distribution policy named by the application is not valid. */
    INVALID_DATA_DISTRIBUTION_POLICY;

    /** The name used in applications to suppress this kind, e.g. "invalid-file-name". */
    public String getKey() {
        // Lower-cases the constant name and turns underscores into hyphens, so
        // INVALID_DATA_DISTRIBUTION_POLICY gives invalid-data-distribution-policy.
        return name().toLowerCase().replace('_', '-');
    }
}
