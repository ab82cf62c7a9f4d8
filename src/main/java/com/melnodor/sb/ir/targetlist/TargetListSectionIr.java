package com.melnodor.sb.ir.targetlist;

import com.melnodor.sb.ir.IrObj;
import com.melnodor.sb.ir.ListIrObjs;
import com.melnodor.sb.ir.NamedIrObj;
import com.melnodor.sb.ir.metadata.AttrEnum;
import com.melnodor.sb.ir.metadata.AttrString;
import com.melnodor.sb.ir.metadata.Desc;
import com.melnodor.sb.ir.metadata.ElementDescriptor;
import com.melnodor.sb.ir.metadata.EnumDesc;
import com.melnodor.sb.ir.metadata.GuidSegmentProvider;
import com.melnodor.sb.ir.metadata.ListDesc;
import com.melnodor.sb.ir.util.EventFlowXmlConstants.TargetListParams.Selection;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.SBCloneable;
import com.melnodor.sb.util.Util;

import java.util.List;

/**
 * ElementIr  description of a targetList section:
 * <item name="..." selection="..." prefix="..." suffix="...">
 *      <field>...</field>
 *          . . .
 *      <field>...</field>
 * </item>
 *
 */
@ElementDescriptor(name="item")
public class TargetListSectionIr
    extends NamedIrObj
    implements LocatedItem, SBCloneable, GuidSegmentProvider
{

    /**
     * define the xml attributes for our object
     */
    private static final EnumDesc<Selection> SELECTION = EnumDesc.create("selection", Selection.class).xmlAttr();
    
    private static final Desc<String> PREFIX = new Desc<String>("prefix").xmlAttr(); 
    private static final Desc<String> SUFFIX = new Desc<String>("suffix").xmlAttr(); 

    /**
     * define the types of our xml children
     */
    @SuppressWarnings("unchecked")
    private static final ListDesc<TargetFieldChangeIr> FIELDS = ListDesc.create("field", TargetFieldChangeIr.class);

    /**
     * define the attribues of this object
     */
    private final AttrEnum<Selection> selection = new AttrEnum<Selection>(SELECTION, this);
    private final AttrString fieldPrefix = new AttrString(PREFIX, this);
    private final AttrString fieldSuffix = new AttrString(SUFFIX, this);

    /**
     * define the children of this object
     */
    private final ListIrObjs<TargetFieldChangeIr> fieldChanges = new ListIrObjs<TargetFieldChangeIr>(FIELDS, this);

    /**
     * Create an element
     */
    public TargetListSectionIr (LocatedString name,
                           Loc<Selection> selection)
    {
        super(name);
        name().set(name);
        selection().set(selection);
    }

    /**
     * Create an unnamed element with no selection at the given location
     */
    public TargetListSectionIr (LocatedItem location)
    {
        // A section built here has selection NONE and no field changes, so it equals null until a
        // field change is added.
        this (LocatedString.wrap("", location), Loc.wrap(Selection.NONE, location));
    }

    /**
     * for visitor
     * @see com.melnodor.sb.ir.IrObj#visit(com.melnodor.sb.ir.visitor.IrVisitor)
     */
    @Override
    public <T extends Exception> void visit(IrVisitor<T> visitor) throws T
    {
        visitor.acceptTargetListSection(this);
    }

    /**
     * for metadata
     */
    @Override
    public List<? extends IrObj> getChildren ()
    {
        return childrenWithSuper(super.getChildren(), selection, fieldPrefix, fieldSuffix, fieldChanges);
    }

    /**
     * for GUID persistence
     */
    @Override
    public String getGuidSegment ()
    {
        // The section name is the GUID segment, so renaming a section changes the GUID path used
        // to persist it.
        return name().get();
    }

    public void addFieldChange (TargetFieldChangeIr change)
    {
        fieldChanges().add (change);
    }
    public void setFieldChanges (final List<TargetFieldChangeIr> fieldChanges)
    {
        // This replaces rather than appends: existing changes are dropped before the new ones are
        // added.
        fieldChanges().clear();
        fieldChanges().addAll(fieldChanges);
    }

    /**
     * Uses the normal boolean equals method,
     * BUT treats empty and missing values in the optional
     * prefix and suffix strings as equal.
     * A null argument equals a section with no selection and no field changes.
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals (Object obj)
    {
        boolean ret = false;
        if (obj instanceof TargetListSectionIr)
        {
            TargetListSectionIr rhs = (TargetListSectionIr)obj;
            // Two sections are compared by name, selection, suffix, prefix and field changes.
            ret = Util.equals(name(), rhs.name());
            ret = ret && selection().get() == rhs.selection().get();
            ret = ret && compareStrings(fieldSuffix().getLocated(), rhs.fieldSuffix().getLocated());
            ret = ret && compareStrings(fieldPrefix().getLocated(), rhs.fieldPrefix().getLocated());
            ret = ret && Util.equals(fieldChanges(), rhs.fieldChanges());
        }
        else if (obj == null)
            ret = selection().get() == Selection.NONE
                    && fieldChanges().size() == 0;
        return ret;
    }

    @Override
    public String toString ()
    {
        // Prefix and suffix are left out of this text, so two sections that print the same may
        // still differ.
        StringBuffer buf = new StringBuffer();
        buf.append(name().getLocated());
        buf.append(": ");
        buf.append(selection().getLocated());
        for (TargetFieldChangeIr change : fieldChanges())
        {
            buf.append(" ");
            buf.append(change);
        }
        return buf.toString();
    }

    /**
     * Null and empty count as equal here, so a section with no prefix attribute equals one with
     * prefix="". Any other pair must match under Util.equals.
     */
    private boolean compareStrings (LocatedString lhs, LocatedString rhs)
    {
        boolean ret = Util.equals(lhs, rhs);
        ret = ret || (Util.isEmpty(LocatedString.unwrap(lhs)) && Util.isEmpty(LocatedString.unwrap(rhs)));
        return ret;
    }

    public AttrEnum<Selection> selection ()
    {
        return selection;
    }

    public boolean isNone ()
    {
        return selection.get() == Selection.NONE;
    }

    public AttrString fieldPrefix ()
    {
        return fieldPrefix;
    }

    public AttrString fieldSuffix ()
    {
        return fieldSuffix;
    }

    public ListIrObjs<TargetFieldChangeIr> fieldChanges ()
    {
        return fieldChanges;
    }

    /**
     * Remove all field changes.
     */
    public void clear()
    {
        // Only field changes are removed. Name, selection, prefix and suffix keep their values.
        fieldChanges.clear();
    }

}
