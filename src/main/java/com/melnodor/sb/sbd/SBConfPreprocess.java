/*
 * Flattens an sbconf DOM tree by inlining nested streambase-configuration wrappers and the
 * documents named by sb-include elements, then folds all top-level elements that share a tag name
 * into the first of them. preprocessSbConf seeds an include stack with the root file's path.
 * addTopLevelElements and handleSbInclude walk the tree recursively, using that stack to resolve
 * relative paths and catch cycles. mergeElements then calls mergeChildren, which combines
 * attributes, name/value map children and matching sub-elements, steered by the three static
 * tables.
 */
package com.melnodor.sb.sbd;

import com.melnodor.sb.StreamBaseException;
import com.google.common.collect.Iterables;
import com.melnodor.sb.runtime.Messages;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.util.Xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;

/**
 * Performs preprocessing of an sbconf file creating a
 * single DOM tree from the multiple documents based 
 * on the environment and merge rules found in 
 * this class and mapping it into the same DOM tree
 * as the sbd file.
 */
public class SBConfPreprocess {

    /**
     * Attributes whose values are joined rather than replaced on merge, the later element's value
     * first: jvm-args "-Xmx1g" then "-Xms512m" becomes "-Xms512m -Xmx1g".
     */
    private static MergeAttribute[] MERGE_ATTRIB = {
        new MergeAttribute("jvm-args", true, " ")
    };

    /**
     * true marks list items, matched only when shared attributes agree, so jar file="a.jar" and
     * jar file="b.jar" both survive; false marks tags never merged and collapsed only when exactly
     * identical; unlisted tags merge freely.
     */
    private static MergeElement[] MERGE_ELEMENTS = {
        new MergeElement("jar", true),
        new MergeElement("dir", true),
        new MergeElement("library", true),
        new MergeElement("sysproperty", true),
        new MergeElement("plugin", true),
        new MergeElement("module-search", true),
        new MergeElement("operator-resource-search", true),
        new MergeElement("error", true),
        new MergeElement("role", true),
        new MergeElement("user", false),
        new MergeElement("custom-function", false),
        new MergeElement("operator-parameter", false),
        new MergeElement("constants-overwrite", false),
        new MergeElement("adapter-configuration", false),

	};


    /**
     * Name/value children merged by name; this check runs before the MERGE_ELEMENTS rules, so
     * sysproperty is handled here.
     */
    private static String[] MAP_ELEMENTS = {
    	"param", 
    	"sysproperty", 
    	"operator-parameter", 
    	"constants-overwrite",
    	"adapter-configuration"
    };


	/**
	 * Innermost file on top: the top resolves relative sb-include paths, and the whole stack is
	 * searched for cycles.
	 */
	private final ArrayDeque<String> sbIncludeStack;
	private final Map<String, String> env;
	private List<String> includedFileNames = new ArrayList<String>();

	public SBConfPreprocess() {
		this(new HashMap<String, String>());
	}

	public SBConfPreprocess(Map<String, String> environment) {
		this.sbIncludeStack = new ArrayDeque<String>();
		this.env = environment;
	}


	/**
	 * Mutates and returns the same root, leaving one merged element per tag name directly under
	 * it, in first-seen order. With a null systemId, relative include paths resolve against the
	 * working directory.
	 */
	public Element preprocessSbConf( Element root, String systemId ) throws StreamBaseException {
		Map<String, List<Element>> toplevelElements = new LinkedHashMap<String, List<Element>>();
		if( systemId != null ) {
			// A file URI becomes an absolute path; a non-URI string, or a URI File rejects such as
			// a plain relative path, is kept as given.
			try {
				// Check to see if the systemID is a URI and expand to an absolute path
				URI uri = new URI(systemId);
				File file = new File(uri);
				systemId = file.getAbsolutePath();
			} catch ( URISyntaxException e ) {
			} catch (IllegalArgumentException e) {
				Msg.debug("IAE examining sbconf systemId as URI: " + systemId);
				Msg.debug2(e);
			}
			this.sbIncludeStack.push(systemId);
		}
		addTopLevelElements( root.getOwnerDocument(), root, toplevelElements );
		for( String elementName : toplevelElements.keySet() ) {
			Collection<Element> subElements = toplevelElements.get( elementName );
			if( subElements.size() > 0 ) {
				mergeElements( root, subElements );
			}
		}
		return root;
	}

