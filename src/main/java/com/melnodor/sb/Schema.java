/*
 * Holds an ordered field list with name lookup, and uses it to resolve fields (including dotted
 * paths through nested tuple fields) and to compare schemas. It also renders schemas as text, XML
 * or an MD5 hash, and creates tuples from binary buffers or text tokens. Every constructor funnels
 * into Schema(String, List), which copies each Field into a private array, giving it this schema
 * as owner and its index. The text and XML constructors first parse to a temporary schema and then
 * copy it. Byte order, hash and location are transient: after deserialization the hash is
 * recomputed on demand and byte order reverts to native.
 */
package com.melnodor.sb;

import java.io.Serializable;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;

/**
 * The ordered, named and typed fields of a tuple. A schema may have a name (named schemas are
 * declared once and referred to by it) and a description. Apart from the description a schema is
 * immutable; each {@link Field} belongs to one schema and knows its index in it.
 * <p>
 * <b>XML form</b> ({@link #as_xml()}, {@link SchemaUtil#createSchema(Element, ByteOrder, String)}):
 * <pre>
 * &lt;schema name="s" description="..."&gt;
 *   &lt;field name="a" type="int" description="..."/&gt;
 *   &lt;field name="t" type="tuple"&gt;&lt;schema&gt;...&lt;/schema&gt;&lt;/field&gt;
 *   &lt;field name="l" type="list"&gt;&lt;element-type type="string"/&gt;&lt;/field&gt;
 *   &lt;field name="f" type="function"&gt;&lt;schema&gt;args&lt;/schema&gt;&lt;return type="int"/&gt;&lt;/field&gt;
 *   &lt;field name="c" type="capture" type-name="cap"/&gt;
 * &lt;/schema&gt;
 * </pre>
 * <b>Text form</b> ({@link #toHumanString()}, {@link #Schema(String)}): "(a int, t (x double), l list(string))".
 * <p>
 * <b>Binary form</b> of a tuple (what {@link Tuple#serialize} writes and {@link #createTuple(byte[], int, ByteOrder)}
 * reads): {@link #getHeaderSize()} header bytes, then a null mask of one bit per field (bit
 * {@code i % 8} of byte {@code i / 8}, set when field i is present), then the present fields in
 * order: bool 1 byte; int 4; long, double and timestamp (its long form) 8; string and blob a 4-byte
 * length and the bytes (strings in UTF-8); tuple a 4-byte length and the nested tuple; list a
 * 4-byte length in bytes, a 4-byte element count, then per element a presence byte (1 or 0) and
 * the element when present.
 */
public class Schema implements Serializable, LocatedItem, Iterable<Schema.Field> {
    private static final long serialVersionUID = 1L;

    /** The schema with no fields and no name. */
    public static final Schema EMPTY_SCHEMA = new Schema(null, new Field[0]);

    /** Whether a tuple field may have the name of its own schema (only warned about when not). */
    public static final boolean ALLOW_TUPLE_FIELD_SAME_NAME = false;

    /**
     * The number of bytes before the null mask in a tuple's binary form: room for the tuple id, so
     * that a tuple of a schema with no fields still has bytes (output queues drop empty entries).
     */
    private static final int HEADER_SIZE = 4;

    /**
     * Null rather than empty when unnamed; isNamed, equals and displayName rely on that.
     */
    private final String name;
    /**
     * Copies owned by this schema, in order; index i holds the field whose getIndex() is i. It is
     * never handed out directly: getFields clones it.
     */
    private final Field[] fields;
    /**
     * Unmodifiable view over the fields array, handed out by fields() and iterator().
     */
    private final List<Field> fieldList;
    /**
     * Holds top-level names only; dotted names are resolved by findFieldPath.
     */
    private final Map<String, Field> byName;
    private String description;
    /**
     * Always an unmodifiable list, so copies of the schema can share the same object.
     */
    private List<Schema> parentSchemas = Collections.emptyList();
    /**
     * Null means native order (see getByteOrder).
     */
    private transient ByteOrder byteOrder;
    /**
     * Digest cached by getHash; transient, so it is recomputed after deserialization.
     */
    private transient byte[] hash;
    private transient Location location;

    // ---------------------------------------------------------------- construction

