/*
 * Reads the runtime section of a configuration document and turns it into container descriptors
 * and container connections, then checks them by building applications. getRuntimeContainers walks
 * each application child of the runtime tag and picks a descriptor kind from the owner bundle, the
 * file attribute or the module attribute. It then applies the enqueue, dequeue, suspend and
 * datadir attributes and hands the nested tags to handleApplicationTagParts. typecheck builds an
 * App from each descriptor and collects errors into its result instead of throwing them.
 * getTranslatedDeployText rewrites the runtime section into deploy text. Every public reader
 * starts again from getRuntimeTag, so no parsed state is kept between calls.
 */
package com.melnodor.sb.sbd;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.XmlParsingException;
import com.melnodor.sb.classloader.JarClassLoader;
import com.melnodor.sb.codegen.FileSBAR;
import com.melnodor.sb.containers.Container;
import com.melnodor.sb.containers.ContainerConnection;
import com.melnodor.sb.containers.ContainerDescriptor;
import com.melnodor.sb.containers.ContainerException;
import com.melnodor.sb.containers.Endpoint;
import com.melnodor.sb.containers.FileContainerDescriptor;
import com.melnodor.sb.containers.ResolvedModuleContainerDescriptor;
import com.melnodor.sb.containers.SBARContainerDescriptor;
import com.melnodor.sb.expr.TypecheckEnv;
import com.melnodor.sb.ir.parameters.ConcreteInstanceSpecIr;
import com.melnodor.sb.runtime.App;
import com.melnodor.sb.runtime.CompilationInfo;
import com.melnodor.sb.runtime.CompilerProperties;
import com.melnodor.sb.runtime.ModuleParseContext;
import com.melnodor.sb.runtime.ModuleResolver;
import com.melnodor.sb.runtime.Params;
import com.melnodor.sb.runtime.SBARGenerator;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.ProgressMonitorWithWarnings;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.util.Warning;
import com.melnodor.sb.util.Xml;
import com.melnodor.sb.util.XmlLocation;

import java.io.File;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Reads the runtime tags of a conf file.
 */
public abstract class RuntimeConf extends ConfFile
{
    /* Attributes */
    public static final String ATTR_ENQUEUE = "enqueue";
    public static final String ATTR_DEQUEUE = "dequeue";
    public static final String ATTR_SUSPEND = "suspend";
    public static final String ATTR_DATADIR = "datadir";
    public static final String ATTR_CONTAINER = "container";
    public static final String ATTR_FILE = "file";
    public static final String ATTR_MODULE = "module";
    public static final String ATTR_NAME = "name";
    /**
     * Read from each extension-point element; the value also becomes part of the containing names
     * used in messages about that element's extensions.
     */
    public static final String ATTR_EXTENSION_ID = "target-id";

    /* Tags */
    public static final String TAG_APPLICATION = "application";
    public static final String TAG_CONTAINER_CONNECTION = "container-connection";
    public static final String TAG_CONTAINER_CONNECTIONS = "container-connections";
    public static final String TAG_TRACE = "trace";
    public static final String TAG_PARAM = "param";
    public static final String TAG_CONTAINER_PARAMETERS = "container-parameters";
    public static final String TAG_MODULE_PARAMETERS = "module-parameters";
    public static final String TAG_PARAMETER = "parameter";
    public static final String TAG_RUNTIME = "runtime";
    public static final String TAG_EXTENSION_POINTS = "extension-point-contents";
    public static final String TAG_EXTENSION_POINT = "extension-point";
    public static final String TAG_EXTENSION = "extension";

    /**
     * Lets subclasses build the object without passing any source to the superclass constructors
     * below.
     */
    protected RuntimeConf() {}

    public RuntimeConf(File confFilePath) throws StreamBaseException
    {
        super(confFilePath);
    }

    public RuntimeConf(File confFilePath, CompilerProperties.Sbd.ConfFileValidation confFileValidation) throws StreamBaseException
    {
        super(confFilePath, confFileValidation);
    }

    public RuntimeConf(String confFileAsXMLString) throws StreamBaseException
    {
        super(confFileAsXMLString);
    }

