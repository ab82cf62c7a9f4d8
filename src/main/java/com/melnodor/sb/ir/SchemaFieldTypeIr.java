/*
 * Represents one field's type in the IR tree as an enum attribute naming the kind, plus sub-nodes
 * for a tuple schema reference, a function's argument schema and return type, a list element type
 * and a capture name. Nodes come from parsed items, from a resolved CompleteDataType through set,
 * or from the static factories. createCompleteDataType goes the other way: it recurses into
 * element and return types and gathers problems in TypecheckErrors instead of stopping at the
 * first. stringRep, toHumanString and isEquivalent each switch on the same kind and read only the
 * sub-nodes that kind uses.
 */
package com.melnodor.sb.ir;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.SchemaUtil;
import com.melnodor.sb.eventflow.TypecheckErrors;
import com.melnodor.sb.ir.metadata.AttrEnum;
import com.melnodor.sb.ir.metadata.Desc;
import com.melnodor.sb.ir.metadata.EnumDesc;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.util.List;

public class SchemaFieldTypeIr extends BaseIr {

    /**
     * The kind of the field type, read from the "type" XML attribute and marked required, with a
     * message key for when it is absent.
     */
    private static final EnumDesc<DataType> DATA_TYPE = EnumDesc
            .create("type", DataType.class)
            .required("FieldType.Required.Error")
            .xmlAttr(); 
    /**
     * These descriptors bind the sub-nodes to XML attributes in the first constructor: "value" to
     * the tuple reference, "input-schema" to the function arguments and "type-name" to the capture
     * name.
     */
    private static final Desc<String> VALUE = new Desc<String>("value").xmlAttr();
    private static final Desc<String> INPUT_SCHEMA = new Desc<String>("input-schema").xmlAttr();
    private static final Desc<String> CAPTURE_NAME = new Desc<String>("type-name").xmlAttr();

    static {
        // Runtime sanity check - ensure we deal with all the DataTypes
        DataType.Checklist checklist = new DataType.Checklist();
        // The constants listed here are the ones every switch below handles explicitly, in
        // createCompleteDataType and stringRep.
        checklist.check(DataType.BOOL,DataType.BLOB, DataType.DOUBLE, DataType.INT, DataType.LONG, DataType.STRING, DataType.TIMESTAMP, DataType.LIST, DataType.CAPTURE, DataType.TUPLE, DataType.FUNCTION);
        checklist.finishedRegistering();

        DataType.Checklist checklist1 = new DataType.Checklist();
        checklist1.check(DataType.BOOL,DataType.BLOB, DataType.DOUBLE, DataType.INT, DataType.LONG, DataType.STRING, DataType.TIMESTAMP, DataType.LIST, DataType.CAPTURE, DataType.TUPLE, DataType.FUNCTION);
        checklist1.finishedRegistering();
    }

    private final AttrEnum<DataType> dataType;
    private final CaptureNameIr captureName;

    private final SchemaReferenceIr tupleSchemaRef;         // if "tuple" or "list"
    private final FunctionArgumentSchemaReferenceIr argumentSchemaRef; // if "function"
    private final ObjPtrIr<ReturnTypeIr> returnType;   // if "function"

    // for "list"
    private final ObjPtrIr<SchemaListElementTypeIr> elementType;

    /**
     * Every sub-node is created here, bound to the same item, so the fields are never null and
     * only their contents may be empty; the accessors and the isEmpty checks below rely on that.
     */
    public SchemaFieldTypeIr(LocatedItem item) {
        super(item);
        dataType = new AttrEnum<DataType>(DATA_TYPE, item);
        tupleSchemaRef = new SchemaReferenceIr(VALUE, item);
        argumentSchemaRef = new FunctionArgumentSchemaReferenceIr(INPUT_SCHEMA, item);
        elementType = ObjPtrIr.create(item, SchemaListElementTypeIr.class);
        captureName = new CaptureNameIr(CAPTURE_NAME, item);
        returnType = ObjPtrIr.create(item, ReturnTypeIr.class);
    }

