/*
 * Keeps the constant pool entry a ConstantValue attribute names, accepting any tag, and prints it
 * as that entry's value.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class ConstantValueAttribute extends Attribute {
  private ConstantInfo value;

  public ConstantValueAttribute(DataInputStream dis, ConstantPool constantPool) throws IOException, ClassFormatException {
    kind = 1;
    value = constantPool.getEntry(dis.readUnsignedShort(), (byte) 0);
  }

  public String toString() {
    return value.toString();
  }
}