    public RuntimeConf(String confFileAsXMLString,
                       CompilerProperties.Sbd.ConfFileValidation confFileValidation) throws StreamBaseException
    {
        // Delegates with a null source system id, so this form behaves like the three-argument
        // form given no URL.
        super(confFileAsXMLString, confFileValidation, null);
    }

    public RuntimeConf(String confFileAsXMLString,
            CompilerProperties.Sbd.ConfFileValidation confFileValidation, URL sourceSystemId) throws StreamBaseException
    {
        super(confFileAsXMLString, confFileValidation, sourceSystemId);
    }

    public RuntimeConf(String confFileAsXMLString, URL sourceSystemId) throws StreamBaseException
    {
        super(confFileAsXMLString, sourceSystemId);
    }

    public RuntimeConf(String confFileAsXMLString, URL sourceSystemId, boolean wantDecipher) throws StreamBaseException
    {
        super(confFileAsXMLString, sourceSystemId, wantDecipher);
    }

    public RuntimeConf(InputSource inputSource) throws StreamBaseException
    {
        super(inputSource);
    }

    public RuntimeConf(InputSource source, CompilerProperties.Sbd.ConfFileValidation validation) throws StreamBaseException
    {
        super(source, validation);
    }

    public RuntimeConf(InputSource source, CompilerProperties.Sbd.ConfFileValidation validation,
            Map<String, String> envVars) throws StreamBaseException
    {
        super(source, validation, envVars);
    }

    /**
     * Get the container connections from the configuration file. These describe
     * which endpoints should be connected between applications in a single
     * container or mulitple containers when deployed.
     *
     * @return list of ContainerConnections, never null.
     * @throws StreamBaseException
     */
    public List<ContainerConnection> getContainerConnections()
    throws StreamBaseException
    {
        // Created before the runtime tag is looked up, so a conf without a runtime section yields
        // an empty list rather than null.
        List<ContainerConnection> connections = new ArrayList<>();
        Element runtimeTag = getRuntimeTag();
        if (runtimeTag != null)
        {
            // Several container-connections sections may exist, and their connections are
            // concatenated in the order they are found.
            for (Element connectionSection :
                 Xml.findAllElements(runtimeTag, TAG_CONTAINER_CONNECTIONS))
            {
                for (Element connnectionElement :
                     Xml.findAllElements(connectionSection,
                                            TAG_CONTAINER_CONNECTION))
                {
                    // Each element is converted with this conf as context; a failure propagates
                    // and discards the whole list.
                    ContainerConnection sc =
                        ContainerConnection.newContainerConnection(
                            connnectionElement, this);
                    connections.add(sc);
                }
            }
        }
        return connections;
    }

