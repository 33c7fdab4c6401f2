package unnamed;

/**
 * The part that fields and methods share: their access flags.
 */
public abstract class ClassItem {
  /**
   * The class file's u2 access_flags word, one bit for each modifier.
   */
  public int accessFlags;
}
