import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's full-screen canvas: the splash screens while loading, then the track around the bike,
 * and the menu over it. Its keys drive the bike, or the menu while it shows.
 */
public class Layout extends Canvas implements CommandListener, MenuListener {
    /** The soft keys as MicroEmulator hands them to a full-screen canvas, and the clear key. */
    static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, CLEAR = -8;

    private Micro micro;
    private Game game;
    private Level level;
    private int phase;
    private Image splash;
    /** Where the bike's centre is on the screen. */
    private int bikeX, bikeY;
    private boolean gameShown = true;
    String message;
    private long messageEnd;
    private Command menuCommand;

    /** The menu and the one shown now (the menu or a submenu). */
    Menu menu, current;
    private Menu helpMenu;
    OptionItem resumeItem, trackItem, menuMusicItem, gameMusicItem, physicsItem, helpItem, exitItem;

    public Layout(Micro micro) {
        this.micro = micro;
    }

    public void setGame(Game game) {
        this.game = game;
    }

    /** The last loading step: the menu is built once here. */
    public void setLevel(Level level) {
        this.level = level;
        Texts t = micro.texts;
        // Added here, so the menu command exists only once loading is done.
        menuCommand = new Command(t.menu, Command.SCREEN, 1);
        addCommand(menuCommand);
        TextLine.setDefaultFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        // Help lines wrap 16 narrower than the screen, for the menu's frame and indent.
        TextLine.setMaxSize(getWidth() - 16, getHeight());

        menu = new Menu(t.menu, micro, null, null);
        // Needs the game's tracks, set at loading stage 1.
        String[] names = new String[game.getTrackCount()];
        for (int i = 0; i < names.length; i++)
            names[i] = game.getTrack(i).Name;
        String[] onOff = {t.on, t.off};
        resumeItem = new OptionItem(t.resume, 0, this, null, false, micro, null, true);
        trackItem = new OptionItem(t.track, 0, this, names, false, micro, menu, false);
        // Value 0 is on, 1 off, in onOff's order; onItemSelected reads it back the same way.
        menuMusicItem = new OptionItem(t.menuMusic, micro.menuMusicOn ? 0 : 1, this, onOff, true, micro, menu, false);
        gameMusicItem = new OptionItem(t.gameMusic, micro.gameMusicOn ? 0 : 1, this, onOff, true, micro, menu, false);
        // physicsLoops 1 to 4 shows as value 0 to 3; onItemSelected adds 1 back.
        physicsItem = new OptionItem(t.physics, micro.physicsLoops - 1, this, new String[] {"1", "2", "3", "4"},
                false, micro, menu, false);
        helpItem = new OptionItem(t.help, 0, this, null, false, micro, null, true);
        exitItem = new OptionItem(t.exit, 0, this, null, false, micro, null, true);
        menu.addItem(resumeItem);
        menu.addItem(trackItem);
        menu.addItem(menuMusicItem);
        menu.addItem(gameMusicItem);
        menu.addItem(physicsItem);
        menu.addItem(helpItem);
        menu.addItem(exitItem);

        // Its parent is the menu, so going back from the help returns there.
        helpMenu = new Menu(t.help, micro, menu, null);
        TextLine[] lines = TextLine.split(t.helpText, micro);
        for (int i = 0; i < lines.length; i++)
            helpMenu.addItem(lines[i]);
        current = menu;
    }

    /** Screen position of the bike: x = -dx, y = dy. */
    public void setOffset(int dx, int dy) {
        bikeX = -dx;
        bikeY = dy;
    }

    /** 1 to 3: the splash screens while loading; 0: the game. */
    public void setPhase(int phase) {
        this.phase = phase;
        splash = null;
        if (phase > 0) {
            try {
                // splash1.png to splash3.png. Without the image the screen stays white.
                splash = Image.createImage(Micro.openResource("splash" + phase + ".png"));
            } catch (Exception e) {
            }
        }
        repaint();
    }

    /** The menu opens over the canvas: the game is not drawn, the menu starts at its top. */
    public void hideGame() {
        gameShown = false;
        current = menu;
        // Only tracks up to level.opened are enabled; the current track is selected.
        trackItem.setEnabledLimit(level.opened);
        trackItem.setSelected(level.getIndex());
        repaint();
    }

    public void showGame() {
        gameShown = true;
        repaint();
    }

    public void showMessage(String text, int ms) {
        message = text;
        messageEnd = System.currentTimeMillis() + ms;
    }

    public void refreshScreen() {
        repaint();
        serviceRepaints();
    }

    /** A track that exists: after the last, the first. */
    public int getIndexFor(int i) {
        int n = game.getTrackCount();
        // Negative indices wrap too: with n = 5, -1 gives 4 and 7 gives 2. With no tracks, 0.
        return n == 0 ? 0 : (i % n + n) % n;
    }

