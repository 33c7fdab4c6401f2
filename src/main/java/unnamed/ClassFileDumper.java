/*
 * Reads the class file at the given path with ClassReader and writes a text dump beside it at path
 * + ".dis": the class name, the constant pool count and entries, then each method's header
 * followed by the dump of its code attribute. The output stream sits in a static field so that the
 * static writeLine and writeMethods share it. It must be open before any writeLine call, which the
 * constructor ensures by opening it only after the file has been recreated.
 */
package unnamed;

import dzanis.dzanis_2;

import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public final class ClassFileDumper {
  private FileConnection     fc;
  public static DataOutputStream output;

  public ClassFileDumper(String path) throws Exception {
    ClassFile classFile = null;

    try {
       classFile = new ClassReader(path).read();

      //Записываем все в DIS файл
          fc = (FileConnection) Connector.open("file:///"+path  + ".dis");
         
          // The old dump is deleted and a new one created, so each run begins from a freshly
          // created file.
          try {
            if (fc.exists()) { //если файл существует удаляем его
                fc.delete(); 
            }
            fc.create(); //создаем новый
          } finally {
            // This connection only prepares the file, and the data stream is opened separately on
            // the same URL.
            fc.close();
          }
          
          output = Connector.openDataOutputStream("file:///"+path  + ".dis");
          try {

            // Dump class name, constantPool & methods

            writeLine("class "+ classFile.thisClass.toString() + " \n");

            //вывод таблицы констант
            writeLine("CONSTANT POOL." + "\ncount = " + classFile.constantPool.count + " \n");
            writeLine(classFile.constantPool.toString());

            writeLine("CONSTANT POOL END.\n");

            writeMethods(classFile.methods, true);
          } finally {
            output.close();
          }
    } catch (Exception e) {
      // Callers get a plain Exception that carries only the original message.
      throw new Exception(e.getMessage());
    }
  }

  /**
   * printCode is handed to each CodeAttribute.dump, and a method with no Code attribute prints
   * only its header line.
   */
  private static void writeMethods(Method[] methods, boolean printCode) throws Exception {
    for (int i = 0; i < methods.length; i++ ) {
      writeLine("\n" + methods[i].toString() + "\n");
      CodeAttribute code;
      if ((code = methods[i].getCode()) != null) {
        code.dump(printCode);
      }
    }
  }

  /**
   * A write error is passed on, so a short file never counts as a dump.
   */
  public static void writeLine(String line) throws IOException {
      output.write(dzanis_2.getBytes(line));
  }
}
