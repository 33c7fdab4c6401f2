package unnamed;

/**
 * A UTF-8 constant pool entry: names, descriptors and the text of string constants.
 */
public final class Utf8Info extends ConstantInfo {
  public String value;

  public Utf8Info(String value) {
    this.value = value;
  }

  /**
   * The text, with its line breaks escaped so that each line of the dump stays one line.
   */
  public String toString() {
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      // Other characters pass through unchanged.
      sb.append((c == '\n') ? "\\n" : (c == '\r') ? "\\r" : String.valueOf(c));
    }
    return sb.toString();
  }
}
