package nl.zalrerio.awt;

import java.awt.Component;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.plaf.basic.BasicFileChooserUI;

public class DirectoryChooser {

	private final JFileChooser chooser;
	private String pathAppend;

	/**
	 * @param allowNew When true, a folder that does not exist yet may be chosen.
	 */
	public DirectoryChooser(final boolean allowNew) {
		chooser = new JFileChooser() {
			@Override
			public void approveSelection() {
				if (allowNew || getSelectedFile().isDirectory()) {
					super.approveSelection();
				}
			}
		};
		chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
	}

	public void setSelectedDirectory(File dir) {
		chooser.setSelectedFile(dir);
		// The chooser only shows folders that exist, so the name field is filled in by hand.
		if (chooser.getUI() instanceof BasicFileChooserUI) {
			((BasicFileChooserUI)chooser.getUI()).setFileName(dir.getPath());
		}
	}

	/**
	 * A chosen folder that is not named <code>name</code> gets <code>name</code> appended.
	 */
	public void setPathAppend(String name) {
		pathAppend = name;
	}

	/**
	 * Returns false when the dialog was cancelled.
	 */
	public boolean showDialog(Component parent, String title) {
		chooser.setDialogTitle(title);
		return chooser.showDialog(parent, "Select") == JFileChooser.APPROVE_OPTION;
	}

	public File getSelectedDirectory() {
		File dir = chooser.getSelectedFile();
		if (dir != null && pathAppend != null && !dir.getName().equals(pathAppend)) {
			dir = new File(dir, pathAppend);
		}
		return dir;
	}

}
