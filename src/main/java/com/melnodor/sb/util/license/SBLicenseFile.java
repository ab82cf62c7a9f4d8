/*
 * Reads a licence properties file and decides once, in the constructor, whether it is valid.
 * Features are collected first; check then runs its tests in order (form, version, expiry),
 * returns the first failing message and may record a warning along the way. isValid and hasFeature
 * depend only on that stored message. findLicense only locates a file, and callers build an
 * instance from it to pass to LicenseHolder.setLicense.
 */
package com.melnodor.sb.util.license;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.util.Msg;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Properties;
import java.util.Set;

/**
 * A licence file: properties holding the licensed features (features=a,b,c), the release it is
 * for (version=major.minor), an expiry date (expires=yyyy-mm-dd) and a signature over them.
 * A licence is valid only if its signature verifies; this build carries no verification key, so a
 * licence file found on disk is reported invalid with the reason, and nothing is granted from it.
 * sbd needs no licence file for normal operation.
 */
public class SBLicenseFile {
    /** System property and environment variable naming the licence file. */
    public static final String LICENSE_FILE_PROPERTY = "streambase.license-file";
    /**
     * Used when the system property is not set.
     */
    public static final String LICENSE_FILE_ENV = "STREAMBASE_LICENSE_FILE";
    /**
     * Looked up in the etc directory under the home directory.
     */
    public static final String DEFAULT_NAME = "sblicense.txt";

    /** Days before expiry from which a warning is given. */
    private static final int WARNING_DAYS = 30;

    /** The licence file can't be read. */
    public static class LicenseFileException extends Exception {
        private static final long serialVersionUID = 1L;

        public LicenseFileException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    private final File file;
    /**
     * Keeps file order, drops duplicates, and holds names lowercased.
     */
    private final Set<String> features = new LinkedHashSet<String>();
    /**
     * Null means valid; set only by the constructor.
     */
    private String errorMessage;
    /**
     * Set only by check when expiry is near, and can be set alongside an error.
     */
    private String warningMessage;

    /**
     * Reads and checks the file.
     *
     * @param serverVersion the running release, e.g. "11.1.0"
     */
    public SBLicenseFile(File file, String serverVersion) throws LicenseFileException {
        this.file = file;
        Properties p = new Properties();
        // The stream is closed either way. A missing file is a FileNotFoundException, an
        // IOException, so it is reported here too.
        try (InputStream in = new FileInputStream(file)) {
            p.load(in);
        } catch (IOException e) {
            throw new LicenseFileException(Msg.format("Unable to read license file {0}: {1}", file, e.getMessage()), e);
        }
        // For example, "features=Security, Disk Query Tables,," gives {"security", "disk query
        // tables"}. A missing key reads as "" and adds nothing.
        for (String f : p.getProperty("features", "").split(",")) {
            if (!f.trim().isEmpty()) {
                features.add(f.trim().toLowerCase());
            }
        }
        errorMessage = check(p, serverVersion);
    }

    private String check(Properties p, String serverVersion) {
        String version = p.getProperty("version");
        // Both keys must be present before anything else is checked.
        if (version == null || p.getProperty("signature") == null) {
            return Msg.format("License file {0} is not a license: it lacks a version or a signature", file);
        }
        // Only major.minor is compared: server "11.1.0" matches licence "11.1" but not "11.2". A
        // null server version skips this test.
        if (serverVersion != null && !majorMinor(serverVersion).equals(majorMinor(version))) {
            return Msg.format("License file {0} is for version {1}, not {2}", file, version, serverVersion);
        }
        String expires = p.getProperty("expires");
        // Expiry is optional; without it, the date tests are skipped.
        if (expires != null) {
            try {
                LocalDate end = LocalDate.parse(expires.trim());
                // Expiry is strictly before today, so a licence is still accepted on its expiry
                // date.
                if (end.isBefore(LocalDate.now())) {
                    return Msg.format("License file {0} expired on {1}", file, expires);
                }
                // A licence expiring in 10 days gets a warning; one expiring in 40 days gets none.
                // Either way, checking goes on.
                if (end.isBefore(LocalDate.now().plusDays(WARNING_DAYS))) {
                    warningMessage = Msg.format("License file {0} expires on {1}", file, expires);
                }
            } catch (DateTimeParseException e) {
                // LocalDate.parse needs the ISO year-month-day form; surrounding spaces are
                // trimmed first.
                return Msg.format("License file {0} has an invalid expiry date: {1}", file, expires);
            }
        }
        return Msg.format("License file {0} cannot be verified: this build has no license verification key", file);
    }

    private static String majorMinor(String version) {
        String[] parts = version.trim().split("\\.");
        // Split on a literal dot: "11.1.0" gives "11.1", and "11" has one part, so it is returned
        // as is.
        return parts.length >= 2 ? parts[0] + "." + parts[1] : version.trim();
    }

    /**
     * @return the licence file sbd should use: the file named by -Dstreambase.license-file or
     *         STREAMBASE_LICENSE_FILE, else sblicense.txt in $STREAMBASE_HOME/etc; null if there
     *         is none
     * @throws StreamBaseException if a file is named explicitly but does not exist
     */
    public static File findLicense() throws StreamBaseException {
        // The property wins, and the environment variable serves as its default.
        String named = System.getProperty(LICENSE_FILE_PROPERTY, System.getenv(LICENSE_FILE_ENV));
        if (named != null && !named.isEmpty()) {
            File f = new File(named);
            // The path must be a regular file, so a directory also throws. The message shows the
            // absolute path.
            if (!f.isFile()) {
                throw new StreamBaseException(Msg.format("License file {0} does not exist", f.getAbsolutePath()));
            }
            return f;
        }
        // Unlike InternalProperties.StreamBase.HOME, there is no fallback to the working directory
        // here.
        String home = System.getProperty("streambase.home", System.getenv("STREAMBASE_HOME"));
        if (home != null) {
            File f = new File(new File(home, "etc"), DEFAULT_NAME);
            if (f.isFile()) {
                return f;
            }
        }
        // Null tells the caller to run with no licence loaded.
        return null;
    }

    public File getFile() {
        return file;
    }

    public boolean isValid() {
        return errorMessage == null;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public boolean hasWarnings() {
        return warningMessage != null;
    }

    public String getWarningMessage() {
        return warningMessage;
    }

    /** @return the features the file lists (granted only if the licence is valid) */
    public Set<String> getFeatures() {
        // Callers get a read-only view and cannot add features.
        return Collections.unmodifiableSet(features);
    }

    public boolean hasFeature(String feature) {
        // The feature must not be null. Matching ignores case, because stored names are
        // lowercased.
        return isValid() && features.contains(feature.toLowerCase());
    }
}
