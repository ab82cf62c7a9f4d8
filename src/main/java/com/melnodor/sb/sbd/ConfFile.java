/*
 * Loads an XML configuration from a file, a string or an InputSource. Every constructor ends in
 * load. load parses the text, merges sb-include files through SBConfPreprocess, replaces ${NAME}
 * references in attributes and text nodes unless expansion is off, and checks the root tag against
 * ROOT_TAGS. Then setTag hands the root to ConfFileSubTag for parameter lookup. Each variable
 * actually substituted is recorded in substitutions for getEnvironmentVariableSubstitutions.
 */
package com.melnodor.sb.sbd;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.runtime.CompilerProperties;
import com.melnodor.sb.runtime.SBARGenerator;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.util.Xml;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * An XML configuration file (sbd.sbconf, .sbdeploy): its sb-include files merged in
 * (SBConfPreprocess), ${VAR} references in attribute values and text replaced by environment
 * variables, and typed parameter lookup by path (ConfFileSubTag).
 */
public class ConfFile extends ConfFileSubTag {
    /** ${NAME} or ${NAME:-default} */
    private static final Pattern ENV_VAR = Pattern.compile("\\$\\{([A-Za-z_][A-Za-z0-9_.]*)(:-([^}]*))?\\}");

    /** The root tags a configuration may have. */
    private static final String[] ROOT_TAGS = { "streambase-configuration", "deploy" };

    /**
     * The parsed DOM; includes are merged into it and variables replaced in place by load.
     */
    private Document document;
    /**
     * Set only by the File constructors, otherwise null.
     */
    private File confFilePath;
    /**
     * Used to resolve the location load passes to SBConfPreprocess and to name the source in
     * messages; may be null.
     */
    private URL sourceSystemId;
    /**
     * The XML exactly as read, kept before any include merging or variable expansion.
     */
    private String text;
    /**
     * Defaults to the process environment; the constructors that take envVars replace it when they
     * are given a non-null map.
     */
    private Map<String, String> environment = System.getenv();
    /**
     * Filled during load by the recording map, one entry per variable name whose value was found.
     */
    private final Map<String, String> substitutions = new HashMap<String, String>();
    /**
     * Null unless setParentConf is called.
     */
    private ConfFile parentConf;
    /**
     * True except when the protected expandVariables constructor turns it off, leaving ${...} text
     * as written.
     */
    private boolean expandVariables = true;

    protected ConfFile() {
    }

    public ConfFile(File confFilePath) throws StreamBaseException {
        this(confFilePath, defaultValidation());
    }

    public ConfFile(File confFilePath, CompilerProperties.Sbd.ConfFileValidation validation) throws StreamBaseException {
        this.confFilePath = confFilePath;
        try {
            // Set before load so load can turn it into the path it passes to SBConfPreprocess.
            this.sourceSystemId = confFilePath.getAbsoluteFile().toURI().toURL();
            load(Util.readAll(confFilePath), validation, false);
        } catch (IOException e) {
            // An IOException from building the URL or reading the file is reported with the file
            // path and wrapped.
            throw new StreamBaseException(Msg.format("Unable to read configuration file {0}: {1}", confFilePath, e.getMessage()), e);
        }
    }

    public ConfFile(String confFileAsXMLString) throws StreamBaseException {
        this(confFileAsXMLString, defaultValidation(), null);
    }

    public ConfFile(String confFileAsXMLString, CompilerProperties.Sbd.ConfFileValidation validation, URL sourceSystemId)
        throws StreamBaseException {
        this.sourceSystemId = sourceSystemId;
        load(confFileAsXMLString, validation, false);
    }

    public ConfFile(String confFileAsXMLString, URL sourceSystemId) throws StreamBaseException {
        this(confFileAsXMLString, defaultValidation(), sourceSystemId);
    }

    /**
     * @param wantDecipher whether enciphered values ("#!..." as the configuration tools write
     *                     them) are replaced by their clear text
     */
    public ConfFile(String confFileAsXMLString, URL sourceSystemId, boolean wantDecipher) throws StreamBaseException {
        this.sourceSystemId = sourceSystemId;
        load(confFileAsXMLString, defaultValidation(), wantDecipher);
    }

    public ConfFile(InputSource source) throws StreamBaseException {
        this(source, defaultValidation());
    }

    public ConfFile(InputSource source, CompilerProperties.Sbd.ConfFileValidation validation) throws StreamBaseException {
        this(source, validation, null);
    }

