/*
 * Holds the parameters of the jdbc operator: a required SQL string, flags for sending a null tuple
 * and using callable statements, an output-column number, a query-timeout string and a target list
 * with table and input sections. It also holds a result-set mode with a schema reference and a
 * data source name. createNew clones a prebuilt default whose target list already has its table
 * section set to NONE and its input section set to ALL. createEmpty returns a bare node instead.
 * The data source name is a plain field outside the child list, so setImpl and equals handle it
 * separately.
 */
package com.melnodor.sb.ir.parameters;

import com.melnodor.sb.internal.AltNamedEnum;
import com.melnodor.sb.ir.BaseIr;
import com.melnodor.sb.ir.IrObj;
import com.melnodor.sb.ir.SchemaReferenceIr;
import com.melnodor.sb.ir.metadata.AttrBool;
import com.melnodor.sb.ir.metadata.AttrEnum;
import com.melnodor.sb.ir.metadata.AttrInt;
import com.melnodor.sb.ir.metadata.AttrString;
import com.melnodor.sb.ir.metadata.Desc;
import com.melnodor.sb.ir.metadata.EnumDesc;
import com.melnodor.sb.ir.targetlist.TargetListIr;
import com.melnodor.sb.ir.util.EventFlowXmlConstants;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;

import java.util.Arrays;
import java.util.List;

public class JdbcParamsIr extends BaseOpParamsIr {
    public static final String TYPE = "jdbc";

    /**
     * Prototype for createNew. It is built once in the static block and afterwards used only as
     * the source of clones.
     */
    private static final JdbcParamsIr DEFAULT_PARAMS;

    private static final Desc<String> SQL_PARAM = new Desc<String>("sql")
        .required();
    /**
     * The booleans default to false, and the output column defaults to 0.
     */
    private static final Desc<Boolean> SEND_NULL_TUPLE = new Desc<Boolean>("send-null-tuple", false);
    private static final Desc<Boolean> JDBC_USE_CALLABLE = new Desc<Boolean>("use-callable-statements", false);
    private static final Desc<Integer> OUTPUT_COLUMN = new Desc<Integer>("jdbc-output-column", 0);
    private static final Desc<String> QUERY_TIMEOUT = new Desc<String>("query-timeout-ms", "");
    private static final EnumDesc<ResultSet> RESULT_SET = EnumDesc.create("result-set", ResultSet.QUERY);
    private static final Desc<String> SCHEMA = new Desc<String>("schema").xmlAttr();

    // Built after the descriptors above so the default instance sees them initialized
    static {
        DEFAULT_PARAMS = new JdbcParamsIr(Location.NOWHERE);
        // Default target list: the table section starts with NONE selected and the input section
        // with ALL. Both selections are wrapped with the prototype's own location.
        DEFAULT_PARAMS.getTargetList().createFieldSection("table", Loc.wrap(EventFlowXmlConstants.TargetListParams.Selection.NONE, DEFAULT_PARAMS));
        DEFAULT_PARAMS.getTargetList().createFieldSection("input", Loc.wrap(EventFlowXmlConstants.TargetListParams.Selection.ALL, DEFAULT_PARAMS));
    }

    /**
     * altNames lists the strings passed to each constant. Here each constant has exactly one:
     * QUERY answers to "query" and EXPLICIT to "explicit-schema".
     */
    public enum ResultSet implements AltNamedEnum {
        QUERY("query"),
        EXPLICIT("explicit-schema");

        private List<String> names;

        ResultSet(String ... names) {
            // Arrays.asList returns a fixed-size list backed by the varargs array, so names cannot
            // be added to it.
            this.names = Arrays.asList(names);
        }

        @Override
        public List<String> altNames() {
            return names;
        }
    }

