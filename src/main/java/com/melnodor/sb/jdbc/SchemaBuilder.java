/*
 * makeSchemaFromSelect runs describe on a JDBCRunner thread. describe asks the driver for the
 * result metadata of the statement, binding any parameters set through setParameters as typed
 * nulls first. makeSchema then turns that metadata into fields, with types from typeOf. makeSchema
 * also stores the columns' SQL types for getColumnTypes, so calls on one instance overwrite each
 * other's column types.
 */
package com.melnodor.sb.jdbc;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.expr.CExprList;
import com.melnodor.sb.jdbc.activevoice.JdbcFieldRegistry;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Works out the schema of the rows a SELECT returns by asking the database: one field per
 * column, named by the column label and typed by the column's SQL type.
 */
public class SchemaBuilder {

    /**
     * The registry is used here only to look up the java.sql.Types code for a parameter's data
     * type when binding nulls.
     */
    private static final JdbcFieldRegistry TYPES = new JdbcFieldRegistry(false);

    /**
     * This array is replaced by every makeSchema call and is null until the first one.
     */
    private int[] columnTypes;

    /**
     * A null value means there are no parameters to bind.
     */
    private CExprList parameters;

    /**
     * The expressions bound to the statement's '?' parameters. The statement is described with a
     * null of each one's type in its place, so that columns computed from parameters get the types
     * they have at run time.
     */
    public void setParameters(CExprList parameters) {
        this.parameters = parameters;
    }

    /** The java.sql.Types of the columns of the last schema made, or null. */
    public int[] getColumnTypes() {
        return columnTypes;
    }

    /**
     * The result schema of a SELECT. The statement with '?' parameters is described first; when
     * the driver cannot describe it before running it, the form with placeholder literals is
     * run instead (placeholders select no real data). Waits at most timeoutMs.
     */
    public Schema makeSchemaFromSelect(final String sqlWithParameters, final String sqlWithLiterals, final Location loc,
            final Connection conn, long timeoutMs, String timeoutMsg, String errMsg) throws TypecheckException {
        // The result goes through a one-element array because the anonymous class can only write
        // through a final reference. If describe failed, background has already thrown, so the
        // null is never returned.
        final Schema[] result = new Schema[1];
        JDBCRunner.background(timeoutMs, timeoutMsg, errMsg, new JDBCRunnable() {
            @Override
            public void run() throws Exception {
                result[0] = describe(conn, sqlWithParameters, sqlWithLiterals);
            }
        });
        return result[0];
    }

    private Schema describe(Connection conn, String sqlWithParameters, String sqlWithLiterals) throws SQLException {
        PreparedStatement ps = conn.prepareStatement(sqlWithParameters);
        try {
            // JDBC parameters are numbered from 1, hence i + 1. The null check sits in the loop
            // condition, so when setParameters was never called nothing is bound.
            for (int i = 0; parameters != null && i < parameters.size(); i++)
                ps.setNull(i + 1, TYPES.get(parameters.get(i).getType().getDataType()).getSqlType());
            // When the driver cannot tell the columns before running the statement, getMetaData
            // may return null or a zero column count. Either way, describe falls through to the
            // literal form.
            ResultSetMetaData md = ps.getMetaData();
            if (md != null && md.getColumnCount() > 0)
                return makeSchema(md);
        } catch (SQLFeatureNotSupportedException e) {
            // the driver cannot describe it before running it; the form with literals is run below
        } finally {
            ps.close();
        }
        // This point is reached only after that soft failure. Any other SQLException from the
        // first attempt propagates and skips it.
        ps = conn.prepareStatement(sqlWithLiterals);
        try {
            // Only the metadata is wanted, so at most one row is fetched even if the query matches
            // data.
            ps.setMaxRows(1);
            ResultSet rs = ps.executeQuery();
            try {
                return makeSchema(rs.getMetaData());
            } finally {
                rs.close();
            }
        } finally {
            ps.close();
        }
    }

    /** The schema for the columns: names made valid identifiers and unique. */
    public Schema makeSchema(ResultSetMetaData md) throws SQLException {
        int n = md.getColumnCount();
        columnTypes = new int[n];
        List<Schema.Field> fields = new ArrayList<Schema.Field>(n);
        // Names are compared in lower case, so "ID" and "id" count as duplicates.
        Set<String> used = new HashSet<String>();
        for (int i = 1; i <= n; i++) {
            columnTypes[i - 1] = md.getColumnType(i);
            String label = md.getColumnLabel(i);
            // A null or empty label becomes "column" plus the column's position (the third column
            // becomes column3) before being made a valid identifier.
            String name = Util.forceValidIdentifier(label == null || label.isEmpty() ? "column" + i : label);
            String unique = name;
            // Suffixes count up from 2, so labels a, a, a give a, a_2, a_3. The loop keeps trying
            // until the lower-cased name is new, so labels a, a_2, a give a, a_2, a_3.
            for (int k = 2; !used.add(unique.toLowerCase()); k++)
                unique = name + "_" + k;
            // In typeOf, precision and scale only matter for NUMERIC and DECIMAL.
            fields.add(new Schema.Field(unique, typeOf(md.getColumnType(i), md.getPrecision(i), md.getScale(i))));
        }
        return new Schema(null, fields);
    }

    /** The type of a column of the given java.sql.Types type. */
    public static CompleteDataType typeOf(int sqlType, int precision, int scale) {
        switch (sqlType) {
        case Types.BIT:
        case Types.BOOLEAN:
            return CompleteDataType.forBool();
        case Types.TINYINT:
        case Types.SMALLINT:
        case Types.INTEGER:
            return CompleteDataType.forInt();
        case Types.BIGINT:
            return CompleteDataType.forLong();
        case Types.NUMERIC:
        case Types.DECIMAL:
            // Whole-number decimals are sized by their declared precision. NUMERIC(9,0) gives int
            // and NUMERIC(10,0) gives long. NUMERIC(19,0), NUMERIC(10,2) and a precision of 0 all
            // give double.
            if (scale == 0 && precision > 0 && precision <= 9)
                return CompleteDataType.forInt();
            if (scale == 0 && precision > 0 && precision <= 18)
                return CompleteDataType.forLong();
            return CompleteDataType.forDouble();
        case Types.REAL:
        case Types.FLOAT:
        case Types.DOUBLE:
            return CompleteDataType.forDouble();
        case Types.DATE:
        case Types.TIME:
        case Types.TIMESTAMP:
        case Types.TIME_WITH_TIMEZONE:
        case Types.TIMESTAMP_WITH_TIMEZONE:
            // Dates and times of day also become timestamps.
            return CompleteDataType.forTimestamp();
        case Types.BINARY:
        case Types.VARBINARY:
        case Types.LONGVARBINARY:
        case Types.BLOB:
            return CompleteDataType.forBlob();
        // Every other code, including the character and CLOB types and vendor-specific codes,
        // falls back to string.
        default:
            return CompleteDataType.forString();
        }
    }
}