    /**
     * @param envVars the variables ${NAME} references are replaced with; the process environment
     *                when null
     */
    public ConfFile(InputSource source, CompilerProperties.Sbd.ConfFileValidation validation, Map<String, String> envVars)
        throws StreamBaseException {
        if (envVars != null) {
            // A null envVars keeps the process environment.
            this.environment = envVars;
        }
        try {
            // A system id that is not a valid URL is only logged at debug level, and
            // sourceSystemId stays null.
            if (source.getSystemId() != null) {
                this.sourceSystemId = new URL(source.getSystemId());
            }
        } catch (IOException e) {
            Msg.debug(e);
        }
        // readSource turns whichever input the InputSource carries into one string before parsing.
        load(readSource(source), validation, false);
    }

    /**
     * Reads a conf with its includes merged; with expandVariables false, ${VAR} references are
     * kept as written (the form a bundle copies).
     */
    protected ConfFile(String confFileAsXMLString, URL sourceSystemId, Map<String, String> envVars, boolean expandVariables)
        throws StreamBaseException {
        this.sourceSystemId = sourceSystemId;
        this.expandVariables = expandVariables;
        if (envVars != null) {
            this.environment = envVars;
        }
        // Validation is always off here, whatever the configured default.
        load(confFileAsXMLString, CompilerProperties.Sbd.ConfFileValidation.off, false);
    }

