/*
 * Holds one parsed request on the sbd port: the request line, headers, query parameters and a body
 * buffer filled in later. Setters are called by the parser and getters by handlers. Header names
 * are lower-cased both when stored and when looked up. getBasicAuth extracts credentials from the
 * authorization header.
 */
package com.melnodor.sb.sbd.net;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The request line, headers and query parameters of one request on the sbd port, and its body
 * once the protocol handler has read it. Header names are kept lower-cased and looked up without
 * regard to case.
 */
public class HttpRequestMessage {
    private String method;
    private String path;
    private String protocol;
    /**
     * Insertion order is kept, so toString and getHeaders show headers as they were added.
     */
    private final Map<String, String> headers = new LinkedHashMap<String, String>();
    private final Map<String, String> parameters = new LinkedHashMap<String, String>();
    private ChannelBuffer body;

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public void addHeader(String name, String value) {
        // A repeated header replaces the earlier value under the same lower-cased key.
        headers.put(name.toLowerCase(), value);
    }

    /** @return the header's value, or null if the request has none */
    public String getHeader(String name) {
        return headers.get(name.toLowerCase());
    }

    public String getHeader(String name, String defaultValue) {
        String v = getHeader(name);
        return v == null ? defaultValue : v;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public void addParameter(String name, String value) {
        // Parameter names keep their case, and a repeated name replaces the earlier value.
        parameters.put(name, value);
    }

    public String getParameter(String name) {
        return parameters.get(name);
    }

    public Map<String, String> getParameters() {
        return parameters;
    }

    public ChannelBuffer getBody() {
        return body;
    }

    public void setBody(ChannelBuffer body) {
        this.body = body;
    }

    /**
     * @return {user, password} from an "Authorization: Basic" header, or an empty array when the
     *         request carries none (or one that can't be decoded)
     */
    public String[] getBasicAuth() {
        String auth = getHeader("authorization");
        // The scheme is matched without regard to case, so "basic " also matches.
        if (auth == null || !auth.regionMatches(true, 0, "Basic ", 0, 6)) {
            return new String[0];
        }
        String decoded;
        try {
            // The text after the six-character scheme is trimmed and decoded as Base64 into UTF-8.
            // Input that isn't valid Base64 yields an empty array.
            decoded = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return new String[0];
        }
        // Splits at the first colon, so the password may contain colons. For example, "user:pa:ss"
        // gives {"user", "pa:ss"}, and "user" alone gives {"user", ""}.
        int colon = decoded.indexOf(':');
        return colon == -1 ? new String[] { decoded, "" }
                           : new String[] { decoded.substring(0, colon), decoded.substring(colon + 1) };
    }

    @Override
    public String toString() {
        // The body and parameters are left out.
        return method + " " + path + " " + protocol + " " + headers;
    }
}
