package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * Dumps the class file at the app property "Dump-Path" (c:/Remix.class when there is none) of the
 * phone's file system into the .dis file beside it, shows what came of it and ends.
 */
public final class DumpExample extends MIDlet implements CommandListener {
  protected void startApp() {
    String path = getAppProperty("Dump-Path");
    if (path == null) {
      path = "c:/Remix.class";
    }
    Alert alert;
    try {
      // Returning normally is taken as the .dis file written; any exception's message goes into
      // the error alert instead.
      new ClassFileDumper(path);
      alert = new Alert("ClassFileDumper", "file:///" + path + ".dis written", null, AlertType.INFO);
    } catch (Exception e) {
      alert = new Alert("ClassFileDumper", "file:///" + path + ": " + e.getMessage(), null, AlertType.ERROR);
    }
    // The same text also goes to standard output.
    System.out.println(alert.getString());
    // 5000 ms, after which the alert's end reaches commandAction.
    alert.setTimeout(5000);
    // With a listener set, the Alert's end, by its timeout or its Done command, ends the MIDlet.
    alert.setCommandListener(this);
    Display.getDisplay(this).setCurrent(alert);
  }

  public void commandAction(Command c, Displayable d) {
    notifyDestroyed();
  }

  protected void pauseApp() { }

  protected void destroyApp(boolean unconditional) { }
}