    /**
     * Mirrors a resolved type; set recurses through nested list element and return types and
     * builds one child node for each level.
     */
    public SchemaFieldTypeIr(LocatedItem locationSource, CompleteDataType completeDataType,
            SchemaIrProvider ir) {
        this(locationSource);
        set(completeDataType, ir);
    }

    /**
     * Sets only the kind, unlike setDataType, so every sub-node stays empty; setDataType uses it
     * for its STRING placeholders.
     */
    public SchemaFieldTypeIr(LocatedItem locationSource, DataType type) {
        this(locationSource);
        dataType().set(type);
    }

    /**
     * Reads the tuple reference whatever the kind; the list factories also fill it, so for those
     * lists it names the element schema.
     */
    public String getSchemaName() {
        return tupleSchemaRef.getSchemaName();
    }

    @Override
    public List<? extends IrObj> getChildren() {
        // All six sub-nodes are passed regardless of the current kind; which of them matter
        // depends on dataType.
        return children(dataType, tupleSchemaRef, argumentSchemaRef, elementType, captureName, returnType);
    }

    @Override
    public <T extends Exception> void visit(IrVisitor<T> visitor) throws T {
        // Double dispatch onto the visitor method for this node type.
        visitor.acceptSchemaFieldType(this);
    }

    public DataType getDataType() {
        return dataType().get();
    }

    /** Set a dataType, and make sure we create other fields as necessary,
     * even if they're empty. */
    public void setDataType(DataType type) {
        // The kind is stored before the null check, so null clears it and leaves every sub-node as
        // it was.
        dataType().set(type);

        if (type == null)
            return;
        switch (type) {
        case FUNCTION:
            // Only empty slots get placeholders and existing contents are kept, so switching the
            // kind away and back preserves earlier sub-nodes. A function gets an empty argument
            // schema and a STRING return type.
            if (argumentSchemaRef().isEmpty())
                argumentSchemaRef().set(new SchemaIr(argumentSchemaRef()));
            if (returnType().isEmpty())
                setFunctionReturnType(new SchemaFieldTypeIr(returnType(), DataType.STRING));
            break;
        case TUPLE:
            if (tupleSchemaRef().isEmpty())
                tupleSchemaRef().set(new SchemaIr(tupleSchemaRef()));
            break;
        case LIST:
            if (elementType().isEmpty())
                elementType().set(new SchemaListElementTypeIr(elementType(), new SchemaFieldTypeIr(elementType(), DataType.STRING)));
            break;
        case CAPTURE:
            if (captureName() == null)
                captureName().set("");
            break;
        default:
            break;
        }
    }

    public AttrEnum<DataType> dataType() {
        return dataType;
    }

    public SchemaReferenceIr tupleSchemaRef() {
        return tupleSchemaRef;
    }

    public FunctionArgumentSchemaReferenceIr argumentSchemaRef() {
        return argumentSchemaRef;
    }

    public ObjPtrIr<ReturnTypeIr> returnType() {
        return returnType;
    }

    public SchemaIr getTupleSchema(SchemaIrProvider ir) {
        return tupleSchemaRef().getSchemaIr(ir);
    }

    public SchemaIr getFunctionArgumentSchema(SchemaIrProvider ir) {
        return argumentSchemaRef.getSchemaIr(ir);
    }

    public ReturnTypeIr getFunctionReturnType() {
        return returnType().get();
    }

    public void setFunctionReturnType(SchemaFieldTypeIr returnTypeIr) {
        // An argument that already is a ReturnTypeIr is stored as is; any other is wrapped with
        // this node as location source, so the pointer always holds a ReturnTypeIr.
        if (returnTypeIr instanceof ReturnTypeIr) {
            returnType().set(returnTypeIr);
        } else {
            returnType().set(new ReturnTypeIr(this, returnTypeIr));
        }
    }

