/*
 * Represents one entry of a target list: an action, a field name and an expression text, each
 * stored as an IR attribute with its own descriptor. Every constructor ends in the located-string
 * constructor, which uses the field name as the object's location and then sets all three
 * attributes. equals compares the three attributes, and toString renders them as the action, the
 * field name, "AS" and the expression.
 */
package com.melnodor.sb.ir.targetlist;

import com.melnodor.sb.ir.BaseIr;
import com.melnodor.sb.ir.IrObj;
import com.melnodor.sb.ir.metadata.AttrEnum;
import com.melnodor.sb.ir.metadata.AttrString;
import com.melnodor.sb.ir.metadata.Desc;
import com.melnodor.sb.ir.metadata.EnumDesc;
import com.melnodor.sb.ir.util.EventFlowXmlConstants.TargetListParams.Action;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.SBCloneable;
import com.melnodor.sb.util.Util;

import java.util.List;

public class TargetFieldChangeIr extends BaseIr implements LocatedItem,
        SBCloneable {
    /**
     * Action and field name are required; the field name is written as an XML attribute, and the
     * expression defaults to an empty string stored as CDATA and flagged as an expression.
     */
    private static final EnumDesc<Action> ACTION = EnumDesc.create( "action",
            Action.class ).required();
    private static final Desc<String> NAME = new Desc<String>( "field" ).required().xmlAttr();
    private static final Desc<String> EXPRESSION = new Desc<String>( "CDATA",
            "" ).xmlCData().expr();

    private final AttrEnum<Action> action = new AttrEnum<Action>( ACTION, this );
    /**
     * FieldNameAttr is used instead of a plain AttrString so this attribute reports "name" as its
     * guid segment.
     */
    private final AttrString fieldName = new FieldNameAttr( NAME, this );
    private final AttrString expression = new AttrString( EXPRESSION, this );
    
    public TargetFieldChangeIr(Action action, LocatedString fieldName, LocatedString expression) {
        // The field name serves as this object's location, so the entry is located wherever its
        // field name was.
        super(fieldName);
        this.action().set(action);
        this.fieldName().set(fieldName);
        this.expression().set(expression);
    }
    
    public TargetFieldChangeIr(Action action, String fieldName, String expression) {
        this(action, LocatedString.wrap(fieldName), LocatedString.wrap(expression));
    }
    
    /**
     * The location argument is not used: the entry is built with action INCLUDE and empty field
     * name and expression.
     */
    public TargetFieldChangeIr(LocatedItem location) {
        this(Action.INCLUDE, "", "");
    }

    @Override
    public <T extends Exception> void visit(IrVisitor<T> visitor) throws T {
        visitor.acceptTargetFieldChange( this );
    }
    
    @Override
    public List<? extends IrObj> getChildren() {
        return children(action, fieldName, expression);
    }

    public AttrEnum<Action> action() {
        return action;
    }

    public AttrString fieldName() {
        return fieldName;
    }

    public AttrString expression() {
        return expression;
    }

    @Override
    public boolean equals(Object obj) {
        boolean ret = false;
        if (obj instanceof TargetFieldChangeIr) {
            TargetFieldChangeIr rhs = (TargetFieldChangeIr) obj;
            // The action is compared with its own equals, while field name and expression go
            // through Util.equals.
            ret = action().equals(rhs.action());
            ret = ret && Util.equals(fieldName(), rhs.fieldName());
            ret = ret && Util.equals(expression(), rhs.expression());
        }
        return ret;
    }

    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append(action().get());
        buf.append(" ");
        buf.append(fieldName().getLocated());
        buf.append(" AS ");
        buf.append(expression().getLocated());
        return buf.toString();
    }

    protected static class FieldNameAttr extends AttrString {
        public FieldNameAttr( Desc<String> desc, LocatedItem location ) {
            super( desc, location );
        }

        @Override
        public String getGuidSegment() {
            // The segment is "name" even though the descriptor names the attribute "field".
            return "name";
        }
    }
}
