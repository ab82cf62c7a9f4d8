package com.melnodor.sb.expr.runtime;

import com.mongodb.util.JSON;
import com.melnodor.sb.AbstractFunction;
import com.melnodor.sb.BasicFunction;
import com.melnodor.sb.ByteArrayView;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.TupleJSONUtil;
import com.melnodor.sb.internal.SchemaJSONUtil;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.bson.BSONEncoder;
import org.bson.BSONObject;
import org.bson.BasicBSONEncoder;
import org.bson.BasicBSONObject;
import org.bson.io.Bits;
import org.bson.types.BSONTimestamp;

/** 
 * A set of methods for manipulating BSON objects.  Allows for efficient
 * construction of and peeks into BSON objects, without unnecessary copying.
 */
public class BSONUtil {
	
    private static final int LONG_DOUBLE_SIZE = 8;
	private static final int INT_SIZE = 4;

    // null type tag followed by an empty field name
    private static final byte[] NULL_BYTES = new byte[] { (byte)10, (byte)0x00 };
    public static final ByteArrayView NULL = ByteArrayView.makeView(NULL_BYTES);
    
    public static ByteArrayView makeInt(int i) {
    	// Layout: tag, empty name terminator, then a 4-byte little-endian value. 1 becomes 16 0 1
    	// 0 0 0.
    	byte[] bytes = new byte[2 + INT_SIZE];
    	bytes[0] = (byte)16; // int32 type tag
    	bytes[1] = (byte)0x00;
    	putInt(i, bytes, 2);
    	return ByteArrayView.makeView(bytes);
    }
    
    /** put the int i into the given bytearray at offset offset, stored little endian **/
    private static void putInt(int i, byte[] bytes, int offset) {
    	// The arithmetic shift does no harm because only the low 4 bytes are written. 0x01020304
    	// is stored as 04 03 02 01.
    	int remaining = i;
    	for(int b = offset; b < (offset + INT_SIZE); b++) {
    		bytes[b] = (byte)(remaining & 0xFF);
    		remaining = remaining >> 8;
    	}
    }
    
    /**
     * The argument is ignored; every call returns the same shared view.
     */
    public static ByteArrayView makeNull(Object any) { return NULL; }
    
    /**
     * This is shared by int64 and timestamp fields, which have the same 8-byte little-endian
     * layout and differ only in the tag.
     */
    private static ByteArrayView makeLongImpl(long i, byte tag) {
    	byte[] bytes = new byte[2 + LONG_DOUBLE_SIZE];
    	bytes[0] = tag;
    	bytes[1] = (byte)0x00;
    	long remaining = i;
    	for (int b = 2; b < bytes.length; b++) {
    		bytes[b] = (byte)(remaining & 0xFF);
    		remaining = remaining >> 8;
    	}
    	return ByteArrayView.makeView(bytes);
    }
    
    public static ByteArrayView makeLong(long i) {
    	return makeLongImpl(i, (byte)18); // int64 type tag
    }
    
    public static ByteArrayView makeTimestamp(long i) {
    	return makeLongImpl(i, (byte)17); // timestamp type tag
    }

    public static ByteArrayView makeTimestamp(Timestamp i) {
    	return makeTimestamp(i.getValue());
    }
    
    public static ByteArrayView makeDouble(double d) {
    	// The raw IEEE 754 bits are written little-endian after the tag and empty name.
    	long l = Double.doubleToLongBits(d);
    	byte[] bytes = new byte[2 + LONG_DOUBLE_SIZE];
    	bytes[0] = (byte)1; // double type tag
    	bytes[1] = (byte)0x00;
    	for(int b = 2; b < bytes.length; b++) {
    		bytes[b] = (byte)(l & 0xFF);
    		l = l >> 8;
    	}
    	return ByteArrayView.makeView(bytes);
    }
    
    public static ByteArrayView makeBool(boolean b) {
    	byte[] bytes = new byte[3];
    	bytes[0] = (byte)8; // boolean type tag
    	bytes[1] = (byte)0x00;
    	bytes[2] = (byte)(b ? 0x01 : 0x00);
    	return ByteArrayView.makeView(bytes);
    }
    
