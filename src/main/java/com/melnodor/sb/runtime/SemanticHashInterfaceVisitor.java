/*
 * Builds an MD5 digest by walking an app's items through the visitor callbacks, feeding marker
 * tags, names and type structure into one shared Md5Helper in visit order. visitApp drives the
 * walk: it dispatches each item back to this visitor, then adds the hygienic annotation flag and
 * every warning's location. Schemas, fields and data types recurse, so nested types contribute
 * their whole structure. getHashString reads the accumulated digest once the walk is done.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.util.Md5Helper;
import com.melnodor.sb.util.Md5HelperDebug;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Warning;

/**
 * Produces an MD5 hash of an application's interface: its constants, named
 * schemas, table schemas and streams, including schema field names and types.
 */
public class SemanticHashInterfaceVisitor extends NoopAppItemVisitor<RuntimeException, Object> {
    protected final Md5Helper md5;

    public SemanticHashInterfaceVisitor() {
        // The debug helper is chosen only when Msg.debug() is true.
        this(Msg.debug() ? new Md5HelperDebug() : new Md5Helper());
    }

    protected SemanticHashInterfaceVisitor(Md5Helper md5) {
        this.md5 = md5;
    }

    public String getHashString() {
        return md5.toHexString();
    }

    @Override
    public void visitApp(App app, Object visitContext) throws RuntimeException {
        // Each item feeds the helper in turn, so the digest depends on the order items.values()
        // yields them.
        for (Item i : app.items.values()) {
            i.visit(this, null);
        }

        md5.update(app.getAnnotations().contains(App.AppAnnotation.HYGIENIC));

        for (Warning warning : app.getWarnings()) {
            md5.update(warning.getLocation().toString());
        }
    }

    @Override
    public void visitConstant(ConstantItem item, Object o) {
        if (shouldPortableItemBeInHash(item)) {
            // The short tag before each name keeps the kinds apart, so a constant and a named
            // schema with the same name feed different input.
            md5.update("__C");
            md5.update(item.getName());
            // Only the constant's type is hashed, not its value, so changing the value but not the
            // type leaves the hash unchanged.
            md5.update(item.getExpr().getType().toStringExternal());
        }
    }

    @Override
    public void visitNamedSchema(NamedSchemaItem item, Object o) {
        if (shouldPortableItemBeInHash(item)) {
            md5.update("__NS");
            md5.update(item.getName());
            visitSchema(item.getSchema());
        }
    }

    @Override
    public void visitTableSchema(TableSchemaItem item, Object o) {
        if (shouldPortableItemBeInHash(item)) {
            md5.update("__NTS");
            md5.update(item.getName());
            visitPrivateTableSchema(item.getTableSchema());
        }
    }

    private boolean shouldPortableItemBeInHash(PortableItem item) {
        /*
         * If the item is imported and unused, we want the hash to remain
         * unaffected, since the two .app files do logically define the same
         * schema.
         */
        return !item.isImported() || item.isUsed();
    }

    @Override
    public void visitStream(Stream item, Object o) throws RuntimeException {
        md5.update("__St");
        // Other streams add only the tag, schema and scope, so renaming them does not change the
        // hash.
        if (item.isInputStream() || item.isOutputStream()) {
            md5.update(item.getName());
        }
        if (item.getSchema() != null) {
            visitSchema(item.getSchema());
        }
        if (item.getScope() != null) {
            md5.update(item.getScope().toString());
        }
    }

    public void visitSchema(Schema schema) {
        md5.update("__S");
        for (Schema.Field field : schema.getFields()) {
            visitSchemaField(field);
        }
    }

    private void visitSchemaField(Schema.Field field) {
        md5.update("__SF");
        md5.update(field.getName());
        visitCompleteDataType(field.getCompleteDataType());
    }

    private void visitCompleteDataType(CompleteDataType completeDataType) {
        md5.update("__CDT");
        DataType dataType = completeDataType.getDataType();
        md5.update(dataType.toString());

        // Types not listed here add only their name; for example, a list of tuples adds its tag
        // and type name, then recurses into the element type, which adds its own tag, name and
        // tuple schema.
        switch (dataType) {
        case LIST:
            visitCompleteDataType(completeDataType.getElementType());
            break;
        case TUPLE:
            visitSchema(completeDataType.getSchema());
            break;
        case CAPTURE:
            md5.update(completeDataType.getName());
            break;
        case FUNCTION:
            visitCompleteDataType(completeDataType.getReturnType());
            visitSchema(completeDataType.getArgumentSchema());
            break;
        }
    }

    protected void visitPrivateTableSchema(TableSchema tableSchema) {
        md5.update("__PTS");
        // A null table schema still adds the tag, so it hashes differently from an item that was
        // skipped.
        if (tableSchema != null) {
            visitSchema(tableSchema.getSchema());
            for (final TableIndex secondaryIndex : tableSchema.getIndexes()) {
                visitIndex(secondaryIndex);
            }
        }
    }

    protected void visitIndex(TableIndex index) {
        md5.update("__TI");
        visitSchema(index.getKeySchema());
        md5.update(index.getType().getDisplayString());
        // Including the visibility flag means toggling it alone changes the hash.
        md5.update(index.isVisible());
    }
}
