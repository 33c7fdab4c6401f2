/*
 * Packs TarFile entries with TarPacker into bytes and reads them back with TarParser in both of
 * its modes: full, when the flag is false, and fast, when it is true. The system tar command
 * checks that the packed archive is one a standard tar can list. Other tests check that a read
 * error during parsing reaches the caller unchanged, and that full mode rejects a header with a
 * bad checksum or a bad magic field.
 */
package malcolm.tar;

import static org.junit.Assert.*;

import java.io.*;
import java.nio.file.Files;
import java.util.*;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import org.junit.Test;
import org.microemu.app.Headless;

public class TarTest {
	static byte[] pack(Vector files) throws Exception {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		new TarPacker(new DataOutputStream(o), files).packFiles();
		return o.toByteArray();
	}

	static TarParser parse(byte[] tar, boolean fast) throws Exception {
		return new TarParser(new DataInputStream(new ByteArrayInputStream(tar)), fast);
	}

	@Test
	public void roundTripInBothModes() throws Exception {
		Headless.main(new String[]{"--usesystemclassloader", "--impl", "org.microemu.cldc.file.FileSystem", "malcolm.rmswizard.RMSWizard"});
		File f = new File(System.getProperty("user.home"), ".microemulator/filesystem/c:/f.txt");
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), "hello world\n".getBytes());
		FileConnection fc = (FileConnection) Connector.open("file:///c:/f.txt");
		Vector v = new Vector();
		v.addElement(new TarFile(fc, "me"));
		fc.close();
		byte[] big = new byte[1024];
		// Seed 1 makes the random contents the same on every run.
		new Random(1).nextBytes(big);
		// The name is 120 letters plus "/big.bin", 128 characters in all, which is longer than the
		// 100-byte name field of a ustar header. The packer must therefore split it into a prefix
		// and the name "big.bin".
		String longName = new String(new char[120]).replace('\0', 'd') + "/big.bin";
		v.addElement(new TarFile(longName, new Date(), null, big));
		byte[] tar = pack(v);
		File t = new File(f.getParentFile(), "long.tar"), out = new File(f.getParentFile(), "long.txt");
		Files.write(t.toPath(), tar);
		// Needs a tar command on the PATH; its listing must show both names in full.
		new ProcessBuilder("tar", "tf", t.getPath()).redirectOutput(out).start().waitFor();
		assertEquals(Arrays.asList("f.txt", longName), Files.readAllLines(out.toPath()));
		for (int m = 0; m < 3; m++) {
			if (m == 2) // a size field with fewer digits, as other tars may write it: "14" NUL ...
				System.arraycopy(new byte[]{'1', '4', 0, 0, 0, 0, 0, 0, 0, 0, 0}, 0, tar, 124, 11);
			TarParser p = parse(tar, m > 0);
			Vector names = p.getFileNames();
			assertEquals("f.txt", names.elementAt(0));
			assertEquals(m == 0 ? longName : "big.bin", names.elementAt(1)); // fast mode skips the prefix
			// "F.TXT" still finds f.txt, so matching ignores case. "none" matches nothing and is
			// skipped, which leaves exactly two entries.
			Enumeration e = p.getSelectedFiles(new Vector(Arrays.asList("F.TXT", "none", names.elementAt(1))));
			assertEquals("hello world\n", new String(((TarFile) e.nextElement()).getData()));
			assertArrayEquals(big, ((TarFile) e.nextElement()).getData());
			assertFalse(e.hasMoreElements());
		}
	}

	@Test(timeout = 10000)
	public void readErrorEndsParsingInBothModes() throws Exception {
		Vector v = new Vector();
		v.addElement(new TarFile("a.rsb", new Date(0), "me", new byte[1000]));
		byte[] tar = pack(v);
		for (int m = 0; m < 2; m++) {
			// The stream gives the 512-byte header and 88 data bytes, then throws. The constructor
			// must pass that exception on in both modes, and the timeout catches a loop instead.
			InputStream in = new SequenceInputStream(new ByteArrayInputStream(tar, 0, 600), new InputStream() {
				public int read() throws IOException {
					throw new IOException("card removed");
				}
			});
			try {
				new TarParser(new DataInputStream(in), m > 0);
				fail();
			} catch (IOException e) {
				assertEquals("card removed", e.getMessage());
			}
		}
	}

	@Test
	public void corruptHeaderRejectedInFullMode() throws Exception {
		Vector v = new Vector();
		v.addElement(new TarFile("a.rsb", new Date(0), "me", new byte[3]));
		String[] faults = {"checksum", "Magic"};
		// Offset 0 is the first byte of the name, which breaks the checksum; offset 257 is the
		// ustar magic field.
		int[] at = {0, 257};
		for (int i = 0; i < 2; i++) {
			byte[] tar = pack(v);
			tar[at[i]]++;
			try {
				parse(tar, false);
				fail(faults[i]);
			} catch (ParseException e) {
				assertTrue(e.getMessage(), e.getMessage().contains(faults[i]));
			}
		}
	}
}
