/*
 * Builds fixed source positions for DOM nodes so errors can point back into an XML file. The
 * public forNode and forNodeWithText factories both go through make. make reads the line and
 * column that a parser stored on the element as user data, and the file name stored on the
 * document. It also builds two paths from the node up to the document: a readable name path and a
 * positional XPath. refineLocation maps a position inside a node's value onto the file. Equality
 * ignores the param index, the text flag and the XPath.
 */
package com.melnodor.sb.util;

import java.util.Objects;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The location of an XML node: the file of its document (when {@link Xml} parsed it from a file),
 * the line and column where the element starts, and a name path such as "modify/box[name=Filter1]".
 * An element read for its text content (forNodeWithText) refines inner text locations by line.
 */
public class XmlLocation extends Location {

    private static final long serialVersionUID = 1L;

    private final String file;
    /**
     * Set by make to the node's name path; makeWithFileAndContainingName can replace it with any
     * text.
     */
    private final String containingName;
    /**
     * -1 means unknown, and the same holds for column. refineLocation and toHumanReadableString
     * both test for it.
     */
    private final int line;
    private final int column;
    /**
     * Null unless the located element is a "param" whose name ends in a numeric suffix after the
     * last dot.
     */
    private final Integer paramIndex;
    /**
     * Chooses how refineLocation maps inner lines: offset from this line (true) or pinned to this
     * position (false).
     */
    private final boolean textContent;
    private final String xmlPath;

    /**
     * Leaves xmlPath null; make uses it only when the node is null.
     */
    private XmlLocation(String file, String containingName, int line, int column, Integer paramIndex, boolean textContent) {
        this(file, containingName, line, column, paramIndex, textContent, null);
    }

    private XmlLocation(String file, String containingName, int line, int column, Integer paramIndex, boolean textContent,
                        String xmlPath) {
        this.xmlPath = xmlPath;
        this.file = file;
        this.containingName = containingName;
        this.line = line;
        this.column = column;
        this.paramIndex = paramIndex;
        this.textContent = textContent;
    }

    /** The location of a node (an attribute is located at its element). */
    public static XmlLocation forNode(Node node) {
        return make(node, false);
    }

    /** The location of the named attribute of an element (the element when it has no such attribute). */
    public static XmlLocation forNode(Element element, String attributeName) {
        // A null element ends up in make with a null node, giving a location with no file, no path
        // and line -1. A missing attribute falls back to the element itself.
        Attr a = element == null ? null : element.getAttributeNode(attributeName);
        return forNode(a == null ? element : a);
    }

    /** The location of an element whose text content is a value (e.g. CDATA expression). */
    public static XmlLocation forNodeWithText(Node node) {
        return make(node, true);
    }

    private static XmlLocation make(Node node, boolean text) {
        // A null node still yields a usable location whose fields are all unknown, not an
        // exception.
        if (node == null)
            return new XmlLocation(null, null, -1, -1, null, text);
        // Line data is looked up on the owning element, so an attribute reports its element's
        // start. An attribute with no owner gets line and column -1.
        Node el = node instanceof Attr ? ((Attr) node).getOwnerElement() : node;
        // The user data is an int array holding the line at [0] and the column at [1]; with none
        // stored, both become -1.
        int[] lc = el == null ? null : (int[]) el.getUserData(Xml.LINE_KEY);
        String file = node.getOwnerDocument() == null ? null : (String) node.getOwnerDocument().getUserData(Xml.FILE_KEY);
        // The file name stored under FILE_KEY wins; the document URI is the fallback, and both may
        // be null.
        if (file == null && node.getOwnerDocument() != null)
            file = node.getOwnerDocument().getDocumentURI(); // App.doCreate names the parsed app text this way
        // The name path comes from the node itself, so an attribute adds "@attr". paramIndex looks
        // at the owning element.
        return new XmlLocation(file, namePath(node), lc == null ? -1 : lc[0], lc == null ? -1 : lc[1], paramIndex(el), text,
            xPath(node));
    }

