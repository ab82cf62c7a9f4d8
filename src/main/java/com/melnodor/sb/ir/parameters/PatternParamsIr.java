/*
 * Holds the parameters of a pattern operator: a required template, window type and window size,
 * plus an optional predicate, order field, delta-mode flag, a named output map and a storage
 * method. Each attribute is created once in the constructor from a static descriptor and the
 * shared location. Setters update those final objects in place, and getOperatorParams lists all
 * eight as children. Visitors reach this node through visit, which calls acceptPatternParams.
 */
package com.melnodor.sb.ir.parameters;

import com.melnodor.sb.ir.IrObj;
import com.melnodor.sb.ir.metadata.AttrBool;
import com.melnodor.sb.ir.metadata.AttrEnum;
import com.melnodor.sb.ir.metadata.AttrStorageMethod;
import com.melnodor.sb.ir.metadata.AttrString;
import com.melnodor.sb.ir.metadata.Desc;
import com.melnodor.sb.ir.metadata.EnumDesc;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.runtime.WindowTypes;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;

import java.util.List;
import java.util.Map;

public class PatternParamsIr extends BaseOpParamsIr implements IStorageMethodParamOwner {
    public static final String TYPE = "pattern";

    private static final Desc<String> TEMPLATE = new Desc<String>("template").required();
    /**
     * Built with WindowTypes.TIME as its second argument and marked required; the constructor then
     * passes null as the attribute's second argument, as the join operator does for join-by.
     */
    private static final EnumDesc<WindowTypes> WINDOW_TYPE = EnumDesc.create("window-type", WindowTypes.TIME).required();
    private static final Desc<String> WINDOW_SIZE = new Desc<String>("window-size").required();
    private static final Desc<String> PREDICATE = new Desc<String>("predicate");
    /**
     * Built with true, the opposite of the join operator's delta-mode descriptor.
     */
    private static final Desc<Boolean> DELTA_MODE = new Desc<Boolean>("delta-mode", true);
    /**
     * Parameter named order-field, held in the orderValue field and read through getOrderValue and
     * setOrderValue.
     */
    private static final Desc<String> ORDER_FIELD = new Desc<String>("order-field");

    private final AttrString template;
    private final AttrEnum<WindowTypes> windowType;
    private final AttrString windowSize;
    private final AttrStorageMethod storageMethod;

    private final AttrString predicate;
    private final AttrBool deltaMode;
    private final AttrString orderValue;
    /**
     * Not tied to a Desc; the constructor builds it from three strings.
     */
    private final NamedValueMapIr output;

    public static PatternParamsIr createNew(LocatedItem location) {
        return new PatternParamsIr(location);
    }

    public static PatternParamsIr createEmpty(LocatedItem location) {
        return new PatternParamsIr(location);
    }

    /**
     * Attributes are created in a different order than getOperatorParams lists them; the order of
     * creation has no effect on that list.
     */
    public PatternParamsIr(LocatedItem location) {
        super(location);
        windowType = new AttrEnum<>(WINDOW_TYPE, null, location);
        template = new AttrString(TEMPLATE, location);
        output = new NamedValueMapIr("output", "output-name", "output", location);
        orderValue = new AttrString(ORDER_FIELD, location);
        deltaMode = new AttrBool(DELTA_MODE, location);
        predicate = new AttrString(PREDICATE, location);
        windowSize = new AttrString(WINDOW_SIZE, location);
        storageMethod = new AttrStorageMethod(location);
    }

    @Override
    public <T extends Exception> void visit(IrVisitor<T> visitor) throws T {
        visitor.acceptPatternParams(this);
    }

    @Override
    public List<? extends IrObj> getOperatorParams() {
        // Lists eight attributes, with windowSize placed last after storageMethod; any parameter
        // added to the class must also be added here.
        return children(windowType, template, output, orderValue, deltaMode, predicate, storageMethod, windowSize);
    }

    public LocatedString getTemplate() {
        return template.getLocated();
    }

    public void setTemplate(LocatedString template) {
        this.template.set(template);
    }

    public void setTemplate(String template) {
        this.template.set(template);
    }

    public Loc<WindowTypes> getWindowType() {
        return windowType.getLocated();
    }

    public void setWindowType(Loc<WindowTypes> windowType) {
        this.windowType.set(windowType);
    }

    public void setWindowType(WindowTypes windowType) {
        this.windowType.set(windowType);
    }

    public LocatedString getWindowSize() {
        return windowSize.getLocated();
    }

    public void setWindowSize(LocatedString windowSize) {
        this.windowSize.set(windowSize);
    }

    public void setWindowSize(String windowSize) {
        this.windowSize.set(windowSize);
    }

    public LocatedString getPredicate() {
        return predicate.getLocated();
    }

    public void setPredicate(LocatedString predicate) {
        this.predicate.set(predicate);
    }

    public void setPredicate(String predicate) {
        this.predicate.set(predicate);
    }

    public Loc<Boolean> getDeltaMode() {
        return deltaMode.getLocated();
    }

    public void setDeltaMode(Loc<Boolean> deltaMode) {
        this.deltaMode.set(deltaMode);
    }

    public void setDeltaMode(boolean deltaMode) {
        this.deltaMode.set(deltaMode);
    }

    /**
     * Returns the order-field parameter under the name orderValue.
     */
    public LocatedString getOrderValue() {
        return orderValue.getLocated();
    }

    public void setOrderValue(LocatedString orderValue) {
        this.orderValue.set(orderValue);
    }

    public void setOrderValue(String orderValue) {
        this.orderValue.set(orderValue);
    }

    public NamedValueMapIr getOutput() {
        // Returns the held map itself, so edits made through it change this node's output.
        return output;
    }

    public void setOutput(NamedValueMapIr output) {
        // Copies the given map into the existing output object instead of replacing the final
        // field.
        this.output.set(output);
    }

    public void setOutput(List<Map.Entry<String,String>> keysAndValues) {
        // Takes the key and value pairs as a list of map entries and hands them to the existing
        // output object.
        this.output.set(keysAndValues);
    }

    @Override
    public AttrStorageMethod getAttrStorageMethod() {
        return storageMethod;
    }
}