    /**
     * Get the application containers from the configuration file.
     *
     * @return list of ContainerDescriptors, never null.
     * @throws StreamBaseException
     */
    public List<ContainerDescriptor>
    getRuntimeContainers(boolean suspendAppsDefault,
                         ModuleResolver resolver)
    throws StreamBaseException
    {
        List<ContainerDescriptor> apps = new ArrayList<>();

        Element runtimeTag = getRuntimeTag();
        if (runtimeTag != null)
        {
            // Walks raw child nodes and compares node names, so only direct children of the
            // runtime tag count, and text nodes are skipped because their name never matches.
            NodeList runtimeTagChildren = runtimeTag.getChildNodes();
            for (int i = 0; i < runtimeTagChildren.getLength(); i++)
            {
                if (TAG_APPLICATION.equals(runtimeTagChildren.item(i).getNodeName()))
                {
                    Element appTag = (Element)runtimeTagChildren.item(i);

                    // application attributes
                    Map<String, String> appAttrs =
                        Xml.attributes(appTag,
                                       new String[]{
                                           ATTR_FILE,
                                           ATTR_MODULE,
                                           ATTR_CONTAINER,
                                           ATTR_ENQUEUE,
                                           ATTR_DEQUEUE,
                                           ATTR_SUSPEND,
                                           ATTR_DATADIR,
                                       },
                                       new Xml.Flag[]{
                                           Xml.NOT_REQUIRED,
                                           Xml.NOT_REQUIRED,
                                           Xml.NON_EMPTY,
                                           Xml.NOT_REQUIRED,
                                           Xml.NOT_REQUIRED,
                                           Xml.NOT_REQUIRED,
                                           Xml.NOT_REQUIRED
                                       },
                                       new String[]{
                                           null,
                                           null,
                                           null,
                                           Container.StreamStatus.ENABLED.toString(),
                                           Container.StreamStatus.ENABLED.toString(),
                                           String.valueOf(suspendAppsDefault),
                                           null
                                       });

                    // The attribute call above requires a non-empty container name and leaves file
                    // and module optional. Enqueue and dequeue default to the ENABLED text, and
                    // suspend defaults to suspendAppsDefault as "true" or "false".
                    String containerName = appAttrs.get(ATTR_CONTAINER);
                    // Compilation info exists only when an owner bundle does; the base
                    // getOwnerSBAR returns null, so ci stays null unless a subclass overrides it.
                    CompilationInfo ci = getOwnerSBAR() == null ? null : getOwnerSBAR().getCompilationInfo();

                    ContainerDescriptor app;
                    XmlLocation location = XmlLocation.forNode(appTag);
                    try {
                        // Order of choice: matching bundle info wins, then file, then module. An
                        // application with both file and module attributes is built from the file.
                        if (ci != null && ci.specifiesContainer(containerName) && ci.environmentMatches()) {
                            app = new SBARContainerDescriptor(containerName, getOwnerSBAR(), location, "bundle");

                        } else if (!Util.isEmpty(appAttrs.get(ATTR_FILE))) {
                            File f = new File(appAttrs.get(ATTR_FILE));
                            // The suffix test is case-sensitive, so "app.SBAR" is loaded as a
                            // plain file descriptor rather than as an archive.
                            if(f.getName().endsWith(".sbar")) {
                                // Extension-point contents under an archive application only
                                // produce a warning here; the tag is still processed later by
                                // handleApplicationTagParts.
                                checkLacksExtensions(appTag, containerName, location, f.getName());

                                app = new SBARContainerDescriptor(containerName,
                                    new FileSBAR(f, JarClassLoader.IsTemp.NOT_TEMPORARY),
                                    location, f.getName());

                            } else {
                                app = new FileContainerDescriptor(containerName, f, location);
                            }
                        } else if (! Util.isEmpty(appAttrs.get(ATTR_MODULE)))
                        {
                            String modName = appAttrs.get(ATTR_MODULE);
                            // An archive module name is turned into a file through the resolver;
                            // any other module name is left for the descriptor to resolve.
                            if (modName.endsWith(".sbar"))
                            {
                                checkLacksExtensions(appTag, containerName, location, modName);
                                app = new SBARContainerDescriptor(containerName,
                                    new FileSBAR(resolver.findModuleFile(modName),
                                        JarClassLoader.IsTemp.NOT_TEMPORARY),
                                    location, modName);
                            }
                            else
                            {
                                app = new ResolvedModuleContainerDescriptor(containerName,
                                    appAttrs.get(ATTR_MODULE), resolver, location);
                            }
                        } else {
                            // Reached when neither a bundle match, a file nor a module gives a
                            // source for the application.
                            throw new StreamBaseException(location,
                                "Application tag must specify either the \"module\" or \"file\" attribute.");
                        }
                    }
                    catch (ContainerException ex) {
                        // Container errors are rewrapped so the message points at this application
                        // tag.
                        throw new StreamBaseException(location, ex);
                    }
                    catch (StreamBaseException ex) {
                        // Modules may throw exceptions without details of where within runtime.
                        // Add this info here.
                        if (ex.getLocation() == null || ex.getLocation().equals(Location.NOWHERE)) {
                            ex.setLocation(location);
                        }
                        throw ex;
                    }

                    // The descriptor is added before its settings are applied; any exception below
                    // propagates out of the method, so the list is never returned half-built.
                    apps.add(app);
                    // Both statuses come from the attribute text, which is the ENABLED string when
                    // the attribute is absent.
                    app.setEnqueueStatus(Container.StreamStatus.getStatus(appAttrs.get(ATTR_ENQUEUE)));
                    app.setDequeueStatus(Container.StreamStatus.getStatus(appAttrs.get(ATTR_DEQUEUE)));
                    // With suspendAppsDefault true and no suspend attribute, the default "true"
                    // makes the application suspend on startup.
                    app.setSuspendOnStartup(Util.isTrue(appAttrs.get(ATTR_SUSPEND)));
                    app.setDatadir(appAttrs.get(ATTR_DATADIR));
                    NodeList appChildren = appTag.getChildNodes();
                    // Nested tags are handled after the descriptor is fully configured, because
                    // they add connections, trace options, parameters and extensions onto it.
                    handleApplicationTagParts(app, appChildren);
                }
            }
        }
        return apps;
    }

