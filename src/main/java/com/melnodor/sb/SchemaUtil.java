/*
 * Stateless static helpers for schemas. XML is read by createSchema and createType calling each
 * other down nested tuples, lists and functions. Schemas are merged by name with type checks,
 * names sanitized at every depth, and schemas compared or sized. Capture fields are rewritten by
 * expandCaptureFields and transformFields, which call each other for nested tuples, using a
 * CapturedSchemas binding of capture names to schemas. computeOutputSchema joins the merge and the
 * capture rewrite.
 */
package com.melnodor.sb;

import java.io.StringReader;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

import com.melnodor.sb.internal.CapturedSchemas;
import com.melnodor.sb.util.LocatedItem;

/**
 * Helpers on schemas: reading them from XML, combining and comparing them, and computing the
 * schemas that capture fields turn into.
 */
public final class SchemaUtil {
    private SchemaUtil() {
    }

    public static final Schema EMPTY_SCHEMA = Schema.EMPTY_SCHEMA;

    /** Looks up schemas by name (and by hash) for code that resolves schema references. */
    public interface SchemaProvider {
        /** The schema of the given name, or null when there is none. */
        Schema getNamedSchema(String name);

        /** The schema of the given {@link Schema#getHash() hash}, or null when there is none. */
        default Schema getSchemaByHash(byte[] hash) throws StreamBaseException {
            // Default null, so a provider that knows only names need not handle hashes.
            return null;
        }
    }

    /** A provider that knows no schema. */
    public static final SchemaProvider NULL_SCHEMA_PROVIDER = new SchemaProvider() {
        public Schema getNamedSchema(String name) {
            return null;
        }
    };

    /**
     * How a value of one schema may be mapped onto another: which fields may be dropped or added,
     * and how capture fields are transformed on the way. At most one capture option applies at a
     * time.
     */
    public enum CoercionOptions {
        /** No option. */
        NOTHING,
        /** The destination may have fields the source lacks (they are set null). */
        SUPERSET,
        /** Like SUPERSET, and the destination must have at least one field more. */
        STRICT_SUPERSET,
        /** The destination may lack fields of the source (they are dropped). */
        SUBSET,
        /** A capture field of the source is expanded into the fields of its captured schema. */
        CAPTURE_RAW_TO_FLAT(true),
        /** Fields of a captured schema are gathered back into the capture field. */
        CAPTURE_FLAT_TO_RAW(true),
        /** A capture field becomes a tuple field of its captured schema. */
        CAPTURE_RAW_TO_NEST(true),
        /** A tuple field of a captured schema becomes the capture field again. */
        CAPTURE_NEST_TO_RAW(true),
        /** Metadata fields (names starting with "__") take no part in capture matching. */
        IGNORE_METADATA_FIELDS_FOR_CAPTURE;

        /**
         * Set only through the one-argument constructor; read by canTransformsCaptures and
         * findCaptureOption.
         */
        private final boolean capture;

        CoercionOptions() {
            this(false);
        }

        CoercionOptions(boolean capture) {
            this.capture = capture;
        }

        /** Whether this option transforms capture fields. */
        public boolean canTransformsCaptures() {
            return capture;
        }

        /** Whether a mapping under this option may have a different number of fields on each side. */
        public boolean canChangeFieldCount() {
            // Every other option may add or drop fields. For example CAPTURE_RAW_TO_FLAT swaps one
            // capture field for all the fields of its bound schema.
            return this != NOTHING && this != IGNORE_METADATA_FIELDS_FOR_CAPTURE;
        }

        /** The option that undoes this one (captures the other way round, SUBSET for SUPERSET). */
        public CoercionOptions inverse() {
            // STRICT_SUPERSET maps to SUBSET, so inverting twice gives plain SUPERSET. NOTHING and
            // IGNORE_METADATA_FIELDS_FOR_CAPTURE map to themselves.
            switch (this) {
            case SUPERSET:
            case STRICT_SUPERSET:
                return SUBSET;
            case SUBSET:
                return SUPERSET;
            case CAPTURE_RAW_TO_FLAT:
                return CAPTURE_FLAT_TO_RAW;
            case CAPTURE_FLAT_TO_RAW:
                return CAPTURE_RAW_TO_FLAT;
            case CAPTURE_RAW_TO_NEST:
                return CAPTURE_NEST_TO_RAW;
            case CAPTURE_NEST_TO_RAW:
                return CAPTURE_RAW_TO_NEST;
            default:
                return this;
            }
        }

