/*
 * Describes one field of the managed type that stores a table's rows: its name, its slot, its key
 * flag, the row data class field it is filled from, an optional null indicator field and its
 * complete type. Everything is fixed at construction except the null indicator name, which
 * clearDcbNullFieldName can empty. getSignature turns the type into the JVM signature of the
 * stored field.
 */
package com.melnodor.sb.qt.dtm.runtime;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;

import java.util.Optional;

/**
 * One field of the managed type that stores the rows of a table in transactional memory: its
 * name and slot in the managed type, whether it is part of the primary key, the field of the
 * row data class it holds (a value or, for a null indicator, none), and its type.
 */
public final class DtmField {
    private final String dtmFieldName;
    private final int slot;
    private final boolean key;
    private final Optional<String> dcbFieldName;
    /**
     * The only mutable field. It is not final so that clearDcbNullFieldName can set it to empty
     * once the null indicator has a DtmField of its own.
     */
    private Optional<String> dcbNullFieldName;
    private final CompleteDataType type;

    public DtmField(String dtmFieldName, int slot, boolean isKey, Optional<String> dcbFieldName,
                    Optional<String> dcbNullFieldName, CompleteDataType type) {
        this.dtmFieldName = dtmFieldName;
        this.slot = slot;
        this.key = isKey;
        this.dcbFieldName = dcbFieldName;
        this.dcbNullFieldName = dcbNullFieldName;
        this.type = type;
    }

    public String getDtmFieldName() {
        return dtmFieldName;
    }

    /** @return the position of the field in the managed type */
    public int getDtmSlotNumber() {
        return slot;
    }

    public boolean isKey() {
        return key;
    }

    /** @return the row data class field the value comes from (absent for a null indicator) */
    public Optional<String> getDcbFieldName() {
        return dcbFieldName;
    }

    /** @return the row data class field telling whether the value is null, if any */
    public Optional<String> getDcbNullFieldName() {
        return dcbNullFieldName;
    }

    /**
     * Forgets the null indicator field once a separate null indicator DtmField has been made for
     * it, so that the field is not registered twice.
     */
    public void clearDcbNullFieldName() {
        this.dcbNullFieldName = Optional.empty();
    }

    /** @return the complete type of the row data class field (the element type for lists) */
    public CompleteDataType getDcbCompleteDataType() {
        return type;
    }

    public CompleteDataType getType() {
        return type;
    }

    public DataType getDcbDataType() {
        return type.getDataType();
    }

    /** @return the JVM type signature of the stored field (lists become arrays) */
    public String getSignature() {
        return signature(type);
    }

    private static String signature(CompleteDataType t) {
        // Maps the data type to a JVM descriptor. LONG and TIMESTAMP both give "J", and a LIST
        // puts "[" before its element's signature, so a list of lists of INT gives "[[I".
        switch (t.getDataType()) {
        case BOOL:
            return "Z";
        case INT:
            return "I";
        case LONG:
        case TIMESTAMP:
            return "J";
        case DOUBLE:
            return "D";
        case STRING:
            return "Ljava/lang/String;";
        case LIST:
            return "[" + signature(t.getElementType());
        // Every other type becomes a byte array, including a list element type that lands here, so
        // a list of blobs gives "[[B".
        default:
            // blobs, tuples, captures, functions: stored serialized
            return "[B";
        }
    }

    @Override
    public String toString() {
        // Shows the name and slot, " key" only for key fields, the type, and " <- " with the row
        // data class field when there is one; the null indicator field is never shown.
        return "DtmField[" + dtmFieldName + " slot " + slot + (key ? " key" : "") + " " + type
            + dcbFieldName.map(f -> " <- " + f).orElse("") + "]";
    }
}
