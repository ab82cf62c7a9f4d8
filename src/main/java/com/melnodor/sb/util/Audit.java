/*
 * Audit is the base for a diagnostic of some enum kind tied to a source location, with equality
 * and hashing over kind, location and message together. Its static helpers find which kinds an
 * application suppresses by reading the name attribute of each suppress-warning element under
 * annotations. The application can come from a stream, from text, or from an element already
 * parsed. The document root is checked against modify and application, and a modify document is
 * first narrowed to its add child. Text that App.isXML rejects yields an empty set without
 * parsing.
 */
package com.melnodor.sb.util;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.XmlParsingException;
import com.melnodor.sb.runtime.App;

import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.EnumSet;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

abstract class Audit<T extends Enum<T>> implements LocatedItem {
    private final Location m_location;
    private final String m_message;
    private final T m_kind;

    /**
     * Each suppress-warning child is converted by Util.extractEnum, and a null result is skipped.
     * Repeated names collapse in the EnumSet, so no element gives an empty set.
     */
    public static <T extends Enum<T>> EnumSet<T> suppressedAuditsFromXML(Class<T> klass, Element parent) {
        EnumSet<T> found = EnumSet.noneOf(klass);
        for (Element el : Xml.findAllElements(parent, "suppress-warning")) {
            try {
                T wk = Util.extractEnum(klass, Xml.attribute(el, "name"));
                if (wk != null)
                    found.add(wk);
            } catch (XmlParsingException e) {
                // Xml.attribute is not expected to throw here; rather than declare the
                // checked exception, rethrow it unchecked
                throw new RuntimeException("Xml.attribute should not have thrown for NOT_REQUIRED request", e);
            }
        }
        return found;
    }

    /**
     * Looks for &lt;annotations&gt;&lt;suppress-warning/&gt;... in the given application contents and returns
     * the suppressed kinds as an EnumSet. The stream is closed afterwards.
     */
    public static <T extends Enum<T>> EnumSet<T> suppressedAuditsFromApplicationContents(Class<T> klass, InputStream is) throws IOException, StreamBaseException {
        // The finally block closes the stream even when parsing or extraction throws.
        try {
            Document doc = Xml.parse(is);
            return extractSuppressedAuditsFromDoc(klass, doc);
        } finally {
            Util.close(is);
        }
    }

    public static <T extends Enum<T>> EnumSet<T> suppressedAuditsFromAppText(Class<T> klass, CharSequence appText) throws StreamBaseException {
        if (App.isXML(appText)) {
            Document doc = Xml.parseString(appText);
            return extractSuppressedAuditsFromDoc(klass, doc);
        } else
            return EnumSet.noneOf(klass);
    }

    private static <T extends Enum<T>> EnumSet<T> extractSuppressedAuditsFromDoc(Class<T> klass, Document doc) throws StreamBaseException {
        Element root = doc.getDocumentElement();
        // The root is checked against the two accepted tag names before any descent.
        Xml.expectTag(root, "modify", "application");
        // A modify document keeps its content under an add element, so the search for annotations
        // starts from that child.
        if ("modify".equals(root.getTagName()))
            root = Xml.onlyTag(root, "add");
        // The annotations element is optional; when it is absent, the result is an empty set.
        root = Xml.onlyTag(root, "annotations", Xml.NOT_REQUIRED);
        if (root != null)
            return suppressedAuditsFromXML(klass, root);
        else
            return EnumSet.noneOf(klass);
    }

    /**
     * The location is read from loc once, so loc must not be null, and the message is kept as its
     * toString() value.
     */
    Audit(T kind, LocatedItem loc, CharSequence message) {
        assert message != null;
        m_kind = kind;
        m_location = loc.getLocation();
        m_message = message.toString();
    }

    public T getKind() {
        return m_kind;
    }

    public String getMessage() {
        return m_message;
    }

    @Override
    public Location getLocation() {
        return m_location;
    }

    /**
     * Returns a formatted version of the warning text, including the location.
     */
    public String formatWithLocation() {
        // For location L and message m this gives "At L: m", with the location rendered by
        // MessageFormat.
        return MessageFormat.format("At {0}: {1}", m_location, m_message);
    }

    @Override
    public String toString() {
        return m_message;
    }

    @SuppressWarnings("unchecked")
    @Override
    public boolean equals(Object o) {
        // Any Audit subclass can compare equal, since only the three fields are checked; the cast
        // to Audit<T> is unchecked.
        if (o instanceof Audit) {
            Audit<T> that = (Audit<T>)o;
            return that.m_kind == m_kind && that.m_location.equals(m_location) && that.m_message.equals(m_message);
        } else
            return false;
    }

    @Override
    public int hashCode() {
        // Combines the same three fields as equals, with multiplier 31, so equal audits hash
        // alike.
        return ((m_kind.hashCode() * 31 + m_location.hashCode()) * 31 + m_message.hashCode());
    }
}
