/*
 * Holds the shared state for parsing a main application and every module it pulls in: the
 * typecheck environment, a MultipleModuleResolver wrapping the caller's resolver, the
 * configuration, suppression sets and caches. resolveModule and the import and implement paths
 * push a key onto modulesBeingParsed before creating an App and pop it in a finally block, so a
 * key already on the stack is reported as a recursive reference. An empty stack means the main
 * module is being parsed. resolveModuleText caches module texts by bare name, trying a legacy
 * filename form, then the plain scoped name, then each standard suffix. createThreadSafeClone
 * shares everything except that stack.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.classloader.JarClassLoader;
import com.melnodor.sb.expr.TypecheckEnv;
import com.melnodor.sb.ir.AppIr;
import com.melnodor.sb.ir.parameters.ConcreteInstanceSpecIr;
import com.melnodor.sb.ir.visitor.XmlVisitorIr;
import com.melnodor.sb.sbd.SBDConf;
import com.melnodor.sb.util.ErrorKind;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Pair;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.util.Warning;
import com.melnodor.sb.util.Xml;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import org.eclipse.core.runtime.IProgressMonitor;
import org.w3c.dom.Document;

/**
 * Bundle of objects and other answers needed to parse applications and modules.
 */
public final class AppParseContext implements Cloneable {
    /**
     * Sentinel pushed by pushPseudoModule and checked by identity in popPseudoModule; it is never
     * equal to a name or key, so recursion checks skip it, but it still makes isParsingMainModule
     * return false.
     */
    private static final Object PSEUDO_MODULE_NAME = new Object();

    private final TypecheckEnv typecheckEnv;
    private final MultipleModuleResolver resolver;

    private final OperatorResourceResolver opResolver;

    private final SBDConf confFile;
    private boolean intermediateStreamDequeueEnabled = false;
    /**
     * Starts from the compiler-wide property and can be overridden per context with
     * setAppDebuggingEnabled.
     */
    private boolean appDebuggingEnabled = CompilerProperties.getInstance().APPGEN.APPDEBUG;

    private final Set<Warning.WarningKind> suppressedWarnings = new HashSet<>();
    private final Set<ErrorKind> suppressedErrors = new HashSet<>();

    /**
     * Holds a LocatedString for resolveModule, a name and interface-mode Pair for import or
     * implement, or the pseudo-module sentinel; it is not final because createThreadSafeClone
     * replaces it in the copy.
     */
    private Stack<Object> modulesBeingParsed = new Stack<>();


    /** Cache of resolved module texts, by module name. */
    private final Map<String, RunnableText> resolvedModules = new HashMap<>();


    /** App objects created for their import or implement interfaces.  Semantic
     *  checking is not complete in them. */
    private final Map<Pair<LocatedString, ModuleParseContext.InterfaceMode>, App> modulesParsedForImports = new HashMap<>();

    /**
     * Null until setExtensionPoints is called; keyed by extension point id.
     */
    private Map<String, LinkedHashMap<LocatedString, ConcreteInstanceSpecIr>> extensionPoints = null;

    public AppParseContext(ModuleResolver resolver, TypecheckEnv env, SBDConf conf)
    {
        this(resolver, null, env, conf);
    }

    public AppParseContext(ModuleResolver resolver, OperatorResourceResolver opResolver, TypecheckEnv env, SBDConf conf)
    {
        // A null resolver still gets a MultipleModuleResolver, so the resolver field is never null
        // after construction.
        if (resolver == null) {
            this.resolver = new MultipleModuleResolver(null);
        } else {
            this.resolver = new MultipleModuleResolver(resolver);
        }
        this.opResolver = opResolver;
        this.typecheckEnv = env;
        this.confFile = conf;

        //  Ensure operator's resource files are on our search path
        if (null != opResolver) {
            // When opResolver is given, env must be non-null, since its class path is extended
            // here.
            env.addFilesToClassPath(opResolver.getOperatorResourceSearchPath(),
                    JarClassLoader.IsTemp.NOT_TEMPORARY);
        }
    }

