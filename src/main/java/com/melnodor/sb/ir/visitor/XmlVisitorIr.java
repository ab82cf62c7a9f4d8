/*
 * Converts trees of IR objects to DOM XML and back, and upgrades older XML layouts while reading.
 * Out walks an IrObj through the visitor callbacks and appends child elements, attributes, text
 * and param or property elements under whichever element is on top of its element stack. In walks
 * a newly built IrObj and fills it from the current element's attributes, text, property children
 * or param children, then runs upgrade steps that rewrite legacy params into current structures.
 * Both share XmlBaseVisitorIr, which holds two stacks: an element stack whose top is the parent
 * for every read or write, and a visit stack of StackItems holding the current object and list
 * index. Nested visits push onto these stacks and pop in reverse order. Transform filters what Out
 * writes, and ParsingStop lets In end a parse early.
 */
package com.melnodor.sb.ir.visitor;

import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.XmlInterpretationException;
import com.melnodor.sb.XmlParsingException;
import com.google.common.base.Supplier;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.melnodor.sb.ir.AnnotationsIr;
import com.melnodor.sb.ir.AppIr;
import com.melnodor.sb.ir.BaseIr;
import com.melnodor.sb.ir.BasePortIr;
import com.melnodor.sb.ir.BoxIr;
import com.melnodor.sb.ir.ClusterAwareIr;
import com.melnodor.sb.ir.DataConstructIr;
import com.melnodor.sb.ir.ErrorInputStreamIr;
import com.melnodor.sb.ir.IndexIr;
import com.melnodor.sb.ir.IrObj;
import com.melnodor.sb.ir.ListIrObjs;
import com.melnodor.sb.ir.ModuleMetadataIr;
import com.melnodor.sb.ir.MultiplicityIr;
import com.melnodor.sb.ir.NamedIrObj;
import com.melnodor.sb.ir.ObjPtrIr;
import com.melnodor.sb.ir.OperatorIr;
import com.melnodor.sb.ir.ReferenceIr;
import com.melnodor.sb.ir.SchemaFieldTypeIr;
import com.melnodor.sb.ir.SchemaIr;
import com.melnodor.sb.ir.SchemaReferenceIr;
import com.melnodor.sb.ir.SecondaryIndexIr;
import com.melnodor.sb.ir.TablePartitioningIr;
import com.melnodor.sb.ir.TableSchemaIr;
import com.melnodor.sb.ir.TableSchemaIrs;
import com.melnodor.sb.ir.layout.AppLayoutIr;
import com.melnodor.sb.ir.metadata.Attr;
import com.melnodor.sb.ir.metadata.AttrEnum;
import com.melnodor.sb.ir.metadata.AttrString;
import com.melnodor.sb.ir.metadata.Desc;
import com.melnodor.sb.ir.metadata.ElementDescriptor;
import com.melnodor.sb.ir.metadata.EnumDesc;
import com.melnodor.sb.ir.metadata.GuidSegmentProvider;
import com.melnodor.sb.ir.metadata.ListDesc;
import com.melnodor.sb.ir.parameters.AggregateParamsIr;
import com.melnodor.sb.ir.parameters.BaseOpParamsIr;
import com.melnodor.sb.ir.parameters.BoxLayoutIr;
import com.melnodor.sb.ir.parameters.DataParamsFactoryIr;
import com.melnodor.sb.ir.parameters.GatherParamsIr;
import com.melnodor.sb.ir.parameters.JavaParamsIr;
import com.melnodor.sb.ir.parameters.JdbcParamsIr;
import com.melnodor.sb.ir.parameters.ListStringParamIr;
import com.melnodor.sb.ir.parameters.NamedValueExprArrayIr;
import com.melnodor.sb.ir.parameters.NamedValueMapIr;
import com.melnodor.sb.ir.parameters.OpParamsIr;
import com.melnodor.sb.ir.parameters.ParamsFactoryIr;
import com.melnodor.sb.ir.parameters.PrimaryIndexIr;
import com.melnodor.sb.ir.parameters.QueryDataParamsIr;
import com.melnodor.sb.ir.parameters.QueryOperatorParamsIr;
import com.melnodor.sb.ir.parameters.UnionParamsIr;
import com.melnodor.sb.ir.parameters.WindowsParamsIr;
import com.melnodor.sb.ir.targetlist.TargetListIr;
import com.melnodor.sb.ir.util.IrUtil;
import com.melnodor.sb.ir.xml.AggregateParamsXml;
import com.melnodor.sb.ir.xml.ClusterAwareXml;
import com.melnodor.sb.ir.xml.GatherParamsXml;
import com.melnodor.sb.ir.xml.MultiplicityXml;
import com.melnodor.sb.ir.xml.TargetListXml;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.runtime.IndexType;
import com.melnodor.sb.runtime.TableSharingType;
import com.melnodor.sb.runtime.TableSourceType;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.util.Version;
import com.melnodor.sb.util.Xml;
import com.melnodor.sb.util.XmlLocation;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Contains all of the logic to both serialize and deserialize {@link AppIr} and other
 * {@link IrObj} objects to and from XML, including upgrading XML written in older formats.
 */
public class XmlVisitorIr
{
    /**
     * Separator that idxName places between a name and its index for params, giving names of the
     * form listname.0 shown in the list javadoc further down.
     */
    private static final char DEFAULT_LIST_SEPARATOR = '.';
    /**
     * Separator used only for bend-list names. Out writes them starting at 1, as gui:bends:1 and
     * gui:bends:2, and In.acceptBoxLayout removes the prefix and the colon, then subtracts one to
     * get a 0-based bend index.
     */
    private static final char BEND_LIST_SEPARATOR = ':';

    /**
     * Shared transform used by createInterfaceDoc. Its option set holds INCLUDE_CONNECTIONS and
     * nothing else.
     */
    public static final SerializeOptionsTransform EXCLUDE_LAYOUT = 
        new SerializeOptionsTransform(
                EnumSet.of(SerializeOptionsTransform.SerializeOptions.INCLUDE_CONNECTIONS));

    public static String toXml(AppIr app)
    {
        // Builds a whole application document under an "application" root. This also stamps the
        // current version onto the passed app, through createApplicationDoc.
        return Xml.serialize(Out.createApplicationDoc(app, "application"), true);
    }

    public static String toXml(IrObj irObj)
    {
        // Serializes only the element that toElement returns. No guid is given, so writeGuid
        // leaves out every gui-id attribute.
        return Xml.serialize(toElement(irObj), true);
    }

    public static Element toElement(IrObj irObj)
    {
        // Returns null when visiting the object writes no element at all.
        return Out.createTopLevelElement(Xml.newDocument(), null/*guid*/, irObj, null/*transform*/);
    }

    /**
     * Use this class to serialize an IR object into XML format.
     */
    public static class Out extends XmlBaseVisitorIr<RuntimeException>
    {
        /**
         * Base for gui-id attributes. While it is null, writeGuid returns before writing anything,
         * so output gets gui-id attributes only when a caller gives a guid.
         */
        private String guid;
        /**
         * Null means no filtering. shouldOutput, acceptAttr and setAttribute each treat a null
         * transform as permission to write.
         */
        private Transform transform;

        /**
         * Visit an object to get an output XML stream
         *
         * @param elt element to add to
         * @param guid optional guid name
         * @param irObj app to read attributes from
         */
        public static void visit(Element elt, String guid, IrObj irObj)
        {
            visit(elt, guid, irObj, null);
        }

        /**
         * Visit an object to get an output XML stream, applying the given transform
         * @param elt element to add to
         * @param guid optional guid name
         * @param irObj app to read attributes from
         * @param tranform transform xml names, values, etc.
         */
        public static void visit(Element elt, String guid, IrObj irObj, Transform tranform)
        {
            // Each call uses a fresh Out whose element stack starts with elt, so everything
            // written becomes a descendant of elt.
            Out out = new Out(elt, guid, tranform);
            irObj.visit(out);
        }

        /**
         * Create an XML document representing the given interface.
         * 
         * @param interfaceIr interface to serialize
         * @return XML document
         */
        public static Document createInterfaceDoc(AppIr interfaceIr)
        {
            return createApplicationDoc(interfaceIr, "application", EXCLUDE_LAYOUT);
        }

        public static Document createApplicationDoc(AppIr appIr, String topLevelTag)
        {
            return createApplicationDoc(appIr, topLevelTag, null);
        }

        public static Document createApplicationDoc(AppIr appIr, String topLevelTag, Transform transform)
        {
            Document doc = Xml.newDocument();
            Element appElt = Xml.addElement(doc, topLevelTag);
            // Overwrites the app's version attribute with the running version before visiting, so
            // the document records the writer's version. The caller's AppIr is changed too.
            appIr.version().set(Version.VERSION_STRING);
            visit(appElt, null, appIr, transform);
            return doc;
        }

        public static Element createTopLevelElement(Document doc, String guid, IrObj irObj, Transform tranform)
        {
            // Scratch element that is created by the document but never attached to it. The visit
            // writes under it, and only the first child element is returned, so any further
            // top-level elements are dropped. The returned element stays a child of this scratch
            // element.
            Element parent = doc.createElement("parent");
            Out out = new Out(parent, guid, tranform);
            irObj.visit(out);
            if (parent.hasChildNodes())
                return Xml.elementsIter(parent).iterator().next();
            return null;
        }

        /**
         * Constructor that takes a guid name
         *
         * @param elt element to add the XML under
         * @param guid guid name to use
         */
        public Out(Element elt, String guid)
        {
            this(elt, guid, null);
        }

