/*
 * Receives high-availability delta callbacks for one table type, rebuilds each old or new row from
 * its CDR stream into a fresh data-class instance, and forwards it to the listener as an insert,
 * update or delete. The constructor fixes the type name, the table and the listener for all later
 * callbacks. Every callback decodes through createFromStream, which reads values in the table's
 * field order by reflection and then one block of null indicators. List fields are decoded by
 * processListField. Decoding failures become EvalException and are only logged, so a delta that
 * cannot be rebuilt is dropped instead of propagated.
 */
package com.melnodor.sb.qt.dtm.runtime;

import com.lanbeto.platform.CDRInputStream;
import com.lanbeto.platform.DataError;
import com.lanbeto.platform.annotation.ByReference;
import com.lanbeto.platform.highavailability.DeltaNotifier;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.qt.runtime.DeltaStreamOperation;
import com.melnodor.sb.qt.runtime.TableDeltaListener;
import com.melnodor.sb.runtime.exceptions.EvalException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.lang.reflect.Field;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is responsible for establishing the JCMA Delta notifier
 * for the specified DTMTable type and TableDeltaListener.  When messages
 * are received, the JCMA call is translated into the
 * corresponding SB DTM notification and forwarded to the registered TableDeltaListener.
 *
 * {system private}
 *
 */
class HADeltaNotifier extends DeltaNotifier {

    /**
     * Table whose field list drives every decode and which is passed as the table argument of
     * every notification.
     */
    @ByReference
    private final DTMTable m_table;
    /**
     * Receives every decoded delta; the same instance is returned by getTableDeltaListener.
     */
    @ByReference
    private final TableDeltaListener m_listener;

    private static final Logger _LOGGER = LoggerFactory.getLogger(HADeltaNotifier.class);

    /**
     * typeName goes only to the DeltaNotifier superclass, while table and listener are kept for
     * the callbacks.
     */
    HADeltaNotifier(final String typeName,
            final DTMTable table,
            final TableDeltaListener listener) {
        super(typeName);
        this.m_table= table;
        this.m_listener = listener;
    }

    @Override
    public void onCreate(final CDRInputStream newValue) {
        // Construct the row from blob
        try {
            // An insert has no prior row, so the notification carries null as the old value and
            // the decoded row as the new one.
            final DataClassBase nValue = createFromStream(newValue);

            _LOGGER.debug("INSERT: {} {}", m_table.getTypeName(), nValue);

            m_listener.notifyTableDelta(m_table, DeltaStreamOperation.INSERT, null, nValue);
        } catch (final EvalException ex) {
            _LOGGER.warn("Error delivering insert delta stream notification for table {}.  Reason {}.",
                    this.m_table.getTypeName(),
                    ex.getLocalizedMessage());
        }
    }

    @Override
    public void onUpdate(final CDRInputStream oldValue,
            final CDRInputStream newValue) {
        // Construct the row from blobs
        try {
            // Old and new rows come from separate streams and are decoded independently into two
            // distinct instances.
            final DataClassBase oValue = createFromStream(oldValue);
            final DataClassBase nValue = createFromStream(newValue);

            _LOGGER.debug("UPDATE: {} {} {}", m_table.getTypeName(), oValue, nValue);

            m_listener.notifyTableDelta(m_table, DeltaStreamOperation.UPDATE, oValue, nValue);
        } catch (final EvalException ex) {
            _LOGGER.warn("Error delivering update delta stream notification for table {}.  Reason {}.",
                    this.m_table.getTypeName(),
                    ex.getLocalizedMessage());
        }
    }

    @Override
    public void onDelete(final CDRInputStream oldValue) {
        // Construct the row from blob
        try {
            // A delete mirrors an insert: the decoded row is the old value and the new value is
            // null.
            final DataClassBase oValue = createFromStream(oldValue);

            _LOGGER.debug("DELETE: {} {}", m_table.getTypeName(), oValue);

            m_listener.notifyTableDelta(m_table, DeltaStreamOperation.DELETE, oValue, null);
        } catch (final EvalException ex) {
            _LOGGER.warn("Error delivering delete delta stream notification for table {}.  Reason {}.",
                    this.m_table.getTypeName(),
                    ex.getLocalizedMessage());
        }
    }

    /**
     * Returns the listener given at construction.
     */
    TableDeltaListener getTableDeltaListener() {
        return m_listener;
    }

