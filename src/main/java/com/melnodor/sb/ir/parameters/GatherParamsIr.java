/*
 * Holds the gather operator's params as typed attributes built from static descriptors, all
 * located at the LocatedItem the operator was created with. getOperatorParams hands these
 * attributes to the base class, and visit sends the object to the visitor's gather-specific hook.
 * The accessors return the same attribute objects the constructor made, so callers edit values in
 * place instead of swapping objects. needsUpgrade looks in the base class's legacy params for
 * settings still filed under the two old names. Storage placement is exposed through
 * IStorageMethodParamOwner, so code can treat all stateful operators alike.
 */
package com.melnodor.sb.ir.parameters;

import com.melnodor.sb.ir.IrObj;
import com.melnodor.sb.ir.metadata.AttrBool;
import com.melnodor.sb.ir.metadata.AttrEnum;
import com.melnodor.sb.ir.metadata.AttrStorageMethod;
import com.melnodor.sb.ir.metadata.AttrString;
import com.melnodor.sb.ir.metadata.Desc;
import com.melnodor.sb.ir.metadata.EnumDesc;
import com.melnodor.sb.ir.targetlist.TargetListIr;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.util.LocatedItem;

import java.util.Arrays;
import java.util.List;

/**
 * Parameters of the gather operator: tuples with the same key value arriving on each input are
 * gathered into one output tuple, emitted when every input has one, after a timeout or when a
 * wall-clock timeout expires.
 */
public class GatherParamsIr extends BaseOpParamsIr implements IStorageMethodParamOwner
{
    /**
     * Which tuple of an input is kept when another with the same key arrives first.
     */
    public enum ReplacementType
    {
        KEEP_FIRST,
        KEEP_LAST,
        STRICT_KEEP_FIRST
    }

    /** Names used by files written before the key field and emit flags had their own names. */
    static final String LEGACY_KEY = "key";
    static final String LEGACY_EMIT = "emit-on-complete";

    /**
     * Descriptors are static and shared by every instance; each constructor call wraps them in
     * fresh attribute objects, one set per operator.
     */
    private static final Desc<String> KEY_FIELD = new Desc<String>("key-field").required();
    private static final Desc<Boolean> EMIT_ON_COMPLETION = new Desc<Boolean>("emit-on-completion", true).noSerializeDefault();
    /**
     * Timeout, wall-timeout, order-by and predicate are all marked expr(), unlike key-field, which
     * is a plain string that is required instead.
     */
    private static final Desc<String> TIMEOUT = new Desc<String>("timeout").expr();
    private static final Desc<String> WALL_TIMEOUT = new Desc<String>("wall-timeout").expr();
    private static final Desc<String> ORDER_BY = new Desc<String>("order-by").expr();
    private static final Desc<String> PREDICATE = new Desc<String>("predicate").expr();
    private static final Desc<Boolean> OUTPUT_LAST_TIME_FIELD = new Desc<Boolean>("output-last-time-field", false).noSerializeDefault();
    private static final EnumDesc<ReplacementType> REPLACEMENT_POLICY =
        EnumDesc.create("replacement-policy", ReplacementType.KEEP_LAST).noSerializeDefault();

    private final AttrString keyField;
    private final AttrBool emitOnCompletion;
    private final AttrString timeout;
    private final AttrString wallTimeout;
    private final AttrString orderBy;
    private final AttrString predicate;
    private final AttrBool shouldOutputLastTimeField;
    private final AttrEnum<ReplacementType> replacementPolicy;
    private final TargetListIr targetList;
    private final AttrStorageMethod storageMethod;

    public GatherParamsIr(LocatedItem location)
    {
        super(location);
        keyField = new AttrString(KEY_FIELD, location);
        emitOnCompletion = new AttrBool(EMIT_ON_COMPLETION, location);
        timeout = new AttrString(TIMEOUT, location);
        wallTimeout = new AttrString(WALL_TIMEOUT, location);
        orderBy = new AttrString(ORDER_BY, location);
        predicate = new AttrString(PREDICATE, location);
        shouldOutputLastTimeField = new AttrBool(OUTPUT_LAST_TIME_FIELD, location);
        replacementPolicy = new AttrEnum<ReplacementType>(REPLACEMENT_POLICY, location);
        targetList = new TargetListIr(location);
        storageMethod = new AttrStorageMethod(location);
    }

    @Override
    protected List<? extends IrObj> getOperatorParams()
    {
        // Lists all ten children; a new field must also be added here, or it will not appear among
        // the params this method reports to the base class.
        return Arrays.asList(keyField, emitOnCompletion, timeout, wallTimeout, orderBy, predicate,
                shouldOutputLastTimeField, replacementPolicy, targetList, storageMethod);
    }

    @Override
    public <T extends Exception> void visit(IrVisitor<T> visitor) throws T
    {
        visitor.acceptGatherParams(this);
    }

    /**
     * True when the legacy params still hold settings under their old names.
     */
    public boolean needsUpgrade()
    {
        // True if either old name is present, even when the new names are also set. For example, a
        // legacy map holding only "key" gives true, while one holding only "key-field" gives
        // false, because "key-field" is not checked here.
        return getLegacyParams().containsKey(LEGACY_KEY) || getLegacyParams().containsKey(LEGACY_EMIT);
    }

    public AttrString keyField() { return keyField; }
    public AttrBool emitOnCompletion() { return emitOnCompletion; }
    public AttrString timeout() { return timeout; }
    public AttrString wallTimeout() { return wallTimeout; }
    public AttrString orderBy() { return orderBy; }
    public AttrString predicate() { return predicate; }
    public AttrBool shouldOutputLastTimeField() { return shouldOutputLastTimeField; }
    public AttrEnum<ReplacementType> replacementPolicy() { return replacementPolicy; }

    public TargetListIr getTargetList()
    {
        return targetList;
    }

    @Override
    public AttrStorageMethod getAttrStorageMethod()
    {
        return storageMethod;
    }
}