        /**
         * Constructor that takes a guid name and a transform
         *
         * @param elt  element to add the XML under
         * @param guid  guid name to use
         * @param transform transform xml names, values, etc.
         */
        public Out(Element elt, String guid, Transform transform)
        {
            this.guid = guid;
            this.transform = transform;
            // Seeds the element stack so that getParent() is elt when visiting starts. The visit
            // stack starts empty, so getTop() is null until the first pushItem.
            pushElement(elt);
        }

        public String getGuid()
        {
            return guid;
        }

        @Override
        public void acceptAnnotations(AnnotationsIr annotations)
        {
            // Don't write empty annotations
            if (!annotations.isEmpty())
                super.acceptAnnotations(annotations);
        }

        @Override
        public void acceptTargetList(TargetListIr targetList)
        {
            TargetListXml.write(this, targetList);
        }

        @Override
        public void acceptTablePartitioning(TablePartitioningIr tablePartitioning) throws RuntimeException
        {
            // Don't write empty table partitioning
            if (!tablePartitioning.isEmpty())
                super.acceptTablePartitioning(tablePartitioning);
        }

        @Override
        public void acceptMultiplicity(MultiplicityIr multiplicity)
        {
            MultiplicityXml.write(this, multiplicity);
        }

        @Override
        public void acceptClusterAware(ClusterAwareIr clusterAware)
        {
            ClusterAwareXml.write(this, clusterAware);
        }

        @Override
        public void acceptListStringParam(ListStringParamIr listParam)
        {
            // Writes item i as a param named by idxName(name, i), counting from 0. For example, a
            // list "key" holding two values gives key.0 and key.1. A null item is written as an
            // empty value. The reader accepts numbering from 0 or from 1 through
            // skipZeroIfMissing.
            pushItem(listParam);
            for (int i = 0; i < listParam.size(); i++)
            {
                String name = idxName(listParam.getName(), i);
                String value = Util.getValue(listParam.get(i), "");
                createParamElement(name, value, Util.dotSeparate(getGuid(), Util.dotSeparate(name)));
            }
            popItem();
        }

        @Override
        public void acceptNamedValueMap(NamedValueMapIr valueMap)
        {
            // Writes each entry as a key-prefix param and a value-prefix param that share an index
            // from 0, in the map's iteration order. write() skips empty strings, so an entry with
            // an empty value produces only its key param, and In.readMap then reads that value as
            // null.
            pushItem(valueMap);
            int i = 0;
            for (Entry<LocatedString, LocatedString> entry : valueMap.entrySet())
            {
                LocatedString name = entry.getKey();
                LocatedString value = entry.getValue();
                write(idxName(valueMap.getKeyPrefix(), i), name);
                write(idxName(valueMap.getValuePrefix(), i), value);
                i++;
            }
            popItem();
        }

        @Override
        public void acceptBoxLayout(BoxLayoutIr boxLayout)
        {
            // Writes nothing unless bounds are set and the transform allows the layout. Width and
            // height equal to 60 are left out. In.readBoundsParam then keeps the layout's current
            // width or height when the param is absent.
            if (shouldOutput(boxLayout) && boxLayout.hasBounds())
            {
                write("gui:x", Loc.wrap(boxLayout.getX(), boxLayout));
                write("gui:y", Loc.wrap(boxLayout.getY(), boxLayout));
                if (boxLayout.getWidth() != 60)
                    write("gui:width", Loc.wrap(boxLayout.getWidth(), boxLayout));
                if (boxLayout.getHeight() != 60)
                    write("gui:height", Loc.wrap(boxLayout.getHeight(), boxLayout));
                int i = 0;
                for (List<BoxLayoutIr.Point> bendList : boxLayout.getBendLists())
                {
                    String bend = boxLayout.serializeBendString(bendList);
                    // Incremented before the write, so the first bend list is numbered 1.
                    // In.acceptBoxLayout subtracts one when it reads the name back.
                    i++;
                    write(idxName("gui:bends", i, BEND_LIST_SEPARATOR), Loc.wrap(bend, boxLayout));
                }
            }
        }

        @Override
        public <ListElement extends IrObj> void acceptListIrObjs(ListIrObjs<ListElement> list)
        {
            // An empty list writes nothing, not even its wrapper element. A wrapper element is
            // added only when the list class carries an ElementDescriptor. Otherwise the items go
            // directly under the current parent.
            if (shouldOutput(list) && !list.isEmpty())
            {
                ElementDescriptor desc = list.getClass().getAnnotation(ElementDescriptor.class);
                if (desc != null)
                    pushElement(Xml.addElement(getParent(), desc.name()));
                // The ListContext travels down to each item, because pushItem(obj) copies the top
                // context. Items can therefore read their position through getListContext().
                pushItem(list, new BaseVisitorIr.ListContext(list));

                // Visit each list element
                for (IrObj p : list)
                {
                    p.visit(this);
                    // Advanced after each item is visited, so item n sees index n plus the
                    // starting value of the context.
                    getListContext().index++;
                }
                popItem();
                if (desc != null)
                    popElement();
            }
        }

        @Override
        public <ValueClass> void acceptAttr(Attr<ValueClass> param)
        {
            // The descriptor picks one of four placements: an attribute on the parent, its text
            // content, a property child, or a param child. In.acceptAttr checks the same flags in
            // the same order, so a value is read from the place it was written to. Only property
            // values are escaped.
            if (transform == null || transform.shouldOutputAttribute(param, getTop()))
            {
                pushItem(param);
                // Skips attributes that are empty or that hold their default, unless
                // shouldWriteValue(Attr) forces them out.
                if (shouldWriteValue(param))
                {
                    if (param.getDesc().isXmlElementAttribute())
                        writeToAttribute(param);
                    else if (param.getDesc().isXmlCData())
                        writeToCData(param);
                    else if (param.getDesc().isProperty())
                    {
                        String value = param.getSerializedString();
                        if (shouldWriteValue(value))
                            createElement("property", param.getParamName(), value, guid(getGuid()), true);
                    }
                    else
                    {
                        String value = param.getSerializedString();
                        if (shouldWriteValue(value))
                            createParamElement(param.getParamName(), value, guid(getGuid()));
                    }
                }
                popItem();
            }
        }

        @Override
        protected void acceptBaseOpParams(BaseOpParamsIr baseParams)
        {
            // Legacy params come after the structured members, so they are the last param children
            // inside the element.
            acceptBase(baseParams);

            // Write out the legacy params at the end.
            writeLegacy(baseParams.getLegacyParams());
        }

        @Override
        public void acceptApp(AppIr appIr)
        {
            // If the parent tag is "modify", we are writing out a modify block.
            String tagName = getParent().getTagName();
            if ("modify".equals(tagName))
            {
                // The current parent is pushed a second time, so the popElement below removes this
                // duplicate and leaves the modify element itself on the stack.
                pushElement(getParent());
                appIr.version().visit(this);
                visitApp(appIr, "add");
                popElement();
            }
            // If the previous parent tag is "module", we should be making a modify
            // block for this into a published module
            else if ("module".equals(tagName))
            {
                // Inside a module the app is wrapped as module/modify/add. In.acceptApp looks for
                // exactly this nesting.
                Element modifyElt = Xml.addElement(getParent(), "modify");
                pushElement(modifyElt);
                appIr.version().visit(this);
                visitApp(appIr, "add");
                popElement();
            }
            else
            {
                appIr.version().visit(this);
                // Otherwise just visit the application
                visitApp(appIr, null);
            }
        }

        @Override
        public void acceptAppLayout(AppLayoutIr applicationLayout)
        {
            // If there's not actually anything in the Application Layout item, don't bother visiting
            // any of the subfields.  Just write out a simple, empty block.
            if (applicationLayout.isEmpty())
            {
                Xml.addElement(getParent(), 
                        applicationLayout.getClass().getAnnotation(ElementDescriptor.class).name());
            }
            else
                super.acceptAppLayout(applicationLayout);
        }

        @Override
        public void acceptModuleMetadata(ModuleMetadataIr metadataIr)
        {
            // Don't write empty metadata to file at all
            if (!metadataIr.isEmpty())
                super.acceptModuleMetadata(metadataIr);
        }
        
        @Override
        public void acceptModuleMetadataProperties(ModuleMetadataIr.MetaProperties metaProperties)
        {
            // Metadata properties are written without escaping, unlike Attr properties.
            // In.acceptModuleMetadataProperties reads them back without unescaping, and it drops
            // names that start with gui:, except gui:color.
            for (Entry<LocatedString, LocatedString> entry : metaProperties.entrySet())
                createElement("property", 
                        LocatedString.unwrap(entry.getKey()), 
                        LocatedString.unwrap(entry.getValue()), 
                        guid(getGuid()), 
                        false);
        }

        @Override
        public void acceptJavaInstanceParams(JavaParamsIr.InstanceParams instanceParams)
        {
            // Copies the entries so they can be sorted without touching the instance map. The
            // order is by key and then by value, so the same params always come out in the same
            // order.
            ArrayList<Entry<LocatedString, LocatedString>> entries = 
                new ArrayList<>(instanceParams.entrySet());
            // Sort such that each instance is written in the same order.
            Collections.sort(entries, new Comparator<Entry<LocatedString, LocatedString>>()
                    {
                        public int compare(
                                Entry<LocatedString, LocatedString> lhs, 
                                Entry<LocatedString, LocatedString> rhs)
                        {
                            int ret = Util.compare(lhs.getKey(), rhs.getKey());
                            if (ret == 0)
                                ret = Util.compare(lhs.getValue(), rhs.getValue());
                            return ret;
                        }
                    });
            for(Entry<LocatedString, LocatedString> entry : entries)
            {
                // The guid uses the raw instance name, not the name after getName as for other
                // params.
                String name = entry.getKey().getString();
                createParamElement(
                        name, 
                        Util.getValue(entry.getValue(), ""), 
                        Util.dotSeparate(getGuid(), name));
            }
        }

