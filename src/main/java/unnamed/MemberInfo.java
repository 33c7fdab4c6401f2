/*
 * Holds what fields and methods share. The stream constructor reads the member_info layout in
 * class-file order: access flags, name index and descriptor index as unsigned 16-bit values, then
 * the attribute count and each attribute through Attribute.read. The name and descriptor stay as
 * indices and are looked up in the shared constant pool each time they are asked for.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public abstract class MemberInfo extends ClassItem {
  public int nameIndex;
  public int descriptorIndex;
  public int attributesCount;
  public Attribute[] attributes;
  public ConstantPool constantPool;

  public MemberInfo() { }

  public MemberInfo(DataInputStream dis, ConstantPool constantPool) throws IOException, ClassFormatException {
    // Java evaluates the arguments left to right, so the three shorts are read in stream order.
    // The attributes start as null, which sets the count to 0.
    this(dis.readUnsignedShort(), dis.readUnsignedShort(), dis.readUnsignedShort(), null, constantPool);
    // This replaces the 0 left by setAttributes with the count read from the stream.
    attributesCount = dis.readUnsignedShort();
    attributes = new Attribute[attributesCount];
    for (int i = 0; i < attributesCount; i++) {
      attributes[i] = Attribute.read(dis, constantPool);
    }
  }

  public MemberInfo(int accessFlags, int nameIndex, int descriptorIndex, Attribute[] attributes, ConstantPool constantPool) {
    this.accessFlags     = accessFlags;
    this.nameIndex       = nameIndex;
    this.descriptorIndex = descriptorIndex;
    this.constantPool    = constantPool;
    setAttributes(attributes);
  }

  /**
   * Keeps attributesCount equal to the array length, and a null array counts as zero attributes.
   */
  public final void setAttributes(Attribute[] attributes) {
    this.attributes = attributes;
    this.attributesCount = (attributes == null) ? 0 : attributes.length;
  }

  public final String getName() {
    Utf8Info utf8Name = null;
    try {
      // tag 1 is a UTF-8 constant pool entry
      utf8Name = (Utf8Info)constantPool.getEntry(nameIndex, (byte) 1);
    }
    catch (ClassFormatException e) {
      // toString, which calls this, can't throw the checked exception: it goes on unchecked
      throw new RuntimeException(e.getMessage());
    }
    return utf8Name.value;
  }

  public final String getDescriptor() {
    Utf8Info utf8Desc = null;
    try {
      utf8Desc = (Utf8Info)constantPool.getEntry(descriptorIndex, (byte) 1);
    }
    catch (ClassFormatException e) {
      // getDescriptor is called from FieldInfo.toString, so a bad index surfaces as an unchecked
      // exception.
      throw new RuntimeException(e.getMessage());
    }
    return utf8Desc.value;
  }
}