	/**
	 * Depth-first, so an included file's elements take the position of their sb-include within
	 * each tag's list, and later duplicates override earlier ones.
	 */
	private void addTopLevelElements( Document doc, Element parent, Map<String, List<Element>> toplevelElements ) throws StreamBaseException {
		List<Element> sbdConfElements = new ArrayList<Element>();

		for (Element element : Xml.elementsIter(parent) ) {
			String tagName = element.getTagName();

			if ( tagName.equals( "streambase-configuration" ) ) {
				addTopLevelElements( doc, element, toplevelElements );
				sbdConfElements.add( element );
			} else if( tagName.equals("sb-include")) {
				handleSbInclude( doc, element, toplevelElements );
				sbdConfElements.add( element );
			} else {
				if( ! toplevelElements.containsKey( tagName )) {
					toplevelElements.put( tagName, new ArrayList<Element>() );
				}
				toplevelElements.get( tagName ).add( element );
			}
		}
		// Wrappers are detached after the loop, not during it; their collected children stay under
		// the detached wrapper until mergeElements moves or merges them.
		for( Element sbdConfElement : sbdConfElements ) {
			sbdConfElement.getParentNode().removeChild(sbdConfElement);
		}
	}


	/**
	 * Example: with /opt/app/main.sbconf on top of the stack, file="conf/extra.sbconf" resolves to
	 * /opt/app/conf/extra.sbconf; an absolute name or empty stack is used as given.
	 */
	private void handleSbInclude(Document doc, Element element, Map<String, List<Element>> toplevelElements) throws StreamBaseException {
				String fileName = Xml.attribute(element, "file", Xml.REQUIRED);
				fileName = ConfFile.expandEnvironmentVariables(fileName, env);
				includedFileNames.add(fileName);
				String currentFile = this.sbIncludeStack.peek();
				File parentDir = null;
				if (currentFile != null && ! Util.isFilePathAbsolute(fileName) ) {
					parentDir = new File( currentFile ).getParentFile();
				}
				File file = new File( parentDir, fileName);
				String absolutePath = file.getAbsolutePath();

				if (!file.exists()) {
					throw new StreamBaseException(Msg.format(
							Messages.getString("SBConfPreprocess.cantFindIncludeFile"),
							Util.quote( absolutePath )));
				}

				// The canonical path lets the cycle check see through ".." and symbolic links; on
				// failure the absolute path stands.
				try {
					absolutePath = file.getCanonicalPath();
				} catch (IOException e) {}

				// Check for include loops
				if (this.sbIncludeStack.contains(absolutePath)) {
					// For a.sbconf including b.sbconf including a.sbconf, the stack holds b and a
					// when a recurs, and the message lists them.
					throw new StreamBaseException(Msg.format(
							Messages.getString("SBConfPreprocess.loopInIncludeFiles"),
							Util.quote(absolutePath),
							Util.join(",", sbIncludeStack)));
				}

				// Pushed before parsing so nested includes resolve against this file's directory.
				this.sbIncludeStack.push(absolutePath);
				Document subDocument = null;
				try {
					subDocument = Xml.parseStream(new FileInputStream(file));
				} catch (FileNotFoundException e) {
					throw new StreamBaseException(Msg.format(
							Messages.getString("SBConfPreprocess.cantFindIncludeFile"),
							Util.quote( absolutePath )));
				}
				if( subDocument.getDocumentElement() != null ) {
					// importNode deep-copies the included root into doc so its nodes can join that
					// tree; the copy stays unattached and only its children are collected.
					Element topLevelElement = (Element) doc.importNode(subDocument.getDocumentElement(), true);
					addTopLevelElements(doc, topLevelElement, toplevelElements);
				}
				this.sbIncludeStack.pop();
	}