        @Override
        public void acceptSchemaFieldType(SchemaFieldTypeIr schemaFieldType)
        {
            // Writes the data type first and then only the part that type uses: a tuple schema
            // ref, an element-type child, a capture name, or an argument schema with an optional
            // return child. Simple types fall through to the default case and write nothing more.
            pushItem(schemaFieldType);
            schemaFieldType.dataType().visit(this);
            if (!schemaFieldType.dataType().isEmpty())
            {
                switch (schemaFieldType.dataType().get())
                {
                    case TUPLE:
                        schemaFieldType.tupleSchemaRef().visit(this);
                        break;
                    case LIST:
                        // Add a new type element specifically for writing out the element type
                        Element elementTypeElt = Xml.addElement(getParent(), "element-type");
                        pushElement(elementTypeElt);
                        schemaFieldType.elementType().visit(this);
                        popElement();
                        break;
                    case CAPTURE:
                        schemaFieldType.captureName().visit(this);
                        break;
                    case FUNCTION:
                        // Visit the schema of the arguments to the function.
                        schemaFieldType.argumentSchemaRef().visit(this);
                        if (!schemaFieldType.returnType().isEmpty())
                        {
                            // Add a new element for the return type.
                            Element returnTypeElt = Xml.addElement(getParent(), "return");
                            pushElement(returnTypeElt);
                            schemaFieldType.returnType().get().visit(this);
                            popElement();
                        }
                        break;
                    default:
                        break;
                }
            }
            popItem();
        }

        @Override public void acceptBase(BaseIr baseIr)
        {
            // The element name comes from the class's ElementDescriptor. Classes without one have
            // their members written straight into the current parent.
            if (shouldOutput(baseIr))
                visitDefault(baseIr, getElementName(baseIr));
        }

        @Override public void acceptBox(BoxIr boxIr)
        {
            // The box layout is visited as an extra inside the box's own element, so its gui
            // params are written after the box's members within that element.
            if (shouldOutput(boxIr))
                visitDefault(boxIr, getElementName(boxIr), boxIr.boxLayout());
        }

        private String getElementName(BaseIr baseIr)
        {
            ElementDescriptor desc = baseIr.getClass().getAnnotation(ElementDescriptor.class);
            return desc != null ? desc.name() : null;
        }

        /**
         * Order matters: push the element, push the item, write the members, write the extras,
         * then pop the item and the element in reverse. The inherited acceptBase is called so this
         * override is not entered again.
         */
        private void visitDefault(BaseIr irObj, String elementName, IrObj ... extras)
        {
            if (elementName != null)
                pushElement(Xml.addElement(getParent(), elementName));
            pushItem(irObj);
            super.acceptBase(irObj);
            for (IrObj extra : extras)
                extra.visit(this);
            popItem();
            if (elementName != null)
                popElement();
        }

        private void visitApp(AppIr appIr, String elementName)
        {
            if (elementName != null)
                pushElement(Xml.addElement(getParent(), elementName));

            // Pushed so that guids built during the sorted visit include the app's segment.
            pushItem(appIr);

            // Visit the IR in sorted order.
            visitSortedAppIr(appIr);

            popItem();
            popElement();
        }

        private boolean shouldOutput(IrObj baseObj)
        {
            // Consulted for whole objects. Attributes are filtered separately through
            // shouldOutputAttribute.
            return transform == null || transform.shouldOutputObject(baseObj);
        }

        public void write(String name, Loc<?> value)
        {
            // Null values and values whose string form is empty are skipped. The guid joins this
            // writer's guid and the param name with dots.
            if (value != null && shouldWriteValue(value.toString()))
                createParamElement(
                        name,
                        value.toString(),
                        Util.dotSeparate(getGuid(), Util.dotSeparate(name)));
        }

        private void createParamElement(String name, String value, String guid)
        {
            createElement("param", name, value, guid, false);
        }

        private void createElement(String tag, String name, String value, String guid, boolean escape)
        {
            // The name goes through getName, and a null value becomes an empty string. Escaping is
            // applied only when the caller asks for it, which in this class means Attr properties.
            Element paramElt = Xml.addElement(getParent(), tag);
            paramElt.setAttribute("name", getName(name));
            paramElt.setAttribute("value", value == null ? "" : (escape ? escapeParamSyntax(value) : value));
            writeGuid(paramElt, null, guid);
        }

        private void writeLegacy(Map<String,LocatedString> legacy)
        {
            for (Entry<String, LocatedString> entry : legacy.entrySet())
                write(entry.getKey(), entry.getValue());
        }

        public void writeGuid(Element element, String paramName, String guidString)
        {
            // Writes nothing when no guid base was given or when the computed guid is empty.
            if (getGuid() == null || Util.isEmpty(guidString))
                return;

            String completeAttributeName;
            // Attributes and text content get a per-param key, "gui-id-" plus the param name,
            // because several can share one element. Param and property elements each carry a
            // plain "gui-id".
            if (!Util.isEmpty(paramName))
                completeAttributeName = "gui-id-" + paramName;
            else
                completeAttributeName = "gui-id";

            setAttribute(element, completeAttributeName, guidString);
        }

        public void setAttribute(Element element, String name, LocatedString value)
        {
            setAttribute(element, name, LocatedString.unwrap(value));
        }

        public void setAttribute(Element element, String name, String value)
        {
            // Empty values are never set as attributes. The transform is asked by attribute name,
            // with the current top item as context.
            if (shouldWriteValue(value) && (transform == null || transform.shouldOutputAttribute(name, getTop())))
                element.setAttribute(name, value == null ? "" : value);
        }

        public void writeToAttribute(Attr param)
        {
            if (shouldWriteValue(param))
            {
                // The value goes on the current parent, meaning the object's own element, and not
                // on a new child element.
                setAttribute(getParent(), param.getParamName(), param.getSerializedString());
                writeGuid(getParent(), param.getParamName(), guid(getGuid()));
            }
        }

        public void writeToCData(Attr param)
        {
            if (shouldWriteValue(param))
            {
                // Setting the text content removes every existing child node of the parent and
                // replaces them with a single text node.
                getParent().setTextContent(param.getSerializedString());
                writeGuid(getParent(), param.getParamName(), guid(getGuid()));
            }
        }

        /**
         * Checks if the specified attribute has a non default value.  If so write it, otherwise
         * we don't want to store an empty string or an explicit default value.
         *
         * @param param attribute to check
         * @return true if attribute should be written out.
         */
        private boolean shouldWriteValue(Attr param)
        {
            // Module params are always written, even when empty. Any other attribute is written
            // only when it is set, and only if its descriptor asks for defaults to be serialized
            // or its value differs from the default.
            return param.isModuleParam()
                || (!param.isEmpty() && (param.getDesc().serializeDefault()
                        || !param.get().equals(param.getDefaultValue())));
        }

        /**
         * Checks if the specified attribute value has a non empty string.
         *
         * @param value attribute value to check
         * @return true if attribute value should be written out.
         */
        private boolean shouldWriteValue(CharSequence value)
        {
            return !Util.isEmpty(value);
        }

        @Override
        public String guid(String base, Object ... valueSegments)
        {
            // ArrayDeque.push adds at the head, so descendingIterator walks the visit stack from
            // the outermost item inward.
            return guidStack(base, visitStack.descendingIterator(), valueSegments);
        }
    }

    /**
     * Use this class to read an IR object from XML format.
     */
    public static class In extends XmlBaseVisitorIr<StreamBaseException>
    {
        static
        {
            // Registers the simple types and the four compound types with a DataType.Checklist.
            // Those four compound types are exactly the cases that acceptSchemaFieldType reads
            // beyond the type itself.
            DataType.Checklist check = new DataType.Checklist();
            check.check(DataType.SIMPLE_TYPES);
            check.check(DataType.TUPLE, DataType.LIST,
                    DataType.CAPTURE, DataType.FUNCTION);
            check.finishedRegistering();
        }

        /**
         * Set once in the constructor and not moved as elements are pushed. Values that this
         * reader builds itself and errors from nothingWasProvided all point here.
         */
        private Location location;
        /**
         * Non-null only with the map constructor. attrs() then always returns this map, and no XML
         * elements are consulted.
         */
        private Map<String, LocatedString> rawParams;
        /**
         * Null means the whole tree is parsed. Otherwise acceptBase throws ParsingStopException
         * whenever the stop says so.
         */
        private ParsingStop parsingStop;

        /**
         * Simple entry point to read XML params from an {@link IrObj}
         *
         * @param parent XMl element to read parameters from.
         * @param irObj obj to put parameters into
         * @throws StreamBaseException
         */
        public static void visit(
                Element parent, IrObj irObj) 
            throws StreamBaseException
        {
            visit(parent, irObj, null);
        }

        public static void visit(
                Element parent, IrObj irObj, ParsingStop stop) 
            throws StreamBaseException
        {
            try
            {
                // A ParsingStopException unwinds the whole visit and is caught here. An early stop
                // therefore returns normally, leaving irObj filled only up to the point where
                // parsing stopped.
                irObj.visit(new In(parent, stop));
            }
            catch (ParsingStopException pse)
            {   // Will be thrown if the parsing stops early.  Swallow it.
            }
        }

        public static <Ir extends IrObj> Ir readFromElement(Element elt, Class<Ir> clazz) throws StreamBaseException
        {
            // Passes the element's location into the new instance so that its values and errors
            // refer to this node.
            Ir irObj = Util.newInstanceForClass(clazz, XmlLocation.forNode(elt));
            visit(elt, irObj);
            return irObj;
        }

        public static AppIr readApplicationDoc(Document doc) throws StreamBaseException
        {
            // Starts at the root whatever its tag is. acceptApp then decides whether the content
            // sits in a modify/add block.
            return readFromElement(doc.getDocumentElement(), AppIr.class);
        }

