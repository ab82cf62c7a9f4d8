/*
 * Declares read access to one section of a configuration. That covers its DOM element, copies of
 * it for editing, nested sections reached by a path of tag names, and typed parameter lookups.
 * Each lookup comes in forms that take an Xml.Flag, forms that take a default value, and NoThrow
 * forms that take a default and declare no checked exception. serialize gives the section as text.
 */
package com.melnodor.sb.sbd;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.XmlParsingException;
import com.melnodor.sb.util.Pair;
import com.melnodor.sb.util.Xml;

import java.util.List;

import org.w3c.dom.Element;

/**
 * A section of a configuration file (a conf file itself, or a tag in it). Parameters are
 * {@code <param name= value=/>} children, found by the path of section tags leading to them, the
 * last path element being the parameter name.
 */
public interface ConfTag {
    /**
     * The live element of this section, not a copy.
     */
    Element getTag();

    String getTagName();

    Element getClonedElement();

    /** @return the element in a copy of the whole document, so it can be edited freely */
    Element getWholeClonedElement() throws StreamBaseException;

    boolean hasModule(String... modulePath);

    String attribute(String name, Xml.Flag req) throws XmlParsingException;

    /**
     * ConfFileResolver and SBDConf call this with Xml.NOT_REQUIRED and test the result for null
     * before using it.
     */
    ConfTag getModuleTag(Xml.Flag flag, String... modulePath) throws StreamBaseException;

    List<ConfTag> getModuleTags(Xml.Flag flag, String... modulePath) throws StreamBaseException;

    List<ConfTag> getAllModuleTags(String name, Xml.Flag flag) throws StreamBaseException;

    /**
     * The path lists section tags and then the parameter name, as described for the interface; for
     * example ("java-vm", "jvm-args").
     */
    String getParameter(Xml.Flag flag, String... path) throws StreamBaseException;

    String getParameter(String defaultValue, String... path) throws StreamBaseException;

    String getParameterNoThrow(String defaultValue, String... path);

    List<Pair<String, String>> getAllParameters(Xml.Flag flag, String... path) throws StreamBaseException;

    /**
     * SBDConf.getJvmArgs copies this list and appends to the copy.
     */
    List<String> getAllParameters(String... path) throws StreamBaseException;

    boolean getBooleanParameter(Xml.Flag flag, String... path) throws StreamBaseException;

    boolean getBooleanParameter(boolean defaultValue, String... path) throws StreamBaseException;

    boolean getBooleanParameterNoThrow(boolean defaultValue, String... path);

    int getIntParameter(Xml.Flag flag, String... path) throws StreamBaseException;

    int getIntParameter(int defaultValue, String... path) throws StreamBaseException;

    int getIntParameterNoThrow(int defaultValue, String... path);

    long getLongParameter(Xml.Flag flag, String... path) throws StreamBaseException;

    long getLongParameter(long defaultValue, String... path) throws StreamBaseException;

    long getLongParameterNoThrow(long defaultValue, String... path);

    double getDoubleParameter(Xml.Flag flag, String... path) throws StreamBaseException;

    double getDoubleParameter(double defaultValue, String... path) throws StreamBaseException;

    double getDoubleParameterNoThrow(double defaultValue, String... path);

    String serialize();
}
