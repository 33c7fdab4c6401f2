/*
 * Drives the level editor inside a headless MicroEmulator: one emulator started in openEditor
 * serves every test through the static remix and canvas. The tests run in name order and change
 * the shared tracks and record store, so each first sets the league, track and mode it needs. Keys
 * go to the canvas directly or through the emulator's display, and commands go through
 * Remix.commandAction with Command objects read by reflection.
 */
import static org.junit.Assert.*;

import java.io.InputStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** The level editor as the Micro MIDlet joins it: "Редачить" on the form, then Remix and MyCanvas. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EditorTest {
	static Remix remix;
	static MyCanvas canvas;

	@BeforeClass
	public static void openEditor() throws Exception {
		try {
			// Deleting the store first makes the editor load the shipped resource, which the first
			// test checks; the exception thrown when no store exists is ignored.
			RecordStore.deleteRecordStore("levels1.mrg");
		} catch (Exception e) {
		}
		Headless.main(new String[] { "--usesystemclassloader", "Micro" });
		remix = ((Micro) MIDletBridge.getCurrentMIDlet()).mRemix;
		// Each wait polls fields the MIDlet's own threads set: the form, then the canvas with
		// loading done, then the canvas shown.
		while (remix.fEdit == null)
			Thread.sleep(20);
		remix.commandAction(command("CMD_EDIT"), remix.mEdit);
		while (remix.mCanvas == null || remix.bLoading)
			Thread.sleep(20);
		canvas = remix.mCanvas;
		while (!canvas.isShown())
			Thread.sleep(20);
	}

	static Command command(String name) throws Exception {
		// The commands are private fields of Remix, so reflection reads them from the live
		// instance.
		Field f = Remix.class.getDeclaredField(name);
		f.setAccessible(true);
		return (Command) f.get(remix);
	}

	static void command(String name, Item item) throws Exception {
		remix.commandAction(command(name), item);
	}

	/**
	 * The boolean only selects this overload; the command is always sent with the canvas as its
	 * source.
	 */
	static void command(String name, boolean onCanvas) throws Exception {
		remix.commandAction(command(name), canvas);
	}

	static MyLevel level() {
		return remix.pLeague[remix.iCurLeague].pLevels[remix.iCurLvl];
	}

	/** Draws the editor once: paint selects the vertex under the centre cross. */
	static void paint() {
		canvas.paint(Image.createImage(canvas.getWidth(), canvas.getHeight()).getGraphics());
	}

	/**
	 * Pans the view so vertex k sits under the centre cross, at 100% zoom. A frame that the phone
	 * began on the old view would clear the selection when it ends, so the phone's pending frames
	 * are drawn, on the new view, before this one and the keys that follow.
	 */
	static void centreOn(int k) {
		canvas.Zoom = 100;
		// cX is set so that cX plus the vertex x is half the width (width 240 and x 100 give cX
		// 20); y enters with the opposite sign.
		canvas.cX = canvas.getWidth() / 2 - level().pPoints[k].x;
		canvas.cY = canvas.getHeight() / 2 + level().pPoints[k].y;
		canvas.serviceRepaints();
		paint();
	}

	static byte[] shipped() throws Exception {
		InputStream in = EditorTest.class.getResourceAsStream("/levels1.mrg");
		byte[] b = new byte[in.available()];
		new java.io.DataInputStream(in).readFully(b);
		return b;
	}

	@Test
	public void firstLoadReadsTheResourceAndStoresIt() throws Exception {
		RecordStore rs = RecordStore.openRecordStore("levels1.mrg", false);
		// Record 1 holds the shipped bytes unchanged after the first load.
		assertArrayEquals(shipped(), rs.getRecord(1));
		rs.closeRecordStore();
		// Every league has at least one track, and each track's point count matches its array.
		for (int i = 0; i < 3; i++) {
			assertTrue(remix.pLeague[i].nLvl > 0);
			for (int j = 0; j < remix.pLeague[i].nLvl; j++)
				assertEquals(remix.pLeague[i].pLevels[j].nPoints, remix.pLeague[i].pLevels[j].pPoints.length);
		}
		assertTrue(level().Name.length() > 0);
	}

	@Test
	public void viewPansZoomsAndMovesBetweenTracksAndLeagues() throws Exception {
		remix.iCurLeague = 0;
		remix.iCurLvl = 0;
		canvas.Mode = MyCanvas.MODE_VERTEX;
		canvas.Zoom = 100;
		int cX = canvas.cX;
		canvas.keyPressed(canvas.getKeyCode(Canvas.LEFT));
		assertEquals(cX + 10, canvas.cX);
		canvas.keyPressed(Canvas.KEY_STAR);
		assertEquals(90, canvas.Zoom);
		canvas.keyPressed(Canvas.KEY_NUM7);
		canvas.keyPressed(Canvas.KEY_NUM7);
		assertEquals(100, canvas.Zoom);

		// 1 and 3 stay within the league at both ends
		canvas.keyPressed(Canvas.KEY_NUM1);
		assertEquals(0, remix.iCurLvl);
		// nLvl + 1 presses of 3 are more than enough to reach the end, where the index stays at
		// the last track.
		for (int i = 0; i <= remix.pLeague[0].nLvl; i++)
			canvas.keyPressed(Canvas.KEY_NUM3);
		assertEquals(remix.pLeague[0].nLvl - 1, remix.iCurLvl);

		// Next league steps 0, 1, 2 and wraps back to 0.
		command("CMD_NEXTLEAGUE", true);
		command("CMD_NEXTLEAGUE", true);
		assertEquals(2, remix.iCurLeague);
		command("CMD_NEXTLEAGUE", true);
		assertEquals(0, remix.iCurLeague);

		command("CMD_GOTOSTART", true);
		// Go to start centres the start point with the same sums centreOn uses.
		assertEquals(canvas.w / 2 - level().x0, canvas.cX);
		assertEquals(canvas.h / 2 + level().y0, canvas.cY);
	}

	@Test
	public void insertAndDeleteKeepThePointCount() throws Exception {
		remix.iCurLeague = 1;
		remix.iCurLvl = 0;
		canvas.Mode = MyCanvas.MODE_VERTEX;
		int n = level().nPoints;
		POINT2 a = level().pPoints[3], b = level().pPoints[4];
		centreOn(3);
		// 5 inserts the midpoint of the selected vertex and the next one at index 4, pushing b to
		// 5: a.x 10 and b.x 21 give 15 by integer division.
		canvas.keyPressed(Canvas.KEY_NUM5);
		assertEquals(n + 1, level().nPoints);
		assertEquals(level().nPoints, level().pPoints.length);
		assertEquals((a.x + b.x) / 2, level().pPoints[4].x);
		assertSame(b, level().pPoints[5]);

		centreOn(4);
		// 0 deletes the selected vertex 4, the inserted one, so b is back at 4 and the count is n
		// again.
		canvas.keyPressed(Canvas.KEY_NUM0);
		assertEquals(n, level().nPoints);
		assertEquals(level().nPoints, level().pPoints.length);
		assertSame(b, level().pPoints[4]);
	}

	@Test
	public void keysMoveTheSelectedVertexAndTheViewFollows() throws Exception {
		remix.iCurLeague = 1;
		remix.iCurLvl = 1;
		canvas.Mode = MyCanvas.MODE_VERTEX;
		centreOn(5);
		POINT2 p = level().pPoints[5];
		int x = p.x, y = p.y;
		int[] keys = { Canvas.KEY_NUM2, Canvas.KEY_NUM2, Canvas.KEY_NUM6, Canvas.KEY_NUM6 };
		for (int i = 0; i < keys.length; i++) {
			// as the phone hands a key on, then a frame or more of its own painting
			MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keys[i]);
			Thread.sleep(100);
			assertEquals(5, canvas.vSel);
		}
		assertEquals(x + 10, p.x);
		assertEquals(y + 10, p.y);
	}

	@Test
	public void pauseBeforeAGameStaysOutOfTheMenu() throws Exception {
		// as MicroEmulator's window does when it is iconified and restored
		MIDletAccess access = MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet());
		// A pause and resume must not leave Micro flagged as in its menu.
		access.pauseApp();
		access.startApp();
		assertFalse(Micro.inMenu);
	}

	@Test
	public void saveAndLoadKeepEditsRenameAndCreatedTrack() throws Exception {
		remix.iCurLeague = 2;
		remix.iCurLvl = 1;
		canvas.Mode = MyCanvas.MODE_VERTEX;
		centreOn(5);
		int y = level().pPoints[5].y;
		// One press of 2 raises the selected vertex's y by 5.
		canvas.keyPressed(Canvas.KEY_NUM2);
		assertEquals(y + 5, level().pPoints[5].y);
		level().pPoints[7].x = level().pPoints[6].x - 1; // an x delta of -1
		int x0 = level().x0, endX = level().EndX;
		// Three # presses step through the modes back to vertex mode; the 6 and 4 between them
		// move the start right and the finish left by 5, as the asserts below check.
		canvas.keyPressed(Canvas.KEY_POUND);
		canvas.keyPressed(Canvas.KEY_NUM6);
		canvas.keyPressed(Canvas.KEY_POUND);
		canvas.keyPressed(Canvas.KEY_NUM4);
		canvas.keyPressed(Canvas.KEY_POUND);
		assertEquals(MyCanvas.MODE_VERTEX, canvas.Mode);
		assertEquals(x0 + 5, level().x0);
		assertEquals(endX - 5, level().EndX);

		command("CMD_LEVELNAME", true);
		remix.NameField.setString("Renamed");
		command("CMD_NAMEOK", remix.NameOK);

		remix.iCurLvl = 0;
		command("CMD_CREATELEVEL", true);
		// an empty field: the form stays, the track as it was
		POINT2[] points = level().pPoints;
		remix.PointsDist.setString("");
		command("CMD_LEVELOK", remix.LevelOK);
		assertSame(points, level().pPoints);
		remix.PointsDist.setString("200");
		command("CMD_LEVELOK", remix.LevelOK);
		assertEquals(30, level().nPoints);

		// References to the tracks before the reload, compared field by field with what LoadFile
		// reads back from the store.
		MyLevel[] before = { remix.pLeague[2].pLevels[0], remix.pLeague[2].pLevels[1] };
		command("CMD_SAVE", true);
		remix.LoadFile(false);
		for (int j = 0; j < 2; j++) {
			MyLevel was = before[j], now = remix.pLeague[2].pLevels[j];
			assertEquals(was.Name, now.Name);
			assertEquals(was.nPoints, now.nPoints);
			for (int k = 0; k < was.nPoints; k++) {
				assertEquals(was.pPoints[k].x, now.pPoints[k].x);
				assertEquals(was.pPoints[k].y, now.pPoints[k].y);
			}
		}
		assertEquals("Renamed", remix.pLeague[2].pLevels[1].Name);

		// "Сброс" brings the shipped tracks back, the stored ones stay
		command("CMD_LOADORIGINAL", true);
		// Loading the originals changes the name in memory, while reloading from the store shows
		// that the saved name was kept there.
		assertFalse("Renamed".equals(remix.pLeague[2].pLevels[1].Name));
		remix.LoadFile(false);
		assertEquals("Renamed", remix.pLeague[2].pLevels[1].Name);
	}
}
