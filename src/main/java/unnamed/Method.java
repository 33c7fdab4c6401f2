/*
 * Formats a method read from a class file. SignatureFormatter builds the header from the
 * descriptor, the name, the access text and a signature taken from the method's Code attribute.
 * Other attributes follow in brackets, and a throws clause goes on its own line. ClassFileDumper
 * prints this header and then dumps the code found by getCode.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class Method extends MemberInfo {
  public Method() {  }

  public Method(DataInputStream dis, ConstantPool constantPool) throws IOException, ClassFormatException {
    super(dis, constantPool);
  }

  /**
   * Returns the first Code attribute found, or null when there is none.
   */
  public final CodeAttribute getCode() {
    for (int i = 0; i < attributesCount; i++) {
      if (attributes[i] instanceof CodeAttribute) {
        return (CodeAttribute)attributes[i];
      }
    }
    return null;
  }

  private ExceptionsAttribute getExceptions() {
    for (int i = 0; i < attributesCount; i++) {
      if (attributes[i] instanceof ExceptionsAttribute) {
        return (ExceptionsAttribute)attributes[i];
      }
    }
    return null;
  }

  /**
   * The signature is fetched through the Code attribute, so a method without code passes null to
   * the formatter.
   */
  private SignatureInfo getSignature() {
    CodeAttribute code;
    if ((code = getCode()) != null) {
      return code.getSignature();
    }
    return null;
  }

  public final String toString() {
    StringBuffer result = null;
 
    try {
      String access = SignatureFormatter.formatAccessFlags(accessFlags);
      // tag 1 is a UTF-8 constant pool entry
      String signature = SignatureFormatter.formatMethod(
              ((Utf8Info)constantPool.getEntry(descriptorIndex, (byte) 1)).value,
              ((Utf8Info)constantPool.getEntry(nameIndex, (byte) 1)).value,
              access,
              true,
              getSignature()
      );
      result = new StringBuffer(signature);
            
      for (int i = 0; i < attributesCount; i++) {
        Attribute attr;
        // Code is left out because its body is dumped separately, and Exceptions is left out
        // because it becomes the throws line.
        if (!((attr = attributes[i]) instanceof CodeAttribute)
                && !(attr instanceof ExceptionsAttribute)) {
          result.append(" ["+attr.toString()+"]");
        }
      }

      ExceptionsAttribute exceptions;
      String throwsString ;
      // An Exceptions attribute whose text is empty adds no throws line.
      if ((exceptions = getExceptions()) != null && !(throwsString = exceptions.toString()).equals("")) {
        // The two tabs indent the throws clause under the method header.
        result.append("\n"+ "\t\tthrows "+throwsString);
      }
    }
    catch (ClassFormatException e) {
      // toString can't throw the checked exception: it goes on unchecked
      throw new RuntimeException(e.getMessage());
    }
    return result.toString();
  }
}
