/*
 * Turns Schema values into Janino expression trees that rebuild them as constants in a generated
 * class named "Schemas" or "SchemasWithMetaData". The compare overloads walk schemas, fields and
 * complete data types structurally to decide which schemas count as equal. bytecodeSizeForItem
 * gives a rough size estimate by the same recursion, and the makeFieldValue overloads emit
 * constructor calls and CompleteDataType factory calls. Nested tuple and function-argument schemas
 * go through the inherited getRvalueForConstant instead of being inlined. includeMetaData decides
 * whether schema names and descriptions and field descriptions are compared and emitted.
 */
package com.melnodor.sb.codegen.optimization;

import static com.melnodor.sb.DataType.BLOB;
import static com.melnodor.sb.DataType.BOOL;
import static com.melnodor.sb.DataType.CAPTURE;
import static com.melnodor.sb.DataType.DOUBLE;
import static com.melnodor.sb.DataType.FUNCTION;
import static com.melnodor.sb.DataType.INT;
import static com.melnodor.sb.DataType.LIST;
import static com.melnodor.sb.DataType.LONG;
import static com.melnodor.sb.DataType.STRING;
import static com.melnodor.sb.DataType.TIMESTAMP;
import static com.melnodor.sb.DataType.TUPLE;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.CompleteDataType.CaptureType;
import com.melnodor.sb.DataType.Registry;
import com.melnodor.sb.DataType.Registry.Value;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Schema.Field;
import com.melnodor.sb.codegen.JaninoUtil;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.Type;
import com.google.common.primitives.Ints;
import com.melnodor.sb.util.Util;

import org.codehaus.commons.compiler.CompileException;
import org.codehaus.commons.compiler.Location;
import org.codehaus.janino.Java.AmbiguousName;
import org.codehaus.janino.Java.MethodInvocation;
import org.codehaus.janino.Java.NewClassInstance;
import org.codehaus.janino.Java.NullLiteral;
import org.codehaus.janino.Java.Rvalue;
import org.codehaus.janino.Java.StringLiteral;

/**
 * Optimization to cache {@link Schema} definitions as static fields in a cache class.
 */
public class SchemaCacheGen extends ConstantCacheGen<Schema> {
    private static final Type SCHEMA_TYPE = Type.forClass(Schema.class);
    private static final Type FIELD_TYPE = Type.forClass(Schema.Field.class);
    private static final Type FIELD_ARRAY_TYPE = FIELD_TYPE.array();

    private static final Type CDT_TYPE = Type.forClass(CompleteDataType.class);
    /**
     * Used as the qualifier name of the generated static factory calls on CompleteDataType.
     */
    private static final String[] CDT_COMPONENTS = CDT_TYPE.getComponents(null);

    /**
     * Maps each DataType to the name of its CompleteDataType factory method; makeFieldValue looks
     * the name up for every complete data type it emits.
     */
    private static final Registry<Value<String>> CDT_METHODS = new Registry<Registry.Value<String>>();

    private final boolean includeMetaData;

    static {
        CDT_METHODS.register(BLOB, new Value<>("forBlob"));
        CDT_METHODS.register(BOOL, new Value<>("forBoolean"));
        CDT_METHODS.register(CAPTURE, new Value<>("forCapture"));
        CDT_METHODS.register(DOUBLE, new Value<>("forDouble"));
        CDT_METHODS.register(INT, new Value<>("forInt"));
        CDT_METHODS.register(LIST, new Value<>("forList"));
        CDT_METHODS.register(LONG, new Value<>("forLong"));
        CDT_METHODS.register(STRING, new Value<>("forString"));
        CDT_METHODS.register(TIMESTAMP, new Value<>("forTimestamp"));
        CDT_METHODS.register(TUPLE, new Value<>("forTuple"));
        CDT_METHODS.register(FUNCTION, new Value<>("forFunction"));
        // Registration is closed here, after every type above has its method name.
        CDT_METHODS.finishedRegistering();
    }

    /**
     * Creates a schema cache.  If <code>includeMetaData</code> is false, two {@link Schema} definitions
     * that have different names or descriptions may be cached as the same constant.
     */
    public SchemaCacheGen(String pkgName, boolean includeMetaData) throws CompileException {
        // The two modes get distinct class names, so schemas merged without metadata never share a
        // class with ones that keep it.
        super(pkgName, includeMetaData ? "SchemasWithMetaData" : "Schemas");
        this.includeMetaData = includeMetaData;
    }

