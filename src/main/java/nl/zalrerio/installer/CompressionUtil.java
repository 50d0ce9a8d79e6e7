/*
 * Packs installer files into compressed chunks and unpacks them again. splitChunks groups files
 * into CompressionSets by compression type and size. compressChunk writes a single XZ chunk
 * through ChunkPacker. decompressChunk picks the decoder from the chunk's extension, inflates the
 * whole stream into a temp file in the destination folder, and then hands that file to
 * ChunkUnpacker. When a CompositeProgressListener is given, progress is reported as two weighted
 * tasks.
 */
package nl.zalrerio.installer;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumMap;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import nl.zalrerio.common.StringUtil;
import nl.zalrerio.io.FileUtil;
import nl.zalrerio.io.StreamUtil;
import nl.zalrerio.string.StringUtil2;

import org.tukaani.xz.LZMA2Options;
import org.tukaani.xz.XZInputStream;
import org.tukaani.xz.XZOutputStream;

public class CompressionUtil {

	/**
	 * Extensions whose content is treated as already compressed; splitChunks gives these files a
	 * compression type only at higher levels.
	 */
	private static final Set<String> compressedExts = new HashSet<String>(Arrays.asList(
		"jpg", "png", "gif",
		"mp3", "ogg", "aac",
		"mpeg", "mpg", "avi", "mkv", "ogv",
		"7z", "gz", "lzma", "xz"
	));
	/**
	 * The empty string is included so that files with no extension also get execute rights.
	 */
	private static final Set<String> executableExts = new HashSet<String>(Arrays.asList(
		"",
		"exe", "jar",
	    "py", "pl", "hs", "sh",
	    "bat", "com", "cmd", "command"
	));
	
	/**
	 * With "-d src [dstFolder]" the chunk is extracted into dstFolder, or into the chunk's own
	 * folder if none is given; any other first argument compresses args[1]. No listeners are
	 * passed in either case.
	 */
	public static void main(String args[]) throws IOException {
		String type = args[0];
		if (type.equals("-d")) {
			File srcF = new File(args[1]);
			File dstFolder = (args.length >= 3 ? new File(args[2]) : srcF.getAbsoluteFile().getParentFile());
			decompressChunk(srcF, dstFolder, null, null);
		} else {
			compressChunk(new File(args[1]), null);
		}
	}
	
	/**
	 * Directories get the execute bit so they can be traversed. A file gets it when its direct
	 * parent is named "bin" or its lower-cased extension is in executableExts. The File setters
	 * used here change owner permissions only.
	 */
	public static void setDefaultPermissions(File file) {
		//Give everything rw, rw
		file.setReadable(true);
		file.setWritable(true);
		if (file.isDirectory()) {
			file.setExecutable(true);
		} else if (file.isFile()) {
			File parentF = file.getParentFile();
			if (parentF != null && parentF.getName().equals("bin")) {
				//Make files inside a bin folder executable
				file.setExecutable(true);
			} else {
				//Add execution rights if the file extension is known or if it has no file extension
				String fext = StringUtil.getExtension(file.getName()).toLowerCase();
				if (executableExts.contains(fext)) {
					file.setExecutable(true);
				}
			}
		}
	}
	
	/**
	 * The name is "~data-" plus the thread id in 8 hex digits, so thread 17 gives
	 * "~data-00000011.tmp". If that name is taken, 8 random characters are added before ".tmp"
	 * until the name is free. Creation errors are swallowed, and if no file exists afterwards a
	 * file in the system temp directory is returned instead.
	 */
	public static synchronized File createTempFile(File parent) throws IOException {		
		String prefix = String.format("%s-%08x", "~data", Thread.currentThread().getId());
		String suffix = ".tmp";
		File file = new File(parent, prefix + suffix);
		while (file.exists()) {
			file = new File(parent, prefix + StringUtil2.getRandomString(8) + suffix);
		}
		if (parent.exists() || parent.mkdirs()) {
			try {
				file.createNewFile();
			} catch (IOException ioe) {
				// Ignored
			}
		}
		if (!file.exists()) {
			file = File.createTempFile(prefix, suffix);
		}
		return file;
	}

	/**
	 * Collects every zip entry whose lower-cased extension matches a CompressionType file
	 * extension and returns the sum of their compressed sizes.
	 */
	public static long getCompressedChunks(Collection<? super ZipEntry> result, ZipFile zip) {
		long totalCompressedSize = 0;
		CompressionType ctypes[] = CompressionType.values();
		for (Enumeration<? extends ZipEntry> enumeration = zip.entries(); enumeration.hasMoreElements(); ) {
			ZipEntry entry = enumeration.nextElement();
			String fext = StringUtil.getExtension(entry.getName()).toLowerCase();
			for (CompressionType ct : ctypes) {
				if (ct.getFileExt().equals(fext)) {
					result.add(entry);
					totalCompressedSize += entry.getCompressedSize();				
				}
			}
		}
		return totalCompressedSize;
	}
	
	private static boolean isCompressedFileType(String relpath) {
		return compressedExts.contains(StringUtil.getExtension(relpath).toLowerCase());
	}
	
