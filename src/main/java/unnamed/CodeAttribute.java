/*
 * Holds a method's Code attribute: the bytecode, the exception table and the nested attributes,
 * read in that order by the constructor. dump walks the bytecode one instruction at a time, and
 * each opcode's case both formats its operands and sets the offset of the next instruction, so a
 * wrong length there would misalign every later line. Constant pool indexes are resolved through
 * the kept pool, and mnemonics and array types are looked up as words of the two space-separated
 * lists.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class CodeAttribute extends Attribute {
  // the mnemonics of the opcodes 0 to 201
  private static final String OPCODES = "nop aconst_null iconst_m1 iconst_0 iconst_1 iconst_2 iconst_3 iconst_4"
      + " iconst_5 lconst_0 lconst_1 fconst_0 fconst_1 fconst_2 dconst_0 dconst_1 bipush sipush ldc ldc_w"
      + " ldc2_w iload lload fload dload aload iload_0 iload_1 iload_2 iload_3 lload_0 lload_1 lload_2"
      + " lload_3 fload_0 fload_1 fload_2 fload_3 dload_0 dload_1 dload_2 dload_3 aload_0 aload_1 aload_2"
      + " aload_3 iaload laload faload daload aaload baload caload saload istore lstore fstore dstore astore"
      + " istore_0 istore_1 istore_2 istore_3 lstore_0 lstore_1 lstore_2 lstore_3 fstore_0 fstore_1"
      + " fstore_2 fstore_3 dstore_0 dstore_1 dstore_2 dstore_3 astore_0 astore_1 astore_2 astore_3"
      + " iastore lastore fastore dastore aastore bastore castore sastore pop pop2 dup dup_x1 dup_x2 dup2"
      + " dup2_x1 dup2_x2 swap iadd ladd fadd dadd isub lsub fsub dsub imul lmul fmul dmul idiv ldiv fdiv"
      + " ddiv irem lrem frem drem ineg lneg fneg dneg ishl lshl ishr lshr iushr lushr iand land ior lor"
      + " ixor lxor iinc i2l i2f i2d l2i l2f l2d f2i f2l f2d d2i d2l d2f i2b i2c i2s lcmp fcmpl fcmpg"
      + " dcmpl dcmpg ifeq ifne iflt ifge ifgt ifle if_icmpeq if_icmpne if_icmplt if_icmpge if_icmpgt"
      + " if_icmple if_acmpeq if_acmpne goto jsr ret tableswitch lookupswitch ireturn lreturn freturn"
      + " dreturn areturn return getstatic putstatic getfield putfield invokevirtual invokespecial"
      + " invokestatic invokeinterface invokedynamic new newarray anewarray arraylength athrow checkcast"
      + " instanceof monitorenter monitorexit wide multianewarray ifnull ifnonnull goto_w jsr_w";
  // the element types of newarray, by their codes 4 to 11
  private static final String ARRAY_TYPES = "? ? ? ? boolean char float double byte short int long";

  private int maxStack, maxLocals;
  private byte[] code;
  // start, end, handler and catch type of each entry of the exception table
  private int[] handlers;
  private Attribute[] attributes;
  private ConstantPool constantPool;

  public CodeAttribute(DataInputStream dis, ConstantPool constantPool) throws IOException, ClassFormatException {
    kind = 2;
    this.constantPool = constantPool;
    maxStack = dis.readUnsignedShort();
    maxLocals = dis.readUnsignedShort();
    code = new byte[dis.readInt()];
    dis.readFully(code);
    // Each exception table entry is four unsigned shorts, so the array length is the entry count
    // times four.
    handlers = new int[dis.readUnsignedShort() * 4];
    for (int i = 0; i < handlers.length; i++) {
      handlers[i] = dis.readUnsignedShort();
    }
    attributes = new Attribute[dis.readUnsignedShort()];
    for (int i = 0; i < attributes.length; i++) {
      // The nested attributes are kept so getSignature can find a SignatureInfo among them.
      attributes[i] = Attribute.read(dis, constantPool);
    }
  }

  /**
   * The LocalVariableTable of the code, or null when it was compiled without one.
   */
  public SignatureInfo getSignature() {
    for (int i = 0; i < attributes.length; i++) {
      if (attributes[i] instanceof SignatureInfo) {
        return (SignatureInfo)attributes[i];
      }
    }
    return null;
  }

  /**
   * Writes max stack and locals and, with printCode, one line for each instruction (offset,
   * mnemonic, operands; branch targets as offsets) and the exception table.
   */
  public void dump(boolean printCode) throws ClassFormatException, IOException {
    // The limits are written even when printCode is false.
    ClassFileDumper.writeLine("\tmax stack = " + maxStack + ", max locals = " + maxLocals + "\n");
    if (!printCode) {
      return;
    }
    for (int pc = 0; pc < code.length; ) {
      // (pc + 4) & ~3 is the first multiple of 4 after the opcode: a switch at 5 gives 8, skipping
      // padding bytes 6 and 7, and one at 7 gives 8 with no padding. Any opcode without a case
      // below has no operands and moves one byte on.
      int op = u1(pc), next = pc + 1, p = (pc + 4) & ~3; // p: the switch tables start 4-aligned
      String operands = "";
      switch (op) {
        case 16:  // bipush
          // code[pc + 1] is a signed byte, so bipush prints values from -128 to 127.
          operands = " " + code[pc + 1];
          next = pc + 2;
          break;
        case 17:  // sipush
          operands = " " + s2(pc + 1);
          next = pc + 3;
          break;
        case 18:  // ldc
          operands = ref(u1(pc + 1), "");
          next = pc + 2;
          break;
        case 19: case 20: case 178: case 179: case 180: case 181: case 182: case 183: case 184:
        case 187: case 189: case 192: case 193:
          operands = ref(u2(pc + 1), "");
          next = pc + 3;
          break;
        case 185: // invokeinterface
          // After the index, invokeinterface has a count byte and a zero byte, five bytes in all;
          // invokedynamic's two trailing zero bytes give it five as well.
          operands = ref(u2(pc + 1), ", " + u1(pc + 3));
          next = pc + 5;
          break;
        case 186: // invokedynamic
          operands = ref(u2(pc + 1), "");
          next = pc + 5;
          break;
        case 197: // multianewarray
          operands = ref(u2(pc + 1), ", " + u1(pc + 3));
          next = pc + 4;
          break;
        case 21: case 22: case 23: case 24: case 25: case 54: case 55: case 56: case 57: case 58: case 169:
          operands = " " + u1(pc + 1);
          next = pc + 2;
          break;
        case 132: // iinc
          operands = " " + u1(pc + 1) + ", " + code[pc + 2];
          next = pc + 3;
          break;
        case 188: // newarray
          operands = " " + ConstantInfo.word(ARRAY_TYPES, u1(pc + 1));
          next = pc + 2;
          break;
        case 196: // wide: the opcode it widens, a two byte local index and, for iinc, a two byte constant
          operands = " " + ConstantInfo.word(OPCODES, u1(pc + 1)) + " " + u2(pc + 2)
              + ((u1(pc + 1) == 132) ? ", " + s2(pc + 4) : "");
          // A widened iinc is six bytes (wide, opcode, two byte index, two byte constant); any
          // other widened instruction is four.
          next = pc + ((u1(pc + 1) == 132) ? 6 : 4);
          break;
        case 170: // tableswitch: default, low, high, then the offsets of low to high
          int low = s4(p + 4), high = s4(p + 8);
          operands = " " + low + " to " + high;
          // Each entry is a 4-byte offset from the switch's own pc, and next ends just past the
          // last one: low 1 and high 3 give three entries and next = p + 24.
          for (next = p + 12; low <= high; low++, next += 4) {
            operands += "\n\t\t" + low + ": " + (pc + s4(next));
          }
          operands += "\n\t\tdefault: " + (pc + s4(p));
          break;
        case 171: // lookupswitch: default, count, then pairs of match and offset
          int n = s4(p + 4);
          operands = " " + n;
          // Each match and offset pair takes 8 bytes, so next ends at p + 8 + 8n.
          for (next = p + 8; n > 0; n--, next += 8) {
            operands += "\n\t\t" + s4(next) + ": " + (pc + s4(next + 4));
          }
          operands += "\n\t\tdefault: " + (pc + s4(p));
          break;
        case 200: case 201: // goto_w, jsr_w
          operands = " " + (pc + s4(pc + 1));
          next = pc + 5;
          break;
        default:
          if ((op >= 153 && op <= 168) || op == 198 || op == 199) { // the branches with a two byte offset
            // Offsets are relative to the branch's own pc: a goto at 10 with offset -6 prints 4.
            operands = " " + (pc + s2(pc + 1));
            next = pc + 3;
          }
      }
      ClassFileDumper.writeLine("\t" + pc + ": " + ConstantInfo.word(OPCODES, op) + operands + "\n");
      pc = next;
    }
    // The header line appears only when the table has entries.
    if (handlers.length > 0) {
      ClassFileDumper.writeLine("\tException table: from to target type\n");
    }
    for (int i = 0; i < handlers.length; i += 4) {
      // A catch type of 0 marks a handler for any exception; any other index must name a Class
      // entry.
      ClassFileDumper.writeLine("\t\t" + handlers[i] + " " + handlers[i + 1] + " " + handlers[i + 2] + " "
          + ((handlers[i + 3] == 0) ? "any" : constantPool.getEntry(handlers[i + 3], (byte) 7).toString()) + "\n");
    }
  }

  // a constant pool reference, with what follows its index, and the entry resolved
  private String ref(int index, String more) throws ClassFormatException {
    // Tag 0 lets an operand name an entry of any kind, since ldc, field, method and class
    // instructions point at different kinds.
    return " #" + index + more + " // " + constantPool.getEntry(index, (byte) 0).describe();
  }

  private int u1(int pc) {
    return code[pc] & 0xff;
  }

  private int u2(int pc) {
    return (u1(pc) << 8) | u1(pc + 1);
  }

  private int s2(int pc) {
    // The short cast sign-extends: bytes FF FE give u2 65534 and s2 -2.
    return (short) u2(pc);
  }

  private int s4(int pc) {
    // The two unsigned halves combine into a signed int, because the top bit of the high half
    // lands in bit 31.
    return (u2(pc) << 16) | u2(pc + 2);
  }
}
