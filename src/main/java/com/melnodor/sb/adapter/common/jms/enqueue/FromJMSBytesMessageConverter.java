/*
 * Checks that the message is a BytesMessage, compares its sbSchemaHash property with the hex hash
 * of the expected schema, and then reads the whole body into a tuple. The tuple is built
 * big-endian to match ToJMSBytesMessageConverter. JMS failures while reading become
 * StreamBaseException, so callers handle a single exception type. Refused messages also raise
 * StreamBaseException, with a message giving the reason.
 */
package com.melnodor.sb.adapter.common.jms.enqueue;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.adapter.common.jms.dequeue.ToJMSBytesMessageConverter;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import jakarta.jms.BytesMessage;
import jakarta.jms.JMSException;
import jakarta.jms.Message;

import java.nio.ByteOrder;

/**
 * Reads back a tuple that ToJMSBytesMessageConverter wrote; a message of another kind, or of
 * another schema, is refused.
 */
public class FromJMSBytesMessageConverter {

    public Tuple convert(Message message, Schema schema) throws StreamBaseException {
        // Any non-bytes message is refused before its properties or body are touched.
        if (!(message instanceof BytesMessage)) {
            throw new StreamBaseException(Msg.format("Expected a BytesMessage, got {0}", message.getClass().getName()));
        }
        try {
            String hash = message.getStringProperty(ToJMSBytesMessageConverter.SCHEMA_HASH_PROPERTY);
            // A message without the property (hash null) is accepted and read as this schema. Only
            // a hash that is present and different is refused.
            if (hash != null && !hash.equals(Util.toHexString(schema.getHash()))) {
                throw new StreamBaseException(Msg.format("Message of another schema ({0}) than {1}", hash, schema));
            }
            BytesMessage m = (BytesMessage) message;
            // The whole body is read into one array, and the tuple is parsed from offset 0.
            byte[] bytes = new byte[(int) m.getBodyLength()];
            m.readBytes(bytes);
            // The byte order must match the BIG_ENDIAN the writer used, or the fields would be
            // misread.
            return schema.createTuple(bytes, 0, ByteOrder.BIG_ENDIAN);
        } catch (JMSException e) {
            throw new StreamBaseException("Unable to read JMS message: " + e.getMessage(), e);
        }
    }
}
