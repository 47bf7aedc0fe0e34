package app.packet.codec;

import com.zalrenex.maas360.android.gatewaysdk.io.packet.ProtocolViolationException;

import java.nio.ByteBuffer;

/**
 * Defines a process of parsing packets from input data.
 */
public interface PacketParser {
  /**
   * Shared zero-length result, told apart from other empty arrays only by reference.
   */
  byte[] SKIP_PACKET = new byte[0];

  // An exception is thrown for stream out of integrity / format.
  byte[] parse(ByteBuffer inBuf) throws ProtocolViolationException;
}
