/*
 * Runs InstallUnpacker on a jar built in a temporary folder, holding an xz chunk of the sample
 * app, a gzip chunk with one manual file and optional settings. Each test points user.home at the
 * temporary folder, so the desktop shortcut lands in its Desktop folder, and restores it
 * afterwards. A recording ProgressListener collects every reported value and finished message,
 * which the tests check for order and completion.
 */
package nl.zalrerio.installer;

import static nl.zalrerio.installer.CompressionUtilTest.read;
import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class InstallUnpackerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String userHome;
	/**
	 * Every cur passed to onProgress in order; max keeps the last max seen.
	 */
	private final List<Integer> progress = new ArrayList<Integer>();
	private int max;
	private final List<String> finished = new ArrayList<String>();
	private final ProgressListener pl = new ProgressListener() {
		public void onProgress(int cur, int m, String msg) {
			progress.add(cur);
			max = m;
		}

		public void onFinished(String msg) {
			finished.add(msg);
		}
	};
	private File desktop;

	@Before
	public void setUp() {
		userHome = System.getProperty("user.home");
		// This redirect works because createDesktopShortcut reads user.home on each call.
		System.setProperty("user.home", tmp.getRoot().getPath());
		desktop = new File(tmp.getRoot(), "Desktop");
		// The folder must exist, since createDesktopShortcut writes nothing when Desktop is not a
		// directory.
		desktop.mkdir();
	}

	@After
	public void tearDown() {
		// System properties are shared by the whole JVM, so later tests would otherwise see the
		// temporary home.
		System.setProperty("user.home", userHome);
	}

	/** An installer jar of an xz chunk and a gz chunk, with the settings when given. */
	private File makeJar(String settings) throws IOException {
		File xz = CompressionUtil.compressChunk(CompressionUtilTest.makeApp(tmp.getRoot(), "app"), null);
		File gz = CompressionUtilTest.packChunk(tmp.getRoot(), CompressionType.GZIP, "docs/manual.txt", "the manual");
		File jarF = new File(tmp.getRoot(), "setup.jar");
		ZipOutputStream zout = new ZipOutputStream(new FileOutputStream(jarF));
		// The entry names' extensions, xz and gz, select how each chunk is decompressed.
		zout.putNextEntry(new ZipEntry("app.xz"));
		zout.write(Files.readAllBytes(xz.toPath()));
		zout.putNextEntry(new ZipEntry("docs.gz"));
		zout.write(Files.readAllBytes(gz.toPath()));
		// Without settings the jar has no installer.properties, so fromJar falls back to its
		// defaults.
		if (settings != null) {
			zout.putNextEntry(new ZipEntry(".res/installer.properties"));
			zout.write(settings.getBytes("UTF-8"));
		}
		zout.close();
		return jarF;
	}

	@Test
	public void unpackInstallsBothChunksWithShortcut() throws IOException {
		File jarF = makeJar("title=Demo Setup\nname=Demo\nshortcut=bin/run\n");
		File dst = new File(tmp.getRoot(), "install");
		InstallUnpacker unpacker = new InstallUnpacker();
		// A null InstallTaskListener is accepted, since ChunkUnpacker checks itl before warning.
		assertTrue(unpacker.unpack(jarF, dst, null, pl));

		assertEquals("the manual", read(new File(dst, "docs/manual.txt")));
		assertEquals("#!/bin/sh", read(new File(dst, "bin/run")));
		assertEquals("free", read(new File(dst, "LICENSE")));
		// The composite listener passes onFinished on only when the last chunk's task ends, so
		// exactly one message arrives.
		assertEquals(1, finished.size());
		// Values must never decrease, because CompositeProgressListener.report keeps the highest
		// value reported so far.
		for (int i = 1; i < progress.size(); i++) {
			assertTrue(progress.toString(), progress.get(i - 1) <= progress.get(i));
		}
		// After the last chunk ends, doneWeight equals totalWeight, so the final value is 10000 of
		// 10000.
		assertEquals(max, progress.get(progress.size() - 1).intValue());
		assertTrue(progress.size() > 4);

		assertTrue(unpacker.isDesktopShortcutCreated());
		// Checks the .desktop launcher form written on systems other than Windows, whose Exec line
		// holds the target's absolute path.
		assertTrue(read(new File(desktop, "Demo.desktop")).contains(new File(dst, "bin/run").getAbsolutePath()));
		assertEquals("Demo Setup", InstallerConfig.fromJar(new JarFile(jarF)).get(InstallerConfig.TITLE));
	}

	@Test
	public void noShortcutWithoutSettings() throws IOException {
		File jarF = makeJar(null);
		InstallUnpacker unpacker = new InstallUnpacker();
		assertTrue(unpacker.unpack(jarF, new File(tmp.getRoot(), "install"), null, pl));
		assertFalse(unpacker.isDesktopShortcutCreated());
		// SHORTCUT has no default, so without settings nothing is written to Desktop.
		assertEquals(0, desktop.list().length);

		InstallerConfig config = InstallerConfig.fromJar(new JarFile(jarF));
		assertNotNull(config.get(InstallerConfig.TITLE));
		assertNotNull(config.get(InstallerConfig.NAME));
		assertNull(config.get(InstallerConfig.SHORTCUT));
	}

	@Test
	public void cancelGivesFalse() throws IOException {
		File jarF = makeJar("name=Demo\nshortcut=bin/run\n");
		final InstallUnpacker unpacker = new InstallUnpacker();
		ProgressListener canceller = new ProgressListener() {
			public void onProgress(int cur, int max, String msg) {
				// Cancelling on the first progress stops unpack before its next chunk, so it
				// returns false before any shortcut is made.
				unpacker.cancel();
			}

			public void onFinished(String msg) {
			}
		};
		File dst = new File(tmp.getRoot(), "install");
		assertFalse(unpacker.unpack(jarF, dst, null, canceller));
		// At most one chunk can be installed: docs/manual.txt comes from the gz chunk and LICENSE
		// from the xz chunk.
		assertFalse(new File(dst, "docs/manual.txt").exists() && new File(dst, "LICENSE").exists());
		assertFalse(unpacker.isDesktopShortcutCreated());
	}

	@Test
	public void javaVersionOfTheRunningJava() throws IOException {
		// Expects the java found by name on the PATH to be the one running the tests.
		assertEquals(System.getProperty("java.version"), JavaVersionChecker.getJavaVersion());
	}

}
