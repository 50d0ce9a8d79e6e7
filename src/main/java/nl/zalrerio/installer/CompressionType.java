package nl.zalrerio.installer;

public enum CompressionType {

	// Each type has an extension of its own, so getCompressedChunks can tell chunks from other
	// entries of the jar.
	NONE("raw"), GZIP("gz"), XZ("xz");

	private final String fileExt;

	private CompressionType(String fileExt) {
		this.fileExt = fileExt;
	}

	public String getFileExt() {
		return fileExt;
	}

	public static CompressionType fromFileExt(String fext) {
		for (CompressionType ct : values()) {
			if (ct.fileExt.equalsIgnoreCase(fext)) {
				return ct;
			}
		}
		throw new IllegalArgumentException("Unknown chunk file extension: " + fext);
	}

}