    public static ByteArrayView makeString(String s) {
    	byte[] stringBytes = s.getBytes(BSONReader.UTF8);
    	byte[] bytes = new byte[2 + INT_SIZE + stringBytes.length + 1];
    	int offset = 0;
    	bytes[offset] = (byte)2; // string type tag
    	offset++;
    	bytes[offset] = (byte)0x00;
    	offset++;
    	// The length prefix counts the UTF-8 bytes plus the trailing 0, not the Java chars. "ab"
    	// gives length 3 and a 9-byte field.
    	putInt(stringBytes.length + 1, bytes, offset);
    	offset += INT_SIZE;
    	System.arraycopy(stringBytes, 0, bytes, offset, stringBytes.length);
    	offset += stringBytes.length;
    	bytes[offset] = (byte)0;
    	offset++;
    	return ByteArrayView.makeView(bytes);
    }
    
    /** Create a binary data field from a byte array view.  The contents of the given view are copied. **/
    public static ByteArrayView makeBlob(ByteArrayView blob) {
    	byte[] bytes = new byte[2 + INT_SIZE + 1 + blob.length()];
    	int offset = 0;
    	bytes[offset] = 5; // binary type tag
    	offset++;
    	bytes[offset] = (byte)0x00; // field name
    	offset++;
    	// The subtype byte that follows is not counted. A 3-byte blob gives length 3 and a 10-byte
    	// field.
    	putInt(blob.length(), bytes, offset);  // length of binary data, not counting subtype
    	offset += INT_SIZE;
    	bytes[offset] = 0; // generic binary subtype
    	offset++;
    	System.arraycopy(blob.array(), blob.offset(), bytes, offset, blob.length());
    	return ByteArrayView.makeView(bytes);
    }
    
    public static ByteArrayView put(ByteArrayView object, String name, Object toPut) throws EvalException {
    	if (object == null) {
    		throw new EvalException("Can not put a new field in a null object");
    	}
    	if (name == null) {
    		throw new EvalException("Can not put an object with a null name");
    	}
    	Object bsonVersion = BSONUtil.makeBSONCompatible(toPut);
    	
    	ByteArrayView newField = writeBSONObject(name, bsonVersion);
    	BSONReader reader = new BSONReader(object);
    	// The new field goes before the existing fields, and an existing field with the same name
    	// is not removed. indexByName returns the first match, so it finds the new value.
    	ByteArrayView prevFields = extractFieldSeriesBytes(reader.peekTupleRaw());
    	
    	// The result is always an object field (tag 3) with an empty name.
    	return concatenateParts((byte)3, "", newField, prevFields);
    }
    
    public static ByteArrayView add(ByteArrayView object, Object toAdd) throws EvalException {
    	if (object == null) {
    		throw new EvalException("Can not add to a null list");
    	}
    	int l = length(object);
    	Object bsonVersion = BSONUtil.makeBSONCompatible(toAdd);
    	
    	// List elements are named by their decimal position. A list of length 2 gets an element
    	// named "2", appended after the existing ones.
    	ByteArrayView newField = writeBSONObject(Integer.toString(l), bsonVersion);
    	BSONReader reader = new BSONReader(object);
    	ByteArrayView prevFields = extractFieldSeriesBytes(reader.peekListRaw());
    	
    	// The result is always a list field (tag 4) with an empty name.
    	return concatenateParts((byte)4, "", prevFields, newField);
    }
    
    /** Concatenate the parts in their array representation into a single array **/
    public static ByteArrayView concatenateParts(byte tag, String name, ByteArrayView... parts) {
    	byte[] nameBytes = name.getBytes(BSONReader.UTF8);
    	int size = 2 + nameBytes.length;
    	// The BSON document size counts its own 4-byte length field and the trailing 0 byte. One
    	// 6-byte part gives 4 + 6 + 1 = 11, and the whole field with an empty name is 2 + 11 = 13
    	// bytes. With no parts the size is 5, an empty document.
    	int contentsSize = INT_SIZE;
    	for (ByteArrayView part : parts) {
    		contentsSize += part.length();
    	}
    	contentsSize += 1;
    	size += contentsSize;
    	
    	int offset = 0;
    	byte[] result = new byte[size];
    	
    	result[offset] = tag;
    	offset++;
    	
    	System.arraycopy(nameBytes, 0, result, offset, nameBytes.length);
    	offset += nameBytes.length;
    	
    	result[offset] = 0;
    	offset++;
    	putInt(contentsSize, result, offset);
    	offset += INT_SIZE;
    	
    	for(ByteArrayView part : parts) {
        	System.arraycopy(part.array(), part.offset(), result, offset, part.length());
        	offset += part.length();    		
    	}
    	
    	result[offset] = 0;
    	offset++;
    	
    	return ByteArrayView.makeView(result);
    }
    
