/*
 * Implements every IrVisitor method as a chain of fallbacks: each specific kind hands off to the
 * method for a more general kind, ending at acceptBase, which visits an object's children in
 * order. List objects go through visitListItems instead, which pushes a ListContext so that
 * getName can turn a param name into its indexed form inside a list whose item class has no
 * ElementDescriptor. The class also builds dotted guids from a base, stack items and extra values.
 * It offers app walks that visit the header parts, then the boxes in dependency or load order,
 * then the footer parts. The list-context stack is its only state, and visitListItems keeps pushes
 * and pops balanced.
 */
package com.melnodor.sb.ir.visitor;

import com.melnodor.sb.ir.*;
import com.melnodor.sb.ir.layout.AppLayoutIr;
import com.melnodor.sb.ir.layout.ComponentLayoutIr;
import com.melnodor.sb.ir.metadata.Attr;
import com.melnodor.sb.ir.metadata.AttrEnum;
import com.melnodor.sb.ir.metadata.AttrString;
import com.melnodor.sb.ir.metadata.ElementDescriptor;
import com.melnodor.sb.ir.metadata.GuidSegmentProvider;
import com.melnodor.sb.ir.parameters.*;
import com.melnodor.sb.ir.targetlist.TargetFieldChangeIr;
import com.melnodor.sb.ir.targetlist.TargetListIr;
import com.melnodor.sb.ir.targetlist.TargetListSectionIr;
import com.melnodor.sb.util.Util;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;

/**
 * Default walk of the IR: every specific accept method falls back to a more general one
 * (an operator is a box, a box is a base object), and acceptBase visits the children in order.
 * Subclasses override only the kinds they care about and call super to keep walking.
 */
public class BaseVisitorIr<E extends Exception> implements IrVisitor<E>
{
    /**
     * Position inside the list being walked. Items of lists whose element class has no XML
     * element of its own are stored as indexed params ("name.index"), see getName.
     */
    public static class ListContext
    {
        /**
         * Position of the item being visited. visitListItems raises it after each item, null items
         * included, so it follows the item's position in the list.
         */
        public int index;
        private final ListIr<?> list;

        /**
         * A context with no list: isIndexed is then false, so getName leaves names unchanged while
         * this context is innermost.
         */
        public ListContext()
        {
            this(null);
        }

        public ListContext(ListIr<?> list)
        {
            this.list = list;
        }

        public ListIr<?> getList()
        {
            return list;
        }

        /**
         * True when the items of the list are written as indexed params rather than elements.
         */
        public boolean isIndexed()
        {
            // Decided by the list's item class, not by its items, so a list whose item class lacks
            // the ElementDescriptor annotation gives true even when it is empty.
            return list != null && !list.getItemClass().isAnnotationPresent(ElementDescriptor.class);
        }
    }

    /**
     * Innermost list first: push adds at the head and peek reads it, so nested lists see only
     * their own context.
     */
    private final Deque<ListContext> listContexts = new ArrayDeque<ListContext>();

    public BaseVisitorIr()
    {
    }

    public ListContext getListContext()
    {
        // Null when no list is being walked, in which case getName returns names unchanged.
        return listContexts.peek();
    }

    public void pushListContext(ListContext context)
    {
        listContexts.push(context);
    }

    public void popListContext()
    {
        // Must pair with pushListContext; ArrayDeque.pop on an empty deque throws
        // NoSuchElementException.
        listContexts.pop();
    }

    /**
     * The param name as stored: inside an indexed list, "name.index".
     */
    protected String getName(String name)
    {
        ListContext ctxt = getListContext();
        // Only the innermost context is consulted, so inside a non-indexed list nested in an
        // indexed one the name stays unchanged. At index 2 of an indexed list, "field" becomes
        // XmlVisitorIr.idxName("field", 2).
        if (ctxt != null && ctxt.isIndexed())
            return XmlVisitorIr.idxName(name, ctxt.index);
        return name;
    }

    /**
     * A guid made of base and the given segments, joined with '.'.
     */
    public String guid(String base, Object... valueSegments)
    {
        // Passes an empty stack, so the result is base followed only by the given segments;
        // guid("op", "a", 3) has the parts op, a and 3.
        return guidStack(base, Collections.emptyIterator(), valueSegments);
    }

