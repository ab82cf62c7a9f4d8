package com.melnodor.sb.containers;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.XmlParsingException;
import com.melnodor.sb.appgen.AppGenResults;
import com.melnodor.sb.appgen.AppGenerationException;
import com.melnodor.sb.expr.TypecheckEnv;
import com.melnodor.sb.ir.parameters.ConcreteInstanceSpecIr;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.runtime.AppParseContext;
import com.melnodor.sb.runtime.CompilerProperties;
import com.melnodor.sb.runtime.ModuleResolver;
import com.melnodor.sb.runtime.OperatorResourceResolver;
import com.melnodor.sb.runtime.Params;
import com.melnodor.sb.runtime.RunnableText;
import com.melnodor.sb.sbd.SBDConf;
import com.melnodor.sb.util.ErrorKind;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.ProgressMonitorWithWarnings;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.util.Warning;
import com.melnodor.sb.util.Xml;

import java.io.File;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;

/**
 * A ContainerDescriptor is a base description of a Container. 
 * 
 * It provides a public interface for the properties and configuration
 * of a Container independent of how the actual VM corresponding to
 * the Container is created or what the Container can do.
 */  
public abstract class ContainerDescriptor implements LocatedItem {
    private final String containerName;

    private final LocatedItem loc;  // the location where this is declared in a module
    private String moduleName;

    /** Enqueueing END TUPLE expectation for this container */
    private Container.StreamStatus enqueueStatus = Container.StreamStatus.ENABLED;

    /** Dequeueing END TUPLE expectation for this container */
    private Container.StreamStatus dequeueStatus = Container.StreamStatus.ENABLED;

    /**
     * When the application is deployed to the container, its initial
     * state should be "suspended"
     */
    private boolean suspendOnStartup = false;
    
    /** Data directory for containers */
    private String datadir = "";

    /** Directed containerConnections to/from this container */
    private final Set<ContainerConnection> containerConnections = new HashSet<ContainerConnection>();
    
    /** Default trace settings */
    private TraceOptions traceOptions = new TraceOptions(false);
   
    /** Parameters for modules that use <params> */
    private final Params moduleScopeParams = new Params();
    /**
     * Container-scope parameters are kept apart from module-scope ones and are checked against the
     * compiled module's container-scope metadata in checkContainerParams.
     */
    private final Params containerScopeParams = new Params();

    /* Type of container */
    private EnumSet<Container.ContainerType> containerType = EnumSet.noneOf(Container.ContainerType.class);

    /**
     * Keyed by extension id; each inner LinkedHashMap keeps extensions in the order they were
     * added and is keyed by the name's getLocated() value.
     */
    private final Map<String, LinkedHashMap<LocatedString, ConcreteInstanceSpecIr>> extensionPoints = new HashMap<String, LinkedHashMap<LocatedString, ConcreteInstanceSpecIr>>();
    
    /**
     * Warnings that are suppressed for this container only.
     */
    private final Set<Warning.WarningKind> suppressedWarnings = new HashSet<Warning.WarningKind>();

    /**
     * Errors that are suppressed for this container only.
     */
    private final Set<ErrorKind> suppressedErrors = new HashSet<ErrorKind>();

    /**
     * Tracing is forced on when this container's name matches one of the comma-separated
     * TRACE_CONTAINERS entries, trimmed and compared case-sensitively. For example, "a, b" traces
     * containers "a" and "b". A later setTraceOptions call, such as from readTraceOptions,
     * replaces this.
     */
    protected ContainerDescriptor(String containerName, String moduleName, LocatedItem loc)
        throws ContainerException {
        this.containerName = containerName;
        this.moduleName = moduleName;
        this.loc = loc;
        // containerName must already be assigned at this point, because the loop reads it through
        // getContainerName().
        if (!Util.isEmpty(CompilerProperties.getInstance().APPGEN.TRACE_CONTAINERS)) {
            final String[] tracedContainers = CompilerProperties.getInstance().APPGEN.TRACE_CONTAINERS.split(",");
            for (String tc: tracedContainers) {
                if (getContainerName().equals(tc.trim())) {
                    setTraceOptions(new TraceOptions(TraceOptions.Status.TRUE));
                    break;
                }
            }
        }
    }

