package com.melnodor.sb.runtime.eventflowdebug;

import com.melnodor.sb.ByteArrayView;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleUtil;
import com.melnodor.sb.util.CSV;
import com.melnodor.sb.util.StringManipulator;

import java.util.List;

/**
 * Static helpers that render tuples, lists and blobs as short strings for the debugger Variables
 * view. Each public method returns "null" for a null argument, and returns the exception's
 * toString() instead of throwing when formatting fails.
 */
public class VariablesViewValueFormatter {
	// MAX_TUPLE_LENGTH is not the maximum length of the text, but the threshold above which
	// Tuple.toString() will not be called, and a simpler abbreviated rendering used instead
	public static final int MAX_TUPLE_LENGTH = 64;
	public static final int MAX_TUPLE_FIELDS_FORMATTED = 5;
	public static final int MAX_LIST_ELEMENTS_FORMATTED = 10;
	public static final int MAX_STRING_LENGTH = 32;
	private static final String HEX_CHARS = "0123456789ABCDEF";
	private static final String ELLIPSIS = "\u2026";
	
	/** Generates a string for display in the Eclipse Debugger's Variables view for tuples.
	 * If the tuple length is less than or equal to {@link #MAX_TUPLE_LENGTH},
	 * this method returns the standard {@link Tuple#toString()}; otherwise it returns an abbreviated
	 * string of at most {@link #MAX_TUPLE_FIELDS_FORMATTED} fields that is not guaranteed to be complete.
	 * @param tuple the tuple to be formatted
	 * @return formatted string
	 */
	public static String stringForTuple(Tuple tuple) {
		if (tuple == null) {
			return "null";
		}
		int length = tuple.getTupleLength();
		if (length <= MAX_TUPLE_LENGTH) {
			return tuple.toString();
		}
		
		StringBuilder out = new StringBuilder();
		try {
			Schema schema = tuple.getSchema();
			Schema.Field[] fields = schema.getFields();
			int fieldCount = fields.length;
			String nullString = "null";
			CSV.FormatInfo format = new CSV.FormatInfo('"', ',', nullString, null);
       		
        	// Replaces per-field rendering so long strings are cut to MAX_STRING_LENGTH and nested
        	// tuple, list, capture and blob fields collapse to name={…}. The verbose flag is not
        	// passed on.
        	TupleUtil.DebuggerFieldFormatter customFieldFormatter = new TupleUtil.DebuggerFieldFormatter() {
        		 
				@Override
				public String formatFieldValue(Schema.Field field, Object fieldValue,
						CSV.FormatInfo format, boolean verbose,
						boolean showTupleId, String nullString,
						boolean hexEncodeBlobs, boolean quoteNullStrings) {
					return formatField(field, fieldValue, format, showTupleId, nullString, hexEncodeBlobs, quoteNullStrings);
				}
			};
			
        	// Only the first MAX_TUPLE_FIELDS_FORMATTED fields are appended. For example, a
        	// 12-field tuple shows its first 5 fields followed by ",…".
        	int numFieldsFormatted = Math.min(fieldCount, MAX_TUPLE_FIELDS_FORMATTED);
			for (int i = 0; i < numFieldsFormatted; ++i) {
				TupleUtil.appendStringForField(tuple, schema, i, out, customFieldFormatter, format, false, false, nullString, false, true);
			}
			if (numFieldsFormatted < fieldCount) {
				out.append(',').append(ELLIPSIS);
			}
		} catch (Exception e) {
			// The result is display text only, so a failure is shown as text rather than thrown
			// into the debugger.
			return e.toString();
		}
		
		return out.toString();
	}
	
	private static String formatField(Schema.Field field, Object fieldValue, CSV.FormatInfo format, boolean showTupleId, String nullString, boolean hexEncodeBlobs, boolean quoteNullStrings) {
		try {
			String result;
			DataType type = field.getDataType();
			switch (type) {
			case STRING:
				result = abbreviateIfNecessary((String) fieldValue);
				break;
			case TUPLE:
				/* FALL THROUGH */
			case LIST:
				/* FALL THROUGH */
			case CAPTURE:
				/* FALL THROUGH */
			case BLOB:
				result = field.getName() + "={" + ELLIPSIS + "}";
				break;
			default:
				result = null;
				break;
			}
			return result;
		} catch (Exception e) {
			return e.toString();
		}
	}
	