    /**
     * Clones the prototype at the given location, so each result carries the preset target-list
     * sections. A clone failure is rethrown as an unchecked exception.
     */
    public static JdbcParamsIr createNew(LocatedItem location) {
        try {
            return (JdbcParamsIr) DEFAULT_PARAMS.clone(location);
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e); // This shouldn't throw an exception
        }
    }

    /**
     * Bare node that skips the section setup the static block applies to the prototype.
     */
    public static JdbcParamsIr createEmpty(LocatedItem location) {
        return new JdbcParamsIr(location);
    }

    private final AttrString sql;
    private final AttrBool sendNullOutput;
    private final AttrBool useCallableStatement;
    private final AttrInt outputColumn;
    private final AttrString queryTimeoutMs;
    private final TargetListIr targetList;
    private final AttrEnum<ResultSet> resultSetSpecification;
    private final SchemaReferenceIr resultSetSchemaRef;
    private LocatedString dataSourceName;

    public JdbcParamsIr(LocatedItem location) {
        // The base class receives only the plain Location, while each attribute receives the
        // LocatedItem itself.
        super(location.getLocation());
        sql = new AttrString(SQL_PARAM, location);
        useCallableStatement = new AttrBool(JDBC_USE_CALLABLE, location);
        sendNullOutput = new AttrBool(SEND_NULL_TUPLE, location);
        outputColumn = new AttrInt(OUTPUT_COLUMN, location);
        queryTimeoutMs = new AttrString(QUERY_TIMEOUT, location);
        targetList = new TargetListIr(location, new String[]{"table", "input"});
        resultSetSpecification = new AttrEnum<ResultSet>(RESULT_SET, null, location);
        resultSetSchemaRef = new SchemaReferenceIr(SCHEMA, location);
        // Starts as an empty string at this location, so getDataSourceName returns a value before
        // any setter is called.
        dataSourceName = LocatedString.wrap("", location);
    }

    @Override
    protected List<? extends IrObj> getOperatorParams() {
        // dataSourceName is absent from this list, which is why setImpl and equals cover it by
        // hand.
        return children(sql, useCallableStatement, sendNullOutput, outputColumn, targetList, resultSetSpecification, resultSetSchemaRef, queryTimeoutMs);
    }

    @Override
    protected void setImpl(IrObj other, LocatedItem location, BaseIr.DeepOrShallowCopy deepOrShallow) throws CloneNotSupportedException {
        // After the base copies children and legacy parameters, the source's data source name is
        // carried over. Both nodes then share the same LocatedString instance.
        super.setImpl(other, location, deepOrShallow);
        JdbcParamsIr params = (JdbcParamsIr) other;
        setDataSourceName(params.getDataSourceName());
    }

    public LocatedString getSql() {
        return sql.getLocated();
    }

    public void setSql(LocatedString sql) {
        this.sql.set(sql);
    }

    public void setSql(String sql) {
        this.sql.set(sql);
    }

    public Loc<Boolean> getSendNullOutput() {
        return sendNullOutput.getLocated();
    }

    public void setSendNullOutput(Loc<Boolean> sendNullOutput) {
        this.sendNullOutput.set(sendNullOutput);
    }

    public void setSendNullOutput(boolean sendNullOutput) {
        this.sendNullOutput.set(sendNullOutput);
    }

    public Loc<Boolean> getUseCallableStatement() {
        return useCallableStatement.getLocated();
    }

    public void setUseCallableStatement(Loc<Boolean> useCallableStatement) {
        this.useCallableStatement.set(useCallableStatement);
    }

    public void setUseCallableStatement(boolean useCallableStatement) {
        this.useCallableStatement.set(useCallableStatement);
    }

    public Loc<Integer> getOutputColumn() {
        return outputColumn.getLocated();
    }

    public void setOutputColumn(Loc<Integer> outputColumn) {
        this.outputColumn.set(outputColumn);
    }

    public void setOutputColumn(int outputColumn) {
        this.outputColumn.set(outputColumn);
    }

    public TargetListIr getTargetList() {
        return targetList;
    }

    public void setTargetList(TargetListIr targetList) {
        this.targetList.set(targetList);
    }

    public SchemaReferenceIr getResultSetSchemaRef() {
        return resultSetSchemaRef;
    }

    public LocatedString getDataSourceName() {
        return dataSourceName;
    }

    public void setDataSourceName(LocatedString dataSourceName) {
        this.dataSourceName = dataSourceName;
    }

    public void setDataSourceName(String dataSourceName) {
        // The plain-string form takes this node's location.
        this.dataSourceName = LocatedString.wrap(dataSourceName, getLocation());
    }

    public Loc<ResultSet> getResultSetSpecification() {
        return resultSetSpecification.getLocated();
    }

    public void setResultSetSpecification(Loc<ResultSet> resultSetSpecification) {
        this.resultSetSpecification.set(resultSetSpecification);
    }

    public void setResultSetSpecification(ResultSet resultSetSpecification) {
        this.resultSetSpecification.set(resultSetSpecification);
    }

    public LocatedString getQueryTimeoutMs() {
        return queryTimeoutMs.getLocated();
    }

    public void setQueryTimeoutMs(LocatedString queryTimeoutMs) {
        this.queryTimeoutMs.set(queryTimeoutMs);
    }

    public void setQueryTimeoutMs(String queryTimeoutMs) {
        this.queryTimeoutMs.set(LocatedString.wrap(queryTimeoutMs));
    }

    /**
     * Returns the same object as getResultSetSchemaRef.
     */
    public SchemaReferenceIr resultSetSchemaRef() {
        return resultSetSchemaRef;
    }

    @Override
    public <T extends Exception> void visit(IrVisitor<T> visitor) throws T {
        visitor.acceptJdbcParams(this);
    }

    @Override
    public boolean equals(Object rhs) {
        // rhs is cast and the data source names compared only when base equality holds; a false
        // base result is returned before the cast.
        boolean ret = super.equals(rhs);
        if (ret) {
            JdbcParamsIr rhsParams = (JdbcParamsIr) rhs;
            ret = rhsParams.getDataSourceName().equals(getDataSourceName());
        }
        return ret;
    }
}
