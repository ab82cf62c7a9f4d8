package com.melnodor.sb.expr.runtime;

import com.melnodor.sb.ByteArrayView;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Function;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Msg;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.List;

import org.bson.BSONObject;
import org.bson.BasicBSONDecoder;
import org.bson.io.Bits;

/**
 * Utility that facilitates walking over the top-level key-value pairs
 * in a BSON blob without deserializing values. BSONReader starts at the beginning of
 * a blob and uses <code>peek</code> methods to work with the current value, and
 * <code>advance()</code> or <code>next()</code> to move on to the next value.
 * Values are read in place without instantiating java strings or other Objects,
 * when possible. 
 */
public class BSONReader {
	/** Header offset of a field name */
	public static final int TAG_SKIP = 1;
	/** Length of the size prefix of document/array contents. */
	public static final int SIZE_SKIP = 4;
	/**
	 * Trailer length for documents, including complex types and tuples.
	 */
	public static final int TERMINATOR_SKIP = 1;

	public static final Charset UTF8 = Charset.forName("UTF-8");
	private final ByteArrayView bytes;
	private int offset;
	/**
	 * Start of the current element's value. A value of -1 means it has not yet been worked out for
	 * this element.
	 */
	private int contentsOffset;

	public BSONReader(ByteArrayView blob) {
		assert (blob != null);
		this.bytes = blob;
		// Offset 0 is read as a tag, so the view must begin at an element and not at a document's
		// int32 size prefix.
		reset();
	}

	/**
	 * Counts remaining elements of a document. Does not advance the reader.
	 * @throws EvalException if the input is not a BSON blob
	 */
	public int countRemaining() throws EvalException {
		// Saves the position and restores it afterwards, so counting does not move the reader.
		int offset = this.offset;
		int contentsOffset = this.contentsOffset;
		int c = 0;
		while (this.hasNext()) {
			c++;
			this.advance();
		}
		this.offset = offset;
		this.contentsOffset = contentsOffset;
		return c;
	}

	private void reset() {
		this.offset = 0;
		this.contentsOffset = -1;
	}

	/**
	 * Returns the name of the current element without advancing the reader.
	 * @throws EvalException if a BSON error occurs.
	 */
	public String peekName() throws EvalException {
		setContentsOffset();
		// The name runs from just after the tag to the byte before its terminator. For example,
		// with the tag at offset 4 and name "ab", contentsOffset is 8 and the length is
		// 8-(4+1+1)=2.
		return new String(bytes.array(), bytes.offset() + offset + TAG_SKIP,
				contentsOffset - (offset + TAG_SKIP + 1), UTF8);
	}

	private void setContentsOffset() throws EvalException {
			
		// A real value always starts at offset+2 or later, so any value of 0 or less means "not
		// yet computed".
		if (contentsOffset <= 0) {
			int i = 1;
			// Element with an empty name
			if (bytes.get(TAG_SKIP + this.offset) == 0) {
				contentsOffset = offset + TAG_SKIP + i;
			}
			// Skip over the null-terminated element name
			while (bytes.get(i + offset) != 0) { 
					// Reaching the end of the view before a NUL byte means the name is
					// unterminated.
					if (i + offset + 1 >= bytes.length()) {
						throw new EvalException("Malformed BSON: Unterminated element name");
					}
					i++;
			}
			// Skips the NUL byte. With the tag at 4 and a NUL at 7 (i=3), the value starts at 8.
			contentsOffset = i + offset + 1;
		}
	}

	public boolean hasNext() {
		// A zero tag is the document's terminator byte, so reading stops there even if bytes
		// remain.
		return offset < bytes.length() && peekTag() != 0;
	}

	/**
	 * Reads the value at the current offset, and advances the offset to the next value.
	 * @throws EvalException
	 */
	public ByteArrayView next() throws EvalException {
		int length;
		int oldOffset = offset;
		length = advance();
		// The returned slice covers the whole element: tag, name and value.
		return bytes.slice(oldOffset, length);
	}

	
	/**
	 * Moves past the current element and returns its full length, including the tag and name
	 * bytes.
	 */
	public int advance() throws EvalException {
		int length;
		setContentsOffset();
		length = contentsOffset - offset;
		switch (peekTag()) {
			case 0x9 /* date */:
			case 0x12 /* long */:
			case 0x11 /* timestamp */:
			case 0x1 /* double */:
				length += 8;
				break;
			case 0xa /* NULL */:
				break;
			case 0x8 /* boolean */:
				length += 1;
				break;
			case 0x10 /* integer */:
				length += 4;
				break;
			// Binary values are an int32 length, a subtype byte, then the data. They fall through
			// so that 1+4 is added to the data size.
			case 0x5 /* binary*/:
				length += 1;
				// falls through
			case 0x2 /* string */:
				// A string's int32 counts its bytes plus the trailing NUL but not itself. For "hi"
				// it is 3, so 4+3=7 is added.
				length += 4;
				// falls through
			case 0x3 /* object */:
			// For documents and lists the int32 counts the whole value, including itself and the
			// terminator.
			case 0x4 /* list */:
				int size = Bits.readInt(bytes.array(), bytes.offset() + contentsOffset);
				// Must run before contentsOffset is reset below, because checkLength measures from
				// it.
				checkLength(size);
				length += size;
				break;
			default:
				throw new EvalException(Msg.format("StreamBase does not support BSON type {0}", Integer.valueOf(peekTag())));
		}
		// Cleared so the next element's name is parsed again.
		contentsOffset = -1;
		offset += length ;
		// Ending exactly at the end of the view is allowed. Going past it is not.
		if (offset > bytes.length()) {
			throw new EvalException("BSON blob does not end cleanly");
		}
		return length;
	}
	
