/*
 * Maps a StreamBase table schema onto a shared-memory managed type and performs row reads, writes
 * and deletes against it. The constructor flattens the hidden schema into DtmField entries, which
 * are value slots plus null-indicator slots. It then builds a TypeDescriptor with a primary key
 * and secondary keys, registers the type, and caches reflective fields of the generated data
 * class. After that it optionally truncates and generates the distribution policy; that order
 * matters because key processing and field caching both read the flattened field list. Row
 * operations look objects up through the index at position 0 and move data between DataClassBase
 * rows and shared memory through NativeRuntime. Partitioned tables also get an HA notifier for
 * each registered delta listener.
 */
package com.melnodor.sb.qt.dtm.runtime;

import com.lanbeto.platform.LockMode;
import com.lanbeto.platform.ManagedObject;
import com.lanbeto.platform.NativeRuntime;
import com.lanbeto.platform.ObjectNotUniqueError;
import com.lanbeto.platform.QueryScope;
import com.lanbeto.platform.Transaction;
import com.lanbeto.platform.typedescriptor.FieldDescriptor;
import com.lanbeto.platform.typedescriptor.KeyDescriptor;
import com.lanbeto.platform.typedescriptor.TypeDescriptor;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.codegen.CGUtil;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.expr.type.CCaptureType;
import com.melnodor.sb.qt.runtime.MaterializationManager;
import com.melnodor.sb.qt.runtime.ReadTransaction;
import com.melnodor.sb.qt.runtime.RuntimeTableImpl;
import com.melnodor.sb.qt.runtime.TableDeltaListener;
import com.melnodor.sb.runtime.IndexType;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.typecheck.QueryTypecheckInfo;
import com.melnodor.sb.util.Path;
import com.melnodor.sb.util.Util;
import com.tibco.ep.dtm.ha.HighAvailabilityException;
import com.tibco.ep.dtm.store.file.querytable.QueryTableConfigHelper;
import com.tibco.ep.streambase.configuration.sbengine.StreamBaseEngineConfigurationNotifier;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Subclasses supply createDataClass, whose class must declare every field name produced by
 * mapSchemaToFields (f<prefix><index>_value, _null, a capture class-name suffix or _function);
 * cacheFields throws StreamBaseException when one is missing.
 */
public abstract class DTMTable extends RuntimeTableImpl<DTMIndex> {

    private static final Logger _LOGGER = LoggerFactory.getLogger(DTMTable.class);

    @Override
    public void registerTableDeltaListener(TableDeltaListener listener) {
        // The superclass registration happens first, so the listener is registered even when no HA
        // notifier is added.
        super.registerTableDeltaListener(listener);
        String tableName = getPath().toString();
        // Strips the module name and one separator character from the full type name, for example
        // "mod.tbl" with module "mod" gives "tbl"; this assumes the type name starts with the
        // module name.
        String unscopedTableName = m_typeName.substring(getContainingModule().getName().length() + 1, m_typeName.length());
        // create a HA listener if HA is on
        if (DTMTablePartitioning.isPartitioned(unscopedTableName)) {
            _LOGGER.debug("registerTableDeltaListener adding listener to table {}", tableName); // $NON-NLS-1$
            // One notifier per listener; unregisterTableDeltaListener finds it again by listener
            // equality.
            deltaNotifiers.add(new HADeltaNotifier(tableName, this, listener));
        }
    }

    @Override
    public void unregisterTableDeltaListener(TableDeltaListener listener) {
        super.unregisterTableDeltaListener(listener);
        // The copy-on-write list lets the loop remove an entry while iterating; only the first
        // notifier matching the listener is removed.
        for (HADeltaNotifier dn : deltaNotifiers) {
            if (dn.getTableDeltaListener().equals(listener)) {
                _LOGGER.debug("unregisterTableDeltaListener removing listener {}", this); // $NON-NLS-1$
                boolean found = deltaNotifiers.remove(dn);
                assert found : this;
                // The notifier is a managed object, so it is deleted explicitly once it is out of
                // the list.
                ManagedObject.delete(dn);
                break;
            }
        }
    }

    /**
     * True for nested types (tuples, or lists whose innermost element is a tuple) and for int,
     * long and double, either scalar or as the innermost list element; for example
     * list<list<long>> gives true and list<string> gives false.
     */
    private static boolean needsNullIndicator(CompleteDataType completeType) {
        if (isNested(completeType)) {
            return true;
        }

        DataType dataType = completeType.getDataType();
        if (completeType.getDataType().equals(DataType.LIST)) {
            CompleteDataType elementType = getBaseElementInList(completeType);
            dataType = elementType.getDataType();
        }

        switch (dataType) {
            case INT:
            case LONG:
            case DOUBLE:
                return true;
            default:
                return false;
        }
    }

