package com.melnodor.sb.xmlrpc;

import org.apache.xmlrpc.XmlRpcException;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.StreamBaseRuntimeException;
import com.melnodor.sb.client.internal.XmlRpcCommands;
import com.melnodor.sb.qt.dtm.runtime.DtmUtils;
import com.melnodor.sb.sbd.AuthServiceProvider;
import com.melnodor.sb.util.ErrorFormatter;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Path;
import com.melnodor.sb.util.ThreadRegister;
import com.melnodor.sb.util.ThreadUtil;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.util.Version;
import com.melnodor.sb.util.Xml;

import java.io.StringWriter;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.xml.sax.InputSource;

/**
 * Handles the dispatching of XML-RPC requests for the node.
 *
 */
public class XmlRpcManager {

  /**
   * Interface for handling a specific XML-RPC method; maintained in a map lookup by the dispatcher. 
   */
  public static interface XmlRpcHandler {
    /** 
     * Returns the XML-RPC method this handler will process.  The method is looked up in an enum so
     * that commands are not added via magic strings.
     * @return Method that is handled 
     */
    XmlRpcCommands getMethod();
    
    /**
     * @return True if the RPC should be run in the thread register and checked.
     */
    boolean processInAThread();
    
    /**
     * Processes the incoming request
     */
    XmlRpcResponseProcessor.XmlRpcResponse process(String path, 
        String connectionId, 
        XmlRpcRequestProcessor.XmlRpcRequest request, 
        String[] basicAuth)
    throws StreamBaseException;
  }

  /**
   * Concrete helper for XmlRpcResponse.  Handles multiple results, success
   * and failure codes.  The default is to be successful with no results. 
   * Setting the result/results will include the values for inclusion in the xml rpc response.
   */
  public static class XmlRpcResponseImpl implements XmlRpcResponseProcessor.XmlRpcResponse  {
    /**
     * By default a response is successful, with error code 0.
     */
    private int errorCode = 0;
    private String errorMessage;
    private boolean success = true;
    private Object results;
    
    /**  Creates a XmlRpcResponseImpl that is successful, but with no results.  */
    public XmlRpcResponseImpl() {
      // Use an empty array rather than null, so a successful response with no results still has a
      // result to serialize.
      setResult(new Object[]{});
    }
    
    /**  Creates a XmlRpcResponseImpl that is successful, but with the result */    
    public XmlRpcResponseImpl(Object result) {
      setResult(result);
    }
    
    public XmlRpcResponseImpl(Object[] results) {
      setResult(results);
    }

    public XmlRpcResponseImpl(List<? extends Object> results) {
      setResult(results.toArray(new Object[results.size()]));
    }

    /**
     * Creates a XmlRpcResponseImpl with an error code and exception.
     */
    public XmlRpcResponseImpl(int errorCode, Throwable exception) {
      this.errorCode = errorCode;
      this.success = false;
      // exception must not be null; only its toString() is kept.
      this.errorMessage = exception.toString();
    }

    public int getErrorCode() {
      return errorCode;
    }

    public String getErrorMessage() {
      return errorMessage;
    }
    
    public Object getResult() throws XmlRpcException {
      return results;
    }
    
    public boolean isSuccess() {
      return success;
    }

    public void setResult(Object[] results) {
      this.results = results;
    }
    
    /**
     * An Object[] argument binds to the overload above, so only non-array values are wrapped in a
     * one-element array.
     */
    public void setResult(Object result) {
      this.results = new Object[] { result };
    }
  }

  public interface JMXHandler<T, P> {
    T processJMX(P request) throws StreamBaseException;
  }

  /** Map of handlers for handling XML-RPC requests.  */
  private final Map<String, XmlRpcHandler> handlers = new HashMap<String, XmlRpcHandler>();
  
  /**
   * Auth handler to be used for user authentication and RPC authorization
   */
  private final AuthServiceProvider authProvider;
  
  private final ThreadRegister threadRegister;

