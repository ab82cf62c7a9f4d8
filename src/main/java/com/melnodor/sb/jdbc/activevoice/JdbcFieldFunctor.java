/*
 * Maps one value type onto JDBC for generated operator code. Each instance holds a java.sql.Types
 * code, a PreparedStatement setter name and a ResultSet getter name, and builds code expressions
 * that call them. createSetCall and generateAssignmentFromResultSet route timestamps and blobs
 * through the static converters below, so those values cross JDBC as java.sql.Timestamp and byte
 * arrays. standard gives the default instance for each supported type, and the registry collects
 * these.
 */
package com.melnodor.sb.jdbc.activevoice;

import com.melnodor.sb.ByteArrayView;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.control.If;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.CVarDecl;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.type.CType;

import java.sql.Types;

/**
 * How one StreamBase type goes to and comes from JDBC: the java.sql.Types code used for a null
 * parameter, the PreparedStatement setter and the ResultSet getter, and the conversions between
 * the StreamBase and JDBC Java forms (timestamps are java.sql.Timestamp on the JDBC side, blobs
 * byte arrays).
 */
public class JdbcFieldFunctor {

    private final DataType dataType;
    private final int sqlType;
    private final String setter;
    private final String getter;

    public JdbcFieldFunctor(DataType dataType, int sqlType, String setter, String getter) {
        this.dataType = dataType;
        this.sqlType = sqlType;
        this.setter = setter;
        this.getter = getter;
    }

    public DataType getDataType() {
        return dataType;
    }

    /** The java.sql.Types code of the type (for setNull). */
    public int getSqlType() {
        return sqlType;
    }

    /** The PreparedStatement method setting a parameter of this type. */
    public String getSetter() {
        return setter;
    }

    /** The ResultSet method reading a column of this type. */
    public String getGetter() {
        return getter;
    }

    /** The call setting parameter column of statement to the (non-null) value val. */
    public Expr createSetCall(GenerationContext ctxt, VarDecl statement, Expr column, CValue val) {
        // The value is first turned into its external Java form by its own type. Only TIMESTAMP
        // and BLOB need a second conversion, so every other type goes straight to the setter: for
        // INT the generated call is statement.setInt(column, value).
        Expr javaValue = val.getType().toExternalExpression(val, ctxt);
        switch (dataType) {
        case TIMESTAMP:
            // Generated code calls the converter by name, so renaming toSqlTimestamp or toBytes
            // breaks the generated class rather than this one.
            javaValue = CG.staticCall(JdbcFieldFunctor.class, "toSqlTimestamp", javaValue);
            break;
        case BLOB:
            javaValue = CG.staticCall(JdbcFieldFunctor.class, "toBytes", javaValue);
            break;
        default:
            break;
        }
        return statement.call(setter, column, javaValue);
    }

    /**
     * The value of a result column: getterCall reads it (resultSet.getXxx(columnIndex)); the
     * value is null when the driver reports SQL NULL.
     *
     * @param columnType the column's java.sql.Types code, or -1 when not known
     */
    public CValue generateAssignmentFromResultSet(GenerationContext ctxt, int columnType, CType type, Expr getterCall,
            Expr columnIndex, VarDecl resultSet) {
        // This is the reverse of createSetCall: the getter's result is converted back from the
        // JDBC form for TIMESTAMP and BLOB, and used as read for other types.
        Expr value = getterCall;
        switch (dataType) {
        case TIMESTAMP:
            value = CG.staticCall(JdbcFieldFunctor.class, "fromSqlTimestamp", getterCall);
            break;
        case BLOB:
            value = CG.staticCall(JdbcFieldFunctor.class, "fromBytes", getterCall);
            break;
        default:
            break;
        }
        // The result variable is declared before the raw read so that both branches of the null
        // test can assign it.
        CVarDecl ret = new CVarDecl(type);
        ret.add(ctxt);
        // raw must be declared, and so the getter must run, before wasNull is tested, because
        // JDBC's wasNull reports on the last column read. Testing it first would report on an
        // earlier column.
        VarDecl raw = new VarDecl(type.getExternalExpressionType(), null, value);
        ctxt.add(raw);
        If wasNull = new If();
        ctxt.add(wasNull);
        // The true branch marks the result null. Only the else branch converts raw.
        ret.setNull(wasNull.addCondition(resultSet.call("wasNull")));
        // The conversion is generated inside the else block because a primitive getter such as
        // getInt returns 0 for SQL NULL. Converting unconditionally would turn a NULL column into
        // a real 0.
        GenerationContext notNull = ctxt.push(wasNull.getElseBlock());
        ret.assignFrom(notNull, type.fromExternalExpression(notNull, raw));
        return ret;
    }

    /** A StreamBase timestamp as JDBC's (intervals as their length since the epoch). */
    public static java.sql.Timestamp toSqlTimestamp(Timestamp t) {
        // Null maps to null, so a nullable timestamp field can be passed without a separate check.
        return t == null ? null : new java.sql.Timestamp(t.toMsecs());
    }

    public static Timestamp fromSqlTimestamp(java.sql.Timestamp t) {
        // The result is always an absolute timestamp built from epoch milliseconds. An interval
        // sent through toSqlTimestamp therefore comes back as an absolute time.
        return t == null ? null : Timestamp.msecs(Timestamp.ABSOLUTE, t.getTime());
    }

    public static byte[] toBytes(ByteArrayView v) {
        // Null maps to null.
        return v == null ? null : v.copyBytes();
    }

    public static ByteArrayView fromBytes(byte[] b) {
        // Null maps to null. A non-null array is wrapped by makeView.
        return b == null ? null : ByteArrayView.makeView(b);
    }

    /** The functor of the standard mapping of a type; null for types JDBC operators do not carry. */
    static JdbcFieldFunctor standard(DataType t) {
        // Types not listed here return null, and the registry then leaves them out, so its get
        // throws for them. For example, BLOB maps to VARBINARY with setBytes and getBytes.
        switch (t) {
        case INT:
            return new JdbcFieldFunctor(t, Types.INTEGER, "setInt", "getInt");
        case LONG:
            return new JdbcFieldFunctor(t, Types.BIGINT, "setLong", "getLong");
        case DOUBLE:
            return new JdbcFieldFunctor(t, Types.DOUBLE, "setDouble", "getDouble");
        case BOOL:
            return new JdbcFieldFunctor(t, Types.BOOLEAN, "setBoolean", "getBoolean");
        case STRING:
            return new JdbcFieldFunctor(t, Types.VARCHAR, "setString", "getString");
        case TIMESTAMP:
            return new JdbcFieldFunctor(t, Types.TIMESTAMP, "setTimestamp", "getTimestamp");
        case BLOB:
            return new JdbcFieldFunctor(t, Types.VARBINARY, "setBytes", "getBytes");
        default:
            return null;
        }
    }
}
