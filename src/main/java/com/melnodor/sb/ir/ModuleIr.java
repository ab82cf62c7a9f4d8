/*
 * Models a module defined inside the application file. It holds the module's name and a pointer to
 * the module's own application model, which follows the name in the child order. Visitors reach it
 * through acceptModule.
 */
package com.melnodor.sb.ir;

import com.melnodor.sb.ir.metadata.ElementDescriptor;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.util.LocatedItem;

import java.util.List;

/**
 * A module defined inside the application file: its name and its application, stored as a
 * "modify" block under the "module" element.
 */
@ElementDescriptor(name = "module")
public class ModuleIr extends NamedIrObj
{
    private final ObjPtrIr<AppIr> app;

    public ModuleIr(LocatedItem location)
    {
        super(location);
        // ObjPtrIr.create is given the AppIr class, so the pointer is typed to reach an
        // application model.
        app = ObjPtrIr.create(location, AppIr.class);
    }

    @Override
    public List<? extends IrObj> getChildren()
    {
        // The application pointer follows the inherited name in the child order used for copies
        // and diffs.
        return childrenWithSuper(super.getChildren(), app);
    }

    @Override
    public <T extends Exception> void visit(IrVisitor<T> visitor) throws T
    {
        visitor.acceptModule(this);
    }

    public ObjPtrIr<AppIr> app()
    {
        return app;
    }
}
