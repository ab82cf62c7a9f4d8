/*
 * Parses and formats StreamBase server addresses. The string constructor strips the scheme, splits
 * off the semicolon parameters, then takes the container, user info and port from what remains.
 * Credentials written before '@' go into the same parameter map as ;user= and ;password=. The
 * other constructors copy the given map, so an instance does not change after it is built. format
 * rebuilds text from the parts, so toString of a parsed URI can differ from its input. equals and
 * hashCode ignore case in the host only.
 */
package com.melnodor.sb.client;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * The address of a StreamBase server: {@code sb://[user:password@]host[:port][/container][;name=value]...}.
 * The scheme sbs:// means TLS. Parameter values are kept as written. The port defaults to 10000 and the container to "default". The
 * parameters user and password carry the credentials sent with each request.
 */
public class StreamBaseURI implements Serializable {
    private static final long serialVersionUID = 1L;

    public static final String SCHEME = "sb";
    public static final String SSL_SCHEME = "sbs";
    public static final int DEFAULT_PORT = 10000;
    public static final String DEFAULT_CONTAINER = "default";
    public static final String USER_PARAM = "user";
    public static final String PASSWORD_PARAM = "password";
    /** Parameters every URI may carry, besides those a caller names. */
    private static final Set<String> STANDARD_PARAMS = new HashSet<String>(Arrays.asList(USER_PARAM, PASSWORD_PARAM, "sb_stream"));

    /**
     * Has an empty container, so getEffectiveContainer reports "default"; fromEnvironment falls
     * back to it.
     */
    public static final StreamBaseURI DEFAULT_URI = new StreamBaseURI("localhost", DEFAULT_PORT);

    private final String host;
    private final int port;
    private final String container;
    private final boolean ssl;
    /**
     * A LinkedHashMap keeps parameters in the order they were parsed or given, and format writes
     * them back in that order.
     */
    private final Map<String, String> params;

    public StreamBaseURI(String host, int port) {
        this(host, "", port, false, null);
    }

    public StreamBaseURI(String host, String container, int port) {
        this(host, container, port, false, null);
    }

    public StreamBaseURI(String host, String container, int port, boolean ssl, Map<String, String> params) {
        this.host = host;
        // A null container is stored as "", so getContainer, format and equals never meet null.
        this.container = container == null ? "" : container;
        this.port = port;
        this.ssl = ssl;
        this.params = params == null ? new LinkedHashMap<String, String>() : new LinkedHashMap<String, String>(params);
    }

    /**
     * Parses a URI; any parameter name is accepted.
     */
    public StreamBaseURI(String uri) throws URIException {
        this(uri, null);
    }

    /**
     * Parses a URI whose parameters must be user, password, sb_stream or one of allowedParams.
     * A null set accepts any parameter.
     */
    public StreamBaseURI(String uri, Set<String> allowedParams) throws URIException {
        if (uri == null) {
            throw new URIException("Null StreamBase URI");
        }
        String s = uri.trim();
        final String rest;
        if (s.startsWith(SCHEME + "://")) {
            ssl = false;
            rest = s.substring(SCHEME.length() + 3);
        } else if (s.startsWith(SSL_SCHEME + "://")) {
            ssl = true;
            rest = s.substring(SSL_SCHEME.length() + 3);
        } else {
            throw new URIException("Invalid StreamBase URI (must start with sb:// or sbs://): " + uri);
        }
        params = new LinkedHashMap<String, String>();
        // A limit of -1 keeps trailing empty strings. parts[0] is the authority and path; the rest
        // are parameters. For example, "h;;a=1;" gives ["h","","a=1",""], and the loop skips the
        // empty entries.
        String[] parts = rest.split(";", -1);
        for (int i = 1; i < parts.length; i++) {
            if (parts[i].isEmpty()) {
                continue;
            }
            int eq = parts[i].indexOf('=');
            // Rejects a part with no '=' or an empty name: "=x" throws, while "a=" gives an empty
            // value. Only the first '=' splits, so a value may contain '='.
            if (eq <= 0) {
                throw new URIException("Invalid parameter \"" + parts[i] + "\" in StreamBase URI: " + uri);
            }
            String name = parts[i].substring(0, eq);
            // Names are checked only when a set was given; user, password and sb_stream always
            // pass.
            if (allowedParams != null && !STANDARD_PARAMS.contains(name) && !allowedParams.contains(name)) {
                throw new URIException("Unknown parameter \"" + name + "\" in StreamBase URI: " + uri);
            }
            // A repeated name keeps its last value.
            params.put(name, parts[i].substring(eq + 1));
        }
        // Parameters were parsed first, so user info before '@' overwrites ;user= and ;password=.
        String authority = parts[0];
        int slash = authority.indexOf('/');
        // Everything after the first slash is the container, further slashes included: "h:1/a/b"
        // gives "a/b".
        container = slash == -1 ? "" : authority.substring(slash + 1);
        if (slash != -1) {
            authority = authority.substring(0, slash);
        }
        // lastIndexOf lets user info contain '@'. The first colon in it then splits user from
        // password, so a password may contain ':'.
        int at = authority.lastIndexOf('@');
        if (at != -1) {
            String userInfo = authority.substring(0, at);
            authority = authority.substring(at + 1);
            int colon = userInfo.indexOf(':');
            // "u@h" sets only the user and leaves any ;password= value in place.
            params.put(USER_PARAM, colon == -1 ? userInfo : userInfo.substring(0, colon));
            if (colon != -1) {
                params.put(PASSWORD_PARAM, userInfo.substring(colon + 1));
            }
        }
        int colon = authority.lastIndexOf(':');
        // A ']' after the last colon marks a bracketed IPv6 literal with no port. "[::1]" keeps
        // the default port, "[::1]:9000" gives 9000, and with no ']' indexOf is -1.
        if (colon != -1 && authority.indexOf(']') < colon) {
            try {
                // "h:" parses "" and throws, so a trailing colon is an error, not the default
                // port.
                port = Integer.parseInt(authority.substring(colon + 1));
            } catch (NumberFormatException e) {
                throw new URIException("Invalid port in StreamBase URI: " + uri, e);
            }
            if (port <= 0 || port > 65535) {
                throw new URIException("Invalid port in StreamBase URI: " + uri);
            }
            authority = authority.substring(0, colon);
        } else {
            port = DEFAULT_PORT;
        }
        if (authority.isEmpty()) {
            throw new URIException("No host in StreamBase URI: " + uri);
        }
        host = authority;
    }

    /**
     * @return the URI in the environment variable STREAMBASE_SERVER, or DEFAULT_URI when it is
     *         unset or invalid
     */
    public static StreamBaseURI fromEnvironment() {
        String env = System.getenv("STREAMBASE_SERVER");
        // A blank value counts as unset; a value that fails to parse is dropped silently at 141.
        if (env != null && !env.trim().isEmpty()) {
            try {
                return new StreamBaseURI(env);
            } catch (URIException e) {
                // fall through to the default
            }
        }
        return DEFAULT_URI;
    }

    /**
     * @return true if the text starts with a StreamBase URI scheme
     */
    public static boolean hasPrefix(String uri) {
        // Unlike the constructor, it does not trim, so leading spaces give false.
        return uri != null && (uri.startsWith(SCHEME + "://") || uri.startsWith(SSL_SCHEME + "://"));
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    /** @return the container, "" when the URI names none */
    public String getContainer() {
        return container;
    }

    /** @return the container this URI addresses, "default" when it names none */
    public String getEffectiveContainer() {
        return container.isEmpty() ? DEFAULT_CONTAINER : container;
    }

    public boolean isSSL() {
        return ssl;
    }

    public Map<String, String> getParams() {
        return Collections.unmodifiableMap(params);
    }

    public String getParam(String name) {
        return params.get(name);
    }

    public String getUser() {
        return params.get(USER_PARAM);
    }

    public String getPassword() {
        return params.get(PASSWORD_PARAM);
    }

    /**
     * @return the URI with the password masked, for messages
     */
    public String safeString() {
        return format(null, true);
    }

    @Override
    public String toString() {
        return format(null, false);
    }

    /**
     * @param streamPath a stream on this server
     * @return the URI naming that stream through its sb_stream parameter
     */
    public String toString(String streamPath) {
        return format(streamPath, false);
    }

    private String format(String streamPath, boolean maskPassword) {
        StringBuilder b = new StringBuilder(ssl ? SSL_SCHEME : SCHEME).append("://").append(host);
        b.append(':').append(port).append('/').append(container);
        for (Map.Entry<String, String> e : params.entrySet()) {
            // When a stream path is given, any stored sb_stream is skipped, so exactly one
            // appears, at the end.
            if (streamPath != null && "sb_stream".equals(e.getKey())) {
                continue;
            }
            // Only the password value is replaced; the user and other parameters are written as
            // stored.
            String v = maskPassword && PASSWORD_PARAM.equals(e.getKey()) ? "*****" : e.getValue();
            b.append(';').append(e.getKey()).append('=').append(v);
        }
        if (streamPath != null) {
            b.append(";sb_stream=").append(streamPath);
        }
        return b.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof StreamBaseURI)) {
            return false;
        }
        StreamBaseURI u = (StreamBaseURI) o;
        // Host compares without case; container and parameters (user and password included)
        // compare exactly.
        return port == u.port && ssl == u.ssl && host.equalsIgnoreCase(u.host) && container.equals(u.container)
            && params.equals(u.params);
    }

    @Override
    public int hashCode() {
        // Lower-casing the host keeps the hash consistent with equals' case-insensitive host.
        return Objects.hash(host.toLowerCase(), port, container, ssl, params);
    }
}