    /**
     * Linear search by dotted DTM name such as "t.b"; m_namesToFields cannot serve here because it
     * is keyed by data-class field name. Returns null when absent.
     */
    DtmField getDTMField(String fieldName) {
        for (DtmField df : m_valueFields) {
            if (fieldName.equals(df.getDtmFieldName())) {
                return df;
            }
        }
        return null;
    }

    List<DtmField> getFields() {
        return m_valueFields;
    }

    /**
     * Translates key-schema alias names into the internal field names used in the type descriptor;
     * any other name is returned unchanged.
     */
    private String mapAlias(String aliasName) {
        if (aliasName.equals("sequenceId")) { // $NON-NLS-1$
            return "__sequence:id"; // $NON-NLS-1$
        } else if (aliasName.equals("partition")) { // $NON-NLS-1$
            return "__partition"; // $NON-NLS-1$
        } else if (aliasName.equals("valueId")) { // $NON-NLS-1$
            return "__value:id"; // $NON-NLS-1$
        } else if (aliasName.equals("rowModificationCount")) { // $NON-NLS-1$
            return "_SB_rowModificationCount"; // $NON-NLS-1$
        } else if (aliasName.equals("timestamp")) { // $NON-NLS-1$
            return "__internal_time_id__"; // $NON-NLS-1$
        }
        return aliasName;
    }

    /**
     * Each DtmField's slot number equals its position in this list, because it is created with
     * fields.size() just before being appended.
     */
    private final List<DtmField> m_valueFields = new LinkedList<DtmField>();

    private final StorageMethod m_storageMethod;
    /**
     * Keyed by data-class field name, covering both value fields and null-indicator fields;
     * computeIndices reads it.
     */
    private final Map<String, DtmField> m_namesToFields = new HashMap<String, DtmField>();
    /**
     * Copy-on-write so unregisterTableDeltaListener can remove while iterating.
     */
    private final List<HADeltaNotifier> deltaNotifiers = new CopyOnWriteArrayList<HADeltaNotifier>();

    private final String m_typeName;
    /**
     * Bounds how often insertObject retries after ObjectNotUniqueError.
     */
    private static final int MaxSelectRetries = 10;

    /**
     * Steps run in a fixed order: fields, then keys, then type registration, then the field cache,
     * then truncation and the distribution policy.
     */
    public DTMTable(DTMTableConfig config, StorageMethod storageMethod,
            com.melnodor.sb.runtime.Module containingModule, Path path,
            Schema hiddenSchema, Schema visibleSchema, String description,
            boolean isShared, String dataLocation, boolean isDataDistributed,
            String dataDistributionPolicy, String dataMapperType, boolean readOnly) throws StreamBaseException {

        super(containingModule, path, storageMethod,
                hiddenSchema,
                visibleSchema,
                config.getTruncate(),
                description, isShared, dataLocation, isDataDistributed, dataDistributionPolicy, dataMapperType, readOnly);

        // Only transactional-memory or disk storage is supported by this class.
        assert storageMethod.isTransactionalMemory() || storageMethod == StorageMethod.DISK : storageMethod;

        m_typeName = path.toString();
        m_storageMethod = storageMethod;

        _LOGGER.debug("creating type: {}", path.toString()); // $NON-NLS-1$

        TypeDescriptor td = TypeDescriptor.getType(path.toString());

        // A descriptor left under the same name is removed, so constructing the table again
        // redefines the type instead of reusing a stale one.
        if (td != null) {
            TypeDescriptor.removeType(td);
        }

        td = new TypeDescriptor(path.toString(), ManagedObject.class.getName());

        // Must run before createKeys: processKeySchemaFields names fields already added to the
        // descriptor, and its debug logging looks them up in m_valueFields.
        createFields(hiddenSchema, config.getKeySchema(), td);
        createKeys(config, td);

        // cacheFields runs after registration and asserts that the descriptor has exactly as many
        // fields as m_valueFields.
        TypeDescriptor.createTypeDescriptor(td, true);
        cacheFields(td);

        // Truncation deletes every existing row cluster-wide at construction.
        if (config.getTruncate()) {
            _LOGGER.debug("truncate enabled for type {}", path.toString()); // $NON-NLS-1$
            deleteAllImpl(QueryTypecheckInfo.QueryScope.CLUSTER_WIDE);
        }

        generateDataDistributionPolicy();
    }