    @Override
    protected Class<Schema> getStorageClass() {
        return Schema.class;
    }

    @Override
    public int compare(Schema o1, Schema o2) {
        if (o1 == o2) {
            return 0;
        }
        // Fields are compared pairwise before counts; for fields (int a) against (int a, long b)
        // the single common field is equal, then 1 against 2 gives a negative result.
        int min = Math.min(o1.getFieldCount(), o2.getFieldCount());
        for (int i = 0; i < min; i++) {
            Field f1 = o1.getField(i);
            Field f2 = o2.getField(i);
            int c = compare(f1, f2);
            if (c != 0) {
                return c;
            }
        }
        int c = Ints.compare(o1.getFieldCount(), o2.getFieldCount());
        if (c != 0) {
            return c;
        }

        // Without metadata, schemas that differ only in name or description compare as 0. This
        // matches makeFieldValue, which then emits null for both.
        if (includeMetaData) {
            c = Util.compare(o1.getName(), o2.getName());
            if (c != 0) {
                return c;
            }
            return Util.compare(o1.getDescription(), o2.getDescription());
        } else {
            return 0;
        }
    }

    public int compare(Field f1, Field f2) {
        // The DataType ordinal decides first; the complete type and then the name break ties.
        if (f1.getDataType() != f2.getDataType()) {
            return Ints.compare(f1.getDataType().ordinal(), f2.getDataType().ordinal());
        }
        int c = compare(f1.getCompleteDataType(), f2.getCompleteDataType());
        if (c != 0) {
            return c;
        }
        // Field names are always compared, unlike descriptions, since makeFieldValue always emits
        // the name.
        c = Util.compare(f1.getName(), f2.getName());
        if (c != 0) {
            return c;
        }

        if (includeMetaData) {
            return Util.compare(f1.getDescription(), f2.getDescription());
        } else {
            return 0;
        }
    }

    public int compare(CompleteDataType cdt1, CompleteDataType cdt2) {
        if (cdt1.getDataType() != cdt2.getDataType()) {
            return Ints.compare(cdt1.getDataType().ordinal(), cdt2.getDataType().ordinal());
        }
        // Composite types recurse: tuples by schema, lists by element type, captures by name, and
        // functions by argument schema and then return type. Simple types are equal once their
        // DataType matches.
        switch (cdt1.getDataType()) {

            case TUPLE:
                return compare(cdt1.getSchema(), cdt2.getSchema());
            case LIST:
                return compare(cdt1.getElementType(), cdt2.getElementType());
            case CAPTURE:
                return Util.compare(((CaptureType)cdt1).getCaptureName(), ((CaptureType)cdt2).getCaptureName());
            case FUNCTION:
                int cmp = compare(cdt1.getArgumentSchema(), cdt2.getArgumentSchema());
                if (cmp != 0) {
                    return cmp;
                } else {
                    return compare(cdt1.getReturnType(), cdt2.getReturnType());
                }

            default:
                assert CompleteDataType.isSimpleType(cdt1.getDataType());
                return 0;
        }

    }

    /**
     * A rough estimate built from fixed per-part costs. A schema with one INT field gives field
     * 4+4+2+2=12 and total 16+5+12+1=34.
     */
    @Override
    protected int bytecodeSizeForItem(Schema item) {
        // Schema constructor: 16
        int size = 16;

        // Field objects: 5 / Field + Field size
        for (Field f: item.getFields()) {
            size += 5 + bytecodeSizeForItem(f) + 1;
        }

        return size;
    }

    private int bytecodeSizeForItem(Field field) {
        int size = 0;

        // Len of complete data type name
        size += 4;
        // Complete data type
        size += bytecodeSizeForItem(field.getCompleteDataType());

        // Name
        size += 2;

        // Description
        size += 2;

        return size;
    }

    private int bytecodeSizeForItem(CompleteDataType cdt) {
        // Length of the data type
        int size = 4;

        switch (cdt.getDataType()) {
            case TUPLE:
                // Nested schemas, element types and function parts add their own estimates
                // recursively.
                size += bytecodeSizeForItem(cdt.getSchema());
                break;
            case LIST:
                size += bytecodeSizeForItem(cdt.getElementType());
                break;
            case CAPTURE:
                size += 2;
                break;
            case FUNCTION:
                size += bytecodeSizeForItem(cdt.getArgumentSchema());
                size += bytecodeSizeForItem(cdt.getReturnType());
                break;
            default:
                assert CompleteDataType.isSimpleType(cdt.getDataType());
        }
        return size;
    }