        /**
         * Constructor that reads from an XML element
         *
         * @param parent XMl element to read parameters from
         * @param stop optional check for stopping the parse early
         * @throws XmlParsingException
         */
        public In(Element parent, ParsingStop stop)
            throws XmlParsingException
        {
            this.location = XmlLocation.forNode(parent);
            pushElement(parent);
            parsingStop = stop;
        }

        /**
         * Constructor that reads from a map of raw parameters
         *
         * @param rawParams map of parameters that we read from
         * @param location Location where read from.
         */
        public In(Map<String, LocatedString> rawParams,
                LocatedItem location)
        {
            // No element is pushed by this constructor, so getParent() returns null for this
            // reader.
            this.location = location.getLocation();
            this.rawParams = rawParams;
        }

        public Location getLocation()
        {
            return location;
        }

        public Map<String, LocatedString> attrs()
        {
            // Params come from one of three sources in this order: the raw map, the legacy map of
            // the outermost BaseOpParamsIr on the visit stack, or a new map built from the
            // parent's param children. Only the first two keep removals made by read() between
            // calls, because the third builds a fresh map each time.
            Map<String, LocatedString> ret = rawParams;
            if (ret == null)
            {
                BaseOpParamsIr baseOpParams = topItemOfType(BaseOpParamsIr.class);
                if (baseOpParams != null)
                    ret = baseOpParams.getLegacyParams();
                else
                    ret = readParamElements(getParent());
            }
            return ret;
        }
        
        /**
         * Returns the earliest pushed item on the visit stack that has the specified class.
         */
        private <T extends IrObj> T topItemOfType(Class<T> clazz)
        {
            // Walks from the oldest item to the newest, because push adds at the head of the
            // deque.
            for (StackItem pair : Util.iter(visitStack.descendingIterator()))
            {
                if (clazz.isAssignableFrom(pair.params().getClass()))
                {
                    @SuppressWarnings("unchecked")
                    T ret = (T)pair.params();
                    return ret;
                }
            }
            return null;
        }
        
        /**
         * Returns the most recently pushed item on the visit stack that has the specified class.
         */
        @SuppressWarnings("unchecked")
        private <T extends IrObj> T bottomItemOfType(Class<T> clazz)
        {
            // Walks from the newest item to the oldest, the opposite direction to topItemOfType.
            for (StackItem pair : Util.iter(visitStack.iterator()))
            {
                if (clazz.isAssignableFrom(pair.params().getClass()))
                {
                    @SuppressWarnings("unchecked")
                    T ret = (T)pair.params();
                    return ret;
                }
            }
            return null;
        }

        public static Map<String, LocatedString> readParamElements(Element parent)
        {
            return readParamElements(parent, "param", /*excludeGuiParams*/true);
        }
        
        private static Map<String, LocatedString> readParamElements(Element parent, String paramTag, boolean excludeGuiParams)
        {
            List<Element> paramList = Xml.findAllElements(parent, paramTag);
            // A TreeMap, so params are sorted by name. A later element with the same name
            // overwrites an earlier one.
            Map<String, LocatedString> ret = new TreeMap<String, LocatedString>();
            for (Element element : paramList)
            {
                try
                {
                    String key = Xml.attribute(element, "name",  Xml.NOT_REQUIRED);
                    LocatedString value = Xml.attributeLoc(element, "value",  Xml.NOT_REQUIRED);
                    // Elements missing a name or value are skipped. When gui params are excluded,
                    // names starting with "gui:" are dropped, except gui:color, which is matched
                    // ignoring case. For example, gui:x is dropped and GUI:COLOR is kept. The
                    // prefix check is case-sensitive, so Gui:x is kept.
                    if (key != null && value != null && ("gui:color".equalsIgnoreCase(key) || !excludeGuiParams || !key.startsWith("gui:")))
                        ret.put(key, value);
                }
                catch (XmlParsingException e)
                {
                    // Wrapping the exception keeps this static helper free of checked exceptions.
                    throw new RuntimeException(e);
                }
            }
            return ret;
        }
        
        private Map<String, LocatedString> readParamElements(Element parent, boolean excludeGuiParams)
        {
            return readParamElements(parent, "param", excludeGuiParams);
        }

        public void required(String... names) throws TypecheckException
        {
            // Each name missing from attrs() is passed to nothingWasProvided with flags 0 and no
            // friendly name.
            for (String name : names)
                if (!this.attrs().containsKey(name))
                    nothingWasProvided(0, name, null);
        }

        public void nothingWasProvided(int flags, String name, String friendlyName) throws TypecheckException
        {
            Util.nothingWasProvided(flags, name, friendlyName, getLocation());
        }

        @Override
        public void acceptAggregateParams(AggregateParamsIr params)
            throws StreamBaseException
        {
            // The upgraded map is set directly, and then acceptBase is called instead of
            // acceptBaseOpParams. acceptBaseOpParams would replace these legacy params with a
            // fresh, un-upgraded read.
            params.setLegacyParams(AggregateParamsXml.upgradeParams(readParamElements(getParent())));
            acceptBase(params);
        }

        @Override
        public void acceptTargetList(TargetListIr targetList)
            throws StreamBaseException
        {
            // Pushed so that TargetListXml sees the target list as the top item while it reads.
            pushItem(targetList);
            TargetListXml.read(this, targetList);
            popItem();
        }

        @Override
        public void acceptJdbcParams(JdbcParamsIr params)
            throws StreamBaseException
        {
            // Filling the legacy map first is what makes the "Schema" and "schema" checks below
            // possible. "Schema" holds a schema definition string, which is parsed into a value
            // schema. Lowercase "schema" holds a reference name.
            acceptBaseOpParams(params);
            // If we have the schema param, upgrade it to a value schema.
            if (attrs().containsKey("Schema"))
            {
                AttrString schemaString = new AttrString(new Desc<String>("Schema", ""), getLocation());
                schemaString.visit(this);
                params.resultSetSchemaRef().setSchema(new Schema(schemaString.get()));
                // Removed explicitly so it is not also kept among the legacy params, which
                // Out.acceptBaseOpParams writes back out.
                params.getLegacyParams().remove("Schema");
            }
            else if (attrs().containsKey("schema"))
            {
                params.resultSetSchemaRef().setRefName(params.getLegacyParams().remove("schema"));
            }
            upgradeSchemaRef(params.resultSetSchemaRef());
        }

        @Override
        public void acceptUnionParams(UnionParamsIr params)
            throws StreamBaseException
        {
            acceptBaseOpParams(params);
            // If we have the schema param, upgrade it to a value schema.
            if (params.getLegacyParams().containsKey("schema"))
            {
                // remove both returns the legacy value and drops it, so Out does not write it
                // again as a legacy param.
                params.schemaRef().setSchemaName(params.getLegacyParams().remove("schema"));
                upgradeSchemaRef(params.schemaRef());
            }
        }

        @Override
        public void acceptGatherParams(GatherParamsIr params)
            throws StreamBaseException
        {
            acceptBaseOpParams(params);
            // Each upgrade runs only when its own needsUpgrade check asks for it, so
            // current-format gather params pass through unchanged.
            if (params.needsUpgrade())
                GatherParamsXml.upgrade(this, params);
            if (params.getTargetList().needsUpgrade())
                GatherParamsXml.upgradeTargetList(this, params);
        }

        @Override
        public void acceptQueryOperatorParams(QueryOperatorParamsIr params)
            throws StreamBaseException
        {
            super.acceptQueryOperatorParams(params);
            // Old files could have blank old fields
            if (params.getUpdateTargetList().getSection("old") != null)
                params.getUpdateTargetList().removeFieldSection("old");
        }

        @Override
        public void acceptMultiplicity(MultiplicityIr multiplicity)
            throws StreamBaseException
        {
            // Pushed so that MultiplicityXml reads with the multiplicity as the top item, which
            // matches Out's push in the same place.
            pushItem(multiplicity);
            MultiplicityXml.read(this, multiplicity);
            popItem();
        }

        @Override
        public void acceptClusterAware(ClusterAwareIr clusterAware)
            throws StreamBaseException
        {
            pushItem(clusterAware);
            ClusterAwareXml.read(this, clusterAware);
            popItem();
        }

        @Override
        public void acceptSchema(SchemaIr schema) throws StreamBaseException
        {
            super.acceptSchema(schema);
            // The description may be stored as a property of the schema, and not a param
            if (!schema.description().valueExplicitlySet())
            {
                // Property elements named "gui:" are excluded here just as param elements are.
                Map<String, LocatedString> properties = readParamElements(getParent(), "property", true);
                schema.description().set(properties.get(schema.description().getParamName()));
            }

            // An auto-generated anonymous schema name is dropped when we're not inside an app.
            if (!schema.name().isEmpty() && 
                    Util.isAutoGeneratedAnonymousSchemaName(schema.getName()))
            {
                // topItemOfType returns null only when no AppIr is anywhere on the visit stack,
                // for example when a schema is read on its own through readFromElement.
                if (topItemOfType(AppIr.class) == null)
                    schema.name().set((String)null);
            }
        }

        @Override
        public <R extends NamedIrObj, P> void acceptReference(
                ReferenceIr<R, P> referenceIr) throws StreamBaseException
        {
            super.acceptReference(referenceIr);
            // Grab the reference name or the private object based on which one is set
            if (referenceIr.isNamed())
                referenceIr.setRefName(referenceIr.getRefName());
            else if (referenceIr.isPrivate())
                referenceIr.setPrivate(referenceIr.getPrivate());
            else
                referenceIr.clear();
        }

