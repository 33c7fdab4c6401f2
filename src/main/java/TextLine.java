/*
 * Holds one menu line of text that takes no focus and ignores keys, drawn with its own font or the
 * shared default, shifted by indent, with an optional marker icon. The static split cuts a long
 * string at spaces into such lines, measured with the shared default font against the shared
 * maxWidth, so setDefaultFont must come before split, paint or getBaseline.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// Строка текста для меню. Длинный текст разбивается по словам на несколько строк, помещающихся по ширине.
public class TextLine implements MenuItem
{
    private String text;
    // Шрифт, которым выведено большинство текстовых строк
	private static Font defaultFont;
    // Собственный шрифт строки, заменяет общий, если задан
	private Font font;
    // Отступ слева
    private int indent = 0;

    /**
     * Starts with no marker and no font of its own, so paint uses the shared default font.
     */
    public TextLine(String s, Micro micro)
    {
        text = s;
        this.micro=micro;
        showMarker=false;
        markerIndex=0;
        font=null;
    }

    public static int getBaseline()
    {
        return defaultFont.getBaselinePosition();
    }

    public void setFont(Font font)
    {
        this.font = font;
    }

    public static void setDefaultFont(Font font)
    {
        defaultFont = font;
    }

    public static void setMaxSize(int width, int height)
    {
        maxWidth = width;
        maxHeight = height;
    }

    public void setText(String s)
    {
        text = s;
    }

    public boolean isFocusable()
    {
        return false;
    }

    public void handleKey(int k)
    {
    }

    public void paint(Graphics graphics, int y, int x)
    {
        // Сохраняем текущий шрифт, чтобы вернуть его после вывода
        Font previous = graphics.getFont();
        // The default font is set first and replaced only when the line has its own; the caller's
        // font is put back after drawing.
        graphics.setFont(defaultFont);
        if(font != null)
            graphics.setFont(font);
        graphics.drawString(text, x+indent, y, Graphics.TOP | Graphics.LEFT);
        if(showMarker)
            micro.icons.drawIcon(graphics,markerIndex,x,y);
        graphics.setFont(previous);
    }

    // Разбивает текст, который не умещается в экране, на несколько строк
    public static TextLine[] split(String s, Micro m)
    {
        int start = 0;
        int end = 0;
        // Небольшой запас ширины строки
        int margin = 25;
        Vector vector = new Vector();
        while (end < s.length()) {
            int space;
            if ((space = s.indexOf(" ", start)) == -1)
                end = space = s.length();
            // Each pass moves end past the next space while the text from start up to that space
            // still fits; when no space is left, the rest of the string is taken only if it fits
            // whole.
            while (end < s.length() && defaultFont.substringWidth(s, start, space - start) < maxWidth - margin) {
                end = space + 1;
                if ((space = s.indexOf(" ", space + 1)) != -1)
                    continue;
                if (defaultFont.substringWidth(s, start, s.length() - start) <= maxWidth - margin)
                    end = s.length();
                break;
            }
            vector.addElement(new TextLine(s.substring(start, end), m));
            // Each line keeps its trailing space, and start moves to the old end, so the next line
            // begins at the following word.
            end++;
            start = end - 1;
        }
        TextLine lines[] = new TextLine[vector.size()];
        vector.copyInto(lines);
        return lines;
    }

    public void setIndent(int k)
    {
        indent = k;
    }

    private static int maxWidth = 100;
    private static int maxHeight = 100;

    private boolean showMarker;
    private int markerIndex;
    private Micro micro;

    public void setMarker(boolean showMarker_, int markerIndex_)
    {
        showMarker=showMarker_;
        markerIndex=markerIndex_;
    }
}
