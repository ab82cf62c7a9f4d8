/*
 * Parses XML text, streams or files into DOM documents through a SAX parser whose handler builds
 * the tree itself. This lets each element carry its start line and column, and the document its
 * file name, as user data under LINE_KEY and FILE_KEY. The reading helpers pull attributes and
 * child elements under a Flag rule and report problems at the element's recorded position.
 * copyNode carries those positions into a detached copy, and serialize writes any node back out
 * through a JAXP Transformer. All parse entry points funnel into one private method that decides
 * how read failures surface.
 */
package com.melnodor.sb.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.ext.DefaultHandler2;

import com.melnodor.sb.XmlInterpretationException;
import com.melnodor.sb.XmlParsingException;

/**
 * DOM helpers: parsing that records where each element starts (see {@link XmlLocation}), reading
 * attributes and child elements with "required" checks, building and serializing documents.
 * Malformed text and bad attributes are XmlParsingExceptions; elements missing or repeated against
 * the expected shape are XmlInterpretationExceptions.
 */
public final class Xml {

    /** How strictly an attribute or a child element is asked for. */
    public enum Flag {
        /** Must be present. */
        REQUIRED,
        /** May be missing (null is returned). */
        NOT_REQUIRED,
        /** Must be present and not empty. */
        NON_EMPTY
    }

    /**
     * Shortcuts so callers and the checks below can write REQUIRED instead of Flag.REQUIRED; the
     * checks compare with ==, which works because enum constants are singletons.
     */
    public static final Flag REQUIRED = Flag.REQUIRED;
    public static final Flag NOT_REQUIRED = Flag.NOT_REQUIRED;
    public static final Flag NON_EMPTY = Flag.NON_EMPTY;

    /** User-data key of an element's {line, column}. */
    static final String LINE_KEY = "com.melnodor.sb.util.Xml.line";
    /** User-data key of a document's file name. */
    static final String FILE_KEY = "com.melnodor.sb.util.Xml.file";

    private Xml() {
    }

    // ---------------------------------------------------------------- parsing

    public static Document parseString(CharSequence text) throws XmlParsingException {
        // No file name is recorded, so parse errors carry no file. A read failure is wrapped as an
        // XmlParsingException.
        return parse(new InputSource(new StringReader(text.toString())), null);
    }

    /** Parses the stream (not closed here); a failure to read it is an IOException. */
    public static Document parse(InputStream in) throws XmlParsingException, IOException {
        // Passes true, so a read failure reaches the caller as the original IOException rather
        // than being wrapped.
        return parse(new InputSource(in), null, true);
    }

    /** Parses the stream (not closed here); a failure to read it is an XmlParsingException too. */
    public static Document parseStream(InputStream in) throws XmlParsingException {
        return parse(new InputSource(in), null);
    }

