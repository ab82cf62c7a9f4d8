/*
 * Answers the hello packet of a connection and hands over to a tuple handler with the same header
 * layout. createHelloResponse builds the welcome packet in the client's byte order,
 * readHeaderPacket checks that an incoming packet is a hello, and newTupleHandler passes the same
 * server, request, buffer and protocol version on to a Current_TupleNetHandler.
 */
package com.melnodor.sb.sbd.net.handlers;

import com.melnodor.sb.NotSupportedException;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.client.packet.Protocol;
import com.melnodor.sb.sbd.net.ChannelBuffer;
import com.melnodor.sb.sbd.net.HttpRequestMessage;
import com.melnodor.sb.sbd.net.NetServer;
import com.melnodor.sb.sbd.net.StreamBaseHTTPServer;
import com.melnodor.sb.util.ByteBufferUtils;
import com.melnodor.sb.util.Msg;

import java.nio.ByteBuffer;

public class Current_XSBHelloNetHandler extends Base_XSBHelloNetHandler {
  
  public Current_XSBHelloNetHandler(StreamBaseHTTPServer server, HttpRequestMessage request, ChannelBuffer buffer, int protocolVersion) throws StreamBaseException {
    super(server, request, buffer, protocolVersion);
  }

  @Override
  protected NetServer.MessageHandler newTupleHandler() throws StreamBaseException {
    return new Current_TupleNetHandler(getHTTPServer(), getRequest(), getBuffer(), getProtocolVersion());
  }

  @Override
  protected ByteBuffer createHelloResponse(StreamBaseHTTPServer.SBHTTPConnection connection, ChannelBuffer buffer) {
    // 36 bytes: the 8-byte header plus three 4-byte ints make 20, leaving 16 for the connection id
    // bytes; a longer id would make put throw BufferOverflowException.
    ByteBuffer responseBuffer = ByteBufferUtils.allocate(36);
    responseBuffer.order(buffer.order());

    responseBuffer.putInt(36);                                                          // First 4 bytes is length
    responseBuffer.putShort(Protocol.HELLO_PACKET);                                     // PASH_HEADER_PACKET_TYPE
    responseBuffer.putShort((short)0);                                                  // PASH_HEADER_PACKET_FLAGS
    responseBuffer.putInt(getProtocolVersion());                                        // PASH_WELCOME_VERSION
    responseBuffer.putInt(connection.getClientType());                                  // PASH_WELCOME_CLIENT_TYPE
    responseBuffer.putInt(getHTTPServer().getServer().getLeadershipStatus().toInt());   // PASH_WELCOME_LEADERSHIP_STATUS
    responseBuffer.put(connection.getConnectionId().getBytes());                        // PASH_WELCOME_CONNECTION_ID
    // Flip sets the limit to the bytes written and the position to zero so the caller can send the
    // response as is.
    responseBuffer.flip();
    return responseBuffer;
  }

  @Override
  protected int readHeaderPacket(int currentPosition, ChannelBuffer buffer) throws NotSupportedException {
    // Offset 4 skips the 4-byte length; this method returns the packet type, not the length that
    // the tuple handler returns.
    short packetType = buffer.getShort(currentPosition+4);        // PASH_HEADER_PACKET_TYPE
    buffer.getShort(currentPosition+6);                           // PASH_HEADER_PACKET_FLAGS - ignored
    if (packetType != Protocol.HELLO_PACKET) {
      throw new NotSupportedException(Msg.format("Invalid packet type: {0}", packetType));
    }
    return packetType;
  }
    
}
