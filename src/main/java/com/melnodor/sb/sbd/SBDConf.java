/*
 * Parses the server configuration from a file or XML text. It offers an empty instance, JVM
 * arguments assembled from the java-vm section, and a lazily built copy with includes merged but
 * variables left unsubstituted. It also provides a static helper that strips application entries
 * from a parsed document. EMPTY_CONF is built during class initialization.
 */
package com.melnodor.sb.sbd;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.util.Xml;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The server configuration, sbd.sbconf (root {@code <streambase-configuration>}): server port and
 * limits, page pool, global search paths and plugins, java-vm arguments, authentication, high
 * availability, security and the applications to run ({@code <runtime>}).
 */
public class SBDConf extends RuntimeConf {

    /** The configuration used when sbd is given none. */
    public static final SBDConf EMPTY_CONF = newEmptyConf();

    /** Settings of the high-availability section. */
    public static class HA {
        /** Values of high-availability/enabled; TRUE is taken as AUTO or CUSTOM by whether an HA container is named. */
        public enum EnabledValues {
            /**
             * TRUE is resolved to AUTO or CUSTOM depending on whether an HA container is named, as
             * the enum's own comment states.
             */
            OFF, TRUE, AUTO, CUSTOM
        }

        private HA() {
        }
    }

    /**
     * Built on first use by getUnmodifiedConf and then reused; guarded by the instance lock.
     */
    private ConfFile unmodifiedConf;

    public SBDConf(File confFile) throws StreamBaseException {
        super(confFile);
    }

    public SBDConf(String confFileAsXMLString) throws StreamBaseException {
        super(confFileAsXMLString);
    }

    private static SBDConf newEmptyConf() {
        try {
            return new SBDConf("<streambase-configuration/>");
        } catch (StreamBaseException e) {
            // A parse failure here surfaces as a failure to initialize the class, because
            // EMPTY_CONF depends on it.
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * @return the JVM arguments of java-vm/jvm-args, then -Dname=value for each java-vm/sysproperty,
     *         "" when there are none
     */
    public String getJvmArgs() throws StreamBaseException {
        // jvm-args values come first, in order, then one -D option per sysproperty.
        List<String> args = new ArrayList<String>(getAllParameters("java-vm", "jvm-args"));
        ConfTag vm = getModuleTag(Xml.NOT_REQUIRED, "java-vm");
        if (vm != null) {
            for (Element p : Xml.elementsIter(vm.getTag(), "sysproperty")) {
                // A sysproperty needs a non-empty name and a value attribute. For example, name a
                // and value b give "-Da=b".
                args.add("-D" + Xml.attribute(p, "name", Xml.NON_EMPTY) + "=" + Xml.attribute(p, "value", Xml.REQUIRED));
            }
        }
        StringBuilder b = new StringBuilder();
        for (String a : args) {
            if (b.length() > 0) {
                b.append(' ');
            }
            // Each argument is trimmed and joined with single spaces. For example, "-Xmx1g " and
            // "-Da=b" give "-Xmx1g -Da=b".
            b.append(a.trim());
        }
        return b.toString();
    }

    /**
     * @return this configuration with its includes merged but ${VAR} references as written
     */
    public synchronized ConfFile getUnmodifiedConf() throws StreamBaseException {
        if (unmodifiedConf == null) {
            // With no source text, this object is returned as it is. Otherwise the text is parsed
            // again with the same source id and substitutions, and a false flag passed to
            // ConfFile.
            unmodifiedConf = getText() == null ? this
                : new ConfFile(getText(), getSourceSystemId(), getEnvironmentVariableSubstitutions(), false);
        }
        return unmodifiedConf;
    }

    /**
     * Removes what a project's sbd.sbconf says about the applications to run (the runtime
     * section's application and container-connections entries) when sbd runs one application
     * fragment for Studio, which names that application itself.
     */
    public static void stripFragmentOptions(Document doc, Logger logger) {
        Element root = doc.getDocumentElement();
        // A document with no root element is left unchanged.
        if (root == null) {
            return;
        }
        // Matches are collected first, because removing nodes while walking them would change the
        // children being iterated.
        List<Element> remove = new ArrayList<Element>();
        for (Element runtime : Xml.elementsIter(root, RuntimeConf.TAG_RUNTIME)) {
            for (Element e : Xml.elementsIter(runtime)) {
                // Only direct children of runtime elements are checked; application and
                // container-connections tags deeper down are kept.
                if (RuntimeConf.TAG_APPLICATION.equals(e.getTagName()) || RuntimeConf.TAG_CONTAINER_CONNECTIONS.equals(e.getTagName())) {
                    remove.add(e);
                }
            }
        }
        for (Element e : remove) {
            logger.info("Ignoring <{}> of the configuration: the application is given on the command line", e.getTagName());
            // Each removal is logged at info level before the node is detached from its parent.
            e.getParentNode().removeChild(e);
        }
    }
}