	/**
	 * The live list of file attribute values after expansion, not resolved paths, in encounter
	 * order, repeats included.
	 */
	public List<String> getIncludeFileNames() {
		return includedFileNames;
	}

	

	/**
	 * Needs a non-empty collection. The first element becomes the target and is moved under root
	 * if it came from a wrapper or include; each later one is merged in order, so later values
	 * win.
	 */
	private void mergeElements( Element root, Collection<Element> elementsSameName ) {
		Iterator<Element> i = elementsSameName.iterator();
		Element mergeIntoElement = i.next();
		if( mergeIntoElement.getParentNode() != root ) {
			root.appendChild( mergeIntoElement );
		}
		while( i.hasNext() ) {
			Element mergeFromElement = i.next();
			assert(mergeIntoElement != mergeFromElement);
			mergeChildren( mergeIntoElement, mergeFromElement );
			if (mergeFromElement.getParentNode() == root) {
				root.removeChild(mergeFromElement);
			}
		}
	}


	/**
	 * All sibling children are matched before any is appended, so none can match a clone added
	 * from this same sibling. Matched mergeable children recurse; unmatched ones are deep-cloned
	 * onto firstElement.
	 */
	private void mergeChildren(Element firstElement, Element siblingElement) {
		LinkedHashMap<String,String> attrMap = mergeMaps(getAttributes(firstElement), getAttributes(siblingElement));
		setAttribs(firstElement,attrMap);
		mergeInElements(firstElement,siblingElement);
		LinkedHashMap<Element,Element> childMap = new LinkedHashMap<Element,Element>();
		for (Element siblingChild : Xml.elementsIter(siblingElement)) {
			String tagName = siblingChild.getTagName();
			//skip the MERGE_MAP tags, deal with them differently
			if (!isMergeMap(tagName)) {
				Element foundFirstChild = null;
				if (isMergable(tagName)) {
					for (Element child : Xml.elementsIter(firstElement,tagName)) {
						//match the item with the closest attributes
						//match sub-children later
						if (childrenMatch(child,siblingChild)) {
							foundFirstChild = child;
							break;
						}
					}
				}
				else {
					for (Element child : Xml.elementsIter(firstElement,tagName)) {
						//match only if it is exact
						if (exactMatch(child,siblingChild)) {
							foundFirstChild = child;
							break;
						}
					}
				}
				childMap.put (siblingChild,foundFirstChild);
			}
		}

		for (Map.Entry<Element,Element> siblingEntry : childMap.entrySet()) {
			Element siblingChild = siblingEntry.getKey();
			Element firstElementChild = siblingEntry.getValue();
			if (firstElementChild != null) {
				// A non-mergeable match is an exact duplicate, so it is dropped.
				if (isMergable(siblingChild.getTagName())) {
					mergeChildren(firstElementChild, siblingChild);
				}
			}
			else {
				firstElement.appendChild(siblingChild.cloneNode(true));
			}
		}
	}


	/**
	 * Updates primary in place; override values win, except that MERGE_ATTRIB names already
	 * present get the override joined in front of the old value.
	 */
	private LinkedHashMap<String,String> mergeMaps(LinkedHashMap<String,String> primary,
			LinkedHashMap<String,String> override) {
		for (String overrideName : override.keySet()) {
			String overrideValue = override.get(overrideName);
			if (primary.containsKey(overrideName)) {
				if (shouldPrependAttribute(overrideName)) {
					overrideValue = overrideValue + lookupSeparator(overrideName)+primary.get(overrideName);
				}
			}
			primary.put(overrideName, overrideValue);
		}
		return primary;
	}


	private String lookupSeparator(String attrName) {
		MergeAttribute attr = findMergeAttribute(attrName);
		return (attr != null )? attr.separator : "";
	}


