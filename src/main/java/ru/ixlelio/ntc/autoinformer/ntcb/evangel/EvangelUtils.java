/*
 * Byte helpers for the frame check: an XOR checksum, big-endian int encoding, little-endian reads
 * of 4- and 2-byte values, and sub-array copies.
 */
package ru.ixlelio.ntc.autoinformer.ntcb.evangel;

import java.nio.ByteBuffer;

@Deprecated
final class EvangelUtils {

  private EvangelUtils() {
  }

  // XOR of all bytes
  static byte checksum(byte[] in) {
    byte val = 0x00;
    for (int i = 0; i < in.length; i++) val ^= in[i];
    return val;
  }

  static byte[] intTo4ByteArray(int integer) {
    return ByteBuffer.allocate(4).putInt(integer).array();
  }

  static Integer byteArrayToInt4Rev(byte[] arr) {
    return Integer.reverseBytes(ByteBuffer.wrap(arr).getInt());
  }

  static int byteArrayToInt2Rev(byte[] arr) {
    return swap(ByteBuffer.wrap(arr).getShort());
  }

  /**
   * inArr must be a byte array, and a range past its end throws IndexOutOfBoundsException.
   */
  static byte[] parserByteArr(Object inArr, int pos, int length) {
    byte[] arr = new byte[length];
    System.arraycopy(inArr, pos, arr, 0, length);
    return arr;
  }

  static byte parserByte(Object inArr, int pos) {
    byte[] arr = new byte[1];
    System.arraycopy(inArr, pos, arr, 0, 1);
    return arr[0];
  }

  static short swap(short value) {
    // Swaps the two bytes, so 0x0500 becomes 0x0005. The 0xFF masks stop sign extension of the
    // high byte.
    return (short) ((((value >> 8) & 0xFF) << 0) | ((value & 0xFF) << 8));
  }

}