  /**
   * Creates an XmlRpc dispatcher.
   */
  public XmlRpcManager(AuthServiceProvider authProvider, ThreadRegister threadRegister) {
    super();
    this.authProvider = authProvider;
    this.threadRegister = threadRegister;
  }  
  
  /**
   * Associate a handler with the XML-RPC method it handles, for no specific
   * protocol version.
   * @param handler
   */
  public void addHandler(XmlRpcHandler handler) {
    addHandler(null, handler);
  }

  /**
   * Associate a handler with the XML-RPC method it handles. If this method is
   * going to handle more than one version of a protocol then the version must
   * be specified.
   * @param clientProtocol
   * @param handler
   */
  public void addHandler(Version.VersionEnum clientProtocol, XmlRpcHandler handler) {
    addHandler(clientProtocol, handler, false);
  }

  public void addHandler(Version.VersionEnum clientProtocol, XmlRpcHandler handler,
      boolean doNotCheckDuplicates) {
    // Without a protocol, the key is the command description. With a protocol, the network version
    // string is joined to it through Path, which gives each version its own key.
    String methodName = clientProtocol == null ? handler.getMethod()
        .getDescription() : new Path(handler.getMethod().getDescription(),
        clientProtocol.getNetworkVersionString()).toString();
    // Duplicate keys are rejected unless doNotCheckDuplicates is set, in which case the later
    // handler replaces the earlier one.
    if (!doNotCheckDuplicates && handlers.containsKey(methodName)) {
      throw new StreamBaseRuntimeException(Msg.format(
          "XmlRpcHandler for method: {0} already registered", methodName));
    }
    handlers.put(methodName, handler);
  }

  @SuppressWarnings("unchecked")
  public <T, P>JMXHandler<T,P> getJMXHandler(XmlRpcCommands method) throws StreamBaseException {
    // JMX handlers are found by the unversioned description only, and the registered object must
    // also implement JMXHandler.
    Object o = handlers.get(method.getDescription());
    if (o == null) {
      throw new StreamBaseException(Msg.format("JMX Handler not found: {0}", method));
    }
    if (!(o instanceof JMXHandler)) {
      throw new StreamBaseException(Msg.format("JMXHandler: method {0} does not implement JXM interface", method));
    }
    return (JMXHandler<T,P>)o;
  }

  private XmlRpcHandler getHandler(String clientProtocol,
      String origMethod, boolean throwOnUnknownHandler)
  throws StreamBaseException {
    String fullMethod = Util.isEmpty(clientProtocol)
        ? origMethod
        : new Path(origMethod, clientProtocol).toString();
    XmlRpcHandler handler = null;
    // strip trailing dotted components until a registered handler is found
    while (null == (handler = handlers.get(fullMethod))) {
      int dotpos = fullMethod.lastIndexOf('.');
      if (dotpos == -1) {
        break;
      }
      fullMethod = fullMethod.substring(0, dotpos);
    }
    // When not throwing, null is returned and process() answers with a fault whose code is 1.
    if (throwOnUnknownHandler && null == handler) {
      throw new StreamBaseException("Unknown XmlRpc method: " + origMethod);
    }
    return handler;
  }

