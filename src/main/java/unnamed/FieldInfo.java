/*
 * Formats one field read from a class file as Java-like text: its access modifiers, the type
 * decoded from its descriptor and its name, then " = value" when a ConstantValue attribute exists,
 * then every other attribute in brackets. All reading is done by MemberInfo.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class FieldInfo extends MemberInfo {

  public FieldInfo(DataInputStream dis, ConstantPool constantPool) throws IOException, ClassFormatException {
    super(dis, constantPool);
  }

  private ConstantValueAttribute getConstantValue() {
    for (int i = 0; i < attributesCount; i++) {
      // kind 1 marks a ConstantValue attribute
      if (attributes[i].kind == 1) {
        return (ConstantValueAttribute)attributes[i];
      }
    }
    return null;
  }

  public final String toString() {
    String access, type, modifiers, signature;

    // An empty access string adds no leading space, so a field with no modifiers reads as "int x"
    // and not " int x".
    modifiers = (access = SignatureFormatter.formatAccessFlags(accessFlags)).equals("") ? "" : access + " ";
    type = SignatureFormatter.formatType(getDescriptor());
    signature = type + " " + getName();
    StringBuffer sb = new StringBuffer(modifiers + signature);

    ConstantValueAttribute value;
    if ((value = getConstantValue()) != null) {
      sb.append(" = " + value);
    }
    for (int i = 0; i < attributesCount; i++) {
      Attribute attr;
      // A ConstantValue attribute is skipped here because it was already printed after "=".
      if (!((attr = attributes[i]) instanceof ConstantValueAttribute)) {
        sb.append(" ["+attr.toString()+"]");
      }
    }
    return sb.toString();
  }
}