    /**
     * Parse, typecheck, and generate the code for the container.
     * 
     * @param moduleUid unique ID for the module
     * @param monitor the progress monitor to report errors and warnings on 
     * @return AppGenResults the results of appgen
     * @throws StreamBaseException
     */
    public abstract AppGenResults generate(final AppParseContext ctxt, final int moduleUid, final ProgressMonitorWithWarnings monitor)
        throws StreamBaseException;

    /**
     * Compile (and typecheck) the container and create the actual VM.
     * 
     * @param cm the common ContainerManager for this StreamBaseServer
     * @param moduleResolver the base moduleResolver
     * @param opResolver the operator resource resolver (maybe null if unresolved LocatedStrings are allowed)
     * @param monitor catches warnings and errors
     * @return a Container instance representing the compiled container
     * @throws ContainerException
     */
    public abstract Container createContainer(ContainerManager cm,
            ModuleResolver moduleResolver,
            OperatorResourceResolver opResolver,
            ProgressMonitorWithWarnings monitor) throws ContainerException, TypecheckException, AppGenerationException, StreamBaseException;

    public String getContainerName() {
        return containerName;
    }

    public String getDatadir() {
        return datadir;
    }

    /**
     * The inner map is created the first time an extension id is seen. A duplicate name throws
     * before anything is put, so the existing entry stays.
     */
    public void addExtension(String extensionId, ConcreteInstanceSpecIr instance) throws StreamBaseException {
        if (!extensionPoints.containsKey(extensionId))
            extensionPoints.put(extensionId, new LinkedHashMap<LocatedString, ConcreteInstanceSpecIr>());

        final LinkedHashMap<LocatedString, ConcreteInstanceSpecIr> instances = extensionPoints.get(extensionId);
        if (instances.containsKey(instance.name().getLocated()))
            throw new StreamBaseException(instance.name(), MessageFormat.format("Extension point {0} already contains an extension named \"{1}\"", extensionId, instance.getName()));
        instances.put(instance.name().getLocated(), instance);
    }

    /**
     * Create an AppParseContext to parse this container with.  This will have
     * ExtensionPoint instances registered, if appropriate.
     * 
     * @param cm
     * @param resolver
     * @param opResolver
     * @return a new AppParseContext
     */
    protected AppParseContext makeAppParseContext(final ContainerManager cm, final ModuleResolver resolver, final OperatorResourceResolver opResolver) {
        // Unlike the four-argument overload, this one takes the typecheck env and conf from the
        // manager's environment and copies the intermediate-stream dequeue setting.
        final AppParseContext ctxt = makeAppParseContext(resolver, opResolver, cm.getEnv().getTypecheckEnv(), cm.getEnv().getConfFile());

        // Copy info from the server
        ctxt.setIntermediateStreamDequeueEnabled(cm.getEnv().intermediateStreamDequeueEnabled());
        
        return ctxt;
    }

    /**
     * Uses no operator resolver and SBDConf.EMPTY_CONF, and leaves the dequeue setting at whatever
     * AppParseContext starts with.
     */
    public AppParseContext makeAppParseContext(final ModuleResolver resolver, final TypecheckEnv env) {
        return makeAppParseContext(resolver, null, env, SBDConf.EMPTY_CONF);
    }
    
    /**
     * Create an AppParseContext to parse this container with.  This will have
     * ExtensionPoint instances registered, if appropriate.
     *  
     * @param resolver the module resolver
     * @param opResolver the operator resolver
     * @param env the typecheck environment
     * @param conf the SBD conf file
     * @return a new AppParseContext
     */
    protected AppParseContext makeAppParseContext(final ModuleResolver resolver, final OperatorResourceResolver opResolver, final TypecheckEnv env, final SBDConf conf) {
        final AppParseContext ctxt = new AppParseContext(resolver, opResolver, env, conf);

        // Every context built here gets this descriptor's extension points and suppressions, so
        // each parse path sees the same per-container settings.
        ctxt.setExtensionPoints(this.extensionPoints);
        
        ctxt.addSuppressedErrors(suppressedErrors);
        ctxt.addSuppressedWarnings(suppressedWarnings);
        
        return ctxt;
    }

    /**
     * Only the outer map is read-only; the inner LinkedHashMaps returned through it can still be
     * changed.
     */
    public Map<String, LinkedHashMap<LocatedString, ConcreteInstanceSpecIr>> getExtensionPoints() {
        return Collections.unmodifiableMap(extensionPoints);
    }

    public void addSuppressedError(final ErrorKind errorKind) {
        suppressedErrors.add(errorKind);
    }

