package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * An attribute of a class, field, method or code. Those the dumper shows are read by their own
 * classes; any other is kept by its name and length.
 */
public class Attribute {
  // 0: any other, 1: ConstantValue, 2: Code, 3: Exceptions, 4: LocalVariableTable
  public int kind;
  public String name;
  public int length;

  public static Attribute read(DataInputStream dis, ConstantPool constantPool) throws IOException, ClassFormatException {
    // The name must be a constant pool entry of tag 1, Utf8.
    String name = ((Utf8Info)constantPool.getEntry(dis.readUnsignedShort(), (byte) 1)).value;
    // A four-byte length; readFully reads exactly that many bytes or throws EOFException.
    byte[] data = new byte[dis.readInt()];
    dis.readFully(data);
    // Each attribute is read from its own bytes, so the file stays in step whatever it holds.
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
    Attribute attr;
    if (name.equals("ConstantValue")) {
      attr = new ConstantValueAttribute(in, constantPool);
    } else if (name.equals("Code")) {
      attr = new CodeAttribute(in, constantPool);
    } else if (name.equals("Exceptions")) {
      attr = new ExceptionsAttribute(in, constantPool);
    } else if (name.equals("LocalVariableTable")) {
      attr = new SignatureInfo(in, constantPool);
    } else {
      attr = new Attribute();
    }
    // Set after the subclass has read its bytes, for every kind; toString prints both.
    attr.name = name;
    attr.length = data.length;
    return attr;
  }

  public String toString() {
    return name + ", " + length + " bytes";
  }
}
