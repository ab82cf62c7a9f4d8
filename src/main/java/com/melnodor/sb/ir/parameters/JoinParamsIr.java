/*
 * Holds the settings of a join operator in the IR tree as attribute objects, each bound to a
 * static descriptor that carries its parameter name and flags such as required. The constructor
 * creates every attribute once, all with the same source location. Because the fields are final,
 * setters change the contents of those attributes rather than replacing them, so the objects
 * listed by getOperatorParams stay the ones the getters read. Visitors reach this node through
 * visit, which dispatches to acceptJoinParams, and storage-method handling goes through the
 * IStorageMethodParamOwner accessor.
 */
package com.melnodor.sb.ir.parameters;

import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.ir.IrObj;
import com.melnodor.sb.ir.metadata.AttrBool;
import com.melnodor.sb.ir.metadata.AttrEnum;
import com.melnodor.sb.ir.metadata.AttrStorageMethod;
import com.melnodor.sb.ir.metadata.AttrString;
import com.melnodor.sb.ir.metadata.Desc;
import com.melnodor.sb.ir.metadata.EnumDesc;
import com.melnodor.sb.ir.metadata.ListDesc;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.typecheck.JoinTypecheckInfo.JoinByType;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;

import java.util.List;
import java.util.Map;

/**
 * Parameters of a join operator.
 */
public class JoinParamsIr extends BaseOpParamsIr implements IStorageMethodParamOwner {
    public static final String TYPE = "join";
    /**
     * Built from JoinByType.VALUES and marked required; the constructor then passes null as the
     * second argument of the attribute made from it.
     */
    private static final EnumDesc<JoinByType> JOIN_BY = EnumDesc.create("join-by", JoinByType.VALUES).required();
    private static final ListDesc<LocatedString> DELTA_INPUT_PREFIX = ListDesc.createParam("delta-input-prefix", LocatedString.class);
    /**
     * Built with false, whereas PatternParamsIr builds its delta-mode descriptor with true.
     */
    private static final Desc<Boolean> DELTA_MODE = new Desc<>("delta-mode", false);

    /**
     * Marked both required and expr, and given an empty string as its second argument.
     */
    private static final Desc<String> PREDICATE = new Desc<String>("predicate", "").required().expr();

    /**
     * Names come from left and right below, so these two resolve to left-window-size and
     * right-window-size; a static method can be called in a field initialiser wherever it is
     * declared in the class.
     */
    private static final Desc<String> WINDOW_SIZE_LEFT = new Desc<String>(left("window-size")).required();
    private static final Desc<String> WINDOW_SIZE_RIGHT = new Desc<String>(right("window-size")).required();

    private static final Desc<String> TIMEOUT = new Desc<String>("timeout");
    /**
     * The same prefixing yields left-order-on-field and right-order-on-field; unlike the window
     * sizes, these are not marked required.
     */
    private static final Desc<String> ORDER_ON_LEFT = new Desc<String>(left("order-on-field"));
	private static final Desc<String> ORDER_ON_RIGHT = new Desc<String>(right("order-on-field"));

    private final AttrString predicate;
    private final AttrEnum<JoinByType> joinBy;

    private final AttrString windowSizeLeft;
    private final AttrString windowSizeRight;

    private final AttrString timeout;
    private final AttrString orderOnFieldLeft;
    private final AttrString orderOnFieldRight;

    /**
     * Kept as a NamedValueExprArrayIr under the name expression, yet exposed through getExprs as a
     * NamedValueMapIr.
     */
    private final NamedValueExprArrayIr exprs;
    private final AttrBool deltaMode;
    private final ListStringParamIr deltaInputPrefix;
    private final AttrStorageMethod storageMethod;

    /**
     * createEmpty and createNew run the same constructor, so both give identical objects, with
     * each attribute starting from its descriptor.
     */
    public static JoinParamsIr createEmpty(LocatedItem location) {
        return new JoinParamsIr(location);
    }
    public static JoinParamsIr createNew(LocatedItem location) {
        return new JoinParamsIr(location);
    }

    /**
     * Every attribute gets the location passed in. A new parameter must be created here and also
     * added to getOperatorParams, or it is not listed among the operator's children.
     */
    public JoinParamsIr(LocatedItem location) {
        super(location);
        joinBy = new AttrEnum<>(JOIN_BY, null, location);
        deltaInputPrefix = new ListStringParamIr(DELTA_INPUT_PREFIX, location);
        deltaMode = new AttrBool(DELTA_MODE, location);
        predicate = new AttrString(PREDICATE, location);
        windowSizeLeft = new AttrString(WINDOW_SIZE_LEFT, location);
        windowSizeRight = new AttrString(WINDOW_SIZE_RIGHT, location);
        exprs = new NamedValueExprArrayIr("expression", location);
        timeout = new AttrString(TIMEOUT, location);
        orderOnFieldLeft = new AttrString(ORDER_ON_LEFT, location);
        orderOnFieldRight = new AttrString(ORDER_ON_RIGHT, location);
        storageMethod = new AttrStorageMethod(location);
    }

