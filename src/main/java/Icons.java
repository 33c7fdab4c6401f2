import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The menu's icons, cells side by side in /icons.png: 8 marks a track not open yet, 9 is its
 * unmarked twin. Indices below 8 have no art.
 */
public class Icons {
    /**
     * A cell's x in the image is the sum of the widths before it: icon 9 starts at 0 * 8 + 9 = 9.
     */
    public static int[] widths = {0, 0, 0, 0, 0, 0, 0, 0, 9, 9};
    public static int[] heights = {0, 0, 0, 0, 0, 0, 0, 0, 9, 9};

    private Image image;

    /** Without the image (a resource that can't be read) the icons draw nothing. */
    public Icons() {
        // A failure leaves image null, and drawIcon then draws nothing.
        try {
            image = Image.createImage(Micro.openResource("icons.png"));
        } catch (Exception e) {
        }
    }

    public void drawIcon(Graphics g, int index, int x, int y) {
        if (image == null)
            return;
        int cell = 0;
        for (int i = 0; i < index; i++)
            cell += widths[i];
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        // Intersects the current clip; the old clip is put back after drawing.
        g.clipRect(x, y, widths[index], heights[index]);
        g.drawImage(image, x - cell, y, Graphics.TOP | Graphics.LEFT);
        g.setClip(cx, cy, cw, ch);
    }
}