	/**
	 * Attributes are compared only when child has any child node, text included, or is a list
	 * item, and then only names present on both: jar file="a.jar" vs file="b.jar" fails, while a
	 * side with no attributes matches. Other leaves always match.
	 */
	private boolean childrenMatch(Element child,
			Element siblingChild) {
		boolean ret = true;
		if ((child.hasChildNodes())||
				isListItem(child.getTagName())) {
			NamedNodeMap attributes = siblingChild.getAttributes();
			if( attributes != null ) {
				for( int i = 0 ; (ret) && (i < attributes.getLength()) ; i ++ ) {
					Attr attr = (Attr) attributes.item(i);
					if (child.hasAttribute(attr.getNodeName())) {
						ret = child.getAttribute(attr.getNodeName()).equals(attr.getNodeValue());
					}
				}
			}
		}
		return ret;
	}


	// determine if two elements are exactly the same
	private boolean exactMatch(Element lhs, Element rhs) {
		// Requires identical attribute names and values in any order and pairwise exactly matching
		// element children in the same order; text content is not compared.
		if (!lhs.getTagName().equals(rhs.getTagName())) return false;
		NamedNodeMap lhsAttrs = lhs.getAttributes();
		NamedNodeMap rhsAttrs = rhs.getAttributes();
		if (lhsAttrs == null) return rhsAttrs == null;
		if (rhsAttrs == null) return false;
		if (lhsAttrs.getLength() != rhsAttrs.getLength()) return false;
		for (int i = 0; i < lhsAttrs.getLength(); ++i) {
			Attr attr = (Attr)lhsAttrs.item(i);
			if (!rhs.hasAttribute(attr.getNodeName())) return false;
			if (!rhs.getAttribute(attr.getNodeName()).equals(lhs.getAttribute(attr.getNodeName()))) return false;
		}
		Iterator<Element> rhsElementIter = Xml.elements(rhs);
		for (Element lhsElement : Xml.elementsIter(lhs)) {
			if (!rhsElementIter.hasNext()) return false;
			Element rhsElement = rhsElementIter.next();
			if (!exactMatch(lhsElement,rhsElement)) return false;
		}
		if (rhsElementIter.hasNext()) return false;

		return true;
	}


	/**
	 * Rebuilds each MAP_ELEMENTS tag on firstElement from both elements' children, first then
	 * sibling. Example: first has param a=1, sibling has a=2 and b=3; firstElement ends with a=2
	 * then b=3. Children with a non-empty enciphered attribute bypass the name map and are
	 * re-added afterward, in order, without deduplication.
	 */
	private void mergeInElements(Element firstElement,
			Element siblingElement) {
		
		LinkedHashMap<String,MergeMap> paramMaps = new LinkedHashMap<String,MergeMap>();
		LinkedHashMap<String,List<String>> paramLists = new LinkedHashMap<String,List<String>>();
		for (Element child : Iterables.concat(Xml.elementsIter(firstElement),
				Xml.elementsIter(siblingElement))) {
			String tagName = child.getTagName();
			if (isMergeMap(tagName)){
				if (!paramMaps.containsKey(tagName)) {
					paramMaps.put(tagName,new MergeMap());
				}
				String name = child.getAttribute("name");
				String value = child.getAttribute("value");
				String encipher = child.getAttribute("enciphered");
				// DOM getAttribute returns an empty string for a missing attribute, so the
				// emptiness test separates plain entries.
				if (encipher == null || Util.isEmpty(encipher)) {
					paramMaps.get(tagName).setItem(name, value);
				}
				else {
					if (!paramLists.containsKey(tagName)) {
						paramLists.put(tagName,new ArrayList<String>());
					}
					paramLists.get(tagName).add(name);
					paramLists.get(tagName).add(value);
					// Flat triples of name, value, enciphered, read back three at a time below.
					paramLists.get(tagName).add(encipher);
				}
			}
		}

		for (Map.Entry<String,MergeMap> mergeMapEntry : paramMaps.entrySet()) {
			String tagName = mergeMapEntry.getKey();
			MergeMap map = mergeMapEntry.getValue();
			setParams(firstElement, map, tagName);
		}
		for (String tagName : paramLists.keySet()) {
			List<String> att = paramLists.get(tagName);
			assert (att.size()%3 == 0);
			for (int i = 0; i < att.size(); i+=3) {
				Element param = Xml.addElement(firstElement, tagName);
				param.setAttribute("name", att.get(i));
				param.setAttribute("value", att.get(i+1));
				param.setAttribute("enciphered", att.get(i+2));
			}

		}
	}