    public static Document parseFile(File file) throws XmlParsingException {
        // try-with-resources closes the file whether parsing succeeds or throws. A failure to open
        // or read it becomes an XmlParsingException naming the path.
        try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
            InputSource src = new InputSource(in);
            // The system id lets the parser resolve relative references, such as an external DTD,
            // against the file's own location.
            src.setSystemId(file.toURI().toString());
            // The path is stored on the document and also used as the file in parse-error
            // locations.
            return parse(src, file.getPath());
        } catch (IOException e) {
            throw new XmlParsingException(Msg.format("Cannot read {0}: {1}", file.getPath(), e.getMessage()), e);
        }
    }

    public static Document parseFile(String fileName) throws XmlParsingException {
        return parseFile(new File(fileName));
    }

    /**
     * With false, the inner parse never lets an IOException out, so this catch exists only because
     * the signature declares it.
     */
    private static Document parse(InputSource src, String fileName) throws XmlParsingException {
        try {
            return parse(src, fileName, false);
        } catch (IOException e) {
            throw new XmlParsingException(Msg.format("Cannot read XML: {0}", e.getMessage()), e);
        }
    }

    /** With passIOExceptions, a failure to read the input is thrown as it is; otherwise it becomes an XmlParsingException. */
    private static Document parse(InputSource src, String fileName, boolean passIOExceptions) throws XmlParsingException, IOException {
        // The empty document is made first so the file name is attached before parsing starts.
        // Builder fills it in place, and the same object is returned.
        Document doc = newDocument();
        if (fileName != null)
            doc.setUserData(FILE_KEY, fileName, null);
        try {
            SAXParserFactory f = SAXParserFactory.newInstance();
            // Without namespace awareness, qName holds the full prefixed name and attributes keep
            // names such as xmlns:x, which is what Builder stores.
            f.setNamespaceAware(false);
            SAXParser p = f.newSAXParser();
            Builder b = new Builder(doc);
            // Registering the Builder as lexical handler is what delivers comments and CDATA
            // boundaries. Without it, CDATA would arrive as plain text and comments would be lost.
            p.setProperty("http://xml.org/sax/properties/lexical-handler", b);
            p.parse(src, b);
            return doc;
        } catch (SAXParseException e) {
            // SAX supplies the line and column of the fault, so this error is placed in the file.
            // Other SAX or setup failures carry no position.
            throw new XmlParsingException(new TextLocation(fileName, e.getLineNumber(), e.getColumnNumber()),
                Msg.format("XML parse error: {0}", e.getMessage()), e);
        } catch (SAXException | ParserConfigurationException e) {
            throw new XmlParsingException(Msg.format("XML parse error: {0}", e.getMessage()), e);
        } catch (IOException e) {
            // Rethrowing keeps the original exception type for parse(InputStream).
            if (passIOExceptions)
                throw e;
            throw new XmlParsingException(Msg.format("Cannot read XML: {0}", e.getMessage()), e);
        }
    }

    /** Whether the stream holds well-formed XML. */
    public static boolean isXml(InputStream in) {
        try {
            // The attempt consumes the stream and does not reset it, so it cannot be parsed again
            // afterwards. A read failure also counts as not XML.
            parse(in);
            return true;
        } catch (XmlParsingException | IOException e) {
            return false;
        }
    }

    /** Builds a DOM from SAX events, recording where each element starts. */
    private static final class Builder extends DefaultHandler2 {
        private final Document doc;
        /**
         * This is the node new children go under: the document at first, then the innermost open
         * element. Start and end events move it down and up.
         */
        private Node current;
        private Locator locator;
        /**
         * True between startCDATA and endCDATA, so characters knows to create CDATA nodes.
         */
        private boolean inCData;

        Builder(Document doc) {
            this.doc = doc;
            this.current = doc;
        }

        @Override
        public void setDocumentLocator(Locator l) {
            locator = l;
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes atts) {
            Element e = doc.createElement(qName);
            for (int i = 0; i < atts.getLength(); ++i)
                e.setAttribute(atts.getQName(i), atts.getValue(i));
            // A position is recorded only when the parser supplied a locator; otherwise elements
            // carry no LINE_KEY.
            if (locator != null)
                e.setUserData(LINE_KEY, new int[] { locator.getLineNumber(), locator.getColumnNumber() }, null);
            // The element is appended to the current parent and then becomes the parent for what
            // follows, which keeps document order.
            current.appendChild(e);
            current = e;
        }

        @Override
        public void endElement(String uri, String localName, String qName) {
            // Climbs back to the parent, which after the root element closes is the document
            // again.
            current = current.getParentNode();
        }

        @Override
        public void characters(char[] ch, int start, int length) {
            // Text directly under the document, outside the root, is dropped.
            if (current == doc)
                return;
            String s = new String(ch, start, length);
            // SAX may split one run of text over several calls, so a chunk after a text node is
            // merged into it rather than made a sibling. For example, "ab" then "c" give one node
            // "abc".
            Node last = current.getLastChild();
            // Inside CDATA, each call appends its own CDATA section, with no merging.
            if (inCData)
                current.appendChild(doc.createCDATASection(s));
            else if (last != null && last.getNodeType() == Node.TEXT_NODE)
                last.setNodeValue(last.getNodeValue() + s);
            else
                current.appendChild(doc.createTextNode(s));
        }

        @Override
        public void ignorableWhitespace(char[] ch, int start, int length) {
            // Whitespace the parser marks ignorable is kept as ordinary text, the same as other
            // characters.
            characters(ch, start, length);
        }

        @Override
        public void startCDATA() {
            inCData = true;
        }

        @Override
        public void endCDATA() {
            inCData = false;
        }

        @Override
        public void comment(char[] ch, int start, int length) {
            // Unlike text, comments outside the root are kept under the document.
            current.appendChild(doc.createComment(new String(ch, start, length)));
        }

        @Override
        public void processingInstruction(String target, String data) {
            current.appendChild(doc.createProcessingInstruction(target, data));
        }
    }

    // ---------------------------------------------------------------- building

    public static Document newDocument() {
        try {
            // The checked configuration failure is turned unchecked so callers need not declare
            // it.
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        } catch (ParserConfigurationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A new element named name, appended to parent (a Document or an Element). */
    public static Element addElement(Node parent, String name) {
        // An element has an owner document, but a Document's own owner is null, hence the
        // instanceof test.
        Document doc = parent instanceof Document ? (Document) parent : parent.getOwnerDocument();
        Element e = doc.createElement(name);
        parent.appendChild(e);
        return e;
    }

    /** A deep copy of node, owned by (not yet added to) a new document; the recorded locations are kept. */
    public static Node copyNode(Node node) {
        Document doc = newDocument();
        // A deep import copies the subtree into the new document but not its user data, which is
        // why locations are copied separately.
        Node copy = doc.importNode(node, true);
        copyLocations(node, copy);
        // The file name moves to the new document, so positions in the copy still name their file
        // when the source's owner has one.
        Object file = node.getOwnerDocument() == null ? null : node.getOwnerDocument().getUserData(FILE_KEY);
        if (file != null)
            doc.setUserData(FILE_KEY, file, null);
        return copy;
    }

    private static void copyLocations(Node from, Node to) {
        Object l = from.getUserData(LINE_KEY);
        if (l != null)
            to.setUserData(LINE_KEY, l, null);
        NodeList a = from.getChildNodes(), b = to.getChildNodes();
        // Children are paired by index, which holds because the deep import keeps the same child
        // order. Bounding by both lengths stops at the shorter list.
        for (int i = 0; i < a.getLength() && i < b.getLength(); ++i)
            copyLocations(a.item(i), b.item(i));
    }

    public static XPath getXPath() {
        // Returns a fresh XPath on each call, since JAXP XPath objects are not thread-safe.
        return XPathFactory.newInstance().newXPath();
    }

    // ---------------------------------------------------------------- writing

    public static String serialize(Node node) {
        return serialize(node, false);
    }

    public static String serialize(Node node, boolean indent) {
        StringWriter w = new StringWriter();
        serialize(node, new StreamResult(w), indent);
        return w.toString();
    }

    /** Writes node to result; a Document gets an XML declaration, an element none. */
    public static void serialize(Node node, Result result, boolean indent) {
        try {
            Transformer t = TransformerFactory.newInstance().newTransformer();
            // An element alone is written without a declaration so the text can be embedded
            // elsewhere.
            t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, node instanceof Document ? "no" : "yes");
            t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            if (indent) {
                t.setOutputProperty(OutputKeys.INDENT, "yes");
                // Sets an indent width of four for transformers that honour this Apache key.
                t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
            }
            t.transform(new DOMSource(node), result);
        } catch (TransformerException e) {
            throw new IllegalStateException(Msg.format("Cannot serialize XML: {0}", e.getMessage()), e);
        }
    }

    /** s with &amp;, &lt;, &gt;, &quot; and &apos; escaped. */
    public static String xmlEscape(String s) {
        // A null input passes through as null rather than failing.
        if (s == null)
            return null;
        // The capacity leaves room for a few escapes beyond the input length, and the builder
        // grows if more are needed. For example, "a<b" gives "a&lt;b".
        StringBuilder sb = new StringBuilder(s.length() + 8);
        for (int i = 0; i < s.length(); ++i) {
            char c = s.charAt(i);
            switch (c) {
            case '&': sb.append("&amp;"); break;
            case '<': sb.append("&lt;"); break;
            case '>': sb.append("&gt;"); break;
            case '"': sb.append("&quot;"); break;
            case '\'': sb.append("&apos;"); break;
            default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /** The text of the element: the text content of it and its descendants (CDATA included). */
    public static String getText(Element e) {
        // Joins all descendant text, so <a>x<b>y</b></a> gives "xy". An element with no text gives
        // an empty string.
        return e.getTextContent();
    }

    // ---------------------------------------------------------------- reading attributes

    /** The attribute, or null when missing. */
    public static String attribute(Element e, String name) throws XmlParsingException {
        return attribute(e, name, NOT_REQUIRED);
    }

    /** The attribute; a missing (or, for NON_EMPTY, empty) one is an error unless NOT_REQUIRED. */
    public static String attribute(Element e, String name, Flag flag) throws XmlParsingException {
        // Presence is checked first because getAttribute returns an empty string for a missing
        // attribute, which would otherwise look like an empty value.
        if (!e.hasAttribute(name)) {
            if (flag == NOT_REQUIRED)
                return null;
            throw new XmlParsingException(XmlLocation.forNode(e),
                Msg.format("<{0}> lacks required attribute \"{1}\"", e.getTagName(), name));
        }
        String v = e.getAttribute(name);
        // REQUIRED accepts an empty value; only NON_EMPTY rejects it.
        if (flag == NON_EMPTY && v.isEmpty())
            throw new XmlParsingException(XmlLocation.forNode(e),
                Msg.format("Attribute \"{1}\" of <{0}> must not be empty", e.getTagName(), name));
        return v;
    }

    /** The attribute, or defaultValue when missing. */
    public static String attribute(Element e, String name, String defaultValue) {
        // A present but empty attribute returns "" rather than the default.
        return e.hasAttribute(name) ? e.getAttribute(name) : defaultValue;
    }

    public static String attributeOrNull(Element e, String name) {
        return e.hasAttribute(name) ? e.getAttribute(name) : null;
    }

    /** The attribute with the location of its element, or null when missing. */
    public static LocatedString attributeLoc(Element e, String name) throws XmlParsingException {
        return attributeLoc(e, name, NOT_REQUIRED);
    }

    public static LocatedString attributeLoc(Element e, String name, Flag flag) throws XmlParsingException {
        String v = attribute(e, name, flag);
        // The location is taken from the attribute node rather than from its element.
        return v == null ? null : LocatedString.wrap(v, XmlLocation.forNode(e.getAttributeNode(name)));
    }

    /** Several attributes at once, names[i] checked with flags[i]; missing optional ones map to null. */
    public static Map<String, String> attributes(Element e, String[] names, Flag[] flags) throws XmlParsingException {
        return attributes(e, names, flags, null);
    }

    /** Like attributes(e, names, flags), a missing optional attribute mapping to defaults[i]. */
    public static Map<String, String> attributes(Element e, String[] names, Flag[] flags, String[] defaults)
        throws XmlParsingException {
        Map<String, String> ret = new LinkedHashMap<String, String>();
        for (int i = 0; i < names.length; ++i) {
            // flags may be null or shorter than names; names without a matching flag are treated
            // as NOT_REQUIRED.
            String v = attribute(e, names[i], flags == null || i >= flags.length ? NOT_REQUIRED : flags[i]);
            // A default applies only when the attribute is absent, not when it is empty. For
            // example, names {x, y}, flags {REQUIRED} and defaults {null, "1"} with only x present
            // give y=1, while a missing x throws. A repeated name keeps one key holding the later
            // value.
            if (v == null && defaults != null && i < defaults.length)
                v = defaults[i];
            ret.put(names[i], v);
        }
        return ret;
    }

    // ---------------------------------------------------------------- reading elements

    /** Throws unless the element's tag is one of names. */
    public static void expectTag(Element e, String... names) throws XmlInterpretationException {
        // A null element also fails, reported with an empty found name. For example, names a and b
        // with tag c give "Expected <a> or <b> but found <c>".
        if (e == null || !Arrays.asList(names).contains(e.getTagName()))
            throw new XmlInterpretationException(XmlLocation.forNode(e),
                Msg.format("Expected <{0}> but found <{1}>", String.join("> or <", names), e == null ? "" : e.getTagName()));
    }

    /** The child elements, in order. */
    public static List<Element> findAllElements(Element parent, String name) {
        List<Element> ret = new ArrayList<Element>();
        if (parent == null)
            return ret;
        // Only direct children are scanned, so nested elements of the same name are not found. A
        // null name matches every child element, and a null parent gives an empty list.
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element && (name == null || name.equals(((Element) n).getTagName())))
                ret.add((Element) n);
        return ret;
    }

    public static Iterator<Element> elements(Element parent) {
        // The iterators run over a snapshot list, so changing the DOM while iterating does not
        // disturb them, and remove affects only that list.
        return findAllElements(parent, null).iterator();
    }

    public static Iterator<Element> elements(Element parent, String name) {
        return findAllElements(parent, name).iterator();
    }

    /**
     * Returns the snapshot list itself, for use in for-each loops.
     */
    public static Iterable<Element> elementsIter(Element parent) {
        return findAllElements(parent, null);
    }

    public static Iterable<Element> elementsIter(Element parent, String name) {
        return findAllElements(parent, name);
    }

    /** The only child element named name; it must be there. */
    public static Element onlyTag(Element parent, String name) throws XmlInterpretationException {
        return onlyTag(parent, name, REQUIRED);
    }

    /** The only child element, whatever its name. */
    public static Element onlyTag(Element parent) throws XmlInterpretationException {
        return onlyTag(parent, null, REQUIRED);
    }

    /** The only child element named name (any name for null); null when missing and NOT_REQUIRED; two are an error. */
    public static Element onlyTag(Element parent, String name, Flag flag) throws XmlInterpretationException {
        List<Element> l = findAllElements(parent, name);
        // Two or more matches fail at the second one's position, so the message points at the
        // duplicate. With a null name, the duplicate's own tag is named.
        if (l.size() > 1)
            throw new XmlInterpretationException(XmlLocation.forNode(l.get(1)),
                Msg.format("<{0}> may have only one <{1}>", parent.getTagName(), name == null ? l.get(1).getTagName() : name));
        // For both REQUIRED and NON_EMPTY, absence is an error; NON_EMPTY adds no check on the
        // element's content.
        if (l.isEmpty()) {
            if (flag == NOT_REQUIRED)
                return null;
            throw new XmlInterpretationException(XmlLocation.forNode(parent),
                Msg.format("<{0}> lacks required element <{1}>", parent.getTagName(), name == null ? "" : name));
        }
        return l.get(0);
    }

    /** The child elements named name; none is an error unless NOT_REQUIRED. */
    public static List<Element> manyTags(Element parent, String name, Flag flag) throws XmlInterpretationException {
        List<Element> l = findAllElements(parent, name);
        // Unlike onlyTag, several matches are fine. The list may be empty only under NOT_REQUIRED.
        if (l.isEmpty() && flag != NOT_REQUIRED)
            throw new XmlInterpretationException(XmlLocation.forNode(parent),
                Msg.format("<{0}> lacks required element <{1}>", parent.getTagName(), name));
        return l;
    }

    /** The attributes of the element as a map, in document order. */
    public static Map<String, String> attributes(Element e) {
        Map<String, String> ret = new LinkedHashMap<String, String>();
        // An attribute name occurs at most once per element, so no map entry is overwritten.
        NamedNodeMap m = e.getAttributes();
        for (int i = 0; i < m.getLength(); ++i) {
            Attr a = (Attr) m.item(i);
            ret.put(a.getName(), a.getValue());
        }
        return ret;
    }
}
