/*
 * Supplies the authentication service currently in force through a single getter.
 */
package com.melnodor.sb.sbd;

/**
 * Gives the authentication service in force (the server's).
 */
public interface AuthServiceProvider {
    AuthService getAuthService();
}
