package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class ConstantPool {
  public int count;
  // Entry 0 and the entry after each Long or Double stay null, as the class file format has it.
  ConstantInfo[] entries;

  public ConstantPool(DataInputStream dis) throws IOException, ClassFormatException {
    // count is one more than the number of slots used, and index 0 is never filled.
    count = dis.readUnsignedShort();
    entries = new ConstantInfo[count];
    for (int i = 1; i < count; i++) {
      byte tag = dis.readByte();
      // A Utf8Info takes its text in the constructor, so the text is read before the tag is
      // stored. readUTF's two-byte length and modified UTF-8 match the class file's own encoding.
      ConstantInfo entry = (tag == 1) ? new Utf8Info(dis.readUTF()) : new ConstantInfo();
      entry.tag = tag;
      entry.constantPool = this;
      entries[i] = entry;
      switch (tag) {
        case 1:
          break;
        case 3:
        case 4:
          entry.bits = dis.readInt();
          break;
        case 5:
        case 6:
          entry.bits = dis.readLong();
          // Skipping i leaves the next slot null, so getEntry rejects an index into the second
          // half of the entry.
          i++; // a Long or Double takes two entries
          break;
        case 7:
        case 8:
        case 16:
          entry.index1 = dis.readUnsignedShort();
          break;
        case 15:
          // The reference kind is a single byte.
          entry.index1 = dis.readUnsignedByte();
          entry.index2 = dis.readUnsignedShort();
          break;
        case 9:
        case 10:
        case 11:
        case 12:
        case 18:
          entry.index1 = dis.readUnsignedShort();
          entry.index2 = dis.readUnsignedShort();
          break;
        default:
          // After an unknown tag the length of the rest is unknown, so reading cannot go on.
          throw new ClassFormatException("Unknown constant pool tag " + tag + " at #" + i);
      }
    }
  }

  /**
   * The entry at index, which must have the given tag; tag 0 takes an entry of any kind.
   */
  public ConstantInfo getEntry(int index, byte tag) throws ClassFormatException {
    // Index 0, indexes at or past count and the null slots all fail alike.
    ConstantInfo entry = (index > 0 && index < count) ? entries[index] : null;
    if (entry == null || (tag != 0 && entry.tag != tag)) {
      throw new ClassFormatException("No constant pool entry #" + index + " of tag " + tag);
    }
    return entry;
  }

  /**
   * One line for each entry: its index, kind and value.
   */
  public String toString() {
    StringBuffer sb = new StringBuffer();
    for (int i = 1; i < count; i++) {
      // This skips the slots after a Long or Double.
      if (entries[i] != null) {
        sb.append("#" + i + " = " + entries[i].describe() + "\n");
      }
    }
    return sb.toString();
  }
}