    /**
     * A guid made of base, the segments of the stack items (oldest first, as the iterator gives
     * them) and then the given items. GuidSegmentProviders give their segment, other non-null
     * items their text; null and empty segments are skipped.
     */
    protected String guidStack(String base, Iterator<?> stack, Object... items)
    {
        List<Object> parts = new ArrayList<Object>();
        parts.add(base);
        // Stack items come right after base in the order the iterator gives them; passing
        // descendingIterator of a push-based deque puts the oldest item next to base.
        while (stack.hasNext())
            parts.add(segment(stack.next()));
        // Guards against a caller passing an explicit null array as the varargs argument.
        if (items != null)
            for (Object item : items)
                parts.add(segment(item));
        return Util.dotSeparate(parts.toArray());
    }

    private static Object segment(Object o)
    {
        // Providers supply their own segment. Any other IR object maps to null, so it adds no
        // segment of its own; plain values such as strings and numbers pass through as they are.
        if (o instanceof GuidSegmentProvider)
            return ((GuidSegmentProvider) o).getGuidSegment();
        if (o instanceof IrObj)
            return null;
        return o;
    }

    /**
     * Visits the children of an object in order.
     */
    @Override
    public void acceptBase(BaseIr baseIr) throws E
    {
        // Iterates over a copy of the children, so a visitor that adds or removes children during
        // the walk does not disturb this loop; null children are skipped.
        for (IrObj child : new ArrayList<IrObj>(baseIr.getChildren()))
        {
            if (child != null)
                child.visit(this);
        }
    }

    /**
     * Visits the items of a list, keeping the list position in a list context.
     */
    protected <L extends IrObj> void visitListItems(ListIrObjs<L> list) throws E
    {
        // The context holds the list itself so that getName can tell from its item class whether
        // names inside it are indexed.
        ListContext ctxt = new ListContext(list);
        pushListContext(ctxt);
        try
        {
            // Walks a snapshot of the list, as acceptBase does. The index still advances past null
            // items, so positions stay aligned with the list.
            for (IrObj item : new ArrayList<IrObj>(list))
            {
                if (item != null)
                    item.visit(this);
                ctxt.index++;
            }
        }
        finally
        {
            // Popped in finally, so an exception thrown by an item's visit still leaves the
            // context stack as it was before this list.
            popListContext();
        }
    }

    /**
     * Operator and data parameters: by default their children.
     */
    protected void acceptBaseOpParams(BaseOpParamsIr params) throws E
    {
        // Every params accept method below funnels here, so overriding this one method changes the
        // walk for all params kinds at once.
        acceptBase(params);
    }

    /**
     * Visits the parts of an app that are not boxes and come before them: metadata, settings,
     * sub-modules, imports, parameters, constants, schemas, table schemas, dynamic variables and
     * the error input stream.
     */
    protected void visitAppHeader(AppIr app) throws E
    {
        // The order is fixed, and every part here is visited before any box; each part dispatches
        // through its own visit method.
        app.metadata().visit(this);
        app.annotations().visit(this);
        app.memoryModelSettings().visit(this);
        app.typeMetaData().visit(this);
        app.subModules().visit(this);
        app.imports().visit(this);
        app.moduleParams().visit(this);
        app.namedSchemas().visit(this);
        app.constants().visit(this);
        app.schemas().visit(this);
        app.tableSchemas().visit(this);
        app.moduleDynVars().visit(this);
        app.errorInputStream().visit(this);
    }

    /**
     * Visits what comes after the boxes: the implemented interfaces (checked against the finished
     * module), notes and groups.
     */
    protected void visitAppFooter(AppIr app) throws E
    {
        app.interfaces().visit(this);
        app.notes().visit(this);
        app.groups().visit(this);
    }

    /**
     * Visits an app with its boxes in dependency order (a box after what it reads from).
     */
    protected void visitSortedAppIr(AppIr app) throws E
    {
        // Boxes come from getOrderedBoxes and are visited between the header and the footer.
        visitAppHeader(app);
        for (IrObj box : app.getOrderedBoxes())
            box.visit(this);
        visitAppFooter(app);
    }