    private static String readSource(InputSource source) throws StreamBaseException {
        try {
            if (source.getCharacterStream() != null) {
                // A character stream takes precedence over a byte stream or system id.
                Reader r = source.getCharacterStream();
                StringBuilder b = new StringBuilder();
                char[] buf = new char[8192];
                // Reads until read returns -1 at end of stream.
                for (int n; (n = r.read(buf)) > 0;) {
                    b.append(buf, 0, n);
                }
                return b.toString();
            }
            if (source.getByteStream() != null) {
                // The byte stream is decoded as UTF-8 regardless of any encoding set on the
                // InputSource.
                return new String(source.getByteStream().readAllBytes(), StandardCharsets.UTF_8);
            }
            if (source.getSystemId() != null) {
                // Only when neither stream is set is the system id opened as a URL and read as
                // UTF-8.
                try (InputStream in = new URL(source.getSystemId()).openStream()) {
                    return new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
            }
        } catch (IOException e) {
            throw new StreamBaseException(e);
        }
        // Reached when the source has no character stream, byte stream or system id.
        throw new StreamBaseException("Empty configuration source");
    }

    private static CompilerProperties.Sbd.ConfFileValidation defaultValidation() {
        try {
            // The configured property must name a validation constant; an unknown name falls back
            // to warning.
            return CompilerProperties.Sbd.ConfFileValidation.valueOf(CompilerProperties.getInstance().SBD.VALIDATE_CONFIG_FILES);
        } catch (IllegalArgumentException e) {
            return CompilerProperties.Sbd.ConfFileValidation.warning;
        }
    }

    /**
     * Parses the text, merges its sb-include files, expands ${VAR} references and checks the
     * root tag (a warning or an error according to the validation setting).
     */
    private void load(String xml, CompilerProperties.Sbd.ConfFileValidation validation, boolean wantDecipher)
        throws StreamBaseException {
        this.text = xml;
        document = Xml.parseString(xml);
        Element root = document.getDocumentElement();
        String systemId = null;
        if (sourceSystemId != null) {
            try {
                // A file: URL becomes an absolute path. A URL that is not a file, such as http:,
                // makes the File constructor throw, and the URL's string form is used instead.
                systemId = new File(sourceSystemId.toURI()).getAbsolutePath();
            } catch (URISyntaxException | IllegalArgumentException e) {
                systemId = sourceSystemId.toString();
            }
        }
        // records each variable a ${NAME} reference is replaced with
        Map<String, String> recording = new HashMap<String, String>(environment) {
            @Override
            public String get(Object name) {
                String v = super.get(name);
                if (v != null) {
                    substitutions.put((String) name, v);
                }
                return v;
            }
        };
        // Includes are merged before expansion, so references inside included content are expanded
        // by the same pass. The recording map is passed here as well.
        new SBConfPreprocess(recording).preprocessSbConf(root, systemId);
        // With expansion off the tree keeps ${...} references unchanged.
        if (expandVariables) {
            expand(root, recording, wantDecipher);
        }
        if (validation != CompilerProperties.Sbd.ConfFileValidation.off) {
            boolean known = false;
            for (String t : ROOT_TAGS) {
                // The root matches when its tag equals any entry in ROOT_TAGS.
                known |= t.equals(root.getTagName());
            }
            if (!known) {
                String msg = Msg.format("Configuration {0}: unexpected root element <{1}>, expected one of {2}",
                                        getSourceName(), root.getTagName(), Util.join(", ", ROOT_TAGS));
                // With validation error an unexpected root aborts the load; with warning it is
                // only logged.
                if (validation == CompilerProperties.Sbd.ConfFileValidation.error) {
                    throw new StreamBaseException(msg);
                }
                Msg.warn(msg);
            }
        }
        // The root is handed to the parameter-lookup base only after includes, expansion and
        // validation are done.
        setTag(root);
    }

    private static void expand(Node node, Map<String, String> env, boolean wantDecipher) {
        if (node.getNodeType() == Node.ELEMENT_NODE) {
            NamedNodeMap attrs = node.getAttributes();
            for (int i = 0; i < attrs.getLength(); i++) {
                Attr a = (Attr) attrs.item(i);
                String v = expandEnvironmentVariables(a.getValue(), env);
                // Deciphering runs after expansion, so a variable may supply the enciphered "#!"
                // value. Only attribute values are deciphered, never text.
                if (wantDecipher && v.startsWith("#!")) {
                    v = com.tibco.ep.security.crypto.MasterSecretManager.getInstance().decryptKnownCurrentOrLegacy(v);
                }
                a.setValue(v);
            }
        } else if (node.getNodeType() == Node.TEXT_NODE) {
            // Text nodes get variable expansion but no deciphering.
            node.setNodeValue(expandEnvironmentVariables(node.getNodeValue(), env));
        }
        // Recurses over every child, so nested elements and their text are all processed.
        for (Node c = node.getFirstChild(); c != null; c = c.getNextSibling()) {
            expand(c, env, wantDecipher);
        }
    }

    /**
     * Replaces ${NAME} by the variable's value, and ${NAME:-default} by the value or the default
     * when the variable is unset. References to unset variables without default stay as written.
     */
    public static String expandEnvironmentVariables(String value, Map<String, String> env) {
        // Null, or text without "${", is returned unchanged, with no regex work.
        if (value == null || value.indexOf("${") == -1) {
            return value;
        }
        // A null map falls back to the process environment.
        Map<String, String> vars = env == null ? System.getenv() : env;
        Matcher m = ENV_VAR.matcher(value);
        StringBuffer b = new StringBuffer();
        while (m.find()) {
            // Group 1 is the name, group 2 the ":-default" part and group 3 the default. With
            // HOME=/u, "${HOME}/x" becomes "/u/x". With PORT unset, "${PORT:-10000}" becomes
            // "10000" and "${PORT}" stays "${PORT}". With X unset, "${X:-}" becomes the empty
            // string. A default cannot contain '}'.
            String v = vars.get(m.group(1));
            if (v == null) {
                v = m.group(2) != null ? m.group(3) : m.group(0);
            }
            // quoteReplacement makes '$' and '\' in values literal instead of group references.
            m.appendReplacement(b, Matcher.quoteReplacement(v));
        }
        // Copies the text after the last match.
        m.appendTail(b);
        return b.toString();
    }

    /**
     * @return the path with '/' separators and no trailing separator, so that equal paths compare
     *         equal whatever way they were written
     */
    public static String normalizePath(String path) {
        // A null or empty path gives "".
        if (Util.isEmpty(path)) {
            return "";
        }
        String p = path.replace('\\', '/');
        // Backslashes become slashes and trailing slashes are removed while more than one
        // character is left. "C:\dir\" gives "C:/dir" and "///" gives "/", while "/" itself is
        // kept.
        while (p.length() > 1 && p.endsWith("/")) {
            p = p.substring(0, p.length() - 1);
        }
        return p;
    }

    /** @return the variables ${NAME} references were replaced with */
    public Map<String, String> getEnvironmentVariableSubstitutions() {
        // Returns a read-only snapshot; later loads do not change it.
        return Collections.unmodifiableMap(new HashMap<String, String>(substitutions));
    }

    public Document getOwnerDocument() {
        return document;
    }

    /** @return the file this conf was read from, or null */
    public File getConfFilePath() {
        return confFilePath;
    }

    public URL getSourceSystemId() {
        return sourceSystemId;
    }

    /** @return the text the conf was read from, before includes and variables */
    protected String getText() {
        return text;
    }

    private String getSourceName() {
        // Prefers the file path, then the system id, then "(text)".
        return confFilePath != null ? confFilePath.getPath() : sourceSystemId != null ? sourceSystemId.toString() : "(text)";
    }

    /** @return the conf this one falls back to (a deploy file's server conf), or null */
    public ConfFile getParentConf() {
        return parentConf;
    }

    protected void setParentConf(ConfFile parentConf) {
        this.parentConf = parentConf;
    }

    /** @return the archive this conf came from, or null when it was read from a file or text */
    public SBARGenerator.SBAR getOwnerSBAR() {
        // Always null for a conf built by these constructors.
        return null;
    }

    @Override
    public String toString() {
        return getSourceName();
    }
}