	/**
	 * There is no bounds check here, so callers should check hasNext first.
	 */
	public byte peekTag() {
		return bytes.get(offset);
	}

	private void checkType(byte expectedType, String typeName) throws EvalException {
		if (peekTag() != expectedType)
			throw new EvalException(Msg.format("Blob is not a valid BSON {0} field", typeName));
	}

	public int peekInt() throws EvalException {
		checkType((byte) 0x10, "integer");
		setContentsOffset();
		return Bits.readInt(bytes.array(), bytes.offset() + contentsOffset);
	}
	
	public ByteArrayView peekBlob() throws EvalException {
		checkType((byte) 5, "binary");
		setContentsOffset();
		int length = Bits.readInt(bytes.array(), bytes.offset() + contentsOffset);
		checkLength(length);
		// Makes sure the length prefix, the subtype byte and the data all fit in the view.
		checkLength(length + SIZE_SKIP + TAG_SKIP);
		return bytes.slice(contentsOffset + SIZE_SKIP + TAG_SKIP, length);
	}

	public long peekLong() throws EvalException {
		checkType((byte) 0x12, "long");
		setContentsOffset();
		return Bits.readLong(bytes.array(), bytes.offset() + contentsOffset);
	}

	public double peekDouble() throws EvalException {
		checkType((byte) 1, "double");
		setContentsOffset();
		return Double.longBitsToDouble(Bits.readLong(bytes.array(), bytes.offset() + contentsOffset));
	}

	public boolean peekBool() throws EvalException {
		checkType((byte) 0x8, "boolean");
		setContentsOffset();
		// Any nonzero byte counts as true.
		return bytes.get(contentsOffset) != 0;
	}
	
	/**
	 * Checks to see if the current element is null
	 * @return true if the current element is null
	 * @throws EvalException 
	 */
	public boolean isNull() throws EvalException {
		// Only the tag is needed, so the name is not parsed.
		return this.peekTag() == 0xa;
	}

	public Timestamp peekTimestamp() throws EvalException {
		checkType((byte) 0x11, "timestamp");
		setContentsOffset();
		return Timestamp.setValue(Bits.readLong(bytes.array(), bytes.offset() + contentsOffset));
	}

	public ByteArrayView peekTupleRaw() throws EvalException {
		checkType((byte) 0x3, "object");
		setContentsOffset();
		int length = Bits.readInt(bytes.array(), bytes.offset() + contentsOffset);
		checkLength(length);
		// The slice starts at the size prefix and includes the terminator, because the int32
		// counts both.
		return bytes.slice(contentsOffset, length);
	}

	public ByteArrayView peekListRaw() throws EvalException {
		checkType((byte) 0x4, "list");
		setContentsOffset();
		int length = Bits.readInt(bytes.array(), bytes.offset() + contentsOffset);
		checkLength(length);
		return bytes.slice(contentsOffset, length);
	}

	public Tuple peekTuple(Schema schema) throws EvalException {
		setContentsOffset();
		try {
			BasicBSONDecoder decoder = new BasicBSONDecoder();
			int length = Bits.readInt(bytes.array(), bytes.offset() + contentsOffset);
			checkLength(length);
			// The decoder is given the embedded document starting at its own size prefix.
			BSONObject obj = decoder.readObject(new ByteArrayInputStream(bytes.array(), bytes.offset() + contentsOffset, length));
			return (Tuple) BSONUtil.makeSBCompatible(obj, CompleteDataType.forTuple(schema));
		} catch (IOException ex) {
			throw new EvalException(ex);
		}
	}
	
	public Function peekFunction(Schema argumentType, CompleteDataType returnType) throws EvalException {
		setContentsOffset();
		try {
			BasicBSONDecoder decoder = new BasicBSONDecoder();
			int length = Bits.readInt(bytes.array(), bytes.offset() + contentsOffset);
			checkLength(length);
			BSONObject obj = decoder.readObject(new ByteArrayInputStream(bytes.array(), bytes.offset() + contentsOffset, length));
			return (Function) BSONUtil.makeSBCompatible(obj, CompleteDataType.forFunction(argumentType, returnType));
		} catch (IOException ex) {
			throw new EvalException(ex);
		}
	}

	public List<?> peekList(CompleteDataType elementType) throws EvalException {
		setContentsOffset();
		try {
			BasicBSONDecoder decoder = new BasicBSONDecoder();
			int length = Bits.readInt(bytes.array(), bytes.offset() + contentsOffset);
			checkLength(length);
			BSONObject obj = decoder.readObject(new ByteArrayInputStream(bytes.array(), bytes.offset() + contentsOffset, length));
			return (List<?>) BSONUtil.makeSBCompatible(obj, CompleteDataType.forList(elementType));
		} catch (IOException ex) {
			throw new EvalException(ex);
		}
	}

	public String peekString() throws EvalException {
		checkType((byte) 0x2, "string");
		setContentsOffset();
		// For example, the bytes 03 00 00 00 'h' 'i' 00 give length 2, and the characters start 4
		// bytes past contentsOffset.
		int length = Bits.readInt(bytes.array(), bytes.offset() + contentsOffset)
					- 1; /* don't include terminator */
		checkLength(length);
		// Makes sure the int32 prefix and the characters both fit in the view.
		checkLength(length + SIZE_SKIP);
		return new String(bytes.array(), bytes.offset() + contentsOffset + SIZE_SKIP, length, UTF8);
	}

	private void checkLength(int length) throws EvalException {
		// Lengths are measured from contentsOffset, so it must be set for the current element
		// before this is called.
		if (length < 0 || length > bytes.length() - contentsOffset)
			throw new EvalException(
					Msg.format("Blob is not long enough to contain an element of length {0}", length));
	}

}
