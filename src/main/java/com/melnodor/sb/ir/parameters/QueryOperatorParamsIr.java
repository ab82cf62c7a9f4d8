package com.melnodor.sb.ir.parameters;

import com.melnodor.sb.ir.BaseIr;
import com.melnodor.sb.ir.IrObj;
import com.melnodor.sb.ir.ListIrObjs;
import com.melnodor.sb.ir.metadata.AttrEnum;
import com.melnodor.sb.ir.metadata.AttrString;
import com.melnodor.sb.ir.metadata.Desc;
import com.melnodor.sb.ir.metadata.EnumDesc;
import com.melnodor.sb.ir.metadata.ListDesc;
import com.melnodor.sb.ir.targetlist.TargetListIr;
import com.melnodor.sb.ir.util.EventFlowXmlConstants;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.typecheck.QueryTypecheckInfo.NoMatchMode;
import com.melnodor.sb.typecheck.QueryTypecheckInfo.OrderByDirection;
import com.melnodor.sb.typecheck.QueryTypecheckInfo.QueryOperation;
import com.melnodor.sb.typecheck.QueryTypecheckInfo.QueryScope;
import com.melnodor.sb.typecheck.QueryTypecheckInfo.WhereMode;
import com.melnodor.sb.typecheck.QueryTypecheckInfo.WriteFailMode;
import com.melnodor.sb.typecheck.QueryTypecheckInfo.WriteType;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocUtil;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Parameters for the query operator.
 */
