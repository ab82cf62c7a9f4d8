/*
 * Declares the callbacks that a walk over the IR implements, one for each IR kind, from generic
 * attributes and lists through schemas, modules, ports and streams to operator parameters and
 * target lists. An implementation gets each node as its concrete type, with no casts or instanceof
 * chains. The interface has no default methods, so adding an IR kind means adding a method here
 * and then providing it in every concrete implementation.
 */
package com.melnodor.sb.ir.visitor;

import com.melnodor.sb.ir.*;
import com.melnodor.sb.ir.layout.AppLayoutIr;
import com.melnodor.sb.ir.layout.ComponentLayoutIr;
import com.melnodor.sb.ir.metadata.Attr;
import com.melnodor.sb.ir.metadata.AttrEnum;
import com.melnodor.sb.ir.metadata.AttrString;
import com.melnodor.sb.ir.parameters.*;
import com.melnodor.sb.ir.targetlist.TargetFieldChangeIr;
import com.melnodor.sb.ir.targetlist.TargetListIr;
import com.melnodor.sb.ir.targetlist.TargetListSectionIr;

/**
 * Double dispatch over the IR: each IR class calls the accept method for its own kind. E is the
 * checked exception a visit may throw.
 */
public interface IrVisitor<E extends Exception>
{
    void acceptBase(BaseIr attr) throws E;

    <V> void acceptAttr(Attr<V> attr) throws E;

    /**
     * AttrString and AttrEnum have callbacks of their own apart from the generic acceptAttr. Which
     * of them runs is decided by the attribute object's own visit, not by the visitor.
     */
    void acceptAttrString(AttrString attr) throws E;

    /**
     * The bound is the raw Enum, so an enum-valued attribute of any enum type reaches this one
     * method.
     */
    void acceptAttrEnum(AttrEnum<? extends Enum> attr) throws E;

    <L> void acceptList(ListIr<L> attr) throws E;

    <L extends IrObj> void acceptListIrObjs(ListIrObjs<L> attr) throws E;

    <L extends NamedIrObj> void acceptNamedList(NamedListIr<L> attr) throws E;

    /**
     * String-param lists, named value maps and named expression arrays each have a callback
     * besides the generic list callbacks above.
     */
    void acceptListStringParam(ListStringParamIr attr) throws E;

    void acceptNamedValueMap(NamedValueMapIr attr) throws E;

    void acceptNamedValueExprArray(NamedValueExprArrayIr attr) throws E;

    <I extends IrObj> void acceptObjPtr(ObjPtrIr<I> attr) throws E;

    <R extends NamedIrObj, P> void acceptReference(ReferenceIr<R, P> attr) throws E;

    /**
     * Plain schema references, table schema references and parent schemas (single and plural) are
     * separate IR kinds, each with its own callback.
     */
    void acceptSchemaRef(SchemaReferenceIr attr) throws E;

    void acceptTableSchemaRef(TableSchemaReferenceIr attr) throws E;

    void acceptParentSchema(ParentSchemaIr attr) throws E;

    void acceptParentSchemas(ParentSchemasIr attr) throws E;

    void acceptApp(AppIr attr) throws E;

    /**
     * SerializeOptionsTransform drops AppLayoutIr, ComponentLayoutIr and BoxLayoutIr objects when
     * layout is not requested, so visitors may never see these callbacks for such output.
     */
    void acceptAppLayout(AppLayoutIr attr) throws E;

    void acceptComponentLayout(ComponentLayoutIr attr) throws E;

    void acceptBoxLayout(BoxLayoutIr attr) throws E;

    void acceptBox(BoxIr attr) throws E;

    void acceptOperator(OperatorIr attr) throws E;

    void acceptDataConstruct(DataConstructIr attr) throws E;

    void acceptWindow(WindowIr attr) throws E;

    void acceptInputStream(InputStreamIr attr) throws E;

    void acceptOutputStream(OutputStreamIr attr) throws E;

    void acceptErrorInputStream(ErrorInputStreamIr attr) throws E;

    void acceptErrorOutputStream(ErrorOutputStreamIr attr) throws E;

    void acceptBaseReference(BaseReferenceIr attr) throws E;

    void acceptModuleRef(ModuleRefIr attr) throws E;

    void acceptExtensionPoint(ExtensionPointIr attr) throws E;

    void acceptModule(ModuleIr attr) throws E;

    /**
     * BasePortIr has a callback of its own besides the concrete input, output, error and
     * delta-stream port kinds.
     */
    void acceptBasePort(BasePortIr attr) throws E;

    void acceptInputPort(InputPortIr attr) throws E;

    void acceptOutputPort(OutputPortIr attr) throws E;

    void acceptErrorPort(ErrorPortIr attr) throws E;

    void acceptDeltaStreamPort(DeltaStreamPortIr attr) throws E;

    /**
     * SerializeOptionsTransform leaves DataRefIr objects out when connections are not requested.
     */
    void acceptDataRef(DataRefIr attr) throws E;

    void acceptInputDataRef(InputDataRefIr attr) throws E;

    void acceptSchema(SchemaIr attr) throws E;

