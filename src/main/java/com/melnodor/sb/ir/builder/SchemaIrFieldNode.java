/*
 * Forms a tree of field names, with an optional data type on each node; each parent keys its
 * children by name and keeps them in insertion order. A caller follows a dotted path one segment
 * at a time with getChild and adds the missing nodes with addChild. A node without a type stands
 * for a tuple.
 */
package com.melnodor.sb.ir.builder;

import com.melnodor.sb.DataType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A node of a tree of field names (a.b.c gives a, then b under a, then c under b), with the data
 * type found for each; used to build nested schemas from sample data.
 */
public class SchemaIrFieldNode
{
    private final String name;
    /**
     * Can be set or changed at any time, also on a node that already has children.
     */
    private DataType type;
    private final Map<String, SchemaIrFieldNode> children = new LinkedHashMap<String, SchemaIrFieldNode>();

    public SchemaIrFieldNode(String name)
    {
        this.name = name;
    }

    public String name()
    {
        return name;
    }

    /**
     * The type, or null when only sub-fields were seen (a tuple).
     */
    public DataType dataType()
    {
        return type;
    }

    public void setType(DataType type)
    {
        this.type = type;
    }

    public SchemaIrFieldNode getChild(String childName)
    {
        return children.get(childName);
    }

    /**
     * Adds a child, replacing one of the same name.
     */
    public void addChild(SchemaIrFieldNode child)
    {
        // Replacing a child drops the old child's whole subtree.
        children.put(child.name(), child);
    }

    public List<SchemaIrFieldNode> getChildren()
    {
        // Returns a copy, so changing the returned list does not change the node.
        return new ArrayList<SchemaIrFieldNode>(children.values());
    }

    @Override
    public String toString()
    {
        // Example: a node a with no type and one child b of type t prints as "a [b t]".
        return name + (type == null ? "" : " " + type) + (children.isEmpty() ? "" : " " + children.values());
    }
}
