/*
 * Writes the tuple's binary form into a big-endian buffer and copies only the bytes written into a
 * new BytesMessage from the given session. It then tags the message with the hex schema hash so
 * the reading side can refuse tuples of another schema. A fresh buffer is made on each call, so
 * calls share no state.
 */
package com.melnodor.sb.adapter.common.jms.dequeue;

import com.melnodor.sb.Tuple;
import com.melnodor.sb.util.ByteOrderedDataOutput;

import jakarta.jms.BytesMessage;
import jakarta.jms.JMSException;
import jakarta.jms.Session;

import java.nio.ByteOrder;

/**
 * Turns a tuple into a BytesMessage holding its binary form (as Tuple.serialize writes it), in
 * big-endian order; the property sbSchemaHash tells the receiver which schema it is.
 */
public class ToJMSBytesMessageConverter {
    public static final String SCHEMA_HASH_PROPERTY = "sbSchemaHash";

    public BytesMessage convert(Session session, Tuple tuple) throws JMSException {
        ByteOrderedDataOutput out = new ByteOrderedDataOutput(256, ByteOrder.BIG_ENDIAN);
        // The position starts at 0, so after serializing, getPosition() is the exact number of
        // bytes written.
        out.setPosition(0);
        tuple.serialize(out);
        BytesMessage m = session.createBytesMessage();
        // Only the written prefix is copied; the buffer may be larger than the data.
        m.writeBytes(out.getBuffer(), 0, out.getPosition());
        m.setStringProperty(SCHEMA_HASH_PROPERTY, com.melnodor.sb.util.Util.toHexString(tuple.getSchema().getHash()));
        return m;
    }
}