        @Override
        public void acceptSchemaRef(SchemaReferenceIr schemaRef)
            throws StreamBaseException
        {
            acceptReference(schemaRef);
            upgradeSchemaRef(schemaRef);
        }

        private void upgradeSchemaRef(SchemaReferenceIr schemaRef)
        {
            // Upgrade anonymous schema references to private schemas
            String schemaName = schemaRef.getSchemaName();
            if (schemaRef.isNamed() && Util.isAutoGeneratedAnonymousSchemaName(schemaName))
            {
                // Find a parent App
                AppIr appIr = bottomItemOfType(AppIr.class);
                if (appIr != null)
                {
                    SchemaIr privateSchema = appIr.schemas().getByName(schemaName);
                    if (privateSchema != null)
                    {
                        try
                        {
                            // The reference gets its own clone, so later changes do not reach the
                            // app's schema. If cloning fails, a warning is logged and an empty
                            // schema is used.
                            schemaRef.setPrivate(
                                    IrUtil.clone(privateSchema, getLocation()));
                        }
                        catch (CloneNotSupportedException e)
                        {
                            Msg.warn(e);
                            schemaRef.setPrivate(new SchemaIr(getLocation()));
                        }
                    }
                    // If we didn't find the private schema in the app, make an empty stand in.
                    else
                    {
                        schemaRef.setPrivate(new SchemaIr(getLocation()));
                        Msg.warn("Could not find private schema reference {0}", Util.quote(schemaName));
                    }
                }
            }
        }

        @Override
        protected void acceptBaseOpParams(BaseOpParamsIr baseParams) throws StreamBaseException
        {
            // Fills the legacy map before the members are read. While baseParams is on the visit
            // stack, attrs() returns this map, so each member's read removes its param. Whatever
            // is left stays as legacy params, and Out writes those back.
            baseParams.setLegacyParams(readParamElements(getParent(), true));
            acceptBase(baseParams);
        }

        @Override
        public void acceptBase(BaseIr irObj) throws StreamBaseException
        {
            String elementName;
            
            // Checked before anything is read, so a stop here leaves this object untouched.
            if (parsingStop != null && parsingStop.shouldStopBeforeParsing(irObj))
                throw new ParsingStopException();
            
            ElementDescriptor descriptor = irObj.getClass().getAnnotation(ElementDescriptor.class);
            // A class without a descriptor is read from the current element.
            elementName = (descriptor != null ? descriptor.name() : null);
            visitDefault(irObj, elementName);
            
            if (parsingStop != null && parsingStop.shouldStopAfterParsing(irObj))
                throw new ParsingStopException();
        }

        /**
         * Visits the object once for each child element with the given name, or in place
         * if there is no element name or we are already at that element.
         */
        private void visitDefault(BaseIr irObj, String elementName) throws StreamBaseException
        {
            // When the object has a descriptor name and the current element has a different tag,
            // the object is read once for each matching child. If there are no matching children,
            // it is not read at all. If the current element already has that tag, the object is
            // read once in place.
            boolean visited = false;

            // We may need to look one level down to continue parsing.
            if (elementName != null && !getParent().getTagName().equals(elementName))
            {
                visited = true;
                for (Element child : Xml.elementsIter(getParent(), elementName))
                {
                    pushElement(child);
                    pushItem(irObj);
                    // Moves the object's location to each matched child in turn, so after the loop
                    // it refers to the last one.
                    irObj.setLocation(XmlLocation.forNode(child));
                    super.acceptBase(irObj);
                    popItem();
                    popElement();
                }
            }
            if (!visited)
            {
                pushItem(irObj);
                super.acceptBase(irObj);
                popItem();
            }
        }

        @Override public void acceptListStringParam(ListStringParamIr listParam)
        {
            readList(listParam.getName(), listParam);
        }

        @Override public void acceptNamedValueMap(NamedValueMapIr valueMap)
        {
            readMap(valueMap);
        }

        @Override
        public void acceptBoxLayout(BoxLayoutIr boxLayout)
        {
            // Gui params are included here, because bounds and bends are gui: params that the
            // other reads filter out.
            Map<String, LocatedString> attrs = readParamElements(getParent(), false);
            boxLayout.setBounds(
                    readBoundsParam("gui:x", boxLayout.getX(), attrs),
                    readBoundsParam("gui:y", boxLayout.getY(), attrs),
                    readBoundsParam("gui:width", boxLayout.getWidth(), attrs),
                    readBoundsParam("gui:height", boxLayout.getHeight(), attrs));

            for (Entry<String, LocatedString> entry : attrs.entrySet())
            {
                String id = entry.getKey();
                String value = LocatedString.unwrap(entry.getValue());
                if (!Util.isEmpty(value) && id.startsWith("gui:bends"))
                {
                    try
                    {
                        // Examples of the name handling: gui:bends gives index 0, gui:bends:3
                        // gives index 2, and gui:bends:0 is clamped to 0. When the text after the
                        // colon is not a number, the index stays 0, and entries whose remaining
                        // text starts with "dataref" are skipped.
                        id = id.substring("gui:bends".length());
                        int index = 0;
                        if (id.length() > 0 && id.startsWith(":"))
                        {
                            id = id.substring(1);
                            try
                            {
                                index = Math.max(Integer.parseInt(id) - 1, 0);
                            }
                            catch (NumberFormatException e)
                            {
                                // We expect this to fail if we're an old bend format.
                                Msg.debug2(e);
                            }
                        }
                        if (!id.startsWith("dataref"))
                            boxLayout.setBends(index,
                                    boxLayout.parseBendString(value));
                    }
                    catch (NumberFormatException nfe)
                    {
                        // Catches a NumberFormatException that escapes the block, which the inner
                        // catch does not cover. It is logged as a warning and that entry is
                        // skipped.
                        Msg.warn(nfe);
                    }
                }
            }
        }

        private int readBoundsParam(String paramName, int defaultValue, Map<String, LocatedString> attrs)
        {
            LocatedString value = attrs.get(paramName);
            int ret = defaultValue;
            if (value != null)
            {
                try
                {
                    // Parsed as a double and rounded, so "12.6" becomes 13. A value that cannot be
                    // parsed leaves the default, which is the layout's current value.
                    Double d = Double.parseDouble(value.getString());
                    // Round to prevent minor floating point drift.
                    ret = (int)Math.round(d);
                }
                // Catch and ignore errors.
                catch (NumberFormatException e)
                {
                }
            }
            return ret;
        }

        @Override public void acceptNamedValueExprArray(NamedValueExprArrayIr valueMap)
        {
            readMapExprArray(valueMap);
        }

        @Override public <ListElement extends IrObj> void acceptListIrObjs(ListIrObjs<ListElement> list)
            throws StreamBaseException
        {
            read(list);
        }

        @Override
        public void acceptTableSchemas(TableSchemaIrs tableSchemaIrs)
            throws StreamBaseException
        {
            super.acceptTableSchemas(tableSchemaIrs);
            // Read the table schemas into a separate list, then add those to the
            // table schema list.
            ListIrObjs<TableSchemaIr> tableSchemas = 
                new ListIrObjs<>(ListDesc.create(TableSchemaIr.class), tableSchemaIrs);
            tableSchemas.visit(this);
            for (TableSchemaIr ts : tableSchemas)
                tableSchemaIrs.add(ts);
        }

        @Override
        public void acceptSchemaFieldType(SchemaFieldTypeIr schemaFieldType)
            throws StreamBaseException
        {
            pushItem(schemaFieldType);
            schemaFieldType.dataType().visit(this);
            // The type that was read is applied through setDataType before any type-specific part
            // is read.
            schemaFieldType.setDataType(schemaFieldType.dataType().get());

            if (!schemaFieldType.dataType().isEmpty())
            {
                switch (schemaFieldType.dataType().get())
                {
                    case TUPLE:
                        schemaFieldType.tupleSchemaRef().visit(this);
                        break;
                    case LIST:
                        // element-type is optional. A LIST with no such child keeps whatever
                        // element type it already had.
                        Element elementTypeElt = Xml.onlyTag(getParent(), "element-type", Xml.NOT_REQUIRED);
                        if (elementTypeElt != null)
                        {
                            pushElement(elementTypeElt);
                            SchemaFieldTypeIr elementType = 
                                new SchemaFieldTypeIr(XmlLocation.forNode(elementTypeElt));
                            elementType.visit(this);
                            // The element type is read into a fresh SchemaFieldTypeIr and then
                            // stored, with element-type as the current parent during the read.
                            schemaFieldType.elementType().get().set(elementType);
                            popElement();
                        }
                        break;
                    case CAPTURE:
                        schemaFieldType.captureName().visit(this);
                        break;
                    case FUNCTION:
                        // Read the arguments to the function
                        schemaFieldType.argumentSchemaRef().visit(this);
                        // The return child is optional. Without it the return type is left unread.
                        Element returnTypeElt = Xml.onlyTag(getParent(), "return", Xml.NOT_REQUIRED);
                        if (returnTypeElt != null)
                        {
                            pushElement(returnTypeElt);
                            schemaFieldType.returnType().visit(this);
                            popElement();
                        }
                        break;
                    default:
                        break;
                }
            }
            popItem();
        }

        @Override
        public void acceptJavaInstanceParams(JavaParamsIr.InstanceParams instanceParams)
            throws StreamBaseException
        {
            // Java instance names and values can be almost anything.  Just read everything
            // into the list the way we find it.
            Map<String, LocatedString> attrs = attrs();
            for (Entry<String, LocatedString> entry : attrs.entrySet())
                instanceParams.put(LocatedString.wrap(entry.getKey()), entry.getValue());
            // When this map is the operator's legacy map, clearing it stops Out from writing these
            // entries a second time as legacy params.
            attrs.clear();
        }

