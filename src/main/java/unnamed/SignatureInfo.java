package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * The LocalVariableTable of a method's code, kept for the names of the parameters: the variables
 * that live from the first instruction on.
 */
public final class SignatureInfo extends Attribute {
  private int[] slots;
  private String[] names;

  public SignatureInfo(DataInputStream dis, ConstantPool constantPool) throws IOException, ClassFormatException {
    kind = 4;
    int n = dis.readUnsignedShort();
    slots = new int[n];
    names = new String[n];
    for (int i = 0; i < n; i++) {
      int startPc = dis.readUnsignedShort();
      dis.readUnsignedShort(); // length
      // getEntry has checked tag 1, and the pool makes every tag 1 entry a Utf8Info, so the cast
      // holds.
      String name = ((Utf8Info)constantPool.getEntry(dis.readUnsignedShort(), (byte) 1)).value;
      dis.readUnsignedShort(); // descriptor
      slots[i] = dis.readUnsignedShort();
      // A later local keeps its slot but no name, so a reused slot cannot hide a parameter's name.
      if (startPc == 0) {
        names[i] = name;
      }
    }
  }

  /**
   * The name of the parameter in the given local variable slot, or null when the table has none.
   */
  public String getName(int slot) {
    for (int i = 0; i < slots.length; i++) {
      // Entries without a name are passed over.
      if (slots[i] == slot && names[i] != null) {
        return names[i];
      }
    }
    return null;
  }
}
