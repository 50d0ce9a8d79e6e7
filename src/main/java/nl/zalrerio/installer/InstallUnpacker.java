package nl.zalrerio.installer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import nl.zalrerio.system.SystemUtil;

/**
 * Installs the chunks of an installer jar into a folder.
 */
public class InstallUnpacker {

	private volatile boolean cancelled;
	private boolean desktopShortcutCreated;

	/**
	 * Returns true when all chunks are extracted, false when the unpack was cancelled.
	 */
	public boolean unpack(File jarF, File dstFolder, InstallTaskListener itl, ProgressListener pl) throws IOException {
		JarFile jar = new JarFile(jarF);
		try {
			List<ZipEntry> chunks = new ArrayList<ZipEntry>();
			CompressionUtil.getCompressedChunks(chunks, jar);
			
			// Each chunk is a task of its own, weighted by its compressed size. decompressChunk
			// splits it into its own steps.
			CompositeProgressListener cpl = new CompositeProgressListener(pl);
			for (ZipEntry entry : chunks) {
				cpl.addTask(entry.getCompressedSize());
			}
			for (ZipEntry entry : chunks) {
				if (cancelled) {
					break;
				}
				InputStream in = jar.getInputStream(entry);
				try {
					CompressionUtil.decompressChunk(entry.getName(), in, entry.getSize(), dstFolder, itl,
							new CompositeProgressListener(cpl));
				} finally {
					in.close();
				}
			}
			if (cancelled) {
				return false;
			}
			
			InstallerConfig config = InstallerConfig.fromJar(jar);
			String shortcut = config.get(InstallerConfig.SHORTCUT);
			if (shortcut != null) {
				createDesktopShortcut(config.get(InstallerConfig.NAME), new File(dstFolder, shortcut));
			}
			return true;
		} finally {
			jar.close();
		}
	}

	/**
	 * Writes a shortcut to <code>target</code> in the user's desktop folder, when there is one.
	 */
	private void createDesktopShortcut(String name, File target) throws IOException {
		File desktop = new File(System.getProperty("user.home"), "Desktop");
		if (!desktop.isDirectory()) {
			return;
		}
		
		boolean windows = SystemUtil.isWindowsOS();
		File file = new File(desktop, name + (windows ? ".url" : ".desktop"));
		PrintWriter writer = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8"));
		try {
			if (windows) {
				writer.println("[InternetShortcut]");
				writer.println("URL=file:///" + target.getAbsolutePath().replace('\\', '/'));
			} else {
				writer.println("[Desktop Entry]");
				writer.println("Type=Application");
				writer.println("Name=" + name);
				writer.println("Exec=\"" + target.getAbsolutePath() + "\"");
				writer.println("Path=" + target.getParentFile().getAbsolutePath());
			}
		} finally {
			writer.close();
		}
		// Desktops only start launchers that may be executed.
		file.setExecutable(true);
		desktopShortcutCreated = true;
	}

	public boolean isDesktopShortcutCreated() {
		return desktopShortcutCreated;
	}

	/**
	 * Stops the unpack no later than before its next chunk.
	 */
	public void cancel() {
		cancelled = true;
	}

}
