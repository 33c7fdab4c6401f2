package unnamed;

public final class SignatureFormatter {
  // one word for each bit of the access flags, from 0x0001 on; 0x0200 (interface) is not shown
  private static final String ACCESS = "public private protected static final synchronized volatile transient"
      + " native interface abstract strictfp";
  private static final String TYPES = "? byte char double float int long short void boolean";

  public static String formatAccessFlags(int flags) {
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < 12; i++) {
      // Bit 9 is skipped, so 0x0201 gives just "public"; 0x0009 gives "public static".
      if ((flags & (1 << i)) != 0 && i != 9) {
        sb.append(sb.length() > 0 ? " " : "").append(ConstantInfo.word(ACCESS, i));
      }
    }
    return sb.toString();
  }

  /**
   * The Java name of the type of a field descriptor, such as "int[]" for "[I".
   */
  public static String formatType(String descriptor) {
    int dims = 0;
    while (descriptor.charAt(dims) == '[') {
      dims++;
    }
    char c = descriptor.charAt(dims);
    // "[[Ljava/lang/String;" gives "java.lang.String[][]": the L and the ';' are dropped.
    StringBuffer sb = new StringBuffer((c == 'L')
        ? descriptor.substring(dims + 1, descriptor.length() - 1).replace('/', '.')
        : ConstantInfo.word(TYPES, "BCDFIJSVZ".indexOf(c) + 1));
    for (; dims > 0; dims--) {
      sb.append("[]");
    }
    return sb.toString();
  }

  /**
   * "access return-type name(parameter types)"; with showNames, each parameter that the
   * LocalVariableTable in info names is followed by its name.
   */
  public static String formatMethod(String descriptor, String name, String access, boolean showNames, SignatureInfo info) {
    StringBuffer params = new StringBuffer();
    // access must come from formatAccessFlags, whose word "static" marks a method without this.
    int slot = (access.indexOf("static") < 0) ? 1 : 0; // slot 0 of an instance method holds this
    int end = descriptor.indexOf(')');
    for (int i = 1; i < end; ) {
      int next = i;
      while (descriptor.charAt(next) == '[') {
        next++;
      }
      // An object type ends at its ';'. Any other type is one letter after the brackets.
      next = (descriptor.charAt(next) == 'L') ? descriptor.indexOf(';', next) + 1 : next + 1;
      String type = descriptor.substring(i, next), param;
      params.append(params.length() > 0 ? ", " : "").append(formatType(type));
      if (showNames && info != null && (param = info.getName(slot)) != null) {
        params.append(" " + param);
      }
      // Only long and double take two slots, not their arrays. For a static
      // (IJLjava/lang/String;)V the slots are 0, 1 and 3.
      slot += (type.equals("J") || type.equals("D")) ? 2 : 1;
      i = next;
    }
    return (access.equals("") ? "" : access + " ") + formatType(descriptor.substring(end + 1)) + " " + name
        + "(" + params + ")";
  }
}
