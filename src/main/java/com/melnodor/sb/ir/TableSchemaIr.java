/*
 * Models a query table's layout and can be built from a runtime TableSchema. That constructor maps
 * the table's first index to the primary index and each later one to a new SecondaryIndexIr.
 * getIndexes rebuilds the same order, primary first and then the secondaries, and the children
 * expose the schema reference, indexes, partitioning and description to walkers.
 */
package com.melnodor.sb.ir;

import com.melnodor.sb.ir.metadata.AttrString;
import com.melnodor.sb.ir.metadata.Desc;
import com.melnodor.sb.ir.metadata.ElementDescriptor;
import com.melnodor.sb.ir.metadata.ListDesc;
import com.melnodor.sb.ir.parameters.PrimaryIndexIr;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.runtime.TableIndex;
import com.melnodor.sb.runtime.TableSchema;
import com.melnodor.sb.util.LocatedItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The shape of a query table: its row schema, its primary index, its secondary indexes and how it
 * is partitioned.
 */
@ElementDescriptor(name = "table-schema")
public class TableSchemaIr extends NamedIrObj
{
    /**
     * A property, not an XML attribute like the name.
     */
    private static final Desc<String> DESCRIPTION = new Desc<String>("description").property();
    private static final ListDesc<SecondaryIndexIr> SECONDARY_INDEXES = ListDesc.create(SecondaryIndexIr.class);

    private final SchemaReferenceIr schemaRef;
    private final PrimaryIndexIr primaryIndex;
    private final ListIrObjs<SecondaryIndexIr> secondaryIndexes;
    private final TablePartitioningIr tablePartitioning;
    private final AttrString description;

    public TableSchemaIr(LocatedItem location)
    {
        super(location);
        // Shares InputStreamIr's schema descriptor, so the row schema is referenced through the
        // same attribute as a stream's schema.
        schemaRef = new SchemaReferenceIr(InputStreamIr.SCHEMA, location);
        primaryIndex = new PrimaryIndexIr(location);
        secondaryIndexes = new ListIrObjs<SecondaryIndexIr>(SECONDARY_INDEXES, location);
        tablePartitioning = new TablePartitioningIr(location);
        description = new AttrString(DESCRIPTION, location);
    }

    /**
     * The IR of a built table schema: its row schema (private) and its indexes. An empty name
     * leaves the table schema unnamed.
     */
    public TableSchemaIr(LocatedItem location, String name, TableSchema tableSchema)
    {
        this(location);
        // A null name is handled the same way as an empty one.
        if (name != null && !name.isEmpty())
            name().set(name);
        schemaRef.setSchema(tableSchema.getSchema());
        List<? extends TableIndex> indexes = tableSchema.getIndexes();
        // With indexes [a, b, c], a keys the primary index and b and c become two secondaries in
        // that order. An empty list leaves the primary index untouched and adds no secondaries.
        for (int i = 0; i < indexes.size(); i++)
        {
            if (i == 0)
            {
                primaryIndex.setKey(indexes.get(0));
            }
            else
            {
                // Each secondary gets the constructor's location, the same as the table schema
                // itself.
                SecondaryIndexIr secondary = new SecondaryIndexIr(location);
                secondary.setKey(indexes.get(i));
                secondaryIndexes.add(secondary);
            }
        }
    }

    @Override
    public List<? extends IrObj> getChildren()
    {
        return childrenWithSuper(super.getChildren(), schemaRef, primaryIndex, secondaryIndexes, tablePartitioning,
                description);
    }

    @Override
    public <T extends Exception> void visit(IrVisitor<T> visitor) throws T
    {
        visitor.acceptTableSchema(this);
    }

    public SchemaReferenceIr schemaRef()
    {
        return schemaRef;
    }

    public PrimaryIndexIr primaryIndex()
    {
        return primaryIndex;
    }

    public ListIrObjs<SecondaryIndexIr> secondaryIndexes()
    {
        return secondaryIndexes;
    }

    public TablePartitioningIr tablePartitioning()
    {
        return tablePartitioning;
    }

    public AttrString description()
    {
        return description;
    }

    /**
     * The primary index followed by the secondary indexes.
     */
    public List<IndexIr> getIndexes()
    {
        // A new list is built on every call, so adding to or removing from it leaves the table
        // schema unchanged, though the index objects are the same ones. Its size is always one
        // more than the number of secondaries.
        List<IndexIr> ret = new ArrayList<IndexIr>();
        ret.add(primaryIndex);
        ret.addAll(secondaryIndexes);
        return ret;
    }
}
