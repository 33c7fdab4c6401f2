import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** A menu drawn over the game's canvas: a title and entries, one of them focused. */
public class Menu {
    private String title;
    private Micro micro;
    private Menu parent;
    /** Stored only: the canvas is the listener of every entry. */
    private MenuListener listener;
    private Vector items = new Vector();
    /** The focused entry, -1 while none is focusable. */
    int focus = -1;
    /** The first entry shown. */
    private int top;

    public Menu(String title, Micro micro, Menu parent, MenuListener listener) {
        this.title = title;
        this.micro = micro;
        this.parent = parent;
        this.listener = listener;
    }

    public void addItem(MenuItem item) {
        items.addElement(item);
        // The first focusable entry added takes the focus; with none it stays -1.
        if (focus < 0 && item.isFocusable())
            focus = items.size() - 1;
    }

    public Menu getParent() {
        return parent;
    }

    /** To the next focusable entry up (-1) or down (1); in a menu of none, scrolls. */
    public void moveFocus(int step) {
        if (focus < 0) {
            // Paint clamps top so the last page is full.
            top = Math.max(0, top + step);
            return;
        }
        // No wrap: past the last focusable entry, the focus stays.
        for (int i = focus + step; i >= 0 && i < items.size(); i += step) {
            if (((MenuItem) items.elementAt(i)).isFocusable()) {
                focus = i;
                return;
            }
        }
    }

    /** The keys of MenuItem.handleKey, to the focused entry. */
    public void handleKey(int key) {
        if (focus >= 0)
            ((MenuItem) items.elementAt(focus)).handleKey(key);
    }

    public void paint(Graphics g) {
        int w = micro.gameCanvas.getWidth(), h = micro.gameCanvas.getHeight();
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        int lh = font.getHeight() + 2;
        int x = 6, y = 6;
        g.setColor(255, 255, 255);
        g.fillRect(x, y, w - 12, h - 12);
        g.setColor(0, 0, 0);
        g.drawRect(x, y, w - 13, h - 13);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
        g.drawString(title, w / 2, y + 3, Graphics.TOP | Graphics.HCENTER);
        g.setFont(font);
        // Rows below the title inside the margins: h = 208 and lh = 14 give (208 - 12 - 14 - 6) /
        // 14 = 12.
        int rows = (h - 12 - lh - 6) / lh;
        if (focus >= 0 && focus < top)
            top = focus;
        if (focus >= top + rows)
            top = focus - rows + 1;
        // After keeping the focus in view, top is clamped so the last page is full. With fewer
        // entries than rows, top is 0.
        top = Math.max(0, Math.min(top, items.size() - rows));
        for (int i = top; i < items.size() && i < top + rows; i++) {
            // Row 0 is the title, so entries start one row lower.
            int iy = y + 6 + lh * (i - top + 1);
            if (i == focus) {
                g.setColor(255, 220, 120);
                g.fillRect(x + 2, iy - 1, w - 16, lh);
            }
            g.setColor(0, 0, 0);
            ((MenuItem) items.elementAt(i)).paint(g, iy, x + 6);
        }
    }
}