        @Override
        public void acceptOperator(OperatorIr operatorIr)
            throws StreamBaseException
        {
            super.acceptOperator(operatorIr);
            // The params object is chosen from the resolved operator type and then read from the
            // same element as the operator before it is linked in.
            OpParamsIr params = ParamsFactoryIr.createParamsForDeserialize(
                    getOperatorType(operatorIr), getParent());
            params.visit(this);
            operatorIr.opParams().setReference(params);
        }

        private LocatedString getOperatorType(OperatorIr operatorIr)
        {
            // Get the type as stored in the XML.
            LocatedString type = operatorIr.type().getLocated();
            // Inside an application, let the application resolve the operator type.
            AppIr app = topItemOfType(AppIr.class);
            // The outermost app on the visit stack resolves the type. Outside an app, the type
            // stored in the XML is used as it is.
            if (app != null)
                type = app.getOperatorType(operatorIr);
            return type;
        }

        @Override
        public void acceptBox(BoxIr boxIr) throws StreamBaseException
        {
            super.acceptBox(boxIr);
            // The layout is read after the box's members and from the same element, which matches
            // where Out.acceptBox writes it.
            boxIr.boxLayout().visit(this);
        }

        @Override
        public void acceptErrorInputStream(ErrorInputStreamIr errorInputStream)
            throws StreamBaseException
        {
            // Like visitDefault, the same object is read once for each error-input-stream child,
            // and its location moves with each one.
            if (!getParent().getTagName().equals("error-input-stream"))
            {
                for (Element child : Xml.elementsIter(getParent(), "error-input-stream"))
                {
                    pushElement(child);
                    errorInputStream.setLocation(XmlLocation.forNode(child));
                    acceptBox(errorInputStream);
                    popElement();
                }
            }
            else
                acceptBox(errorInputStream);
        }

        @Override
        public void acceptBasePort(BasePortIr port)
            throws StreamBaseException
        {
            super.acceptBasePort(port);
            // A port with no explicit number takes its list index plus one, so the item at index 2
            // becomes port 3.
            if (port.port1Based().isEmpty())
                port.port1Based().set(getListContext().index + 1);
        }
        
        @Override
        public void acceptDataConstruct(DataConstructIr dataConstruct) throws StreamBaseException
        {
            super.acceptDataConstruct(dataConstruct);
            // The data params class is chosen from the "type" attribute on the current element.
            BaseIr dataParams = DataParamsFactoryIr.createParams(Xml.attributeLoc(getParent(), "type"));
            dataParams.visit(this);
            dataConstruct.setDataParams(dataParams);
        }
        
        @Override
        public void acceptApp(AppIr appIr) throws StreamBaseException
        {
            Element modifyElt; 
            // If the parent tag is "modify", we are reading in a modify block
            if ("modify".equals(getParent().getTagName()))
                modifyElt = getParent();
            // Otherwise, look for a modify block under the parent
            else 
                modifyElt = Xml.onlyTag(getParent(), "modify", Xml.NOT_REQUIRED);
            
            // A modify block may be the current element or a child of it. In either case it must
            // contain an add element, because onlyTag is called here without NOT_REQUIRED.
            if (modifyElt != null)
            {
                appIr.version().visit(this);
                Element appElt = Xml.onlyTag(modifyElt, "add");
                pushElement(appElt);
                // The add element is already on top, so visitDefault reads the app in place and
                // does not search for add children.
                visitDefault(appIr, "add");

                // Must run before popElement, because it scans the children of the current parent,
                // which here is the add element.
                buildLoadOrderList(appIr);
                popElement();
            }
            else
            {
                appIr.version().visit(this);
                acceptBase(appIr);
                // Build a list of the boxes we put into the Application,
                // in the same order as they were written.
                buildLoadOrderList(appIr);
            }
            // Runs last. Until this point, upgradeSchemaRef could still look up anonymous schemas
            // in the app's schemas list, which this call clears.
            upgradeSchemas(appIr);
        }

        public void buildLoadOrderList(AppIr app) throws StreamBaseException
        {
            // Groups the boxes by name in lists that keep the order in which they were read. Boxes
            // that share a name can therefore be matched to elements by position.
            Multimap<String, BoxIr> elementToIrParamMap = Multimaps.newListMultimap(new HashMap<>(),
                    new Supplier<List<BoxIr>>() {public List<BoxIr> get(){ return Lists.newArrayList();}});
            for (BoxIr irObj : app.boxes())
                elementToIrParamMap.put(irObj.name().get(), irObj);
            // Iterate through all the box-like nodes that we deserialized
            for (Element childElt : Xml.elementsIter(getParent()))
            {
                String tagName = childElt.getTagName();
                // Only these tags are matched, and any other child element is ignored. Child
                // elements are taken in document order.
                if ("box".equals(tagName) 
                        || "extension-point".equals(tagName) 
                        || "data".equals(tagName)
                        || "module-reference".equals(tagName)
                        || "output-stream".equals(tagName)
                        || "stream".equals(tagName)
                        || "window".equals(tagName) 
                        || "error-output-stream".equals(tagName))
                {
                    // Look up the boxes with the element's name; boxes sharing a name
                    // are taken in the order they were added.
                    Collection<BoxIr> items = elementToIrParamMap.get(childElt.getAttribute("name"));
                    if (!Util.isEmpty(items))
                    {
                        // Grab the first item out of the list and link it in.
                        Iterator<BoxIr> iterator = items.iterator();
                        app.addBoxToLoadOrder(iterator.next());
                        // Removing the matched box means a second element with the same name gets
                        // the second box. For example, two box elements both named "a" map to the
                        // first and second boxes named "a", in that order.
                        iterator.remove();
                    }
                    else
                    {
                        Msg.debug("No mapping for " + childElt);
                    }
                }
            }
            // Checked only when assertions are enabled: whenever a load order exists, every box in
            // the app must appear in it.
            assert app.getBoxLoadOrder() == null || 
                Iterables.size(app.boxes()) == app.getBoxLoadOrder().size(); 
        }
        
        @Override
        public void acceptModuleMetadataProperties(ModuleMetadataIr.MetaProperties metaProperties) throws StreamBaseException
        {
            Map<String, LocatedString> properties = readParamElements(getParent(), "property", /*excludeGuiParams*/true);
            for (Entry<String, LocatedString> entry : properties.entrySet())
                metaProperties.put(LocatedString.wrap(entry.getKey(), entry.getValue()), entry.getValue());
        }

        @Override
        public <Ir extends IrObj> void acceptObjPtr(ObjPtrIr<Ir> objPtr)
            throws StreamBaseException
        {
            Class<Ir> itemClass = objPtr.getItemClass();
            ElementDescriptor desc = itemClass.getAnnotation(ElementDescriptor.class);
            // && binds tighter than ||. The pointee is created when its descriptor element is
            // present, or, for AppIr only, when a modify child is present. Otherwise the pointer
            // is left unset.
            if (desc != null && itemExists(desc.name())
                    || itemClass == AppIr.class && itemExists("modify"))
            {
                Ir p = Util.newInstanceForClass(itemClass, getLocation());
                p.visit(this);
                objPtr.setReference(p);
            }
        }

        @Override
        public void acceptPrimaryIndex(PrimaryIndexIr primaryIndex)
                throws StreamBaseException
        {
            // If the child is named primary-index, then use default parsing.  Otherwise, use
            // old style parsing.
            if (!Xml.findAllElements(getParent(), "primary-index").isEmpty())
            {
                super.acceptPrimaryIndex(primaryIndex);
            }
            else
            {
                // The old layout has a primary-index-type param defaulting to BTREE and an indexed
                // key list. Both are read through the normal attribute and list paths.
                EnumDesc<IndexType> indexTypeEnumDesc = 
                    EnumDesc.create("primary-index-type", IndexType.BTREE);
                ListDesc<LocatedString> KEY = 
                    ListDesc.createParam("key", LocatedString.class);
                AttrEnum<IndexType> primaryIndexType = 
                    new AttrEnum<IndexType>(indexTypeEnumDesc, primaryIndex);
                ListStringParamIr key = new ListStringParamIr(KEY, location);
                primaryIndexType.visit(this);
                key.visit(this);
                primaryIndex.indexType().set(primaryIndexType);
                primaryIndex.setKey(key);
            }
        }

        @Override
        public void acceptQueryDataParams(QueryDataParamsIr params)
                throws StreamBaseException
        {
            super.acceptQueryDataParams(params);
            upgradeLegacySharing(params);
            // Reached only when no table schema was read. A legacy "schema" param then becomes a
            // private TableSchemaIr, whose schema reference is upgraded and whose indexes are read
            // from the same element.
            if (params.tableSchemaRef().isEmpty())
            {
                AttrString schema = new AttrString(new Desc<String>("schema"), params);
                schema.visit(this);
                // If there's no schema, there's no entry.
                if (!schema.isEmpty())
                {
                    // Otherwise make a private schema reference and make it so it doesn't
                    // get re-upgraded.  Don't forget to deserialize primary and secondary index.
                    TableSchemaIr tableSchemaIr = new TableSchemaIr(params.getLocation());
                    params.tableSchemaRef().setTableSchemaIr(tableSchemaIr);
                    tableSchemaIr.schemaRef().setSchemaName(schema.getLocated());
                    upgradeSchemaRef(tableSchemaIr.schemaRef());
                    tableSchemaIr.primaryIndex().visit(this);
                    tableSchemaIr.secondaryIndexes().visit(this);
                }
            }
            pushItem(params);
            // Old-style secondary indexes are searched for only when the table schema is private,
            // because that is where they are stored.
            if (params.tableSchemaRef().isPrivate())
                lookForOldSecondaryIndexes(
                        params.tableSchemaRef().getPrivate().secondaryIndexes());
            popItem();
        }