    /**
     * A schema of the given fields. Each field is copied into the new schema (with its index
     * there), so fields of another schema can be passed.
     *
     * @throws StreamBaseIllegalArgumentException when a field name is empty or used twice
     */
    public Schema(String name, Field... fields) {
        // A null array is treated as no fields. Arrays.asList only wraps the array, but the List
        // constructor copies each field anyway.
        this(name, fields == null ? Collections.<Field>emptyList() : Arrays.asList(fields));
    }

    public Schema(String name, List<Field> fields) {
        // Empty names become null, so "" and null produce the same unnamed schema, and the two are
        // equal under equals.
        this.name = name == null || name.isEmpty() ? null : name;
        int n = fields == null ? 0 : fields.size();
        this.fields = new Field[n];
        // A capacity of n*2 keeps n entries below the default load factor, so filling the map
        // never resizes it.
        this.byName = new HashMap<String, Field>(n * 2);
        for (int i = 0; i < n; i++) {
            Field f = fields.get(i);
            if (f == null)
                throw new StreamBaseIllegalArgumentException("Field " + i + " of schema " + displayName(name) + " is null");
            if (f.getName() == null || f.getName().isEmpty())
                throw new StreamBaseIllegalArgumentException("Field " + i + " of schema " + displayName(name) + " has no name");
            // The copy, not f, is stored: f keeps its own index and owner, so passing another
            // schema's fields leaves that schema untouched.
            Field copy = new Field(f, this, i);
            // put returns the earlier field for a repeated name, which is how duplicates are
            // caught. For example, (a int, a string) fails at index 1, and the first problem found
            // aborts construction.
            if (byName.put(copy.getName(), copy) != null)
                throw new StreamBaseIllegalArgumentException("Duplicate field name \"" + f.getName()
                    + "\" in schema " + displayName(name));
            this.fields[i] = copy;
        }
        this.fieldList = Collections.unmodifiableList(Arrays.asList(this.fields));
    }

    /** A copy of base under another name (null for none); the description is kept. */
    public Schema(String name, Schema base) {
        // Fields are copied through the List constructor, so they get fresh indexes and this
        // schema as owner. The hash is not copied and is recomputed lazily.
        this(name, base.fieldList);
        this.description = base.description;
        // The parent list is unmodifiable, so both schemas can hold the same list object.
        this.parentSchemas = base.parentSchemas;
        this.byteOrder = base.byteOrder;
        this.location = base.location;
    }

    /** A schema with a description (null for none); the form generated code uses. */
    public Schema(String name, String description, Field[] fields) {
        this(name, Arrays.asList(fields));
        this.description = description;
    }

    /** A copy of base under another name, placed at loc. */
    public Schema(String name, Schema base, LocatedItem loc) {
        this(name, base);
        // This runs after the copy, so loc replaces the location taken from base. A null loc
        // clears it, and getLocation then reports Location.NOWHERE.
        setLocation(loc);
    }

    /**
     * A schema read from text: its XML form when the text starts with '&lt;', otherwise its text
     * form, e.g. "(a int, b string)".
     *
     * @throws StreamBaseIllegalArgumentException when the text is not a schema
     */
    public Schema(String text) {
        // parse returns a complete schema, and Schema(Schema) copies it into this new object,
        // keeping its name, description and parents.
        this(parse(text));
    }

    /** A schema read from its XML element (see the class comment). */
    public Schema(Element elt) throws StreamBaseException {
        // Reads with the platform byte order; the parsed schema is then copied, as for the text
        // constructor.
        this(SchemaUtil.createSchema(elt, ByteOrder.nativeOrder(), null));
    }

    /** A copy of base (name, fields, description, parents); for subclasses that change how tuples are made. */
    public Schema(Schema base) {
        this(base.name, base);
    }

    private static Schema parse(String text) {
        // Every StreamBaseException, including the one for null text, is rethrown as the unchecked
        // StreamBaseIllegalArgumentException, so the constructors need declare no checked
        // exception.
        try {
            if (text == null)
                throw new StreamBaseException("No schema text");
            String t = text.trim();
            // Text is trimmed first, so "  <schema ...>" is still read as XML; anything else goes
            // to SchemaTextParser.
            if (t.startsWith("<"))
                return SchemaUtil.createSchema(t);
            return new SchemaTextParser(t).parseSchema(null);
        } catch (StreamBaseException e) {
            throw new StreamBaseIllegalArgumentException(e.getMessage(), e);
        }
    }

