/*
 * Frames and parses packed-tuple packets whose 8-byte header is a 4-byte length, a 2-byte type and
 * a 2-byte flags word. writePackedTuples completes the header of an already filled dequeue buffer
 * and sends it, while readHeaderPacket and morePacketsInBatch decode incoming headers for the base
 * handler.
 */
package com.melnodor.sb.sbd.net.handlers;

import com.melnodor.sb.NotSupportedException;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.client.packet.Protocol;
import com.melnodor.sb.sbd.DequeueContext;
import com.melnodor.sb.sbd.net.ChannelBuffer;
import com.melnodor.sb.sbd.net.HttpRequestMessage;
import com.melnodor.sb.sbd.net.StreamBaseHTTPServer;
import com.melnodor.sb.util.BitOps;
import com.melnodor.sb.util.Msg;

import java.io.IOException;
import java.nio.ByteBuffer;

public class Current_TupleNetHandler extends Base_TupleNetHandler {

  public Current_TupleNetHandler(StreamBaseHTTPServer server, HttpRequestMessage request, ChannelBuffer buffer, int protocol) throws StreamBaseException {
    super(server, request, buffer, protocol);
  }
  
  @Override
  public void writePackedTuples(StreamBaseHTTPServer.SBHTTPConnection connection, DequeueContext dequeueCtxt) throws IOException {
    ByteBuffer dequeueBuf = dequeueCtxt.getBuffer();
    // The position marks the end of the data written so far, so it becomes both the total packet
    // length and the later limit; the header is then written over the first bytes, which must have
    // been left free.
    int limit = dequeueBuf.position();
    dequeueBuf.position(0);
    
    dequeueBuf.putInt(limit);
    dequeueBuf.putShort(Protocol.PACKED_TUPLES_PACKET);    // PASH_PACKED_TUPLES
    dequeueBuf.putShort((short)0);

    dequeueBuf.putInt(dequeueCtxt.getNumTuples());
    dequeueBuf.put(dequeueCtxt.getProps().getHash());
    dequeueBuf.putInt(dequeueCtxt.getLeadershipStatus());
    
    // Rewind and cap at the old position so writeFully sends exactly the bytes from zero to the
    // end of the data.
    dequeueBuf.position(0);
    dequeueBuf.limit(limit);
    
    connection.writeFully(dequeueBuf);
  }
   
  @Override
  protected boolean morePacketsInBatch(int currentPosition, ChannelBuffer buffer) {
    // Offset 6 skips the 4-byte length and 2-byte type to reach the flags short.
    return BitOps.isSet(buffer.getShort(currentPosition+6), Protocol.MORE_PACKETS_FLAG);
  }

  @Override
  protected int readHeaderPacket(ChannelBuffer buffer) throws NotSupportedException {
    int packetLength = buffer.getInt();         // PASH_HEADER_PACKET_LENGTH
    short packetType = buffer.getShort();       // PASH_HEADER_PACKET_TYPE
    buffer.getShort();                          // PASH_HEADER_PACKET_FLAGS
    if (packetType != Protocol.PACKED_TUPLES_PACKET) {
      throw new NotSupportedException(Msg.format("Invalid packet type: {0}", packetType));
    }
    return packetLength;
  }
  
}