    public static ByteArrayView remove(ByteArrayView bson, Set<Object> toRemove) throws EvalException {
    	ByteArrayView unwrapped = unwrapTupleOrList(bson);
    	BSONReader reader = iteratorForObject(unwrapped);
		
    	int i = 0;
		List<ByteArrayView> results = new ArrayList<ByteArrayView>();
		while (reader.hasNext()) {
			// The set may hold Integer positions or String names. i counts positions in the
			// original collection, including the fields that are skipped.
			if (!toRemove.contains(i) && !toRemove.contains(reader.peekName())) {
				results.add(reader.next());
			} else {
				reader.advance();
			}
			i++;
		}
		// The first byte of the input keeps its tag, so a list stays a list and an object stays an
		// object.
		return concatenateParts(bson.get(0), "", results.toArray(new ByteArrayView[results.size()]));
    }
    
    public static List<ByteArrayView> split(ByteArrayView input) throws EvalException {
    	BSONReader reader = iteratorForObject(unwrapTupleOrList(input));
    	List<ByteArrayView> ret = new ArrayList<ByteArrayView>();
    	while (reader.hasNext()) {
    		// Each element is a whole field, name included, so join can reassemble the same
    		// fields.
    		ret.add(reader.next());
    	}
    	return ret;
    }
    
    public static String name(ByteArrayView field) throws EvalException {
    	BSONReader reader = new BSONReader(field);
    	return reader.peekName();
    }
    
    public static ByteArrayView join(List<ByteArrayView> input) { 
    	// The result is always an object field, even if the parts came from a list, and each part
    	// keeps its own name.
    	return concatenateParts((byte)3, "", input.toArray(new ByteArrayView[input.size()]));
    }
    
    
    /** Construct an object suitable for use as a values in the elements of a list
     * or as one of the elements of a tuple **/
    public static ByteArrayView makeObjectRepItem(Object tupleOrArray) throws EvalException {
    	Object obj = BSONUtil.makeBSONCompatible(tupleOrArray);
    	
    	return writeBSONObject("", obj);
    }
    
    /** Use the MongoDB BSONEncoder to write a String,Object pair to an array **/
    public static ByteArrayView writeBSONObject(String name, Object obj) throws EvalException {
        // The encoder writes a whole document. Wrapping the value under one name and then reading
        // back its single field returns a field (tag, name, value), not a document.
        BSONObject wrapper = new BasicBSONObject();
        wrapper.put(name, obj);
        
        BSONEncoder encoder = new BasicBSONEncoder();
        ByteArrayView written =  ByteArrayView.makeView(encoder.encode(wrapper));
        
        BSONReader reader = BSONUtil.iteratorForObject(written);
        return reader.next();
    }
    
    public static ByteArrayView writeBSONObject(Object obj) throws EvalException {
    	return writeBSONObject("", obj);
    }
    
    /** returns the number of fields in the object or list **/
    public static int length(ByteArrayView field) throws EvalException {
    	BSONReader r = BSONUtil.iteratorForObject(BSONUtil.unwrapTupleOrList(field));
    	
    	return r.countRemaining();
    }
    
    public static BSONReader iteratorForObject(ByteArrayView bsonObject) {
    	return new BSONReader(extractFieldSeriesBytes(bsonObject));
    }
    
    /** Extract a ByteArrayView that contains all of the fields of the given tuple or list.
     * ie, a slice of the underlying bytes containing the tuple or list representation, without the 
     * leading length and the trailing terminator byte **/
    private static ByteArrayView extractFieldSeriesBytes(ByteArrayView bsonObject) {
    	int length = Bits.readInt(bsonObject.array(), bsonObject.offset());
    	// The view starts at the document's int32 total length, which counts the 4 length bytes
    	// and the trailing 0 terminator. Skip the first and drop the second: an empty document of
    	// length 5 yields a slice of length 0.
    	return bsonObject.slice(INT_SIZE, length - INT_SIZE - 1);
    }
    