    /** A field of the given simple type. */
    public static Field createField(DataType type, String name) {
        return new Field(name, CompleteDataType.forSimpleType(type));
    }

    /** A tuple field of the given schema. */
    public static Field createTupleField(String name, Schema schema) {
        return new Field(name, CompleteDataType.forTuple(schema));
    }

    private static String displayName(String name) {
        return name == null ? "(unnamed)" : name;
    }

    // ---------------------------------------------------------------- accessors

    public String getName() {
        return name;
    }

    public boolean isNamed() {
        return name != null;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Location getLocation() {
        // Never null: an unset location reads as Location.NOWHERE.
        return location == null ? Location.NOWHERE : location;
    }

    public void setLocation(LocatedItem loc) {
        // Stores only loc's Location, not loc itself.
        this.location = loc == null ? null : loc.getLocation();
    }

    public int getFieldCount() {
        return fields.length;
    }

    public boolean isEmpty() {
        return fields.length == 0;
    }

    /** The fields in order (a copy of the array). */
    public Field[] getFields() {
        // Returns a clone, so callers cannot reorder or replace the schema's fields through the
        // result.
        return fields.clone();
    }

    /** The fields in order. */
    @Override
    public java.util.Iterator<Field> iterator() {
        return fieldList.iterator();
    }

    /** The fields in order, as a read-only list. */
    public List<Field> fields() {
        return fieldList;
    }

    public String[] getFieldNames() {
        String[] ret = new String[fields.length];
        for (int i = 0; i < fields.length; i++)
            ret[i] = fields[i].getName();
        return ret;
    }

    /** The field at index; an index out of range is a programming error. */
    public Field getField(int index) {
        // The explicit check makes the message show the schema text and field count, rather than a
        // bare array index error.
        if (index < 0 || index >= fields.length)
            throw new IndexOutOfBoundsException("Field index " + index + " is out of range for schema "
                + toHumanString() + " of " + fields.length + " fields");
        return fields[index];
    }

    /** The schemas this one extends (their fields come first in it); empty when none. */
    public List<Schema> getParentSchemas() {
        return parentSchemas;
    }

    void setParentSchemas(List<Schema> parents) {
        // Makes a private copy wrapped as unmodifiable, so later changes to the caller's list do
        // not show. Null and empty both become the shared empty list.
        this.parentSchemas = parents == null || parents.isEmpty() ? Collections.<Schema>emptyList()
            : Collections.unmodifiableList(new ArrayList<Schema>(parents));
    }

    /** The fields not inherited from a parent schema, as an unnamed schema. */
    public Schema getLocallyDefinedFields() {
        // With no parents this same schema is returned, name included; otherwise a new unnamed
        // schema is built.
        if (parentSchemas.isEmpty())
            return this;
        // Inheritance is decided by name only. With parent (a int) and this (a int, b string) the
        // result is (b string), and b is now at index 0 because the List constructor reindexes.
        Set<String> inherited = new HashSet<String>();
        for (Schema p : parentSchemas)
            inherited.addAll(Arrays.asList(p.getFieldNames()));
        List<Field> local = new ArrayList<Field>();
        for (Field f : fields)
            if (!inherited.contains(f.getName()))
                local.add(f);
        return new Schema(null, local);
    }

    /**
     * The field of the given name, or, for a dotted path "a.b.c", the field c of the tuple field b
     * of the tuple field a.
     *
     * @throws TupleException when there is no such field
     */
    public Field getField(String name) throws TupleException {
        Field f = findField(name);
        if (f == null)
            throw new TupleException("Field \"" + name + "\" not found in schema " + toHumanString());
        return f;
    }

    public Field getField(LocatedString name) throws TupleException {
        try {
            // On failure the exception takes name's location before being rethrown, so the error
            // points at where the name was written. A null name fails as not found.
            return getField(name == null ? null : name.getString());
        } catch (TupleException e) {
            e.setLocation(name);
            throw e;
        }
    }

    /** The field of this schema with the same name as f (f may be from another schema). */
    public Field getField(Field f) throws TupleException {
        // A field owned by this schema is returned as is. Any other is looked up by name, which
        // also follows dotted paths, and throws when absent.
        if (f.schema == this)
            return f;
        return getField(f.getName());
    }

    /** Like {@link #getField(String)}, but null when there is no such field. */
    public Field findField(String name) {
        if (name == null)
            return null;
        // The direct lookup comes first, so a top-level field whose name itself contains a dot
        // wins over a path. A name with no dot is never split; "a.b" becomes the path [a, b].
        Field f = byName.get(name);
        if (f != null || name.indexOf('.') < 0)
            return f;
        String[] path = name.split("\\.");
        return findFieldPath(path);
    }

    /**
     * Resolves a path of field names through nested tuple fields: the last name may be of any
     * type, the others must be tuple fields. Null when the path does not resolve.
     */
    public Field findFieldPath(String... path) {
        // Walks one schema per name; after a non-tuple field, s becomes null and any further name
        // fails. With (a int), the path [a, x] gives null while [a] gives field a. An empty path
        // returns null.
        Schema s = this;
        Field f = null;
        for (int i = 0; i < path.length; i++) {
            if (s == null)
                return null;
            f = s.byName.get(path[i]);
            if (f == null)
                return null;
            s = f.getDataType() == DataType.TUPLE ? f.getSchema() : null;
        }
        return f;
    }

    public boolean hasField(String name) {
        return findField(name) != null;
    }

    public boolean hasField(LocatedString name) {
        return name != null && hasField(name.getString());
    }

    /** The index of the top-level field of the given name, or -1. */
    public int getFieldIndex(String name) {
        // Looks up byName only and does not follow dotted paths, so "a.b" gives -1 unless a
        // top-level field has that exact name.
        Field f = name == null ? null : byName.get(name);
        return f == null ? -1 : f.getIndex();
    }

    public int getFieldIndex(LocatedString name) {
        return name == null ? -1 : getFieldIndex(name.getString());
    }

    /** The index of the field of this schema with f's name, or -1. */
    public int getFieldIndex(Field f) {
        if (f == null)
            return -1;
        // A field owned by this schema gives its stored index without a map lookup. A deserialized
        // field has lost its owner, since the reference is transient, and takes the name path like
        // any foreign field.
        if (f.schema == this)
            return f.getIndex();
        return getFieldIndex(f.getName());
    }

    /** Whether some field is, or holds inside it, a capture field. */
    public boolean hasCapture() {
        for (Field f : fields)
            if (f.getCompleteDataType().hasCapture())
                return true;
        return false;
    }

    // ---------------------------------------------------------------- comparison

    /** Whether the two schemas have the same fields (names and types) in the same order; names of the schemas are not compared. */
    public boolean sameFieldsAs(Schema other) {
        // Compares with Field.equals at each index, which looks at name and type but not
        // description. Descriptions and schema names therefore never affect the result.
        if (other == this)
            return true;
        if (other == null || other.fields.length != fields.length)
            return false;
        for (int i = 0; i < fields.length; i++)
            if (!fields[i].equals(other.fields[i]))
                return false;
        return true;
    }

    /** Whether the fields have the same types in the same order (names not compared). */
    public boolean sameFieldTypes(Schema other) {
        // Names are ignored: (a int, b string) and (x int, y string) match, but field order must
        // agree. Unlike sameFieldsAs there is no identity shortcut, and null gives false.
        if (other == null || other.fields.length != fields.length)
            return false;
        for (int i = 0; i < fields.length; i++)
            if (!fields[i].getCompleteDataType().equals(other.fields[i].getCompleteDataType()))
                return false;
        return true;
    }

    /**
     * Whether the fields are the same in name and order and in type, where two capture fields
     * match whatever captures they name.
     */
    public boolean equalsNoCapture(Schema other) {
        if (other == null || other.fields.length != fields.length)
            return false;
        for (int i = 0; i < fields.length; i++) {
            Field a = fields[i], b = other.fields[i];
            if (!a.getName().equals(b.getName()))
                return false;
            // Only a pair of capture fields skips the type check; a capture against any other type
            // is still compared in full.
            if (a.getDataType() == DataType.CAPTURE && b.getDataType() == DataType.CAPTURE)
                continue;
            if (!a.getCompleteDataType().equals(b.getCompleteDataType()))
                return false;
        }
        return true;
    }

    /** Whether other has every field (same name and type) of this schema. */
    public boolean isSubsetOf(Schema other) {
        // Delegates with the arguments swapped: this schema is a subset of other exactly when
        // other is a superset of this.
        return SchemaUtil.isSuperSet(other, this);
    }

    /** Whether this schema has every field (same name and type) of other. */
    public boolean isSupersetOf(Schema other) {
        return SchemaUtil.isSuperSet(this, other);
    }

    /** Same fields and same name. */
    @Override
    public boolean equals(Object o) {
        if (o == this)
            return true;
        if (!(o instanceof Schema))
            return false;
        Schema s = (Schema) o;
        // Unlike sameFieldsAs, the schema names must also agree; two unnamed schemas count as
        // having equal names.
        return (name == null ? s.name == null : name.equals(s.name)) && sameFieldsAs(s);
    }

    @Override
    public int hashCode() {
        // Combines the same parts that equals compares, the name and the fields in order, so equal
        // schemas hash alike. Field.hashCode skips descriptions, just as Field.equals does.
        int h = name == null ? 0 : name.hashCode();
        for (Field f : fields)
            h = 31 * h + f.hashCode();
        return h;
    }

    /**
     * A 16-byte digest of the field names and types (not the schema's name or descriptions): two
     * schemas with the same fields have the same hash. Clients and servers name schemas by it.
     */
    public byte[] getHash() {
        // Computed once and cached: MD5 over the UTF-8 bytes of toHumanString. That text holds
        // field names and types but not the schema name, so (a int) and a schema named s with (a
        // int) share a hash.
        if (hash == null) {
            try {
                MessageDigest md = MessageDigest.getInstance("MD5");
                md.update(toHumanString().getBytes(StandardCharsets.UTF_8));
                hash = md.digest();
            } catch (NoSuchAlgorithmException e) {
                // MD5 is required of every Java platform, so this branch is not expected to run.
                throw new StreamBaseRuntimeException("MD5 is not available", e);
            }
        }
        return hash;
    }

    /** {@link #getHash()} in hexadecimal. */
    public String getHashString() {
        StringBuilder sb = new StringBuilder();
        for (byte b : getHash())
            sb.append(String.format("%02x", b & 0xff));
        return sb.toString();
    }

    // ---------------------------------------------------------------- text

    /** The text form of the fields, e.g. "(a int, b list(string))". */
    public String toHumanString() {
        // Joins the field texts with ", " inside parentheses, and a schema with no fields gives
        // "()". The output feeds getHash, so any change to this format changes every schema hash.
        StringBuilder sb = new StringBuilder("(");
        for (int i = 0; i < fields.length; i++) {
            if (i > 0)
                sb.append(", ");
            sb.append(fields[i].toHumanString());
        }
        return sb.append(')').toString();
    }

    @Override
    public String toString() {
        return toStringWithFields();
    }

    /** The name (when there is one) followed by the text form of the fields. */
    public String toStringWithFields() {
        // For example, a schema named s with one int field a gives "s (a int)", and the same
        // schema unnamed gives just "(a int)".
        return name == null ? toHumanString() : name + " " + toHumanString();
    }

    // ---------------------------------------------------------------- XML

    /** This schema as the root of a new XML document. */
    public Document as_xml() {
        return as_xml(false);
    }

    /** This schema as the root of a new XML document, with its hash as an attribute when asked. */
    public Document as_xml(boolean includeHash) {
        // The hash goes on the root element only; nested schemas written by writeType never get
        // one.
        Document doc = newDocument();
        Element e = toElement(doc);
        if (includeHash)
            e.setAttribute("hash", getHashString());
        doc.appendChild(e);
        return doc;
    }

    /** Appends this schema's element to parent and returns it. */
    public Element as_xml(Element parent) {
        // The element is created in parent's own document, as DOM requires for appending.
        Element e = toElement(parent.getOwnerDocument());
        parent.appendChild(e);
        return e;
    }

    /** This schema's element, made in doc but not attached. */
    public Element toElement(Document doc) {
        // Attributes are written only when set, so a null name or description leaves no empty
        // attribute. Each field's type goes through writeType.
        Element e = doc.createElement("schema");
        if (name != null)
            e.setAttribute("name", name);
        if (description != null)
            e.setAttribute("description", description);
        for (Field f : fields) {
            Element fe = doc.createElement("field");
            fe.setAttribute("name", f.getName());
            writeType(doc, fe, f.getCompleteDataType());
            if (f.getDescription() != null)
                fe.setAttribute("description", f.getDescription());
            e.appendChild(fe);
        }
        return e;
    }

    /** Writes a type onto an element: the type attribute and, for parameterized types, children. */
    static void writeType(Document doc, Element e, CompleteDataType t) {
        // Recurses for parameterized types. A field l list(list(int)) writes type list with an
        // element-type child, whose own element-type child has type int. Tuple fields nest a whole
        // schema element, and functions nest their argument schema and a return element.
        e.setAttribute("type", t.getName());
        switch (t.getDataType()) {
        case TUPLE:
            e.appendChild(t.getSchema().toElement(doc));
            break;
        case LIST: {
            Element et = doc.createElement("element-type");
            writeType(doc, et, t.getElementType());
            e.appendChild(et);
            break;
        }
        case FUNCTION: {
            e.appendChild(t.getArgumentSchema().toElement(doc));
            Element r = doc.createElement("return");
            writeType(doc, r, t.getReturnType());
            e.appendChild(r);
            break;
        }
        case CAPTURE:
            // Only capture types carry type-name; the cast expects every CAPTURE type to be a
            // CaptureType.
            e.setAttribute("type-name", ((CompleteDataType.CaptureType) t).getCaptureName());
            break;
        default:
            break;
        }
    }

    static Document newDocument() {
        try {
            // Uses a fresh factory on each call; parser configuration errors become the unchecked
            // StreamBaseRuntimeException.
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        } catch (ParserConfigurationException e) {
            throw new StreamBaseRuntimeException("No XML document builder", e);
        }
    }

    /** The first child element of e with the given tag, or null. */
    static Element child(Element e, String tag) {
        // Walks direct children only, skipping text and comment nodes, and compares tag names
        // exactly.
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element && tag.equals(((Element) n).getTagName()))
                return (Element) n;
        return null;
    }

