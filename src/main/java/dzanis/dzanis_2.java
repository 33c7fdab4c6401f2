package dzanis;

import java.io.UnsupportedEncodingException;

public final class dzanis_2 {
  /**
   * The bytes of a line of text as written to a file: UTF-8.
   */
  public static byte[] getBytes(String line) throws UnsupportedEncodingException {
    // Non-ASCII characters take more than one byte, so the array may be longer than the string.
    return line.getBytes("UTF-8");
  }
}