    /**
     * Recursively flattens a schema into fields and nameToField. For schema (a int, t tuple(b
     * string)) at top level it yields "a" with data-class field f0_value and null name f0_null,
     * then "t_null_indicator" backed by f1_null, then "t.b" backed by f1_0_value; the tuple t
     * itself gets no value slot.
     */
    public static void mapSchemaToFields(String typeName, Schema schema, Schema keySchema, String prefix, String parentName,
            int listDepth, List<DtmField> fields, Map<String, DtmField> nameToField) {
        assert typeName != null;
        assert schema != null : typeName;
        assert keySchema != null : typeName;
        assert prefix != null : typeName;
        assert fields != null : typeName;
        assert nameToField != null : typeName;

        // A null parentName marks the top level; nested fields are matched against the key schema
        // by mangled name rather than by dotted name.
        boolean isTopLevel = parentName == null;

        int index = 0;
        for (Schema.Field field : schema) {
            final String name = Util.unwrapExoticIdentifier(field.getName());
            final String dtmFieldName = isTopLevel ? name : parentName + "." + name; // $NON-NLS-1$

            boolean isNested = isNested(field.getCompleteDataType());
            boolean isKey = isTopLevel ? keySchema.hasField(dtmFieldName) : keySchema.hasField(CGUtil.generateMangledName(dtmFieldName, 0, field.getIndex()));

            // The data-class field suffix is "value" by default, the capture class name for
            // capture fields, and "function" for function fields.
            String nameSuffix = "value"; // $NON-NLS-1$

            if (isCaptureField(field)) {
                nameSuffix = getCaptureFieldNameSuffix(field);
            }

            if (isFunctionField(field)) {
                nameSuffix = "function"; // $NON-NLS-1$
            }

            // Nested fields have no value slot of their own because their content is flattened
            // below; the name joins the prefix and this field's index.
            Optional<String> dcbFieldName = isNested ? Optional.<String>empty() : Optional.of("f" + prefix + index + "_" + nameSuffix); // $NON-NLS-1$ //$NON-NLS-2$
            // The _null name is reserved here; checkForNullIndicators may move it onto a separate
            // indicator field.
            Optional<String> nullDcbFieldName = needsNullIndicator(field.getCompleteDataType())
                ? Optional.of("f" + prefix + index + "_null") // $NON-NLS-1$ //$NON-NLS-2$
                    : Optional.<String>empty();
            DtmField df = new DtmField(dtmFieldName, fields.size(), isKey, dcbFieldName, nullDcbFieldName, getFieldType(field, listDepth));

            // Only fields with a value slot are appended, which keeps slot numbers equal to list
            // positions.
            if (df.getDcbFieldName().isPresent()) {
                _LOGGER.debug("{} adding value field {} for data type = {}", typeName, df, field.getDataType().getName()); // $NON-NLS-1$
                boolean added = fields.add(df);
                assert added : df;
                DtmField previous = nameToField.put(df.getDcbFieldName().get(), df);
                assert previous == null : df;
            }

            // Runs after the value field is appended, so an indicator slot always follows its
            // value slot.
            checkForNullIndicators(typeName, field, df, listDepth, fields, nameToField);

            if (isNested) {
                Schema nestedSchema = null;
                int depth = 0;
                // A tuple keeps the enclosing list depth, while a list of tuples uses the list
                // depth of this field itself.
                switch (field.getDataType()) {
                    case TUPLE:
                        nestedSchema = field.getCompleteDataType().getSchema();
                        depth = listDepth;
                        break;

                    case LIST:
                        CompleteDataType elementType = getBaseElementInList(field.getCompleteDataType());
                        nestedSchema = elementType.getSchema();
                        depth = getListDepth(field);
                        break;
                    default:
                        assert false : "unsupported nested type " + field; //$NON-NLS-1$
                }
                assert nestedSchema != null : field;

                // The prefix grows with this field's index, so field 2 under prefix "1_" recurses
                // with prefix "1_2_", giving names like f1_2_0_value.
                mapSchemaToFields(typeName, nestedSchema, keySchema, prefix + index + "_", dtmFieldName, depth, fields, nameToField); // $NON-NLS-1$
            }

            // Counts every schema field, including nested ones, so data-class names follow schema
            // position.
            index++;
        }
    }