    public void addSuppressedWarrning(final Warning.WarningKind warning) {
        suppressedWarnings.add(warning);
    }

    
    public void setDatadir(String datadir) {
        this.datadir = datadir;
    }

    public Container.StreamStatus getEnqueueStatus () {
        return enqueueStatus;
    }
    
    public void setEnqueueStatus (Container.StreamStatus enqueueStatus) {
        this.enqueueStatus = enqueueStatus;
    }
    
    public Container.StreamStatus getDequeueStatus () {
        return dequeueStatus;
    }
    
    public void setDequeueStatus (Container.StreamStatus dequeueStatus) {
        this.dequeueStatus = dequeueStatus;
    }
    
    public boolean getSuspendOnStartup () {
        return suspendOnStartup;
    }
    
    public void setSuspendOnStartup (boolean suspendOnStartup) {
        this.suspendOnStartup = suspendOnStartup;
    }
    
    /**
     * Returns the live set, so changes made through it change this descriptor's connections.
     */
    public Set<ContainerConnection> getContainerConnections() {
        return containerConnections;
    }
    
    /** Merge a set of containerConnections into our existing connections */
    public void addContainerConnections(Set<ContainerConnection> connections) {
        // Duplicates are dropped silently here, unlike addContainerConnection, which throws on
        // them.
        containerConnections.addAll(connections);
    }
    
    /**
     * Adds a connection 
     * 
     * @throws ContainerConnectionException If the connection is a duplicate of
     *             an existing connection.
     */
    public void addContainerConnection (ContainerConnection newConnection)
            throws ContainerConnectionException {
        // Set.add returns false when an equal connection is already present.
        if (!containerConnections.add(newConnection)) 
            throw new ContainerConnectionException ("Duplicated Container Connection", newConnection);
    }
    
    /**
     * Set the tracing options.
     * 
     * @param traceOptions
     */
    public void setTraceOptions(final TraceOptions traceOptions) {
        this.traceOptions = traceOptions;
    }

    /**
     * @return the tracing options for this container
     */
    public TraceOptions getTraceOptions() {
        return traceOptions;
    }

    /**
     * @return Returns the moduleScopeParams, with LocatedStrings
     */
    public Params getModuleScopeParams() {
        return moduleScopeParams;
    }


    /**
     * @param other the moduleScopeParams to set, with LocatedStrings
     */
    public void setModuleScopeParams(final Params other) {
        // The final Params object is updated in place, so references obtained earlier from
        // getModuleScopeParams stay attached to this descriptor.
        moduleScopeParams.setParams(other);
    }

    /**
     * @return Returns the containerScopeParams,  with LocatedStrings
     */
    public Params getContainerScopeParams() {
        return containerScopeParams;
    }


    /**
     * @param other the containerScopeParams to set,  with LocatedStrings
     */
    public void setContainerScopeParams(final Params other) {
        containerScopeParams.setParams(other);
    }


    public EnumSet<Container.ContainerType> getContainerType() {
        return containerType;
    }

    /**
     * Stores the caller's set itself, and getContainerType hands back that same mutable set.
     */
    public void setContainerType(final EnumSet<Container.ContainerType> containerType) {
        this.containerType = containerType;
    }

    /**
     * Always turns tracing on, replacing any options set by the constructor. Only traceBuffered
     * has a default; the other flags go through Util.isTrue.
     */
    public static void readTraceOptions(final ContainerDescriptor app, final Element traceTag) throws XmlParsingException {
        final String streamPattern = Xml.attribute(traceTag, "traceStreamPattern", Xml.NOT_REQUIRED);
        final String fileNameBase = Xml.attribute(traceTag, "traceFileBase", Xml.NOT_REQUIRED);
        final String overwrite = Xml.attribute(traceTag, "traceOverwrite", Xml.NOT_REQUIRED);
        final String compress = Xml.attribute(traceTag, "traceCompress", Xml.NOT_REQUIRED);
        final String buffered = Xml.attribute(traceTag, "traceBuffered", String.valueOf(true));  // default to buffered on
        app.setTraceOptions(new TraceOptions(true, streamPattern, fileNameBase, Util.isTrue(overwrite), Util.isTrue(compress), Util.isTrue(buffered)));
    }
    