  /**
   * Processes an XML-RPC request
   * @param clientProtocol The client protocol version, or null if none.
   * @param path The request path.
   * @param content The XML content of the request
   * @return A 3-element array, with the elements being, in order: 
   * (1) The method name, 
   * (2) The error integer
   * (3) The XML response document, a String, to be sent back to the client.
   * @throws StreamBaseException 
   */
  public String[] process(InetAddress remoteAddress, String clientProtocol,
      String path, String connectionId, InputSource content, boolean throwUnknownHandler, String[] basicAuth) throws StreamBaseException {
    // methodName stays "" when the content is missing or the request fails to parse.
    String methodName = "";
    String outputContent = "";
    int errorCode = 0;

    try {
      if (content == null) {
        errorCode = 1;
        outputContent =
            XmlRpcManager.createFaultString("XMLRPC content is empty", errorCode);
      } else {
        Msg.debug2("XmlRpcRequest text: {0}", content);
        XmlRpcRequestProcessor.XmlRpcRequest request = XmlRpcRequestProcessor.getRequest(content);
        methodName = request.getMethodName();
        Msg.debug2("XmlRpcRequest: {0}: {1}: {2}", path, connectionId, methodName);
        XmlRpcHandler handler = getHandler(clientProtocol, methodName, throwUnknownHandler);
        if (null == handler) {
          String message =
              Msg.format("no handler for: {0}", request.getMethodName());
          Msg.debug2(message);
          errorCode = 1;
          outputContent = XmlRpcManager.createFaultString(message, errorCode);
        } else {
          // The password is masked in the log; only the user name is shown.
          Msg.debug2(
              "process: user {0}, password {1}, methodName {2}, requestParams {3}",
              Util.get(0, basicAuth),
              "######",
              methodName,
              request.getParams());
          XmlRpcCommands command = XmlRpcCommands.byName(methodName);
          try {
            // Permission is checked before dispatch. A denial is raised as an exception and
            // becomes a fault in the catch clauses below.
            if (!authProvider.getAuthService().hasPermission(remoteAddress, Util.get(0, basicAuth), Util.get(1, basicAuth), command, request.getParams())) {
              throw new AuthenticationException(handler, Util.get(0, basicAuth));
            }
            
            XmlRpcResponseProcessor.XmlRpcResponse response = null;
            // Handlers that ask for a thread run under the thread register, and this call blocks
            // until they finish.
            if (handler.processInAThread()) {
              response = ThreadUtil.blockingRunInThread(new Callable<XmlRpcResponseProcessor.XmlRpcResponse>() {
                @Override
              public XmlRpcResponseProcessor.XmlRpcResponse call() throws Exception {
                  return handler.process(path, connectionId, request, basicAuth);
                }
                
              }, threadRegister);
              
            } else {
              response = handler.process(path, connectionId, request, basicAuth);  
            }
            
            // A null handler response makes process() return null instead of the three-element
            // array, so callers must allow for that.
            if (null == response) {
              return null;
            }
            StringWriter out = new StringWriter();
            XmlRpcResponseProcessor.serialize(response, out);
            outputContent = out.toString();
          }
          catch (StreamBaseException sbex) {
            Msg.debug(sbex);
            errorCode = 1;
            outputContent = 
                XmlRpcManager.createFaultString(sbex.asXmlString(), errorCode);
          }
        }        
      }
    }
    catch (XmlRpcException agh) {
      Msg.debug(agh);
      errorCode = 1;
      outputContent = 
          XmlRpcManager.createFaultString(
              ErrorFormatter.format(agh, 2),
              errorCode);
    }
    catch (Throwable th) {
      // The catch-all also catches Errors and is logged at error level, unlike the debug-level
      // cases above.
      th = DtmUtils.checkForTransactionException(th);
      Msg.debug(th);
      Msg.error("Exception processing RPC: {0}",
          ErrorFormatter.format(th), th);
      errorCode = 1;
      outputContent = 
          XmlRpcManager.createFaultString(
              ErrorFormatter.format(th, 2), 
              errorCode);
    }
    // The error code is returned as the string "0" or "1".
    return new String[] { methodName, String.valueOf(errorCode), outputContent };
  }
    
  public static String createFaultString(String errorMessage, int errorCode) {
      StringBuilder faultString = new StringBuilder();
      faultString.append("<methodResponse>");
      faultString.append("<fault>");
      faultString.append("<value>");
      faultString.append("<struct>");
      faultString.append("<member>");
      faultString.append("<name>faultCode</name>");
      faultString.append(Msg.format("<value><int>{0}</int></value>", errorCode));
      faultString.append("</member>");
      faultString.append("<member>");
      faultString.append("<name>faultString</name>");
      // The message is XML-escaped so that its text cannot break the fault document.
      faultString.append(Msg.format("<value><string>{0}</string></value>", Xml.xmlEscape(errorMessage)));
      faultString.append("</member>");
      faultString.append("</struct>");
      faultString.append("</value>");
      faultString.append("</fault>");
      faultString.append("</methodResponse>");
      return faultString.toString();    
  }
}