    /** For the "param" elements of an operator: N of a name such as "expression.N". */
    private static Integer paramIndex(Node el) {
        // For example, name "expression.3" gives 3. "expression" (no dot), "expression.x" and
        // "expression." give null. An absent name attribute reads as "", which has no dot.
        if (!(el instanceof Element) || !"param".equals(el.getNodeName()))
            return null;
        String name = ((Element) el).getAttribute("name");
        int dot = name.lastIndexOf('.');
        if (dot < 0)
            return null;
        try {
            return Integer.valueOf(name.substring(dot + 1));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** An XPath that selects the node by position, e.g. "/sbconf[1]/server[1]/param[3]". */
    private static String xPath(Node node) {
        StringBuilder sb = new StringBuilder();
        // Attributes step to their owner element, because DOM gives an attribute no parent node.
        for (Node n = node; n != null && n.getNodeType() != Node.DOCUMENT_NODE;
             n = n instanceof Attr ? ((Attr) n).getOwnerElement() : n.getParentNode()) {
            // Text and CDATA nodes add no step, so a text node gets the same XPath as its element.
            if (n instanceof Attr) {
                sb.insert(0, "/@" + n.getNodeName());
            } else if (n instanceof Element) {
                int pos = 1;
                // The position is 1-based and counts only earlier siblings with the same name.
                // With param, box, param, param under one parent, the last one is param[3].
                for (Node s = n.getPreviousSibling(); s != null; s = s.getPreviousSibling())
                    if (s instanceof Element && s.getNodeName().equals(n.getNodeName()))
                        ++pos;
                sb.insert(0, "/" + n.getNodeName() + "[" + pos + "]");
            }
        }
        // The result is empty when no element lies between the node and the document.
        return sb.toString();
    }

    private static String namePath(Node node) {
        StringBuilder sb = new StringBuilder();
        for (Node n = node; n != null && n.getNodeType() != Node.DOCUMENT_NODE;
             n = n instanceof Attr ? ((Attr) n).getOwnerElement() : n.getParentNode()) {
            String part = n instanceof Attr ? "@" + n.getNodeName() : n.getNodeName();
            // For example, box name="Filter1" inside modify inside the root gives
            // "root/modify/box[name=Filter1]". An element without a name attribute adds only its
            // tag.
            if (n instanceof Element && ((Element) n).hasAttribute("name"))
                part += "[name=" + ((Element) n).getAttribute("name") + "]";
            // Parts are prepended, and the "/" goes after the new part only once something is
            // already there, so the path never ends with a slash.
            sb.insert(0, sb.length() == 0 ? part : part + "/");
        }
        return sb.toString();
    }

    /** A copy of this location that names the given file and containing name. */
    public XmlLocation makeWithFileAndContainingName(String file, String containingName) {
        // The line, column, param index, text flag and XPath are kept. Since equals compares file
        // and containing name, the copy need not equal this location.
        return new XmlLocation(file, containingName, line, column, paramIndex, textContent, xmlPath);
    }

    /** An XPath that finds the node again in its document (or in a copy of it). */
    public String getXmlPath() {
        return xmlPath;
    }

    public String getFile() {
        return file;
    }

    public String getContainingName() {
        return containingName;
    }

    public int getLine() {
        return line;
    }

    public int getColumn() {
        return column;
    }

    public Integer getParamIndex() {
        return paramIndex;
    }

    /**
     * A text location inside the value of this node: its line is counted from this node's line when
     * the value is the element's text content, and kept on this node's line for an attribute value.
     */
    @Override
    public Location refineLocation(TextLocation inner) {
        if (inner == null)
            return this;
        // With no known line, the inner coordinates are returned unchanged, with only the file
        // attached.
        if (line < 0)
            return new TextLocation(file, inner.getLine(), inner.getColumn(), inner.getEndLine(), inner.getEndColumn());
        if (textContent)
            return new TextLocation(file, line + inner.getLine() - 1, inner.getColumn(),
                                    line + inner.getEndLine() - 1, inner.getEndColumn());
        // For an attribute or other non-text value, the inner position is dropped, and the result
        // is a point at this node's line and column.
        return new TextLocation(file, line, column, line, column);
    }

    public String toHumanReadableString() {
        StringBuilder sb = new StringBuilder();
        if (file != null)
            sb.append(file);
        if (line >= 0)
            sb.append(sb.length() > 0 ? " " : "").append("line ").append(line);
        if (containingName != null && !containingName.isEmpty())
            sb.append(sb.length() > 0 ? " " : "").append("(").append(containingName).append(")");
        return sb.length() == 0 ? "(xml)" : sb.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof XmlLocation))
            return false;
        XmlLocation x = (XmlLocation) o;
        // paramIndex, textContent and xmlPath are left out; hashCode hashes the same four fields
        // so the two stay consistent.
        return Objects.equals(file, x.file) && Objects.equals(containingName, x.containingName) && line == x.line
            && column == x.column;
    }

    @Override
    public int hashCode() {
        return Objects.hash(file, containingName, line, column);
    }
}