    /**
     * For a list of captures, the element's capture name is used, and its class name becomes the
     * field suffix.
     */
    private static String getCaptureFieldNameSuffix(Schema.Field field) {
        assert isCaptureField(field) : field;
        String captureName = field.getCompleteDataType().getCaptureName();
        if (field.getCompleteDataType().getDataType() == DataType.LIST) {
            captureName = field.getCompleteDataType().getElementType().getCaptureName();
        }
        CCaptureType capture = new CCaptureType(captureName);
        String nameSuffix = capture.getClassName(0);
        return nameSuffix;
    }

    /**
     * Only one list level is inspected, so list<list<capture>> yields false here.
     */
    private static boolean isCaptureField(Schema.Field field) {
        // Check against name className signature
        if (field.getCompleteDataType().getDataType() == DataType.CAPTURE) {
            return true;
        }
        // Check against LIST Of Captures className signature
        if (field.getCompleteDataType().getDataType() != DataType.LIST) {
            return false;
        }
        if (field.getCompleteDataType().getElementType().getDataType() == DataType.CAPTURE) {
            return true;
        }
        return false;
    }

    /**
     * As with captures, only a direct function or a single-level list of functions matches.
     */
    private static boolean isFunctionField(Schema.Field field) {
        // Check against name signature
        if (field.getCompleteDataType().getDataType() == DataType.FUNCTION) {
            return true;
        }
        // Check against LIST Of Functions signature
        if (field.getCompleteDataType().getDataType() != DataType.LIST) {
            return false;
        }
        if (field.getCompleteDataType().getElementType().getDataType() == DataType.FUNCTION) {
            return true;
        }
        return false;
    }

    /**
     * Adds a separate indicator field when the value is a tuple (a single boolean), a list whose
     * innermost element needs one, or an indicator-needing type inside a list; the last two give a
     * boolean list named "_null_indicators". For example, top-level x list<long> gets
     * "x_null_indicators" typed list<boolean>.
     */
    private static void checkForNullIndicators(String typeName, Schema.Field field, DtmField dtmField, int listDepth,
            List<DtmField> fields, Map<String, DtmField> nameToField) {

        boolean needsNullIndicator = false;
        boolean needsArray = false;

        if (field.getDataType().equals(DataType.TUPLE)) {
            needsNullIndicator = true;
        }

        if (field.getDataType().equals(DataType.LIST)) {
            if (needsNullIndicator(getBaseElementInList(field.getCompleteDataType()))) {
                needsNullIndicator = true;
                needsArray = true;
            }
        }

        if (listDepth != 0 && needsNullIndicator(field.getCompleteDataType())) {
            needsNullIndicator = true;
            needsArray = true;
        }

        if (!needsNullIndicator) {
            return;
        }

        // Holds because mapSchemaToFields reserved the _null name using the same
        // needsNullIndicator test.
        assert dtmField.getDcbNullFieldName().isPresent() : dtmField;

        // The indicator takes over the field's _null data-class name as its own value name and has
        // no null name itself.
        DtmField nullIndicator = new DtmField(
          dtmField.getDtmFieldName() + (needsArray ? "_null_indicators" : "_null_indicator"), // $NON-NLS-1$ //$NON-NLS-2$
          fields.size(),
          false,
          dtmField.getDcbNullFieldName(),
          Optional.<String>empty(),
          getNullIndicatorFieldType(field, listDepth));

        _LOGGER.debug("{} adding null indicator {} for data type = {}", typeName, nullIndicator, field.getDataType().getName()); // $NON-NLS-1$

        // Prevent duplicate registration
        dtmField.clearDcbNullFieldName();

        // After the clear above, cacheFields sees no null name on the original field, so the _null
        // class field is cached once, under the indicator's slot.
        fields.add(nullIndicator);
        DtmField previous = nameToField.put(nullIndicator.getDcbFieldName().get(), nullIndicator);
        assert previous == null : nullIndicator;
    }

    /**
     * Returns the field's own type unless it is a list or sits inside a list; then the innermost
     * type is rewrapped once per total list level. Example: list<list<int>> at depth 0 gives depth
     * 2, so list<list<int>>; an int inside a list of tuples at depth 1 gives list<int>.
     */
    private static CompleteDataType getFieldType(Schema.Field field, int currentListDepth) {

        if (field.getDataType() != DataType.LIST && currentListDepth == 0) {
            return field.getCompleteDataType();
        }

        CompleteDataType type = (field.getDataType() == DataType.LIST) ? getBaseElementInList(field.getCompleteDataType())
                : field.getCompleteDataType();

        int depth = (field.getDataType() == DataType.LIST) ? (getListDepth(field) + currentListDepth)
                : currentListDepth;

        CompleteDataType.ListType value = new CompleteDataType.ListType(type);

        for (int i = 1; i < depth; i++) {
            value = new CompleteDataType.ListType(value);
        }
        return value;
    }

