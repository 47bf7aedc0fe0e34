package app.packet.codec.basic;

import java.nio.ByteBuffer;

/**
 * Defines basic transform that simply returns input parameter.
 */
public class PassthroughBufferTransform implements app.packet.codec.PacketBufferTransform {
  public static PassthroughBufferTransform INSTANCE = new PassthroughBufferTransform();

  @Override
  public ByteBuffer[] transform(ByteBuffer[] input) {
    // The same array object is returned, so changes by either side are visible to both.
    return input;
  }
}
