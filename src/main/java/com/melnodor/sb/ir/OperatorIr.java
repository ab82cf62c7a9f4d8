/*
 * Models an operator element as a node that holds a required type attribute, a pointer to the
 * operator's parameters object, its data references and a list of dynamic variables, all created
 * empty by the location constructor. createNew fills in the name and type and asks the parameters
 * factory for a parameters object that fits the type. getChildren reports these four after the
 * superclass children. Multiplicity comes from the parameters when one is present.
 */
package com.melnodor.sb.ir;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.ir.metadata.AttrString;
import com.melnodor.sb.ir.metadata.Desc;
import com.melnodor.sb.ir.metadata.ElementDescriptor;
import com.melnodor.sb.ir.metadata.ListDesc;
import com.melnodor.sb.ir.parameters.OpParamsIr;
import com.melnodor.sb.ir.parameters.ParamsFactoryIr;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;

import java.util.List;

@ElementDescriptor(name = "box")
public class OperatorIr extends BaseOperatorOrRefIr
{
	public OperatorIr(LocatedItem location)
	{
		super(location);
		// The TYPE descriptor marks this attribute as required and written as an XML attribute.
		this.type = new AttrString(TYPE, location);
		this.opParams = ObjPtrIr.create(location, OpParamsIr.class);
		this.dataRefs = new DataRefsIr(location);
		this.opDynamicVariables = new ListIrObjs<ModuleDynamicVariableIr>(
			OP_VARIABLES, location);
	}

	public OperatorIr(LocatedString name)
	{
		// The cast picks the location constructor, so the name's location becomes the location of
		// every child before the name itself is set.
		this((LocatedItem) name);
		name().set(name);
	}

	@Override
	public <T extends Exception> void visit(IrVisitor<T> visitor) throws T
	{
		visitor.acceptOperator(this);
	}

	@Override
	public List<? extends IrObj> getChildren()
	{
		// The superclass children come first, followed by these four in this fixed order.
		return childrenWithSuper(super.getChildren(), 
			this.type,
			this.dataRefs,
			this.opParams,
			this.opDynamicVariables
		);
	}
	
	@Override
	public SortPriority getSortPriority()
	{
		return SortPriority.OPERATOR;
	}

	public AttrString type()
	{
		return this.type;
	}

	public ObjPtrIr<OpParamsIr> opParams()
	{
		return this.opParams;
	}
	
	public OpParamsIr getOpParams()
	{
		return this.opParams.get();
	}

	public DataRefsIr dataRefs()
	{
		return this.dataRefs;
	}
	
	public ListIrObjs<ModuleDynamicVariableIr> opDynamicVariables()
	{
		return this.opDynamicVariables;
	}

	@Override
	public MultiplicityIr multiplicity()
	{
		// Without a parameters object there is nothing to ask, so the result is null rather than a
		// default multiplicity.
		if ( !opParams().isEmpty() ) return getOpParams().multiplicity();
		return null;
	}

	@Override
	public String toString() 
	{
		return "OperatorIr [type=" + this.type + ", opParams=" 
			+ this.opParams + ", dataRefs=" + this.dataRefs  
			+ ", opDynamicVariables="
			+ this.opDynamicVariables + "] ->"
			+ super.toString();
	}

	public static OperatorIr createNew(LocatedItem location, LocatedString name, LocatedString type)
	{
		// If the factory throws StreamBaseException for the type string, the half-built operator
		// is dropped and an IllegalArgumentException naming the type is thrown instead.
		try {
			OperatorIr op = new OperatorIr(location);
			op.name().set(name);
			op.type().set(type);
			op.opParams().setReference(
				ParamsFactoryIr.createNewParams(type.getString()));
			return op;
		} catch ( StreamBaseException e ) {
			throw new IllegalArgumentException(
				"Illegal type " + type.getString());
		}
	}

	private final AttrString type;
	private final ObjPtrIr<OpParamsIr> opParams;
	private final DataRefsIr dataRefs;
	private final ListIrObjs<ModuleDynamicVariableIr> opDynamicVariables;
	private static final Desc<String> TYPE = new Desc<String>("type")
		.required().xmlAttr();
	private static final ListDesc<ModuleDynamicVariableIr> OP_VARIABLES = 
		ListDesc.create(ModuleDynamicVariableIr.class);
}