    private void checkLacksExtensions(Element appTag, String containerName, XmlLocation location, String modName) throws StreamBaseException {
        // Only warns; it never removes the contents or fails the load.
        if (!Util.isEmpty(Xml.findAllElements(appTag, TAG_EXTENSION_POINTS))) {
            Msg.warn(MessageFormat.format("Container {0} loaded from StreamBase archive file {1} has extension point contents. " +
                                          "These configurations will be ignored.", containerName, modName));
        }
    }

    private Element getRuntimeTag() throws StreamBaseException {
        // The runtime tag is optional, so this returns null when the conf has none, and callers
        // that loop over it check for that first.
        ConfTag tag = getModuleTag(Xml.NOT_REQUIRED, new String[]{TAG_RUNTIME});
        return (tag == null) ? null : tag.getWholeClonedElement();
    }

    /**
     * 
     * @param app - application container 
     * @param appChildren - list of elements, some of which may be application tag parts, some not.
     * @throws StreamBaseException
     */
    private void handleApplicationTagParts(ContainerDescriptor app,
                                           NodeList appChildren)
    throws StreamBaseException
    {
        // One flag per tag kind limits each application to a single trace, module-parameters,
        // container-parameters and extension-point-contents tag. A second one fails at the
        // duplicate's location, while container connections may repeat freely.
        boolean traceOptionsAdded = false;
        boolean moduleParamsAdded = false;
        boolean containerParamsAdded = false;
        boolean extensionPointsAdded = false;

        for (int j = 0; j < appChildren.getLength(); j++)
        {
            // Non-element nodes such as text and comments are skipped. Tag names here match
            // case-insensitively, unlike the exact application match in getRuntimeContainers.
            if(appChildren.item(j) instanceof Element)
            {
                Element currentChild = (Element) appChildren.item(j);
                if (TAG_CONTAINER_CONNECTION.equalsIgnoreCase(currentChild.getNodeName()))
                {
                    Element ccTag = currentChild;
                    ContainerConnection sc = ContainerConnection.newContainerConnection(ccTag, this);
                    app.addContainerConnection(sc);
                }
                else if (TAG_TRACE.equalsIgnoreCase(currentChild.getNodeName()))
                {
                    if (traceOptionsAdded) {
                        throw new StreamBaseException(XmlLocation.forNode(currentChild),
                            Msg.format("Container: {0} only one {1} tag is allowed", app.getContainerName(), TAG_TRACE));
                    }
                    traceOptionsAdded = true;
                    Element traceTag = currentChild;
                    ContainerDescriptor.readTraceOptions(app, traceTag);
                }
                else if (TAG_MODULE_PARAMETERS.equalsIgnoreCase(currentChild.getNodeName()))
                {
                    if (moduleParamsAdded) {
                        throw new StreamBaseException(XmlLocation.forNode(currentChild),
                            Msg.format("Container: {0} only one {1} tag is allowed",
                                       app.getContainerName(), TAG_MODULE_PARAMETERS));
                    }
                    moduleParamsAdded = true;
                    // Both "parameter" and "param" children are accepted into the same
                    // module-scope set, with the "parameter" ones added first.
                    app.getModuleScopeParams().addParams(currentChild, TAG_PARAMETER);
                    app.getModuleScopeParams().addParams(currentChild, TAG_PARAM);
                }
                else if (TAG_CONTAINER_PARAMETERS.equalsIgnoreCase(currentChild.getNodeName()))
                {
                    if (containerParamsAdded) {
                        throw new StreamBaseException(XmlLocation.forNode(currentChild),
                            Msg.format("Container: {0} only one {1} tag is allowed",
                                       app.getContainerName(), TAG_CONTAINER_PARAMETERS));
                    }
                    containerParamsAdded = true;
                    // Container-scope parameters accept the same two child tag names as module
                    // parameters.
                    app.getContainerScopeParams().addParams(currentChild, TAG_PARAMETER);
                    app.getContainerScopeParams().addParams(currentChild, TAG_PARAM);
                } else if (TAG_EXTENSION_POINTS.equalsIgnoreCase(currentChild.getNodeName())) {
                    if (extensionPointsAdded) {
                        throw new StreamBaseException(XmlLocation.forNode(currentChild),
                                Msg.format("Container: {0} only one {1} tag is allowed",
                                        app.getContainerName(), TAG_EXTENSION_POINTS));
                    }
                    extensionPointsAdded = true;
                    // Each extension point needs a target-id, and each extension under it needs
                    // module and name. The name functions build context for messages, for example
                    // "(ExtensionPointId=ep1, module=m1, name=n1)".
                    List<Element> extensionElements = Xml.findAllElements(currentChild, TAG_EXTENSION_POINT);
                    for (Element extensionPoint : extensionElements) {
                        LocatedString extensionId = getAttributeLocation(extensionPoint, ATTR_EXTENSION_ID,
                                lstr -> "(ExtensionPointId=" + lstr.getValue() + ")");

                        for (Element ex : Xml.findAllElements(extensionPoint, TAG_EXTENSION)) {
                            LocatedString module = getAttributeLocation(ex, ATTR_MODULE,
                                    lstr -> "(ExtensionPointId=" + extensionId.getValue() + ", module=" + lstr.getValue() + ")");
                            LocatedString name = getAttributeLocation(ex, ATTR_NAME,
                                    lstr -> "(ExtensionPointId=" + extensionId.getValue() + ", module=" + module.getValue() + ", name=" + lstr.getValue() + ")");

                            // The module-parameters tag is optional per extension; without it the
                            // instance gets the map of an empty Params.
                            Element paramsElement = Xml.onlyTag(ex, TAG_MODULE_PARAMETERS, Xml.NOT_REQUIRED);
                            Params p = new Params();
                            if (paramsElement != null) {
                                p.addParams(paramsElement, TAG_PARAMETER);
                                p.addParams(paramsElement, TAG_PARAM);
                            }
                            ConcreteInstanceSpecIr instance = new ConcreteInstanceSpecIr(name, module, p.getMap());
                            // Every extension is registered under its extension point's id, so one
                            // id can collect several instances.
                            app.addExtension(Loc.unwrap(extensionId), instance);
                        }
                    }
                }
            }
        }
    }