    /** unwrap a byte field that contains either a tuple or a list to an array of fields **/
    private static ByteArrayView unwrapTupleOrList(ByteArrayView bav) throws EvalException {
    	BSONReader reader = new BSONReader(bav);
    	// Only object (3) and array (4) fields are accepted. Any other tag is rejected.
    	switch (reader.peekTag()) {
    	case 4: // array
    		return reader.peekListRaw();
    	case 3: // embedded document
    		return reader.peekTupleRaw();
    	default:
    		throw new EvalException("Blob is not a valid BSON object or list field");
    	}
    }
    
    /** Given a ByteArrayView containing an object or array, index by the given field name **/
    public static ByteArrayView indexFieldByName(ByteArrayView field, String name) throws EvalException {
    	return indexByName(unwrapTupleOrList(field), name);
    }
    
    /** Given a ByteArrayView containing an object or array, index by the given poisition(int) **/
    public static ByteArrayView indexFieldByPosition(ByteArrayView field, int i) throws EvalException {
    	return indexByPosition(unwrapTupleOrList(field), i);
    }
    
    /** Given a byte array of the form 
     *    i) <object> (<name>,<object>) ... 
     * constructed with makeTuple/Array,
     * index by the given field name
     **/
    public static ByteArrayView indexByName(ByteArrayView object, String name) throws EvalException {
    	BSONReader reader = iteratorForObject(object);
    	while (reader.hasNext()) {
    		// The first field with a matching name wins. If none matches, an EvalException is
    		// thrown.
    		if (name.equals(reader.peekName())) {
    			return reader.next();
    		}
    		reader.advance();
    	}
		throw new EvalException(Msg.format("BSON object lacks a field by the name {0}", name));    	
    }
    
    /** index by position into a ByteArrayView of the form 
     *    i) <object> (<name>,<object>) ... 
     * constructed with makeTuple/Array,
     * index by the given position
     **/
    public static ByteArrayView indexByPosition(ByteArrayView object, int pos) throws EvalException {
    	BSONReader reader = iteratorForObject(object);
    	int i = 0;
    	if (pos < 0) {
    		throw new EvalException(Msg.format("Attempted to reach index {0} of a BSON collection", pos));
    	}
    	while (i < pos) {
    		checkIndex(reader, pos, i);
    		reader.advance();
    		i++;
    	}
    	// This is checked after the loop too, so a position equal to the length fails instead of
    	// reading past the end.
    	checkIndex(reader, pos, i);
    	return reader.next();
    }
    
    /** index into an object by the value found in a BSON field.  Should only be called if the object was created by us, because
     * we assume it is a valid BSON expression.  Indexes by name if the BSON value found is a string, by position if it is an integer **/
    public static ByteArrayView indexFieldByBSON(ByteArrayView object, ByteArrayView index) throws EvalException {
    	BSONReader indexReader = new BSONReader(index);
    	// A string value indexes by name, and an int32 or int64 value indexes by position.
    	switch (indexReader.peekTag()) {
    	case 2: // string
    		return indexFieldByName(object, indexReader.peekString());
    	case 16: // int32
    		return indexFieldByPosition(object, indexReader.peekInt());
    	case 18: // int64
    		return indexFieldByPosition(object, (int)indexReader.peekLong());
    	default:
    		throw new EvalException("BSON value is not suitable for use as an index");
    	}
    }
    
    private static void checkIndex(BSONReader reader, int pos, int i) throws EvalException {
		if (!reader.hasNext()) {
    		// When the end is reached, i is the number of fields seen, which is reported as the
    		// collection's length.
    		throw new EvalException(Msg.format("Attempted to reach index {0} of a BSON collection of length {1}",
    				pos, i));    			
    	}
    }
    