    // ---------------------------------------------------------------- binary form

    /** The byte order of tuples of this schema in buffers and on the wire (the platform's unless set). */
    public ByteOrder getByteOrder() {
        // byteOrder is transient and set only within the package, so a schema that was never set,
        // or was deserialized, reports the platform order.
        return byteOrder == null ? ByteOrder.nativeOrder() : byteOrder;
    }

    void setByteOrder(ByteOrder order) {
        this.byteOrder = order;
    }

    /** The bytes of a tuple's binary form before the null mask. */
    public int getHeaderSize() {
        return HEADER_SIZE;
    }

    /** Where the null mask starts in a tuple's binary form. */
    public int getNullMaskOffset() {
        // Equal to the header size because the mask follows the header directly.
        return HEADER_SIZE;
    }

    /** The bytes of the null mask: one bit per field. */
    public int getNullMaskSize() {
        // Rounds up to whole bytes: 0 fields need 0 bytes, 8 need 1 and 9 need 2. With 9 fields,
        // the present values start at offset 4 + 2 = 6.
        return (fields.length + 7) / 8;
    }

    // ---------------------------------------------------------------- tuples

    /** A new writable tuple of this schema with every field null. */
    public Tuple createTuple() {
        return new Tuple(this);
    }

    /** A new writable tuple read from its binary form at offset. */
    public Tuple createTuple(byte[] buffer, int offset, ByteOrder order) throws TupleException {
        // Decoding is left to Tuple.readFrom, and order is used as given rather than the schema's
        // own byte order.
        Tuple t = new Tuple(this);
        t.readFrom(buffer, offset, order);
        return t;
    }