    public AppParseContext(ModuleResolver resolver, TypecheckEnv env)
    {
        this(resolver, null, env, SBDConf.EMPTY_CONF);
    }

    /**
     * Adds to the existing set rather than replacing it, so repeated calls accumulate.
     */
    public void addSuppressedErrors(Set<ErrorKind> errors) {
        suppressedErrors.addAll(errors);
    }

    public void addSuppressedWarnings(Set<Warning.WarningKind> warnings) {
        suppressedWarnings.addAll(warnings);
    }

    /**
     * Returns the live set, so changes by the caller affect this context and any shallow clone of
     * it.
     */
    public Set<ErrorKind> getSuppressedErrors() {
        return suppressedErrors;
    }

    public Set<Warning.WarningKind> getSuppressedWarnings() {
        return suppressedWarnings;
    }


    public SBDConf getConfFile() {
        return confFile;
    }

    public TypecheckEnv getTypecheckEnv() {
        return typecheckEnv;
    }

    public OperatorResourceResolver getOperatorResourceResolver() {
        return opResolver;
    }


    public boolean isIntermediateStreamDequeueEnabled() {
        return intermediateStreamDequeueEnabled;
    }

    public void setIntermediateStreamDequeueEnabled(boolean intermediateStreamDequeueEnabled) {
        this.intermediateStreamDequeueEnabled = intermediateStreamDequeueEnabled;
    }

    public void setAppDebuggingEnabled(boolean appDebuggingEnabled) {
        this.appDebuggingEnabled = appDebuggingEnabled;
    }

    public boolean isAppDebuggingEnabled() {
        return appDebuggingEnabled;
    }

    /**
     * A pseudo module on the stack also counts as nested parsing.
     */
    boolean isParsingMainModule() {
        return modulesBeingParsed.isEmpty();
    }

    public MultipleModuleResolver getModuleResolver() {
        return resolver;
    }

    /** See {@link MultipleModuleResolver#append(String, ModuleResolver)}. */
    public boolean appendModuleResolver(String name, ModuleResolver lastModuleResolver) {
        return resolver.append(name, lastModuleResolver);
    }


    /** Parse and return the App corresponding to a declaration of module
     *  s.  Throws ModuleNotFoundException if the module file is not found.
     *  @param name   a name to be resolved to module text
     *  @param moduleCtxt   the parse context for the module that made the request
     *  @param monitor the monitor reporting progress on the module
     */
    public App resolveModule(LocatedString name, ModuleParseContext moduleCtxt, IProgressMonitor monitor)
        throws StreamBaseException
    {
        // Stack entries are compared with equals, so only an identical LocatedString already being
        // parsed by resolveModule matches.
        if (modulesBeingParsed.contains(name)) {
            throw new StreamBaseException(
                    name,
                    Msg.format("Recursive reference to module {0}", name));
        }

        // The text is resolved before the push, so a not-found error leaves the stack unchanged.
        RunnableText moduleText = resolveModuleText(name);
        try {
            modulesBeingParsed.push(name);
            return App.create(moduleText, this, moduleCtxt, monitor);
        } finally {
            // Pops must mirror pushes; a nested parse that leaves an extra entry trips this
            // assertion when assertions are enabled.
            assert modulesBeingParsed.peek().equals(name);
            modulesBeingParsed.pop();
        }
    }


    public App resolveModuleForImport(LocatedString name, ModuleParseContext ctxt, IProgressMonitor monitor)
        throws StreamBaseException
    {
        return resolveModuleForImportOrImplement(name, ctxt, monitor, App.STANDARD_APP_SUFFIXES);
    }