    /**
     * Same list shape as getFieldType, but with boolean as the innermost type; a plain field
     * outside any list gets a single boolean.
     */
    private static CompleteDataType getNullIndicatorFieldType(Schema.Field field, int currentListDepth) {
        if (field.getDataType() != DataType.LIST && currentListDepth == 0) {
            return CompleteDataType.forBoolean();
        }

        int depth = (field.getDataType() == DataType.LIST) ? (getListDepth(field) + currentListDepth)
                : currentListDepth;

        CompleteDataType.ListType value = new CompleteDataType.ListType(CompleteDataType.forBoolean());

        for (int i = 1; i < depth; i++) {
            value = new CompleteDataType.ListType(value);
        }
        return value;
    }

    /**
     * Counts list nesting levels: list<x> gives 1, list<list<x>> gives 2.
     */
    private static int getListDepth(Schema.Field field) {
        assert field.getDataType() == DataType.LIST : field;

        int depth = 1;
        CompleteDataType elementType = field.getCompleteDataType().getElementType();

        assert elementType != null : field;
        while (elementType.getDataType() == DataType.LIST) {
            depth++;
            elementType = elementType.getElementType();

            assert elementType != null : elementType;
        }
        return depth;
    }

    private static boolean isNested(CompleteDataType completeDataType) {
        if (completeDataType.getDataType().equals(DataType.TUPLE)) {
            return true;
        // only support tuple and list
        } else if (completeDataType.getDataType().equals(DataType.LIST)) {
            CompleteDataType elementType = getBaseElementInList(completeDataType);
            if (elementType.getDataType().equals(DataType.TUPLE)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Strips every list level: list<list<tuple>> gives the tuple type.
     */
    static CompleteDataType getBaseElementInList(CompleteDataType list) {
        assert list instanceof CompleteDataType.ListType : list;

        assert list.getElementType() != null : list;
        CompleteDataType elementType = list.getElementType();

        while (elementType.getDataType() == DataType.LIST) {
            elementType = elementType.getElementType();
            assert elementType != null : elementType;
        }
        return elementType;
    }

    /**
     * Descriptor fields are added in m_valueFields order, so descriptor positions match slot
     * numbers.
     */
    private final void createFields(Schema hiddenSchema, Schema keySchema, TypeDescriptor td) {
        mapSchemaToFields(m_typeName, hiddenSchema, keySchema, "", null, 0, m_valueFields, m_namesToFields); // $NON-NLS-1$
        for (DtmField field : m_valueFields) {
            td.addField(new FieldDescriptor(field.getDtmFieldName(), field.getSignature()));
        }
    }

    /**
     * The primary key is unique and immutable; secondaries named Secondary_1, Secondary_2 and so
     * on are non-unique and mutable; each is ordered unless configured as HASH.
     */
    private final void createKeys(DTMTableConfig config, TypeDescriptor td) {
        Schema keySchema = config.getKeySchema();

        KeyDescriptor key = new KeyDescriptor("Primary"); //$NON-NLS-1$
        key.m_isUnique = true;
        key.m_isOrdered = (config.getType() != IndexType.HASH);
        key.m_isMutable = false;

        _LOGGER.debug("key name = {}, type = {}", key.m_name, config.getType()); // $NON-NLS-1$
        processKeySchemaFields(keySchema, td, key);
        td.addKey(key);

        for (int i = 0; i < config.getIndexCount(); i++) {
            DTMTableConfig.IndexConfig indexConfig = config.getIndex(i);
            keySchema = indexConfig.getSchema();

            key = new KeyDescriptor("Secondary_" + (i + 1)); //$NON-NLS-1$
            key.m_isUnique = false;
            key.m_isOrdered = (indexConfig.getType() != IndexType.HASH);
            key.m_isMutable = true;

            _LOGGER.debug("index name = {}, type = {}", key.m_name, indexConfig.getType()); // $NON-NLS-1$
            processKeySchemaFields(keySchema, td, key);
            td.addKey(key);
        }
    }

    /**
     * Names pass through mapAlias; a tuple key field expands into parent.child names one level
     * deep, and deeper tuples trip the assertion.
     */
    private void processKeySchemaFields(Schema schema, TypeDescriptor td, KeyDescriptor key) {
        for (Schema.Field field : schema) {
            String name = mapAlias(field.getName());
            if (field.getCompleteDataType().getDataType().equals(DataType.TUPLE)) {
                _LOGGER.debug("skipping tuple field = {}", name); // $NON-NLS-1$

                // we only deal with one hierarchy level for tuple in the same table
                Schema tupleSchema = field.getCompleteDataType().getSchema();
                for (Schema.Field tupleField : tupleSchema.getFields()) {
                    assert !tupleField.getCompleteDataType().getDataType().equals(DataType.TUPLE)
                            : field + ":" + tupleField; // $NON-NLS-1$
                    String scopedName = name + "." + tupleField.getName(); // $NON-NLS-1$
                    debugLogField(scopedName);
                    key.addField(td, scopedName);
                }
            } else {
                debugLogField(name);
                key.addField(td, name);
            }
        }
    }

    /**
     * With debug logging and assertions on, each key field name must match a flattened DTM field
     * name.
     */
    private void debugLogField(String dtmFieldName) {
        if (!_LOGGER.isDebugEnabled()) {
            return;
        }
        DtmField field = getDTMField(dtmFieldName);
        assert field != null : dtmFieldName;
        _LOGGER.debug("key field: {}", field); // $NON-NLS-1$
    }

    /**
     * Disk storage generates and loads the query-table configuration for the table name and
     * containing path, adding the engine data area when one is configured; other storage generates
     * the HA partitioning policy, with its exception rewrapped as StreamBaseException.
     */
    private void generateDataDistributionPolicy() throws StreamBaseException {
        String tableName = getPath().getLastComponent();
        /*
         *  first generate / update the entry that drives
         *  the query table (disk space)
         */
        if (StorageMethod.DISK.equals(m_storageMethod)) {
            java.nio.file.Path dataAreaPath = StreamBaseEngineConfigurationNotifier.getEngineDataAreaPath();
            if (dataAreaPath == null) {
                QueryTableConfigHelper.generateAndLoadConfiguration(tableName, getPath().getAllButLastComponent().toString());
            }
            else {
                QueryTableConfigHelper.generateAndLoadConfiguration(tableName, getPath().getAllButLastComponent().toString(),
                        dataAreaPath.toString());
            }
        }
        else {
            try {
                getDataMapperType();
                DTMTablePartitioning.generateDataDistributionPolicy(tableName, m_typeName);
            }
            catch (HighAvailabilityException e) {
                throw new StreamBaseException(e.getMessage());
            }
        }
    }

    /**
     * Builds a 2n array: entries 0 to n-1 hold each slot's value field and entries n to 2n-1 hold
     * the same slot's null field, so slot i's null field sits at i+n; absent names leave null.
     */
    private final void cacheFields(TypeDescriptor td) throws StreamBaseException {
        assert m_valueFields.size() == td.getFieldList().length : "fields and descriptors lists dont have the same size"; // $NON-NLS-1$

        Field[] cachedFields = new Field[m_valueFields.size() * 2];

        DataClassBase row = createDataClass();
        Class<?> rowClass = row.getClass();

        try {
            int index = 0;
            for (DtmField df : m_valueFields) {
                if (df.getDcbFieldName().isPresent()) {
                    // getDeclaredField only finds fields declared directly on the generated class,
                    // not inherited ones.
                    cachedFields[index] = rowClass.getDeclaredField(df.getDcbFieldName().get());
                } else {
                    cachedFields[index] = null;
                }
                index++;
            }
            for (DtmField df : m_valueFields) {
                if (df.getDcbNullFieldName().isPresent()) {
                    cachedFields[index] = rowClass.getDeclaredField(df.getDcbNullFieldName().get());
                } else {
                    cachedFields[index] = null;
                }
                index++;
            }

            TypeDescriptor.initFieldCache(td, cachedFields);

        } catch (NoSuchFieldException ex) {
            throw new StreamBaseException(ex);
        }
    }

    @Override
    protected MaterializationManager matManImpl() {
        return new DTMMaterializationManager(this);
    }

    String getTypeName() {
        return m_typeName;
    }

    @Override
    public void shutdownCleanup() {
    }

    public abstract DataClassBase createDataClass();

    /**
     * Lookup goes through the index at position 0 with the requested lock mode and scope; returns
     * null when no row matches the key.
     */
    private ManagedObject findObject(final int indexNumber, final DataClassBase rowData,
            final LockMode lockMode, final QueryScope queryScope) {
        DTMIndex index = getIndex(0);
        return index.findObject(rowData, lockMode, queryScope);
    }

    /**
     * Converts data-class field names into slot numbers in set iteration order; names with no
     * mapping add no entry, while the array length stays the size of the set.
     */
    public static int[] computeIndices(Set<String> dcbFields, Map<String, DtmField> namesToField) {
        int[] slotIndices = new int[dcbFields.size()];
        int i = 0;
        for (String name : dcbFields) {
            DtmField dtmField = namesToField.get(name);
            if (dtmField != null) {
                slotIndices[i++] = dtmField.getDtmSlotNumber();
            }
        }
        return slotIndices;
    }

    public int[] computeIndices(Set<String> dcbFields) {
        return computeIndices(dcbFields, m_namesToFields);
    }

    /** copies the given slots of the shared memory object into the row */
    void copyFromSharedMemory(byte[] objRef, final DataClassBase row, int[] slotIndices) {
        // Optimize to avoid copying row twice.
        // In the cursor use case, we have a valid (empty) row just waiting to be filled.
        if (slotIndices == DTMCursor.ALL_INDICES) {
            // Identity comparison with the ALL_INDICES sentinel selects the full copy, which
            // leaves no object reference on the row.
            NativeRuntime.copyFromSharedMemory(objRef, row, DTMCursor.ALL_INDICES);
        } else {
            NativeRuntime.copyFromSharedMemory(objRef, row, slotIndices);
            // A partial copy keeps the object reference on the row so deleteObject and refreshRow
            // can reach the same object without another lookup.
            row.setTempObject(objRef);
        }
    }

    /**
     *
     * @param indexNumber
     * @param key
     * @param queryScope
     * @return the found row, or null if the object could not be found
     */
    DataClassBase getObject(int indexNumber, DataClassBase key, QueryScope queryScope) {
        // Read-locks the object, then fills a new row from all slots, so the caller's key row is
        // left untouched.
        ManagedObject obj = this.findObject(indexNumber, key, LockMode.READLOCK, queryScope);
        if (obj == null) {
            _LOGGER.trace("row not found"); //$NON-NLS-1$
            return null;
        }
        _LOGGER.trace("row found"); //$NON-NLS-1$
        DataClassBase row = createDataClass();
        byte[] objRef = ManagedObject.getObjectReference(obj);
        copyFromSharedMemory(objRef, row, DTMCursor.ALL_INDICES);
        return row;
    }

    @Override
    public final DataClassBase getPrimaryImpl(DataClassBase pkey, QueryTypecheckInfo.QueryScope queryScope) throws EvalException {
        return getObject(0, pkey, DtmUtils.mapQueryScope(queryScope));
    }

    /**
     * Reuses an object reference left on the row by a partial copy, clearing it, and otherwise
     * finds the object under a write lock; the full copy before deletion gives the caller the
     * deleted contents. Returns null when no row matches.
     */
    private DataClassBase deleteObject(DataClassBase row, QueryScope queryScope) {
        byte[] objRef;
        if (row.getTempObj() != null) {
            objRef = (byte[]) row.getTempObj();
            row.clearTempObject();
        } else {
            final ManagedObject obj = this.findObject(0, row, LockMode.WRITELOCK, queryScope);
            if (obj == null) {
                _LOGGER.debug("instance not found for key {}", row); // $NON-NLS-1$
                return null;
            }
            objRef = ManagedObject.getObjectReference(obj);
        }
        _LOGGER.trace("deleting instance {}", row); // $NON-NLS-1$
        copyFromSharedMemory(objRef, row, DTMCursor.ALL_INDICES);
        NativeRuntime.deleteSMObject(objRef);
        return row;
    }

    @Override
    public final DataClassBase deleteImpl(DataClassBase row, QueryTypecheckInfo.QueryScope queryScope) throws EvalException {
        return deleteObject(row, DtmUtils.mapQueryScope(queryScope));
    }

    /**
     * Behaves as an upsert: an existing row with the same key is overwritten, and otherwise a new
     * object is created, filled and completed.
     */
    private void insertObject(DataClassBase rowData, QueryScope queryScope) {
        boolean retry = true;
        int retryCount = 0;
        while (retry) {
            // Check whether this object already exists
            final ManagedObject obj = this.findObject(0, rowData, LockMode.WRITELOCK, queryScope);
            boolean created = false;
            byte[] objRef = null;
            if (obj != null) {
                objRef = ManagedObject.getObjectReference(obj);
                _LOGGER.trace("found pre-existing"); // $NON-NLS-1$
            } else {
                objRef = NativeRuntime.createSMObject(getPath().toString());
                created = true;
                _LOGGER.trace("created new instance"); // $NON-NLS-1$
            }
            // The row is copied in before completeSMObject, which is where ObjectNotUniqueError
            // surfaces if another writer completed the same key first.
            NativeRuntime.copyToSharedMemory(objRef, rowData, DTMCursor.ALL_INDICES);
            if (created) {
                try {
                    NativeRuntime.completeSMObject(objRef);
                    retry = false;
                } catch (ObjectNotUniqueError ex) {
                    // On a clash the loop looks the key up again and normally overwrites the
                    // winner's row. Counting from zero with a post-increment greater-than test,
                    // eleven clashes retry and the twelfth is rethrown.
                    _LOGGER.debug("duplicate key exception caught:", ex); // $NON-NLS-1$
                    // We might have raced with someone else. Loop and
                    // try again.
                    if (retryCount++ > MaxSelectRetries) {
                        throw ex;
                    }
                }
            } else {
                retry = false;
            }
        }
    }

    /**
     * Requires the row to exist already; the whole row, keys included, is overwritten.
     */
    private void updateObject(DataClassBase rowData, QueryScope queryScope) {
        final ManagedObject obj = this.findObject(0, rowData, LockMode.WRITELOCK, queryScope);
        assert obj != null : rowData;
        byte[] objRef = ManagedObject.getObjectReference(obj);
        NativeRuntime.copyToSharedMemory(objRef, rowData, DTMCursor.ALL_INDICES);
    }

    @Override
    public final void insertImpl(DataClassBase rowData) throws EvalException {
        // Hidden fields are filled before the copy so those slots are written too; inserts always
        // use query-local scope.
        fillHiddenFields(rowData);
        insertObject(rowData, QueryScope.QUERY_LOCAL);
    }

    @Override
    public void update(DataClassBase oldValue, DataClassBase newValue) throws EvalException {
        assert isLocked() : this;
        fillHiddenFields(newValue);
        updateObject(newValue, QueryScope.QUERY_LOCAL);
        notifyUpdate(oldValue, newValue);
    }

    /**
     * Delete all objects in the extent
     * @param queryScope
     */
    private void deleteObjects(QueryScope queryScope) {
        // Deletes every object of the type in the scope under a write lock, one at a time, and
        // logs the count.
        int count = 0;

        for (ManagedObject obj : NativeRuntime.extent(m_typeName, queryScope, LockMode.WRITELOCK)) {
            byte[] objRef = ManagedObject.getObjectReference(obj);
            NativeRuntime.deleteSMObject(objRef);
            count++;
        }

        _LOGGER.debug("deleted {} instances", count); //$NON-NLS-1$
    }

    @Override
    public void deleteAllImpl(QueryTypecheckInfo.QueryScope queryScope) throws EvalException {
        deleteObjects(DtmUtils.mapQueryScope(queryScope));
    }

    @Override
    public void flushLogs() throws EvalException {
    }

    /**
     * Appends to the inherited index list; every lookup here goes through getIndex(0).
     */
    public void registerIndex(DTMIndex index) {
        indexes.add(index);
    }

    /**
     * Reads the row count inside its own transaction when none is active; getSize calls execute
     * and returns what run stored.
     */
    private class GetSizeTXN extends Transaction {
        private int size = 0;

        @Override
        protected void run() throws Rollback {
            size = NativeRuntime.cardinality(m_typeName);
        }

        int getSize() {
            execute();
            return size;
        }
    }

    @Override
    public int size(boolean slowAndAccurate) {
        int size;
        // Inside an active transaction the count is read directly, since a nested GetSizeTXN is
        // not used there.
        if (Transaction.isActive()) {
            size = NativeRuntime.cardinality(m_typeName);
        } else {
            size = new GetSizeTXN().getSize();
        }
        return size;
    }

    @Override
    public Tuple[] unsafeGetRows(int startIndex, int count) {
        // Rows are read through the index at position 0 in query-local scope.
        DTMIndex index = getIndex(0);
        return index.getObjects(startIndex, count, QueryScope.QUERY_LOCAL);
    }

    @Override
    public ReadTransaction openReadTransaction() {
        return null;
    }

    /**
     * Re-reads all slots from shared memory when the row carries an object reference from a
     * partial copy; otherwise the row is left as it is.
     */
    public void refreshRow(DataClassBase row) {
        if (row.getTempObj() != null) {
            copyFromSharedMemory((byte[]) row.getTempObj(), row, DTMCursor.ALL_INDICES);
        }
    }
}
