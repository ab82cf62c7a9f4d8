/*
 * Builds a directed "depends on" relation over an application IR while a visitor walks it.
 * Schemas, table schemas, boxes and the objects they reach through streams, ports, schema
 * references, data refs and group members each become edges in a multimap. A stack of the objects
 * being visited lets nested callbacks such as ports, query parameters and data refs attribute
 * their edges to the innermost enclosing box or schema. A map from stream names to producing boxes
 * is built from appIr on first lookup and reused afterwards. Callers query the finished relation
 * with doesItemDependOn or print it with toString.
 */
package com.melnodor.sb.ir.visitor;

import com.google.common.base.Supplier;
import com.google.common.collect.Iterables;
import com.google.common.collect.MapMaker;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.melnodor.sb.ir.AppIr;
import com.melnodor.sb.ir.BaseOperatorOrRefIr;
import com.melnodor.sb.ir.BoxIr;
import com.melnodor.sb.ir.DataRefIr;
import com.melnodor.sb.ir.ErrorOutputStreamIr;
import com.melnodor.sb.ir.ErrorPortIr;
import com.melnodor.sb.ir.GroupIr;
import com.melnodor.sb.ir.InputDataRefIr;
import com.melnodor.sb.ir.InputPortIr;
import com.melnodor.sb.ir.InputStreamIr;
import com.melnodor.sb.ir.IrObj;
import com.melnodor.sb.ir.NamedIrObj;
import com.melnodor.sb.ir.NamedListIr;
import com.melnodor.sb.ir.OutputPortIr;
import com.melnodor.sb.ir.OutputStreamIr;
import com.melnodor.sb.ir.ParentSchemaIr;
import com.melnodor.sb.ir.SchemaIr;
import com.melnodor.sb.ir.SchemaIrProvider;
import com.melnodor.sb.ir.SchemaReferenceIr;
import com.melnodor.sb.ir.TableSchemaIr;
import com.melnodor.sb.ir.TableSchemaIrProvider;
import com.melnodor.sb.ir.TableSchemaReferenceIr;
import com.melnodor.sb.ir.parameters.QueryDataParamsIr;
import com.melnodor.sb.ir.util.IrUtil;
import com.melnodor.sb.util.Util;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A visitor that records dependencies between IR objects: schemas and their
 * parent or referenced schemas, table schemas and their schemas, streams and
 * the boxes connected to them, boxes and the boxes, table schemas and data
 * refs they use, and groups and their members.
 */
