/*
 * Answers the hello packet of a connection using headers of a 4-byte length and a 4-byte type,
 * where 1 marks hello. It then hands over to a Roxbury_TupleNetHandler built from the same server,
 * request, buffer and protocol version.
 */
package com.melnodor.sb.sbd.net.handlers;

import com.melnodor.sb.NotSupportedException;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.sbd.net.ChannelBuffer;
import com.melnodor.sb.sbd.net.HttpRequestMessage;
import com.melnodor.sb.sbd.net.NetServer;
import com.melnodor.sb.sbd.net.StreamBaseHTTPServer;
import com.melnodor.sb.util.ByteBufferUtils;
import com.melnodor.sb.util.Msg;

import java.nio.ByteBuffer;

public class Roxbury_XSBHelloNetHandler extends Base_XSBHelloNetHandler {

  public Roxbury_XSBHelloNetHandler(StreamBaseHTTPServer server, HttpRequestMessage request, ChannelBuffer buffer, int protocolVersion) throws StreamBaseException {
    super(server, request, buffer, protocolVersion);
  }

  @Override
  protected NetServer.MessageHandler newTupleHandler() throws StreamBaseException {
    return new Roxbury_TupleNetHandler(getHTTPServer(), getRequest(), getBuffer(), getProtocolVersion());
  }

  @Override
  protected ByteBuffer createHelloResponse(StreamBaseHTTPServer.SBHTTPConnection connection, ChannelBuffer buffer) {
    // 36 bytes: five 4-byte ints make 20, leaving 16 for the connection id. The byte order is
    // copied from the incoming buffer so the client reads every int in its own byte order.
    ByteBuffer responseBuffer = ByteBufferUtils.allocate(36);
    responseBuffer.order(buffer.order());

    responseBuffer.putInt(36);
    responseBuffer.putInt(1); // The packet type
    responseBuffer.putInt(getProtocolVersion());
    responseBuffer.putInt(connection.getClientType());
    responseBuffer.putInt(getHTTPServer().getServer().getLeadershipStatus().toInt());
    responseBuffer.put(connection.getConnectionId().getBytes());
    responseBuffer.flip();
    return responseBuffer;
  }

  @Override
  protected int readHeaderPacket(int currentPosition, ChannelBuffer buffer) throws NotSupportedException {
    // Offset 4 skips the length; the type is returned, not the length.
    int packetType = buffer.getInt(currentPosition+4);
    if (packetType != 1) {
      throw new NotSupportedException(Msg.format("Invalid packet type: {0}", packetType));
    }
    return packetType;
  }
}
