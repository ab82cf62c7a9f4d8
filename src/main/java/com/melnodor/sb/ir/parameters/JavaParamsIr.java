/*
 * Models a Java operator's params as a required class-name attribute, the shared cluster-awareness
 * setting, and a nested InstanceParams map from property name to value. InstanceParams keeps
 * insertion order, reports no children, and bases equality, hashing and ordering only on its map
 * contents, so two operators with equal properties compare equal. Changes made through put fire
 * change events. Callers that read by plain name go through get, which wraps the string before the
 * lookup.
 */
package com.melnodor.sb.ir.parameters;

import com.melnodor.sb.ir.BaseIr;
import com.melnodor.sb.ir.IrObj;
import com.melnodor.sb.ir.metadata.AttrString;
import com.melnodor.sb.ir.metadata.Desc;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Parameters of a Java operator: its class, when it runs in a cluster, and the values of its
 * properties (every other param, passed to the operator by name).
 */
public class JavaParamsIr extends BaseOpParamsIr
{
    /**
     * The property values of the operator instance, by property name.
     */
    public static class InstanceParams extends BaseIr
    {
        /**
         * Keys and values keep their source locations; insertion order is kept, so toMap and
         * toString list properties in the order they were put.
         */
        private final LinkedHashMap<LocatedString, LocatedString> values =
            new LinkedHashMap<LocatedString, LocatedString>();

        public InstanceParams(LocatedItem location)
        {
            super(location);
        }

        @Override
        public List<? extends IrObj> getChildren()
        {
            return Collections.emptyList();
        }

        @Override
        public <T extends Exception> void visit(IrVisitor<T> visitor) throws T
        {
            visitor.acceptJavaInstanceParams(this);
        }

        @Override
        protected void setImpl(IrObj other, LocatedItem location, DeepOrShallowCopy deepOrShallow)
        {
            // Clears first, so copying from another object replaces the entries rather than
            // merging them. The location and copy-depth arguments are not read, so deep and
            // shallow copies alike share the LocatedString objects of other.
            values.clear();
            values.putAll(((InstanceParams) other).values);
        }

        public void put(LocatedString name, LocatedString value)
        {
            // A repeated name replaces the old value but keeps the original key object and its
            // place in the order, as LinkedHashMap does.
            values.put(name, value);
            fireChanged(value, name);
        }

        public LocatedString get(String name)
        {
            // Returns null when no property under that name was put.
            return values.get(LocatedString.wrap(name));
        }

        public Set<Map.Entry<LocatedString, LocatedString>> entrySet()
        {
            return values.entrySet();
        }

        public int size()
        {
            return values.size();
        }

        /**
         * The values as a plain name-to-value map.
         */
        public Map<String, String> toMap()
        {
            // Builds a new map on each call, so edits to the result do not reach this IR.
            Map<String, String> ret = new LinkedHashMap<String, String>();
            for (Map.Entry<LocatedString, LocatedString> e : values.entrySet())
                ret.put(LocatedString.unwrap(e.getKey()), LocatedString.unwrap(e.getValue()));
            return ret;
        }

        @Override
        public boolean equals(Object o)
        {
            return o instanceof InstanceParams && values.equals(((InstanceParams) o).values);
        }

        @Override
        public int hashCode()
        {
            return values.hashCode();
        }

        /** Ordered by the values, so lists tell operators apart by their properties. */
        @Override
        public int compareTo(IrObj rhs)
        {
            // Compares the maps' string forms character by character, so the first differing
            // character decides, not the number of entries. Against any other kind of object, the
            // base class ordering decides.
            return rhs instanceof InstanceParams ? values.toString().compareTo(((InstanceParams) rhs).values.toString())
                : super.compareTo(rhs);
        }

        @Override
        public String toString()
        {
            return values.toString();
        }
    }

    private static final Desc<String> CLASS_NAME = new Desc<String>("java-class").required();

    private final AttrString className;
    private final InstanceParams instanceParams;

    public JavaParamsIr(LocatedItem location)
    {
        super(location);
        className = new AttrString(CLASS_NAME, location);
        instanceParams = new InstanceParams(location);
    }

    /**
     * The instance params come last: they take every param no other attribute claimed.
     */
    @Override
    protected List<? extends IrObj> getOperatorParams()
    {
        return Arrays.asList(className, clusterAware(), instanceParams);
    }

    @Override
    public <T extends Exception> void visit(IrVisitor<T> visitor) throws T
    {
        visitor.acceptJavaParams(this);
    }

    public AttrString className()
    {
        return className;
    }

    public InstanceParams instanceParams()
    {
        return instanceParams;
    }
}
