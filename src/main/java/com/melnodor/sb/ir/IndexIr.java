/*
 * Abstract index node whose key is a named list of IndexFieldIr entries, alongside an index type
 * and a partitioning-key flag. Callers handle keys as LocatedString lists: getKey extracts field
 * names and setKey rebuilds the field list, reusing existing fields of the same name. The
 * TableIndex overload reads original field names from a runtime index, while set, clear,
 * containsSameFields and sameAs copy or compare through these accessors.
 */
package com.melnodor.sb.ir;

import com.melnodor.sb.Schema;
import com.melnodor.sb.ir.metadata.AttrBool;
import com.melnodor.sb.ir.metadata.AttrEnum;
import com.melnodor.sb.ir.metadata.Desc;
import com.melnodor.sb.ir.metadata.EnumDesc;
import com.melnodor.sb.ir.metadata.ListDesc;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.runtime.IndexType;
import com.melnodor.sb.runtime.TableIndex;
import com.melnodor.sb.util.LocUtil;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class IndexIr extends BaseIr
{
    private static final ListDesc<IndexFieldIr> KEY_FIELDS = ListDesc.create(IndexFieldIr.class);
    /**
     * Defaults to false and is left out of serialized output while at that default.
     */
    private static final Desc<Boolean> PARTITIONING_KEY = new Desc<Boolean>("partitioning-key", false).xmlAttr().noSerializeDefault();
    
    private final AttrEnum<IndexType> indexType;
    private final NamedListIr<IndexFieldIr> keyFields;
    private final AttrBool partitioningKey;
    
    public IndexIr(LocatedItem item)
    {
        // The public constructor uses BTREE as the default index type.
        this(IndexType.BTREE, item);        
    }

    protected IndexIr(IndexType defaultType, LocatedItem item)
    {
        super(item);
        // Built per instance because the default type varies by subclass; "index-type" is accepted
        // as an alternative attribute name.
        EnumDesc<IndexType> desc = EnumDesc.create("type", defaultType).xmlAttr().altNames("index-type");
        indexType = new AttrEnum<IndexType>(desc, null, item);
        keyFields = new NamedListIr<IndexFieldIr>(KEY_FIELDS, item);
        partitioningKey = new AttrBool(PARTITIONING_KEY, item);
    }

    @Override
    public <T extends Exception> void visit(IrVisitor<T> visitor) throws T
    {
        visitor.acceptIndex(this);
    }

    @Override
    public List<? extends IrObj> getChildren()
    {
        return children(indexType, keyFields, partitioningKey);      
    }

    /**
     * Access to underlying object is not provided so users of this API won't have to care about
     * IndexFieldIr vs LocatedString.
     */
    public final List<LocatedString> getKey()
    {
        List<LocatedString> names = new ArrayList<LocatedString>();
        for (IndexFieldIr keyField : keyFields)
        {
            names.add(keyField.name().getLocated());
        }
        return names;
    }
    
    public List<String> getUnwrapKey()
    {
        return LocUtil.mapUnwrap(getKey());
    }
    
    public String[] getUnwrapKeyArray()
    {
        return getUnwrapKey().toArray(new String[0]);
    }

    /**
     * Each name is trimmed and looked up in the current list, so an existing field keeps its
     * object; then the whole list is replaced. Example: current [a], input [" a ", "b"] keeps a
     * and creates b. Lookups never see the new list, so a repeated input name yields separate
     * fields.
     */
    public final void setKey(List<LocatedString> aKey)
    {
        List<IndexFieldIr> indexFields = new ArrayList<IndexFieldIr>();
        for (LocatedString indexExpression : aKey)
        {
            indexExpression = indexExpression.trim();

            // because of preprocessing it is possible that we already have this name
            IndexFieldIr field = keyFields().getByName(indexExpression);
            
            if (field == null)
            {
                field = new IndexFieldIr(indexExpression);
                field.name().set(indexExpression);
            }

            indexFields.add(field);
        }

        keyFields().set(indexFields);
    }
    
    public void setKey(List<String> aKey, LocatedItem location)
    {
        // A null key clears the index, which also resets the type to BTREE.
        if (aKey != null)
        {
            setKey(LocUtil.mapWrap(aKey, location));
        }
        else
        {
           clear();
        }  
    }
    
    /**
     * Takes one original field name per key-schema field in order, and uses the index itself as
     * the location.
     */
    public void setKey(TableIndex index)
    {
        Schema keySchema = index.getKeySchema();
        int keySchemaFieldCount = keySchema.getFieldCount();
        List<String> key = new ArrayList<String>(keySchemaFieldCount);
        for (int i = 0; i < keySchemaFieldCount; ++i)
        {
            key.add(index.getOriginalField(i));
        }
        setKey(key, index);
    }

    public final LocatedString getKeyAsString()
    {
        // Joins names with commas, e.g. "a,b", located at the superset of the key fields'
        // locations.
        return LocatedString.wrap(Util.join(",", getKey()), Location.superSet(keyFields));
    }
    
    public AttrEnum<IndexType> indexType()
    {
        return indexType;
    }
    
    /**
     * Key and type are always replaced; the partitioning key is copied only when set on the
     * source, so an unset source keeps the current value. This overload is picked over the final
     * set(IrObj) only when the argument's static type is IndexIr.
     */
    public void set(IndexIr index)
    {
        setKey(index.getKey());
        indexType().set(index.indexType().get());
        if (!index.partitioningKey.isEmpty())
        {
            partitioningKey.set(index.partitioningKey);
        }
    }
    
    public boolean isEmpty()
    {
        // Empty means no key fields, whatever the type.
        return getKey().isEmpty();
    }

    public void clear()
    {
        setKey(Collections.<LocatedString>emptyList());
        indexType().set(IndexType.BTREE);
    }

    public NamedListIr<IndexFieldIr> keyFields()
    {
        return keyFields;
    }

    /**
     * Requires the same count and the same names in the same order; [a,b] against [b,a] gives
     * false.
     */
    public boolean containsSameFields(IndexIr index)
    {
        if (index.keyFields().size() != keyFields().size())
            return false;

        for (int i = 0; i < index.keyFields().size(); i++)
        {
            if (!Util.equals(index.keyFields().get(i).name(), keyFields.get(i).name()))
                return false;
        }
        
        return true;
    }
    
    /**
     * Compares index type and key fields only; the partitioning key is ignored, and null gives
     * false.
     */
    public boolean sameAs(IndexIr other)
    {
        if (other == null)
            return false;
        
        if (indexType().get() != other.indexType().get())
            return false;
        
        if (!containsSameFields(other))
            return false;
        
        return true;
    }
    
    public AttrBool getPartitioningKey()
    {
        return partitioningKey;
    }
}