    /**
     * Given the context information of the parent and attribute name, fetches the attribute location and returns it
     * wrapped as a LocatedString with additional location information.
     *
     * @param parent the containing element
     * @param name the name of the attribute
     * @param containingNameGetter a function returning a name for the containing element, for more informative
     *                             exceptions.
     * @return the LocatedString
     *
     * @throws XmlParsingException if something goes wrong with reading the attribute
     */
    private LocatedString getAttributeLocation(Element parent, String name, Function<LocatedString, String> containingNameGetter) throws XmlParsingException {
        // The location is cast to XmlLocation, which relies on attribute locations from
        // Xml.attributeLoc being XML locations.
        LocatedString locatedString = Xml.attributeLoc(parent, name);
        String value = locatedString.getValue();
        XmlLocation location = (XmlLocation) locatedString.getLocation();
        String containingName = containingNameGetter.apply(locatedString);
        // Adds the conf file path and containing name to the location; a conf built from a string
        // or input source without a file path shows "(no conf file)".
        return LocatedString.wrap(value, location.makeWithFileAndContainingName(getConfFilePath() == null ? "(no conf file)" : getConfFilePath().toString(), containingName));
    }

    /**
     * Holds the outcome of typecheck. Its getters return the stored collections themselves, so
     * callers share them with each other.
     */
    public class TypecheckedRuntimeConf
    {
        /**
         * Keyed by container name; a value is null when App.create threw
         * UnsupportedOperationException for that descriptor.
         */
        private final Map<String, App> applications;
        private final List<ContainerConnection> connections;
        private final List<StreamBaseException> errors;
        /**
         * Keyed by container name, each value being what that container's descriptor returned from
         * getExtensionPoints.
         */
        private final Map<String, Map<String, LinkedHashMap<LocatedString, ConcreteInstanceSpecIr>>> extensionPointsByContainer;

