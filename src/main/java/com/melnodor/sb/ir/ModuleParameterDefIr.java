/*
 * Represents a named module parameter element whose default value is held in an expression
 * attribute and returned by getChildren along with the inherited children.
 */
package com.melnodor.sb.ir;

import com.melnodor.sb.ir.metadata.AttrString;
import com.melnodor.sb.ir.metadata.Desc;
import com.melnodor.sb.ir.metadata.ElementDescriptor;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;

import java.util.List;

@ElementDescriptor(name = "parameter")
public class ModuleParameterDefIr extends NamedIrObj {

    /**
     * Descriptor for the attribute named default, flagged xmlAttr and expr.
     */
    private static final Desc<String> DEFAULT_VAL = new Desc<String>("default", "").xmlAttr().expr();

    private final AttrString          defaultVal;

    public ModuleParameterDefIr(final LocatedItem location) {
        super(location);
        this.defaultVal = new AttrString(DEFAULT_VAL, location);
    }

    public ModuleParameterDefIr(final LocatedString name, final LocatedString value) {
        // The location is built by Location.superSet from both the name and the value.
        this(Location.superSet(name, value));
        name().set(name);
        this.defaultVal.set(value);
    }

    @Override
    public <T extends Exception> void visit(final IrVisitor<T> visitor) throws T {
        visitor.acceptModuleParameterDef(this);
    }

    @Override
    public List<? extends IrObj> getChildren() {
        // Appends the default attribute to the children that NamedIrObj reports.
        return childrenWithSuper(super.getChildren(), this.defaultVal);
    }

    public String getDefaultValue() {
        return this.defaultVal.get();
    }

    public AttrString defaultVal() {
        return this.defaultVal;
    }
}
