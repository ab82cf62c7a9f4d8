/*
 * Implements AuthService with no checks: every permission request succeeds and URIs pass through.
 */
package com.melnodor.sb.sbd;

import com.melnodor.sb.client.StreamBaseURI;
import com.melnodor.sb.client.internal.XmlRpcCommands;

import java.net.InetAddress;
import java.util.List;

/**
 * The authentication service when authentication is off: everyone may do everything.
 */
public class NullAuthenticator implements AuthService {
    @Override
    public boolean hasPermission(InetAddress remoteAddress, String username, String password, XmlRpcCommands command,
                                 List<String> additionalParams) {
        // Every address, user, password and command is allowed, whatever the arguments.
        return true;
    }

    @Override
    public StreamBaseURI rewriteURI(StreamBaseURI baseURI) {
        // The same URI object is returned unchanged.
        return baseURI;
    }

    @Override
    public void close() {
    }

    @Override
    public void reset() {
    }
}