    /** convert from SB values to types mongoDB expects in BSON **/
    public static Object makeBSONCompatible(Object o) {
        if (o instanceof Tuple) {
            Tuple t = (Tuple)o;
            BasicBSONObject ret = new BasicBSONObject();
            for (Schema.Field f : t.getSchema().fields()) {
                ret.put(f.getName(), makeBSONCompatible(t.getField(f)));
            }
            return ret;
        } else if (o instanceof List) {
            List<?> l = (List<?>)o;
            List<Object> ret = new ArrayList<Object>();
            for (Object elt : l) {
                ret.add(makeBSONCompatible(elt));
            }
            return ret;
        } else if (o instanceof AbstractFunction) {
        	AbstractFunction f = (AbstractFunction)o;
        	BasicBSONObject ret = new BasicBSONObject();
        	if (f.getName() != null) {
        		ret.put("name", f.getName());
        	}
            if (f.getEnvironmentBindings() != null) {
                ret.put("environmentSchema", SchemaJSONUtil.toJSONString(f.getEnvironmentBindings().getSchema()));
                ret.put("environment", makeBSONCompatible(f.getEnvironmentBindings()));
            }
            // The keys "name", "environmentSchema", "environment" and "body" must match the keys
            // read back in the FUNCTION case of makeSBCompatible.
            ret.put("body", f.getStringRep());
        	return ret;
        } else if (o instanceof ByteArrayView) {
        	// A plain byte[] is copied out so the encoder writes it as binary data.
        	return ((ByteArrayView)o).copyBytes();
        } else if (o instanceof Timestamp) {
        	final long value = ((Timestamp)o).getValue();
        	// The upper 32 bits become the time and the lower 32 bits the increment. A value of
        	// 0x0000000500000007 gives time 5 and inc 7. makeSBCompatible reverses this.
        	return new BSONTimestamp() {
        		@Override public int getInc() { return (int)(value & 0xFFFFFFFF); }
        		@Override public int getTime() { return (int)(value >> 32); }        		
        	};
        } else {
            return o;
        }
    }
    
