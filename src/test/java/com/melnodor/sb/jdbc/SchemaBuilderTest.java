/*
 * Checks SchemaBuilder.makeSchemaFromSelect against a live connection. Each test opens one through
 * connect and passes the SELECT with ? markers, along with a copy in which the markers are
 * literals. It then inspects the returned Schema or the thrown TypecheckException. Column names or
 * aliases become field names, the column types become DataType values, and setParameters supplies
 * expressions whose types the ? columns take. The last string argument begins the error message
 * when the SQL is invalid.
 */
package com.melnodor.sb.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.expr.CExprList;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.TypecheckEnv;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Location;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

/**
 * The result schema of a SELECT, asked of a real database. The database is the one named by the
 * environment variable SB_TEST_JDBC_URL (with SB_TEST_JDBC_USER and SB_TEST_JDBC_PASSWORD), which
 * the CI script sets after starting one; without it the test is skipped.
 */
class SchemaBuilderTest {

    /**
     * assumeTrue marks the test skipped, not failed, before any connection is attempted. Each
     * caller closes the returned connection in try-with-resources.
     */
    private static Connection connect() throws Exception {
        String url = System.getenv("SB_TEST_JDBC_URL");
        assumeTrue(url != null && !url.isEmpty(), "SB_TEST_JDBC_URL not set");
        return DriverManager.getConnection(url, System.getenv("SB_TEST_JDBC_USER"), System.getenv("SB_TEST_JDBC_PASSWORD"));
    }

    @Test
    void selectColumnsBecomeFieldsOfMatchingTypes() throws Exception {
        try (Connection conn = connect(); Statement st = conn.createStatement()) {
            // A temporary table ends with the connection, so no cleanup step is needed.
            st.execute("CREATE TEMPORARY TABLE sb_schema_test (id INTEGER, big BIGINT, price DOUBLE PRECISION, "
                    + "name VARCHAR(20), seen TIMESTAMP, ok BOOLEAN)");
            // The aliases label and "select" become field names. The quoted reserved word is the
            // seventh field, counted below but not type-checked.
            String sql = "SELECT id, big, price, name AS label, seen, ok, id AS \"select\" FROM sb_schema_test WHERE id = ?";
            // The second SQL turns the single ? into 0.
            Schema s = new SchemaBuilder().makeSchemaFromSelect(sql, sql.replace("?", "0"), Location.NOWHERE, conn, 10000,
                    "timeout", "error");
            assertEquals(7, s.getFieldCount());
            assertEquals(DataType.INT, s.getField("id").getDataType());
            assertEquals(DataType.LONG, s.getField("big").getDataType());
            assertEquals(DataType.DOUBLE, s.getField("price").getDataType());
            assertEquals(DataType.STRING, s.getField("label").getDataType());
            assertEquals(DataType.TIMESTAMP, s.getField("seen").getDataType());
            assertEquals(DataType.BOOL, s.getField("ok").getDataType());
        }
    }

    @Test
    void columnsComputedFromParametersTakeTheParametersTypes() throws Exception {
        try (Connection conn = connect()) {
            ExprContext ctxt = new ExprContext(TypecheckEnv.createTestTypecheckEnv());
            SchemaBuilder b = new SchemaBuilder();
            // The parameter expressions 1.5 and long(5) are typed in a test typecheck environment.
            // The assertions show d takes DOUBLE and l takes LONG from them, following the order
            // of the ? markers.
            b.setParameters(new CExprList(ctxt.parse("1.5", (String) null), ctxt.parse("long(5)", (String) null)));
            Schema s = b.makeSchemaFromSelect("SELECT ? * 2 AS d, ? + 1 AS l", "SELECT 0.0 * 2 AS d, 0 + 1 AS l",
                    Location.NOWHERE, conn, 10000, "timeout", "error");
            assertEquals(DataType.DOUBLE, s.getField("d").getDataType());
            assertEquals(DataType.LONG, s.getField("l").getDataType());
        }
    }

    @Test
    void invalidSqlIsATypecheckError() throws Exception {
        try (Connection conn = connect()) {
            // A query on a table that does not exist is rejected by the database. That surfaces as
            // a TypecheckException whose message starts with the last argument.
            TypecheckException e = assertThrows(TypecheckException.class, () -> new SchemaBuilder()
                    .makeSchemaFromSelect("SELECT nope FROM no_such_table", "SELECT nope FROM no_such_table", Location.NOWHERE,
                            conn, 10000, "timeout", "Invalid SQL expression"));
            assertEquals(true, e.getMessage().startsWith("Invalid SQL expression"), e.getMessage());
        }
    }
}
