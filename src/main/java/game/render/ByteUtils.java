/*
 * Reads little-endian integers and fixed-length strings from a byte array at a given offset.
 */
package game.render;

public class ByteUtils {
  // Reads a little-endian 32-bit integer
  public static int readInt(byte[] buffer, int offset) {
    int[] nValue = new int[4];
    for (int n = 0; n < nValue.length; n++) {
      nValue[n] = (0xff & (buffer[offset + n]));
    }
    // Each byte is masked with 0xff so that a negative byte adds 255 rather than sign-extending.
    // For example, bytes 01 02 00 00 give 0x0201, which is 513.
    return nValue[0] | nValue[1] << 8 | nValue[2] << 16 | nValue[3] << 24;
  }

  public static String readString(byte[] buffer, int offset, int length) {
    // Copies into a fixed 1024-byte buffer, so length must not exceed 1024. The bytes are decoded
    // with the platform default charset.
    byte[] stringBuffer = new byte[1024];
    for (int index = 0; index < length; index++) {
      stringBuffer[index] = buffer[offset + index];
    }
    return new String(stringBuffer, 0, length);
  }
}
