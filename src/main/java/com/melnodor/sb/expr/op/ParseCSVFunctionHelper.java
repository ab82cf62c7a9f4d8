package com.melnodor.sb.expr.op;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Schema.Field;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.CSV;
import com.melnodor.sb.util.CSV.FormatInfo;
import com.melnodor.sb.util.CSVParseException;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

/**
 * A helper class for implementions of functions such as parseCSV
 * which process a String expression into a Tuple.
 * @see #parseCSV(Tuple, String)
 */
public class ParseCSVFunctionHelper {
    /**
     * Compared against upper-cased option field names, so "header" in any case matches.
     */
    public static final String HEADER_FLD_NAME = "HEADER";
    
    private Schema outputSchema;
    private FormatInfo formatInfo;
    private Field[] fieldsReadOrder;
    private String headerString;
    private Field headerField;


    public static ParseCSVFunctionHelper create(Schema outputSchema, Schema optionsSchema) throws EvalException
    {
        return new ParseCSVFunctionHelper(outputSchema, optionsSchema);
        
    }

    
    /**
     * Optional format options for interpreting parseCSV string expressions. 
     */
    public static enum FormatParam {
        DELIMITER(CompleteDataType.forString()),
        QUOTECHAR(CompleteDataType.forString()),
        TIMESTAMPFORMAT(CompleteDataType.forString()),
        LENIENTTIMESTAMPPARSING(CompleteDataType.forBool()),
        NULLSTRING(CompleteDataType.forString());

        private CompleteDataType type;

        FormatParam(CompleteDataType type) {
            this.type = type;
        }
    }
    /**
     * Holds only the options that are present in the options schema; formatValues holds their
     * current values.
     */
    private Map<FormatParam, Field> formatFields = new HashMap<FormatParam, Field>();
    private Map<FormatParam, Object> formatValues = new HashMap<FormatParam, Object>();


    /**
     * The options schema is checked once here. An option with the wrong type fails construction,
     * while an unknown name only produces a warning.
     */
    public ParseCSVFunctionHelper(Schema outputSchema, Schema optionsSchema) throws EvalException {
        super();
        this.outputSchema = outputSchema;
        findOptionsSchemaFields(optionsSchema);
    }

    /** Loads CSV params from the options schema, which is assumed to have fields named
     * after the {@link FormatParam}s, with the exception of the HEADER field **/
    private void findOptionsSchemaFields(Schema optionsSchema) throws EvalException 
    {
        if (optionsSchema == null) {
            return;
        }
        for (Field field : optionsSchema.getFields()) {
            // Upper-casing makes option names case-insensitive when they are matched against the
            // FormatParam constants.
            String name = field.getName().toUpperCase();
            if (name.equals(HEADER_FLD_NAME)) {
                this.headerField = field;
            } else {
                try {
                    // Enum.valueOf throws IllegalArgumentException for a name that is not a
                    // FormatParam, and this is caught below as an unknown option.
                    FormatParam param = Enum.valueOf(FormatParam.class, name);
                    if (!param.type.equals(field.getCompleteDataType())) {
                        throw new EvalException(Msg.format("Incorrect type for parsecsv option {0}. Expected {1}, got {2}", field.getName(), param.type, field.getCompleteDataType()));
                    }
                    formatFields.put(param, field);
                } catch (IllegalArgumentException e) {
                    // Not a known format option
                    Msg.warn("Invalid parsecsv option \"" + field.getName() + "\"");
                }

            }
        }
    }