	private boolean isMergeMap(String tagName) {
		for (String mrgElt : MAP_ELEMENTS) {
			if (mrgElt.equals(tagName)) {
				return true;
			}
		}
		return false;
	}


	/**
	 * Drops every tagName child, then appends one element per entry with only name and value, in
	 * map order.
	 */
	private void setParams(Element element,LinkedHashMap<String,String> params,String tagName) {
		for (Element existingParam : Xml.elementsIter(element, tagName)) {
			element.removeChild(existingParam);
		}

		for (String paramName : params.keySet()) {
			Element param = Xml.addElement(element, tagName);
			param.setAttribute("name", paramName);
			param.setAttribute("value", params.get(paramName));
		}
	}


	private LinkedHashMap<String,String> getAttributes(Element element) {
		LinkedHashMap<String,String> ret = new LinkedHashMap<String,String>();
		NamedNodeMap attributes = element.getAttributes();
		if( attributes != null ) {
			for( int i = 0 ; i < attributes.getLength() ; i ++ ) {
				Attr attr = (Attr) attributes.item(i);
				ret.put(attr.getNodeName(),attr.getNodeValue());
			}
		}
		return ret;
	}


	private void setAttribs(Element element,LinkedHashMap<String,String> params) {
		NamedNodeMap attributes = element.getAttributes();
		if( attributes != null ) {
			for( int i = 0 ; i < attributes.getLength() ; i ++ ) {
				Attr attr = (Attr) attributes.item(i);
				element.removeAttribute(attr.getNodeName());
			}
		}
		for (String paramName : params.keySet()) {
			element.setAttribute(paramName, params.get(paramName));
		}
	}


	private boolean shouldPrependAttribute(String attrName) {
		MergeAttribute attr = findMergeAttribute(attrName);
		return (attr != null )? attr.prepend : false;
	}


	private boolean isListItem(String elementName) {
		MergeElement elt = findMergeElement(elementName);
		return (elt != null )? elt.isListItem() : false;
	}

	/**
	 * Unlisted tags are mergeable; listed tags with listItem false only collapse on an exact
	 * match.
	 */
	private boolean isMergable(String elementName) {
		MergeElement elt = findMergeElement(elementName);
		return (elt != null )? !elt.isNoMerge() : true;
	}

	private MergeAttribute findMergeAttribute( String attrName ) {
		for ( MergeAttribute attr : MERGE_ATTRIB ) {
			if( attr.attributeName.equals( attrName )) {
				return attr;
			}
		}
		return null;
	}

	private MergeElement findMergeElement( String elementName ) {
		for ( MergeElement elt : MERGE_ELEMENTS ) {
			if( elt.elementName.equals( elementName )) {
				return elt;
			}
		}
		return null;
	}

	private static class MergeAttribute {
		public final String attributeName;
		public final boolean prepend;
		public final String separator;

		public MergeAttribute( String attribName, boolean prepend, String separator ) {
			this.attributeName = attribName;
			this.prepend = prepend;
			this.separator = separator;
		}
	}

	private static class MergeElement {
		public final String elementName;
		public final boolean listItem;

		public MergeElement( String elementName, boolean listItem ) {
			this.elementName = elementName;
			this.listItem = listItem;
		}
		public boolean isListItem() {
			return this.listItem;
		}
		public boolean isNoMerge() {
			return !this.listItem;
		}
	}

	/**
	 * Non-static so setItem can reach shouldPrependAttribute; a repeated name keeps its original
	 * position.
	 */
	private class MergeMap extends LinkedHashMap<String,String> {
		public MergeMap() {
		}
		/**
		 * Example: "jvm-args" set to "x" then "y" yields "y x"; other names take the new value.
		 */
		public void setItem(String name, String value) {
			if (this.containsKey(name)) {
				if(shouldPrependAttribute(name)) {
					value = value + lookupSeparator(name) + get(name);
				}
			}
			put(name,value);
		}
	}

}
