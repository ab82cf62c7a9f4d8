package com.melnodor.sb.runtime;

import com.melnodor.sb.Schema;
import com.melnodor.sb.SchemaUtil;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.eventflow.TypecheckErrors;
import com.melnodor.sb.expr.CExprList;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.expr.type.CUtil;
import com.melnodor.sb.ir.DataConstructIr;
import com.melnodor.sb.ir.parameters.LockSetDataParamsIr;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Msg;

/**
 * A LockSet is a Data construct that enforced shared locking.
 */
public class LockSet extends DataImpl {
    private final Schema keySchema;

    /**
     * Construct from a LockSet DataConstruct IR object parsed from .sbapp or .sbar file
     * @param app
     * @param dataConstruct A lockset IR object parsed from input source
     * @param schemaProvider
     * @param errors log errors here
     */
    public LockSet(App app, final DataConstructIr dataConstruct,
                 SchemaUtil.SchemaProvider schemaProvider, TypecheckErrors errors) {
        super(app, dataConstruct);
        // An unresolved key schema is logged to errors instead of thrown, so construction finishes
        // with a null keySchema that getKeySchema and getDataSchemas will return.
        keySchema = getDataParams().keySchemaRef().resolveSchema(schemaProvider, errors);
        if (keySchema == null) {
            errors.error(new StreamBaseException(getDataParams().keySchemaRef(),
                    Msg.format(Messages.getString("App.LockSet.UndefinedSchemaException"),
                            getDataParams().keySchemaRef().stringRep())));
        }
    }

    /**
     * Construct a LockSet from a given name and key Schema.
     *
     * @param app parent App object
     * @param lockSetName name of this LockSet construct
     * @param keySchema schema of keys that will be used to acquire locks
     * @throws StreamBaseException If errors encountered
     */
    public LockSet(App app, LocatedString lockSetName, Schema keySchema) throws StreamBaseException {
        super(app, lockSetName, "lockset");
        this.keySchema = keySchema;
    }

    /**
     * Schema of the key that can be used to acquire locks on this LockSet.
     *
     * @return the key schema
     */
    public Schema getKeySchema() {
        return keySchema;
    }

    /** {@inheritDoc} */
    @Override
    public Schema[] getDataSchemas() {
        return new Schema[] { getKeySchema() };
    }

    /**
     * Check an expression list for fitting into the keySchema.
     * Raise errors if the list does not match the keySchema.
     *
     * @param keyExprs expression list for filling a lock set key
     * @param errors log errors here
     */
    public void typecheckAgainstKeySchema(CExprList keyExprs, TypecheckErrors errors) {
        // A count mismatch is only logged. The per-field loop below still runs over every position
        // present in both the key expressions and the key schema, so all errors are collected together.
        errors.errorIfTrue(keyExprs.size() != keySchema.getFieldCount(), keyExprs,
                "Key expressions contain {0} fields instead of the expected {1}",
                keyExprs.size(), keySchema.getFieldCount());
        for (int i = 0; i < keyExprs.size() && i < keySchema.getFieldCount(); i++) {
            // Null expressions are skipped without a type error.
            if (keyExprs.get(i) != null) {
                CType keyType = keyExprs.get(i).getType();
                CType schemaType = CUtil.toCType(keySchema.getField(i));
                // Compares by assignability, not equality: each key expression must be assignable
                // to the matching key field's type, position by position.
                errors.errorIfTrue(!schemaType.canAssignFrom(keyType), keyExprs.get(i),
                        "Key expression #{0} is of type {1} rather than the expected type {2}",
                        i, keyType, schemaType);
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public <E extends Exception, O> void visit(AppItemVisitor<E, O> v, O obj) throws E {
        v.visitLockSet(this, obj);
    }

    /** {@inheritDoc} */
    @Override
    public String describeType() {
        return "lock set";
    }

    @Override
    public LockSetDataParamsIr getDataParams() {
        // The cast assumes the data params came from a lockset IR.
        return (LockSetDataParamsIr) super.getDataParams();
    }
}