	public static void splitChunks(Collection<CompressionSet> result, Map<String, File> files, int splitSize, int compression) {
		EnumMap<CompressionType, CompressionSet> current = new EnumMap<CompressionType, CompressionSet>(CompressionType.class);
		for (Map.Entry<String, File> entry : files.entrySet()) {
			String relpath = entry.getKey();
			File file = entry.getValue();
			
			CompressionType ctype;
			// Already-compressed files need level 5 or higher to get GZIP and 7 or higher to get
			// XZ. Other files get GZIP from level 2 and XZ from level 4. At level 6, for example,
			// a png goes to GZIP and a txt goes to XZ.
			if (isCompressedFileType(relpath)) {
				if (compression >= 7) {
					ctype = CompressionType.XZ;
				} else if (compression >= 5) {
					ctype = CompressionType.GZIP;
				} else {
					ctype = CompressionType.NONE;
				}
			} else {
				if (compression <= 1) {
					ctype = CompressionType.NONE;
				} else if (compression <= 3) {
					ctype = CompressionType.GZIP;
				} else {
					ctype = CompressionType.XZ;
				}
			}
			
			// One open set is kept per type. If a set holds 60 bytes and splitSize is 100, a
			// 40-byte file reaches 100, so that set is emitted and a new one takes the file. A
			// file larger than splitSize still goes alone into a fresh set.
			CompressionSet set = current.get(ctype);
			if (set == null || (set.getUncompressedSize() + file.length() >= splitSize)) {
				if (set != null) {
					result.add(set);
				}
				current.put(ctype, set = new CompressionSet(ctype));
			}
			set.add(relpath, file);
		}
		// Flushes the sets still open after the loop, skipping empty ones.
		for (CompressionSet set : current.values()) {
			if (set.getNumberOfFiles() > 0) {
				result.add(set);
			}
		}
	}
	
	private static LZMA2Options createLZMA2Options() throws IOException {
		LZMA2Options opts = new LZMA2Options();
		opts.setPreset(LZMA2Options.PRESET_DEFAULT);
		return opts;
	}
	
	/**
	 * NONE and any unmatched type return the stream unchanged.
	 */
	public static InputStream getInputStream(CompressionType ctype, InputStream in) throws IOException {
		switch (ctype) {
		case NONE: return in;
		case GZIP: return new GZIPInputStream(in);
		case XZ: return new XZInputStream(in);
		default: return in;
		}
	}
	
	public static OutputStream getOutputStream(CompressionType ctype, OutputStream out) throws IOException {
		switch (ctype) {
		case NONE: return out;
		case GZIP: return new GZIPOutputStream(out);
		case XZ: return new XZOutputStream(out, createLZMA2Options());
		default: return out;
		}
	}

	public static File compressChunk(File srcF, ProgressListener pl) throws IOException {
		CompressionType ctype = CompressionType.XZ;
		CompressionSet set = new CompressionSet(ctype);
		
		Map<String, File> files = new HashMap<String, File>();
		FileUtil.collectFiles(files, srcF, true);
		for (Map.Entry<String, File> entry : files.entrySet()) {
			set.add(entry.getKey(), entry.getValue());
		}
		
		// The output goes next to srcF, with srcF's extension replaced by the XZ extension.
		File dstF = new File(srcF.getParentFile(), StringUtil.replaceExt(srcF.getName(), ctype.getFileExt()));
		
		ChunkPacker packer = new ChunkPacker();
		OutputStream out = new BufferedOutputStream(new FileOutputStream(dstF), 8192);
		try {
			// The stream is reassigned before use so that the finally closes the outermost
			// wrapper. For XZ, that close finishes the compressed stream and the buffered file
			// stream under it. If wrapping throws, the buffered stream is still closed.
			out = getOutputStream(ctype, out);
			
			packer.packChunk(out, set.getFiles(), pl);
		} finally {
			out.close();
		}

		return dstF;
	}
	
	public static void decompressChunk(File srcF, File dstFolder, InstallTaskListener itl, CompositeProgressListener cpl) throws IOException {
		long inLength = srcF.length();
		InputStream in = new FileInputStream(srcF);
		try {
			decompressChunk(srcF.getName(), in, inLength, dstFolder, itl, cpl);
		} finally {
			in.close();
		}
	}
	
	/**
	 * The decoder is chosen only from srcName's extension, so the name must carry the type's
	 * extension.
	 */
	public static void decompressChunk(String srcName, InputStream in, long inLength, File dstFolder, InstallTaskListener itl, CompositeProgressListener cpl) throws IOException {
		String fext = StringUtil.getExtension(srcName);
		CompressionType ctype = CompressionType.fromFileExt(fext);		
		if (cpl != null) {
			// Decompression is weighted twice as heavily as extraction. Its progress wraps the raw
			// stream before decoding, so it counts compressed bytes against inLength.
			cpl.addTask(2.0f); // Decompressing the chunk to a temporary file
			cpl.addTask(1.0f); // Extracting the uncompressed chunk
			in = new ProgressInputStream(in, (int)inLength, cpl, "Decompressing chunk: " + srcName);
		}
		in = getInputStream(ctype, in);
		
		// The temp file is created in dstFolder, so the full uncompressed chunk must fit there
		// alongside the extracted files.
		File tempF = CompressionUtil.createTempFile(dstFolder);
		try {
			FileOutputStream fout = new FileOutputStream(tempF);
			try {
				StreamUtil.writeFully(fout, in);
			} finally {
				fout.close();
			}
	
			InputStream tempIn = new FileInputStream(tempF);
			try {
				if (cpl != null) {
					tempIn = new ProgressInputStream(tempIn, (int)tempF.length(), cpl, "Extracting chunk: " + srcName);
				}
				
				ChunkUnpacker cu = new ChunkUnpacker(Boolean.TRUE);
				cu.unpackChunk(tempIn, dstFolder, itl);
			} finally {
				tempIn.close();
			}
		} finally {
			// The temp file is removed even when unpacking fails. A failed delete is reported as
			// an IOException, which supersedes any exception already in flight.
			if (tempF.exists()) {
				if (!tempF.delete()) {
					throw new IOException("Unable to delete temp file: " + tempF);
				}
			}
		}
	}
	
}
