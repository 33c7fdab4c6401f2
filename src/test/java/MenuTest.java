/*
 * Drives the game's menu as a player would, by feeding keyPressed with key codes taken from the
 * canvas's game actions and with the left soft key. One game, started with two tracks, is shared
 * by all tests, and each test checks the state those keys change. The tests run in name order
 * because a_ plays that shared game and then exits it, while the later tests use it only as a
 * context for new menu items.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.rules.Timeout;
import org.junit.runners.MethodSorters;

/** The in-game menu as Layout builds it, driven by the canvas's keys. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
	/**
	 * Bounds the whole class, so a polling loop that waits for a game thread that never gets there
	 * fails the run instead of hanging it.
	 */
	@ClassRule
	public static Timeout timeout = Timeout.seconds(60);
	static Micro micro;
	static Layout canvas;

	@BeforeClass
	public static void start() throws Exception {
		micro = GameTest.play(GameTest.track(100, -100, 0, 400, 0), GameTest.track(200, -100, 0, 400, 0));
		canvas = micro.gameCanvas;
	}

	/**
	 * Converts the game action into the device key code first, as a real key press would arrive.
	 */
	static void press(int action, int times) {
		for (int i = 0; i < times; i++)
			canvas.keyPressed(canvas.getKeyCode(action));
	}

	static void soft() {
		// The same key both closes the menu and reopens it, as the steps below use it.
		canvas.keyPressed(Layout.SOFT_LEFT);
	}

	@Test
	public void a_entriesByKeys() throws Exception {
		// a pause by the phone opens the menu, as the menu key does below
		micro.pauseApp();
		assertTrue(Micro.inMenu);
		assertSame(canvas.menu, canvas.current);
		// Four steps down and one right change an option, and the expected 3 depends on the order
		// of the entries Layout builds.
		press(Canvas.DOWN, 4);
		press(Canvas.RIGHT, 1);
		assertEquals(3, micro.physicsLoops);
		press(Canvas.UP, 2);
		press(Canvas.FIRE, 1);
		assertFalse(micro.menuMusicOn);
		assertTrue(micro.gameMusicOn);

		// the track: its submenu, the second track; locked, so the level keeps the first
		press(Canvas.UP, 1);
		press(Canvas.FIRE, 1);
		assertSame(canvas.trackItem.getItemMenu(), canvas.current);
		press(Canvas.DOWN, 1);
		press(Canvas.FIRE, 1);
		assertSame(canvas.menu, canvas.current);
		// The choice is kept at index 1, but the level stays at 0 because that track is not yet
		// opened.
		assertEquals(1, canvas.trackItem.getSelected());
		assertEquals(0, micro.level.getIndex());
		soft();
		assertFalse(Micro.inMenu);

		// once open, the choice is the track played
		micro.level.opened = 1;
		soft();
		press(Canvas.FIRE, 1);
		press(Canvas.DOWN, 1);
		press(Canvas.FIRE, 1);
		assertEquals(1, micro.level.getIndex());
		soft();
		// The game thread switches tracks on its own, so this polls until it reports track 1.
		while (micro.game.getIndex() != 1)
			Thread.sleep(5);

		// exit ends the loop, and Micro destroys itself
		soft();
		press(Canvas.DOWN, 5);
		press(Canvas.FIRE, 1);
		// running drops at once, but quitting is set later on another thread, hence the polling.
		assertFalse(Micro.running);
		while (!micro.quitting)
			Thread.sleep(5);
	}

	@Test
	public void b_focusSkipsTextLines() {
		Menu m = new Menu("m", micro, null, null);
		m.addItem(new TextLine("a", micro));
		m.addItem(new OptionItem("b", 0, null, null, false, micro, null, true));
		m.addItem(new TextLine("c", micro));
		m.addItem(new OptionItem("d", 0, null, null, false, micro, null, true));
		m.addItem(new TextLine("e", micro));
		// Focus starts on the first focusable item, index 1, because index 0 is a text line; down
		// moves 1 to 3, a second down stays on 3 because only a text line follows, and two ups go
		// from 3 back to 1.
		assertEquals(1, m.focus);
		m.moveFocus(1);
		assertEquals(3, m.focus);
		m.moveFocus(1);
		assertEquals(3, m.focus);
		m.moveFocus(-1);
		m.moveFocus(-1);
		assertEquals(1, m.focus);
	}

	@Test
	public void c_splitFitsTheWidth() throws Exception {
		Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		TextLine.setDefaultFont(font);
		// Limits each line to 100 pixels in the small plain system font set above; the private
		// text field is read through reflection.
		TextLine.setMaxSize(100, 100);
		TextLine[] lines = TextLine.split(micro.texts.helpText, micro);
		assertTrue(lines.length > 3);
		Field f = TextLine.class.getDeclaredField("text");
		f.setAccessible(true);
		StringBuffer all = new StringBuffer();
		for (int i = 0; i < lines.length; i++) {
			String s = (String) f.get(lines[i]);
			// Only the trimmed width is checked, because trailing blanks may stay on a line; the
			// joined lines must equal the source, so split drops no characters and adds none.
			assertTrue(s, font.stringWidth(s.trim()) <= 100);
			all.append(s);
		}
		assertEquals(micro.texts.helpText, all.toString());
	}

	@Test
	public void d_toggleWithoutLabelsKeepsItsState() {
		// Even with null labels, the item keeps the selected value 1 it was given.
		OptionItem off = new OptionItem("t", 1, null, null, true, micro, null, false);
		assertEquals(1, off.getSelected());
	}
}