    /** A new read-only tuple read from its binary form (in the platform's byte order) at offset. */
    public Tuple createReadOnlyTuple(byte[] buffer, int offset) throws TupleException {
        // Uses getByteOrder(): the order set on this schema, or else the platform's.
        return createReadOnlyTuple(buffer, offset, getByteOrder());
    }

    /** A new read-only tuple read from its binary form at offset. */
    public Tuple createReadOnlyTuple(byte[] buffer, int offset, ByteOrder order) throws TupleException {
        // The tuple is built writable, filled, then frozen with makeReadOnly, so the read path
        // reuses createTuple.
        Tuple t = createTuple(buffer, offset, order);
        t.makeReadOnly();
        return t;
    }

    /**
     * A new tuple whose fields are read from text tokens: token offset + i is field i, converted as
     * {@link Tuple#setField(int, Object)} converts strings; a token equal to the format's null
     * string, or missing, leaves the field null; timestamps are read with the format's date
     * format when it has one.
     */
    public Tuple createTuple(String[] tokens, int offset, int length, com.melnodor.sb.util.CSV.FormatInfo format)
        throws TupleException {
        Tuple t = new Tuple(this);
        // A null format means no null string and no date format. Then only null tokens, and empty
        // tokens for non-string fields, leave fields null.
        String nullString = format == null ? null : format.getNullString();
        // Stops at whichever is smaller, the field count or length: extra tokens are ignored and
        // fields past length stay null. tokens must hold at least offset plus that many entries.
        for (int i = 0; i < fields.length && i < length; i++) {
            String tok = tokens[offset + i];
            if (tok == null || (nullString != null && tok.equals(nullString)))
                continue;
            // An empty token is a real empty string only for string fields; for any other type it
            // means null. For example, fields (a int, b string) with tokens ["", ""] leave a null
            // and give b the empty string.
            if (tok.isEmpty() && fields[i].getDataType() != DataType.STRING)
                continue;
            if (fields[i].getDataType() == DataType.TIMESTAMP && format != null && format.getDateFormat() != null) {
                try {
                    t.setTimestamp(i, Timestamp.fromDate(format.getDateFormat().parse(tok)));
                    continue;
                } catch (java.text.ParseException e) {
                    // not in the date format: read as a timestamp text below
                }
            }
            t.setField(i, tok);
        }
        return t;
    }