public class          QueryOperatorParamsIr
       extends        BaseOpParamsIr {
    public static final String TYPE = "query";

    /**
     * Used by getTargetList for the switch between all the target list types. New target lists
     * should be added here.
     */
    public enum TargetListType {
        /** the default target list */
        OUTPUT,
        /** the target list for insert */
        INSERT,
        /** the target list for update */
        UPDATE,
        /** the target list for no-match */
        FALLBACK
    }

    /**
     * Default query operator parameters. Used by {@link #createNew(LocatedItem)} to create default
     * parameters for a new query operator. It is created here so this factory method can
     * just return a clone.
     */
    private static final QueryOperatorParamsIr DEFAULT_PARAMS;

    /**
     * Built from the enum class rather than from a default constant, so unlike the other enum
     * descriptors this one names no default operation.
     */
    private static final EnumDesc<QueryOperation>
            OPERATION = EnumDesc.create("operation", QueryOperation.class).required();
    /**
     * Marked required even though it also declares PRIMARY_KEY as its default.
     */
    private static final EnumDesc<WhereMode>
            WHERE = EnumDesc.create("where", WhereMode.PRIMARY_KEY).required();
    private static final Desc<String>
            LIMIT = new Desc<String>("limit");
    /**
     * Defaults to the empty string. It is marked as an expression, so the text is kept as
     * expression source rather than as a literal value.
     */
    private static final Desc<String>
            WHERE_EXPR = new Desc<String>("where-expression", "").expr();
    private static final EnumDesc<WriteType>
            WRITE_TYPE = EnumDesc.create("write-type", WriteType.INSERT);
    private static final EnumDesc<WriteFailMode>
            IF_WRITE_FAILS = EnumDesc.create("if-write-fails", WriteFailMode.IGNORE);
    private static final EnumDesc<NoMatchMode>
            NO_MATCH_MODE = EnumDesc.create("no-match-mode", NoMatchMode.NOTHING);
    private static final EnumDesc<OrderByDirection>
            ORDER_BY_DIRECTION = EnumDesc.create("order-by-direction", OrderByDirection.NONE);
    private static final ListDesc<LocatedString>
            ORDER_BY_KEY_FIELD = ListDesc.createParam("order-by-key-field", LocatedString.class);
    /**
     * This is the only descriptor marked noSerializeDefault, so a scope left at LOCAL_NODE is not
     * written out.
     */
    private static final EnumDesc<QueryScope>
            QUERY_SCOPE = EnumDesc.create("query-scope", QueryScope.LOCAL_NODE).noSerializeDefault();

    private final AttrEnum<QueryOperation> operation;
    private final AttrEnum<WhereMode> where;
    private final AttrString limit;
    private final AttrString whereExpression;

    private final FieldSpec fieldSpec;

    private final AttrEnum<WriteType> writeType;
    private final AttrEnum<WriteFailMode> writeFailAction;
    private final AttrEnum<NoMatchMode> fallbackMode;
    private final AttrEnum<OrderByDirection> orderByDirection;
    private final AttrEnum<QueryScope> queryScope;
    private final ListStringParamIr orderByFields;
    private final TargetListIr targetList;
    private final NamedValueExprArrayIr groupBy; //This is a List of key definitions
    private final TargetListIr insertTargetList;
    private final TargetListIr updateTargetList;
    private final TargetListIr fallbackTargetList;

    // Initialize the static default so that it contains all the default values.
    static {
        // This block must stay below the descriptor constants. Static initializers run in textual
        // order, and this constructor reads LIMIT, NO_MATCH_MODE and the rest, which would still
        // be null if the block ran first.
        DEFAULT_PARAMS = new QueryOperatorParamsIr(Location.NOWHERE);
        // New operators start with NULL rather than NOTHING, which is the default declared in
        // NO_MATCH_MODE.
        DEFAULT_PARAMS.fallbackMode().set(NoMatchMode.NULL);
        // Initialize the default target list--put input, old, new, and current in their own sections.
        DEFAULT_PARAMS.getTargetList().createFieldSection("input",
                Loc.wrap(EventFlowXmlConstants.TargetListParams.Selection.ALL, DEFAULT_PARAMS));
        // These section names match the ones the constructor allows for the output list. Input
        // passes every field through, while old, new and current start with nothing selected.
        DEFAULT_PARAMS.getTargetList().createFieldSection("old",
                Loc.wrap(EventFlowXmlConstants.TargetListParams.Selection.NONE, DEFAULT_PARAMS));
        DEFAULT_PARAMS.getTargetList().createFieldSection("new",
                Loc.wrap(EventFlowXmlConstants.TargetListParams.Selection.NONE, DEFAULT_PARAMS));
        DEFAULT_PARAMS.getTargetList().createFieldSection("current",
                Loc.wrap(EventFlowXmlConstants.TargetListParams.Selection.NONE, DEFAULT_PARAMS));

        // insert clause passes through all attributes from input
        DEFAULT_PARAMS.getInsertTargetList().createFieldSection("input",
                Loc.wrap(EventFlowXmlConstants.TargetListParams.Selection.ALL, DEFAULT_PARAMS));

        // update clause passes through all attributes from input
        DEFAULT_PARAMS.getUpdateTargetList().createFieldSection("input",
                Loc.wrap(EventFlowXmlConstants.TargetListParams.Selection.ALL, DEFAULT_PARAMS));

        // no-match clause passes through all attributes from input
        DEFAULT_PARAMS.getFallbackTargetList().createFieldSection("input",
                Loc.wrap(EventFlowXmlConstants.TargetListParams.Selection.ALL, DEFAULT_PARAMS));
    }

    /**
     * Create a new QueryOperatorParamsIr with default values for all attributes.
     * @return a clone of the default query operator parameters at the given location
     */
    public static QueryOperatorParamsIr createNew(LocatedItem creationLocation) {
        try {
            // Every caller gets its own copy placed at creationLocation. Handing out
            // DEFAULT_PARAMS itself would let one operator's edits leak into every later default.
            return (QueryOperatorParamsIr) DEFAULT_PARAMS.clone(creationLocation);
        } catch (CloneNotSupportedException e) {
            // The checked clone exception is rethrown unchecked, so callers of createNew need no
            // throws clause.
            throw new RuntimeException(e);
        }
    }

    /**
     * Create a new QueryOperatorParamsIr with all fields empty or unspecified.
     * @return a new QueryOperatorParamsIr without any default target list sections
     */
    public static QueryOperatorParamsIr createEmpty(LocatedItem creationLocation) {
        return new QueryOperatorParamsIr(creationLocation);
    }

    /**
     * Create a new QueryOperatorParamsIr with all fields empty or unspecified.
     */
    public QueryOperatorParamsIr(LocatedItem location) {
        super(location);

        // Every attribute object is created once here and held in a final field. Setters copy
        // values into these objects rather than replacing them, so objects returned by getters
        // stay attached to this operator.
        fieldSpec = new FieldSpec(location);

        groupBy = new NamedValueExprArrayIr("group-by", location);
        limit = new AttrString(LIMIT, location);

        // The insert, update and no-match lists allow only an input section. The output list below
        // is the only one that also allows old, new and current.
        insertTargetList = new TargetListIr(location, "insert", new String[]{"input"});
        updateTargetList = new TargetListIr(location, "update", new String[]{"input"});
        fallbackTargetList = new TargetListIr(location, "no-match", new String[]{"input"});

        fallbackMode = new AttrEnum<NoMatchMode>(NO_MATCH_MODE, location);
        operation = new AttrEnum<QueryOperation>(OPERATION, null, location);
        orderByDirection = new AttrEnum<OrderByDirection>(ORDER_BY_DIRECTION, null, location);
        orderByFields = new ListStringParamIr(ORDER_BY_KEY_FIELD, location);
        targetList = new TargetListIr(location, new String[]{"input", "old", "new", "current"});

        where = new AttrEnum<WhereMode>(WHERE, null, location);
        whereExpression = new AttrString(WHERE_EXPR, location);
        writeFailAction = new AttrEnum<WriteFailMode>(IF_WRITE_FAILS, null, location);
        writeType = new AttrEnum<WriteType>(WRITE_TYPE, null, location);

        queryScope = new AttrEnum<>(QUERY_SCOPE, location);
    }

    @Override
    public <T extends Exception> void visit(IrVisitor<T> worker) throws T {
        worker.acceptQueryOperatorParams(this);
    }

    @Override
    public List<? extends IrObj> getOperatorParams() {
        // A new parameter field must be added to this list as well, or it is left out of whatever
        // iterates the operator parameters. The list order is the order consumers see the
        // parameters in.
        return Arrays.asList(new BaseIr[]{operation, where, limit,
                             whereExpression, fieldSpec,
                             writeType, writeFailAction, fallbackMode,
                             orderByDirection, orderByFields, queryScope,
                             targetList, groupBy,
                             insertTargetList, updateTargetList, fallbackTargetList});
    }

    /**
     * Get the target list for this query. This controls the resulting output tuple[s] of the query.
     *
     * @return a TargetListIr that represents the target list for this query
     */
    public TargetListIr getTargetList() {
        return targetList;
    }

    /**
     * Set the target list to a {@link TargetListIr} that represents the target list for this query.
     *
     * @param targetList a TargetListIr that represents the target list for this query
     */
    public void setTargetList(TargetListIr targetList) {
        // Copies into the existing final targetList, so any TargetListIr obtained earlier from
        // getTargetList() reflects the new contents.
        this.targetList.set(targetList);
    }

    /**
     * Get the order by fields for this query.
     *
     * @return an array of fields used to order the elements of this query's result set
     */
    public String[] getOrderByFields() {
        // Builds a fresh array on every call; when no order-by fields are set the result is an
        // empty array.
        return LocUtil.mapUnwrap(orderByFields).toArray(new String[0]);
    }

    /**
     * Set the order by field for this query.
     *
     * @param orderByFields an array of strings representing the fields used to order the elements
     * of this query's result set
     */
    public void setOrderByFields(String[] orderByFields) {
        // An empty array clears the list. Otherwise every entry takes this operator's own
        // location, since plain strings carry none.
        if (Util.isEmpty(orderByFields)) {
            this.orderByFields.clear();
        } else {
            this.orderByFields.set(Arrays.asList(orderByFields), getLocation());
        }
    }

    /**
     * Get the fallback mode for this query.
     *
     * @return the fallback mode for this query.
     */
    public Loc<NoMatchMode> getFallbackMode() {
        return fallbackMode.getLocated();
    }

    /**
     * Set the fallback mode to the specified fallback mode
     * for this query.
     *
     * @param fallbackMode the fallback mode for the query
     */
    public void setFallbackMode(Loc<NoMatchMode> fallbackMode) {
        this.fallbackMode.set(fallbackMode);
    }

    public void setFallbackMode(NoMatchMode fallbackMode) {
        this.fallbackMode.set(fallbackMode);
    }

    /**
     * Get a {@link QueryOperation} representing the operation
     * carried out by this query.
     *
     * @return a {@link QueryOperation} representing the operation carried out by this query
     */
    public Loc<QueryOperation> getOperation() {
        return operation.getLocated();
    }

    /**
     * Set the operation of this query to the QueryOperation enumerated type.
     *
     * @param operation a {@link QueryOperation} representing the operation carried out by this query
     */
    public void setOperation(Loc<QueryOperation> operation) {
        this.operation.set(operation);
    }

    public void setOperation(QueryOperation operation) {
        this.operation.set(operation);
    }

    /**
     * Get the write failure action that determines what to do if a write operation fails.
     *
     * @return the write failure action
     */
    public Loc<WriteFailMode> getWriteFailAction() {
        return writeFailAction.getLocated();
    }

    /**
     * Set the write failure action that determines what to do if a write operation fails.
     *
     * @param writeFailAction an enumerated type representing the action to be taken
     * if a write operation fails
     */
    public void setWriteFailAction(Loc<WriteFailMode> writeFailAction) {
        this.writeFailAction.set(writeFailAction);
    }

    public void setWriteFailAction(WriteFailMode writeFailAction) {
        this.writeFailAction.set(writeFailAction);
    }

    /**
     * Return the OrderByDirection enumeration, that determines whether this query
     * should return elements in sorted order and if so, whether in ascending or
     * descending order.
     *
     * @return an OrderByDirection representing whether this query should return
     * elements in sorted order, and if so, in which direction
     */
    public Loc<OrderByDirection> getOrderByDirection() {
        return orderByDirection.getLocated();
    }

    /**
     * Set the OrderByDirection enumeration, that determines whether this query
     * should return elements in sorted order and if so, whether in ascending or
     * descending order.
     *
     * @param orderByDirection an enumerated type that represents whether this
     * query should return elements in sorted order and if so, which direction
     */
    public void setOrderByDirection(Loc<OrderByDirection> orderByDirection) {
        this.orderByDirection.set(orderByDirection);
    }

    public void setOrderByDirection(OrderByDirection orderByDirection) {
        this.orderByDirection.set(orderByDirection);
    }

    /**
     * Get the {@link QueryScope} for this query.
     *
     * @return a {@link QueryScope} representing the scope of this query.
     * @see QueryScope
     */
    public Loc<QueryScope> getQueryScope() {
        return queryScope.getLocated();
    }

    /**
     * Set the {@link QueryScope} for this query.
     *
     * @param queryScope a {@link QueryScope} representing the scope of this query.
     * @see QueryScope
     */
    public void setQueryScope(Loc<QueryScope> queryScope) {
        this.queryScope.set(queryScope);
    }

    public void setQueryScope(QueryScope queryScope) {
        this.queryScope.set(queryScope);
    }

    /**
     * Get the type of write operation that this query performs.
     *
     * @return a {@link WriteType} representing the writing operation that this query performs
     */
    public Loc<WriteType> getWriteType() {
        return writeType.getLocated();
    }

    /**
     * Set the type of write operation that this query performs.
     *
     * @param writeType a {@link WriteType} representing the writing operation that this query performs
     */
    public void setWriteType(Loc<WriteType> writeType) {
        this.writeType.set(writeType);
    }

    public void setWriteType(WriteType writeType) {
        this.writeType.set(writeType);
    }

    /**
     * Get the {@link WhereMode} representing how the where conditions are specified for this query.
     *
     * @return a {@link WhereMode} representing how the where conditions are specified for this query
     */
    public Loc<WhereMode> getWhere() {
        return where.getLocated();
    }

    /**
     * Set the {@link WhereMode} representing how the where conditions are specified for this query.
     *
     * @param where a {@link WhereMode} representing how the where conditions are specified for this query
     */
    public void setWhere(Loc<WhereMode> where) {
        this.where.set(where);
    }

    public void setWhere(WhereMode where) {
        this.where.set(where);
    }

    /**
     * Get the where expression parameter for the query operator. For example:
     * Symbol = "AAPL"
     *
     * @return the string representing a where clause for the query of the query operator
     */
    public LocatedString getWhereExpression() {
        return whereExpression.getLocated();
    }

    /**
     * Set the where expression parameter for the query operator. For example:
     * Symbol = "AAPL"
     *
     * @param whereExpression the string representing a where clause for the query of the query operator
     */
    public void setWhereExpression(LocatedString whereExpression) {
        this.whereExpression.set(whereExpression);
    }
    
    /**
     * Set the where expression parameter for the query operator. For example:
     * Symbol = "AAPL"
     *
     * @param whereExpression the string representing a where clause for the query of the query operator
     */
    public void setWhereExpression(String whereExpression) {
        this.whereExpression.set(whereExpression);
    }

    /**
     * Get the limit parameter for the query operator, representing
     * the number of rows to fetch.
     *
     * @return a string representing the number of rows to be fetched by this query
     */
    public LocatedString getLimit() {
        return limit.getLocated();
    }

    /**
     * Set the limit parameter for the query operator, representing
     * the number of rows to fetch.
     *
     * @param limit a string representing the number of rows to be fetched by this query
     */
    public void setLimit(LocatedString limit) {
        this.limit.set(limit);
    }

    public void setLimit(String limit) {
        this.limit.set(limit);
    }

    /**
     * Gets the FieldSpec for this Query. The FieldSpec stores the data about how the fields
     * of this query will be combined with the input to perform the operation. For example,
     * a primary key field can be used as an equality constraint in a where clause to the query.
     * <p>
     * Returns the field spec for this query, should never be <code>null</code>
     *
     * @return a FieldSpec object that stores the data about how the fields used for this query
     * will be combined with the input to perform the operation.
     */
    public FieldSpec getFieldSpec() {
        return fieldSpec;
    }

    /**
     * Gets the group by fields for this Query.
     * <p>
     * Returns the group by fields for this query; never <code>null</code>
     *
     * @return a {@link NamedValueMapIr} with the group by field values for this query
     */
    public NamedValueMapIr getGroupBy() {
        return groupBy;
    }
    
    /**
     * Get the primary key, the map of key fields that have a value.
     *
     * @return a {@link NamedValueMapIr} of the key fields with non-empty values
     */
    public NamedValueMapIr getPrimaryKey() {
        return getFieldSpec().getFieldMap();
    }

    /**
     * Get the map of key-value fields for this query.
     *
     * @param includeNullValues False to exclude keys with empty value fields from the
     * field map; true to include all key fields in the key map
     * @return a NamedValueMapIr containing the key fields for this query
     */
    public NamedValueMapIr getFieldMap(boolean includeNullValues) {
        return getFieldSpec().getFieldMap(includeNullValues);
    }

    /**
     * Get the list of key field names used in this query.
     * @return a list containing the key field names for this query
     */
    public List<LocatedString> getFieldNames() {
        return getFieldSpec().getFieldNames();
    }

    /**
     * Sets the specified FieldSpec for this Query. The FieldSpec stores the data about how the
     * fields of this query will be combined with the input to perform the operation. For example,
     * a primary key field can be used as an equality constraint in a where clause to the query.
     *
     * @param fieldSpec a FieldSpec object that stores the data about how the fields used for this
     * query will be combined with the input to perform the operation.
     */
    public void setFieldSpec(FieldSpec fieldSpec) {
        this.fieldSpec.set(fieldSpec);
    }

    /**
     * Sets the group by fields for this Query.
     *
     * @param groupBy the group by fields for this query
     */
    public void setGroupBy(NamedValueMapIr groupBy) {
        // Like the other setters, this copies into the final groupBy object instead of replacing
        // it.
        this.groupBy.set(groupBy);
    }
    
    /**
     * Sets the group by fields for this Query.
     *
     * @param groupBy the group by fields for this query
     */
    public void setGroupBy(List<Map.Entry<String, String>> groupBy) {
        this.groupBy.set(groupBy);
    }

    /**
     * Return the target list representing the insert clause for this query.
     */
    public TargetListIr getInsertTargetList() {
        return insertTargetList;
    }

    /**
     * Set the target list representing the insert clause for this query.
     */
    public void setInsertTargetList(TargetListIr insertTarget) {
        this.insertTargetList.set(insertTarget);
    }

    /**
     * Return the target list representing the update clause for this query.
     */
    public TargetListIr getUpdateTargetList() {
        return updateTargetList;
    }

    /**
     * Set the target list representing the update clause for this query.
     */
    public void setUpdateTargetList(TargetListIr updateTarget) {
        this.updateTargetList.set(updateTarget);
    }

    /**
     * Return the target list representing the fallback (no-match) clause for this query.
     */
    public TargetListIr getFallbackTargetList() {
        return fallbackTargetList;
    }

    /**
     * Set the target list representing the fallback (no-match) clause for this query.
     */
    public void setFallbackTargetList(TargetListIr target) {
        this.fallbackTargetList.set(target);
    }

    /**
     * Returns the fallback mode specifying what result to return on a lookup failure.
     */
    public AttrEnum<NoMatchMode> fallbackMode() {
        return fallbackMode;
    }

    /**
     * @return true if all key fields of this query have corresponding values.
     */
    public boolean hasKeyValues() {
        // An empty field spec has no missing value, so this returns true. A single field with an
        // empty value makes it return false.
        for (Field f : fieldSpec) {
            if (Util.isEmpty(f.getFieldValue())) return false;
        }
        return true;
    }

    /**
     * Get a target list from this query operator parameters.
     *
     * @return the TargetListIr object representing the target list of the
     * chosen type.
     */
    public TargetListIr getTargetList(TargetListType type) {
        // A null type throws NullPointerException here, before any case is chosen. The default
        // branch is reached only by a constant added to TargetListType without a case of its own.
        switch (type) {
            case FALLBACK: return getFallbackTargetList();
            case INSERT: return getInsertTargetList();
            case OUTPUT: return getTargetList();
            case UPDATE: return getUpdateTargetList();
            // default will return output target list
            default: return getTargetList();
        }
    }

    /**
     * Class representing a list of fields that form the FieldSpec for a query operator.
     */
    public static class FieldSpec extends ListIrObjs<Field> implements LocatedItem, Iterable<Field> {

        private static final ListDesc<Field> FIELDS = ListDesc.createParam("key-field", Field.class);

        /**
         * Construct an empty FieldSpec.
         *
         * @param location the location of this FieldSpec
         */
        public FieldSpec(LocatedItem location) {
            super(FIELDS, location);
        }

        public NamedValueMapIr getFieldMap() {
            return getFieldMap(false);
        }

        /**
         * Get the map of key-value fields for this query.
         *
         * @param includeNullValues False to exclude keys with empty value fields from the field map; true to include
         * all key fields in the key map
         * @return a NamedValueMapIr containing the key fields for this query
         */
        public NamedValueMapIr getFieldMap(boolean includeNullValues) {
            // A new map is built on every call. For fields a with value 1 and b with an empty
            // value, false yields only a, while true yields both a and b.
            NamedValueMapIr valueMap = new NamedValueMapIr(this, "key-field");
            for (Field field : this) {
                // We are not interested in fields where the parameter value is absent.
                if (!includeNullValues && Util.isEmpty(field.getFieldValue())) continue;
                valueMap.put(field.getFieldName(), field.getFieldValue());
            }
            return valueMap;
        }

        /**
         * @return the fieldNames
         */
        public List<LocatedString> getFieldNames() {
            // The list is built anew on every call, so it follows later changes to the fields.
            List<LocatedString> fieldNames = new ArrayList<LocatedString>(size());
            for (Field field : this) {
                fieldNames.add(field.getFieldName());
            }
            return fieldNames;
        }

        @Override
        public <E extends Exception> void visit(IrVisitor<E> visitor)
                throws E {
            visitor.acceptQueryOpFieldSpec(this);
        }

        /**
         * A null argument empties this spec instead of failing.
         */
        public void set(FieldSpec otherFieldSpec) {
            if (otherFieldSpec != null) {
                super.set(otherFieldSpec);
            } else {
                this.clear();
            }
        }
    }

    /**
     * A field is a mapping from a field name to a value that is a query primary key parameter.
     */
    public static class Field extends BaseIr {
        /**
         * Only the key value is marked as an expression; the field name is plain text. Both
         * default to the empty string.
         */
        private static final Desc<String> 
            KEY_FIELD = new Desc<String>("key-field", ""),
            KEY_VALUE = new Desc<String>("key-value", "").expr();
        private final AttrString fieldName;
        private final AttrString fieldValue;

        private final Range range;

        /**
         * Construct a Field with an empty field name, field value, and range.
         *
         * @param l the location of this Field
         */
        public Field(LocatedItem l) {
            super(l);

            this.fieldName = new AttrString(KEY_FIELD, l);
            this.fieldValue = new AttrString(KEY_VALUE, l);

            // This Range object is created once and never replaced; setRange copies values into
            // it.
            this.range = new Range(l);
        }
        
        public Field(LocatedString keyField, LocatedString keyValue) {
        	// The location spans both the name and the value.
        	this(Location.superSet(keyField, keyValue));
        	setFieldName(keyField);
        	setFieldValue(keyValue);
        }
        
        /**
         * Construct a Field with the specified field name, field value, and range.
         * @see Range
         *
         * @param keyField       a name of a field in this query
         * @param keyValue       a value that is a query primary key parameter
         * @param range          the range of possible values
         */
        public Field(LocatedString keyField,
        			 LocatedString keyValue,
        			 Range range) {
            // The location spans the name, the value and the range.
            this(Location.superSet(keyField,
            			  keyValue,
            			  range));
            setFieldName(keyField);
            setFieldValue(keyValue);
            
            // The passed Range object is not stored; its four values are copied into this field's
            // own range.
            setRange(range);
        }

        /**
         * Construct a Field without location information
         * @param keyField       a name of a field in this query
         * @param keyValue       a value that is a query primary key parameter
         */
        public Field(String keyField, String keyValue) {
            // wrap attaches no source location to either string.
            this(LocatedString.wrap(keyField), LocatedString.wrap(keyValue));
        }

        @Override
        public <T extends Exception> void visit(IrVisitor<T> worker) throws T {
            worker.acceptQueryOpField(this);
        }

        @Override
        public List<? extends IrObj> getChildren() {
            return children(fieldName, fieldValue, range);
        }

        /**
         * Get the field name of the a query primary key field parameter.
         *
         * @return the field name of this query primary key field
         */
        public LocatedString getFieldName() {
            return fieldName.getLocated();
        }

        /**
         * Set the field name of a query primary key field parameter.
         *
         * @param keyField a field name
         */
        public void setFieldName(LocatedString keyField) {
            fieldName.set(keyField);
        }

        /**
         * Get the field value of the a query primary key field parameter.
         *
         * @return the field value of this query primary key field
         */
        public LocatedString getFieldValue() {
            return fieldValue.getLocated();
        }

        /**
         * Set the field value of a query primary key field parameter.
         *
         * @param keyValue a field value
         */
        public void setFieldValue(LocatedString keyValue) {
            fieldValue.set(keyValue);
        }

        /**
         * Gets the Range for this Field.
         *
         * @return The Range for this Field
         */
        public Range getRange(){
            return range;
        }

        /**
         * Sets the range for this Field by copying the bounds and operations of the given range.
         *
         * @param range the Range for this Field
         */
        public void setRange(Range range){
        	// range must not be null, because its getters are called directly.
        	this.range.setLowerBound(range.getLowerBound());
        	this.range.setLowerOperation(range.getLowerOperation());
        	this.range.setUpperBound(range.getUpperBound());
        	this.range.setUpperOperation(range.getUpperOperation());
        }
    }
    
    /**
     * Range is used for a Field to indicate the range of possible values. The <strong>lowerBound</strong> indicates the
     * lower bound of the range with its <strong>lowerOperation</strong>, and the <strong>upperBound</strong> indicates
     * the upper bound of the range with its <strong>upperOperation</strong>.
     */
    public static class Range extends BaseIr {
    	private static final Desc<String> 
    	KEY_LOWERBOUND_VALUE          = new Desc<String>("key-lowerbound-value", "").expr(),
    	KEY_LOWERBOULD_OP             = new Desc<String>("key-lowerbound-operation", ""),
    	KEY_UPPERBOUND_VALUE          = new Desc<String>("key-upperbound-value", "").expr(),
    	KEY_UPPERBOUND_OP             = new Desc<String>("key-upperbound-operation", "");
    	
    	/**
    	 * These attributes are public as well as reachable through the getters and setters, and
    	 * writes through either path reach the same attribute.
    	 */
    	public final AttrString lowerBound;
    	public final AttrString lowerOperation;
    	public final AttrString upperBound;
    	public final AttrString upperOperation;
    	
    	/**
         * Construct a Range without its lower bound and upper bound.
         *
         */
        public Range(LocatedItem l) {
            super(l);

            this.lowerBound = new AttrString(KEY_LOWERBOUND_VALUE, l);
            this.lowerOperation = new AttrString(KEY_LOWERBOULD_OP, l);
            this.upperBound = new AttrString(KEY_UPPERBOUND_VALUE, l);
            this.upperOperation = new AttrString(KEY_UPPERBOUND_OP, l);
        }
    	
    	/**
         * Construct a Range with a lower bound condition.
         *
         * @param lowerBound      a lower bound of this Range
         * @param lowerOperation  an operation for the lower bound
         */
        public Range(LocatedString lowerBound, LocatedString lowerOperation) {
            this(Location.superSet(lowerBound, lowerOperation));
            setLowerBound(lowerBound);
            setLowerOperation(lowerOperation);
        }
        
        /**
         * Construct a Range with both lower bound and upper bound conditions.
         *
         * @param lowerBound      		a lower bound of this Range
         * @param lowerOperation 		an operation for the lower bound
         * @param upperBound			an upper bound of this Range
         * @param upperOperation		an operation for the upper bound
         */
        public Range(LocatedString lowerBound, LocatedString lowerOperation, LocatedString upperBound, LocatedString upperOperation) {
        	// Delegating to the two-argument constructor means the location spans only the lower
        	// bound and its operation, not the upper pair.
        	this(lowerBound, lowerOperation);
        	setUpperBound(upperBound);
        	setUpperOperation(upperOperation);
        }
    	
        @Override
        public <T extends Exception> void
        visit(IrVisitor<T> worker) throws T {
            worker.acceptQueryOpRange(this);
        }
        
        @Override
        public List<? extends IrObj> getChildren() {
            return children(lowerBound, lowerOperation, upperBound, upperOperation);
        }
        
        /**
         * Get the lower bound of this range.
         *
         * @return the lower bound of this range
         */
        public LocatedString getLowerBound() {
            return lowerBound.getLocated();
        }
        
        /**
         * Set the lower bound of this range.
         *
         * @param lowerBound lower bound of this range
         */
        public void setLowerBound(LocatedString lowerBound) {
        	this.lowerBound.set(lowerBound);
        }

        /**
         * Get the lower bound operation of this range 
         *
         * @return the lower bound operation of the this range
         */
        public LocatedString getLowerOperation() {
            return lowerOperation.getLocated();
        }
        
        /**
         * Set the lower bound operation of this range
         *
         * @param operation lower bound operation of this range
         */
        public void setLowerOperation(LocatedString operation) {
        	this.lowerOperation.set(operation);
        }
        
        /**
         * Get the upper bound of this range.
         *
         * @return the upper bound of this range
         */
        public LocatedString getUpperBound() {
            return upperBound.getLocated();
        }
        
        /**
         * Set the upper bound of this range.
         *
         * @param upperBound upper bound of this range
         */
        public void setUpperBound(LocatedString upperBound) {
        	this.upperBound.set(upperBound);
        }

        /**
         * Get the upper bound operation of this range 
         *
         * @return the upper bound operation of the this range
         */
        public LocatedString getUpperOperation() {
            return upperOperation.getLocated();
        }
        
        /**
         * Set the upper bound operation of this range
         *
         * @param operation upper bound operation of this range
         */
        public void setUpperOperation(LocatedString operation) {
        	this.upperOperation.set(operation);
        }

        /**
         * A range with only an operation set, and no bound, therefore counts as non-empty.
         */
        public boolean isEmpty() {
        	// a range is empty only when all 4 params are empty
            return lowerBound.isEmpty() && lowerOperation.isEmpty() 
            		&& upperBound.isEmpty() && upperOperation.isEmpty();
        }
    }
}