        /** Each option replaced by its inverse. */
        public static EnumSet<CoercionOptions> invert(Set<CoercionOptions> options) {
            // Options with the same inverse merge into one entry: {SUPERSET, STRICT_SUPERSET}
            // becomes {SUBSET}.
            EnumSet<CoercionOptions> ret = EnumSet.noneOf(CoercionOptions.class);
            for (CoercionOptions o : options)
                ret.add(o.inverse());
            return ret;
        }

        /** The capture option of the set, or NOTHING; more than one is an internal error. */
        public static CoercionOptions findCaptureOption(Set<CoercionOptions> options) {
            // Options that are not capture options are skipped, so an empty set or one with only
            // SUBSET gives NOTHING.
            CoercionOptions found = NOTHING;
            for (CoercionOptions o : options) {
                if (o.capture) {
                    if (found != NOTHING)
                        throw new IllegalArgumentException("More than one capture option in " + options);
                    found = o;
                }
            }
            return found;
        }

        public static boolean canTransformCaptures(Set<CoercionOptions> options) {
            return findCaptureOption(options) != NOTHING;
        }
    }

    // ------------------------------------------------------------------ XML

    /** A schema read from its XML text (see {@link Schema}). */
    public static Schema createSchema(String xml) throws StreamBaseException {
        Document doc;
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            // External entities and DTDs are neither expanded nor loaded, so only the given text
            // is read. Any failure, including a factory that rejects one of these features,
            // surfaces as XmlParsingException.
            f.setExpandEntityReferences(false);
            f.setFeature("http://xml.org/sax/features/external-general-entities", false);
            f.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            doc = f.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
        } catch (Exception e) {
            throw new XmlParsingException("Cannot parse schema XML: " + e.getMessage(), e);
        }
        // The top-level schema takes the native byte order and its name from the element's name
        // attribute.
        return createSchema(doc.getDocumentElement(), ByteOrder.nativeOrder(), null);
    }

    /**
     * A schema read from its XML element (see {@link Schema}).
     *
     * @param order the byte order of tuples of the schema ({@link Schema#getByteOrder()})
     * @param name the schema's name, or null to take the element's name attribute
     */
    public static Schema createSchema(Element elt, ByteOrder order, String name) throws StreamBaseException {
        if (!"schema".equals(elt.getTagName()))
            throw new XmlInterpretationException("Expected a <schema> element, not <" + elt.getTagName() + ">");
        List<Schema.Field> fields = new ArrayList<Schema.Field>();
        // Children are read in document order. Text, comments and non-field elements are skipped,
        // so field order follows the XML.
        for (org.w3c.dom.Node n = elt.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (!(n instanceof Element) || !"field".equals(((Element) n).getTagName()))
                continue;
            Element fe = (Element) n;
            String fname = fe.getAttribute("name");
            // getAttribute gives "" for an absent attribute, so a missing name and an empty name
            // are both rejected.
            if (fname.isEmpty())
                throw new XmlInterpretationException("A <field> element has no name");
            Schema.Field f = new Schema.Field(fname, createType(fe));
            if (fe.hasAttribute("description"))
                f.setDescription(fe.getAttribute("description"));
            fields.add(f);
        }
        // An explicit name wins over the attribute; with neither, the schema is unnamed.
        String n = name != null ? name : (elt.hasAttribute("name") ? elt.getAttribute("name") : null);
        Schema s;
        // Whatever the Schema constructor rejects becomes an XML interpretation error, keeping one
        // exception type for XML input.
        try {
            s = new Schema(n, fields);
        } catch (StreamBaseIllegalArgumentException e) {
            throw new XmlInterpretationException(e.getMessage(), e);
        }
        if (elt.hasAttribute("description"))
            s.setDescription(elt.getAttribute("description"));
        // Set after construction, so only this schema takes the given order; nested tuple schemas
        // built through createType get the native order.
        s.setByteOrder(order);
        return s;
    }

    /** The type written on an element: its type attribute and, for parameterized types, its children. */
    public static CompleteDataType createType(Element elt) throws XmlInterpretationException {
        String typeName = elt.getAttribute("type");
        // Recurses through child elements: a tuple needs <schema>, a list needs <element-type> and
        // a function needs <return>.
        DataType t = DataType.forName(typeName);
        if (t == null)
            throw new XmlInterpretationException("Invalid data type \"" + typeName + "\"");
        try {
            switch (t) {
            case TUPLE: {
                Element se = Schema.child(elt, "schema");
                if (se == null)
                    throw new XmlInterpretationException("A tuple type needs a <schema> element");
                return CompleteDataType.forTuple(createSchema(se, ByteOrder.nativeOrder(), null));
            }
            case LIST: {
                Element et = Schema.child(elt, "element-type");
                if (et == null)
                    throw new XmlInterpretationException("A list type needs an <element-type> element");
                return CompleteDataType.forList(createType(et));
            }
            case FUNCTION: {
                Element se = Schema.child(elt, "schema");
                Element re = Schema.child(elt, "return");
                if (re == null)
                    throw new XmlInterpretationException("A function type needs a <return> element");
                // A function without a <schema> child takes no arguments.
                Schema args = se == null ? Schema.EMPTY_SCHEMA : createSchema(se, ByteOrder.nativeOrder(), null);
                return CompleteDataType.forFunction(args, createType(re));
            }
            case CAPTURE: {
                String cn = elt.getAttribute("type-name");
                if (cn.isEmpty())
                    throw new XmlInterpretationException("A capture type needs a type-name attribute");
                return CompleteDataType.forCapture(cn);
            }
            default:
                return CompleteDataType.forSimpleType(t);
            }
        } catch (XmlInterpretationException e) {
            // XmlInterpretationException is a StreamBaseException, so this clause comes first to
            // keep it from being wrapped again below. Other failures from nested createSchema
            // calls are converted.
            throw e;
        } catch (StreamBaseException e) {
            throw new XmlInterpretationException(e.getMessage(), e);
        }
    }

    /** The type of the text form (e.g. "list(int)"), see {@link Schema}. */
    public static CompleteDataType parseType(String text) throws StreamBaseException {
        // Surrounding whitespace is trimmed, so only text between the ends is checked for
        // leftovers.
        return new SchemaTextParser(text.trim()).parseType();
    }

    // ------------------------------------------------------------------ building

    /** A copy of schema under another name. */
    public static Schema createSchema(String name, Schema schema) {
        return new Schema(name, schema);
    }

    /**
     * A schema of the given name made of the fields of its parent schemas, in order, followed by
     * its own fields. A field repeated with the same type is kept once (at its first place); a
     * repeated field of another type is an error.
     */
    public static Schema createSchema(String name, Schema schema, List<Schema> parentSchemas, LocatedItem loc)
        throws StreamBaseException {
        return createSchema(name, schema, parentSchemas, loc, null);
    }

    /**
     * Like {@link #createSchema(String, Schema, List, LocatedItem)}; problems that do not stop the
     * schema being made (none at present) are added to errors when it is not null.
     */
    public static Schema createSchema(String name, Schema schema, List<Schema> parentSchemas, LocatedItem loc,
        List<? super StreamBaseException> errors) throws StreamBaseException {
        // Parents are walked first and the own schema last. Example: parents (a int, b string) and
        // own (b string, c long) give (a, b, c). If own b were a double, the method would throw,
        // naming both types.
        List<Schema.Field> fields = new ArrayList<Schema.Field>();
        Map<String, Schema.Field> byName = new HashMap<String, Schema.Field>();
        List<Schema> all = new ArrayList<Schema>();
        if (parentSchemas != null)
            all.addAll(parentSchemas);
        if (schema != null)
            all.add(schema);
        for (Schema s : all) {
            for (Schema.Field f : s.fields()) {
                // The first Field object for a name is kept. A later same-typed duplicate is
                // dropped, so the earlier one's place and description win.
                Schema.Field old = byName.get(f.getName());
                if (old == null) {
                    byName.put(f.getName(), f);
                    fields.add(f);
                } else if (!old.getCompleteDataType().equals(f.getCompleteDataType())) {
                    throw new SemanticValidationException(loc, "Field \"" + f.getName() + "\" of schema "
                        + (name == null ? "" : name + " ") + "is both " + old.getCompleteDataType().toHumanString()
                        + " and " + f.getCompleteDataType().toHumanString());
                }
            }
        }
        Schema ret = new Schema(name, fields);
        ret.setLocation(loc);
        // The merged schema keeps its location and parent list, but its description comes only
        // from the own schema.
        ret.setParentSchemas(parentSchemas);
        if (schema != null)
            ret.setDescription(schema.getDescription());
        return ret;
    }

    /** The fields of base followed by the given fields. */
    public static Schema addFields(Schema base, Schema.Field... fields) {
        // Added fields follow base's fields in argument order, and base's name is kept.
        List<Schema.Field> all = new ArrayList<Schema.Field>(base.fields());
        all.addAll(Arrays.asList(fields));
        return new Schema(base.getName(), all);
    }

    /** The schema without the fields of the given names (names it lacks are ignored). */
    public static Schema removeFields(Schema base, String... names) {
        // Kept fields stay in base's order.
        Set<String> drop = new HashSet<String>(Arrays.asList(names));
        List<Schema.Field> keep = new ArrayList<Schema.Field>();
        for (Schema.Field f : base.fields())
            if (!drop.contains(f.getName()))
                keep.add(f);
        return new Schema(base.getName(), keep);
    }

    /**
     * The schema with every field name (at every depth) made a plain identifier: a #"quoted"
     * name loses its quotes and each character that can't be in an identifier becomes '_'; a
     * name made this way that clashes with another gets a numeric suffix. The same schema comes
     * back when no name changes.
     */
    public static Schema sanitizeFieldNames(Schema s) {
        if (s == null)
            return null;
        boolean changed = false;
        // Seeded with every original name, so a renamed field cannot take a name another field
        // already has.
        Set<String> used = new HashSet<String>(Arrays.asList(s.getFieldNames()));
        List<Schema.Field> fields = new ArrayList<Schema.Field>();
        for (Schema.Field f : s.fields()) {
            String n = f.getName();
            String clean = sanitizeName(n);
            if (!clean.equals(n)) {
                String base = clean;
                // Example: fields "a b" and "a_b". "a b" cleans to "a_b", which is in use, so it
                // becomes "a_b_1". Unchanged names are never renamed.
                for (int i = 1; used.contains(clean); i++)
                    clean = base + "_" + i;
                used.add(clean);
            }
            CompleteDataType t = sanitizeType(f.getCompleteDataType());
            // sanitizeType returns the same instance when nothing inside changed, so an identity
            // test is enough to detect nested renames.
            if (!clean.equals(n) || t != f.getCompleteDataType())
                changed = true;
            fields.add(new Schema.Field(clean, t));
        }
        // With no change the caller gets the very same schema back, which lets nested checks
        // compare by identity.
        if (!changed)
            return s;
        Schema ret = new Schema(s.getName(), fields);
        ret.setDescription(s.getDescription());
        return ret;
    }

    private static CompleteDataType sanitizeType(CompleteDataType t) {
        switch (t.getDataType()) {
        case TUPLE: {
            Schema s = sanitizeFieldNames(t.getSchema());
            // Only a tuple, list or function can hold field names, so only those are rebuilt, and
            // only when something inside changed.
            return s == t.getSchema() ? t : CompleteDataType.forTuple(s);
        }
        case LIST: {
            CompleteDataType e = sanitizeType(t.getElementType());
            return e == t.getElementType() ? t : CompleteDataType.forList(e);
        }
        case FUNCTION: {
            Schema a = sanitizeFieldNames(t.getArgumentSchema());
            CompleteDataType r = sanitizeType(t.getReturnType());
            return a == t.getArgumentSchema() && r == t.getReturnType() ? t : CompleteDataType.forFunction(a, r);
        }
        default:
            return t;
        }
    }

    private static String sanitizeName(String n) {
        String s = n;
        // The quotes are stripped only when text sits between them; #"" (length 3) is cleaned
        // character by character into "___".
        if (s.startsWith("#\"") && s.endsWith("\"") && s.length() > 3)
            s = s.substring(2, s.length() - 1);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // A leading digit is kept behind an underscore. #"2 x" becomes "2 x", then "_2", "_",
            // "x", giving "_2_x".
            sb.append(i == 0 ? (Character.isJavaIdentifierStart(c) ? c : (Character.isDigit(c) ? "_" + c : "_"))
                : (Character.isJavaIdentifierPart(c) ? String.valueOf(c) : "_"));
        }
        // An empty name becomes "_".
        return sb.length() == 0 ? "_" : sb.toString();
    }

    // ------------------------------------------------------------------ comparing

    /** Whether the two schemas have the same fields (names and types), in any order. */
    public static boolean sameFieldsIgnoreOrder(Schema a, Schema b) {
        if (a == b)
            return true;
        if (a == null || b == null || a.getFieldCount() != b.getFieldCount())
            return false;
        // With equal counts, the one-way check covers both directions as long as each name appears
        // only once per schema.
        return isSuperSet(a, b);
    }

    /** Whether superset has every field (same name and type) of subset. */
    public static boolean isSuperSet(Schema superset, Schema subset) {
        // Matching is by name through findField, so order is ignored, and an empty subset is
        // always contained.
        for (Schema.Field f : subset.fields()) {
            Schema.Field g = superset.findField(f.getName());
            if (g == null || !g.getCompleteDataType().equals(f.getCompleteDataType()))
                return false;
        }
        return true;
    }

    /** A map keyed by schema hashes (byte arrays compared by content). */
    public static <V> Map<byte[], V> newSchemaMap() {
        // Arrays use identity equals and hashCode, so a hash map would not find an equal hash in a
        // new array; an unsigned content comparator fixes that, with a prefix sorting before
        // longer keys.
        return new TreeMap<byte[], V>((x, y) -> Arrays.compareUnsigned(x, y));
    }

    /**
     * A rough size in bytes of a tuple of the schema in memory, for limits and buffer sizing:
     * fixed sizes for simple types, 32 bytes for strings and blobs, nested sizes for tuples, and
     * 4 elements for a list.
     */
    public static int getApproximateSize(Schema s) {
        // 16 bytes of fixed cost plus the null mask. Example: (int, string) gives 16 + mask + 4 +
        // 32.
        int size = 16 + s.getNullMaskSize();
        for (Schema.Field f : s.fields())
            size += approximateSize(f.getCompleteDataType());
        return size;
    }

    private static int approximateSize(CompleteDataType t) {
        switch (t.getDataType()) {
        case BOOL: return 1;
        case INT: return 4;
        case LONG:
        case DOUBLE:
        case TIMESTAMP: return 8;
        case STRING:
        case BLOB: return 32;
        case TUPLE: return getApproximateSize(t.getSchema());
        // A list is 16 plus four elements: list(int) is 16 + 4 * 4 = 32.
        case LIST: return 16 + 4 * approximateSize(t.getElementType());
        // Capture, function and any other type count 16.
        default: return 16;
        }
    }

    /**
     * The expression-language text of a null value of the type: "int()" for a simple type,
     * "list(int())" for a list, a tuple of null fields for a tuple type.
     */
    public static String getNullValueExpr(CompleteDataType t) {
        switch (t.getDataType()) {
        case LIST:
            // A null list is written as the list constructor around its element type's null.
            return "list(" + getNullValueExpr(t.getElementType()) + ")";
        case TUPLE: {
            StringBuilder sb = new StringBuilder("tuple(");
            Schema.Field[] fs = t.getSchema().getFields();
            for (int i = 0; i < fs.length; i++) {
                if (i > 0)
                    sb.append(", ");
                // Example: (a int, b list(long)) gives "tuple(int() AS a, list(long()) AS b)".
                // Names are inserted as stored, so quoted names keep their #"..." form.
                sb.append(getNullValueExpr(fs[i].getCompleteDataType())).append(" AS ").append(fs[i].getName());
            }
            return sb.append(")").toString();
        }
        case CAPTURE:
        // A capture or function has no typed null constructor, so the plain null literal is used.
        case FUNCTION:
            return "null";
        default:
            return t.getName() + "()";
        }
    }

    // ------------------------------------------------------------------ captures

    public static boolean hasCapture(Schema s) {
        // A null schema or type counts as having no capture.
        return s != null && s.hasCapture();
    }

    public static boolean hasCapture(CompleteDataType t) {
        return t != null && t.hasCapture();
    }

    /** Whether the schema has more than one capture field at its top level. */
    public static boolean hasMultiCapture(Schema s) {
        int n = 0;
        // Only top-level fields count; captures inside nested tuples are not counted.
        for (Schema.Field f : s.fields())
            if (f.getDataType() == DataType.CAPTURE)
                n++;
        return n > 1;
    }

    /** The names of the captures used anywhere in the schema, in the order met. */
    public static Set<String> findCaptures(Schema s) {
        // The LinkedHashSet drops repeated capture names but keeps the order in which they are
        // first met. The search goes depth-first through tuples, list elements, function arguments
        // and then the return type.
        Set<String> ret = new LinkedHashSet<String>();
        findCaptures(s, ret);
        return ret;
    }

    private static void findCaptures(Schema s, Set<String> out) {
        for (Schema.Field f : s.fields())
            findCaptures(f.getCompleteDataType(), out);
    }

    private static void findCaptures(CompleteDataType t, Set<String> out) {
        switch (t.getDataType()) {
        case CAPTURE:
            // Only CaptureType has a capture name, hence the cast; the switch on the data type
            // guarantees it.
            out.add(((CompleteDataType.CaptureType) t).getCaptureName());
            break;
        case TUPLE:
            findCaptures(t.getSchema(), out);
            break;
        case LIST:
            findCaptures(t.getElementType(), out);
            break;
        case FUNCTION:
            findCaptures(t.getArgumentSchema(), out);
            findCaptures(t.getReturnType(), out);
            break;
        default:
            break;
        }
    }

    /** The number of top-level fields that are not capture fields. */
    public static int getNonCaptureFieldCount(Schema s) {
        int n = 0;
        for (Schema.Field f : s.fields())
            if (f.getDataType() != DataType.CAPTURE)
                n++;
        return n;
    }

    /**
     * The schema with its capture fields transformed as the capture option of options says (see
     * {@link CoercionOptions}), using bindings for the schema each capture stands for. Nested
     * tuples are transformed too. A capture with no binding is left as it is.
     */
    public static Schema expandCaptureFields(LocatedItem loc, Schema s, Set<CoercionOptions> options,
        CapturedSchemas bindings) throws SemanticValidationException {
        // Throws IllegalArgumentException if options hold more than one capture option; with none,
        // the schema comes back untouched.
        CoercionOptions opt = CoercionOptions.findCaptureOption(options);
        if (opt == CoercionOptions.NOTHING || s == null)
            return s;
        List<Schema.Field> out = new ArrayList<Schema.Field>();
        boolean changed = transformFields(loc, s, opt, bindings, out);
        // An unchanged schema is returned as the same instance, which transformFields relies on
        // when it compares nested schemas.
        if (!changed)
            return s;
        // Whatever the Schema constructor rejects in the rewritten field list becomes a
        // SemanticValidationException at loc.
        try {
            return new Schema(s.getName(), out);
        } catch (StreamBaseIllegalArgumentException e) {
            throw new SemanticValidationException(loc, e.getMessage(), e);
        }
    }

    private static boolean transformFields(LocatedItem loc, Schema s, CoercionOptions opt, CapturedSchemas bindings,
        List<Schema.Field> out) throws SemanticValidationException {
        boolean changed = false;
        // Needed only for FLAT_TO_RAW: the first pass gathers every field name of the schemas
        // bound to this level's capture fields, so the second pass can drop those flat fields.
        Set<String> flatNames = new HashSet<String>();
        if (opt == CoercionOptions.CAPTURE_FLAT_TO_RAW)
            for (Schema.Field f : s.fields())
                if (f.getDataType() == DataType.CAPTURE) {
                    Schema bound = bindings == null ? null : bindings.get(((CompleteDataType.CaptureType) f.getCompleteDataType()).getCaptureName());
                    if (bound != null)
                        flatNames.addAll(Arrays.asList(bound.getFieldNames()));
                }
        for (Schema.Field f : s.fields()) {
            CompleteDataType t = f.getCompleteDataType();
            if (t.getDataType() == DataType.CAPTURE) {
                String cn = ((CompleteDataType.CaptureType) t).getCaptureName();
                Schema bound = bindings == null ? null : bindings.get(cn);
                // Example: (x int, c @T) with T bound to (p int, q string) becomes (x int, p int,
                // q string), and the capture field's own name is lost.
                if (bound != null && opt == CoercionOptions.CAPTURE_RAW_TO_FLAT) {
                    out.addAll(bound.fields());
                    changed = true;
                    continue;
                }
                // Same input becomes (x int, c tuple(p int, q string)), keeping the capture
                // field's name.
                if (bound != null && opt == CoercionOptions.CAPTURE_RAW_TO_NEST) {
                    out.add(new Schema.Field(f.getName(), CompleteDataType.forTuple(bound)));
                    changed = true;
                    continue;
                }
                // An unbound capture, or any option without a branch here, keeps the capture field
                // as it is; under FLAT_TO_RAW this keeps c itself.
                out.add(f);
                continue;
            }
            // Example: (x int, p int, q string, c @T) with T = (p, q) becomes (x int, c @T). The
            // check is by name only, not by type.
            if (opt == CoercionOptions.CAPTURE_FLAT_TO_RAW && flatNames.contains(f.getName())) {
                changed = true;
                continue;
            }
            if (t.getDataType() == DataType.TUPLE) {
                // Nested tuples are rewritten under the same single option, and the identity test
                // below sees whether anything inside changed.
                Schema inner = expandCaptureFields(loc, t.getSchema(), EnumSet.of(opt), bindings);
                if (inner != t.getSchema()) {
                    out.add(new Schema.Field(f.getName(), CompleteDataType.forTuple(inner)));
                    changed = true;
                    continue;
                }
            }
            out.add(f);
        }
        return changed;
    }

    /**
     * The schema of what leaves an operator or module whose inputs have the given schemas: the
     * fields of all inputs, in order, a field common to several inputs kept once (types must
     * agree), then transformed by the capture option of options.
     *
     * @param description names the output in error messages
     */
    public static Schema computeOutputSchema(LocatedItem loc, Schema[] inputs, Set<CoercionOptions> options,
        CapturedSchemas bindings, String description) throws SemanticValidationException {
        Schema merged;
        // One input is passed on as it is, with no merge or rebuild. Zero inputs take the other
        // branch and give an empty unnamed schema.
        if (inputs.length == 1) {
            merged = inputs[0];
        } else {
            List<Schema.Field> fields = new ArrayList<Schema.Field>();
            Map<String, Schema.Field> byName = new HashMap<String, Schema.Field>();
            for (Schema s : inputs) {
                for (Schema.Field f : s.fields()) {
                    Schema.Field old = byName.get(f.getName());
                    if (old == null) {
                        byName.put(f.getName(), f);
                        fields.add(f);
                    } else if (!old.getCompleteDataType().equals(f.getCompleteDataType())) {
                        throw new SemanticValidationException(loc, description + ": field \"" + f.getName()
                            + "\" is both " + old.getCompleteDataType().toHumanString() + " and "
                            + f.getCompleteDataType().toHumanString());
                    }
                }
            }
            // The merged schema is unnamed. Its order is every input's fields in input order, each
            // name kept once at its first place.
            merged = new Schema(null, fields);
        }
        try {
            // The capture rewrite runs on the merged schema, so flat or nested capture fields are
            // computed after duplicates are removed.
            return expandCaptureFields(loc, merged, options, bindings);
        } catch (SemanticValidationException e) {
            // The error is thrown again at loc with the description in front of the inner
            // exception's base message; the original stays as the cause.
            throw new SemanticValidationException(loc, (description == null || description.isEmpty() ? "" : description + ": ")
                + e.getBaseMessage(), e);
        }
    }
}
