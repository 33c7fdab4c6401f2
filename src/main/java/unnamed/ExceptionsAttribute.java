/*
 * Reads the classes a method declares it throws, each a Class entry, and builds their dotted names
 * once into one string.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class ExceptionsAttribute extends Attribute {
  private String names;

  public ExceptionsAttribute(DataInputStream dis, ConstantPool constantPool) throws IOException, ClassFormatException {
    kind = 3;
    StringBuffer sb = new StringBuffer();
    for (int i = dis.readUnsignedShort(); i > 0; i--) {
      sb.append(constantPool.getEntry(dis.readUnsignedShort(), (byte) 7).toString().replace('/', '.'));
      // i counts down to 1, so the separator follows every name but the last.
      if (i > 1) {
        sb.append(", ");
      }
    }
    names = sb.toString();
  }

  /**
   * The thrown classes, parted by commas.
   */
  public String toString() {
    return names;
  }
}