        private TypecheckedRuntimeConf(Map<String, App> applications,
                                       List<ContainerConnection> connections,
                                       Map<String, Map<String, LinkedHashMap<LocatedString, ConcreteInstanceSpecIr>>> extensionPointsByContainer,
                                       List<StreamBaseException> errors)
        {
            this.applications = applications;
            this.connections = connections;
            this.errors = errors;
            this.extensionPointsByContainer = extensionPointsByContainer;
        }

        public Map<String, App> getApplications()
        {
            return this.applications;
        }

        public List<ContainerConnection> getContainerConnections()
        {
            return this.connections;
        }

        public List<StreamBaseException> getErrors()
        {
            return this.errors;
        }

        public Map<String, Map<String, LinkedHashMap<LocatedString, ConcreteInstanceSpecIr>>> getExtensionPointsByContainer() {
            return extensionPointsByContainer;
        }
    }

    public TypecheckedRuntimeConf typecheck(ModuleResolver resolver, TypecheckEnv env,
                                            ProgressMonitorWithWarnings monitor)
    {
        // Every checked failure is gathered here, so typecheck returns a result instead of
        // throwing.
        List<StreamBaseException> errors = new ArrayList<>();
        List<ContainerConnection> connections = new ArrayList<>();
        Map<String, App> applications = new HashMap<>();
        Map<String, Map<String, LinkedHashMap<LocatedString, ConcreteInstanceSpecIr>>> extensionPointsByContainer = new HashMap<>();
        try
        {
            // Passes false as the suspend default; suspension does not affect the checks below.
            List<ContainerDescriptor> descriptors =
                getRuntimeContainers(false, resolver);
            for (ContainerDescriptor descriptor : descriptors)
            {
                // A duplicate name records an error, but processing continues and the later put
                // replaces the earlier App, so the map keeps the last one.
                if (applications.containsKey(descriptor.getContainerName()))
                {
                    errors.add(new StreamBaseException(MessageFormat.format("Found duplicate container {0}",
                                                                            descriptor.getContainerName())));
                }
                try
                {
                    App app = null;

                    try
                    {
                        app = App.create(descriptor.getUnparsedModule(),
                                         descriptor.makeAppParseContext(resolver, env),
                                         new ModuleParseContext(descriptor.getContainerScopeParams(),
                                                                descriptor.getModuleScopeParams(),
                                                                6),
                                         monitor);
                    }
                    catch (UnsupportedOperationException ignored) {
                        // Descriptors that can't be parsed into an App are recorded with a null App.
                    }

                    // Reached only when nothing above threw a checked exception; on such a failure
                    // the catch records it and this descriptor adds no App, extension points or
                    // connections.
                    applications.put(descriptor.getContainerName(), app);
                    extensionPointsByContainer.put(descriptor.getContainerName(), descriptor.getExtensionPoints());
                    connections.addAll(descriptor.getContainerConnections());
                }
                catch (StreamBaseException ex)
                {
                    errors.add(ex);
                }
            }
            // Top-level connections are appended after those nested in applications, so every
            // connection is checked in the loop below.
            connections.addAll(this.getContainerConnections());
            for (ContainerConnection conn : connections)
            {
                // Only local source endpoints are checked; destinations and non-local sources pass
                // without a warning.
                if (conn.getSrcEndpoint() instanceof Endpoint.LocalEndpoint)
                {
                    Endpoint.LocalEndpoint loc = (Endpoint.LocalEndpoint)conn.getSrcEndpoint();
                    // containsKey is true even when the stored App is null, so unparsable
                    // containers still count as present.
                    if (! applications.containsKey(loc.getContainerName()))
                    {
                        monitor.addWarning(Warning.WarningKind.CONTAINER_CONNECTION_MISSING_ENDPOINT,
                            conn.getLocation(),
                            MessageFormat.format("Container {0} is not present in this deployment file " +
                                    "for container connection {1}.",
                                    loc.getContainerName(), conn));
                    }
                }
            }
        }
        catch (StreamBaseException ex)
        {
            // Catches failures from getRuntimeContainers or getContainerConnections; whatever was
            // gathered before the failure is still returned.
            errors.add(ex);
        }

        return new TypecheckedRuntimeConf(applications, connections, extensionPointsByContainer, errors);
   }