    /**
     * Checks each top-level item of an interface module: visitDefault rejects any item kind that
     * is not overridden below, tables must be input tables or shared outputs, streams must be
     * boundary streams, and schemas, constants and implements items pass silently.
     */
    private static final AppItemVisitor<StreamBaseException, Object> ALLOWED_IN_INTERFACES = new NoopAppItemVisitor<StreamBaseException, Object>() {
        @Override
        public void visitDefault(Item item, Object visitContext) throws StreamBaseException {
            throw new StreamBaseException(item, MessageFormat.format("{0} of type {1} is not allowed in an interface",
                item.getName(), item.describeType()));
        }

        @Override
        public void visitQueryTable(AppQueryTable item, Object visitContext) throws StreamBaseException {
            if (!item.isInput() && !item.getVisibility().isSharedOutput()) {
                throw new StreamBaseException(item, MessageFormat.format(
                    "Table {0} in interface must be an input or output table", item.getName()));
            }
        }

        @Override
        public void visitStream(Stream item, Object visitContext) throws StreamBaseException {
            if (!item.isBoundaryStream()) {
                throw new StreamBaseException(item, MessageFormat.format(
                    "Stream {0} in interface must be an input or output stream", item.getName()));
            }
        }

        @Override public void visitUnnamedSchema(SchemaItem item, Object visitContext) { }
        @Override public void visitNamedSchema(NamedSchemaItem item, Object visitContext) { }
        @Override public void visitConstant(ConstantItem item, Object visitContext) { }
        @Override public void visitTableSchema(TableSchemaItem item, Object visitContext) { }
        @Override public void visitImplements(ImplementsItem item, Object visitContext) { }

    };


    public App resolveModuleForImplement(LocatedString name, ModuleParseContext outerContext, IProgressMonitor monitor)
            throws StreamBaseException
    {
        // look for .sbint files
        App ret = resolveModuleForImportOrImplement(name, outerContext, monitor, ".sbint");

        // verify that only permissible types exist
        for (Item it: ret.items()) {
            // The first disallowed item throws, so later items are not checked.
            it.visit(ALLOWED_IN_INTERFACES, null);
        }
        return ret;
    }

    private App resolveModuleForImportOrImplement(LocatedString name, ModuleParseContext outerContext,
        IProgressMonitor monitor, String ... suffixes) throws StreamBaseException {

        // Including the interface mode means the same module parsed under another mode gets its
        // own cache entry and its own recursion check.
        final Pair<LocatedString, ModuleParseContext.InterfaceMode> key = new Pair<>(name, outerContext.getInterfaceMode());
        if (modulesBeingParsed.contains(key)) {
            throw new StreamBaseException(Msg.format("Recursive reference to module {0}", name));
        }

        // The suffixes only affect names that take the legacy path in resolveModuleText.
        RunnableText moduleText = resolveModuleText(name, suffixes);
        try {
            modulesBeingParsed.push(key);

            final App ret;
            // A cached App is returned for the whole life of this context and is shared by clones,
            // so its contents are not re-read.
            if (modulesParsedForImports.containsKey(key)) {
                ret = modulesParsedForImports.get(key);
            } else {
                ret = App.create(moduleText.getText(), moduleText.getFilename(), this,
                    outerContext.getContextForInterface(), monitor);
                modulesParsedForImports.put(key, ret);
            }
            return ret;
        } finally {
            assert modulesBeingParsed.peek().equals(key);
            modulesBeingParsed.pop();
            // done is called even when parsing fails.
            if (monitor != null)
            {
                monitor.done();
            }
        }
    }