    /**
     * Check if an application is readable.
     *
     * @param containerName 
     * @param file
     * @throws ContainerException
     */
    public static void applicationIsReadable(final String containerName, final File file) throws ContainerException {
        // A nonexistent file also fails canRead, so it is reported as not readable.
        if (!file.canRead()) {
            throw new ContainerUnreadableException(file, containerName, "file is not readable");
        }

        // A readable directory passes canRead, so it needs this separate check.
        if (file.isDirectory()) {
            throw new ContainerUnreadableException(file, containerName, "file is a directory");
        }
    }

    @Override
    public String toString() {
        final StringBuilder ret = new StringBuilder();
        ret.append("container=").append(containerName).append(';');
        ret.append(" enqueueStatus=").append(enqueueStatus).append(';');
        ret.append(" dequeueStatus=").append(dequeueStatus).append(';');
        ret.append(" suspendOnStartup=").append(suspendOnStartup).append(';');
        ret.append(" datadir=").append(datadir).append(';');
        ret.append(" trace=").append(traceOptions).append(';');
        ret.append(" childType=").append(containerType).append(';');
        ret.append(" connections=").append(containerConnections).append(';');
        ret.append(" moduleScopeParams=").append(moduleScopeParams).append(';');
        ret.append(" containerScopeParams=").append(containerScopeParams).append(';');
        ret.append(" suppressedErrors=").append(suppressedErrors).append(';');
        ret.append(" suppressedWarnings=").append(suppressedWarnings).append(';');
        return ret.toString();
    }    

    /**
     * Check the app/ jar parameters against the values set on the container.
     * 
     * @param c  the container we are checking against
     * @throws ContainerException 
     */
    public void checkContainerParams(final Container c) throws ContainerException {
        // When the descriptor has no module-scope params, this check is skipped and any compiled
        // values are accepted. Otherwise the counts must match and every compiled name must be
        // present with identical text.
        if (getModuleScopeParams().getParamCount() > 0) {
            final Map<String, String> compiledParams = c.getModule().getMetaData().getModuleScopeParameters();
            if (getModuleScopeParams().getParamCount() != compiledParams.size())
                throw new ContainerException(Msg.format("Container {0}: expected {1} module-scope moduleScopeParams, got {2}",
                        getContainerName(), compiledParams.size(), getModuleScopeParams().getParamCount()));
            for (Map.Entry<String, String> entry: compiledParams.entrySet()) {
                final LocatedString value = getModuleScopeParams().param(entry.getKey());
                if (value == null)
                    throw new ContainerException(Msg.format("Container {0}: expected module-scope parameter {1}, got none",
                            getContainerName(), entry.getKey()));
                if (!value.toString().equals(entry.getValue())) // note: using LocatedString equals() would compare location!
                    throw new ContainerException(Msg.format("Container {0}: module-scope parameter {1}, expected value \"{2}\", got \"{3}\"",
                            getContainerName(), entry.getKey(), entry.getValue(), value));
            }
        }

        // The container-scope check follows the same rules, with the same skip when the descriptor
        // has none.
        if (getContainerScopeParams().getParamCount() > 0) {
            final Map<String, String> compiledParams = c.getModule().getMetaData().getContainerScopeParameters();
            if (getContainerScopeParams().getParamCount() != compiledParams.size())
                throw new ContainerException(Msg.format("Container {0}: expected {1} container-scope moduleScopeParams, got {2}",
                        getContainerName(), compiledParams.size(), getContainerScopeParams().getParamCount()));
            for (Map.Entry<String, String> entry: compiledParams.entrySet()) {
                final LocatedString value = getContainerScopeParams().param(entry.getKey());
                if (value == null)
                    throw new ContainerException(Msg.format("Container {0}: expected container-scope parameter {1}, got none",
                            getContainerName(), entry.getKey()));
                if (!value.toString().equals(entry.getValue())) // note: using LocatedString equals() would compare location!
                    throw new ContainerException(Msg.format("Container {0}: container-scope parameter {1}, expected value \"{2}\", got \"{3}\"",
                            getContainerName(), entry.getKey(), entry.getValue(), value));
            }
        }
    }

    public abstract RunnableText getUnparsedModule() throws StreamBaseException;
    
    public byte[] getAppContents() throws StreamBaseException {
        // getBytes() uses the platform default charset.
        return getUnparsedModule().getText().toString().getBytes();
    }

    @Override
    public Location getLocation() {
        // loc must be non-null, or this throws a NullPointerException.
        return loc.getLocation();
    }       
    
    public String getAppName() {
        // Returns the module name given to the constructor; FileContainerDescriptor overrides this
        // with the file name.
        return moduleName;
    }
}