    /** convert from BSON values to StreamBase types **/
    @SuppressWarnings("unchecked")
    public static Object makeSBCompatible(Object o, CompleteDataType type) throws EvalException {
    	try {
    		// Null maps to null for every target type, before any type check.
    		if (o == null) return null;
    		
    		Object ret = null;

    		switch(type.getDataType()) {
    		case INT:
    		case LONG:
    		case DOUBLE:
    		case BOOL:
    		case STRING:
    			// These all pass through unchanged, but we should still check
    			// for conformance
    			ret = o;

    			type.conformanceCheck(ret);
    			break;
    		case TIMESTAMP:
    			if (o instanceof BSONTimestamp) {
    				BSONTimestamp ts = (BSONTimestamp)o;
    				// The increment is masked to an unsigned long so a negative int does not
    				// sign-extend over the time bits.
    				ret = Timestamp.setValue(((long)ts.getTime() << 32) | (ts.getInc() & 0xFFFFFFFFL));
    			} else if (o instanceof String) {
    				try {
    					String t = (String)o;
    					ret = Timestamp.fromString(t);
    				} catch (StreamBaseException e) {
    					throw new EvalException("BSON timestamps must be encoded as a timestamp field");
    				}
    			} else {
    				throw new EvalException("BSON timestamps must be encoded as a timestamp field");
    			}
    			break;
    		case BLOB:
    			// Only an exact byte[] is accepted, not a subclass or other array type.
    			if (!o.getClass().equals(byte[].class)) {
    				throw new EvalException(Msg.format("BSON blobs must be encoded as a binary data field, got {0}",
    						o.getClass().getSimpleName()));
    			}
    			ret = ByteArrayView.makeView((byte[])o);
    			break;				
    		case TUPLE: {
    			if (!(o instanceof BSONObject)) {					
    				throw new EvalException(Msg.format("BSON objects are the only valid BSON representation of a tuple.  Got {0}", o.getClass().getName()));
    			}
    			BSONObject obj = (BSONObject)o;
    			Tuple t = type.getSchema().createTuple();
    			for (Schema.Field f : type.getSchema().fields()) {
    				try {
    					// A field absent from the BSON object reads as null and so becomes null in
    					// the tuple.
    					t.setField(f, makeSBCompatible(obj.get(f.getName()), f.getCompleteDataType()));
    				} catch (TupleException e) {
    					// Shouldn't happens
    					throw new EvalException(e);
    				}
    			}
    			ret = t;
    			break;
    		}
    		case LIST: {
    			List<Object> l;
    			if (o instanceof BSONObject) {
    				BSONObject obj = (BSONObject)o;
    				l = new ArrayList<Object>();
    				// A BSON object used as a list contributes its values in keySet order. The
    				// keys themselves are ignored.
    				for (String k : obj.keySet()) {
    					l.add(obj.get(k));
    				}
    			} else if (o instanceof List) {
    				l = (List<Object>) o;
    			} else {
    				throw new EvalException(Msg.format("Lists and BSON objects are the only valid representation of a list.  Got {0}", o.getClass().getName()));
    			}

    			// Lists of primitive element types pass through after one conformance check. Other
    			// element types are converted one element at a time.
    			if (EnumSet.of(DataType.STRING, DataType.INT, DataType.LONG, DataType.BOOL, DataType.DOUBLE).contains(type.getElementType().getDataType())) {
    				type.conformanceCheck(l);
    				ret = l;
    			} else {	
    				List<Object> lst = new ArrayList<Object>();
    				for (Object elt : l) {
    					lst.add(makeSBCompatible(elt, type.getElementType()));
    				}
    				ret = lst;
    			}
    			break;
    		}
    		case FUNCTION: {
    			if (!(o instanceof BSONObject)) {					
    				throw new EvalException(Msg.format("BSON objects are the only valid BSON representation of a function.  Got {0}", o.getClass().getName()));
    			}
    			BSONObject obj = (BSONObject)o;
    			Object envObj = obj.get("environment");
    			Object envSchemaString = obj.get("environmentSchema");
    			if (envObj != null && !(envObj instanceof BSONObject)) {
    				throw new EvalException("The environment part of a BSON function must be an Object");
    			}
    			
    			if (envObj != null && !(envSchemaString instanceof String)) {
    				throw new EvalException("The environment schema part of a BSON function must be a string");
    			}
    			Schema envSchema;
    			try {
    				envSchema = envObj == null ? null : SchemaJSONUtil.schemaFromJSONString((String)envSchemaString);
    			} catch (StreamBaseException e) {
    				throw new EvalException(e);
    			}
    			    			
    			Tuple environment = envObj == null ? null : (Tuple)makeSBCompatible(envObj, CompleteDataType.forTuple(envSchema));
    			String name = null;
    			Object subObj;
    			
    			if ((subObj = obj.get("name")) != null) {
    				if (!(subObj instanceof String)) {
    					throw new EvalException("Function name must be a string");
    				}
    				name = (String)subObj;
    			}
    			
    			Object functionDef = null;
    			// When "body" is present the && stops early, so "function_definition" is never
    			// read and functionDef stays null; it is consulted only when "body" is missing.
    			if (((subObj = obj.get("body")) == null) && ((functionDef = obj.get("function_definition")) == null)) {
    				throw new EvalException("Function must have a definition");
    			}
    			
    			if ((subObj != null) && !(subObj instanceof String)) {
    				throw new EvalException("Function body must be a string");
    			}
    			
    			if ((functionDef != null) & !(functionDef instanceof String)) {
    				throw new EvalException("Function definition must be a string");
    			}
    			
    			ret = new BasicFunction((CompleteDataType.FunctionType)type, environment, (String)functionDef, (String)subObj, name);
    			break;
    		}
    		default:
    			throw new EvalException(Msg.format("Type {0} is not supported in BSON", type.getName()));
    		}
    		return ret;
    	} catch (IllegalArgumentException ex) {
    		throw new EvalException(ex.getMessage(), ex);
    	}
    }
    
