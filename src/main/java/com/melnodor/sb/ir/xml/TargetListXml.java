/*
 * Reads a target list from the matching <target-list> child of the current XML element and writes
 * it back. read takes each <item> child as a section and one optional <expressions> child as the
 * additional-expressions list, and any other child stops the read. Each object's attributes are
 * read or written while it and its element are pushed on the visitor context, then popped, so
 * nested visits bind to the right element. write emits the name, the goal schema when named, one
 * <item> per section, and <expressions> only when non-empty, with each field change as an element
 * named after its action.
 */
package com.melnodor.sb.ir.xml;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.XmlInterpretationException;
import com.melnodor.sb.ir.ListIrObjs;
import com.melnodor.sb.ir.targetlist.TargetFieldChangeIr;
import com.melnodor.sb.ir.targetlist.TargetListIr;
import com.melnodor.sb.ir.targetlist.TargetListSectionIr;
import com.melnodor.sb.ir.util.EventFlowXmlConstants;
import com.melnodor.sb.ir.visitor.BaseVisitorIr;
import com.melnodor.sb.ir.visitor.XmlVisitorIr;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.util.Xml;
import com.melnodor.sb.util.XmlLocation;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Element;

// Reads and writes <target-list> elements.
public class TargetListXml {
    public static void read(XmlVisitorIr.In in, TargetListIr targetList) throws StreamBaseException {
        Element targetListElement = null;
        Iterator<Element> children = Xml.elements(in.getParent(), "target-list");
        // Stops at the first match. A named list takes the first child with an equal name
        // attribute, so "main" matches only name="main". An unnamed list takes the first child
        // whose name is empty per Util.isEmpty and skips named ones.
        while (targetListElement == null && children.hasNext()) {
            Element child = children.next();
            // If we have a name, look for any target list with the same name
            // attribute. If we don't have a name, look for the first target list with a
            // null or empty name attribute.
            String name = Xml.attribute(child, "name");
            if (!Util.isEmpty(targetList.getName())) {
                if (Util.equals(targetList.getName(), name)) {
                    targetListElement = child;
                }
            } else if (Util.isEmpty(name)) {
                targetListElement = child;
            }
        }
        // With no matching element the list is left unchanged.
        if (targetListElement != null) {
            in.pushItemAndElement(targetList, targetListElement);

            List<TargetFieldChangeIr> additionalExprs = null;
            // The goal schema reference is read from the target-list element before its children.
            in.acceptReference(targetList.goalSchema());
            for (Element child : Util.iter(Xml.elements(targetListElement))) {
                // Set once per child, so a <target-list> with no child elements leaves the list
                // not marked visited.
                targetList.setVisited(true);
                String tag = child.getTagName();
                if (tag.equals(ITEM_TAG)) {
                    TargetListSectionIr section = readSection(in, child);
                    targetList.addFieldSection(section);
                } else if (tag.equals(ADDITIONAL_EXPRESSIONS_TAG)) {
                    // A second <expressions> child is rejected, since the first has already set
                    // additionalExprs.
                    if (additionalExprs != null) {
                        throw new XmlInterpretationException(XmlLocation.forNode(child), "<target-list> has more than one <" + tag + "> child");
                    }
                    additionalExprs = readChangeList(in, child);
                    targetList.setAdditionalExpressions(additionalExprs);
                } else {
                    // Anything other than <item> or <expressions> stops the read with an error.
                    throw new XmlInterpretationException(XmlLocation.forNode(child), "Unexpected <target-list> child: \"<" + tag + ">\"");
                }
            }
            // Target lists that need an upgrade are only marked as visited
            if (!targetList.needsUpgrade()) {
                // Create any sections that aren't in the file
                targetList.createExpectedSections();
            }
            in.popItemAndElement();
        }
    }

    // Handles <item> tags, with a "selection" attribute
    private static TargetListSectionIr readSection(XmlVisitorIr.In in, Element sectionElt) throws StreamBaseException {
        // ValidateRequiredVisitorIr uses this location as the fallback for errors on the section's
        // changes.
        TargetListSectionIr section = new TargetListSectionIr(XmlLocation.forNode(sectionElt));

        in.pushItemAndElement(section, sectionElt);

        // These four attributes are read while the section and its element are pushed, so they
        // come from the <item> element.
        section.name().visit(in);
        section.fieldPrefix().visit(in);
        section.fieldSuffix().visit(in);
        section.selection().visit(in);

        // Every child element of the <item> is taken as a field change, so an unknown tag there
        // fails in readFieldChange.
        List<TargetFieldChangeIr> changeList = readChangeList(in, sectionElt);
        section.setFieldChanges(changeList);
        in.popItemAndElement();
        return section;
    }

