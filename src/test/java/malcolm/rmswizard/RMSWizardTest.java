/*
 * Runs the RMSWizard MIDlet in MicroEmulator's headless phone and drives it as a user would. The
 * tests cover the list of record stores, saving one or every store to .rsb files or a tar archive,
 * restoring from them, and the error alert shown for bad input. start wipes the emulated c:
 * directory and creates stores a and b, each with a deleted record. The helpers issue commands
 * straight to the MIDlet and poll the Display until the screen changes. Since the test order is
 * not fixed, every test that alters stores compares a dump from before and after, and returns to
 * the list with no selection.
 */
package malcolm.rmswizard;

import static org.junit.Assert.*;

import java.io.*;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.*;
import javax.microedition.lcdui.*;
import javax.microedition.lcdui.List;
import javax.microedition.rms.*;
import malcolm.tar.*;
import org.junit.*;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.impl.ui.CommandManager;

public class RMSWizardTest {
	static File dir = new File(System.getProperty("user.home"), ".microemulator/filesystem/c:");
	static RMSWizard w;
	static Display d;
	static List list;
	static Form form;
	static TextField field;

	@BeforeClass
	public static void start() throws Exception {
		// sel is emptied first because File.delete cannot remove a non-empty directory. The loop
		// over dir then also removes sel itself, which is why it is created again.
		new File(dir, "sel").mkdirs();
		for (File f : new File(dir, "sel").listFiles()) f.delete();
		for (File f : dir.listFiles()) f.delete();
		new File(dir, "sel").mkdir();
		Headless.main(new String[]{"--usesystemclassloader", "--impl", "org.microemu.cldc.file.FileSystem", "malcolm.rmswizard.RMSWizard"});
		w = (RMSWizard) MIDletBridge.getCurrentMIDlet();
		d = Display.getDisplay(w);
		// Store a gets records 1 to 4 and loses record 2, and b gets 1 to 5 and loses record 4, so
		// both have a gap to keep.
		fill("a", 4, 2);
		fill("b", 5, 4);
		form = (Form) get("pathForm");
		w.startApp(); // again, as a resume does, now that the stores are there (the headless phone keeps them in memory)
		// After the second start the path form must still hold one item.
		assertEquals(1, form.size());
		list = (List) get("storeList");
		field = (TextField) get("pathField");
		// Waits up to 200 × 25 ms, which is 5 seconds, for the store list to become the current
		// screen.
		for (int i = 0; i < 200 && d.getCurrent() != list; i++) Thread.sleep(25);
	}

	static void fill(String name, int count, int gap) throws Exception {
		RecordStore r = RecordStore.openRecordStore(name, true);
		// Each record is two bytes, its id followed by 7, so record 3 is [3, 7].
		for (int i = 1; i <= count; i++) r.addRecord(new byte[]{(byte) i, 7}, 0, 2);
		r.deleteRecord(gap);
		r.closeRecordStore();
	}

	static Object get(String name) throws Exception {
		// Reads a private field of the running MIDlet by its name.
		Field f = RMSWizard.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(w);
	}

	static Displayable await(Displayable old) throws Exception {
		// Returns the new screen, or the old one after 5 seconds, which the callers' assertSame
		// then rejects.
		for (int i = 0; i < 200 && d.getCurrent() == old; i++) Thread.sleep(25);
		return d.getCurrent();
	}

	/** The user picks the command on the list, types the path and confirms; returns the screen after. */
	static Displayable go(String command, String path) throws Exception {
		Command c = (Command) get(command);
		// The command on the list only opens the path form. The same command sent from the form
		// carries out the action.
		w.commandAction(c, list);
		assertSame(form, await(list));
		field.setString(path);
		w.commandAction(c, form);
		return await(form);
	}

	static void dismiss(Alert a) throws Exception {
		// Sends the dismiss command the way the emulator does when the user closes an alert.
		MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(Alert.DISMISS_COMMAND, a);
		assertSame(list, await(a));
	}