public class DependencyVisitorIr
        extends BaseVisitorIr<RuntimeException> {

    /**
     * Objects are pushed on entry and popped on exit, so it holds the chain of enclosing objects
     * for the current callback. Named references check it so they never revisit an object still
     * open, which stops recursion on reference cycles.
     */
    private final Deque<IrObj> visitStack;
    /**
     * Keys map to the objects they depend on. Guava weak keys compare by identity, so two equal
     * but distinct IR objects are separate entries.
     */
    private final Multimap<IrObj, IrObj> dependsOn;

    /**
     * Only the AppIr constructor sets this, and findConnectingBox and mapDataRef read it.
     */
    private AppIr appIr;
	private final SchemaIrProvider schemaProvider;
    private final TableSchemaIrProvider tableSchemaProvider;
    /**
     * Stays null until the first findConnectingBox call fills it.
     */
    private Map<String, BoxIr> streamNamesToBoxes = null;

    public DependencyVisitorIr(AppIr appIr) {
        // The AppIr serves as both the schema provider and the table schema provider.
        this(appIr, appIr);
        this.appIr = appIr;
    }

    public DependencyVisitorIr(SchemaIrProvider schemaProvider,
    		                   TableSchemaIrProvider tableSchemaProvider) {
    	this.schemaProvider = schemaProvider;
    	this.tableSchemaProvider = tableSchemaProvider;
        // Both the keys and each value set are weak-keyed, so an entry can disappear once its
        // object is no longer reachable elsewhere. Adding the same dependent twice keeps a single
        // copy.
        this.dependsOn = Multimaps.newSetMultimap(new MapMaker()
                .weakKeys().<IrObj, Collection<IrObj>> makeMap(),
                new Supplier<Set<IrObj>>() {
                    @Override
                    public Set<IrObj> get() {
                        return Collections.<IrObj> newSetFromMap(new MapMaker()
                                .weakKeys().concurrencyLevel(1).<IrObj, Boolean> makeMap());
                    }
                });

        this.visitStack = new ArrayDeque<IrObj>();

    }

    @Override
    public void acceptSchema(SchemaIr schemaIr) {
        // The schema is pushed before its children are walked, so nested named schema references
        // find it as their enclosing schema.
        visitStack.push(schemaIr);
        super.acceptSchema(schemaIr);
        for (ParentSchemaIr parentSchemaIr : schemaIr.parentSchemas()) {
            itemDependsOn(schemaIr, parentSchemaIr);
        }
        visitStack.pop();
    }

    @Override
    public void acceptTableSchema(TableSchemaIr tableSchema) {
        // Skip table schemas without a name
        if (!tableSchema.name().isEmpty()) {
            visitStack.push(tableSchema);
            super.acceptTableSchema(tableSchema);
            // The schema reference is resolved through schemaProvider, and an unresolved reference
            // adds no edge.
            itemDependsOn(tableSchema, tableSchema.schemaRef());
            visitStack.pop();
        }
    }
    
    @Override
    public void acceptBox(BoxIr boxIr) {
        visitStack.push(boxIr);
        super.acceptBox(boxIr);
        visitStack.pop();
    }

    @Override
    public void acceptQueryDataParams(QueryDataParamsIr params) {
        super.acceptQueryDataParams(params);
        // Query parameters belong to the innermost box on the stack, which then depends on the
        // referenced table schema.
        BoxIr op = IrUtil.topItemOfType(BoxIr.class, visitStack);
        itemDependsOn(op, params.tableSchemaRef());
    }

    @Override
    public void acceptInputStream(InputStreamIr inputStream) {
        super.acceptInputStream(inputStream);
        itemDependsOn(inputStream, inputStream.schemaRef());
    }

    @Override
    public void acceptOutputStream(OutputStreamIr outputStream) {
        super.acceptOutputStream(outputStream);
        itemDependsOn(outputStream, outputStream.schemaRef());
        // An output stream also depends on the box whose port writes that stream name.
        BoxIr connectingSource = this.findConnectingBox(outputStream.getName());
        itemDependsOn(outputStream, connectingSource);
    }

    @Override
    public void acceptErrorOutputStream(ErrorOutputStreamIr errorOutputStream) {
        super.acceptErrorOutputStream(errorOutputStream);
        BoxIr connectingSource = this.findConnectingBox(errorOutputStream.getName());
        itemDependsOn(errorOutputStream, connectingSource);
    }

    @Override
    public void acceptInputPort(InputPortIr port) {
        // Ports with no stream name are skipped. Otherwise the enclosing box depends on whatever
        // produces the stream it reads.
        if (!port.stream().isEmpty()) {
            BoxIr op = IrUtil.topItemOfType(BoxIr.class, visitStack);
            BoxIr connectingSource = this.findConnectingBox(port.stream().get());
            itemDependsOn(op, connectingSource);
        }
    }

    @Override
    public void acceptOutputPort(OutputPortIr port) {
        if (!port.stream().isEmpty()) {
            BoxIr op = IrUtil.topItemOfType(BoxIr.class, visitStack);
            BoxIr connectingDest = this.findConnectingBox(port.stream().get());
            // The lookup returns the producer of the stream, which for a box's own output stream
            // is normally the box itself. This check keeps a box from depending on itself.
            if (op == connectingDest)
                return;
            itemDependsOn(op, connectingDest);
        }
    }

    @Override
    public void acceptErrorPort(ErrorPortIr errorPort) {
        if (!errorPort.stream().isEmpty()) {
            BoxIr op = IrUtil.topItemOfType(BoxIr.class, visitStack);
            BoxIr connectingDest = this.findConnectingBox(errorPort.stream().get());
            // The same self-dependency guard as for output ports, applied to the error stream.
            if (op == connectingDest)
                return;
            itemDependsOn(op, connectingDest);
        }
    }

    @Override
    public void acceptSchemaRef(SchemaReferenceIr schemaRef) {
        // A named reference is resolved and then visited itself, so the referenced schema's own
        // dependencies are recorded too. An unnamed, inline schema is walked by the base visitor.
        if (schemaRef.isNamed()) {
        	SchemaIr lookup = schemaRef.getSchemaIr(schemaProvider);
            if (lookup != null && !visitStack.contains(lookup)) {
            	SchemaIr enclosingSchema = IrUtil.topItemOfType(SchemaIr.class, visitStack);
            	itemDependsOn(enclosingSchema, lookup);
                lookup.visit(this);
            }
        } else {
            super.acceptSchemaRef(schemaRef);
        }
    }

    @Override
    public void acceptTableSchemaRef(TableSchemaReferenceIr tableSchemaRef) {
        if (tableSchemaRef.isNamed()) {
        	TableSchemaIr lookup = tableSchemaRef.getTableSchemaIr(tableSchemaProvider);
            // No edge is added here. Resolving and visiting only ensures the table schema's own
            // dependencies are recorded, while the edge to it comes from other callbacks.
            if (lookup != null && !visitStack.contains(lookup)) {
                lookup.visit(this);
            }
        } else {
            super.acceptTableSchemaRef(tableSchemaRef);
        }
    }

    @Override
    public void acceptInputDataRef(InputDataRefIr dataRef) {
        // Input data refs are keyed by their table name, and ordinary data refs below by their own
        // name.
        mapDataRef(IrUtil.topItemOfType(BoxIr.class, visitStack), dataRef.table().get());
    }

    @Override
    public void acceptDataRef(DataRefIr dataRef) {
        mapDataRef(IrUtil.topItemOfType(BoxIr.class, visitStack), dataRef.getName());
    }
    
    /**
     * Only the first dot-separated segment is looked up, so a name such as "store.field" makes the
     * box depend on the data ref "store". An empty name or an unknown first segment adds nothing.
     */
    public void mapDataRef(BoxIr op, String dataRefName) {
        List<String> pathParts = new ArrayList<String>();
        Util.splitAtDots(pathParts, Util.unwrapExoticIdentifier(dataRefName));
        if (pathParts.size() > 0) {
            itemDependsOn(op, appIr.getDataRefByName(pathParts.get(0)));
        }
    }
    
    @Override
    public void acceptGroup(GroupIr group) throws RuntimeException {
        // Member names are resolved only when the innermost open object is a named list. The group
        // then depends on each member found there, and names missing from the list are ignored.
        IrObj peek = visitStack.peek();

        if (peek instanceof NamedListIr) {
            for (GroupIr.Member member : group.members()) {
                NamedIrObj subGroup = ((NamedListIr)peek).getByName(member.getName());

                if (subGroup != null)
                    itemDependsOn(group, subGroup);
            }
        }
    }

    /**
     * Membership is checked by identity, as in the backing maps.
     */
    public boolean doesItemDependOn(IrObj parent, IrObj dependent) {
        return dependsOn.containsKey(parent)
                && dependsOn.get(parent).contains(dependent);
    }

    private void itemDependsOn(IrObj parent, IrObj dependent) {
        // A missing object on either side is dropped silently, so unresolved references never
        // create edges.
        if (parent == null || dependent == null)
            return;
        else if (doesItemDependOn(parent, dependent))
            return;

        dependsOn.put(parent, dependent);
    }

    private void itemDependsOn(IrObj parent, SchemaReferenceIr dependent) {
        // Resolution uses the schema provider, and a null result falls through to the null check.
        itemDependsOn(parent, dependent.getSchemaIr(schemaProvider));
    }

    private void itemDependsOn(IrObj parent, TableSchemaReferenceIr dependent) {
        itemDependsOn(parent, dependent.getTableSchemaIr(tableSchemaProvider));
    }
    
    /**
     * Prints one line per key, for example "S hasDependents (P,Q,)" with a trailing comma. The
     * line order follows the map's iteration order.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        for (IrObj irObj : dependsOn.keySet()) {
            if (irObj instanceof NamedIrObj) {
                sb.append(((NamedIrObj) irObj).getName());
            } else {
                sb.append(irObj);
            }

            sb.append(" hasDependents (");

            for (IrObj dependent : dependsOn.get(irObj)) {
                append(sb, dependent);
                sb.append(",");
            }

            sb.append(")\n");
        }

        return sb.toString();
    }

    private static void append(StringBuilder sb, IrObj dependent) {
        // Named objects print their name, and any other object prints its toString.
        if (dependent instanceof NamedIrObj) {
            sb.append(((NamedIrObj) dependent).getName());
        } else {
            sb.append(dependent);
        }
    }
    
    // Lazily maps each stream name to the box or input stream that produces it
    private BoxIr findConnectingBox(String streamName) {
        // The map is built once, so changes to appIr after the first lookup are not seen.
        if (streamNamesToBoxes == null) {
            streamNamesToBoxes = new HashMap<String, BoxIr>();

            // Maps the stream of each output port, and of the error port when one exists, to its
            // box, across operators, module refs and extension points. A later box writing the
            // same stream name overwrites an earlier one.
            for (BaseOperatorOrRefIr box : Iterables.concat(appIr.operators(), 
      	            appIr.moduleRefs(), appIr.extPts())) {
                for (OutputPortIr outputPortIr : box.outputPorts()) {
                    if (!outputPortIr.stream().isEmpty())
                        streamNamesToBoxes.put(outputPortIr.stream().get(), box);
                }
                
                if (!box.errorPort().isEmpty() && !box.getErrorPort().stream().isEmpty()) {
                    streamNamesToBoxes.put(box.getErrorPort().stream().get(), box);
                }
            }

            // Input streams are added last, so an input stream wins over a box that claims the
            // same name.
            for (InputStreamIr inputStream : appIr.inputStreams()) {
                streamNamesToBoxes.put(inputStream.getName(), inputStream);
            }
        }
        
        // An empty stream name yields null, which itemDependsOn then ignores.
        if (!Util.isEmpty(streamName))
            return streamNamesToBoxes.get(streamName);
        else return null;
    }

}
