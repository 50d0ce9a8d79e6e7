/*
 * Each message opens a modal JOptionPane with no parent window, titled and iconed by its level, so
 * every call blocks until the user closes that dialog.
 */
package nl.zalrerio.installer;

import javax.swing.JOptionPane;

/**
 * Shows each message in a dialog.
 */
public class PopupInstallTaskListener implements InstallTaskListener {

	public void mAlert(String msg) {
		JOptionPane.showMessageDialog(null, msg, "Information", JOptionPane.INFORMATION_MESSAGE);
	}

	public void mWarning(String msg) {
		JOptionPane.showMessageDialog(null, msg, "Warning", JOptionPane.WARNING_MESSAGE);
	}

	public void mError(String msg) {
		JOptionPane.showMessageDialog(null, msg, "Error", JOptionPane.ERROR_MESSAGE);
	}

}
