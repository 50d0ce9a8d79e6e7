/*
 * Swing installer window that shows a splash image and a progress strip, lets the user pick a
 * destination folder, and unpacks the installer jar on a background thread. main opens the jar
 * named by the first argument, and the constructor builds the UI with images read from the jar's
 * .res folder. Install calls install(), which picks a folder, locks the buttons and starts an
 * InstallRunnable. The worker reports through progressListener, which posts every update onto the
 * event thread. The task field is shared by both threads: while it is non-null, closing the window
 * asks for confirmation first.
 */
package nl.zalrerio.installer.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import javax.imageio.ImageIO;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import nl.zalrerio.awt.AwtUtil;
import nl.zalrerio.awt.DirectoryChooser;
import nl.zalrerio.common.Dim;
import nl.zalrerio.common.ScaleUtil;
import nl.zalrerio.installer.InstallTaskListener;
import nl.zalrerio.installer.InstallUnpacker;
import nl.zalrerio.installer.InstallerConfig;
import nl.zalrerio.installer.JavaVersionChecker;
import nl.zalrerio.installer.PopupInstallTaskListener;
import nl.zalrerio.installer.ProgressListener;
import nl.zalrerio.string.HtmlUtil;
import nl.zalrerio.system.SystemUtil;

public class InstallerGUI extends JFrame {

	private final JarFile jarFile;
	private final InstallerConfig config;
	
	/**
	 * Set by install() and cleared on the event thread when the worker ends, or by tryDispose
	 * after a confirmed abort.
	 */
	private InstallRunnable task;
	private InstallTaskListener itl;
	private ProgressListener progressListener;
	private JComponent splashPanel;
	private JPanel progressPanel;
	private JButton installButton;
	private JButton exitButton;
	
