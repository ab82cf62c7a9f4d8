/*
 * Models a named group of boxes with a description. Each member is a NamedIrObj that holds just a
 * box name. Members live in a NamedListIr, and the child order is the inherited name, then the
 * members, then the description. Visitors reach the group through acceptGroup.
 */
package com.melnodor.sb.ir;

import com.melnodor.sb.ir.metadata.AttrString;
import com.melnodor.sb.ir.metadata.Desc;
import com.melnodor.sb.ir.metadata.ElementDescriptor;
import com.melnodor.sb.ir.metadata.ListDesc;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.util.LocatedItem;

import java.util.List;

/**
 * A named group of boxes (drawn together); its members are box names.
 */
@ElementDescriptor(name = "group")
public class GroupIr extends NamedIrObj
{
    /**
     * One member: the name of a box.
     */
    @ElementDescriptor(name = "member")
    public static class Member extends NamedIrObj
    {
        /**
         * A member carries only the name inherited from NamedIrObj; that name is the box's name.
         */
        public Member(LocatedItem location)
        {
            super(location);
        }

        @Override
        public <T extends Exception> void visit(IrVisitor<T> visitor) throws T
        {
            // Member has no visitor method of its own, so visitors see it through the generic
            // acceptBase.
            visitor.acceptBase(this);
        }
    }

    /**
     * The list descriptor is derived from the Member class, which is what lets the list know the
     * type of element it holds.
     */
    private static final ListDesc<Member> MEMBERS = ListDesc.create(Member.class);
    private static final Desc<String> DESCRIPTION = new Desc<String>("description").property();

    private final NamedListIr<Member> members;
    private final AttrString description;

    public GroupIr(LocatedItem location)
    {
        super(location);
        // A NamedListIr rather than a plain list, because each member is identified by the box
        // name it holds.
        members = new NamedListIr<Member>(MEMBERS, location);
        description = new AttrString(DESCRIPTION, location);
    }

    @Override
    public List<? extends IrObj> getChildren()
    {
        // Members come before the description; copies and diffs pair children by this position.
        return childrenWithSuper(super.getChildren(), members, description);
    }

    @Override
    public <T extends Exception> void visit(IrVisitor<T> visitor) throws T
    {
        visitor.acceptGroup(this);
    }

    public NamedListIr<Member> members()
    {
        return members;
    }

    public AttrString description()
    {
        return description;
    }
}