    /** Escapes the characters that JSON requires to be escaped inside a string **/
    public static String escapeStringToJSON(String s) {
    	StringBuilder sb = new StringBuilder();
    	
    	// Only these seven characters are escaped. Every other char is copied as is.
    	for(char c : s.toCharArray()) {
    		switch(c) {
    		case '"':
    			sb.append("\\\"");
    			break;
    		case '\\':
    			sb.append("\\\\");
    			break;
    		case '\b':
    			sb.append("\\b");
    			break;
    		case '\f':
    			sb.append("\\f");
    			break;
    		case '\n':
    			sb.append("\\n");
    			break;
    		case '\r':
    			sb.append("\\r");
    			break;
    		case '\t':
    			sb.append("\\t");
    			break;
    		default:
    			sb.append(c);
    		}
    	}
    	
    	return sb.toString();
    }
    
    
    /** Parse the given string into a valid BSON String or list **/
    public static ByteArrayView fromJSON(String json) throws EvalException {
    	// The result is a field with an empty name, as produced by writeBSONObject.
    	return writeBSONObject(JSON.parse(json));
    }
    
    /** Convert the given byte[] containing a valid BSON String or list to a JSON string **/
    public static String toJSON(ByteArrayView bson) throws EvalException {
    	StringBuilder ret = new StringBuilder();
    	toJSONHelper(bson, ret);
    	return ret.toString();
    }
    
    private static void toJSONHelper(ByteArrayView bson, StringBuilder ret) throws EvalException {
    	BSONReader reader = new BSONReader(bson);
    	try {
    		switch (reader.peekTag()) {
    		case 2: // string
    			ret.append("\"");
    			// The escaped string goes between the quotes
    			ret.append(BSONUtil.escapeStringToJSON(reader.peekString()));
    			ret.append("\"");
    			break;
    		case 16: // int32
    			// Use TupleJSONUtil to write the int
    			ret.append(TupleJSONUtil.typeObjectToJsonString(CompleteDataType.forInt(), reader.peekInt(), EnumSet.noneOf(TupleJSONUtil.Options.class)));
    			break;
    		case 18: // int64
    			// Use TupleJSONUtil to write the long
    			ret.append(TupleJSONUtil.typeObjectToJsonString(CompleteDataType.forLong(), reader.peekLong(), EnumSet.noneOf(TupleJSONUtil.Options.class)));
    			break;
    		case 1: // double
    			// Use TupleJSONUtil to write the double
    			ret.append(TupleJSONUtil.typeObjectToJsonString(CompleteDataType.forDouble(), reader.peekDouble(), EnumSet.noneOf(TupleJSONUtil.Options.class)));
    			break;
    		case 8: // boolean
    			// Use TupleJSONUtil to write the boolean
    			ret.append(TupleJSONUtil.typeObjectToJsonString(CompleteDataType.forBool(), reader.peekBool(), EnumSet.noneOf(TupleJSONUtil.Options.class)));
    			break;
    		case 10: // null
    			ret.append("null");
    			break;
    		case 17: // timestamp
    			// Timestamps are written as quoted JSON strings.
    			ret.append("\"");
    			// The timestamp's text goes between the quotes
    			ret.append(reader.peekTimestamp().toString());
    			ret.append("\"");
    			break;
    		case 5: // binary
    			// Use TupleJSONUtil to write the blob, as a quoted base64 string
    			ret.append(TupleJSONUtil.typeObjectToJsonString(CompleteDataType.forBlob(), reader.peekBlob(), EnumSet.noneOf(TupleJSONUtil.Options.class)));
    			break;
    		case 4: // array
    			ret.append("[");
    			BSONReader arrayReader = BSONUtil.iteratorForObject(reader.peekListRaw());
    			while (arrayReader.hasNext()) {
    				toJSONHelper(arrayReader.next(), ret);
    				if (arrayReader.hasNext()) {
    					ret.append(", ");
    				}
    			}
    			ret.append("]");
    			break;
    		case 3: // embedded document
    			ret.append("{");
    			BSONReader objReader = BSONUtil.iteratorForObject(reader.peekTupleRaw());
    			while (objReader.hasNext()) {
    				// Field names are quoted with Util.quote. Array element names are dropped.
    				ret.append(Util.quote(objReader.peekName())).append(":");

    				toJSONHelper(objReader.next(), ret);
    				if (objReader.hasNext()) {
    					ret.append(", ");
    				}
    			}
    			ret.append("}");
    			break;
    		default:
    			// An unrecognised tag writes nothing.
    			break;
    		}
    	} catch (StreamBaseException ex) {
    		throw new EvalException(ex);
    	}
    }
    
}
