/*
 * Wraps one element of a parsed XML configuration document and reads settings nested beneath it. A
 * path names child elements to descend through one at a time with Xml.onlyTag. For parameter
 * lookups, the last path element is instead the name attribute of a param child, whose value
 * attribute holds the setting. Every DOM access locks on the element's owner Document, so all
 * wrappers over one document share a single monitor; because the lock is reentrant, instance
 * methods can call the static helpers, which lock again. Typed getters come in three forms: a flag
 * form that returns 0 or false when the value is absent, a default form that returns the default
 * for a missing or empty value, and a NoThrow form that logs any error and returns the default.
 */
package com.melnodor.sb.sbd;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.XmlInterpretationException;
import com.melnodor.sb.XmlParsingException;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Pair;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.util.Xml;
import com.melnodor.sb.util.XmlLocation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class ConfFileSubTag implements ConfTag
{
    /**
     * The wrapped element. It stays null after the no-argument constructor until setTag is called.
     * Several lookups return empty results when it is null, but getTagName, attribute and the
     * clone methods need it set.
     */
    private Element tag;

    ConfFileSubTag() {}

    ConfFileSubTag(Element tag)
    {
        this.tag = tag;
    }
    
    void setTag(Element tag)
    {
        this.tag = tag;
    }

    public Element getTag()
    {
        return tag;
    }

    public String getTagName()
    {
        return tag.getNodeName();
    }

    /**
     * The copy is made under the document lock so that no other thread changes the tree while it
     * is being copied.
     */
    public Element getClonedElement()
    {
        synchronized (tag.getOwnerDocument())
        {
            return (Element)Xml.copyNode(tag);
        }
    }

    /**
     * Copies the whole document from its root and attaches the copy to that copy's document. It
     * then returns the node found at this element's XPath in the copy, so the caller gets the
     * element within its copied ancestors. An XPath failure is wrapped in StreamBaseException.
     */
    public Element getWholeClonedElement() throws StreamBaseException
    {
        synchronized (tag.getOwnerDocument())
        {
            Node clonedElement = Xml.copyNode(tag.getOwnerDocument().getDocumentElement());
            // Attach the cloned element to a document.
            Document cloned = clonedElement.getOwnerDocument();
            cloned.appendChild(clonedElement);
            // The path is computed from the original tag, because the matching node in the copy is
            // found by evaluating that same path.
            String xpath = XmlLocation.forNode(tag).getXmlPath();
            try
            {
                Node equivalentNode = (Node)Xml.getXPath().compile(xpath).evaluate(cloned, XPathConstants.NODE);
                return (Element)equivalentNode;
            }
            catch (XPathExpressionException e)
            {
                throw new StreamBaseException(e);
            }
        }
    }

    /**
     * Walks the path with NOT_REQUIRED, one child per step. Any missing step, or an
     * XmlInterpretationException from Xml.onlyTag, gives false. An empty path gives true whenever
     * tag is set.
     */
    public boolean hasModule(String... modulePath)
    {
        Element element = tag;
        if (element == null)
            return false;
            
        synchronized (element.getOwnerDocument())
        {
            try
            {
                for (String module : modulePath)
                {
                    element = Xml.onlyTag(element, module, Xml.NOT_REQUIRED);
                    if (element == null)
                        return false;
                }
            }
            catch (XmlInterpretationException e)
            {
                Msg.debug(e);
                return false;
            }
            return (element != null);
        }
    }

    public String attribute(String name, Xml.Flag req) throws XmlParsingException
    {
        return Xml.attribute(tag, name, req);
    }

    public ConfTag getModuleTag(Xml.Flag flag, String... modulePath) throws StreamBaseException
    {
        return getModuleTag(flag, tag, modulePath);
    }

    public List<ConfTag> getModuleTags(Xml.Flag flag, String... modulePath) throws StreamBaseException
    {
        return getModuleTags(flag, tag, modulePath);
    }

    /**
     * The path lists module names followed by the parameter name. The flag applies both to the
     * module walk and to the value attribute.
     */
    public String getParameter(Xml.Flag flag, String... path)
        throws StreamBaseException
    {
        return getParameter(flag, tag, path);
    }
    
    /**
     * A missing value and an empty value both produce the default.
     */
    public String getParameter(String default_value, String... path)
        throws StreamBaseException
    {
        String value = getParameter(Xml.NOT_REQUIRED, tag, path);
        return Util.isEmpty(value) ? default_value : value;
    }
    
    /**
     * Same as the default form, except that when the lookup throws it logs an error and returns
     * the default.
     */
    public String getParameterNoThrow(String default_value, String... path)
    {
        try
        {
            String value = getParameter(Xml.NOT_REQUIRED, tag, path);
            return Util.isEmpty(value) ? default_value : value;
        }
        catch (StreamBaseException e)
        {
            Msg.error("Error reading " + Util.join(".", path) + ", using default \"" + default_value + "\"");
            return default_value;
        }
    }
    
    /**
     * Here the whole path names the module. Returns every param child as a name/value pair in
     * document order, or an empty list when the module is absent. Each param must have a non-empty
     * name and a value attribute.
     */
    public List<Pair<String, String>> getAllParameters(Xml.Flag flag,
                                       String... path)
            throws StreamBaseException
    {
        ConfTag confTags = getModuleTag(flag, path);
        if (confTags == null)
            return Collections.<Pair<String, String>> emptyList();

        // The cast holds because getModuleTag only ever creates ConfFileSubTag instances.
        ConfFileSubTag mod = (ConfFileSubTag)confTags;
        synchronized (mod.getTag().getOwnerDocument())
        {
            List<Pair<String, String>> result = new ArrayList<Pair<String, String>>();
            NodeList nodes = mod.getTag().getChildNodes();
            for (int i = 0; i < nodes.getLength(); i++)
            {
                Node n = nodes.item(i);
                if (n.getNodeName().equals("param"))
                {
                    String key = Xml.attribute((Element)n, "name", Xml.NON_EMPTY);
                    String value = Xml.attribute((Element)n, "value", Xml.REQUIRED);
                    result.add(new Pair<String, String>(key, value));
                }
            }
            return result;
        }
    }

    /**
     * Collects the values of every param whose name equals the last path element, for settings
     * that can repeat. For path ("mod","lib") over a mod element with two lib params whose values
     * are x and y, the result is [x, y]. A missing module gives an empty list.
     */
    public List<String> getAllParameters(String... path) throws StreamBaseException
    {
        if (tag == null)
        {
            return Collections.<String> emptyList();
        }
        synchronized (tag.getOwnerDocument())
        {
            ConfFileSubTag mod = (ConfFileSubTag)getModuleTag(Xml.NOT_REQUIRED, tag,
                                               Util.trimArrayEnd(1, path));
            List<String> results = new ArrayList<String>();

            if (mod != null)
            {
                String name = Util.last(path);
                NodeList nodes = mod.getTag().getChildNodes();
                for (int i = 0; i < nodes.getLength(); i++)
                {
                    Node n = nodes.item(i);
                    if (n.getNodeName().equals("param"))
                    {
                        String pname = Xml.attribute((Element)n, "name", Xml.NON_EMPTY);
                        // Params that do not match are still required to have a non-empty name, so
                        // a nameless param anywhere in the module throws.
                        if (pname.equals(name))
                        {
                            results.add(Xml.attribute((Element)n, "value", Xml.REQUIRED));
                        }
                    }
                }
            }
            return results;
        }
    }

    /**
     * A missing or empty value gives false. Any other text must pass Util's true or false test, or
     * a StreamBaseException naming the tag and path is thrown.
     */
    public boolean getBooleanParameter(Xml.Flag flag, String... path)
            throws StreamBaseException
    {
        String value = getParameter(flag, tag, path);

        if ( Util.isEmpty(value) )
        {
            return false;
        }
        
        if (Util.isTrueString(value))
        {
            return true;
        }

        if (Util.isFalseString(value))
        {
            return false;
        }
            
        throw new StreamBaseException(Msg.format("Invalid boolean value for parameter {0}.{1}: {2}",
                                                  tag.getTagName(), Util.join(".", path), value));
    }
    
    /**
     * Like the flag form, but it uses NOT_REQUIRED and returns the given default when the value is
     * missing or empty.
     */
    public boolean getBooleanParameter(boolean defaultValue, String... path)
            throws StreamBaseException
    {
        String value = getParameter(Xml.NOT_REQUIRED, tag, path);

        if ( Util.isEmpty(value) )
        {
            return defaultValue;
        }
        
        if (Util.isTrueString(value))
        {
            return true;
        }

        if (Util.isFalseString(value))
        {
            return false;
        }
            
        throw new StreamBaseException(Msg.format("Invalid boolean value for parameter {0}.{1}: {2}",
                                                  tag.getTagName(), Util.join(".", path), value));
    }

    /**
     * Any lookup or format error is logged, and the default is returned.
     */
    public boolean getBooleanParameterNoThrow(boolean default_value, String... path)
    {
        try
        {
            return getBooleanParameter(default_value, path);
        }
        catch (StreamBaseException e)
        {
            Msg.error("Error reading " + Util.join(".", path) + ", using default \"" + default_value + "\"");
            return default_value;
        }
    }

    /**
     * A missing value gives 0, but an empty one reaches parseInt and throws. Out-of-range text
     * such as "3000000000" also throws.
     */
    public int getIntParameter(Xml.Flag flag, String... path)
            throws StreamBaseException
    {
        String value = getParameter(flag, tag, path);
        if (value == null)
            return 0;

        try
        {
            return Integer.parseInt(value);
        }
        catch (NumberFormatException e)
        {
            Msg.debug(e);
            throw new StreamBaseException(Msg.format("Invalid value for parameter {0}.{1}: {2}",
                                                      tag.getTagName(), Util.join(".", path), e));
        }
    }

    /**
     * A missing or empty value gives the default. Any other text must parse as an int, or the
     * method throws.
     */
    public int getIntParameter(int default_value, String... path)
            throws StreamBaseException
    {
        String value = getParameter(Xml.NOT_REQUIRED, tag, path);

        if ( Util.isEmpty(value) )
        {
            return default_value;
        }
        
        try
        {
            return Integer.parseInt(value);
        }
        catch (NumberFormatException e)
        {
            Msg.debug(e);
            throw new StreamBaseException(Msg.format("Invalid value for parameter {0}.{1}: {2}",
                                          tag.getTagName(), Util.join(".", path), e));
        }
    }

    public int getIntParameterNoThrow(int default_value, String... path)
    {
        try
        {
            return getIntParameter(default_value, path);
        }
        catch (StreamBaseException e)
        {
            Msg.error("Error reading " + Util.join(".", path) + ", using default \"" + default_value + "\"");
            return default_value;
        }
    }

    /**
     * Works like getIntParameter: a missing value gives 0L, while empty or unparsable text throws.
     */
    public long getLongParameter(Xml.Flag flag, String... path)
            throws StreamBaseException
    {
        String value = getParameter(flag, tag, path);
        if (value == null)
            return 0L;

        try
        {
            return Long.parseLong(value);
        }
        catch (NumberFormatException e)
        {
            Msg.debug(e);
            throw new StreamBaseException(
                    Msg.format("Invalid value for parameter {0}.{1}: {2}",
                               tag.getTagName(), Util.join(".", path), e));
        }
    }
    
    /**
     * A missing or empty value gives the default. Otherwise the text must parse as a long, or the
     * method throws.
     */
    public long getLongParameter(long default_value, String... path)
            throws StreamBaseException
    {
        String value = getParameter(Xml.NOT_REQUIRED, tag, path);

        if ( Util.isEmpty(value) )
        {
            return default_value;
        }
        
        try
        {
            return Long.parseLong(value);
        }
        catch (NumberFormatException e)
        {
            Msg.debug(e);
            throw new StreamBaseException(
                    Msg.format("Invalid value for parameter {0}.{1}: {2}",
                               tag.getTagName(), Util.join(".", path), e));
        }
    }

    public long getLongParameterNoThrow(long default_value, String... path)
    {
        try
        {
            return getLongParameter(default_value, path);
        }
        catch (StreamBaseException e)
        {
            Msg.error("Error reading " + Util.join(".", path) + ", using default \"" + default_value + "\"");
            return default_value;
        }
    }


    /**
     * A missing value gives 0.0. Other text goes to Double.parseDouble, which also accepts forms
     * such as "1e3" and "NaN".
     */
    public double getDoubleParameter(Xml.Flag flag, String... path)
            throws StreamBaseException
    {
        String value = getParameter(flag, tag, path);
        if (value == null)
            return 0.0;
        try
        {
            return Double.parseDouble(value);
        }
        catch (NumberFormatException e)
        {
            Msg.debug(e);
            throw new StreamBaseException(
                    Msg.format("Invalid value for parameter {0}.{1}: {2}",
                               tag.getTagName(), Util.join(".", path), e));
        }
    }

    /**
     * A missing or empty value gives the default. Otherwise the text is parsed with
     * Double.parseDouble, and a parse failure throws.
     */
    public double getDoubleParameter(double default_value, String... path)
            throws StreamBaseException
    {
        String value = getParameter(Xml.NOT_REQUIRED, tag, path);

        if ( Util.isEmpty(value) )
        {
            return default_value;
        }
        try
        {
            return Double.parseDouble(value);
        }
        catch (NumberFormatException e)
        {
            Msg.debug(e);
            throw new StreamBaseException(
                    Msg.format("Invalid value for parameter {0}: {1}",
                               Util.join(".", path), e));
        }
    }
    
    /**
     * Any lookup or format error is logged, and the default is returned.
     */
    public double getDoubleParameterNoThrow(double default_value, String... path)
    {
        try
        {
            return getDoubleParameter(default_value, path);
        }
        catch (StreamBaseException e)
        {
            Msg.error("Error reading " + Util.join(".", path) + ", using default \"" + default_value + "\"");
            return default_value;
        }
    }

    /**
     * Wraps each direct child with the given name that Xml.manyTags returns, keeping their order.
     * A null tag gives an empty list.
     */
    public List<ConfTag> getAllModuleTags(String name, Xml.Flag flag)
            throws StreamBaseException
    {
        if (tag == null)
        {
            return Collections.<ConfTag> emptyList();
        }
        synchronized (tag.getOwnerDocument())
        {
            List<ConfTag> tags = new ArrayList<ConfTag>();
            for (Element e : Xml.manyTags(tag, name, flag))
                tags.add(new ConfFileSubTag(e));
            return tags;
        }
    }
    
    /**
     * Serializes only this element, through Xml.serialize.
     */
    public String serialize()
    {
        return Xml.serialize(tag);
    }

// Static methods

    private static String getParameter(Xml.Flag flag, Element parent, String param_name)
        throws StreamBaseException
    {
        // Scans only the direct param children and returns the value of the first one whose name
        // matches, checking it with the flag. It returns null when nothing matches, even under
        // REQUIRED, and leaves that case to the caller.
        if (parent == null)
        {
            return null;
        }
        
        synchronized (parent.getOwnerDocument())
        {
            NodeList nodes = parent.getChildNodes();
            for (int i = 0; i < nodes.getLength(); i++)
            {
                Node node = nodes.item(i);
                if (node.getNodeName().equals("param"))
                {
                    // Every param before the match must have a non-empty name, or Xml.attribute
                    // throws.
                    if (param_name.equals(Xml.attribute((Element)node, "name", Xml.NON_EMPTY)))
                    {
                        return Xml.attribute((Element)node, "value", flag);
                    }
                }
            }
        }
        return null;
    }
    
    /**
     * All path elements but the last locate the module through getModuleTag, and the last is the
     * parameter name. For ("authentication","filepath") it finds the only authentication child,
     * then that child's param named filepath. A missing value throws unless the flag is
     * NOT_REQUIRED, and a missing module returns null.
     */
    private static String getParameter(Xml.Flag flag, Element parent, String... path) throws StreamBaseException
    {
        if (parent == null)
        {
            return null;
        }
        
        synchronized (parent.getOwnerDocument())
        {
            ConfFileSubTag m = (ConfFileSubTag)getModuleTag(flag, parent, Util.trimArrayEnd(1, path));
            if (m != null)
            {
                String name = Util.last(path);
                // Passing a single String selects the non-varargs overload above, so this call
                // does not recurse.
                String value = getParameter(flag, m.getTag(), name);
                if (value == null && flag != Xml.NOT_REQUIRED)
                    throw new StreamBaseException("Missing " + Util.quote(name) + " parameter in module " + Util.join(".", path));
                return value;
            }
        }
        return null;
    }

    /**
     * Descends through one uniquely named child per path element and returns null as soon as a
     * step is absent. An empty path wraps the starting element itself in a new instance.
     */
    private static ConfTag getModuleTag(Xml.Flag flag, Element element,
                                    String... modulePath) throws StreamBaseException
    {
        if (element == null)
        {
            return null;
        }
        synchronized (element.getOwnerDocument())
        {
        
            for (String module : modulePath)
            {
                element = Xml.onlyTag(element, module, flag);

                if (element == null)
                {
                    return null;
                }
            }
            return new ConfFileSubTag(element);
        }
    }

    /**
     * Like getModuleTag, but it allows repeated elements at every level and follows every match.
     * For path ("a","b"), two a children that each hold two b children yield four tags,
     * depth-first in document order.
     */
    private static List<ConfTag> getModuleTags(Xml.Flag flag, Element element,
                                           String... modulePath)
            throws StreamBaseException
    {
        List<ConfTag> tags = new ArrayList<ConfTag>();
        if (element == null)
        {
            return tags;
        }
        synchronized (element.getOwnerDocument())
        {
            getModuleTags(tags, flag, element, 0, modulePath);
        }
        return tags;
    }

    /**
     * Recursive step, where index is the next path element to match. Once index passes the end of
     * the path, the element reached is added as a result.
     */
    private static void getModuleTags(List<ConfTag> tags, Xml.Flag flag,
                                      Element element, int index,
                                      String... modulePath) throws StreamBaseException
    {
        if (index < modulePath.length)
        {
            for (Element subElement : Xml.manyTags(element,
                                                           modulePath[index],
                                                           flag))
            {
                getModuleTags(tags, flag, subElement, index + 1, modulePath);
            }
        }
        else
        {
            tags.add(new ConfFileSubTag(element));
        }
    }
}
