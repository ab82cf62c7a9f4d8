package com.melnodor.sb.ir.xml;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.ir.MultiplicityIr;
import com.melnodor.sb.ir.metadata.AttrBool;
import com.melnodor.sb.ir.metadata.AttrString;
import com.melnodor.sb.ir.metadata.Desc;
import com.melnodor.sb.ir.visitor.XmlVisitorIr;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Xml;
import com.melnodor.sb.util.XmlLocation;

import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Element;

/**
 * Reads and writes a MultiplicityIr, using a <multiplicity> child element and the older
 * data-parallelism attributes.
 */
public class MultiplicityXml {
    /**
     * Reads the multiplicity, either from a &lt;multiplicity&gt; element or from the older data-parallelism attributes.
     */
    public static void read(XmlVisitorIr.In in, MultiplicityIr multiplicity) throws StreamBaseException {
        // Load up some old data parallelism settings
        multiplicity.parallel().visit(in);
        multiplicity.parallelRegionQueueDataDistributionPolicy().visit(in);
        multiplicity.parallelRegionQueueInitialBufferSize().visit(in);
        multiplicity.parallelRegionQueueMaxBufferSize().visit(in);
        multiplicity.parallelRegionQueueMaxOutstandingTuples().visit(in);
        multiplicity.parallelRegionQueueMaxProcessingBatchSize().visit(in);
        multiplicity.parallelRegionQueueStorageMethod().visit(in);
        multiplicity.parallelRegionQueueWaitStrategy().visit(in);
        
        Element multiplicityElt = getMultiplicityTag(in.getParent());
        if (multiplicityElt != null) {
            XmlLocation.forNode(multiplicityElt);
            in.pushItemAndElement(multiplicity, multiplicityElt);
            multiplicity.multiplicityType().visit(in);
            multiplicity.parallelCount().visit(in);
            multiplicity.concreteInstances().visit(in);
            
            // For INTERFACE, the count is derived from the number of concrete instances and
            // replaces any count read. For example, 3 instances give a count of 3, located over
            // the span of the instances.
            if (multiplicity.multiplicityType().get() == MultiplicityIr.MultiplicityType.INTERFACE) {
                multiplicity.setParallelCount(Loc.wrap(multiplicity.concreteInstances().size(), Location.superSet(multiplicity.concreteInstances())));
            }
            in.popItemAndElement();
        }
        else {
            // Create a simple AttrBool to pick up the old value. We don't push this to the multiplicity's parent, since
            // we don't want to return it into the stream.
            AttrBool oldDataParallel = new AttrBool(new Desc<Boolean>("data-parallelism", false), in.getLocation());
            oldDataParallel.visit(in);
            
            if (multiplicity.parallel().get()) {
                // The parallel box was checked: the old data-parallelism value decides between concrete and single,
                // the number of threads is set and the key expression is optional
                Loc<MultiplicityIr.MultiplicityType> multiplicityType = Loc.wrap(oldDataParallel.get() ? MultiplicityIr.MultiplicityType.CONCRETE : MultiplicityIr.MultiplicityType.SINGLE, oldDataParallel);
                multiplicity.multiplicityType().set(multiplicityType);
                // Now, we just need to get the number of threads by tracking down the number-threads param on the component
                AttrString count = new AttrString(new Desc<String>("number-threads", "1"), multiplicity.parallel());
                count.visit(in);

                multiplicity.parallelCount().set(count);
                multiplicity.parallelKey().visit(in);
            }
            else {
                // This is easy: there was no multiplicity already no other data parallel attribute should be set
                // We set the single multiplicity type just to stay consistent on both sides, and the number of threads since that is a required attribute
                multiplicity.multiplicityType().set(Loc.wrap(MultiplicityIr.MultiplicityType.SINGLE, multiplicity.parallel()));
                multiplicity.parallelCount().set(Loc.wrap("1", multiplicity.parallel()));
                
                // And we remove the extra things that shouldn't be set for this case
                in.attrs().remove("number-threads");
                in.attrs().remove("key-expression");
            }
        }
    }

    public static void write(XmlVisitorIr.Out out, MultiplicityIr multiplicity) {
        multiplicity.parallel().visit(out);
        multiplicity.parallelRegionQueueDataDistributionPolicy().visit(out);
        multiplicity.parallelRegionQueueInitialBufferSize().visit(out);
        multiplicity.parallelRegionQueueMaxBufferSize().visit(out);
        multiplicity.parallelRegionQueueMaxOutstandingTuples().visit(out);
        multiplicity.parallelRegionQueueMaxProcessingBatchSize().visit(out);
        multiplicity.parallelRegionQueueStorageMethod().visit(out);
        multiplicity.parallelRegionQueueWaitStrategy().visit(out);
        // A <multiplicity> element is only written for non-single multiplicity types.
        MultiplicityIr.MultiplicityType type = multiplicity.multiplicityType().get();
        // SINGLE writes no element, and read maps a missing element back to SINGLE when parallel
        // is unchecked.
        if (type != MultiplicityIr.MultiplicityType.SINGLE) {
            Element parent = out.getParent();
            Element multiplicityElt = parent.getOwnerDocument().createElement("multiplicity");
            out.pushItemAndElement(multiplicity, multiplicityElt);
            multiplicity.multiplicityType().visit(out);
            // INTERFACE writes instances and no count, since read derives the count from them.
            if (type == MultiplicityIr.MultiplicityType.CONCRETE) {
                multiplicity.parallelCount().visit(out);
            }
            else if (type == MultiplicityIr.MultiplicityType.INTERFACE) {
                multiplicity.concreteInstances().visit(out);
            }
            out.popItemAndElement();

            // Only append the element if the parent doesn't already have one
            List<Element> multiplicityElements = Xml.findAllElements(parent, "multiplicity");
            if (multiplicityElements.isEmpty()) {
                parent.appendChild(multiplicityElt);
            }
            else {
                Element existing = multiplicityElements.get(0);
                // A second write must produce an identical element; this is checked only when
                // assertions are enabled.
                assert Xml.serialize(existing).equals(Xml.serialize(multiplicityElt));
            }
        }
    }

    // Returns the single <multiplicity> child, or null if there is none
    private static Element getMultiplicityTag(Element element) throws StreamBaseException {
        Element multiplicity = null;
        Iterator<Element> it = Xml.elements(element, "multiplicity");
        if (it.hasNext()) {
            multiplicity = it.next();
            // Two or more elements fail, reported at the location of the second one.
            if (it.hasNext()) {
                // Multiplicity is only allowed once
                throw new StreamBaseException(XmlLocation.forNode(it.next()), "Multiple multiplicity definitions");
            }
        }
        return multiplicity;
    }
}