    @Override
    public <T extends Exception> void visit(IrVisitor<T> visitor) throws T {
        // Double dispatch: the visitor's join-specific method receives this object, so T is
        // whatever checked exception that visitor declares.
        visitor.acceptJoinParams(this);
    }

    @Override
    public List<? extends IrObj> getOperatorParams() {
        // Lists the same eleven attribute objects held in the fields; storageMethod is one of
        // them, so the storage method counts as an ordinary operator parameter.
        return children(predicate, joinBy, windowSizeLeft, windowSizeRight, timeout,
                orderOnFieldLeft, orderOnFieldRight, exprs, deltaMode, deltaInputPrefix, storageMethod);
    }

    public LocatedString getPredicate() {
        // Returns the value together with its source location, as the other LocatedString getters
        // do.
        return predicate.getLocated();
    }

    public void setPredicate(LocatedString predicate) {
        this.predicate.set(predicate);
    }

    public void setPredicate(String predicate) {
        // Wraps the plain string with LocatedString.wrap and reuses the located overload, whereas
        // the other String setters call set on the attribute directly.
        setPredicate(LocatedString.wrap(predicate));
    }

    public Loc<JoinByType> getJoinBy() {
        return joinBy.getLocated();
    }

    public void setJoinBy(Loc<JoinByType> joinBy) {
        this.joinBy.set(joinBy);
    }

    public void setJoinBy(JoinByType joinBy) {
        this.joinBy.set(joinBy);
    }

    public LocatedString getWindowSizeLeft() {
        return windowSizeLeft.getLocated();
    }

    public void setWindowSizeLeft(LocatedString windowSizeLeft) {
        this.windowSizeLeft.set(windowSizeLeft);
    }

    public void setWindowSizeLeft(String windowSizeLeft) {
        this.windowSizeLeft.set(windowSizeLeft);
    }

    public LocatedString getWindowSizeRight() {
        return windowSizeRight.getLocated();
    }

    public void setWindowSizeRight(LocatedString windowSizeRight) {
        this.windowSizeRight.set(windowSizeRight);
    }

    public void setWindowSizeRight(String windowSizeRight) {
        this.windowSizeRight.set(windowSizeRight);
    }

    public LocatedString getTimeout() {
        return timeout.getLocated();
    }

    public void setTimeout(LocatedString timeout) {
        this.timeout.set(timeout);
    }

    public void setTimeout(String timeout) {
        this.timeout.set(timeout);
    }

    public LocatedString getOrderOnFieldLeft() {
        return orderOnFieldLeft.getLocated();
    }

    public void setOrderOnFieldLeft(LocatedString orderOnFieldLeft) {
        this.orderOnFieldLeft.set(orderOnFieldLeft);
    }

    public void setOrderOnFieldLeft(String orderOnFieldLeft) {
        this.orderOnFieldLeft.set(orderOnFieldLeft);
    }

    public LocatedString getOrderOnFieldRight() {
        return orderOnFieldRight.getLocated();
    }

    public void setOrderOnFieldRight(LocatedString orderOnFieldRight) {
        this.orderOnFieldRight.set(orderOnFieldRight);
    }

    public void setOrderOnFieldRight(String orderOnFieldRight) {
        this.orderOnFieldRight.set(orderOnFieldRight);
    }

    /**
     * Returns the held object itself, so changes made through it alter this node's expressions.
     */
    public NamedValueMapIr getExprs() {
        return exprs;
    }

    public void setExprs(NamedValueMapIr exprs) {
        // Copies into the existing attribute instead of replacing the final field, so the child
        // listed by getOperatorParams stays the same object.
        this.exprs.set(exprs);
    }

    public void setExprs(List<Map.Entry<String,String>> keysAndValues) {
        this.exprs.set(keysAndValues);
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
     * Returns the live ListStringParamIr, so edits to the returned list change this node's
     * parameter.
     */
    public List<LocatedString> getDeltaInputPrefix() {
        return deltaInputPrefix;
    }

    public void setDeltaInputPrefix(List<LocatedString> deltaInputPrefix) {
        this.deltaInputPrefix.set(deltaInputPrefix);
    }

    /**
     * Prefixes a parameter name: for example, left("window-size") returns "left-window-size". Both
     * helpers are public, so other code can build matching names.
     */
    public static String left(String name) {
        return "left-" + name;
    }

    public static String right(String name) {
        return "right-" + name;
    }

    @Override
    public AttrStorageMethod getAttrStorageMethod() {
        return storageMethod;
    }

    /**
     * Forwards to setStorageMethod on the attribute; MergeParamsIr and PatternParamsIr offer no
     * such setter.
     */
    public void setStorageMethod(Loc<StorageMethod> sm) {
        storageMethod.setStorageMethod(sm);
    }
}
