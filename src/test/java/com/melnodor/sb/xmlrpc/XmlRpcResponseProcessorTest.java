/*
 * Parses XML-RPC response and request text directly. An array result becomes an Object[], and a
 * fault exposes its code and message. A request's method name stays fixed even after another
 * request is parsed on the same thread.
 */
package com.melnodor.sb.xmlrpc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class XmlRpcResponseProcessorTest {

    @Test
    void readsTheResponseTextItself() throws Exception {
        XmlRpcResponseProcessor.XmlRpcResponse ok = XmlRpcResponseProcessor.getResponse(
            "<methodResponse><params><param><value><array><data><value>a</value><value><i4>2</i4></value></data></array></value></param></params></methodResponse>");
        assertTrue(ok.isSuccess());
        // The untyped value a is read as a String and the i4 as an Integer, in array order.
        assertArrayEquals(new Object[] { "a", 2 }, (Object[]) ok.getResult());

        XmlRpcResponseProcessor.XmlRpcResponse fault = XmlRpcResponseProcessor.getResponse(
            "<methodResponse><fault><value><struct><member><name>faultCode</name><value><int>1</int></value></member>"
            + "<member><name>faultString</name><value><string>no handler for: x</string></value></member></struct></value></fault></methodResponse>");
        assertFalse(fault.isSuccess());
        // faultCode and faultString from the fault struct become the error code and message, and
        // isSuccess is false.
        assertEquals(1, fault.getErrorCode());
        assertEquals("no handler for: x", fault.getErrorMessage());
        // a request's <params> is optional
        XmlRpcRequestProcessor.XmlRpcRequest first = XmlRpcRequestProcessor.getRequest("<methodCall><methodName>sbd.status</methodName></methodCall>");
        assertEquals(0, first.getParameterCount());
        // a later request parsed on the same thread leaves the first one's method name alone
        XmlRpcRequestProcessor.getRequest("<methodCall><methodName>sbd.shutdown</methodName></methodCall>");
        assertEquals("sbd.status", first.getMethodName());
    }
}
