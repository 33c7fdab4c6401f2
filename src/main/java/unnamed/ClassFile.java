package unnamed;

/**
 * What ClassReader keeps of a class file: its constant pool, its name and its methods.
 */
public final class ClassFile {
  public ConstantPool constantPool;
  /**
   * getEntry checks it against tag 7, so it is always a Class entry.
   */
  public ConstantInfo thisClass;
  public Method[] methods;
}
