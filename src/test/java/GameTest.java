import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.rules.Timeout;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** "Играть": Micro's loop over Layout, Game and Level, on tracks of the test's own. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {
	/**
	 * The limit covers the whole class, since await and the polling loops have no bound of their
	 * own.
	 */
	@ClassRule
	public static Timeout timeout = Timeout.seconds(60);
	static Micro micro;

	/** A track from x, y pairs; the start at (-40, 16). */
	static MyLevel track(int endX, int... p) {
		MyLevel l = new MyLevel();
		// The name counts the ints given: two points give "T4".
		l.Name = "T" + p.length;
		l.x0 = -40;
		l.y0 = 16;
		l.EndX = endX;
		l.nPoints = (short) (p.length / 2);
		l.pPoints = new POINT2[l.nPoints];
		for (int i = 0; i < l.nPoints; i++) {
			l.pPoints[i] = new POINT2();
			l.pPoints[i].x = p[2 * i];
			l.pPoints[i].y = p[2 * i + 1];
		}
		return l;
	}

	/** Starts Micro with the tracks as league 0 of the editor's data and chooses "Играть". */
	static Micro play(MyLevel... tracks) throws Exception {
		Headless.main(new String[] { "--usesystemclassloader", "Micro" });
		Micro m = (Micro) MIDletBridge.getCurrentMIDlet();
		// as a user would: after startApp, once Micro's own thread has found no game to play
		Field t = Micro.class.getDeclaredField("gameThread");
		t.setAccessible(true);
		while (t.get(m) == null)
			Thread.sleep(5);
		((Thread) t.get(m)).join();
		for (int i = 0; i < 3; i++) {
			m.mRemix.pLeague[i] = new MyLeague();
			// Leagues 1 and 2 get empty arrays, not null, so nLvl is 0.
			m.mRemix.pLeague[i].pLevels = i == 0 ? tracks : new MyLevel[0];
			m.mRemix.pLeague[i].nLvl = m.mRemix.pLeague[i].pLevels.length;
		}
		t = Remix.class.getDeclaredField("CMD_PLAY");
		t.setAccessible(true);
		m.mRemix.commandAction((Command) t.get(null), m.mRemix.mPlay);
		// index stays below 0 until a track is chosen.
		while (!m.initialized || m.game.getIndex() < 0)
			Thread.sleep(20);
		return m;
	}

	@BeforeClass
	public static void start() throws Exception {
		// a flat track with the finish at 100, then one with a wall at 60
		micro = play(track(100, -100, 0, 400, 0), track(1000, -100, 0, 60, 0, 60, 60, 400, 60));
	}

	static void await(String message) throws InterruptedException {
		while (!message.equals(micro.gameCanvas.message))
			Thread.sleep(2);
	}

	static void throttle() {
		micro.gameCanvas.keyPressed(micro.gameCanvas.getKeyCode(Canvas.UP));
	}

	@Test
	public void a_ridesToTheFinishThenIntoAWall() throws Exception {
		Level level = micro.level;
		// Without a key for 300 ms, the game time must still be 0.
		Thread.sleep(300);
		assertEquals(0, micro.gameTime);
		throttle();
		await("Закончил");
		assertTrue(micro.game.goalScored);
		// After the finish the game moves to track 1. The status shows the score with 3 lives, and
		// after the crash with 2.
		while (micro.game.getIndex() != 1)
			Thread.sleep(5);
		assertEquals(1, level.getIndex());
		int score = level.getScore();
		assertTrue(score > 0);
		assertEquals(micro.texts.formatStatus(score, 3), micro.gameCanvas.message);

		throttle();
		await("Разбился!");
		await(micro.texts.formatStatus(score, 2));
		assertEquals(1, micro.game.getIndex());
	}

	static float ground(MyLevel t, float x) {
		int k = 0;
		// x must lie below the last point's x, or k runs past the array. Between (0, 0) and (40,
		// 15), x = 20 gives 7.5.
		while (t.pPoints[k + 1].x < x)
			k++;
		POINT2 a = t.pPoints[k], b = t.pPoints[k + 1];
		return a.y + (b.y - a.y) * (x - a.x) / (b.x - a.x);
	}

	@Test
	public void b_rules() throws Exception {
		// standing until a driving key; then the wheels never below a bumpy track, leaning or not
		MyLeague league = new MyLeague();
		league.nLvl = 1;
		league.pLevels = new MyLevel[] { track(900, -100, 0, 0, 0, 40, 15, 80, 0, 120, 15, 160, -10, 1000, -10) };
		Game g = new Game(micro.texts);
		g.setTracks(new MyLeague[] { league });
		g.setMode(1);
		g.setIndex(0);
		g.updateFrame();
		float[] standing = g.frame;
		// FIRE alone puts the game in state 4 and leaves the frame as it was.
		g.setKey(Canvas.FIRE, true);
		assertEquals(4, g.getState());
		g.updateFrame();
		assertArrayEquals(standing, g.frame, 0f);
		g.setKey(Canvas.UP, true);
		for (int i = 0; i < 300 && g.getState() == 0; i++) {
			// RIGHT is held for 6 of every 40 frames, so the bike leans in short bursts.
			g.setKey(Canvas.RIGHT, i % 40 < 6);
			g.updateFrame();
			// The frame holds each wheel's x and y at 0, 1 and 2, 3. A wheel centre may sink 0.5
			// below ground plus radius.
			for (int w = 0; w < 4; w += 2)
				assertTrue(g.frame[w + 1] >= ground(league.pLevels[0], g.frame[w]) + Game.WHEEL_R - 0.5f);
		}
		assertEquals(1, g.getState());

		// the live run: a slow finish adds nothing, and the index moves on; Micro's loop follows
		Level level = micro.level;
		// A time of 100000 makes the finish slow. isFinished reports a finish only once, then the
		// index and opened move to 2.
		level.setTime(100000);
		level.setPhase(2);
		assertTrue(level.isFinished());
		assertFalse(level.isFinished());
		assertEquals(2, level.getIndex());
		assertEquals(2, level.opened);
		// past the last track the first; the game and the level agree
		while (level.getIndex() != 0 || micro.game.getIndex() != 0)
			Thread.sleep(5);
		assertTrue(level.getScore() > 0);
		// out of lives (2 left after the crash): the run starts over
		level.syncIndex(1);
		level.onCrash();
		assertEquals(1, level.getLives());
		level.onCrash();
		assertEquals(3, level.getLives());
		assertEquals(0, level.getScore());
		assertEquals(0, level.getIndex());
	}

	static int gameLoops() {
		int n = 0;
		// Every running Micro.run loop shows one frame in its thread's stack, so the sum counts
		// loops.
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
			for (StackTraceElement e : stack)
				if (e.getClassName().equals("Micro") && e.getMethodName().equals("run"))
					n++;
		return n;
	}

	@Test
	public void c_pauseAndResumeKeepOneGameLoop() throws Exception {
		assertEquals(1, gameLoops());
		// as MicroEmulator's window does when it is iconified and restored
		MIDletAccess access = MIDletBridge.getMIDletAccess(micro);
		access.pauseApp();
		access.startApp();
		// This gives a second loop time to start if resuming spawned one.
		Thread.sleep(300);
		assertEquals(1, gameLoops());
	}
}
