/*
 * Builds a StreamBaseException message for an XML-RPC request with the wrong number of parameters,
 * naming the method, the count it received and what was expected.
 */
package com.melnodor.sb.xmlrpc;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.util.Msg;

/**
 * Error thrown when an RPC is called with the wrong number of parameters.
 *
 */
public class WrongNumberXmlRpcParameters extends StreamBaseException {

    /**
     * Used when exactly one parameter count is allowed; the request's own count fills the second
     * placeholder.
     */
    public WrongNumberXmlRpcParameters(XmlRpcRequestProcessor.XmlRpcRequest request,
            int expectedParamCount) {
        super(
                Msg.format("Wrong number of parameters to \"{0}\" ({1}; expected {2})",                      
                        request.getMethodName(),
                        request.getParameterCount(),
                        expectedParamCount));
    }

    /**
     * Used when a range of counts is allowed; minCount and maxCount only appear in the message and
     * are not checked here.
     */
    public WrongNumberXmlRpcParameters(XmlRpcRequestProcessor.XmlRpcRequest request,
            int minCount, int maxCount) {
        super(
                Msg.format("Wrong number of parameters to \"{0}\" ({1}; expected between {2} and {3})",                      
                        request.getMethodName(),
                        request.getParameterCount(),
                        minCount,
                        maxCount));
    }
}