    /** Sets the parser options. If {@link #parseCSV(Tuple, String)} is subsequently called, these configurations
     * are used; if no options have been set, defaults are used.
     * 
     * @param tuple The tuple containing format options and header string. Null will clear all options and use defaults.
     */
    public void setOptions(Tuple tuple) throws EvalException {
        // Extract options
        boolean formatChanged = false;
        // A null tuple sets every known option to null, so createCSVFormatInfo falls back to its
        // defaults.
        for (FormatParam param : formatFields.keySet()) {
            Field field =  formatFields.get(param);
            Object newValue = tuple == null ? null : tuple.getField(field);
            if (formatChanged || !Util.equals(formatValues.get(param), newValue)) {
                formatChanged = true;
                formatValues.put(param, newValue);
            }
        }

        // Create format info
        if (formatChanged || formatInfo == null) {
            this.formatInfo = createCSVFormatInfo();
        }

        // Update field order from header string
        String newHeader = null;
        if (tuple != null && headerField != null) {
            newHeader =  (String)tuple.getField(headerField);
        }
        // The field order is recomputed only when the header text changes, or on the first call.
        if (fieldsReadOrder == null || !Util.equals(newHeader, headerString)) {
            headerString = newHeader;
            fieldsReadOrder = getFieldsReadOrder();
        }
    }


    public void parseCSV(Tuple tuple, String input) throws EvalException {
        try {
            // If setOptions was never called, default formatting and schema field order are used.
            if (formatInfo == null) {
                this.formatInfo = createCSVFormatInfo();
                fieldsReadOrder = getFieldsReadOrder();
            }
            CSV.readCSVLine(input, formatInfo, tuple, fieldsReadOrder, true, null);
        } catch (Exception e) {
            throw new EvalException(e);
        }
    }


    private FormatInfo createCSVFormatInfo() throws EvalException {
        char quoteChar = getChar1((String) formatValues.get(FormatParam.QUOTECHAR), '\"');
        char delim = getChar1((String) formatValues.get(FormatParam.DELIMITER), ',');
        String str = (String) formatValues.get(FormatParam.TIMESTAMPFORMAT);
        // A null pattern leaves dateFormat null. An invalid pattern makes SimpleDateFormat throw
        // IllegalArgumentException.
        DateFormat dateFormat = str == null ? null : new SimpleDateFormat(str);
        Boolean lenient = (Boolean) formatValues.get(FormatParam.LENIENTTIMESTAMPPARSING);
        // Defaults are a double-quote quote character, a comma delimiter, and lenient timestamp
        // parsing.
        return new FormatInfo(quoteChar, delim, (String) formatValues.get(FormatParam.NULLSTRING), dateFormat, lenient == null ? true : lenient.booleanValue());
    }

    /** Gets the field order for reading a string. If the header cannot be interpreted, uses
     * the output schema itself.
     * @throws EvalException if the header cannot be parsed
     */
    private Field[] getFieldsReadOrder() throws EvalException {
        // A null or empty header means the columns follow the output schema's field order.
        if (Util.isEmpty(headerString)) {
            return outputSchema.getFields();
        } else {
            try {
                String[] fieldNames = CSV.readCSVLine(headerString, formatInfo);
                Field[] fields = new Field[fieldNames.length];
                int numValidFields = 0;
                for (int i = 0; i < fieldNames.length; i++) {
                    try {
                        // Unknown names leave a null at their position, so later columns still
                        // line up with their header entries.
                        fields[i]  = outputSchema.getField(fieldNames[i]);
                        numValidFields++;
                    } catch (TupleException e) {
                        Msg.warn(Msg.format("Unrecognized field {0} in parsecsv header option", fieldNames[i]));
                    }
                }
                // If the header contains no recognized field at all, the code falls back to schema
                // order instead of reading nothing.
                if (numValidFields > 0) {
                    return fields;
                }
            } catch (CSVParseException e) {
                throw new EvalException(e);
            }
            Msg.warn("No valid fields in header specified \"{0}\". Will try field order in schema", headerString);
            return outputSchema.getFields();
        }
    }

    /** Reads a single character value from a potential string, returning the default value
     *  if the given string is empty and throws an {@link EvalException} if the string
     *  is non empty but does not contain a value whose length is exactly one.
     */
    private char getChar1(String input, char def) throws EvalException {
        // Null or empty selects the default; any string of two or more characters is an error.
        if (Util.isEmpty(input)) {
            return def;
        } else if (input.length() == 1) {
            return input.charAt(0);
        } else {
            throw new EvalException(Msg.format("Invalid parsecsv option value \"{0}\". Expected a string of length 1", input));
        }
    }


}