    @Override
    protected String makeFieldNameImpl(Schema item) {
        // The schema's hash string serves as the name of the generated static field.
        return item.getHashString();
    }

    @Override
    protected Rvalue makeFieldValue(Location location, Schema item) {
        // Emits new Schema(name, description, new Field[]{...}) with fields in schema order. Name
        // and description become null literals unless metadata is included and the value is
        // non-null.
        Rvalue[] fields = new Rvalue[item.getFieldCount()];
        for (int i = 0; i < fields.length; i++) {
            fields[i] = makeFieldValue(location, item.getField(i));
        }
        return new NewClassInstance(location,
                                    null,
                                    JaninoUtil.convertType(SCHEMA_TYPE, null),
                                    new Rvalue[] {
                                        includeMetaData && item.getName() != null ? new StringLiteral(location, CG.quote(item.getName())) : new NullLiteral(location, "null"),
                                        includeMetaData && item.getDescription() != null ? new StringLiteral(location, CG.quote(item.getDescription())) : new NullLiteral(location, "null"),
                                        JaninoUtil.convertToInitializedArray(location, null, FIELD_ARRAY_TYPE, fields)
                                    });
    }

    @Override
    protected String doc(Schema item) {
        // The schema's human-readable form serves as documentation for the constant.
        return item.toHumanString();
    }

    private Rvalue makeFieldValue(Location location, Field f) {
        // Emits new Schema.Field(name, description, type). The name is kept whenever non-null, and
        // the description only with metadata.
        return new NewClassInstance(location,
                                    null,
                                    JaninoUtil.convertType(FIELD_TYPE, null),
                                    new Rvalue[] {
                                        f.getName() == null ?
                                            new NullLiteral(location, "null") :
                                            new StringLiteral(location, CG.quote(f.getName())),
                                        includeMetaData && f.getDescription() != null ?
                                            new StringLiteral(location, CG.quote(f.getDescription())) :
                                            new NullLiteral(location, "null"),
                                        makeFieldValue(location, f.getCompleteDataType())
                                    });
    }

    private Rvalue makeFieldValue(Location location, CompleteDataType cdt) {
        // The factory name is looked up before branching because every case uses it. Simple types
        // get a call with no arguments, for example a forInt() call on CompleteDataType.
        String method = CDT_METHODS.get(cdt).val;
        if (CompleteDataType.isSimpleType(cdt.getDataType())) {
            return new MethodInvocation(location,
                                        new AmbiguousName(location, CDT_COMPONENTS),
                                        method,
                                        new Rvalue[] {});
        }

        switch (cdt.getDataType()) {
            case TUPLE:
                // The tuple schema is passed as the inherited constant reference instead of an
                // inlined constructor.
                return new MethodInvocation(location,
                                            new AmbiguousName(location, CDT_COMPONENTS),
                                            method,
                                            new Rvalue[] {
                    getRvalueForConstant(location, cdt.getSchema())
                });
            case LIST:
                // List element types recurse, so a list of lists yields nested factory calls.
                return new MethodInvocation(location,
                                            new AmbiguousName(location, CDT_COMPONENTS),
                                            method,
                                            new Rvalue[] {
                    makeFieldValue(location, cdt.getElementType())
                });
            case CAPTURE:
                return new MethodInvocation(location,
                                            new AmbiguousName(location, CDT_COMPONENTS),
                                            method,
                                            new Rvalue[] {
                    new StringLiteral(location, CG.quote(((CaptureType) cdt).getCaptureName()))
                });
            case FUNCTION:
                // Passes two arguments: the argument schema as a constant reference and the return
                // type built recursively.
                return new MethodInvocation(location,
                                            new AmbiguousName(location, CDT_COMPONENTS),
                                            method,
                                            new Rvalue[] {
                    getRvalueForConstant(location, cdt.getArgumentSchema()),
                    makeFieldValue(location, cdt.getReturnType())
                });
            default:
                // Reached only by a non-simple DataType that has no case above.
                throw new RuntimeException("Unimplemented data type: " + cdt.toHumanString());

        }
    }

}