    public ObjPtrIr<SchemaListElementTypeIr> elementType() {
        return elementType;
    }

    public SchemaListElementTypeIr getElementType() {
        return elementType.get();
    }

    public void setListElementType(SchemaFieldTypeIr fieldTypeIr) {
        // Same wrapping rule as for return types, but the wrapper takes the element's own
        // location.
        if (!(fieldTypeIr instanceof SchemaListElementTypeIr)) {
            fieldTypeIr = new SchemaListElementTypeIr(fieldTypeIr.getLocation(), fieldTypeIr);
        }

        elementType().set(fieldTypeIr);
    }

    public CaptureNameIr captureName() {
        return captureName;
    }

    public void set(CompleteDataType completeDataType, SchemaIrProvider ir) {
        // Overwrites the kind, but leaves sub-nodes used only by other kinds in place. Simple
        // types need nothing beyond the kind, which is why the default case is empty.
        dataType.set(completeDataType.getDataType());
        switch (dataType.get()) {
        case FUNCTION:
            argumentSchemaRef().setSchema(completeDataType.getArgumentSchema(), ir);
            SchemaFieldTypeIr returnTypeIr = new SchemaFieldTypeIr(getLocation(),
                    completeDataType.getReturnType(), ir);
            // The recursively built return type serves as both the location source and the content
            // of its ReturnTypeIr wrapper.
            returnType().setReference(new ReturnTypeIr(returnTypeIr, returnTypeIr));
            break;
        case TUPLE:
            tupleSchemaRef().setSchema(completeDataType.getSchema(), ir);
            break;
        case LIST:
            SchemaFieldTypeIr listElementTypeIr = new SchemaFieldTypeIr(getLocation(),
                    completeDataType.getElementType(), ir);
            elementType().setReference(new SchemaListElementTypeIr(getLocation(), listElementTypeIr));
            break;
        case CAPTURE:
            captureName().set(completeDataType.getCaptureName());
            break;
        default:
        }
    }

    public CompleteDataType createCompleteDataType(SchemaUtil.SchemaProvider schemaProvider)
    throws TypecheckException {
        // Collects every error first and throws only the first of them, so a value is returned
        // only when nothing was recorded.
        TypecheckErrors errors = new TypecheckErrors();
        CompleteDataType ret = createCompleteDataType(schemaProvider, errors);
        errors.throwFirstError();
        return ret;
    }

    public CompleteDataType createCompleteDataType(SchemaUtil.SchemaProvider schemaProvider,
            TypecheckErrors errors) {
        // Returns null whenever a needed part is missing or fails to resolve; problems are
        // recorded in errors, not thrown.
        DataType datatype = dataType.get();
        CompleteDataType ret = null;
        if (datatype != null) {
            switch (datatype) {
            case FUNCTION:
                Schema args = null;
                // The return type is examined only once arguments resolve, so a function missing
                // both reports only the argument error.
                if (argumentSchemaRef().isEmpty()) {
                    errors.error(getLocation(), Msg.format("No arguments specified for function"));
                } else {
                    args = argumentSchemaRef().resolveSchema(schemaProvider, errors);
                }
                if (args != null) {
                    CompleteDataType retType = null;
                    if (!returnType().isEmpty()) {
                        retType = returnType().get().createCompleteDataType(schemaProvider, errors);
                    } else {
                        errors.error(getLocation(), Msg.format("No return type specified for function"));
                    }
                    if (retType != null) {
                        ret = CompleteDataType.forFunction(args, retType);
                    }
                }
                break;
            case TUPLE:
                // resolveSchema may record its own errors; a null result then adds a message that
                // separates an unnamed reference from an unknown name, e.g. the ref name Foo gives
                // Unknown field type "Foo".
                Schema schema = tupleSchemaRef().resolveSchema(schemaProvider, errors);
                if (schema == null) {
                    if (!tupleSchemaRef().isNamed()) {
                        errors.error(this, "No schema specified for tuple type");
                    } else {
                        errors.error(this, "Unknown field type \"" + tupleSchemaRef.getRefName() + "\"");
                    }
                } else {
                    ret = CompleteDataType.forTuple(schema);
                }
                break;
            case LIST:
                if (elementType.isEmpty()) {
                    errors.error(this, "No element type specified for list");
                } else {
                    // Recurses through the element node, so list(list(int)) descends twice before
                    // the simple INT case ends it.
                    CompleteDataType completeListDataType = elementType().get()
                            .createCompleteDataType(schemaProvider, errors);
                    if (completeListDataType != null) {
                        ret = CompleteDataType.forList(completeListDataType);
                    }
                }
                break;
            case CAPTURE:
                String value = captureName().get();
                // Util.isEmpty decides what counts as a missing capture name.
                if (Util.isEmpty(value)) {
                    errors.error(this, "Capture type name must be specified");
                } else {
                    ret = CompleteDataType.forCapture(captureName().get());
                }
                break;

            case BOOL:
            case BLOB:
            case DOUBLE:
            case INT:
            case LONG:
            case STRING:
            case TIMESTAMP:
                ret = CompleteDataType.forSimpleType(datatype);
                break;
            default:
                // Reached only by a DataType constant outside the cases listed above.
                errors.error(dataType,"Unrecognized type " + datatype.getName());
            }
        } else {
            errors.error(dataType, "No field type");
        }
        return ret;
    }

