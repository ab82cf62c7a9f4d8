package com.melnodor.sb.sbd.net.xmlrpc;

import com.melnodor.sb.CaptureTransformStrategy;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.sbd.StreamBaseServer;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Path;
import com.melnodor.sb.util.ProgressMonitorWithWarnings;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.util.Warning;
import com.melnodor.sb.xmlrpc.WrongNumberXmlRpcParameters;
import com.melnodor.sb.xmlrpc.XmlRpcManager;
import com.melnodor.sb.xmlrpc.XmlRpcRequestProcessor;

import java.util.ArrayList;
import java.util.List;

/**
 * Shared helpers for XML-RPC handlers: container resolution from the request or the HTTP path, and
 * parameter count checks.
 */
public abstract class BaseXmlRpcHandler implements XmlRpcManager.XmlRpcHandler {

  protected final StreamBaseServer server;

  protected BaseXmlRpcHandler(StreamBaseServer server) {
    this.server = server;
  }

  @Override
  public boolean processInAThread() {
    return false;
  }
  
  /**
   * Verifies entityString (which is a Path) is valid and
   * handles the case when no container is specified in it.
   * If the container is specified, then entityString is returned.
   * If not, PATH string from the URL is used for the container
   * name and that is prepended to entityString as a new Path.
   * 
   * @param entityString - a Path-string without any container name in it
   * @return a Path-string that includes both container name and entityString
   * @throws StreamBaseException
   */
  protected Path parseContainer(String httpPath, String entityString) throws StreamBaseException {
    Path entity = new Path(entityString);
    Msg.debug("parseContainer for {0} {1}", httpPath, entityString);
    
    entity.validate();
    
    Path result;
    // A path with no components cannot hold a container name, so it is returned as is.
    switch(entity.getNumComponents()){
    case 0:
      result = entity;
      break;
    default:
      // A first component naming an existing container means the path is already qualified.
      if(!server.getNode().getContainerManager().containerExists(entity.getFirstComponent())) {
        Msg.debug("{0} is not a container", entity.getFirstComponent());
        //Fall back on using the value out of the HTTP PATH for the container:
        result = entity.prependParent(getURIContainer(httpPath));
        break;
      }
      result = entity;
    }
    
    return result;
  }
  
  public static String getHTTPPath(String path) {
    return "/XMLRPC/" + path;
  }


  /**
   * Extracts streambase operator names from the request parameters.
   * Each parameter is either a plain operator name or is preceded by a container name. 
   * If a container name is not given, the container from the HTTP path is assumed.
   * @return qualified operator names
   * @throws StreamBaseException
   */
  protected List<String> getOperatorNames(String httpPath, XmlRpcRequestProcessor.XmlRpcRequest request) throws StreamBaseException {
    // At least one parameter is required; there is no upper bound.
    expectParameters(request, 1, Integer.MAX_VALUE);

    List<String> operatorNames = new ArrayList<String>();
    for(int i=0; i<request.getParameterCount(); i++) {
      // Every parameter must be a String, otherwise the cast throws ClassCastException.
      String operatorName = (String)request.getParameter(i);
      operatorNames.add(parseContainer(httpPath, operatorName).toString());
    }
    return operatorNames;
  }

  
  /**
   * Verify that the stream is not raw data.  If it is, throw an exception.
   * @param cts
   * @throws StreamBaseException
   */
  protected void disallowRaw(CaptureTransformStrategy cts) throws StreamBaseException {
    if (cts == CaptureTransformStrategy.RAW) {
      throw new StreamBaseException(
          "Cannot access a stream with a CaptureTransformStrategy of RAW from the client api");
    }
  }

  
  /**
   * @param httpPath - path part of an http URI, e.g. "/XXXXX/yyyyy" 
   * @return the container name embedded into the uri, 
   * e.g. for "/XXXXX/yyyyy" it will be "yyyyy"
   */
  protected static String getURIContainer(String httpPath) {
    return getURIContainer(httpPath, true);
  }
  
  /**
   * @param httpPath - path part of an http URI, e.g. "/XXXXX/yyyyy" 
   * @param useDefault - if true - condition of the name being empty will
   * be replaced by the "default" string.
   * @return the container name embedded into the uri, 
   * e.g. for "/XXXXX/yyyyy" it will be "yyyyy"
   */
  protected static String getURIContainer(String httpPath, boolean useDefault) {
    // Optionally return a container from the HTTP PATH
    String containerName = null; 
    
    // Searching from index 1 skips the leading slash, so for "/XMLRPC/foo" the slash at index 7
    // yields "foo".
    int slash = httpPath.indexOf('/', 1 /*skip the first "/"*/);
    // If we found the slash or if we are at the end of the path (normally this won't happen)
    if (slash != -1 || slash +1 == httpPath.length())
      containerName = httpPath.substring(slash+1); 
    
    // With useDefault false, an empty or missing segment is returned as is, which can be null.
    if (useDefault && Util.isEmpty(containerName))
      containerName = "default";
    
    Msg.debug("PATH: {0}, container: {1}", httpPath, containerName);
    return containerName;
  }