	public InstallerGUI(JarFile jar, InstallerConfig cfg) {
		jarFile = jar;
		config = cfg;
		itl = new PopupInstallTaskListener();

		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				// Closing goes through tryDispose, so a running install must be confirmed before
				// the frame goes away.
				if (tryDispose()) dispose();
			}
		});
		
		//Init
		setTitle(config.get(InstallerConfig.TITLE));
		BufferedImage img = getImageRes("icon.png");
		if (img != null) {
			AwtUtil.setFrameIcon(this, img);
		}
		setLayout(new BorderLayout());
		add(createMainPanel(), BorderLayout.CENTER);
		// The window listener above handles closing, so the built-in close action is turned off.
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		
		pack();
		
		// Centers the splash area rather than the whole frame. For example, screen center
		// (960,540), splash 400x300 and insets left 8, top 31 give location (752,359).
		Point center = GraphicsEnvironment.getLocalGraphicsEnvironment().getCenterPoint();
		Insets insets = getInsets();		
		setLocation(center.x - splashPanel.getWidth()/2 - insets.left, center.y -
				splashPanel.getHeight()/2 - insets.top);
	}
	
	public static void main(String args[]) throws IOException {
		AwtUtil.setDefaultLAF();
		
		// With no argument the jar stays null, and the constructor then disables the Install
		// button.
		JarFile jar = null;
		if (args.length > 0) {
			jar = new JarFile(args[0]);
		}
		
		InstallerConfig config = InstallerConfig.fromJar(jar);
		InstallerGUI gui = new InstallerGUI(jar, config);
		gui.setVisible(true);
	}
	
	//Functions
	private JPanel createMainPanel() {
		final Image splashI = getImageRes("splash.png");
		
		// The non-empty placeholder gives the label a text-based preferred height, which the bar
		// height below uses.
		final JLabel progressLabel = new JLabel(".");
		progressLabel.setBackground(new Color(0, 0, 0, 0));
		progressLabel.setForeground(Color.WHITE);
		progressLabel.setOpaque(false);
		progressLabel.setBorder(new EmptyBorder(2, 5, 2, 5));
		progressLabel.setMinimumSize(new Dimension(20, 30));
		
		final JProgressBar progressBar = new JProgressBar();
		progressBar.setOpaque(false);
		progressBar.setMinimumSize(new Dimension(20, 20));
		// The bar is as tall as the larger of its 20-pixel minimum and the label's height.
		progressBar.setPreferredSize(new Dimension(100, Math.max(
				progressBar.getMinimumSize().height,
				progressLabel.getPreferredSize().height
		)));
		
		progressPanel = new JPanel(new GridLayout(2, 1));
		progressPanel.setOpaque(false);
		progressPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		progressPanel.setVisible(false);
		progressPanel.add(progressBar);
		progressPanel.add(progressLabel);
		
		// The unpacker calls these from the worker thread, so each update is posted to the event
		// thread before any Swing component is touched.
		progressListener = new ProgressListener() {
			public void onFinished(final String msg) {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						progressLabel.setText(msg);
						// Finishing fills the bar by setting it to whatever maximum the last
						// onProgress call set.
						progressBar.setValue(progressBar.getMaximum());
					}
				});
			}

			public void onProgress(final int cur, final int max, final String msg) {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						progressBar.setMinimum(0);
						progressBar.setMaximum(max);
						progressBar.setValue(cur);
						progressLabel.setText(msg);
					}				
				});
			}
		};
		
		splashPanel = new JPanel(new BorderLayout(10, 10)) {
			@Override
			protected void paintComponent(Graphics rawG) {
				super.paintComponent(rawG);
				
				Graphics2D g = (Graphics2D)rawG;
				final int w = getWidth();
				final int h = getHeight();
				int ph = 50;
				
				//Paint splash image, scaled to fit
				if (splashI != null) {
					int pad = 0;
					Dim d = ScaleUtil.scaleProp(splashI.getWidth(this), splashI.getHeight(this), w, h - pad);
					
					// Centers the scaled size d by splitting the leftover space evenly on each
					// side. For example, w=500 and d.w=400 draw the image at x=50.
					g.drawImage(splashI, (w-d.w)/2, (h-pad-d.h)/2, d.w, d.h, this);
				}
				
				//Paint progress bar
				if (progressPanel.isVisible()) {
					// The band follows the strip's real laid-out height, not the 50-pixel default.
					ph = progressPanel.getHeight();
					
					g.setPaint(new GradientPaint(0, h, Color.BLACK, 0, h-ph, new Color(0, 0, 0, 150)));
					g.fillRect(0, h-ph, w, h);
					g.setColor(Color.BLACK);
				} 
			}
		};
		if (splashI != null) {
			// The preferred size is the image's own size, so pack() fits the window to it. Without
			// an image, the area only needs room for the progress strip.
			splashPanel.setPreferredSize(new Dimension(splashI.getWidth(splashPanel), splashI.getHeight(splashPanel)));
		} else {
			splashPanel.setPreferredSize(progressPanel.getPreferredSize());			
		}
		splashPanel.add(progressPanel, BorderLayout.SOUTH);
		
		installButton = new JButton("Install");
		// Without a jar there is nothing to install.
		installButton.setEnabled(jarFile != null);
		installButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				install();
			}
		});

		exitButton = new JButton("Exit");
		exitButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				tryDispose();
			}
		});
		
		// With one row fixed, the columns follow the three children, so Install, the glue and Exit
		// get equal widths.
		JPanel buttonPanel = new JPanel(new GridLayout(1, -1, 10, 10));
		buttonPanel.setBorder(new EmptyBorder(10, 10, 10, 10));		
		buttonPanel.add(installButton);
		buttonPanel.add(Box.createGlue());	
		buttonPanel.add(exitButton);
		
		JPanel panel = new JPanel(new BorderLayout(5, 5));
		panel.add(splashPanel, BorderLayout.CENTER);
		panel.add(buttonPanel, BorderLayout.SOUTH);
		return panel;
	}
	
	/**
	 * Returns null when there is no jar, no matching .res entry, a read error, or data that
	 * ImageIO cannot decode. Callers fall back on null.
	 */
	protected BufferedImage getImageRes(String path) {
		if (jarFile != null) {
			ZipEntry entry = jarFile.getEntry(".res/" + path);
			if (entry != null) {
				try {
					InputStream in = jarFile.getInputStream(entry);
					try {					
						return ImageIO.read(in);
					} finally {
						in.close();
					}
				} catch (IOException e) {
					return null;
				}
			}
		}
		return null;
	}
	
	/**
	 * Runs on the event thread: it chooses a destination, switches the buttons to their running
	 * state, then hands the unpacking to a new thread.
	 */
	protected void install() {
		if (task != null) {
			task.cancel();
		}
		
		String name = config.get(InstallerConfig.NAME);

		File dstFolder = null;
		// Repeats the dialog until it yields an existing or creatable folder, or until the user
		// cancels.
		while (dstFolder == null || !dstFolder.exists()) {
			DirectoryChooser dc = new DirectoryChooser(true);
			String homeFolder = System.getProperty("user.home");
			File baseFolder = new File(homeFolder);
			// On Windows the default climbs from the home folder to its root, so C:\Users\x
			// becomes C:\<name>. Elsewhere it stays under the home folder.
			if (SystemUtil.isWindowsOS()) {
				while (baseFolder.getParent() != null) {
					baseFolder = baseFolder.getParentFile();
				}
			}
			baseFolder = new File(baseFolder, name);
			dc.setSelectedDirectory(baseFolder);
			dc.setPathAppend(name);
			if (!dc.showDialog(this, "Select destination folder")) {
				//Cancelled
				return;
			}
			
			dstFolder = dc.getSelectedDirectory();
			if (!dstFolder.exists()) {
				// A missing folder is tested by creating and deleting it. On success, break leaves
				// the loop even though the folder does not exist, which the loop condition alone
				// would not allow.
				if (dstFolder.mkdirs()) {
					//Ok, the folder got created now - destroy it again
					dstFolder.delete();
					break;
				}
				itl.mError("Unable to create destination folder in the specified location. Try a different folder.");
				// Clearing the choice forces another round of the dialog.
				dstFolder = null;
			}
		}
		
		installButton.setEnabled(false);
		exitButton.setText("Cancel");
		
		progressPanel.setVisible(true);
		progressPanel.invalidate();
		
		// The jar's own path on disk is the unpack source.
		task = new InstallRunnable(new File(jarFile.getName()), dstFolder, itl, progressListener);
		Thread t = new Thread(task);
		t.start();
	}
	
	/**
	 * Returns whether the window may close. With no task it disposes at once; with a task, only a
	 * Yes cancels it.
	 */
	protected boolean tryDispose() {
		if (task != null) {
			int r = JOptionPane.showConfirmDialog(this, "Abort installation?", "Confirm Exit",
					JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
			if (r == JOptionPane.YES_OPTION) {
				task.cancel();
				task = null;
				return true;
			}
			return false;
		}
		dispose();
		return true;
	}
	
	//Inner Classes
	private class InstallRunnable implements Runnable {
		
		File srcF, dstF;
		InstallTaskListener itl;
		ProgressListener pl;		
		/**
		 * Set by run and cleared by cancel, which may be called from the event thread.
		 */
		InstallUnpacker unpacker;
		
		InstallRunnable(File srcF, File dstF, InstallTaskListener itl, ProgressListener pl) {
			this.srcF = srcF;
			this.dstF = dstF;
			this.itl = itl;
			this.pl = pl;
		}
		
		public void run() {
			boolean unpackOk = false;
			// A cancel from the event thread clears the field, so this thread keeps its own reference.
			InstallUnpacker unpacker;
			try {		
				this.unpacker = unpacker = new InstallUnpacker();
				try {
					// A false result means the unpack was cancelled, as the else branch reports.
					unpackOk = unpacker.unpack(srcF, dstF, itl, pl);
					if (unpackOk) {
						itl.mAlert("Installation Complete");
						
						if (SystemUtil.isWindowsOS()) {
							try {
								String jversion = JavaVersionChecker.getJavaVersion();
								if (jversion == null) {
									showJREInstallProposal("Unknown Java version installed. Would you like to " +
											"install the packaged version?", null);
								} else if (jversion.compareTo("1.6") < 0) {
									showJREInstallProposal("Installed version of Java is too old. Would you like to " +
											"install a newer version?", jversion);
								}
							} catch (IOException ioe) {
								showJREInstallProposal("Java is required, but not installed. Would you like to " +
										"install it now?", null);
							}
						}
					} else {
						itl.mAlert("Installation Cancelled");
					}
				} catch (Throwable t) {
					t.printStackTrace();
					itl.mError(t.toString());
				}
			} finally {
				// The UI reset is posted from finally, so the buttons come back even after a
				// failure. Clearing task there stops the close prompt from appearing.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						exitButton.setEnabled(true);
						exitButton.setText("Exit");
						installButton.setEnabled(true);
						progressPanel.setVisible(false);
						progressPanel.invalidate();
						task = null;
					}
				});
			}
			
			// After a successful install, the folder is opened unless a desktop shortcut was made,
			// and then the window closes.
			if (unpackOk) {
				if (!unpacker.isDesktopShortcutCreated()) {
					try {
						Desktop.getDesktop().open(dstF);
					} catch (IOException ioe) {
						itl.mWarning(ioe.toString());
					}
				}

				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						dispose();
					}
				});
			}
		}
	
		/**
		 * Offers the bundled JRE installer from .data/redist next to the jar. It returns silently
		 * when the jar has no parent folder or the installer file is missing.
		 */
		void showJREInstallProposal(String text, String jversion) {
			File root = new File(jarFile.getName()).getParentFile();
			if (root == null) {
				return;
			}
			
			File jreInstallerF = new File(root, ".data/redist/jre-installer-win32.exe");
			if (!jreInstallerF.exists()) {
				return;
			}
			
			// The message is escaped before it is wrapped in a 450-wide div, so the dialog wraps
			// long text.
			text = String.format("<html><div width=450>%s</div></html>", HtmlUtil.escapeHtml(text));
			
			int res = JOptionPane.showConfirmDialog(InstallerGUI.this,
					text, "Install Java Runtime", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
			if (res == JOptionPane.YES_OPTION) {
				try {
					// The quotes keep a path that contains spaces as one argument to cmd.
					Runtime.getRuntime().exec(String.format("cmd /C \"%s\"", jreInstallerF.getAbsolutePath()));
				} catch (IOException e) {
					AwtUtil.showError(e);
				}
			}
		}
		
		/**
		 * Disables Exit while the unpacker stops. Clearing the field makes later calls do nothing.
		 */
		void cancel() {
			if (unpacker != null) {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						exitButton.setEnabled(false);
					}
				});
				unpacker.cancel();
				unpacker = null;
			}
		}
		
	}	
	
}