    @Override
    public String toString() {
        // The guard is needed because stringRep switches on the kind directly.
        if (!dataType.isEmpty())
            return stringRep();
        else
            return "<Empty data type>";
    }

    public String toHumanString(SchemaIrProvider schemas) {
        String ret;
        // FUNCTION falls to the default and prints only the kind's SSQL name, without its
        // arguments or return type; a tuple with an empty reference does the same.
        switch (dataType.get()) {
            case TUPLE:
                if (!tupleSchemaRef.isEmpty()) {
                    ret = tupleSchemaRef.toHumanString(schemas);
                } else {
                    ret = dataType().get().getSSQLName();
                }
                break;

            case LIST:
                // Recurses through the element type, so a list of a list nests the format twice.
                ret = Msg.format("list({0})", getElementType().toHumanString(schemas));
                break;

            case CAPTURE:
                // A capture is printed with an "@" prefix, e.g. the name T gives "@T".
                ret = "@" + captureName().get();
                break;

            default:
                ret = dataType.get().getSSQLName();
        }
        return ret;
    }

    public String stringRep() {
        // A function prints as its argument schema, then "->", then its return type, with "void"
        // when there is no return type; a list with no element prints as "list(<empty>)".
        switch (dataType.get()) {
        case FUNCTION:
            return                   argumentSchemaRef().stringRep() +
            "->" +
            ((getFunctionReturnType() != null) ?
                getFunctionReturnType().type().stringRep() :
                "void");

        case TUPLE:
            return tupleSchemaRef().stringRep();

        case LIST:
            return "list(" +
            ((getElementType() != null) ?
                getElementType().stringRep() :
                "<empty>") +
            ")";

        case CAPTURE:
            return captureName.get();

        case BOOL:
        case BLOB:
        case DOUBLE:
        case INT:
        case LONG:
        case STRING:
        case TIMESTAMP:
            return dataType.get().getSSQLName();
        default:
            // Reached only by a kind outside the listed cases.
            throw new RuntimeException("Unrecognized type " + dataType.get());
        }
    }

    public boolean isEquivalent(SchemaFieldTypeIr other, SchemaIrProvider schemas) {
        // Kinds are compared first. Only function, tuple and list go on to compare sub-nodes;
        // capture and simple types count as equivalent whenever their kinds match.
        boolean ret = (getDataType() == other.getDataType());
        if (ret) {
            switch(getDataType()) {
                case FUNCTION:
                    ret = argumentSchemaRef().isEquivalent(other.argumentSchemaRef(), schemas)
                    && getFunctionReturnType().isEquivalent(other.getFunctionReturnType(), schemas);
                    break;
                case TUPLE:
                    ret = tupleSchemaRef().isEquivalent(other.tupleSchemaRef(), schemas);
                    break;
                case LIST:
                    ret = getElementType().isEquivalent(other.getElementType(), schemas);
                    break;
                default:
            }
        }
        return ret;
    }

