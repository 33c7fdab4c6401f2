/*
 * Copies the class file of the nested Sample into the folder MicroEmulator serves as c:, runs
 * ClassFileDumper on it, and checks the .dis text written beside it. That text contains the class
 * header, the numbered constant pool, and each method's signature with its throws clause, its
 * limits and its bytecode. A second test gives input that is not a class file and expects an
 * exception, with an earlier .dis left byte for byte as it was.
 */
package unnamed;

import static java.nio.file.StandardCopyOption.REPLACE_EXISTING;
import static org.junit.Assert.*;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.BeforeClass;
import org.junit.Test;

public class ClassFileDumperTest {
  /** The class the test dumps: parameters, a throws clause, references, a switch and a branch. */
  static class Sample {
    int n;

    int pick(int k, String s) throws IOException {
      switch (k) {
        case 1: return n;
        case 2: return s.length();
        case 3: return 7;
      }
      if (s == null) {
        throw new IOException();
      }
      return k;
    }
  }

  private static Path c;
  private static byte[] sample;

  @BeforeClass
  public static void fileSystem() throws IOException {
    // what MicroEmulator's --impl org.microemu.cldc.file.FileSystem sets up: file:///c:/ is
    // ~/.microemulator/filesystem/c:/
    new org.microemu.cldc.file.FileSystem().registerImplementation(new HashMap());
    c = Files.createDirectories(Paths.get(System.getProperty("user.home"), ".microemulator", "filesystem", "c:"));
    // The bytes come from the Sample class file on the test class path.
    sample = Files.readAllBytes(Paths.get(Sample.class.getResource("ClassFileDumperTest$Sample.class").getPath()));
  }

  @Test
  public void dumpsAClassFile() throws Exception {
    Files.write(c.resolve("S.class"), sample);
    new ClassFileDumper("c:/S.class");
    String dis = new String(Files.readAllBytes(c.resolve("S.class.dis")), "UTF-8");
    // The pool count 40 means entries #1 to #39, and #39 is the last line before the pool ends.
    assertTrue(dis, dis.startsWith("class unnamed/ClassFileDumperTest$Sample \nCONSTANT POOL.\ncount = 40 \n"
        + "#1 = Methodref java/lang/Object.<init>:()V\n#2 = Class java/lang/Object\n"));
    assertTrue(dis, dis.contains("\n#7 = Fieldref unnamed/ClassFileDumperTest$Sample.n:I\n"));
    assertTrue(dis, dis.contains("\n#39 = Utf8 Sample\nCONSTANT POOL END.\n\nvoid <init>()\n"));
    // The tableswitch sends 1, 2 and 3 to offsets 28, 33 and 38, and any other value to 41. There
    // the null check ifnonnull jumps to 53 and skips the throw that runs from 45 to 52.
    assertTrue(dis, dis.endsWith("\nint pick(int k, java.lang.String s)\n\t\tthrows java.io.IOException\n"
        + "\tmax stack = 2, max locals = 3\n\t0: iload_1\n\t1: tableswitch 1 to 3\n\t\t1: 28\n\t\t2: 33\n"
        + "\t\t3: 38\n\t\tdefault: 41\n\t28: aload_0\n"
        + "\t29: getfield #7 // Fieldref unnamed/ClassFileDumperTest$Sample.n:I\n\t32: ireturn\n\t33: aload_2\n"
        + "\t34: invokevirtual #13 // Methodref java/lang/String.length:()I\n\t37: ireturn\n\t38: bipush 7\n"
        + "\t40: ireturn\n\t41: aload_2\n\t42: ifnonnull 53\n\t45: new #19 // Class java/io/IOException\n"
        + "\t48: dup\n\t49: invokespecial #21 // Methodref java/io/IOException.<init>:()V\n\t52: athrow\n"
        + "\t53: iload_1\n\t54: ireturn\n"));
  }

  @Test
  public void leavesTheDumpOfAFileThatIsNoClassFile() throws Exception {
    byte[] earlier = "an earlier dump\n".getBytes("UTF-8");
    Files.write(c.resolve("X.class.dis"), earlier);
    // a wrong magic number, and a class file that lacks its last byte
    byte[][] bad = {"no class".getBytes("UTF-8"), Arrays.copyOf(sample, sample.length - 1)};
    for (int i = 0; i < bad.length; i++) {
      Files.write(c.resolve("X.class"), bad[i]);
      try {
        new ClassFileDumper("c:/X.class");
        fail("no exception for file " + i);
      } catch (Exception expected) {
      }
      // Each failure must leave the earlier dump unchanged, so no partial output replaces it.
      assertArrayEquals(earlier, Files.readAllBytes(c.resolve("X.class.dis")));
    }
  }
}
