/*
 * Parses a class file from a file connection in the order the format lays it out, checking each
 * constant pool reference against the tag it needs, and keeps only the constant pool, the class
 * entry and the methods. A bad magic number or a reference of the wrong kind ends the read with a
 * ClassFormatException, while read or close failures surface as IOException.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public final class ClassReader {
  private String path;

  public ClassReader(String path) {
    this.path = path;
  }

  /**
   * Reads the class file at file:///path through to its last attribute.
   */
  public ClassFile read() throws IOException, ClassFormatException {
    // The stream and the connection are both closed in the finally block, the stream first,
    // whether parsing ends normally or by an exception.
    FileConnection fc = (FileConnection)Connector.open("file:///" + path, Connector.READ);
    DataInputStream dis = null;
    try {
      dis = fc.openDataInputStream();
      if (dis.readInt() != 0xCAFEBABE) {
        throw new ClassFormatException("Not a class file: " + path);
      }
      dis.readUnsignedShort(); // minor version
      dis.readUnsignedShort(); // major version
      ClassFile classFile = new ClassFile();
      ConstantPool constantPool = classFile.constantPool = new ConstantPool(dis);
      dis.readUnsignedShort(); // access flags
      classFile.thisClass = constantPool.getEntry(dis.readUnsignedShort(), (byte) 7);
      int superClass = dis.readUnsignedShort(); // 0 for java.lang.Object
      if (superClass != 0) {
        constantPool.getEntry(superClass, (byte) 7);
      }
      // Each interface index is only checked to be a Class entry; nothing of it is kept.
      for (int i = dis.readUnsignedShort(); i > 0; i--) { // interfaces
        constantPool.getEntry(dis.readUnsignedShort(), (byte) 7);
      }
      // Fields and the class's own attributes are read to check them; the dump shows neither.
      for (int i = dis.readUnsignedShort(); i > 0; i--) {
        new FieldInfo(dis, constantPool);
      }
      classFile.methods = new Method[dis.readUnsignedShort()];
      for (int i = 0; i < classFile.methods.length; i++) {
        classFile.methods[i] = new Method(dis, constantPool);
      }
      for (int i = dis.readUnsignedShort(); i > 0; i--) {
        Attribute.read(dis, constantPool);
      }
      return classFile;
    } finally {
      if (dis != null) {
        dis.close();
      }
      fc.close();
    }
  }
}