	private static String abbreviateIfNecessary(String s) {
		int stringLen = s.length();
		if (stringLen <= MAX_STRING_LENGTH) {
			return s;
		}
		// A 40-character string becomes its first 32 characters plus the ellipsis, 33 characters
		// in all.
		return s.substring(0, MAX_STRING_LENGTH) + ELLIPSIS;
	}

	/** Generates a string representation of the provided List for display in the Eclipse Debugger's Variables view.
	 */
	public static String stringForList(List<?> list) {
		if (list == null) {
			return "null";
		}
		StringBuilder out = new StringBuilder();
		try {
			Tuple.TupleFormatter formatter = Tuple.getTupleFormatter();
			out.append('[');
			int length = list.size();
			// At most MAX_LIST_ELEMENTS_FORMATTED elements are shown. A 25-element list renders 10
			// elements and then ",…]". An empty list renders "[]".
			int numElementsFormatted = Math.min(length, MAX_LIST_ELEMENTS_FORMATTED);
			
			for (int i = 0; i < numElementsFormatted; ++i) {
				if (i > 0) {
					out.append(',');
				}
				Object element = list.get(i);
				if (element == null) {
					out.append("null");
				} else if (element instanceof String) {
					out.append(abbreviateIfNecessary((String)element));
				} else if (element instanceof Integer) {
					out.append(formatter.formatInt((Integer)element));
				} else if (element instanceof Long) {
					out.append(formatter.formatLong((Long)element));
				} else if (element instanceof Boolean) {
					out.append(formatter.formatBool((Boolean)element));
				} else if (element instanceof Double) {
					out.append(formatter.formatDouble((Double)element));
				} else if (element instanceof Timestamp) {
					out.append(formatter.formatTimestamp((Timestamp)element));
				} else {
					// For types not handled above, only the class's simple name is shown, never
					// the value.
					out.append(element.getClass().getSimpleName());
				}
			}
			if (numElementsFormatted < length) {
				out.append(',').append(ELLIPSIS);
			}
			out.append(']');
		} catch (Exception e) {
			return e.toString();
		}
		return out.toString();
		
	}
	
	/**
	 * @param asAscii whether to return an ascii string or just dump raw byte data
	 * @param maxCharLen max length in characters
	 * @return formatted string
	 */
	public static String stringForBlob(ByteArrayView blob, boolean asAscii, int maxCharLen) {
		if (blob == null) {
			return "null";
		}
		try {
			if (asAscii) {
				StringManipulator sms = StringManipulator.getManipulator();
				String res = sms.bytesToString(blob.array(), blob.offset(), blob.length(), maxCharLen);
				// The ellipsis is added whenever the blob holds more than maxCharLen bytes.
				if (blob.length() > maxCharLen) {
					return res + ELLIPSIS;
				}
				return res;
			}
			
			StringBuilder sb = new StringBuilder();
			byte[] bytes = blob.array();
			int offset = blob.offset();
			int len = blob.length();
			sb.append("blob{len: ").append(len).append(",data: ");
			// In hex mode maxCharLen counts bytes, and each byte takes up to three characters. An
			// empty blob renders "blob{len: 0,data: }".
			int limit = Math.min(len, maxCharLen);
			for (int i = 0; i < limit; ++i) {
				byte b = bytes[offset + i];
				if (i > 0) {
					sb.append(' ');
				}
				// Masking before the shift avoids sign extension. Byte 0x3C gives "3C", and byte
				// -1 (0xFF) gives "FF" rather than a negative index.
				sb.append(HEX_CHARS.charAt((b & 0xF0) >> 4)).append(HEX_CHARS.charAt(b & 0x0F));
			}
			if (len > maxCharLen) {
				sb.append(ELLIPSIS);
			}
			sb.append('}');
			return sb.toString();
		} catch (Exception e) {
			return e.toString();
		}
	}

}
