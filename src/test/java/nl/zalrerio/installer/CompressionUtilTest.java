/*
 * Tests CompressionUtil together with ChunkPacker inside a JUnit temporary folder: its
 * command-line entry point, extraction of each chunk type, default execute permissions, how files
 * are split into compression sets, and how chunk entries are found in a jar. The static helpers
 * build input folders and single-file chunks, and InstallUnpackerTest reuses them to assemble
 * installer jars.
 */
package nl.zalrerio.installer;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CompressionUtilTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static File write(File folder, String relpath, String text) throws IOException {
		File file = new File(folder, relpath);
		// mkdirs lets relpath name subfolders, e.g. "sub/deep/data.dat" creates sub and sub/deep
		// first.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes("UTF-8"));
		return file;
	}

	static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}

	/** A folder of several files, some in subfolders, one of them empty. */
	static File makeApp(File parent, String name) throws IOException {
		// Of these six files, the three without a .txt or .dat ending (bin/run, start.sh, LICENSE)
		// are expected to come out executable after extraction.
		File app = new File(parent, name);
		write(app, "readme.txt", "read me");
		write(app, "sub/deep/data.dat", "some data");
		write(app, "sub/empty.txt", "");
		write(app, "bin/run", "#!/bin/sh");
		write(app, "start.sh", "echo start");
		write(app, "LICENSE", "free");
		return app;
	}

	/** A chunk of one file, written with getOutputStream and ChunkPacker. */
	static File packChunk(File folder, CompressionType ctype, String relpath, String text) throws IOException {
		Map<String, File> files = new LinkedHashMap<String, File>();
		files.put(relpath, write(folder, "src/" + relpath, text));
		File chunk = new File(folder, "chunk." + ctype.getFileExt());
		// ChunkPacker only flushes and never closes out, so the close below is what ends the
		// compressed stream and the file.
		OutputStream out = CompressionUtil.getOutputStream(ctype, new FileOutputStream(chunk));
		new ChunkPacker().packChunk(out, files, null);
		out.close();
		return chunk;
	}

	@Test
	public void packAndExtractFromCommandLine() throws IOException {
		File app = makeApp(tmp.getRoot(), "app");
		// Compressing the folder "app" is expected to write "app.xz" beside it in the folder's
		// parent, so XZ is the command-line default.
		CompressionUtil.main(new String[] {"-c", app.getPath()});
		File chunk = new File(tmp.getRoot(), "app.xz");
		assertTrue(chunk.isFile());

		File dst = tmp.newFolder("dst");
		CompressionUtil.main(new String[] {"-d", chunk.getPath(), dst.getPath()});
		for (String relpath : new String[] {"readme.txt", "sub/deep/data.dat", "sub/empty.txt", "bin/run", "start.sh", "LICENSE"}) {
			assertEquals(relpath, read(new File(app, relpath)), read(new File(dst, relpath)));
			// True exactly for bin/run, start.sh and LICENSE.
			boolean executable = !relpath.endsWith(".txt") && !relpath.endsWith(".dat");
			assertEquals(relpath, executable, new File(dst, relpath).canExecute());
		}
		// dst should hold readme.txt, sub, bin, start.sh and LICENSE: five top-level entries, so
		// any leftover temporary file would make six.
		assertEquals("no temp file stays", 5, dst.list().length);

		// Without a folder the files land beside the chunk.
		CompressionUtil.main(new String[] {"-d", chunk.getPath()});
		assertEquals("echo start", read(new File(tmp.getRoot(), "start.sh")));
	}

	@Test
	public void gzipAndUncompressedChunksExtract() throws IOException {
		for (CompressionType ctype : new CompressionType[] {CompressionType.GZIP, CompressionType.NONE}) {
			// Each pass writes chunk.gz, then chunk.raw, and extracts into its own folder named
			// GZIP or NONE, so the two runs cannot see each other's output.
			File chunk = packChunk(tmp.getRoot(), ctype, "a/b.txt", "bee");
			File dst = new File(tmp.getRoot(), ctype.name());
			CompressionUtil.main(new String[] {"-d", chunk.getPath(), dst.getPath()});
			assertEquals("bee", read(new File(dst, "a/b.txt")));
		}
	}

	@Test
	public void missingChunkFailsWithItsName() {
		try {
			CompressionUtil.main(new String[] {"-d", new File(tmp.getRoot(), "missing.xz").getPath()});
			// fail() throws AssertionError, which the IOException catch does not take, so the test
			// fails if main returns normally.
			fail();
		} catch (IOException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("missing.xz"));
		}
	}

	@Test
	public void setDefaultPermissionsByBinFolderAndExtension() throws IOException {
		// These cases expect a file directly inside a "bin" folder, an extension matched
		// regardless of case such as .EXE or .jar, or no extension at all to become executable;
		// "bin/sub/notes.txt" shows that a deeper bin ancestor does not count.
		String executable[] = {"bin/notes.txt", "tool.EXE", "app.jar", "noext"};
		String plain[] = {"bin/sub/notes.txt", "notes.txt", "image.png"};
		for (String relpath : executable) {
			File file = write(tmp.getRoot(), relpath, "");
			CompressionUtil.setDefaultPermissions(file);
			assertTrue(relpath, file.canExecute());
		}
		for (String relpath : plain) {
			File file = write(tmp.getRoot(), relpath, "");
			CompressionUtil.setDefaultPermissions(file);
			assertFalse(relpath, file.canExecute());
		}
	}

	@Test
	public void splitChunksByLevelExtensionAndSize() throws IOException {
		Map<String, File> files = new LinkedHashMap<String, File>();
		files.put("a.txt", write(tmp.getRoot(), "a.txt", "123456"));
		files.put("b.PNG", write(tmp.getRoot(), "b.PNG", "1234"));
		// Each entry gives the types of a.txt then b.PNG for levels 0 to 7: the text file is
		// compressed from level 2, the image only from level 5 (GZIP) and level 7 (XZ).
		String expected[] = {"NONE NONE", "NONE NONE", "GZIP NONE", "GZIP NONE", "XZ NONE", "XZ GZIP", "XZ GZIP", "XZ XZ"};
		for (int level = 0; level < expected.length; level++) {
			List<CompressionSet> sets = new ArrayList<CompressionSet>();
			// With splitSize 100 the total of 6 + 4 bytes never forces a split, so only level and
			// extension decide the sets.
			CompressionUtil.splitChunks(sets, files, 100, level);
			String types = "";
			// Walking files' keys in insertion order makes the string list a.txt's type before
			// b.PNG's.
			for (String relpath : files.keySet()) {
				for (CompressionSet set : sets) {
					if (set.getFiles().containsKey(relpath)) {
						types += " " + set.getCompressionType();
					}
				}
			}
			assertEquals("level " + level, " " + expected[level], types);
		}

		// A set is closed once adding the next file would reach splitSize: 6 + 4 >= 10.
		List<CompressionSet> sets = new ArrayList<CompressionSet>();
		CompressionUtil.splitChunks(sets, files, 10, 0);
		assertEquals(2, sets.size());
		sets.clear();
		// With splitSize 11, 6 + 4 = 10 stays below it, so both files share one set.
		CompressionUtil.splitChunks(sets, files, 11, 0);
		assertEquals(1, sets.size());
	}

	@Test
	public void getCompressedChunksListsTheThreeTypes() throws IOException {
		File jarF = new File(tmp.getRoot(), "setup.jar");
		ZipOutputStream zout = new ZipOutputStream(new FileOutputStream(jarF));
		// Only a.xz, dir/b.GZ and c.raw should count: the extension match ignores case and looks
		// only at the last extension, so e.xz.txt, d.txt, noext and the META-INF/ folder entry are
		// skipped.
		for (String name : new String[] {"META-INF/", "a.xz", "dir/b.GZ", "c.raw", "d.txt", "noext", "e.xz.txt"}) {
			zout.putNextEntry(new ZipEntry(name));
			zout.write(name.getBytes("UTF-8"));
		}
		zout.close();

		ZipFile zip = new ZipFile(jarF);
		List<ZipEntry> chunks = new ArrayList<ZipEntry>();
		// The return value is expected to be the sum of the found chunks' compressed sizes.
		long size = CompressionUtil.getCompressedChunks(chunks, zip);
		assertEquals(3, chunks.size());
		long expected = 0;
		for (ZipEntry entry : chunks) {
			assertTrue(entry.getName().matches("a.xz|dir/b.GZ|c.raw"));
			expected += entry.getCompressedSize();
		}
		assertEquals(expected, size);
		zip.close();
	}

}
