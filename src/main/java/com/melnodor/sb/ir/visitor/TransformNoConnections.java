package com.melnodor.sb.ir.visitor;

import com.melnodor.sb.ir.DataRefIr;
import com.melnodor.sb.ir.ErrorPortIr;
import com.melnodor.sb.ir.InputPortIr;
import com.melnodor.sb.ir.IrObj;
import com.melnodor.sb.ir.OutputPortIr;

/** Transform which removes connection information: DataRefIr and
 * OutputPortIr objects are not output, and neither are the stream and
 * bend attributes of input ports or the stream attribute of error ports.
 */
public class TransformNoConnections extends XmlVisitorIr.Transform {

    /**
     * Instances of these classes or their subclasses are not output.
     */
    private final static Class[] CONNECTION_CLASSES = {
        DataRefIr.class,
        OutputPortIr.class
    };

    @Override
    public boolean shouldOutputAttribute(String attrName, IrObj irObj) {
        // Starts from the superclass verdict and only ever narrows it, so an attribute suppressed
        // there stays suppressed.
        boolean ret = super.shouldOutputAttribute(attrName, irObj);
        if (irObj instanceof InputPortIr) {
            ret = ret && (! attrName.equals("stream"));
            // The prefix match drops every attribute whose name starts with gui:bends.
            ret = ret && (! attrName.startsWith("gui:bends"));
        }
        if (irObj instanceof ErrorPortIr) {
            ret = ret && (! attrName.equals("stream"));
        }
        return ret;
    }

    /**
     * This implementation returns true if it determines that the provided
     * irObj is also not a DataRefIr, or OutputPortIr (connections).
     *
     * @param irObj the IrObj in question for output.
     *
     * @return true if it not a datarefir or outputportir.
     */
    @Override
    public boolean shouldOutputObject(IrObj irObj) {
        boolean ret = super.shouldOutputObject(irObj);
        // The loop stops once ret turns false. isAssignableFrom also catches subclasses.
        for (int i = 0; ret && (i < CONNECTION_CLASSES.length); i++) {
            ret = ! CONNECTION_CLASSES[i].isAssignableFrom(irObj.getClass());
        }
        return ret;
    }
}
