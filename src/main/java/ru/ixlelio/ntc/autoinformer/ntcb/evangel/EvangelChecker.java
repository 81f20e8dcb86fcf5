/*
 * Rebuilds framed packets from chunks of bytes by buffering them in tmp across calls to check. A
 * frame is a 16-byte header followed by a body. The header holds a four-byte preamble, two
 * little-endian ints, a two-byte little-endian length and a checksum at offset 15. check returns
 * the whole frame and clears the buffer once the checksum and the length both match, and returns
 * null otherwise.
 */
package ru.ixlelio.ntc.autoinformer.ntcb.evangel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

@Deprecated
public final class EvangelChecker {

  /**
   * Holds the bytes of a partial frame between calls.
   */
  private ByteArrayOutputStream tmp = new ByteArrayOutputStream();

  public byte[] check(byte[] data) {
    byte[] result = data;

    // A chunk starting with "@NTC" begins a new frame, so more than 10 bytes left from an older
    // frame are discarded first. The length test guards the 4-byte copy.
    if (data.length > 3 && new String(EvangelUtils.parserByteArr(data, 0, 4)).equals("@NTC")) {
      if (getTmpLen() > 10) {
        tmpClear();
      }
    }

    if (getTmpLen() > 15) {
      tmpAdd(data);
      result = getTmp();
    } else {
      tmpAdd(data);
    }

    if (new String(EvangelUtils.parserByteArr(result, 0, 1)).equals("@")) {
      if ((getTmpLen() < 3)) {
        tmpSet(result);
      }
    }

    result = getTmp();


    // Fewer than 16 bytes cannot hold a header yet, so the bytes stay buffered for the next call.
    if (result.length < 16) {
      return null;
    }

    byte[] preamble = EvangelUtils.parserByteArr(result, 0, 4);
    byte[] header = EvangelUtils.parserByteArr(result, 0, 16);
    Integer scoreId = EvangelUtils.byteArrayToInt4Rev(EvangelUtils.parserByteArr(header, 4, 4));
    Integer devId = EvangelUtils.byteArrayToInt4Rev(EvangelUtils.parserByteArr(header, 8, 4));
    byte[] dataSize = EvangelUtils.parserByteArr(header, 12, 2);
    byte headerChecksum = EvangelUtils.parserByte(header, 15);
    byte[] body = EvangelUtils.parserByteArr(result, 16, result.length - 16);

    if (isChecked(preamble, scoreId, devId, dataSize, body, headerChecksum)) {
      tmpClear();
      return result;
    }

    return null;
  }

  /**
   * Rebuilds the first 15 header bytes with the body's XOR in the last place, then compares their
   * XOR with the stored checksum. The ids come back in reversed byte order, which leaves an XOR
   * unchanged.
   */
  private boolean isChecked(byte[] preamble, Integer scoreId, Integer devId, byte[] dataSize, byte[] body, byte headerChecksum) {
    ByteBuffer headerOut = ByteBuffer.allocate(15);
    headerOut.put(preamble).
            put(EvangelUtils.intTo4ByteArray(scoreId)).
            put(EvangelUtils.intTo4ByteArray(devId)).
            put(dataSize).
            put(EvangelUtils.checksum(body));

    // A dataSize of bytes 0x05 0x00 reads as 5, so exactly 5 body bytes pass and any trailing
    // extra bytes fail.
    return (headerChecksum == EvangelUtils.checksum(headerOut.array()) &&
            EvangelUtils.byteArrayToInt2Rev(dataSize) == body.length);
  }

  private void tmpSet(byte[] inByte) {
    try {
      this.tmp = new ByteArrayOutputStream();
      tmp.write(inByte);
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  private void tmpAdd(byte[] inByte) {
    try {
      tmp.write(inByte);
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  private byte[] getTmp() {
    return this.tmp.toByteArray();
  }

  private void tmpClear() {
    try {
      this.tmp.reset();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private Integer getTmpLen() {
    return this.tmp.size();
  }

}
