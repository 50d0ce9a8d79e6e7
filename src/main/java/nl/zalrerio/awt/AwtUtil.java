package nl.zalrerio.awt;

import java.awt.Frame;
import java.awt.Image;

import javax.swing.JOptionPane;
import javax.swing.UIManager;

public final class AwtUtil {

	private AwtUtil() {
	}

	/**
	 * Switches Swing to the system look and feel. When that fails, the default stays.
	 */
	public static void setDefaultLAF() {
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void setFrameIcon(Frame frame, Image image) {
		frame.setIconImage(image);
	}

	public static void showError(Throwable t) {
		JOptionPane.showMessageDialog(null, t.toString(), "Error", JOptionPane.ERROR_MESSAGE);
	}

}
