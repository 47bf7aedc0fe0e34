/*
 * Treats every remaining byte of the buffer as one packet and moves the buffer's position to its
 * limit. An empty buffer yields an empty array.
 */
package app.packet.codec.basic;

import com.zalrenex.maas360.android.gatewaysdk.io.packet.ProtocolViolationException;

import java.nio.ByteBuffer;

/**
 * Defines simple packet parser that returns a whole packet bytes.
 */
public class WholePacketParser implements app.packet.codec.PacketParser {
  public static final WholePacketParser INSTANCE = new WholePacketParser();

  @Override
  public byte[] parse(ByteBuffer inBuf) throws ProtocolViolationException {
    byte[] packetBytes = new byte[inBuf.remaining()];
    inBuf.get(packetBytes);
    return packetBytes;
  }
}
