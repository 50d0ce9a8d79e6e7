package nl.zalrerio.installer;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

/**
 * The installer's settings, read from ".res/installer.properties" in the installer jar.
 */
public class InstallerConfig {

	/** The window title */
	public static final String TITLE = "title";
	/** The program's name, which gives the suggested install folder */
	public static final String NAME = "name";
	/** A program inside the install, relative to the install folder, to make a desktop shortcut to */
	public static final String SHORTCUT = "shortcut";

	private final Properties props;

	protected InstallerConfig(Properties props) {
		this.props = props;
	}

	/**
	 * A missing jar, settings file or key falls back to the defaults.
	 */
	public static InstallerConfig fromJar(JarFile jar) throws IOException {
		Properties defaults = new Properties();
		defaults.setProperty(TITLE, "Installer");
		defaults.setProperty(NAME, "Program");
		Properties props = new Properties(defaults);
		
		ZipEntry entry = (jar != null ? jar.getEntry(".res/installer.properties") : null);
		if (entry != null) {
			InputStream in = jar.getInputStream(entry);
			try {
				props.load(in);
			} finally {
				in.close();
			}
		}
		return new InstallerConfig(props);
	}

	/**
	 * Returns the setting, or null when it has no value and no default.
	 */
	public String get(String key) {
		return props.getProperty(key);
	}

}
