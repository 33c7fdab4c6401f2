import javax.microedition.lcdui.Graphics;

/** An entry of a Menu. */
public interface MenuItem {
    /** Whether the focus may rest on it. */
    boolean isFocusable();

    /** 1 selects, 2 the next value, 3 the previous one. */
    void handleKey(int key);

    /** Draws the entry with its top left at (x, y). */
    void paint(Graphics graphics, int y, int x);
}
