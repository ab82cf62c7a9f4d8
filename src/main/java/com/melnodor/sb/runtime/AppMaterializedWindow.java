/*
 * Represents a materialized window as a relation that other application items can read like a
 * table, built from either a StreamSQL window definition or a WindowIr. Each constructor builds a
 * read-only backing query table, then an operator that feeds that table from the window's single
 * input stream, and expand returns these two items. The order matters: partition expressions are
 * compiled first, and the table comes next because initTable sets firstTimeField, which both the
 * typecheck info and the typechecker then use. The definition path supplies typecheck info
 * directly, while the IR path leaves it null so initOperator runs the materialized window
 * typechecker.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.ApplicationValidationException;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.SchemaUtil;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.eventflow.MaterializedWindowTypechecker;
import com.melnodor.sb.eventflow.OpTypecheckContext;
import com.melnodor.sb.eventflow.OpTypechecker;
import com.melnodor.sb.expr.CFieldDecl;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprUtil;
import com.melnodor.sb.expr.Interval;
import com.melnodor.sb.expr.TargetedSimpleExpr;
import com.melnodor.sb.expr.TupleHandle;
import com.melnodor.sb.expr.TupleItem;
import com.melnodor.sb.expr.TupleItemFactory;
import com.melnodor.sb.expr.type.CTupleType;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.expr.type.CUtil;
import com.melnodor.sb.ir.IndexIr;
import com.melnodor.sb.ir.InputPortIr;
import com.melnodor.sb.ir.OperatorIr;
import com.melnodor.sb.ir.WindowIr;
import com.melnodor.sb.ir.parameters.WindowsParamsIr;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.streamsql.SSQLMaterializedWindowDefinition;
import com.melnodor.sb.typecheck.MaterializedWindowTypecheckInfo;
import com.melnodor.sb.typecheck.TypecheckInfo;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.NullProgressMonitor;

public class AppMaterializedWindow extends RelationImpl implements Relation, TupleItem {
    /**
     * Null when built from a StreamSQL definition, so only the WindowIr constructor can add
     * secondary indexes in initTable.
     */
    private final WindowsParamsIr params;
    /**
     * The window mode (TUPLES, TIME or VALUE), which selects the metadata index layout, the read
     * filter and the applicable metadata.
     */
    private final Loc<MaterializedWindowTypes> type;
    private final LocatedString windowSize;
    private final LocatedString valueField;
    private final StorageMethod storageType;
    private final List<LocatedString> partitionBy;
    private final AppQueryTable myQueryTable;
    private final Operator myOperator;
    private final InputPort inputPort;
    /**
     * The firstTimeField is only set for time- and value-mode matwins
     */
    private CFieldDecl firstTimeField;
    /**
     * Partition-by fields compiled against the input stream's fields; they feed the typecheck info
     * and supply the partition key schema in getApplicableMetaData.
     */
    private List<TargetedSimpleExpr> partitionByCExprs;

    /**
     * Builds an operator description named "<window name>:operator", with the window parameters,
     * one input port on inputStream, no outputs and a "querytable" data reference to the backing
     * table. Given typecheck info is used as is; null triggers a fresh typecheck. The typecheck
     * path reads firstTimeField, so initTable must already have run.
     */
    private Operator initOperator(App inApp, TypecheckInfo tc, Stream inputStream) throws TypecheckException {

        OperatorIr windowOp = new OperatorIr(this.getLocation());
        WindowsParamsIr operatorParams=WindowsParamsIr.createNew(windowOp);
        operatorParams.setType(type);
        operatorParams.setWindowSize(windowSize);
        operatorParams.setValueExpression(valueField);
        operatorParams.primaryKeyPartition().setKey(partitionBy);
        windowOp.opParams().set(operatorParams);
        LocatedString opName = LocatedString.wrap(this.getName()+ ":operator",getLocatedName());
        windowOp.name().set(opName);
        // This local hides the field type, so from here on "type" is the operator type string, not
        // the window mode.
        LocatedString type = LocatedString.wrap("materializedwindow:operator");
        windowOp.type().set(type);
        Stream input[] = new Stream[]{inputStream};
        Stream output[] = new Stream[]{};
        Map<String, Data> datarefs = Collections.singletonMap("querytable", (Data) myQueryTable);
        List<OperatorDynamicVariable> dynvars = Collections.emptyList();
        InputPortIr inputPort=new InputPortIr(windowOp);
        inputPort.stream().set(inputStream.getName());
        windowOp.inputPorts().add(inputPort);

        if (tc == null) {
            OpTypecheckContext ctxt = new OpTypecheckContext(inApp, opName,
                    input, output, windowOp, datarefs, dynvars);
            // The cast holds only if the factory returns a MaterializedWindowTypechecker for this
            // type string; otherwise a ClassCastException is thrown.
            MaterializedWindowTypechecker matwintc = (MaterializedWindowTypechecker) OpTypechecker.createTypechecker(
                    type, ctxt, inApp.getErrors());
            // Must precede typecheck so that time and value windows are checked with their
            // first-time variable declared.
            matwintc.setFirstTimeField(firstTimeField);
            tc = matwintc.typecheck(inApp, new NullProgressMonitor());
            return new Operator(inApp, opName, null, type, tc,
                    input, ctxt.getInputHandles(), output, dynvars, null);
        }
        return new Operator(inApp, opName, type, tc, input, output);
    }

    /**
     * Builds the metadata index entries in the order they are added, per mode. TUPLES: sequence
     * id, then the partition key if partitioned. TIME: timestamp, then sequence id. VALUE: value
     * entry, then sequence id. TIME and VALUE then take the partition key if partitioned. Also
     * sets firstTimeField for TIME and VALUE.
     */
    private AppQueryTable initTable(App inApp, Schema inputSchema) throws StreamBaseException {
        List<MetaDataEntry> metadataIndexEntries = new ArrayList<MetaDataEntry>();

        switch (Loc.unwrap(type)) {
        case TUPLES:
            metadataIndexEntries.add(MetaDataEntry.SEQ_ID);
            break;

        case TIME:
            metadataIndexEntries.add(MetaDataEntry.TIMESTAMP);
            // Time windows declare a TIMESTAMP first-time variable with a null initial value.
            firstTimeField = new CFieldDecl(CType.TIMESTAMP, null,
                    2, CType.TIMESTAMP.createNullValue());
            metadataIndexEntries.add(MetaDataEntry.SEQ_ID);
            break;

        case VALUE:
            // Value windows need a named input field of an interval type; the field's type becomes
            // both the first-time variable type and the value index entry type.
            if (valueField == null) {
                throw new StreamBaseException("Missing value-expression");
            } else {

                Schema.Field field;
                try {
                    field = inputSchema.getField(valueField.getString());
                } catch (TupleException e) {
                    throw new StreamBaseException(Msg.format("field {0} referenced in value-expression does not exist in input schema", valueField));
                }
                if (!Interval.isIntervalType(field)) {
                    throw new StreamBaseException(Msg.format("field {0} referenced in value-expression is not of a valid interval type", field.getName()));
                }

                CType valueType = CUtil.toCType(field);
                firstTimeField = new CFieldDecl(valueType, null, 2, valueType.createNullValue());
                metadataIndexEntries.add(MetaDataEntry.getMatwinValueEntry(valueType));
                metadataIndexEntries.add(MetaDataEntry.SEQ_ID);
            }
            break;

        default:
            throw new StreamBaseException(Msg.format("Unsupported materialized window type {0}", type));
        }
        // If partitioned, build the partitionKey type: every mode keys on the partition last, since
        // time and value windows count their sequence ids per partition.
        List<Schema.Field> partitionFields = new ArrayList<Schema.Field>();
        // A partition field missing from the input schema ends construction; found fields form a
        // tuple type used as the last index entry.
        if (partitionBy.size() > 0) {
            try {
                for (LocatedString fname : partitionBy) {
                    partitionFields.add(inputSchema.getField(fname.getString()));
                }

            } catch (TupleException e) {
                throw new StreamBaseException(
                        "partition-by refers to field not present in input schema", e);
            }
            CType partitionType = CTupleType.forSchema(new Schema(null,partitionFields));
            metadataIndexEntries.add(MetaDataEntry.getMatwinPartitionEntry(partitionType));
        }

        // The single metadata index, numbered 0, keys rows by the entries gathered above.
        TableIndex ind = new IndexImpl.MetaDataIndex(0,
                metadataIndexEntries, this.getLocation());

        // Built table schema
        List<Schema.Field> rowSchemaFields = new ArrayList<Schema.Field>();
        // Stored rows hold the input fields followed by the index's generated key fields, while
        // setVisibleSchema below shows readers only the input fields.
        Util.addAll(rowSchemaFields, inputSchema.getFields());
        Util.addAll(rowSchemaFields, ind.getGenKeySchema().fields());
        Schema myQueryTableSchema = new Schema(null,rowSchemaFields);

        AppQueryTable ret = new ConcreteQueryTable(inApp,getLocatedName(),
                "materialized window table", myQueryTableSchema,
                storageType, Arrays.asList(ind),
                getVisibility(), null);
        ret.setReadOnly(true);
        ret.setVisibleSchema(inputSchema);
        ret.setOriginalItem(this);
        // Only time windows filter reads by age; sizes for tuple and value windows are enforced
        // elsewhere.
        if (Loc.equalsValue(type, MaterializedWindowTypes.TIME)) {
            ret.setReadFilter(createTimeReadFilterExpression(windowSize));
        }


        // Each secondary index key, as text, must be unique and non-empty. The duplicate check
        // runs first, so a second empty key is reported as a duplicate, and the empty-key message
        // gives a 1-based position such as 1 for the first index.
        Set<LocatedString> secondaryFieldsSet = new HashSet<LocatedString>();
        if(params!=null && !params.getSecondaryKeyFields().isEmpty()){

            for(int i=0;i<params.getSecondaryKeyFields().size();i++){
                IndexIr idx=params.getSecondaryKeyFields().get(i);
                LocatedString fieldsList=idx.getKeyAsString();
                if(!secondaryFieldsSet.add(fieldsList)){
                    throw new StreamBaseException(Location.superSet(fieldsList), Msg.format(
                            Messages.getString("App.QT.SecondaryDupSecondaryException"), //$NON-NLS-1$
                            fieldsList) );
                }
                if(fieldsList.length()==0){
                    throw new StreamBaseException( Msg.format(
                            Messages.getString("App.QT.EmptySecondaryException"), //$NON-NLS-1$
                            i+1 , getLocatedName().toString() ) );
                }
                ret.addIndex(idx.indexType().get(),
                        inApp.newExprContext(),
                        idx.getKey().toArray(new LocatedString[0]));
            }
        }

        return ret;
    }

    // Create expression to restrict stream items to those where (now - time) <
    // size
    public static final TupleHandle       NOW_TUPLE_HANDLE = new TupleHandle("MaterializedWindowNow");
    public static final Schema            NOW_TUPLE_SCHEMA = SchemaUtil.addFields(
            SchemaUtil.EMPTY_SCHEMA, new Schema.Field("now",
                    CompleteDataType.forTimestamp()));
    public static final TupleItem         NOW_TUPLE_ITEM   = TupleItemFactory.create(NOW_TUPLE_HANDLE,
            NOW_TUPLE_SCHEMA);
    public static final String            NOW_TUPLE_NAME   = "__time";
    public static final String            FIRST_TIME_VAR_NAME   = "firstTime";

    /**
     * For a window size of "10" this yields "to_seconds(__time.now - metadata.timestamp -
     * firstTime) < (10)", keeping rows younger than ten seconds.
     */
    private static String createTimeReadFilterExpression(LocatedString windowSize) {
        return "to_seconds(" + NOW_TUPLE_NAME + ".now - metadata.timestamp - firstTime)" + " < (" + windowSize + ")";
    }

    /**
     * Wraps the definition's name with its location and uses the definition as the location
     * source.
     */
    public AppMaterializedWindow(App inApp, SSQLMaterializedWindowDefinition def,
            Window window, Stream inputStream, TableVisibility visibility)
            throws StreamBaseException {
        this(inApp, LocatedString.wrap(def.getName(), def.getLocation()), def.getStorageType(),
                window, inputStream, visibility, def);
    }

    /**
     * The window size is parsed as a double for the typecheck info, and the value field is looked
     * up in the input schema when present.
     */
    public AppMaterializedWindow(App ownerApp, LocatedString name,
            StorageMethod storage, Window window, Stream inputStream,
            TableVisibility visibility, LocatedItem loc) throws StreamBaseException {
        super(ownerApp, name, "materializedwindow", visibility);

        this.params=null;

        type = Loc.wrap(MaterializedWindowTypes.fromWindowType(window.getType().getValue()),
                window.getType());
        windowSize = window.getSize();
        valueField = window.getByValueField();
        partitionBy = window.getPartitionAttributes();
        storageType = storage;

        // The assert is checked only when assertions are enabled; otherwise a null loc throws
        // NullPointerException on the next line.
        assert(loc!=null);
        this.setLocation(loc.getLocation());

        ExprContext e=new ExprContext(ownerApp.getTypecheckEnv());
        e.addFieldReferences( inputStream);
        partitionByCExprs = MaterializedWindowTypecheckInfo.makePartitionExpressions(partitionBy, e);

        // Construct query table
        myQueryTable = initTable(ownerApp, inputStream.getSchema());

        // Create new operator, wiring in top identifier
        MaterializedWindowTypecheckInfo tc = new MaterializedWindowTypecheckInfo(
                myQueryTable,
                Loc.unwrap(type),
                ExprUtil.parseDouble(windowSize),
                valueField != null ? inputStream.getSchema().getField(valueField.getString()) : null,
                partitionByCExprs,
                firstTimeField);
        myOperator = initOperator(ownerApp, tc, inputStream);
        inputPort=new InputPort(myOperator, 0, inputStream);
    }

    /**
     * Takes visibility from the shared flag and resolves the input stream by name. An unknown
     * stream or a stream without a schema throws before any table or operator exists.
     */
    public AppMaterializedWindow(App ownerApp, WindowIr window) throws StreamBaseException {
        super(ownerApp, window.name().getLocated(),null,
                TableVisibility.fromShared(window.params().shared().get().booleanValue()));

        this.params=window.params();

        type = params.getType();
        windowSize = params.getWindowSize();
        valueField = params.getValueExpression();
        partitionBy = params.primaryKeyPartition().getKey();
        storageType = Loc.unwrap(params.getStorageMethod());


        // This local hides the inputPort field, which is assigned explicitly through
        // this.inputPort once the operator exists.
        InputPortIr inputPort=window.inputPort();
        String name=inputPort.stream().get();
        Stream inputStream=ownerApp.getStream(name);
        if (inputStream==null) {
            throw new StreamBaseException(inputPort,Msg.format(Messages.getString("App.Operator.UndefinedInputException"),name));
        }
        if (inputStream.getSchema() == null) {
            throw new TypecheckException(inputStream, Msg.format(Messages.getString("App.MaterializedWindow.MissingInputSchema")));
        }

        ExprContext e=new ExprContext(ownerApp.getTypecheckEnv());
        e.addFieldReferences( inputStream);
        partitionByCExprs = MaterializedWindowTypecheckInfo.makePartitionExpressions(partitionBy, e);

        // Construct query table
        myQueryTable = initTable(ownerApp, inputStream.getSchema());

        // Create new operator, wiring in top identifier
        myOperator = initOperator(ownerApp, null, inputStream);
        this.inputPort=new InputPort(myOperator, 0, inputStream);
    }

    /**
     * Returns the table before the operator that writes to it.
     */
    @Override
    public List<Item> expand(App app) {
        assert myQueryTable!=null && myOperator!=null;
        List<Item> ret = new ArrayList<Item>();
        ret.add(myQueryTable);
        ret.add(myOperator);
        return ret;
    }

    public Loc<MaterializedWindowTypes> getType() {
        return type;
    }

    public LocatedString getSize() {
        return windowSize;
    }

    public LocatedString getValueField() {
        return valueField;
    }

    @Override
    public AppQueryTable getDelegateAppQueryTable() {
        return myQueryTable;
    }

    public List<LocatedString> getPartitionBy() {
        return partitionBy;
    }

    public Stream getInputStream() {
        return inputPort.getStream();
    }

    @Override
    public Schema[] getDataSchemas() {
        return new Schema[] { getSchema() };
    }

    /**
     * The input stream's schema, which equals the table's visible schema, so metadata columns
     * never appear here.
     */
    @Override
    public Schema getSchema() {
        return inputPort.getStream().getSchema();
    }

    @Override
    public TupleHandle getTupleHandle() {
        assert myQueryTable!=null;
        return myQueryTable.getTupleHandle();
    }

    public CFieldDecl getFirstTimeField() {
        return firstTimeField;
    }

    @Override
    public <E extends Exception, O> void visit(AppItemVisitor<E, O> visitor,
            O visitContext) throws E {
        visitor.visitMaterializedWindow(this, visitContext);
    }

    @Override
    public TableSchema getTableSchema() {
        return myQueryTable.getTableSchema();
    }

    @Override
    public String describeType() {
        return "materialized window";
    }

    /**
     * Lists the metadata entries each mode offers, adds a partition entry when partitioned, then
     * keeps those that filterEntries allows for the requested operations. A value field that
     * cannot be found or partition expressions without a schema become unchecked
     * RuntimeExceptions.
     */
    @Override
    public List<MetaDataEntry> getApplicableMetaData(int operations) {
        List<MetaDataEntry> possible = new ArrayList<MetaDataEntry>();
        switch (Loc.unwrap(type)) {
        case TUPLES:
            possible.addAll(Arrays.asList(new MetaDataEntry[] { MetaDataEntry.FIRST_TIME, MetaDataEntry.SEQ_ID }));
            break;

        case TIME:
            possible.addAll(Arrays.asList(new MetaDataEntry[] { MetaDataEntry.FIRST_TIME, MetaDataEntry.SEQ_ID,
                    MetaDataEntry.TIMESTAMP }));
            break;

        case VALUE:
            try {
                possible.addAll(Arrays.asList(new MetaDataEntry[] { MetaDataEntry.FIRST_TIME, MetaDataEntry.SEQ_ID,
                        MetaDataEntry.getMatwinValueEntry(CUtil.toCType(
                                getSchema().getField(
                                        valueField.toString()))) }));
            } catch (TupleException e) {
                throw new RuntimeException(e);
            }
            break;
        default:
            throw new RuntimeException("Unknown matwin type");
        }
        // The partition entry's tuple type is derived from the compiled partition expressions, not
        // from the raw field names.
        if (!Util.isEmpty(getPartitionBy())) {
            try {
                possible.add(MetaDataEntry.getMatwinPartitionEntry(
                        CTupleType.forSchema(ExprUtil.findSchema(
                                partitionByCExprs))));
            } catch (ApplicationValidationException e) {
                throw new RuntimeException("Bad partition exprs");
            }
        }
        return MetaDataEntry.filterEntries(possible, operations);
    }

}
