package unnamed;

/**
 * A constant pool entry other than UTF-8 text: its tag and what it holds. Class, String and
 * MethodType hold index1; Fieldref, Methodref, InterfaceMethodref and NameAndType hold index1 and
 * index2; MethodHandle the reference kind in index1 and the reference in index2; InvokeDynamic the
 * bootstrap method number in index1 and the NameAndType in index2; Integer, Float, Long and
 * Double the bits of their number.
 */
public class ConstantInfo {
  /**
   * The list is indexed by tag. "?" marks tags that the pool rejects.
   */
  private static final String KINDS = "? Utf8 ? Integer Float Long Double Class String Fieldref Methodref"
      + " InterfaceMethodref NameAndType ? ? MethodHandle MethodType ? InvokeDynamic";
  private static final String REF_KINDS = "? getField getStatic putField putStatic invokeVirtual invokeStatic"
      + " invokeSpecial newInvokeSpecial invokeInterface";

  public byte tag;
  public int index1, index2;
  public long bits;
  public ConstantPool constantPool;

  /**
   * The kind of the entry and its value.
   */
  public final String describe() {
    return word(KINDS, tag) + " " + toString();
  }

  /**
   * The value, with the entries it refers to resolved.
   */
  public String toString() {
    switch (tag) {
      // Integer and Float keep their 32 bits in the low half of bits.
      case 3:  return String.valueOf((int) bits);
      case 4:  return String.valueOf(Float.intBitsToFloat((int) bits));
      case 5:  return String.valueOf(bits);
      case 6:  return String.valueOf(Double.longBitsToDouble(bits));
      case 8:  return "\"" + entry(index1) + "\"";
      case 9:
      case 10:
      case 11: return entry(index1) + "." + entry(index2);
      case 12: return entry(index1) + ":" + entry(index2);
      // index1 is the reference kind, 1 to 9, looked up in REF_KINDS.
      case 15: return word(REF_KINDS, index1) + " " + entry(index2);
      // The bootstrap method number is not a pool index, so it prints as it stands.
      case 18: return "#" + index1 + ":" + entry(index2);
      default: return entry(index1); // Class, MethodType
    }
  }

  private String entry(int index) {
    // Utf8 entries are Utf8Info, whose toString escapes line breaks.
    return constantPool.entries[index].toString();
  }

  /**
   * The n-th word of a list of words parted by single spaces, counted from 0; "?" past its end.
   */
  static String word(String list, int n) {
    int start = 0;
    // Each pass skips one word: word("a b c", 2) is "c", and word("a b", 5) is "?".
    while (n-- > 0) {
      if ((start = list.indexOf(' ', start) + 1) == 0) {
        return "?";
      }
    }
    int end = list.indexOf(' ', start);
    return end < 0 ? list.substring(start) : list.substring(start, end);
  }
}
