/*
 * Keeps one licence for the whole process in a volatile field. allowFeature copies it to a local
 * once, so a concurrent setLicense can't change it between the null test and hasFeature.
 */
package com.melnodor.sb.util.license;

/**
 * The licence in force in this JVM. With none loaded, the server runs as without licence
 * restrictions (no licence file is needed for normal operation); once a valid licence is loaded,
 * a feature is allowed only if it lists it.
 */
public class LicenseHolder {
    private static volatile SBLicenseFile license;

    private LicenseHolder() {
    }

    /**
     * @throws IllegalArgumentException for a licence that is not valid
     */
    public static void setLicense(SBLicenseFile newLicense) {
        // Null is accepted and clears the licence, which makes every feature allowed again.
        if (newLicense != null && !newLicense.isValid()) {
            throw new IllegalArgumentException(newLicense.getErrorMessage());
        }
        license = newLicense;
    }

    /** @return the licence loaded, or null */
    public static SBLicenseFile getLicense() {
        return license;
    }

    /**
     * @param feature e.g. "command line sbd", "security", "disk query tables"
     */
    public static boolean allowFeature(String feature) {
        SBLicenseFile l = license;
        // hasFeature lowercases the name, so the check ignores case.
        return l == null || l.hasFeature(feature);
    }
}