    /**
     * Starts from an empty instance from m_table.createDataClass and makes two passes over
     * m_table.getFields(): first the values, then the null flags. Reflection failures, DataError
     * and deserialization errors are all wrapped in EvalException, so callers handle a single
     * checked type.
     */
    private DataClassBase createFromStream(final CDRInputStream stream) throws EvalException {
        final DataClassBase dcb = m_table.createDataClass();

        try {
            for(final DtmField df : m_table.getFields()) {
                _LOGGER.trace("{}", df);
                // A field without a data-class field name consumes nothing from the value section,
                // so the stream must leave it out as well or every later read is shifted.
                if (df.getDcbFieldName().isPresent()) {
                    // getDeclaredField searches only the concrete runtime class, so the name must
                    // be declared there and not inherited; a missing name raises
                    // NoSuchFieldException.
                    final Field field = dcb.getClass().getDeclaredField(df.getDcbFieldName().get());

                    final Class<?> fieldType = field.getType();
                    switch(df.getDcbDataType()) {
                    case INT:
                        // These asserts run only with assertions enabled; without them a type
                        // mismatch shows up as IllegalArgumentException from the setter, which is
                        // wrapped like the other errors.
                        assert fieldType.isAssignableFrom(int.class);
                        field.setInt(dcb, stream.getInt());
                        break;
                    case LONG:
                        assert fieldType.isAssignableFrom(long.class);
                        field.setLong(dcb, stream.getLong());
                        break;
                    case DOUBLE:
                        assert fieldType.isAssignableFrom(double.class);
                        field.setDouble(dcb, stream.getDouble());
                        break;
                    case STRING:
                        assert fieldType.isAssignableFrom(String.class);
                        field.set(dcb, stream.getString());
                        break;
                    case TIMESTAMP:
                        // kbtime_t really - long for now
                        assert fieldType.isAssignableFrom(long.class) : fieldType;
                        // The long read here is boxed by field.set and unboxed again by reflection
                        // into the long field.
                        field.set(dcb, stream.getLong());
                        break;
                    case BOOL:
                        // BOOL is held as a single byte in the row rather than a boolean, so the
                        // raw byte is copied unchanged.
                        assert fieldType.isAssignableFrom(byte.class) : fieldType;
                        field.setByte(dcb, stream.getByte());
                        break;
                    case LIST:
                        processListField(df, field, dcb, stream);
                        break;
                    case BLOB:
                    case TUPLE:
                    case CAPTURE:
                    case FUNCTION:
                        final byte[] byteArr = stream.getByteArray();
                        final ByteArrayInputStream bis = new ByteArrayInputStream(byteArr);
                        field.set(dcb, new ObjectInputStream(bis).readObject());
                        break;
                    default:
                        throw new AssertionError("Invalid type in a list - " + df);
                    }
                }
            }

            // Now read the null indicators in same order
            final boolean [] nulls = stream.readNullIndicators();
            // nidx advances for every field, including fields without a null-flag name, so the
            // indicator array has one slot per table field. For example, with fields A (has a
            // flag), B (none) and C (has a flag), A gets nulls[0] and C gets nulls[2].
            int nidx = 0;
            for (final DtmField df : m_table.getFields()) {
                _LOGGER.trace("{}", df);
                if (df.getDcbNullFieldName().isPresent()) {
                    final Field nullField = dcb.getClass().getDeclaredField(df.getDcbNullFieldName().get());
                    nullField.setBoolean(dcb, nulls[nidx]);
                }
                nidx++;
            }
            return dcb;
        } catch (NoSuchFieldException | SecurityException | IllegalArgumentException
                | IllegalAccessException | DataError | ClassNotFoundException | IOException e) {
            // The original exception is kept as the cause.
            throw new EvalException(e);
        }
    }

    /**
     * Reads one whole typed array for a list field, based on the list's base element type, and
     * stores it directly in the field.
     */
    private void processListField(final DtmField listField, final Field field, final DataClassBase dcb, final CDRInputStream stream)
            throws IllegalArgumentException, IllegalAccessException, ClassNotFoundException, IOException {

        assert listField.getDcbDataType() == DataType.LIST : listField;
        // A list whose element type is itself a list is rejected before any read. The resulting
        // IllegalArgumentException is wrapped by createFromStream into EvalException.
        if (listField.getDcbCompleteDataType().getElementType().getDataType() == DataType.LIST) {
            throw new IllegalArgumentException("Field " + listField.getDtmFieldName() +
                    " contains unsupported nested list");
        }

        // Retrieve the base element from container list.  DT is already list.
        final CompleteDataType elementType = DTMTable
                .getBaseElementInList(listField.getDcbCompleteDataType());

        final Class<?> fieldType = field.getType();

        _LOGGER.trace("Processing list with element type {}", elementType);

        // Each case reads exactly one array from the stream, so the stream position stays aligned
        // for the fields that follow.
        switch(elementType.getDataType()) {
        case INT:
            assert fieldType.isAssignableFrom(int[].class) : fieldType;
            field.set(dcb, stream.getIntArray());
            break;
        case LONG:
            assert fieldType.isAssignableFrom(long[].class) : fieldType;
            field.set(dcb, stream.getLongArray());
            break;
        case DOUBLE:
            assert fieldType.isAssignableFrom(double[].class) : fieldType;
            field.set(dcb, stream.getDoubleArray());
            break;
        case STRING:
            assert fieldType.isAssignableFrom(String[].class) : fieldType;
            field.set(dcb, stream.getStringArray());
            break;
        case TIMESTAMP:
            // Timestamp lists use the same long representation as scalar timestamps.
            assert fieldType.isAssignableFrom(long[].class) : fieldType;
            field.set(dcb, stream.getLongArray());
            break;
        case BOOL:
            assert fieldType.isAssignableFrom(byte[].class) || fieldType.isAssignableFrom(boolean[].class) : fieldType;
            final byte [] ba = stream.getByteArray();
            // The declared field type picks the representation. For a boolean[] field, only bytes
            // exactly equal to 1 become true, so {1, 0, 2} turns into {true, false, false}.
            if (fieldType.isAssignableFrom(boolean[].class)) {
                final boolean [] va = new boolean[ba.length];
                for (int i = 0; i < ba.length; i++) {
                    va[i] = (ba[i] == 1);
                }
                field.set(dcb, va);
            } else {
                field.set(dcb, ba);
            }

            break;
        case BLOB:
        case TUPLE:
        case CAPTURE:
        case FUNCTION:
            final byte[] byteArr = stream.getByteArray();
            final ByteArrayInputStream bis = new ByteArrayInputStream(byteArr);
            field.set(dcb, new ObjectInputStream(bis).readObject());
            break;
        default:
            throw new AssertionError("Invalid base element type in a list - " +
                    elementType );
        }
    }

    @Override
    public String toString() {
        // m_typeName is inherited rather than declared here, and the superclass description is
        // appended after the arrow.
        return "HADeltaNotifier [m_typeName=" + m_typeName + ", m_table=" + m_table
                + ", m_listener=" + m_listener + "] ->"
                + super.toString();
    }
}
