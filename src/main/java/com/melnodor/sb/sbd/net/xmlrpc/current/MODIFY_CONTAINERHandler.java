/*
 * Applies a runtime change to a named container: adding or removing a connection between container
 * streams, setting enqueue or dequeue status, or switching runtime tracing. XML-RPC and JMX
 * requests both reduce to a container name plus an argument array, which is handed to
 * modifyContainer. modifyContainer dispatches on the first argument to one of the private helpers.
 * Only the trace subcommand can produce output lines; the others return an empty array. The
 * XML-RPC path appends a completion line when --verbose is present, and processInAThread reports
 * true for this handler.
 */
package com.melnodor.sb.sbd.net.xmlrpc.current;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.ParseException;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.client.internal.XmlRpcCommands;
import com.melnodor.sb.containers.Container;
import com.melnodor.sb.containers.ContainerConnection;
import com.melnodor.sb.containers.ContainerNotStartedException;
import com.melnodor.sb.containers.NonExistentContainerException;
import com.melnodor.sb.containers.TraceOptions;
import com.melnodor.sb.sbd.StreamBaseServer;
import com.melnodor.sb.sbd.net.handlers.OptionParser;
import com.melnodor.sb.sbd.net.xmlrpc.BaseXmlRpcHandler;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.xmlrpc.XmlRpcManager;
import com.melnodor.sb.xmlrpc.XmlRpcRequestProcessor;
import com.melnodor.sb.xmlrpc.XmlRpcResponseProcessor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MODIFY_CONTAINERHandler extends BaseXmlRpcHandler implements XmlRpcManager.JMXHandler<String[], String[]> {

  public MODIFY_CONTAINERHandler(StreamBaseServer server) {
    super(server);
  }

  @Override
  public boolean processInAThread() { return true; }

  @Override
  public XmlRpcCommands getMethod()
  {
    return XmlRpcCommands.MODIFY_CONTAINER;
  }

  @Override
  public XmlRpcResponseProcessor.XmlRpcResponse process(String path, String connectionId, XmlRpcRequestProcessor.XmlRpcRequest request, String[] basicAuth) throws StreamBaseException
  {
    // The request needs the container name and at least one more parameter, with no upper bound on
    // the count.
    expectParameters(request, 2, Integer.MAX_VALUE);
    String containerName = (String)request.getParameter(0);
    boolean verbose = false;
    List<String> args = new ArrayList<String>(request.getParameterCount()-1);
    for(int i = 1; i < request.getParameterCount(); i++) {
      String param = (String)request.getParameter(i);
      // --verbose may appear at any position after the container name and is stripped before
      // dispatch, so it never reaches modifyContainer. For example, the parameters c, --verbose,
      // trace, true pass trace, true.
      if( "--verbose".equals(param) ) {
          verbose = true;
      }
      else {
        args.add(param);
      }
    }
    if(Msg.info())Msg.info("ModifyContainer {0}, args: {1}", containerName, args);
    String[] results = modifyContainer(containerName, args.toArray(new String[args.size()]));

    // Verbose output is the subcommand's results followed by a single "ModifyContainer <name>
    // done" line.
    if( verbose ) {
        return new XmlRpcManager.XmlRpcResponseImpl(Util.concat(results
                                   , new String[]{
                                         Msg.format("ModifyContainer {0} done", containerName)
                                         }
                                   )
                                   );
    }
    else return  new XmlRpcManager.XmlRpcResponseImpl(results);
  }

  @Override
  public String[] processJMX(String[] args) throws StreamBaseException {
    // An empty array has no container name. A name with nothing after it passes through here and
    // is rejected by modifyContainer for having no subcommand.
    if(args.length == 0)
      throw new StreamBaseException("Missing container name for the modifyContainer command");
    String containerName = args[0];
    String[] alt_args = new String[args.length-1];
    System.arraycopy(args, 1, alt_args, 0, args.length-1);
    return modifyContainer(containerName, alt_args);
  }

  private String[] modifyContainer(String containerName, String[] args) throws StreamBaseException {
    // Both callers can reach here with an empty array, for example an XML-RPC request whose only
    // extra parameter was --verbose.
    if(args.length == 0)
      throw new StreamBaseException("At least one argument must be specified to the modifyContainer command");

    // The container is looked up before the subcommand is checked, so a lookup failure is reported
    // even when the subcommand itself is illegal.
    Container c = server.getNode().getContainerManager().getContainer(containerName);

    String[] result = new String[0];

    // The first argument selects the subcommand. The connection and trace helpers receive the
    // whole array, including this word, and check its length themselves.
    if(args[0].equals("addConnection"))
    {
        addContainerConnection(c, args);
    }
    else if(args[0].equals("removeConnection"))
    {
        removeContainerConnection(c, args);
    }
    else if(args[0].startsWith("--enqueue="))
    {
      // The status is the text after the first '=', so --enqueue=X passes X. Any arguments after
      // the first are ignored for the enqueue and dequeue settings.
      c.setEnqueueStatus(args[0].substring(args[0].indexOf('=')+1));
    }
    else if(args[0].startsWith("--dequeue="))
    {
      c.setDequeueStatus(args[0].substring(args[0].indexOf('=')+1));
    }
    else if(args[0].equals("trace"))
    {
      result = traceContainer(containerName, args);
    }
    else {
      throw new StreamBaseException(Msg.format("Illegal modifyContainer command: \"{0}\"", args[0]));
    }
    return result;
  }

  /**
   * Removes a container connection.
   */
private void removeContainerConnection(Container c, String[] args)
            throws StreamBaseException
    {
        String usageMessage = "usage: modifyContainer container-name removeConnection containerA.streamX=containerB.streamY [--where \"filter expression\"]";
        // Only two shapes are accepted: removeConnection followed by a mapping (2 elements), or
        // removeConnection, mapping, --where and a filter (4 elements). The mapping is parsed
        // relative to this container's name using the node's configuration file.
        switch (args.length) {
        case 2:
            server.getNode().getContainerManager().removeContainerConnection(ContainerConnection.parseConnectionMapping(c.getName(), args[1], null, server.getNode().getEnv().getConfFile()));
            break;
        case 4:
            if (!"--where".equals(args[2]))
                throw new StreamBaseException(Msg.format("Invalid modifyContainer option: {0}. {1}", args[2], usageMessage));
            server.getNode().getContainerManager().removeContainerConnection(ContainerConnection.parseConnectionMapping(c.getName(), args[1], args[3], server.getNode().getEnv().getConfFile()));
            break;
        default:
            throw new StreamBaseException(Msg.format("Invalid number of arguments: {0}.  {1}", args.length, usageMessage));
        }
    }

private void addContainerConnection(Container c, String[] args)
            throws StreamBaseException
    {
        String usageMessage = "usage: modifyContainer container-name addConnection containerA.streamX=containerB.streamY [--where \"filter expression\"]";
        // This uses the same two accepted shapes as removal, 2 or 4 elements, but the parsed
        // connection is registered and started instead of removed.
        switch (args.length) {
        case 2:
            server.getNode().getContainerManager().registerAndStartContainerConnection(ContainerConnection.parseConnectionMapping(c.getName(), args[1], null, server.getNode().getEnv().getConfFile()));
            break;
        case 4:
            if (!"--where".equals(args[2]))
                throw new StreamBaseException(Msg.format("Invalid modifyContainer option: {0}. {1}", args[2], usageMessage));
            server.getNode().getContainerManager().registerAndStartContainerConnection(ContainerConnection.parseConnectionMapping(c.getName(), args[1], args[3], server.getNode().getEnv().getConfFile()));
            break;
        default:
            throw new StreamBaseException(Msg.format("Invalid number of arguments: {0}.  {1}", args.length, usageMessage));
        }
    }

private String[] traceContainer (String containerName
                               , String[] args
                                 ) throws StreamBaseException
                                        , NonExistentContainerException
                                        , ContainerNotStartedException
{
    // Drops the leading "trace" word so that only the options and the on/off switch are parsed.
    String[] traceArgs = Util.trimArrayStart(1, args);
    String streamPattern = null;
    String baseFilename = null;
    boolean overwrite = false;
    final String helpMsg = Msg.format("usage: trace [--{0}=streamPattern] [--{1}=baseFilename] [--{2}] [--{3}] [--help] true/false"
                                 , "traceStreamPattern"
                                 , "traceFileBase"
                                 , "traceOverwrite"
                                 , "traceCompress"
                                 );
    // Each option gets a one-character id that the switch below matches on. traceBuffered,
    // traceStreamPattern and traceFileBase take values; the other three are flags.
    OptionParser p = new OptionParser(new Option[]{ OptionParser.argOption("traceBuffered", 'b')
                                                  , OptionParser.argOption("traceStreamPattern", 'p')
                                                  , OptionParser.argOption("traceFileBase", 'f')
                                                  , OptionParser.flagOption("traceOverwrite", 'o')
                                                  , OptionParser.flagOption("traceCompress", 'z')
                                                  , OptionParser.flagOption("help", 'h')
                                                  }); 
    boolean compress = false;
    // Tracing stays buffered unless a traceBuffered option is given a value that Util.isTrue does
    // not accept.
    boolean buffered = true;
    
    CommandLine cline = null;
    try {
      cline = p.parse(traceArgs);
    }
    catch (ParseException pe) {
      // A parse error is reported with the offending arguments and the usage text, but without the
      // parser's own message.
      throw new StreamBaseException(Msg.format("trace: unable to parse options: {0}:  {1}", Arrays.asList(traceArgs), helpMsg));
    }

    for (Option cmdOpt : cline.getOptions()) {
      switch (cmdOpt.getId()) {
        case 'b':
          buffered = Util.isTrue(cmdOpt.getValue());
          break;
        case 'p':
          streamPattern = cmdOpt.getValue();
          break;
        case 'f': 
          baseFilename = cmdOpt.getValue();
          break;
        case 'o': 
          overwrite = true;
          break;
        case 'z': 
          compress = true;
          break;
        // --help returns the usage text at once, before the switch is validated or the container
        // is fetched.
        case 'h':
          return new String[]{ helpMsg };
      }
    }
    // get the non-option arguments
    String[] positionalArgs = cline.getArgs();
    // Exactly one positional argument, the on/off switch, must remain once the options are
    // removed.
    if (1 != positionalArgs.length) {
      throw new StreamBaseException(Msg.format("trace: invalid arguments: {0}:  {1}", Arrays.asList(traceArgs), helpMsg));
    }
    String traceSwitch = positionalArgs[0];

    Container c = server.getNode().getContainerManager().getContainer(containerName);
    
    // The switch must be recognised as either true or false; any other word is rejected rather
    // than treated as off.
    boolean traceOn = Util.isTrueString(traceSwitch);
    if (!traceOn) {
      boolean isFalse = Util.isFalseString(traceSwitch);
      if (!isFalse) {
        throw new StreamBaseException(Msg.format("{0}: trace invalid true/false flag: {1}"
                                            , containerName
                                            , traceSwitch
                                            )
                                     );
      }
    }
    
    TraceOptions to = new TraceOptions(traceOn
                                        , streamPattern
                                        , baseFilename
                                        , overwrite
                                        , compress
                                        , buffered
                                       );
    
    // The new settings apply to the container fetched above, and a successful trace change returns
    // an empty array.
    c.modifyRuntimeTracing(to);
    
    return new String[0];
}
}
