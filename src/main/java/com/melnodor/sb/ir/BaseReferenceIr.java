/*
 * Base for module references: on top of the box and its ports it holds the module file, parameter
 * bindings, input data references, table exports and multiplicity. All of these are created in the
 * constructor and reached through accessors.
 */
package com.melnodor.sb.ir;

import com.melnodor.sb.ir.metadata.AttrString;
import com.melnodor.sb.ir.metadata.Desc;
import com.melnodor.sb.ir.metadata.ListDesc;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.util.LocatedItem;

import java.util.List;

/**
 * A reference to a module (a module reference or an extension point): the module file, the
 * parameter bindings, the tables passed in and exported, and how many instances run.
 */
public abstract class BaseReferenceIr extends BaseOperatorOrRefIr
{
    private static final Desc<String> FILE = new Desc<String>("file").xmlAttr();
    /**
     * Static descriptors are shared; each instance builds its own lists from them.
     */
    private static final ListDesc<InputDataRefIr> INPUT_DATAREFS = ListDesc.create(InputDataRefIr.class);
    private static final ListDesc<TableExportIr> TABLE_EXPORTS = ListDesc.create(TableExportIr.class);

    private final AttrString file;
    private final ParameterBindingsIr parameterBindings;
    private final ListIrObjs<InputDataRefIr> inputDataRefs;
    private final ListIrObjs<TableExportIr> tableExports;
    private final MultiplicityIr multiplicity;

    public BaseReferenceIr(LocatedItem location)
    {
        super(location);
        file = new AttrString(FILE, location);
        parameterBindings = new ParameterBindingsIr(location);
        inputDataRefs = new ListIrObjs<InputDataRefIr>(INPUT_DATAREFS, location);
        tableExports = new ListIrObjs<TableExportIr>(TABLE_EXPORTS, location);
        // This object is what multiplicity() returns, which satisfies the abstract method of the
        // parent.
        multiplicity = new MultiplicityIr(location);
    }

    @Override
    public List<? extends IrObj> getChildren()
    {
        // Ports come first through the parent's children, then file, bindings, data references,
        // exports and multiplicity.
        return childrenWithSuper(super.getChildren(), file, parameterBindings, inputDataRefs, tableExports,
                multiplicity);
    }

    @Override
    public <T extends Exception> void visit(IrVisitor<T> visitor) throws T
    {
        visitor.acceptBaseReference(this);
    }

    @Override
    public SortPriority getSortPriority()
    {
        // Every module reference sorts in the module-reference group, whatever its subclass.
        return SortPriority.MODULE_REFERENCE;
    }

    public AttrString file()
    {
        return file;
    }

    public ParameterBindingsIr parameterBindings()
    {
        return parameterBindings;
    }

    public ListIrObjs<InputDataRefIr> inputDataRefs()
    {
        return inputDataRefs;
    }

    public ListIrObjs<TableExportIr> tableExports()
    {
        return tableExports;
    }

    @Override
    public MultiplicityIr multiplicity()
    {
        return multiplicity;
    }
}