        private void upgradeLegacySharing(QueryDataParamsIr params)
                throws StreamBaseException
        {
            AttrEnum<TableSharingType> legacySharedTableAttr = 
                new AttrEnum<TableSharingType>(
                        EnumDesc.create("shared-table", TableSharingType.class),
                        params);
            legacySharedTableAttr.visit(this);
            TableSharingType legacySharedTable = legacySharedTableAttr.get();
            // A missing shared-table param reads as null and changes nothing. INPUT sets the
            // source type, OUTPUT sets shared, and INOUT sets both.
            if (legacySharedTable != null)
            {
                if (legacySharedTable == TableSharingType.INPUT || 
                        legacySharedTable == TableSharingType.INOUT)
                    params.sourceType().set(TableSourceType.INPUT);
                if (legacySharedTable == TableSharingType.OUTPUT || 
                        legacySharedTable == TableSharingType.INOUT)
                    params.shared().set(true);
            }
        }

        @Override
        public void acceptAppMaterializedWindowParams(WindowsParamsIr params) throws StreamBaseException
        {
            super.acceptAppMaterializedWindowParams(params);
            upgradeLegacySharing(params);
            pushItem(params);
            if (params.primaryKeyPartition().isEmpty())
            {
                AttrString partitionBy = 
                    new AttrString(new Desc<String>("partition-by"), 
                            params.primaryKeyPartition());
                partitionBy.visit(this);
                if(!partitionBy.isEmpty())
                {
                    IndexIr primaryIndexIr = params.primaryKeyPartition();
                    // Split on commas without trimming, so "a,b" gives keys a and b, and "a, b"
                    // gives a and " b".
                    List<String> key = 
                        Arrays.asList(partitionBy.get().split(","));
                    primaryIndexIr.setKey(key, partitionBy);
                }
            }
            lookForOldSecondaryIndexes(
                    params.getSecondaryKeyFields());
            popItem();
        }

        /**
         * Unlike the query-data version, only shared is set here. INPUT has no effect on window
         * params.
         */
        private void upgradeLegacySharing(WindowsParamsIr params)
                throws StreamBaseException
        {
            AttrEnum<TableSharingType> legacySharedTableAttr = 
                new AttrEnum<TableSharingType>(
                        EnumDesc.create("shared-table", TableSharingType.class),
                        params);
            legacySharedTableAttr.visit(this);
            TableSharingType legacySharedTable = legacySharedTableAttr.get();
            if (legacySharedTable != null)
            {
                if (legacySharedTable == TableSharingType.OUTPUT || 
                        legacySharedTable == TableSharingType.INOUT)
                    params.shared().set(true);
            }
        }
        
        private void lookForOldSecondaryIndexes(ListIrObjs<SecondaryIndexIr> secondaryIndexes)
        {
            Map<String, LocatedString> attrs = attrs();
            // Runs only when no index elements were read and some params are left.
            if (secondaryIndexes.isEmpty() && !attrs.isEmpty())
            {
                // Numbering may start at 0 or 1 and stops at the first gap. For example, index.1,
                // index.2 and index.4 give two indexes, and index.4 is left unread.
                for (int i = skipZeroIfMissing(attrs, "index", 0);
                        attrs.containsKey(idxName("index", i));
                        i++)
                {
                    SecondaryIndexIr index = new SecondaryIndexIr(secondaryIndexes);
                    LocatedString name = attrs.remove(idxName("index", i));
                    List<LocatedString> key = Util.split(",", name);
                    LocatedString indexType = attrs.remove(idxName("index-type", i));
                    // A missing or unreadable index-type takes HASH as its fallback value, located
                    // at the new index.
                    Loc<IndexType> type = Util.extractEnumLoc(IndexType.class, indexType, Loc.wrap(IndexType.HASH, index));
                    index.setKey(key);
                    index.indexType().set(type);
                    secondaryIndexes.add(index);
                }
            }
        }

        private boolean itemExists(String name)
            throws XmlInterpretationException
        {
            // True when the current element has this tag, or when Xml.onlyTag finds a child
            // element with it.
            return getParent().getTagName().equals(name) ||
                Xml.onlyTag(getParent(), name, Xml.NOT_REQUIRED) != null;
        }

        /**
         * Accepts an attribute visitor.  Tries to resolve the name present in this class to
         * the value stored in the tree passed in from the reading application.
         *
         * @param attr attribute visitor to visit
         * @throws StreamBaseException
         */
        @Override
        public <ValueClass> void acceptAttr(Attr<ValueClass> attr)
            throws StreamBaseException
        {
            // Read the param from an attribute, CDATA, property or parameter under the node
            if (attr.getDesc().isXmlElementAttribute())
                readFromAttribute(attr);
            else if (attr.getDesc().isXmlCData())
                readFromCData(attr);
            else if (attr.getDesc().isProperty())
                readFromProperty(attr);
            else
                readFromParams(attr);
        }

        /**
         * Attempts to read and remove the parameter specified by the given name.
         *
         * @param name name of item to read
         * @param defaultValue value to use if we don't have one
         * @return value of the named param.
         */
        private LocatedString read(String name, String defaultValue)
        {
            // The matched entry is removed from the map. When the name is absent and a default is
            // given, the default is wrapped with the reader's location. Otherwise the result is
            // null.
            Map<String, LocatedString> paramMap = attrs();
            if (paramMap.containsKey(name))
                return paramMap.remove(name);
            if (defaultValue != null)
                return LocatedString.wrap(defaultValue, getLocation());
            return null;
        }

        /**
         <element-name> //Optional Block (if there)
            <listitem1>
                <param name="param-name1" value="param-value1"/>
                <param name="listname.0" value="item1"/>
                etc
            </listitem>
            <listitem2>
                <param name="param-name2" value="param-value2"/>
                etc
            </listitem>
            etc
        </element-name>
         * @throws StreamBaseException
         */
        private <T extends IrObj> void read(ListIrObjs<T> list)
            throws StreamBaseException
        {
            // Items found under more than one wrapper element with the descriptor name all end up
            // in this same list, in the order the wrappers are found.
            Element parent = getParent();
            ElementDescriptor desc = list.getClass().getAnnotation(ElementDescriptor.class);
            if (desc != null)
            {
                // If we're at the list element already, start putting list elements into our list.
                if (parent.getTagName().equals(desc.name()))
                {
                    readListItems(list, parent);
                }
                // Otherwise the elements are in the accompanying element
                // look for all the relevant elements and visit them.
                // We're looking for list elements buried beneath the current parent object,
                // so that's why we specify this name here, to avoid bleeding over 
                // into other possibly similar tags.
                else
                {
                    List<Element> listElements = Xml.findAllElements(parent, desc.name());               
                    for (Element listElt : listElements)
                    {
                        pushElement(listElt);
                        readListItems(list, listElt);
                        popElement();
                    }
                }
            }
            // Read into the current list, because this element handles it's own formatting.
            else
                readListItems(list, parent);
        }

        private <T extends IrObj> void readListItems(ListIrObjs<T> list, Element parent)
            throws StreamBaseException
        {
            // The list is pushed with a fresh ListContext, so each item reads its own index.
            pushItem(list, new BaseVisitorIr.ListContext(list));
            
            // We use the item class annotation instead of the class of the list contained because
            // the item class is what will be the element type present in the XML.
            if (list.getItemClass().isAnnotationPresent(ElementDescriptor.class))
            {
                ElementDescriptor subDesc = list.getItemClass().getAnnotation(ElementDescriptor.class);
                // Each item element found becomes one new list item, read with that element as the
                // current parent.
                List<Element> listItemElements = Xml.findAllElements(parent, subDesc.name());
                for (Element listItemElement : listItemElements)
                {
                    pushElement(listItemElement);
                    readAddToList(list, XmlLocation.forNode(listItemElement));
                    popElement();
                }
            }
            // Otherwise the situation is a little trickier.  Just read until we find a missing element,
            // then we'll stop and move on.
            else
            {
                Map<String, LocatedString> attrs = attrs();
                // Items without their own element are read while the list's name is still present
                // in the param map. The loop ends only once reading items has removed that name
                // from the map.
                if (!attrs.containsKey(getName(list.getName())))
                    getListContext().index++;
                while (attrs.containsKey(getName(list.getName())))
                    readAddToList(list, list);
            }
            popItem();
        }

        private <T extends IrObj> T readAddToList(ListIrObjs<T> list, LocatedItem location)
                throws StreamBaseException
        {
            // Each item is a new instance of the list's item class, read completely before it is
            // appended. The index is then advanced so that the next item sees the next position.
            T p = Util.newInstanceForClass(list.getItemClass(), location);
            p.visit(this);
            list.add(p);
            getListContext().index++;
            return p;
        }

        /**
         * MUST be called from the context of the list tag.
         */
        private void readMap(NamedValueMapIr map)
        {
            pushItem(map);
            String keyPrefix = map.getKeyPrefix();
            String valuePrefix = map.getValuePrefix();
            Map<String, LocatedString> attrs = attrs();
            // With keyPrefix k and params k.1, v.1, k.2 and v.2, k.0 is missing, so reading starts
            // at 1, reads two entries and stops at k.3. A missing value is stored as null.
            for (int i = skipZeroIfMissing(attrs, keyPrefix, 0);
                    attrs.containsKey(idxName(keyPrefix, i));
                    i++)
            {
                String keyName = idxName(keyPrefix, i);
                String valueName = idxName(valuePrefix, i);
                LocatedString key = read(keyName, null);
                LocatedString value = read(valueName, null);
                map.put(key, value);
            }
            popItem();
        }

