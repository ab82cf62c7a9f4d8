/*
 * Frames and parses packed-tuple packets whose 8-byte header is a 4-byte length followed by a
 * 4-byte type, which must be 5, with no flags field. Outgoing packets are completed in place at
 * the front of the dequeue buffer and sent.
 */
package com.melnodor.sb.sbd.net.handlers;

import com.melnodor.sb.NotSupportedException;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.sbd.DequeueContext;
import com.melnodor.sb.sbd.net.ChannelBuffer;
import com.melnodor.sb.sbd.net.HttpRequestMessage;
import com.melnodor.sb.sbd.net.StreamBaseHTTPServer;
import com.melnodor.sb.util.Msg;

import java.io.IOException;
import java.nio.ByteBuffer;

public class Roxbury_TupleNetHandler extends Base_TupleNetHandler {

  public Roxbury_TupleNetHandler(StreamBaseHTTPServer server, HttpRequestMessage request, ChannelBuffer buffer, int protocol) throws StreamBaseException {
    super(server, request, buffer, protocol);
  }

  @Override
  public void writePackedTuples(StreamBaseHTTPServer.SBHTTPConnection connection, DequeueContext dequeueCtxt) throws IOException {
    ByteBuffer dequeueBuf = dequeueCtxt.getBuffer();
    int limit = dequeueBuf.position();
    dequeueBuf.position(0);
    
    dequeueBuf.putInt(limit);
    // Type 5 fills the same 4 bytes that hold a short type and a short flags word in the other
    // layout, so the tuple count still starts at offset 8.
    dequeueBuf.putInt(5);

    dequeueBuf.putInt(dequeueCtxt.getNumTuples());
    dequeueBuf.put(dequeueCtxt.getProps().getHash());
    dequeueBuf.putInt(dequeueCtxt.getLeadershipStatus());
    
    dequeueBuf.position(0);
    dequeueBuf.limit(limit);
    
    connection.writeFully(dequeueBuf);
  }
  
  @Override
  protected boolean morePacketsInBatch(int currentPosition, ChannelBuffer buffer) {
    // The header has no flags, so there is no more-packets marker and each packet is treated as
    // the last of its batch.
    return false;
  }

  @Override
  protected int readHeaderPacket(ChannelBuffer buffer) throws NotSupportedException {
    int packetLength = buffer.getInt();
    int packetType = buffer.getInt();
    if (packetType != 5) {
      throw new NotSupportedException(Msg.format("Invalid packet type: {0}", packetType));
    }
    
    return packetLength;
  }
}
