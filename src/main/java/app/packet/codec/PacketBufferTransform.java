package app.packet.codec;

import java.nio.ByteBuffer;

/**
 * Defines a transform applied to a sequence of packet payload buffers.
 */
public interface PacketBufferTransform {
  /**
   * May return the input array itself, as the passthrough transform does.
   */
  ByteBuffer[] transform(ByteBuffer[] input);
}