        private void readMapExprArray(NamedValueMapIr map)
        {
            pushItem(map);
            String baseName = map.getName();
            Map<String, LocatedString> attrs = attrs();
            for (int i = skipZeroIfMissing(attrs, baseName, 0);
                    attrs.containsKey(idxName(baseName, i));
                    i++)
            {
                // The name param pairs with the value at the same index. For example, exprs.1 set
                // to "x+1" with no exprs-name.1 gives "x+1" as both key and value.
                String keyName = idxName(baseName + "-name", i);
                String valueName = idxName(baseName, i);
                LocatedString value = read(valueName, null);
                LocatedString key = read(keyName, null);
                if (key == null)
                    key = value;
                map.put(key, value);
            }

            popItem();
        }

        /**
         * Reads and removes the indexed items of the named list from the params.
         */
        private void readList(String name, List<LocatedString> list)
        {
            Map<String, LocatedString> attrs = attrs();
            // Each item that is read is removed from the map, and reading stops at the first
            // missing index.
            for (int i = skipZeroIfMissing(attrs, name, 0, DEFAULT_LIST_SEPARATOR); 
                    attrs.containsKey(idxName(name, i, DEFAULT_LIST_SEPARATOR)); 
                    i++)
            {
                LocatedString value = read(idxName(name, i, DEFAULT_LIST_SEPARATOR), null);
                list.add(value);
            }
        }

        private int skipZeroIfMissing(Map<String, LocatedString> attrs, String name, int i)
        {
            return skipZeroIfMissing(attrs, name, i, DEFAULT_LIST_SEPARATOR);
        }

        private int skipZeroIfMissing(Map<String, LocatedString> attrs, String name, int i, char separator)
        {
            // Returns i when name at index i is present, otherwise i + 1. This lets one loop read
            // lists numbered from 0 or from 1.
            if (!attrs.containsKey(idxName(name, i, separator)))
                i++;
            return i;
        }

        private void readFromAttribute(Attr<?> param)
                throws XmlParsingException
        {
            // The primary name is read first. After that, an alternate name that has a value is an
            // error if a value is already set. For example, setting both the primary and one
            // alternate throws, and so do two alternates set together. An alternate alone is
            // accepted.
            LocatedString value = Xml.attributeLoc(getParent(), param.getParamName());
            if (!Util.isEmpty(value))
                param.setFromString(value);
            if (!Util.isEmpty(param.getAltNames()))
            {
                for (String alt : param.getAltNames())
                {
                    if (alt.equals(param.getParamName()))
                        continue;
                    value = Xml.attributeLoc(getParent(), alt);
                    if (!Util.isEmpty(value))
                    {
                        if (param.valueExplicitlySet())
                            throw new XmlParsingException(
                                    value,
                                    Msg.format("Param {0} has redundant alternate value under name {1}",
                                            param.getParamName(), alt));
                        else
                            param.setFromString(value);
                    }
                }
            }
        }

        private void readFromProperty(Attr<?> param)
                throws XmlParsingException
        {
            // Only the first property with a matching name is used. Its value is unescaped, and it
            // is located at the reader's base location, not at the property element.
            for (Element prop : Xml.elementsIter(getParent(), "property"))
            {
                if (param.getParamName().equals(Xml.attribute(prop, "name")))
                {
                    pushElement(prop);
                    String description = unescapeParamSyntax(Xml.attribute(prop, "value"));
                    param.setFromString(LocatedString.wrap(description, getLocation()));
                    popElement();
                    break;
                }
            }
        }

        private void readFromCData(Attr<?> param)
            throws XmlParsingException
        {
            Element elem = getParent();
            // The whole text content is taken as it is, including any surrounding whitespace, and
            // is located at the element's text.
            param.setFromString(
                    LocatedString.wrap(
                            elem.getTextContent(),
                            XmlLocation.forNodeWithText(elem)));
        }

        private <ValueClass> void readFromParams(Attr<ValueClass> param)
        {
            // The primary name is read first, and then the alternates in order. The first one
            // found is used and removed, and any others are left in the map. Unlike attributes,
            // extra values under other names raise no error.
            LocatedString strValue = read(getName(param.getParamName()), null);
            if (strValue == null && !Util.isEmpty(param.getAltNames()))
            {
                for (String alt : param.getAltNames())
                {
                    strValue = read(getName(alt), null);
                    if (strValue != null)
                        break;
                }
            }
            if (strValue != null)
                param.setFromString(strValue);
        }

        /**
         * Manually remove schemas that used to exist, and add them as
         * shared schemas as required for new .xml formats.
         * 
         * @param appIr application to put upgraded schemas into
         */
        private void upgradeSchemas(AppIr appIr)
        {
            for (SchemaIr schemaIr : appIr.schemas())
            {
                // Non-private schemas move to the named schemas. Private ones are dropped from the
                // app's list, and references hold their own clones of them, made in
                // upgradeSchemaRef.
                if (!schemaIr.isPrivateSchema())
                    appIr.namedSchemas().add(schemaIr);
            }
            // Clear this list so we don't double serialize.
            appIr.schemas().clear();
        }
    }

    public static String idxName(String name, int index)
    {
        return idxName(name, index, DEFAULT_LIST_SEPARATOR);
    }

    public static String idxName(String name, int index, char separator)
    {
        // The index is joined to the name with the separator, as in the name.0 form.
        return Util.join(separator, name, index);
    }

    /**
     * Pairs a visited object with the list position in force when it was pushed. The visit stack
     * holds these for both reading and writing.
     */
    public static class StackItem implements GuidSegmentProvider
    {
        private IrObj irObj;
        private BaseVisitorIr.ListContext listContext;
        public StackItem(IrObj obj, BaseVisitorIr.ListContext listContext)
        {
            this.irObj = obj;
            this.listContext = listContext;
        }

        @Override
        public String getGuidSegment()
        {
            // Delegates to the object when it provides its own segment, otherwise returns null.
            if (params() instanceof GuidSegmentProvider)
                return ((GuidSegmentProvider)params()).getGuidSegment();
            return null;
        }

        public IrObj params()
        {
            return irObj;
        }

        public BaseVisitorIr.ListContext listContext()
        {
            return listContext;
        }

        @Override
        public String toString()
        {
            // Gives the object's string followed by the list index in brackets, for example
            // "x(3)". Either part is missing when it is null.
            String ret = "";
            if (irObj != null)
                ret = irObj.toString();
            if (listContext != null)
                ret = ret + "(" + listContext.index + ")";
            return ret;
        }
    }

    public abstract static class XmlBaseVisitorIr<T extends Exception> extends BaseVisitorIr<T>
    {
        /**
         * getParent() peeks at the head of this stack, so it returns null when the stack is empty.
         */
        protected Deque<Element> elementStack;
        protected Deque<StackItem> visitStack = new ArrayDeque<StackItem>();

        public XmlBaseVisitorIr()
        {
            elementStack = new ArrayDeque<Element>();
        }

        public Element getParent()
        {
            return elementStack.peek();
        }

        public IrObj getTop()
        {
            if (!visitStack.isEmpty())
                return visitStack.peek().params();
            return null;
        }

        @Override
        public BaseVisitorIr.ListContext getListContext()
        {
            if (!visitStack.isEmpty())
                return visitStack.peek().listContext();
            return null;
        }

        @Override
        public void pushListContext(BaseVisitorIr.ListContext context)
        {
            // Pushes the current top object again with a new context. popListContext pops that
            // entry, restoring the previous context.
            pushItem(getTop(), context);
        }

        @Override
        public void popListContext()
        {
            popItem();
        }
        
        public void pushItem(IrObj obj)
        {
            // Copies the current list context, so members of a list item see the item's index.
            pushItem(obj, this.getListContext());
        }

        public void pushItem(IrObj obj, BaseVisitorIr.ListContext ctxt)
        {
            visitStack.push(new StackItem(obj, ctxt));
        }

        public void pushElement(Element element)
        {
            elementStack.push(element);
        }

        public StackItem popItem()
        {
            return visitStack.pop();
        }

        public Element popElement()
        {
            return elementStack.pop();
        }

        public void pushItemAndElement(IrObj obj, Element element)
        {
            pushItem(obj);
            pushElement(element);
        }

        public void popItemAndElement()
        {
            popItem();
            popElement();
        }

        protected String escapeParamSyntax(String input)
        {
            // The pattern escapes $ and { because both are regex metacharacters. Every occurrence
            // of ${ is replaced, and unescapeParamSyntax reverses this when reading properties.
            return input.replaceAll("\\$\\{", "%24%7B");
        }

        protected static String unescapeParamSyntax(String input)
        {
            // In the replacement string, \$ writes a literal dollar sign. Without the backslash,
            // replaceAll would treat $ as the start of a group reference.
            return input.replaceAll("%24%7B", "\\$\\{");
        }
    }

    public static class Transform
    {
        /**
         * Each check defaults to allowing output. Subclasses override them to filter attributes by
         * name or to filter whole objects.
         */
        public boolean shouldOutputAttribute(Attr<?> params, IrObj irObj)
        {
            return shouldOutputAttribute(params.getParamName(), irObj);
        }

        public boolean shouldOutputAttribute(String attrName, IrObj irObj)
        {
            return true;
        }
        
        public boolean shouldOutputObject(IrObj irObj)
        {
            return true;
        }
    }

    /**
     * The defaults never stop the parse. Subclasses return true to stop before an object is read
     * or right after it is read.
     */
    public static class ParsingStop
    {
        public boolean shouldStopBeforeParsing(IrObj irObj)
        {
            return false;
        }
        
        public boolean shouldStopAfterParsing(IrObj irObj)
        {
            return false;
        }
    }
    
    @SuppressWarnings("serial")
    private static class ParsingStopException extends StreamBaseException
    {
        public ParsingStopException()
        {
            super("Stopped");
        }
    }
}