    // ---------------------------------------------------------------- fields

    /**
     * A named, typed field. A field made with a constructor is free; a schema made from it holds
     * a copy that knows its schema and index.
     */
    public static class Field implements Serializable, LocatedItem {
        private static final long serialVersionUID = 1L;

        private final String name;
        private final CompleteDataType type;
        private String description;
        private transient Location location;
        /**
         * Set only in copies made by a schema. It is transient, so a deserialized field has no
         * owner and lookups fall back to its name.
         */
        private transient Schema schema;
        /**
         * -1 for a free field, otherwise its position in the owning schema; final, so a field's
         * index never changes.
         */
        private final int index;

        public Field(String name, CompleteDataType type) {
            this(name, type, (LocatedItem) null);
        }

        public Field(String name, CompleteDataType type, LocatedItem loc) {
            // The type is the only thing checked here; names are checked when a schema is built
            // from the field.
            if (type == null)
                throw new StreamBaseIllegalArgumentException("Field \"" + name + "\" has no type");
            this.name = name;
            this.type = type;
            this.location = loc == null ? null : loc.getLocation();
            // A free field has no owner and index -1 until a schema copies it.
            this.index = -1;
        }

        /** A field with a description (null for none); the form generated code uses. */
        public Field(String name, String description, CompleteDataType type) {
            this(name, type);
            this.description = description;
        }

