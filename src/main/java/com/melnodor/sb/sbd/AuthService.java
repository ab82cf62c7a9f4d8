/*
 * Sets the contract for authentication and authorization in sbd. hasPermission decides each
 * command from the client's address, credentials and parameters. rewriteURI adds credentials to
 * the URI the server's own clients connect with. reset drops cached data and close ends the
 * service.
 */
package com.melnodor.sb.sbd;

import com.melnodor.sb.client.StreamBaseURI;
import com.melnodor.sb.client.URIException;
import com.melnodor.sb.client.internal.XmlRpcCommands;
import com.melnodor.sb.xmlrpc.AuthenticationException;

import java.net.InetAddress;
import java.util.List;

/**
 * Decides whether a user may run a command on sbd (XML-RPC calls, enqueue and subscribe).
 */
public interface AuthService {
    /**
     * @param remoteAddress the client's address, null when unknown
     * @param username null when the client sent no credentials
     * @param command the command, null when it is none sbd knows
     * @param additionalParams the command's parameters
     */
    boolean hasPermission(InetAddress remoteAddress, String username, String password, XmlRpcCommands command,
                          List<String> additionalParams) throws AuthenticationException;

    /**
     * @return the URI the server's own clients (container connections) use, with the
     *         credentials they need added
     */
    StreamBaseURI rewriteURI(StreamBaseURI baseURI) throws URIException;

    /**
     * Ends the service's use.
     */
    void close();

    /** Drops what the service has cached (e.g. the password file is read again). */
    void reset();
}