    /** Resolve a name to the text of a module, using a pre-cached or reading its
     *  text from a reported source location. */
    RunnableText resolveModuleText(LocatedString locName,
            String ... extensions)
        throws ModuleNotFoundException,
            StreamBaseException
    {

        // A cache hit returns the stored text even if a different suffix list is passed, because
        // the key is only the bare name.
        String name = Loc.unwrap(locName);
        validateScopedName(name);

        RunnableText moduleText = resolvedModules.get(name);
        if (null != moduleText) {
            return moduleText;
        }
        if (null == resolver) {
            throw new ModuleNotFoundException(name, locName);
        }

        //  Support legacy method of naming by filename, by lookup of filename.
        if (isLegacyName(name)) {
            // A legacy name has exactly two dot-separated parts and ends in a standard suffix; it
            // is resolved as a file name with the allowed extensions.
            return resolveLegacy(locName, extensions);
        }

        // The exact scoped name is tried first; a miss falls through to the suffix search.
        try {
            //  Use new scoped name resolver
            moduleText = resolver.findModule(name);
            resolvedModules.put(name, moduleText);
            return moduleText;
        } catch (ModuleNotFoundException e) {
        }

        // Fall back to trying the name with each standard suffix; a match with more than one suffix is ambiguous.
        LinkedHashSet<String> suffixFilter = new LinkedHashSet<>(Arrays.asList(App.STANDARD_APP_SUFFIXES));

        // Example with standard suffixes A, B, C and name n: n+A misses, n+B hits, and then n+C is
        // also looked up; if that succeeds too, the reference is ambiguous. The inner loop drains
        // the shared iterator, so the outer loop ends after the first hit.
        for (Iterator<String> iterator = suffixFilter.iterator(); iterator.hasNext(); ) {
            String extension = iterator.next();
            try {
                moduleText = resolver.findModule(name + extension);
                while (iterator.hasNext()) {
                    try {
                        String otherExtension = iterator.next();
                        // this returns only if the module also exists with the other suffix
                        resolver.findModule(name + otherExtension);
                        throw new StreamBaseException(MessageFormat.format(
                            "Ambiguous module reference: {0}{1} and {0}{2} are both present on the module search path",
                            name, extension, otherExtension));
                    } catch (ModuleNotFoundException otherMissing) {
                    }
                }
            } catch (ModuleNotFoundException moduleMissing) {
            }
        }
        
        // moduleText is still null only when the cache, the plain name and every suffix all
        // missed.
        if (moduleText == null) {
            throw new ModuleNotFoundException(name, locName);
        }
        // Cached under the bare name, not the suffixed one, so later lookups of the same name skip
        // the search.
        resolvedModules.put(name, moduleText);
        return moduleText;
    }

    /**
     * Names with three or more dot parts must not end in a standard suffix. One-part names pass,
     * and two-part names pass here because they may be legacy names. For example, a.b.c fails when
     * .c is a standard suffix.
     */
    private void validateScopedName(String name) throws StreamBaseException {
        String[] n = name.split("[.]");
        if (n.length <= 2) {
            return;
        }
        String suffix = "." + n[n.length-1];
        for (String extension : App.STANDARD_APP_SUFFIXES) {
            if (suffix.equals(extension)) {
                // ERROR! multi-part names cannot end in a standard suffix!
                String message = Msg.format("{0} is an invalid scoped name.  A multi-part scoped name cannot end in any of these values {1}.", name, Arrays.asList(App.STANDARD_APP_SUFFIXES));
                throw new StreamBaseException(message);
            }
        }           
    }

    private boolean isLegacyName(String name)
    {
        //  Check of legacy file name extension
        String[] n = name.split("[.]");
        // String.split drops trailing empty parts, so a name with a trailing dot does not count as
        // two parts.
        if (n.length != 2) {
            return false;
        }
        String suffix = "." + n[n.length-1];
        for (String extension : App.STANDARD_APP_SUFFIXES) {
            if (suffix.equals(extension)) {
                return true;
            }
        }
        return false;
    }

    /*
     * Special-case detection and resolution of legacy (filename) name.
     * Adds the leading slash before resolving.
     */
    private RunnableText resolveLegacy(LocatedString locName, String ... extensions)
    throws StreamBaseException, ModuleNotFoundException {

        final String name = Loc.unwrap(locName);
        assert(isLegacyName(name)) : name;
        
        // With no extensions given, every standard suffix is allowed. resolveModuleForImplement
        // passes only the interface suffix, so a legacy name ending in any other suffix is
        // reported as not found.
        LinkedHashSet<String> suffixFilter = new LinkedHashSet<>();
        if (!Util.isEmpty(extensions)) {
            suffixFilter.addAll(Arrays.asList(extensions));
        } else {
            suffixFilter.addAll(Arrays.asList(App.STANDARD_APP_SUFFIXES));
        }

        boolean found = false;
        for (String f: suffixFilter) {
            if (name.endsWith(f)) {
                found = true;
                break;
            }
        }

        if (!found) {
            throw new ModuleNotFoundException(name, locName);
        }

        //  Fix up filename to match the pattern expected by classical resolver
        String resourceName = "/" + name;

        //  Use explicit filename resolver
        RunnableText source = resolver.findModule(resourceName, locName);
        // Cached under the name without the slash, matching the key checked at the top of
        // resolveModuleText.
        resolvedModules.put(name, source);
        return source;
    }