    /**
     * Holds the schema itself rather than a name, and takes its location from that schema.
     */
    public static SchemaFieldTypeIr forTuple(SchemaIr fieldSchema) {
    	SchemaFieldTypeIr fieldTypeIr = new SchemaFieldTypeIr(fieldSchema.getLocation());
    	fieldTypeIr.dataType().set(DataType.TUPLE);
    	fieldTypeIr.tupleSchemaRef().setSchemaIr(fieldSchema);
    	
    	return fieldTypeIr;
    }

    /**
     * Stores only the schema name; resolveSchema looks it up later through a provider.
     */
    public static SchemaFieldTypeIr forTuple(String schemaName, Location loc) {
        SchemaFieldTypeIr fieldTypeIr = new SchemaFieldTypeIr(loc);
        fieldTypeIr.dataType().set(DataType.TUPLE);
        fieldTypeIr.tupleSchemaRef().setRefName(schemaName);
        return fieldTypeIr;
    }
    
    /**
     * The element is a tuple naming schemaName, and the list's own tuple reference carries the
     * same name, so getSchemaName also answers for the list.
     */
    public static SchemaFieldTypeIr forList(String schemaName, Location loc) {
    	SchemaFieldTypeIr fieldTypeIr = new SchemaFieldTypeIr(loc);
        fieldTypeIr.dataType.set(DataType.LIST);
        fieldTypeIr.setListElementType(forTuple(schemaName, loc));
        fieldTypeIr.tupleSchemaRef().setRefName(schemaName);
        return fieldTypeIr;
    }
    
    /**
     * Same shape as the name-based factory, with the schema object set on both the element tuple
     * and the list's own reference.
     */
    public static SchemaFieldTypeIr forList(SchemaIr schemaIn) {
    	SchemaFieldTypeIr fieldTypeIr = new SchemaFieldTypeIr(schemaIn.getLocation());
        fieldTypeIr.dataType.set(DataType.LIST);
        fieldTypeIr.setListElementType(forTuple(schemaIn));
        fieldTypeIr.tupleSchemaRef().setSchemaIr(schemaIn);
    	
    	return fieldTypeIr;
    }

    public static SchemaFieldTypeIr forFunction(SchemaIr schemaIrIn, SchemaFieldTypeIr returnType) {
    	// The location spans both the argument schema and the return type; setFunctionReturnType
    	// wraps the return type unless it is already a ReturnTypeIr.
    	SchemaFieldTypeIr fieldType = new SchemaFieldTypeIr(Location.superSet(schemaIrIn, returnType));
    	fieldType.dataType().set(DataType.FUNCTION);
    	fieldType.argumentSchemaRef().setSchemaIr(schemaIrIn);
    	fieldType.setFunctionReturnType(returnType);
    	return fieldType;
    }

    public static SchemaFieldTypeIr forList(SchemaFieldTypeIr listElementType)
    {
    	// The list node takes its location from the element, and setListElementType wraps that
    	// element when needed.
    	SchemaFieldTypeIr fieldType = new SchemaFieldTypeIr(listElementType);
    	fieldType.dataType().set(DataType.LIST);
    	fieldType.setListElementType(listElementType);
    	return fieldType;
    }

    public static SchemaFieldTypeIr forCapture(LocatedString name) {
    	// The LocatedString gives both the node's location and the capture name.
    	SchemaFieldTypeIr fieldType = new SchemaFieldTypeIr(name);
    	fieldType.dataType().set(DataType.CAPTURE);
    	fieldType.captureName().set(name);
    	return fieldType;
    }
}
