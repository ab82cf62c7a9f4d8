/*
 * Answers LIST_ENTITIES over XML-RPC and JMX by delegating to the node's listEntities, which takes
 * a container name, an entity name, integer flags and a capture transform strategy. The XML-RPC
 * path takes the container and entity from a path string. When that path has one component, it
 * uses the container implied by the request URI, and the caller may choose the strategy. The JMX
 * path takes all three values as strings and always uses FLATTEN.
 */
package com.melnodor.sb.sbd.net.xmlrpc.current;

import com.melnodor.sb.CaptureTransformStrategy;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.client.internal.XmlRpcCommands;
import com.melnodor.sb.qt.dtm.runtime.DtmUtils;
import com.melnodor.sb.sbd.StreamBaseServer;
import com.melnodor.sb.sbd.net.xmlrpc.BaseXmlRpcHandler;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Path;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.xmlrpc.XmlRpcManager;
import com.melnodor.sb.xmlrpc.XmlRpcRequestProcessor;
import com.melnodor.sb.xmlrpc.XmlRpcResponseProcessor;

public class LIST_ENTITIESHandler extends BaseXmlRpcHandler implements XmlRpcManager.JMXHandler<String[], String[]> {
  public LIST_ENTITIESHandler(StreamBaseServer server) {
    super(server);
  }

  @Override
  public XmlRpcResponseProcessor.XmlRpcResponse process(String path, String connectionId, XmlRpcRequestProcessor.XmlRpcRequest request, String[] basicAuth) throws StreamBaseException {
    expectParameters(request, 2, 3);
    Path p = new Path((String)request.getParameter(0));
    Integer flags = (Integer)request.getParameter(1);
    // FLATTEN is used unless a third parameter names another strategy, which Util.extractEnum
    // resolves from its string.
    CaptureTransformStrategy strategy = CaptureTransformStrategy.FLATTEN;
    if(request.getParameterCount() == 3) {
      strategy = Util.extractEnum(CaptureTransformStrategy.class, (String)request.getParameter(2));
    }
    String[] results;
    // A path with two or more components supplies the container from its first component and the
    // entity from its last, so any middle components are ignored. A single-component path names
    // only the entity.
    if(p.getNumComponents() > 1)
      results =  server.getNode().listEntities(p.getFirstComponent(), p.getLastComponent(), flags, strategy);
    else
      results =  server.getNode().listEntities(getURIContainer(path), p.getFirstComponent(), flags, strategy);
    return new XmlRpcManager.XmlRpcResponseImpl(results);
  }

  @Override
  public XmlRpcCommands getMethod() {
    return XmlRpcCommands.LIST_ENTITIES;
  }

  @Override
  public String[] processJMX(String[] args) throws StreamBaseException
  {
    // Exactly three arguments are required, and the third must parse as an integer or the catch
    // below reports it.
    if (args.length != 3)
      throw new StreamBaseException(Msg.format("{0} requires 3 parameters - container name, entity name, and flags : {1}", XmlRpcCommands.LIST_ENTITIES,  Util.join(",", args)));

    try {
      return server.getNode().listEntities(args[0], args[1], Integer.parseInt(args[2]), CaptureTransformStrategy.FLATTEN);
    }
    catch (Throwable t) {
      // Any failure, including a NumberFormatException from the flags argument, is rethrown as a
      // StreamBaseException whose message carries the arguments and the message of the cause
      // picked out by checkForTransactionException.
      Throwable cause = DtmUtils.checkForTransactionException(t);
      throw new StreamBaseException(
            Msg.format("ERROR: {0}: with parameters {1}: exception= {2}", XmlRpcCommands.LIST_ENTITIES,  Util.join(",", args), cause.getMessage()));
    }
  }
}