    /**
     * @return null by default, an SBAR if this file was constructed from a
     *         bundle.
     */
    public SBARGenerator.SBAR getOwnerSBAR()
    {
        // Subclasses built from a bundle override this; it drives the bundle branch in
        // getRuntimeContainers.
        return null;
    }

    /**
     * Returns the runtime section as deploy text: "file" attributes of
     * application tags are replaced by "module" attributes holding the file's
     * name, and container connections nested in application tags are moved
     * into the container-connections section.
     */
    public String getTranslatedDeployText() throws StreamBaseException
    {
        // The output is assembled by hand around serialized elements: applications in document
        // order, then a single container-connections section.
        Element runtimeTag = getRuntimeTag();
        StringBuilder out = new StringBuilder();
        out.append("<deploy>");
        out.append("<runtime>");

        List<Element> appContainerConnections = new ArrayList<>();
        Element containerConnections = null;
        for (Iterator<Element> it = Xml.elements(runtimeTag); it.hasNext();)
        {
            Element elem = it.next();
            String tagName = elem.getTagName();

            // Compared with an exact, case-sensitive match, unlike the case-insensitive checks in
            // handleApplicationTagParts.
            if (tagName.equals("application")) {

                // Translate any app tags that may exist with the old grammar
                if (elem.hasAttribute("file"))
                {
                    // Only the last path part is kept, so file="/a/b/app.sbapp" becomes
                    // module="app.sbapp". setAttribute replaces any module attribute that is
                    // already there.
                    String file = Xml.attribute(elem, "file");
                    elem.removeAttribute("file");
                    elem.setAttribute("module", new File(file).getName());
                }

                // Move nested container connections out of the application
                for (Element conn : Xml.findAllElements(elem, TAG_CONTAINER_CONNECTION)) {
                    // Removing the connection from the application before it is serialized keeps
                    // it out of the application's text; it is emitted later in the shared section.
                    elem.removeChild(conn);
                    appContainerConnections.add(conn);
                }

                // Each application is written as soon as it is met, which is why all applications
                // come before the connections section.
                out.append(Xml.serialize(elem, true));
            }
            else if (tagName.equals(TAG_CONTAINER_CONNECTIONS))
            {
                // Only application and container-connections children are carried over. If several
                // container-connections sections exist, their connections are merged into the first one.
                if (containerConnections == null) {
                    // The first section is kept by reference, and connections from later sections
                    // are appended to it; appendChild moves each node from its old parent.
                    containerConnections = elem;
                } else {
                    for (Element conn : Xml.findAllElements(elem, TAG_CONTAINER_CONNECTION)) {
                        containerConnections.appendChild(conn);
                    }
                }
            }
        }

        if (containerConnections != null)
        {
            // Connections taken from applications are placed after the section's own connections.
            for (Element elem: appContainerConnections)
            {
                containerConnections.appendChild(elem);
            }
            out.append(Xml.serialize(containerConnections, true));
        }
        else
        {
            // No container connections present in the conf file.  Create a
            // container connection tag so that the list of app container
            // connections can be added.
            out.append("<").append(TAG_CONTAINER_CONNECTIONS).append(">");

            // Add the container connections
            for (Element elem: appContainerConnections)
            {
                out.append(Xml.serialize(elem, true));
            }

            out.append("</").append(TAG_CONTAINER_CONNECTIONS).append(">");
        }

        // Closes the runtime and deploy tags opened at the start.
        out.append("</");
        out.append(TAG_RUNTIME);
        out.append("></deploy>");

        return out.toString();
    }
}
