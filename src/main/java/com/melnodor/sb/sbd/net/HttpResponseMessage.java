/*
 * Builds one response on the sbd port. Factories or setters fill in the code, headers and body.
 * createHeader renders the status line and headers as UTF-8 bytes, and the caller writes the body
 * after them. Headers keep their insertion order.
 */
package com.melnodor.sb.sbd.net;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A response on the sbd port: status line, headers and an optional body. createHeader gives the
 * bytes of the status line and headers; the body is written after them.
 */
public class HttpResponseMessage {
    /** The bytes that end a header block. */
    public static final byte[] ENDOFHEADER = { '\r', '\n', '\r', '\n' };

    /**
     * Stays 200 unless a factory or setResponseCode changes it.
     */
    private int responseCode = 200;
    private String reason;
    private final Map<String, String> headers = new LinkedHashMap<String, String>();
    /**
     * Starts as an empty buffer rather than null.
     */
    private ByteBuffer body = ByteBuffer.allocate(0);

    /**
     * @return a 200 response of the given content type and body
     */
    public static HttpResponseMessage OK(String contentType, String body) {
        HttpResponseMessage r = new HttpResponseMessage();
        // No Content-Length header is added here, unlike in FORBIDDEN.
        r.setBody(ByteBuffer.wrap(body.getBytes(StandardCharsets.UTF_8)));
        r.addHeader("Content-Type", contentType);
        return r;
    }

    /**
     * @return a 403 response whose reason phrase is the message (the X-SB handshake sends the
     *         header alone)
     */
    public static HttpResponseMessage FORBIDDEN(String message) {
        HttpResponseMessage r = new HttpResponseMessage();
        r.setResponseCode(403);
        // Line breaks become spaces so the reason phrase stays on the single status line.
        r.reason = message.replace('\r', ' ').replace('\n', ' ');
        r.setBody(ByteBuffer.wrap(message.getBytes(StandardCharsets.UTF_8)));
        r.addHeader("Content-Type", "text/plain");
        // The length is the body's UTF-8 byte count, which can exceed the message's character
        // count.
        r.addHeader("Content-Length", String.valueOf(r.body.remaining()));
        return r;
    }

    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public void addHeader(String name, String value) {
        headers.put(name, value);
    }

    public void setBody(ByteBuffer body) {
        this.body = body;
    }

    public ByteBuffer getBody() {
        return body;
    }

    /**
     * @return the status line and headers, ending with an empty line, ready to write
     */
    public ByteBuffer createHeader() {
        // Without an explicit reason, the default phrase is used; for example, 404 renders as
        // "HTTP/1.1 404 Not Found\r\n".
        StringBuilder b = new StringBuilder("HTTP/1.1 ").append(responseCode).append(' ')
            .append(reason != null ? reason : reasonPhrase(responseCode)).append("\r\n");
        for (Map.Entry<String, String> e : headers.entrySet()) {
            b.append(e.getKey()).append(": ").append(e.getValue()).append("\r\n");
        }
        // The empty line ends the header block, so together with the last header line the result
        // ends in the bytes of ENDOFHEADER.
        b.append("\r\n");
        return ByteBuffer.wrap(b.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static String reasonPhrase(int code) {
        switch (code) {
        case 200: return "OK";
        case 400: return "Bad Request";
        case 403: return "Forbidden";
        case 404: return "Not Found";
        // Unlisted codes below 400 get "OK" and the rest get "Error"; for example, 302 gives "OK"
        // and 500 gives "Error".
        default: return code < 400 ? "OK" : "Error";
        }
    }
}
