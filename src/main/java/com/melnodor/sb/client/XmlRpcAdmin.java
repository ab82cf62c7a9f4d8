/*
 * Static helpers that parse a connection list with the project's Xml utility and flatten each
 * connection element into one text line of name=value pairs.
 */
package com.melnodor.sb.client;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.util.Xml;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Helpers that turn the XML that admin commands return into the text forms older clients and the
 * command line show.
 */
public class XmlRpcAdmin {
    private XmlRpcAdmin() {
    }

    /**
     * Turns the LIST_CONNECTIONS result, {@code <connections><connection><id>..</id>...</connection>...</connections>},
     * into one line per connection: {@code id=...; peer=...; ...}, the tags in document order.
     */
    public static String[] processListConnections(String connectionsXml) throws StreamBaseException {
        Element root = Xml.parseString(connectionsXml).getDocumentElement();
        // getElementsByTagName matches at any depth, so nested connection elements also produce
        // lines.
        NodeList conns = root.getElementsByTagName("connection");
        List<String> lines = new ArrayList<String>(conns.getLength());
        for (int i = 0; i < conns.getLength(); i++) {
            StringBuilder b = new StringBuilder();
            for (Node n = conns.item(i).getFirstChild(); n != null; n = n.getNextSibling()) {
                // Text and comment nodes between the children are skipped, so whitespace
                // formatting doesn't matter. A connection with no element children gives an empty
                // line.
                if (n.getNodeType() != Node.ELEMENT_NODE) {
                    continue;
                }
                if (b.length() > 0) {
                    b.append("; ");
                }
                // getTextContent joins all descendant text, so a child with its own sub-elements
                // becomes one flattened value.
                b.append(n.getNodeName()).append('=').append(n.getTextContent().trim());
            }
            lines.add(b.toString());
        }
        return lines.toArray(new String[lines.size()]);
    }
}