    /**
     * Registers an in-memory module by serializing its IR as application XML. Because
     * resolveModuleText checks the cache first, an added module shadows any file the resolver
     * could find under the same name. Names already resolved or added are rejected.
     */
    public void addModule(String name, AppIr module) throws StreamBaseException
    {
        if (resolvedModules.containsKey(name)) {
            throw new StreamBaseException(module, Msg.format("Module {0} is already defined", name));
        }

        Document doc = XmlVisitorIr.Out.createApplicationDoc(module, "modify");
        resolvedModules.put(name, new RunnableText(Xml.serialize(doc), null));  // null filename since module not compiled from file
    }

    public Map<String, RunnableText> getModuleMap() {
        // Read-only view that still reflects later additions to the cache.
        return Collections.unmodifiableMap(resolvedModules);
    }

    public void pushPseudoModule() {
        modulesBeingParsed.push(PSEUDO_MODULE_NAME);
    }

    /**
     * Calls must pair with pushPseudoModule. An empty stack makes Stack.pop throw
     * EmptyStackException, and any other top entry is removed before the IllegalStateException is
     * thrown.
     */
    public void popPseudoModule() {
        Object popped = modulesBeingParsed.pop();
        if (popped != PSEUDO_MODULE_NAME) {
            throw new IllegalStateException("Popped a pseudo module without pushing it first.");
        }
    }

    public void setExtensionPoints(Map<String, LinkedHashMap<LocatedString, ConcreteInstanceSpecIr>> extensionPoints) {
        this.extensionPoints = extensionPoints;
    }

    /**
     * Returns a new map, empty when no extension points are set or the id is unknown. Entries are
     * re-keyed by each spec's located name in the stored map's order, so two specs with the same
     * name keep only the later one.
     */
    public LinkedHashMap<LocatedString, ConcreteInstanceSpecIr> getExtensionPointContents(String extensionPointId) {
        LinkedHashMap<LocatedString, ConcreteInstanceSpecIr> ret = new LinkedHashMap<>();
        if (Util.isEmpty(extensionPoints) || !extensionPoints.containsKey(extensionPointId)) {
            return ret;
        }

        for (ConcreteInstanceSpecIr spec: extensionPoints.get(extensionPointId).values()) {
            ret.put(spec.name().getLocated(), spec);
        }

        return ret;
    }

    /**
     * Object.clone is shallow, so the copy shares the resolver, environment, suppression sets and
     * both caches; only the recursion stack is new, so nested-parse tracking in one copy is not
     * seen by another.
     */
    public static AppParseContext createThreadSafeClone(AppParseContext toClone)
    {
        AppParseContext ret;
        try {
            ret = (AppParseContext) toClone.clone();
            ret.modulesBeingParsed = new Stack<>();
        } catch (CloneNotSupportedException e) {
            // if clone fails, make a new one
            ret = new AppParseContext(toClone.getModuleResolver(), toClone.getTypecheckEnv(), toClone.getConfFile());
        }
        return ret;
    }

    @Override
    public String toString() {
        return "AppParseContext [typecheckEnv=" + typecheckEnv + ", resolver="
                + resolver + ", opResolver=" + opResolver + ", confFile=" + confFile
                + ", intermediateStreamDequeueEnabled="
                + intermediateStreamDequeueEnabled + ", appDebuggingEnabled="
                + appDebuggingEnabled + ", suppressedWarnings="
                + suppressedWarnings + ", suppressedErrors="
                + suppressedErrors + ", modulesBeingParsed="
                + modulesBeingParsed + ", resolvedModules=" + resolvedModules
                + ", modulesParsedForImports=" + modulesParsedForImports
                + ", extensionPoints=" + extensionPoints + "]";
    }

}