    private static List<TargetFieldChangeIr> readChangeList(XmlVisitorIr.In in, Element parent) throws StreamBaseException {
        List<TargetFieldChangeIr> result = new ArrayList<TargetFieldChangeIr>();
        Iterator<Element> childIter = Xml.elements(parent);
        while (childIter.hasNext()) {
            Element child = childIter.next();
            TargetFieldChangeIr change = readFieldChange(in, child);
            result.add(change);
        }
        return result;
    }

    private static TargetFieldChangeIr readFieldChange(XmlVisitorIr.In in, Element parentElt) throws StreamBaseException {
        TargetFieldChangeIr change = new TargetFieldChangeIr(XmlLocation.forNode(parentElt));
        
        in.pushItemAndElement(change, parentElt);
        
        // The element's tag, upper-cased, selects the action; a tag with no matching constant
        // yields null and the read fails.
        EventFlowXmlConstants.TargetListParams.Action action = Util.extractEnum(EventFlowXmlConstants.TargetListParams.Action.class,
                parentElt.getTagName().toUpperCase());
        if (action == null) {
            throw new XmlInterpretationException(XmlLocation.forNode(parentElt), "Invalid target list action: " + parentElt.getTagName());
        }
        // The action comes from the tag and is set before the field name and expression are read
        // from the same element.
        change.action().set(action);
        change.fieldName().visit(in);
        change.expression().visit(in);
        
        in.popItemAndElement();

        return change;
    }

    /**
     * Tag names shared by read and write.
     */
    private static final String ITEM_TAG = "item";
	private static final String ADDITIONAL_EXPRESSIONS_TAG = "expressions";

	public static void write(XmlVisitorIr.Out out, TargetListIr targetList) {
        // A null or empty list writes nothing, not even an empty element.
        if (targetList == null || targetList.isEmpty()) {
            return;
        }
        Element parent = out.getParent();
        Element targetListElt = Xml.addElement(parent, "target-list");
        
        out.pushItemAndElement(targetList, targetListElt);
        
        targetList.name().visit(out);
        // An unnamed goal schema is not written.
        if (targetList.goalSchema().isNamed()) {
            targetList.goalSchema().visit(out);
        }
        for (TargetListSectionIr section : targetList.getFieldSections()) {
            write(out, targetListElt, section);
        }
        // <expressions> is written only when there are additional expressions; without it, read
        // does not call setAdditionalExpressions.
        if (targetList.getAdditionalExpressions().size() > 0) {
            Element exprsElt = Xml.addElement(targetListElt, ADDITIONAL_EXPRESSIONS_TAG);
            write(out, exprsElt, targetList.additionalExpressions());
        }
        
        out.popItemAndElement();
    }

    /**
     * Writes one <item> per section with its four attributes, and its field changes as child
     * elements.
     */
    private static void write(XmlVisitorIr.Out out, Element targetListElt, TargetListSectionIr section) {
        Element sectionElt = Xml.addElement(targetListElt, ITEM_TAG);
       
        out.pushItemAndElement(section, sectionElt);
        
        section.name().visit(out);
        section.selection().visit(out);
        section.fieldPrefix().visit(out);
        section.fieldSuffix().visit(out);

        write(out, sectionElt, section.fieldChanges());

        out.popItemAndElement();
    }

    private static void write(XmlVisitorIr.Out out, Element sectionElt, ListIrObjs<TargetFieldChangeIr> fieldChanges) {
        // The pushed ListContext's index tracks the position of the change being written.
        out.pushElement(sectionElt);
        out.pushItem(fieldChanges, new BaseVisitorIr.ListContext(fieldChanges));
        for (TargetFieldChangeIr change : fieldChanges) {
            write(out, sectionElt, change);
            // The index advances even for changes skipped for an empty action: with three changes
            // where the second is skipped, the third is written at index 2.
            out.getListContext().index++;
        }
        out.popItem();
        out.popElement();
    }

    private static void write(XmlVisitorIr.Out out, Element parentElt, TargetFieldChangeIr change) {
        String action = change.action().get().getName();
        // No element is written for an empty action name, since that name serves as the tag.
        if (Util.isEmpty(action)) {
            return;
        }
        // The tag is the action name, which readFieldChange maps back by upper-casing it.
        Element changeElt = Xml.addElement(parentElt, action);

        out.pushItemAndElement(change, changeElt);

        change.fieldName().visit(out);
        change.expression().visit(out);

        out.popItemAndElement();
    }
}