  /**
   * This method by design does not attempt to validate the container name.
   * The raw string from request is given back.
   * 
   * @param request
   * @param httpPath
   * @param containerIndex
   * @return raw container name
   */
  protected static String getContainerName(XmlRpcRequestProcessor.XmlRpcRequest request, String httpPath, int containerIndex) {
    // Container name can be passed as an explicit parameter, or as part of the URI, or as the default
    
    return getContainerName(request, httpPath, containerIndex, false);
  }
  
  /**
   * This method by design does not attempt to validate the container name.
   * The raw string from request is given back.
   * 
   * @param request
   * @param httpPath
   * @param containerIndex
   * @param useDefaultContainer - if true and if the request parameter is empty the default container name will be used
   * @return raw container name
   */
  protected static String getContainerName(
      XmlRpcRequestProcessor.XmlRpcRequest request, String httpPath, int containerIndex, boolean useDefaultContainer)
  {
    String containerName = null; 
    
    // An explicit non-empty parameter takes precedence over the URI. A missing or empty parameter
    // falls back to the path segment.
    if (request.getParameterCount() > containerIndex)
      containerName = (String)request.getParameter(containerIndex);
    
    if (Util.isEmpty(containerName)) 
      containerName = getURIContainer(httpPath, useDefaultContainer);
    
    return containerName;
  }

  /**
   * Same as getContainerName, but treats the passed index as
   * an index to a container OR operator name.
   *
   * This method by design does not attempt to validate the name.
   * The raw string from request is given back.
   *
   * @param request
   * @param httpPath
   * @param index
   * @return raw name
   */
  protected static String getContainerOrOperatorName(XmlRpcRequestProcessor.XmlRpcRequest request, String httpPath, int index) {
    // Container name can be passed as an explicit parameter, or as part of the URI, or as the default
    return getContainerOrOperatorName(request, httpPath, index, false);
  }
  /**
   * Example: with URI container "c1", the name "op" becomes "c1.op", while "c1.op" is returned
   * unchanged. A name whose first component differs from the URI container gets the container
   * prefixed.
   */
  private static String getContainerOrOperatorName(XmlRpcRequestProcessor.XmlRpcRequest request, String httpPath, int index, boolean useDefaultContainer) {
    String name = null;

    if (request.getParameterCount() > index)
      name = (String)request.getParameter(index);

    // Get the container name from the URI path.
    String uriContainer = getURIContainer(httpPath, useDefaultContainer);

    // The 'name' may or may not include the container name. If it doesn't
    // include it, we need to know it. So, compare the first component of the
    // name with the container from the path.
    if ( Util.isEmpty(name) )
    {
       // No explicit name supplied, so use the container from the URI.
       name = uriContainer;
    }
    else
    {
      // It is possible an explicit name was supplied. It may contain an operator prefix.
      Path namePath = new Path(name);
      // This is only a guess: an unqualified operator name also has a first component.
      String possibleContainerName = namePath.getFirstComponent();

      // If the fully qualified name doesn't match the URI path, assume it's a non-qualified
      // name and prepend the container to it.
      if( !Util.isEmpty(uriContainer) && !possibleContainerName.equals(uriContainer)) {
        // The '.' join mirrors the separator Path uses for components.
        name = uriContainer + '.' + name;
      }
    }

    return name;
  }
  
  
  public static void expectParameters(XmlRpcRequestProcessor.XmlRpcRequest request, int expectedParamCount)
      throws WrongNumberXmlRpcParameters
  {
    if (request.getParameterCount() != expectedParamCount) 
      throw new WrongNumberXmlRpcParameters(request, expectedParamCount);
  }

  public static void expectParameters(XmlRpcRequestProcessor.XmlRpcRequest request, int countmin, int countmax)
      throws WrongNumberXmlRpcParameters
  {
    // Both bounds are inclusive.
    if (request.getParameterCount() < countmin || request.getParameterCount() > countmax) 
      throw new WrongNumberXmlRpcParameters(request, countmin, countmax);
  }

  /**
   * Builds the list of messages to be returned in a WS method's result:
   * the formatted warnings of the monitor, followed by the main message.
   * @param monitor source of the warnings to include
   * @return new List<String>
   */
  protected static List<String> constructReturnMessageList(String mainMessage, ProgressMonitorWithWarnings monitor) {
    List<String> returnMessages = new ArrayList<String>();
    // Warnings come first, in the monitor's order, and the main message is always the last
    // element.
    for (Warning w : monitor.getWarnings()) {
      returnMessages.add(w.formatWithLocation());
    }
    returnMessages.add(mainMessage);
    return returnMessages;
  }

}
