/*
 * Decides for each request whether a client may run a command. Every request passes when the conf
 * turns authentication off. Otherwise the node's administration authenticator checks the user name
 * and password along with the client's address. The command and the extra parameters play no part,
 * and the URI, close and reset hooks do nothing.
 */
package com.melnodor.sb.security;

import java.net.InetAddress;
import java.util.List;

import com.melnodor.sb.client.StreamBaseURI;
import com.melnodor.sb.client.internal.XmlRpcCommands;
import com.melnodor.sb.sbd.AuthService;
import com.melnodor.sb.sbd.ConfFile;
import com.tibco.ep.security.dtm.admin.DTMAdminAuthenticator;

/**
 * Authentication of server clients through the node's security: a client must send a user name
 * and password that the node's administration authenticator (and so its realms) accepts.
 */
public class SecurityAuthService implements AuthService {
    /**
     * Read once from the conf in the constructor, so later changes to the conf do not change it.
     */
    private final SecurityProperties properties;

    public SecurityAuthService(ConfFile conf) {
        this.properties = new SecurityProperties(conf);
    }

    @Override
    public boolean hasPermission(InetAddress remoteAddress, String username, String password, XmlRpcCommands command,
        List<String> additionalParams) {
        // With authentication off, anonymous requests are allowed too.
        if (!properties.useAuthentication())
            return true;
        // A missing user name is refused without asking the authenticator.
        if (username == null)
            return false;
        String source = remoteAddress == null ? null : remoteAddress.getHostAddress();
        // A null password is sent as an empty string, and a null address is sent as a null source.
        return DTMAdminAuthenticator.getOrCreate().authenticate(username, password == null ? "" : password, source);
    }

    @Override
    public StreamBaseURI rewriteURI(StreamBaseURI baseURI) {
        return baseURI;
    }

    @Override
    public void close() {
    }

    @Override
    public void reset() {
    }
}