        /** A field of the given simple type. */
        public Field(String name, DataType type) {
            this(name, CompleteDataType.forSimpleType(type));
        }

        /** A free copy of other. */
        public Field(Field other) {
            this(other.name, other);
        }

        /** A free copy of other under another name. */
        public Field(String name, Field other) {
            // No type check is needed: other's type is already non-null, as every constructor
            // ensures.
            this.name = name;
            this.type = other.type;
            this.description = other.description;
            this.location = other.location;
            this.index = -1;
        }

        private Field(Field other, Schema schema, int index) {
            this.name = other.name;
            this.type = other.type;
            this.description = other.description;
            this.location = other.location;
            this.schema = schema;
            this.index = index;
        }

        public String getName() {
            return name;
        }

        public DataType getDataType() {
            return type.getDataType();
        }

        public CompleteDataType getCompleteDataType() {
            return type;
        }

        /** The index in its schema; -1 for a free field. */
        public int getIndex() {
            return index;
        }

        /** The schema of a tuple field's values; null for other types. */
        public Schema getSchema() {
            return type.getDataType() == DataType.TUPLE ? type.getSchema() : null;
        }

        /** The schema this field belongs to; null for a free field. */
        public Schema getOwningSchema() {
            return schema;
        }

        /** The element type of a list field; null for other types. */
        public CompleteDataType getElementType() {
            return type.getElementType();
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public Location getLocation() {
            return location == null ? Location.NOWHERE : location;
        }

        /** The last part of a dotted field name ("c" for "a.b.c"); the name itself otherwise. */
        public String getShortName() {
            // lastIndexOf gives -1 when there is no dot, so substring(0) returns the whole name.
            return name == null ? null : name.substring(name.lastIndexOf('.') + 1);
        }

        /** "name type", e.g. "a list(int)". */
        public String toHumanString() {
            return name + " " + type.toHumanString();
        }

        @Override
        public String toString() {
            return toHumanString();
        }

        /** Fields are equal when they have the same name and type. */
        @Override
        public boolean equals(Object o) {
            if (o == this)
                return true;
            if (!(o instanceof Field))
                return false;
            Field f = (Field) o;
            // Description, location, owner and index are ignored, so a free field equals its copy
            // inside a schema.
            return (name == null ? f.name == null : name.equals(f.name)) && type.equals(f.type);
        }

        @Override
        public int hashCode() {
            return (name == null ? 0 : name.hashCode()) * 31 + type.hashCode();
        }
    }

