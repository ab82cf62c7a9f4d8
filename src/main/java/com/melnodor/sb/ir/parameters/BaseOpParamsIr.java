/*
 * Serves as the shared base for operator-parameter nodes. It owns a multiplicity node, a
 * cluster-awareness node and a name-keyed map of legacy parameters. Subclasses supply their own
 * children through getOperatorParams, and getChildren always puts multiplicity first. Legacy
 * parameters sit outside the child list, so copying and equality deal with them explicitly.
 */
package com.melnodor.sb.ir.parameters;

import com.melnodor.sb.ir.BaseIr;
import com.melnodor.sb.ir.ClusterAwareIr;
import com.melnodor.sb.ir.IrObj;
import com.melnodor.sb.ir.MultiplicityIr;
import com.melnodor.sb.ir.targetlist.TargetListIr;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Base class for operator parameters, layering multiplicity over the
 * operator-specific parameters.
 */
public abstract class BaseOpParamsIr extends BaseIr implements OpParamsIr {

    private final MultiplicityIr multiplicity;
    private final ClusterAwareIr clusterAware;
    /**
     * Starts as a TreeMap, so keys iterate in sorted order and toString gives a stable string for
     * compareTo. The field is not final because setLegacyParams replaces it.
     */
    private Map<String, LocatedString> legacyParams;
    
    protected BaseOpParamsIr(LocatedItem parent) {
        super(parent);
        multiplicity = new MultiplicityIr(parent);
        clusterAware = new ClusterAwareIr(parent);
        legacyParams = new TreeMap<String,LocatedString>();
    }
    
    @Override
    public MultiplicityIr multiplicity() {
        return multiplicity;
    }

    @Override
    public ClusterAwareIr clusterAware() {
        return clusterAware;
    }
    
    @Override
    protected void setImpl(IrObj other, LocatedItem location, BaseIr.DeepOrShallowCopy deepOrShallow) throws CloneNotSupportedException {
        super.setImpl(other, location, deepOrShallow);
        BaseOpParamsIr baseParams = (BaseOpParamsIr) other;
        // Copies into a new TreeMap, so the copy and the source stop sharing one map; removals on
        // one do not affect the other.
        setLegacyParams( new TreeMap<String,LocatedString>(baseParams.getLegacyParams()) );
    }
    
    @Override
    public final List<? extends IrObj> getChildren() {
        ArrayList<IrObj> ret = new ArrayList<IrObj>();
        ret.add(multiplicity);
        ret.addAll(getOperatorParams());
        return ret;
    }
    
    protected abstract List<? extends IrObj> getOperatorParams();

    /** Legacy parameters are not children, so they are compared here, after the children. */
    @Override
    public int compareTo(IrObj rhs) {
        int ret = super.compareTo(rhs);
        // If rhs is not a BaseOpParamsIr, the superclass result is returned unchanged, even when
        // it is zero.
        return ret != 0 || !(rhs instanceof BaseOpParamsIr) ? ret
                : legacyParams.toString().compareTo(((BaseOpParamsIr) rhs).legacyParams.toString());
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o) && legacyParams.equals(((BaseOpParamsIr) o).legacyParams);
    }

    public Map<String,LocatedString> getLegacyParams() {
        return legacyParams;
    }
    
    /**
     * Stores the given map itself, not a copy. A map without sorted keys changes the toString
     * order that compareTo relies on.
     */
    public void setLegacyParams(Map<String,LocatedString> attrs) {
        this.legacyParams = attrs;
    }

    public LocatedString removeLegacyParam(String key) {
        return legacyParams.remove(key);
    }
    
    /**
     * Removes numbered keys that Util.dotSeparate builds from prefix. Index 0 is always tried,
     * then 1, 2 and so on until a removal finds nothing. With keys for indexes 0, 1, 2 and 4, it
     * removes 0 through 2, stops at 3 and leaves 4. If index 0 is absent, it still checks 1.
     */
    public void removeLegacyParams(String prefix) {
        int index = 0;
        removeLegacyParam(Util.dotSeparate(prefix, index++));
        
        while (removeLegacyParam(Util.dotSeparate(prefix, index)) != null) {
            index++;
        }
    }
    
    public boolean doesTargetListNeedUpgrade(TargetListIr targetList) {
        // True if the target list itself reports that it needs upgrading, or if the list is empty
        // and a "delta-mode" legacy parameter is present.
        return targetList.needsUpgrade() || (targetList.isEmpty() && legacyParams.containsKey("delta-mode"));
    }
}