    protected void paint(Graphics g) {
        int w = getWidth(), h = getHeight();
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, w, h);
        if (phase != 0) {
            if (splash != null)
                g.drawImage(splash, w / 2, h / 2, Graphics.HCENTER | Graphics.VCENTER);
            return;
        }
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
        // Nothing of the game is drawn before the first updateFrame sets frameTrack.
        if (gameShown && game != null && game.frameTrack != null)
            paintGame(g, w, h);
        if (Micro.inMenu && current != null)
            current.paint(g);
    }

    private void paintGame(Graphics g, int w, int h) {
        float[] f = game.frame;
        MyLevel t = game.frameTrack;
        // world to screen: sx = ox + x, sy = oy - y, the bike's centre at (bikeX, bikeY)
        int ox = bikeX - (int) ((f[0] + f[2]) / 2), oy = bikeY + (int) ((f[1] + f[3]) / 2);
        g.setColor(0, 128, 0);
        for (int k = 0; k + 1 < t.nPoints; k++)
            g.drawLine(ox + t.pPoints[k].x, oy - t.pPoints[k].y, ox + t.pPoints[k + 1].x, oy - t.pPoints[k + 1].y);
        g.setColor(0, 0, 255);
        g.drawLine(ox + t.x0 - 5, oy - t.y0, ox + t.x0 + 5, oy - t.y0);
        g.drawLine(ox + t.x0, oy - t.y0 - 5, ox + t.x0, oy - t.y0 + 5);
        g.setColor(255, 0, 0);
        g.drawLine(ox + t.EndX, 0, ox + t.EndX, h);

        int[] s = new int[6];
        for (int i = 0; i < 3; i++) {
            s[2 * i] = ox + (int) f[2 * i];
            s[2 * i + 1] = oy - (int) f[2 * i + 1];
        }
        int r = (int) Game.WHEEL_R, hr = (int) Game.HEAD_R;
        g.setColor(0, 0, 0);
        g.drawArc(s[0] - r, s[1] - r, 2 * r, 2 * r, 0, 360);
        g.drawArc(s[2] - r, s[3] - r, 2 * r, 2 * r, 0, 360);
        g.drawLine(s[0], s[1], s[2], s[3]);
        g.drawLine((s[0] + s[2]) / 2, (s[1] + s[3]) / 2, s[4], s[5]);
        g.drawLine(s[2], s[3], s[4], s[5]);
        g.fillArc(s[4] - hr, s[5] - hr, 2 * hr, 2 * hr, 0, 360);

        long ms = micro.gameTime;
        // gameTime in ms: 12345 shows as 12.34, 12050 as 12.05 (a single digit gets a leading 0).
        String hundredths = Long.toString(ms % 1000 / 10);
        g.drawString(ms / 1000 + (hundredths.length() < 2 ? ".0" : ".") + hundredths, w - 4, 4,
                Graphics.TOP | Graphics.RIGHT);
        if (message != null && System.currentTimeMillis() < messageEnd)
            g.drawString(message, w / 2, h / 3, Graphics.TOP | Graphics.HCENTER);
    }

    private int action(int keyCode) {
        try {
            // getGameAction throws for a code that is not a valid key; 0 matches none of the
            // actions.
            return getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            return 0;
        }
    }

    protected void keyPressed(int keyCode) {
        // Keys are ignored until loading is done.
        if (!micro.initialized)
            return;
        if (Micro.inMenu) {
            menuKey(keyCode);
            repaint();
        } else if (keyCode == SOFT_LEFT || keyCode == SOFT_RIGHT) {
            micro.switchGameToMenu();
        } else {
            game.setKey(action(keyCode), true);
        }
    }

    protected void keyReleased(int keyCode) {
        if (micro.initialized && !Micro.inMenu)
            game.setKey(action(keyCode), false);
    }

    /** Up and down move the focus; fire or 5, 6 or right, 4 or left act; 0 or a soft key: back. */
    private void menuKey(int keyCode) {
        int a = action(keyCode);
        // The back keys are checked first, so a soft key or 0 that also maps to a game action
        // still means back.
        if (keyCode == SOFT_LEFT || keyCode == SOFT_RIGHT || keyCode == CLEAR || keyCode == KEY_NUM0) {
            if (current.getParent() != null)
                current = current.getParent();
            else
                micro.switchMenuToGame();
        } else if (a == UP) {
            current.moveFocus(-1);
        } else if (a == DOWN) {
            current.moveFocus(1);
        } else if (a == FIRE || keyCode == KEY_NUM5) {
            // 1 selects, 2 next value, 3 previous value, as MenuItem.handleKey.
            current.handleKey(1);
        } else if (a == RIGHT || keyCode == KEY_NUM6) {
            current.handleKey(2);
        } else if (a == LEFT || keyCode == KEY_NUM4) {
            current.handleKey(3);
        }
    }

    public void commandAction(Command c, Displayable d) {
        if (c == menuCommand && !Micro.inMenu)
            micro.switchGameToMenu();
    }

    public void onItemSelected(MenuItem item) {
        if (item == resumeItem) {
            micro.switchMenuToGame();
        } else if (item == exitItem) {
            Micro.running = false;
        } else if (item == helpItem) {
            current = helpMenu;
        } else if (item == menuMusicItem) {
            // Value 0 is on.
            micro.menuMusicOn = menuMusicItem.getSelected() == 0;
        } else if (item == gameMusicItem) {
            micro.gameMusicOn = gameMusicItem.getSelected() == 0;
        } else if (((OptionItem) item).consumeChanged()) {
            // key 1 on a list: its submenu of values
            current = ((OptionItem) item).getItemMenu();
        } else if (item == physicsItem) {
            // Value 0 to 3 back to 1 to 4 loops.
            micro.setPhysicsLoops(physicsItem.getSelected() + 1);
        } else if (trackItem.getSelected() <= trackItem.getEnabledIndex()) {
            // a track not open yet stays marked and is not played
            level.syncIndex(trackItem.getSelected());
        }
        repaint();
    }

    /** A submenu's choice was made: back to its parent menu. */
    public void onChildChanged(Menu menu, boolean refresh) {
        current = menu;
        if (refresh)
            repaint();
    }

    public void onReset() {
    }
}
