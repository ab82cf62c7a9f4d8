/*
 * Makes a forwarding Driver with makeDriver; the wrapper itself is private. Registering the
 * returned Driver with DriverManager is left to the caller.
 */
package com.melnodor.sb.jdbc;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * DriverManager only hands out connections from drivers whose class its caller's class loader
 * can see. A driver loaded from an application's own jars is therefore registered through a
 * wrapper of a class from this loader, which forwards every call to it.
 */
public final class DriverFactory {

    private DriverFactory() {
    }

    public static Driver makeDriver(Driver driver) {
        // Each call makes a new wrapper, so wrapping the same driver twice gives two distinct
        // Drivers.
        return new DriverShim(driver);
    }

    private static final class DriverShim implements Driver {
        /**
         * The field is set once and never checked for null, so a null driver fails only when the
         * first call is forwarded.
         */
        private final Driver driver;

        DriverShim(Driver driver) {
            this.driver = driver;
        }

        /**
         * connect is forwarded as is. Under the JDBC contract, a driver returns null for a URL it
         * does not handle, and DriverManager then tries the next registered driver.
         */
        public Connection connect(String url, Properties info) throws SQLException {
            return driver.connect(url, info);
        }

        public boolean acceptsURL(String url) throws SQLException {
            return driver.acceptsURL(url);
        }

        public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException {
            return driver.getPropertyInfo(url, info);
        }

        public int getMajorVersion() {
            return driver.getMajorVersion();
        }

        public int getMinorVersion() {
            return driver.getMinorVersion();
        }

        public boolean jdbcCompliant() {
            return driver.jdbcCompliant();
        }

        /**
         * Even this optional method is forwarded, so the wrapped driver's
         * SQLFeatureNotSupportedException passes through unchanged.
         */
        public Logger getParentLogger() throws SQLFeatureNotSupportedException {
            return driver.getParentLogger();
        }

        @Override
        public String toString() {
            // The text shows the wrapped driver, so a listing of registered drivers reveals what
            // is behind each wrapper.
            return "shim for " + driver;
        }
    }
}
