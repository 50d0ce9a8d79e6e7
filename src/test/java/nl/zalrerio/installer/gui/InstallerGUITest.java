/*
 * Checks that InstallerGUI, built without a jar and with only default settings, leaves its install
 * button disabled, reading the private field by reflection.
 */
package nl.zalrerio.installer.gui;

import static org.junit.Assert.assertFalse;

import java.awt.GraphicsEnvironment;
import java.lang.reflect.Field;

import javax.swing.JButton;

import nl.zalrerio.installer.InstallerConfig;

import org.junit.Assume;
import org.junit.Test;

/**
 * Needs a display; skipped without one.
 */
public class InstallerGUITest {

	@Test
	public void withoutJarInstallIsOff() throws Exception {
		// Assume skips rather than fails the test on a headless JVM.
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		InstallerGUI gui = new InstallerGUI(null, InstallerConfig.fromJar(null));
		try {
			Field f = InstallerGUI.class.getDeclaredField("installButton");
			f.setAccessible(true);
			assertFalse(((JButton)f.get(gui)).isEnabled());
		} finally {
			gui.dispose();
		}
	}

}