	static void error(String command, String path, String text) throws Exception {
		Alert a = (Alert) go(command, path);
		assertEquals("Произошла ошибка", a.getTitle());
		// Checks the alert has the error title and that its text begins with the expected prefix,
		// usually an exception class name.
		assertTrue(a.getString(), a.getString().startsWith(text));
		dismiss(a);
	}

	/**
	 * Prints each store, sorted by name, as its name, its record count, then each id from 1 to the
	 * next id minus one, as bytes or "gap". For example, a gives "a3 [1, 7] gap [3, 7] [4, 7]".
	 * Equal dumps therefore also mean the gaps and the next id match.
	 */
	static String dump() throws Exception {
		StringBuffer s = new StringBuffer();
		String[] names = RecordStore.listRecordStores();
		Arrays.sort(names);
		for (String n : names) {
			RecordStore r = RecordStore.openRecordStore(n, false);
			s.append(n).append(r.getNumRecords());
			for (int i = 1; i < r.getNextRecordID(); i++) {
				try {
					s.append(' ').append(Arrays.toString(r.getRecord(i)));
				} catch (InvalidRecordIDException e) {
					s.append(" gap");
				}
			}
			r.closeRecordStore();
			s.append('\n');
		}
		return s.toString();
	}

	/**
	 * Builds the exact bytes the wizard should write for one store: a four-byte int, the text
	 * "Store Backup", then the store's own serialisation.
	 */
	static byte[] backup(String name) throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(b);
		o.writeInt(0xFADEDEAD);
		o.write("Store Backup".getBytes());
		o.write(RecordStoreIO.toByteArray(name));
		return b.toByteArray();
	}

	static void tar(String file, String[] names, byte[][] data) throws Exception {
		Vector v = new Vector();
		// Each entry is named after its store with .rsb added, which is the form the restore
		// reads.
		for (int i = 0; i < names.length; i++) v.addElement(new TarFile(names[i] + ".rsb", new Date(), null, data[i]));
		DataOutputStream o = new DataOutputStream(new FileOutputStream(new File(dir, file)));
		new TarPacker(o, v).packFiles();
		o.close();
	}

	@Test
	public void listShowsAllStoresMultipleChoice() {
		assertEquals("Хранилища", list.getTitle());
		assertEquals(new HashSet(Arrays.asList("a", "b")), new HashSet(Arrays.asList(list.getString(0), list.getString(1))));
		// Both flags stay set only on a multiple-choice list; an exclusive list would report one.
		// They are cleared so the other tests start with nothing selected.
		list.setSelectedFlags(new boolean[]{true, true});
		assertEquals(2, list.getSelectedFlags(new boolean[2]));
		list.setSelectedFlags(new boolean[2]);
	}

	@Test
	public void saveAllPacksEveryStoreIntoTar() throws Exception {
		// The path c:/all produces all.tar, with one entry per store, each byte for byte the same
		// as backup.
		assertSame(list, go("saveAllCommand", "c:/all"));
		TarParser p = new TarParser(new DataInputStream(new FileInputStream(new File(dir, "all.tar"))), false);
		String[] names = RecordStore.listRecordStores();
		assertEquals(names.length, p.getFileNames().size());
		for (String n : names) {
			Enumeration e = p.getSelectedFiles(new Vector(Arrays.asList(n + ".rsb")));
			assertArrayEquals(backup(n), ((TarFile) e.nextElement()).getData());
		}
	}

	@Test
	public void saveSelectedWritesEachChosenStore() throws Exception {
		list.setSelectedFlags(new boolean[2]);
		// Opens the command menu and picks the entry by its label, as a user does, instead of
		// calling commandAction directly.
		CommandManager.getInstance().commandAction(CommandManager.CMD_MENU); // as the user: the menu, on the event thread
		List menu = (List) await(list);
		for (int i = 0; i < menu.size(); i++) if (menu.getString(i).equals("Сох. выд.")) menu.setSelectedIndex(i, true);
		CountDownLatch done = new CountDownLatch(1);
		d.callSerially(() -> {
			MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(List.SELECT_COMMAND, menu);
			// The inner callSerially runs after the screens queued by the selection, so the latch
			// releases only once the alert is current.
			d.callSerially(done::countDown); // after the screens that selection queued
		});
		done.await(5, TimeUnit.SECONDS);
		Alert a = (Alert) d.getCurrent();
		assertEquals("Ничего не выбрано", a.getTitle());
		dismiss(a);

		// The list order is not fixed, so the index of b is looked up.
		int b = list.getString(0).equals("b") ? 0 : 1;
		list.setSelectedIndex(b, true);
		assertSame(list, go("saveSelectedCommand", "c:/sel"));
		list.setSelectedIndex(b, false);
		assertArrayEquals(backup("b"), Files.readAllBytes(new File(dir, "sel/b.rsb").toPath()));
		// Only the chosen store is written: b is there and a is not.
		assertFalse(new File(dir, "sel/a.rsb").exists());
	}

	@Test
	public void restoreBringsOneStoreBack() throws Exception {
		String before = dump();
		// The file is written before the store is deleted, so the restore must rebuild a with its
		// gap and its record ids.
		Files.write(new File(dir, "a.rsb").toPath(), backup("a"));
		RecordStore.deleteRecordStore("a");
		assertSame(list, go("restoreCommand", "c:/a.rsb"));
		assertEquals(before, dump());
	}

	@Test
	public void restoreAllBringsEveryStoreBack() throws Exception {
		String before = dump();
		tar("r.tar", new String[]{"a", "b"}, new byte[][]{backup("a"), backup("b")});
		RecordStore.deleteRecordStore("a");
		// Changing record 1 of b checks that the archive restore also overwrites a store that
		// still exists.
		RecordStore r = RecordStore.openRecordStore("b", false);
		r.setRecord(1, new byte[1], 0, 1);
		r.closeRecordStore();
		assertSame(list, go("restoreArchiveCommand", "c:/r.tar"));
		assertEquals(before, dump());
	}

	@Test
	public void missingOrBadFileShowsErrorThenList() throws Exception {
		error("restoreCommand", "c:/none.rsb", "java.io.FileNotFoundException:");
		// The alert shows the exception class, a colon and a line break, and then the message.
		String bad = InvalidRMSDataException.class.getName() + ":\nMagic strings doesn't match";
		Files.write(new File(dir, "bad.rsb").toPath(), "no backup here".getBytes());
		error("restoreCommand", "c:/bad.rsb", bad);
		byte[] b = backup("a");
		// Offset 15 is the four bytes of the int plus 11, the last letter of the magic text.
		b[15]++; // "Store Backuq"
		tar("bad.tar", new String[]{"a"}, new byte[][]{b});
		String before = dump();
		error("restoreArchiveCommand", "c:/bad.tar", bad);
		// A bad entry must leave every store as it was.
		assertEquals(before, dump());
		byte[] t = Files.readAllBytes(new File(dir, "bad.tar").toPath());
		// The first byte of the name field changes, so the checksum stored in the header no longer
		// matches.
		t[0]++; // a damaged header
		Files.write(new File(dir, "bad.tar").toPath(), t);
		error("restoreArchiveCommand", "c:/bad.tar", InvalidRMSDataException.class.getName() + ":\nStored checksum");
	}

	@Test
	public void backupRoundTripKeepsRecordsAndGaps() throws Exception {
		RecordStore r = RecordStore.openRecordStore("c", true);
		// Record 1 is empty, and records 2 to 6 hold 2 to 6 zero bytes. Deleting 3 and 4 leaves
		// ids 1, 2, 5 and 6, to check that empty records and inner gaps survive.
		r.addRecord(null, 0, 0);
		for (int i = 2; i <= 6; i++) r.addRecord(new byte[i], 0, i);
		r.deleteRecord(3);
		r.deleteRecord(4);
		r.closeRecordStore();
		String before = dump();
		byte[] b = RecordStoreIO.toByteArray("c");
		RecordStore.deleteRecordStore("c");
		RecordStoreIO.createStore(b);
		assertEquals(before, dump());
		// Deleted again, so the other tests see only a and b.
		RecordStore.deleteRecordStore("c");
	}
}
