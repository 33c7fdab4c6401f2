package unnamed;

/**
 * Thrown when the bytes read are not a well formed class file.
 */
public final class ClassFormatException extends Exception {
  /**
   * The message names the path or the constant pool index at fault.
   */
  public ClassFormatException(String message) {
    super(message);
  }
}