    // ---------------------------------------------------------------- validation

    /**
     * Checks a list of field descriptions (of any class) before a schema is made from them: each
     * must have a name that is a valid identifier, no name may be used twice, and each must have
     * a type. Subclasses say how to read a field's name, type and location.
     */
    public abstract static class ValidateFieldList<T> {
        /**
         * @param fields the fields to check
         * @param requireType whether a field without a type is an error
         * @throws SchemaValidationException at the first problem found
         */
        public ValidateFieldList(List<? extends T> fields, boolean requireType) throws SchemaValidationException {
            // The checks run inside the constructor. Subclass overrides of getFieldName,
            // getFieldType and getFieldLocation therefore execute before the subclass's own fields
            // are initialized, and must not depend on them.
            Set<String> seen = new HashSet<String>();
            // Each field is checked in order for a missing name, an invalid name, a repeated name
            // (exact and case-sensitive), then a missing type. The first failure throws, and later
            // fields are not examined.
            for (T field : fields) {
                String n = getFieldName(field);
                Location loc = getFieldLocation(field);
                if (n == null || n.isEmpty())
                    throw new SchemaValidationException(loc, "A field has no name");
                if (!isValidFieldName(n))
                    throw new SchemaValidationException(loc, "\"" + n + "\" is not a valid field name", n);
                if (!seen.add(n))
                    throw new SchemaValidationException(loc, "Duplicate field name \"" + n + "\"", n);
                if (requireType && getFieldType(field) == null)
                    throw new SchemaValidationException(loc, "Field \"" + n + "\" has no type", n);
            }
        }

        public abstract String getFieldName(T field);

        public abstract DataType getFieldType(T field);

        /**
         * The default for descriptions with no position; errors then report Location.NOWHERE.
         */
        public Location getFieldLocation(T field) {
            return Location.NOWHERE;
        }
    }

    /**
     * Whether s can name a field: a letter or underscore, then letters, digits and underscores;
     * or any text quoted as #"...".
     */
    public static boolean isValidFieldName(String s) {
        if (s == null || s.isEmpty())
            return false;
        // The quoted form needs at least one character between the quotes. #"x" (length 4) passes,
        // while #"" (length 3) falls through and fails on the #.
        if (s.startsWith("#\"") && s.endsWith("\"") && s.length() > 3)
            return true;
        // Character.isLetter accepts any Unicode letter, not only ASCII: "_a1" and "été" pass,
        // while "1a" and "a-b" fail.
        if (!(Character.isLetter(s.charAt(0)) || s.charAt(0) == '_'))
            return false;
        for (int i = 1; i < s.length(); i++) {
            char c = s.charAt(i);
            if (!(Character.isLetterOrDigit(c) || c == '_'))
                return false;
        }
        return true;
    }
}