    void acceptSchemaField(SchemaFieldIr attr) throws E;

    void acceptSchemaFieldType(SchemaFieldTypeIr attr) throws E;

    void acceptNamedSchemas(NamedSchemasIr attr) throws E;

    void acceptTableSchema(TableSchemaIr attr) throws E;

    void acceptTableSchemas(TableSchemaIrs attr) throws E;

    void acceptIndex(IndexIr attr) throws E;

    void acceptPrimaryIndex(PrimaryIndexIr attr) throws E;

    void acceptSecondaryIndex(SecondaryIndexIr attr) throws E;

    void acceptTablePartitioning(TablePartitioningIr attr) throws E;

    void acceptTableExport(TableExportIr attr) throws E;

    void acceptImport(ImportIr attr) throws E;

    void acceptImplementsInterface(ImplementsInterfaceIr attr) throws E;

    void acceptConstant(ConstantIr attr) throws E;

    void acceptConstants(ConstantsIr attr) throws E;

    void acceptAnnotation(AnnotationIr attr) throws E;

    void acceptAnnotations(AnnotationsIr attr) throws E;

    void acceptSuppressWarning(SuppressWarningIr attr) throws E;

    void acceptSuppressError(SuppressErrorIr attr) throws E;

    void acceptMemoryModelSettings(MemoryModelSettingsIr attr) throws E;

    void acceptTypeMetaData(TypeMetaDataIr attr) throws E;

    void acceptModuleMetadata(ModuleMetadataIr attr) throws E;

    /**
     * Nested IR classes have callbacks of their own: ModuleMetadataIr.MetaProperties here, and
     * likewise JavaParamsIr.InstanceParams, the QueryOperatorParamsIr parts and
     * TargetListIr.TargetListSections. Each of them is dispatched as a kind in its own right.
     */
    void acceptModuleMetadataProperties(ModuleMetadataIr.MetaProperties attr) throws E;

    void acceptModuleParameterDef(ModuleParameterDefIr attr) throws E;

    void acceptModuleParameterDefs(ModuleParameterDefsIr attr) throws E;

    void acceptModuleDynamicVariable(ModuleDynamicVariableIr attr) throws E;

    void acceptModuleDynamicVariables(ModuleDynamicVariablesIr attr) throws E;

    void acceptParameterBindings(ParameterBindingsIr attr) throws E;

    void acceptParameterBinding(ParameterBindingIr attr) throws E;

    void acceptModuleParameter(ModuleParameterIr attr) throws E;

    void acceptNote(NoteIr attr) throws E;

    void acceptGroup(GroupIr attr) throws E;

    void acceptClusterAware(ClusterAwareIr attr) throws E;

    void acceptMultiplicity(MultiplicityIr attr) throws E;

    void acceptConcreteInstanceSpec(ConcreteInstanceSpecIr attr) throws E;

    /**
     * acceptOpParams takes the shared BaseOpParamsIr type, and the callbacks after it take the
     * parameter IR of particular operator kinds.
     */
    void acceptOpParams(BaseOpParamsIr attr) throws E;

    void acceptAggregateParams(AggregateParamsIr attr) throws E;

    void acceptAggregateDimension(AggregateDimensionIr attr) throws E;

    void acceptBSortParams(BSortParamsIr attr) throws E;

    void acceptGatherParams(GatherParamsIr attr) throws E;

    void acceptJavaParams(JavaParamsIr attr) throws E;

    void acceptJavaInstanceParams(JavaParamsIr.InstanceParams attr) throws E;

    void acceptJdbcParams(JdbcParamsIr attr) throws E;

    void acceptJoinParams(JoinParamsIr attr) throws E;

    void acceptMergeParams(MergeParamsIr attr) throws E;

    void acceptPatternParams(PatternParamsIr attr) throws E;

    void acceptSplitParams(SplitParamsIr attr) throws E;

    void acceptSequenceParams(SequenceParamsIr attr) throws E;

    void acceptUnionParams(UnionParamsIr attr) throws E;

    void acceptQueryOperatorParams(QueryOperatorParamsIr attr) throws E;

    void acceptQueryOpField(QueryOperatorParamsIr.Field attr) throws E;

    void acceptQueryOpFieldSpec(QueryOperatorParamsIr.FieldSpec attr) throws E;

    void acceptQueryOpRange(QueryOperatorParamsIr.Range attr) throws E;

    void acceptQueryDataParams(QueryDataParamsIr attr) throws E;

    /**
     * The method name differs from its parameter type, WindowsParamsIr, so search by the type when
     * looking for its callers.
     */
    void acceptAppMaterializedWindowParams(WindowsParamsIr attr) throws E;

    /**
     * Target lists are visited at four levels: the list, its sections container, each section and
     * each field change. GatherParamsXml builds these objects when it upgrades older gathers.
     */
    void acceptTargetList(TargetListIr attr) throws E;

    void acceptTargetListSections(TargetListIr.TargetListSections attr) throws E;

    void acceptTargetListSection(TargetListSectionIr attr) throws E;

    void acceptTargetFieldChange(TargetFieldChangeIr attr) throws E;

}