    /**
     * Visits an app with its boxes in the order they were read. Boxes not in the load order (added
     * later) follow in dependency order.
     */
    protected void visitAppInLoadOrder(AppIr app) throws E
    {
        visitAppHeader(app);
        List<BoxIr> loadOrder = app.getBoxLoadOrder();
        List<IrObj> rest = app.getOrderedBoxes();
        // With no load order, rest is left whole and the walk matches visitSortedAppIr.
        if (loadOrder != null)
        {
            for (BoxIr box : loadOrder)
            {
                box.visit(this);
                for (Iterator<IrObj> it = rest.iterator(); it.hasNext();)
                    if (it.next() == box)
                        it.remove();
            }
        }
        for (IrObj box : rest)
            box.visit(this);
        visitAppFooter(app);
    }

    
    /**
     * Typed attribute methods such as acceptAttrString and acceptAttrEnum reach this method before
     * falling back to acceptBase.
     */
    @Override
    public <V> void acceptAttr(Attr<V> attr) throws E
    {
        acceptBase(attr);
    }

    
    @Override
    public void acceptAttrString(AttrString attr) throws E
    {
        acceptAttr(attr);
    }

    @SuppressWarnings({"rawtypes","unchecked"})
    @Override
    public void acceptAttrEnum(AttrEnum<? extends Enum> attr) throws E
    {
        acceptAttr(attr);
    }

    
    /**
     * Plain lists fall back to acceptBase, which walks children without pushing a list context, so
     * getName inside them uses the enclosing context.
     */
    @Override
    public <L> void acceptList(ListIr<L> attr) throws E
    {
        acceptBase(attr);
    }

    
    /**
     * Lists of IR objects take the list-context path; named lists, parent schemas, parameter
     * bindings and query field specs all reach it.
     */
    @Override
    public <L extends IrObj> void acceptListIrObjs(ListIrObjs<L> attr) throws E
    {
        visitListItems(attr);
    }

    
    @Override
    public <L extends NamedIrObj> void acceptNamedList(NamedListIr<L> attr) throws E
    {
        acceptListIrObjs(attr);
    }

    
    /**
     * A list of string params goes through acceptList, so it gets no list context of its own.
     */
    @Override
    public void acceptListStringParam(ListStringParamIr attr) throws E
    {
        acceptList(attr);
    }

    
    /**
     * acceptNamedValueExprArray falls back to this method before reaching acceptBase.
     */
    @Override
    public void acceptNamedValueMap(NamedValueMapIr attr) throws E
    {
        acceptBase(attr);
    }

    
    @Override
    public void acceptNamedValueExprArray(NamedValueExprArrayIr attr) throws E
    {
        acceptNamedValueMap(attr);
    }

    
    @Override
    public <I extends IrObj> void acceptObjPtr(ObjPtrIr<I> attr) throws E
    {
        acceptBase(attr);
    }

    
    /**
     * References, schema references, table schema references and parent schemas all end here
     * before acceptBase.
     */
    @Override
    public <R extends NamedIrObj, P> void acceptReference(ReferenceIr<R, P> attr) throws E
    {
        acceptBase(attr);
    }

    
    @Override
    public void acceptSchemaRef(SchemaReferenceIr attr) throws E
    {
        acceptReference(attr);
    }

    
    @Override
    public void acceptTableSchemaRef(TableSchemaReferenceIr attr) throws E
    {
        acceptReference(attr);
    }

    
    @Override
    public void acceptParentSchema(ParentSchemaIr attr) throws E
    {
        acceptSchemaRef(attr);
    }

    
    @Override
    public void acceptParentSchemas(ParentSchemasIr attr) throws E
    {
        acceptListIrObjs(attr);
    }

    
    /**
     * The default app walk is acceptBase over the app's children. This class never calls
     * visitSortedAppIr or visitAppInLoadOrder; a subclass that wants them overrides this method.
     */
    @Override
    public void acceptApp(AppIr attr) throws E
    {
        acceptBase(attr);
    }

    
    @Override
    public void acceptAppLayout(AppLayoutIr attr) throws E
    {
        acceptBase(attr);
    }

    
    @Override
    public void acceptComponentLayout(ComponentLayoutIr attr) throws E
    {
        acceptBase(attr);
    }

    
    @Override
    public void acceptBoxLayout(BoxLayoutIr attr) throws E
    {
        acceptBase(attr);
    }

    
    /**
     * Operators, data constructs, windows, streams, error streams and references all chain to this
     * method, so one override here covers every box kind.
     */
    @Override
    public void acceptBox(BoxIr attr) throws E
    {
        acceptBase(attr);
    }

    
    @Override
    public void acceptOperator(OperatorIr attr) throws E
    {
        acceptBox(attr);
    }

    
    @Override
    public void acceptDataConstruct(DataConstructIr attr) throws E
    {
        acceptBox(attr);
    }

    
    /**
     * A window is handled as a data construct, so it passes through acceptDataConstruct and then
     * acceptBox.
     */
    @Override
    public void acceptWindow(WindowIr attr) throws E
    {
        acceptDataConstruct(attr);
    }

    
    @Override
    public void acceptInputStream(InputStreamIr attr) throws E
    {
        acceptBox(attr);
    }

    
    @Override
    public void acceptOutputStream(OutputStreamIr attr) throws E
    {
        acceptBox(attr);
    }

    
    @Override
    public void acceptErrorInputStream(ErrorInputStreamIr attr) throws E
    {
        acceptBox(attr);
    }

    
    @Override
    public void acceptErrorOutputStream(ErrorOutputStreamIr attr) throws E
    {
        acceptBox(attr);
    }

    
    @Override
    public void acceptBaseReference(BaseReferenceIr attr) throws E
    {
        acceptBox(attr);
    }

    
    /**
     * Module references and extension points both go through acceptBaseReference before acceptBox.
     */
    @Override
    public void acceptModuleRef(ModuleRefIr attr) throws E
    {
        acceptBaseReference(attr);
    }

    
    @Override
    public void acceptExtensionPoint(ExtensionPointIr attr) throws E
    {
        acceptBaseReference(attr);
    }

    
    @Override
    public void acceptModule(ModuleIr attr) throws E
    {
        acceptBase(attr);
    }

    
    /**
     * Input, output, error and delta-stream ports all reach this method.
     */
    @Override
    public void acceptBasePort(BasePortIr attr) throws E
    {
        acceptBase(attr);
    }

    
    @Override
    public void acceptInputPort(InputPortIr attr) throws E
    {
        acceptBasePort(attr);
    }

    
    @Override
    public void acceptOutputPort(OutputPortIr attr) throws E
    {
        acceptBasePort(attr);
    }

    
    @Override
    public void acceptErrorPort(ErrorPortIr attr) throws E
    {
        acceptBasePort(attr);
    }

    
    @Override
    public void acceptDeltaStreamPort(DeltaStreamPortIr attr) throws E
    {
        acceptBasePort(attr);
    }

    
    @Override
    public void acceptDataRef(DataRefIr attr) throws E
    {
        acceptBase(attr);
    }

    
    @Override
    public void acceptInputDataRef(InputDataRefIr attr) throws E
    {
        acceptDataRef(attr);
    }

    
    @Override
    public void acceptSchema(SchemaIr attr) throws E
    {
        acceptBase(attr);
    }

    
    @Override
    public void acceptSchemaField(SchemaFieldIr attr) throws E
    {
        acceptBase(attr);
    }

    
    @Override
    public void acceptSchemaFieldType(SchemaFieldTypeIr attr) throws E
    {
        acceptBase(attr);
    }

    
    /**
     * Named schemas, table schemas, constants and module parameter definitions are named lists, so
     * their items are walked one by one with a list context.
     */
    @Override
    public void acceptNamedSchemas(NamedSchemasIr attr) throws E
    {
        acceptNamedList(attr);
    }

    
    @Override
    public void acceptTableSchema(TableSchemaIr attr) throws E
    {
        acceptBase(attr);
    }

    
    @Override
    public void acceptTableSchemas(TableSchemaIrs attr) throws E
    {
        acceptNamedList(attr);
    }

    
    @Override
    public void acceptIndex(IndexIr attr) throws E
    {
        acceptBase(attr);
    }

    
    @Override
    public void acceptPrimaryIndex(PrimaryIndexIr attr) throws E
    {
        acceptIndex(attr);
    }

    
    @Override
    public void acceptSecondaryIndex(SecondaryIndexIr attr) throws E
    {
        acceptIndex(attr);
    }

    
    @Override
    public void acceptTablePartitioning(TablePartitioningIr attr) throws E
    {
        acceptBase(attr);
    }

    
    @Override
    public void acceptTableExport(TableExportIr attr) throws E
    {
        acceptBase(attr);
    }

    
    @Override
    public void acceptImport(ImportIr attr) throws E
    {
        acceptBase(attr);
    }

    
    @Override
    public void acceptImplementsInterface(ImplementsInterfaceIr attr) throws E
    {
        acceptBase(attr);
    }

    
    @Override
    public void acceptConstant(ConstantIr attr) throws E
    {
        acceptBase(attr);
    }

    
    @Override
    public void acceptConstants(ConstantsIr attr) throws E
    {
        acceptNamedList(attr);
    }

    
    @Override
    public void acceptAnnotation(AnnotationIr attr) throws E
    {
        acceptBase(attr);
    }

    
    /**
     * The annotations container goes to acceptBase rather than to a list method, so no list
     * context is pushed; single warning and error suppressions chain through acceptAnnotation.
     */
    @Override
    public void acceptAnnotations(AnnotationsIr attr) throws E
    {
        acceptBase(attr);
    }

    
    @Override
    public void acceptSuppressWarning(SuppressWarningIr attr) throws E
    {
        acceptAnnotation(attr);
    }

    
    @Override
    public void acceptSuppressError(SuppressErrorIr attr) throws E
    {
        acceptAnnotation(attr);
    }

    
    @Override
    public void acceptMemoryModelSettings(MemoryModelSettingsIr attr) throws E
    {
        acceptBase(attr);
    }

    
    @Override
    public void acceptTypeMetaData(TypeMetaDataIr attr) throws E
    {
        acceptBase(attr);
    }

    
    @Override
    public void acceptModuleMetadata(ModuleMetadataIr attr) throws E
    {
        acceptBase(attr);
    }

    
    @Override
    public void acceptModuleMetadataProperties(ModuleMetadataIr.MetaProperties attr) throws E
    {
        acceptBase(attr);
    }

    
    @Override
    public void acceptModuleParameterDef(ModuleParameterDefIr attr) throws E
    {
        acceptBase(attr);
    }

    
    @Override
    public void acceptModuleParameterDefs(ModuleParameterDefsIr attr) throws E
    {
        acceptNamedList(attr);
    }

    
    @Override
    public void acceptModuleDynamicVariable(ModuleDynamicVariableIr attr) throws E
    {
        acceptBase(attr);
    }

    
    /**
     * The dynamic variables container is walked as a plain object without a list context, unlike
     * the parameter bindings below.
     */
    @Override
    public void acceptModuleDynamicVariables(ModuleDynamicVariablesIr attr) throws E
    {
        acceptBase(attr);
    }

    
    @Override
    public void acceptParameterBindings(ParameterBindingsIr attr) throws E
    {
        acceptListIrObjs(attr);
    }

    
    @Override
    public void acceptParameterBinding(ParameterBindingIr attr) throws E
    {
        acceptBase(attr);
    }

    
    @Override
    public void acceptModuleParameter(ModuleParameterIr attr) throws E
    {
        acceptBase(attr);
    }

    
    @Override
    public void acceptNote(NoteIr attr) throws E
    {
        acceptBase(attr);
    }

    
    @Override
    public void acceptGroup(GroupIr attr) throws E
    {
        acceptBase(attr);
    }

    
    @Override
    public void acceptClusterAware(ClusterAwareIr attr) throws E
    {
        acceptBase(attr);
    }

    
    @Override
    public void acceptMultiplicity(MultiplicityIr attr) throws E
    {
        acceptBase(attr);
    }

    
    @Override
    public void acceptConcreteInstanceSpec(ConcreteInstanceSpecIr attr) throws E
    {
        acceptBase(attr);
    }

    
    /**
     * The generic params hook, reached from the visit method of params classes that have no accept
     * method of their own.
     */
    @Override
    public void acceptOpParams(BaseOpParamsIr attr) throws E
    {
        acceptBaseOpParams(attr);
    }

    
    @Override
    public void acceptAggregateParams(AggregateParamsIr attr) throws E
    {
        acceptBaseOpParams(attr);
    }

    
    /**
     * An aggregate dimension is not a params object, so it goes straight to acceptBase.
     */
    @Override
    public void acceptAggregateDimension(AggregateDimensionIr attr) throws E
    {
        acceptBase(attr);
    }

    
    @Override
    public void acceptBSortParams(BSortParamsIr attr) throws E
    {
        acceptBaseOpParams(attr);
    }

    
    @Override
    public void acceptGatherParams(GatherParamsIr attr) throws E
    {
        acceptBaseOpParams(attr);
    }

    
    @Override
    public void acceptJavaParams(JavaParamsIr attr) throws E
    {
        acceptBaseOpParams(attr);
    }

    
    /**
     * Java instance params are a nested object rather than operator params, so they bypass
     * acceptBaseOpParams.
     */
    @Override
    public void acceptJavaInstanceParams(JavaParamsIr.InstanceParams attr) throws E
    {
        acceptBase(attr);
    }

    
    @Override
    public void acceptJdbcParams(JdbcParamsIr attr) throws E
    {
        acceptBaseOpParams(attr);
    }

    
    @Override
    public void acceptJoinParams(JoinParamsIr attr) throws E
    {
        acceptBaseOpParams(attr);
    }

    
    @Override
    public void acceptMergeParams(MergeParamsIr attr) throws E
    {
        acceptBaseOpParams(attr);
    }

    
    @Override
    public void acceptPatternParams(PatternParamsIr attr) throws E
    {
        acceptBaseOpParams(attr);
    }

    
    @Override
    public void acceptSplitParams(SplitParamsIr attr) throws E
    {
        acceptBaseOpParams(attr);
    }

    
    @Override
    public void acceptSequenceParams(SequenceParamsIr attr) throws E
    {
        acceptBaseOpParams(attr);
    }

    
    /**
     * Union params have a hook of their own but keep the default params walk.
     */
    @Override
    public void acceptUnionParams(UnionParamsIr attr) throws E
    {
        acceptBaseOpParams(attr);
    }

    
    @Override
    public void acceptQueryOperatorParams(QueryOperatorParamsIr attr) throws E
    {
        acceptBaseOpParams(attr);
    }

    
    @Override
    public void acceptQueryOpField(QueryOperatorParamsIr.Field attr) throws E
    {
        acceptBase(attr);
    }

    
    /**
     * A field spec is walked as a list of IR objects, so its items are visited with a list
     * context.
     */
    @Override
    public void acceptQueryOpFieldSpec(QueryOperatorParamsIr.FieldSpec attr) throws E
    {
        acceptListIrObjs(attr);
    }

    
    @Override
    public void acceptQueryOpRange(QueryOperatorParamsIr.Range attr) throws E
    {
        acceptBase(attr);
    }

    
    @Override
    public void acceptQueryDataParams(QueryDataParamsIr attr) throws E
    {
        acceptBaseOpParams(attr);
    }

    
    @Override
    public void acceptAppMaterializedWindowParams(WindowsParamsIr attr) throws E
    {
        acceptBaseOpParams(attr);
    }

    
    /**
     * Target lists, their sections and their field changes are all walked as plain objects, so no
     * list context is pushed for sections or changes.
     */
    @Override
    public void acceptTargetList(TargetListIr attr) throws E
    {
        acceptBase(attr);
    }

    
    @Override
    public void acceptTargetListSections(TargetListIr.TargetListSections attr) throws E
    {
        acceptBase(attr);
    }

    
    @Override
    public void acceptTargetListSection(TargetListSectionIr attr) throws E
    {
        acceptBase(attr);
    }

    
    @Override
    public void acceptTargetFieldChange(TargetFieldChangeIr attr) throws E
    {
        acceptBase(attr);
    }
}
