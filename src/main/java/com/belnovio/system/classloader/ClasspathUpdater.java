/*
 * Builds the folder tree root/org/app, root/org/shared and root/org/app/lib, and asks the server
 * for a colon-separated list of resources. It then downloads each resource, skipping any file
 * already on disk whose length and md5 match. All of this happens in the constructor, and the work
 * is done by a background thread started from a modal progress dialog. The worker publishes
 * progress by swapping in cloned CacherState snapshots through synchronized accessors. A Swing
 * timer polls these every 100 ms and hides the dialog once the worker is done. Hiding the dialog
 * lets the constructor return, and any worker error is rethrown at that point. Afterwards
 * getURLClasspaths and getLibraryPath give the launcher the results.
 */
package com.belnovio.system.classloader;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.Timer;

public class ClasspathUpdater {

	/**
	 * Each update builds a modified clone and publishes it through setState, so the dialog thread
	 * reads only complete snapshots.
	 */
	private class CacherState {
		public String cp_name;
		public int cp_current;
		public int cp_count;
		public long byte_current;
		public long byte_total;
		public boolean done;
		public Throwable throwable;

		public CacherState clone() {
			CacherState state = new CacherState();
			state.cp_name = this.cp_name;
			state.cp_current = this.cp_current;
			state.cp_count = this.cp_count;
			state.byte_current = this.byte_current;
			state.byte_total = this.byte_total;
			state.done = this.done;
			state.throwable = this.throwable;
			return state;
		}
	}

	/**
	 * Pause after every buffer in copy; with reads of at most 10000 bytes, a 1 MB file spends at
	 * least about 1 s sleeping.
	 */
	private static long SLEEP = 10; // milliseconds
	public static final String HTTP_PROTOCOL = "http";
	public static final String LIB_FOLDER = "lib";
	public static final String SHARED_FOLDER = "shared";

	/**
	 * Holds app and shared jars in download order, app jars first, and this order becomes the
	 * classpath order.
	 */
	private List<FileResourceInfo> classpathResources = new ArrayList<FileResourceInfo>();

	private List<FileResourceInfo> libResources = new ArrayList<FileResourceInfo>();

	private URL base_url;

	private File rootFile;

	private File appFile;
	private File sharedFile;
	private File libFile;
	private List<String> jarsCp;
	private List<String> sharedJarsCp;
	private List<String> libsCp;

	/**
	 * The ProcessDialog is created only for its side effect of blocking until the download ends.
	 */
	@SuppressWarnings("unused")
	public ClasspathUpdater(String root_path, String org_name, String app_name, String host, int port, String servlet_name) throws Exception {
		rootFile = new File(root_path);
		{
			File orgFile = new File(rootFile, org_name);
			if (!orgFile.exists()) {
				if (!orgFile.mkdir()) {
					throw new Exception("Could't create org_name");
				}
			}
			appFile = new File(orgFile, app_name);
			if (!appFile.exists()) {
				if (!appFile.mkdir()) {
					throw new Exception("Could't create app_name");
				}
			}
			sharedFile = new File(orgFile, SHARED_FOLDER);
			if (!sharedFile.exists()) {
				if (!sharedFile.mkdir()) {
					throw new Exception("Could't create shared lib folder");
				}
			}
			libFile = new File(appFile, LIB_FOLDER);
			if (!libFile.exists()) {
				if (!libFile.mkdir()) {
					throw new Exception("Could't create module lib folder");
				}
			}
		}

		base_url = new URL(HTTP_PROTOCOL, host, port, "/" + servlet_name);
		resolvClasspathHeaders(app_name);
		// The modal dialog blocks here until the worker is done, and it rethrows the worker's
		// failure as a RuntimeException.
		new ProcessDialog(app_name, new ClasspathCacherRunnable());
	}

	/**
	 * Reads the reply byte by byte until end of stream or a zero byte, which is appended before
	 * the loop stops; each byte becomes one char.
	 */
	private void resolvClasspathHeaders(String moduleName) throws Exception {
		URL url = new URL(base_url.toString() + "?app_name=" + moduleName);
		HttpURLConnection con = (HttpURLConnection) url.openConnection();
		BufferedInputStream input = new BufferedInputStream(con.getInputStream());
		StringBuilder data = new StringBuilder();
		while (true) {
			int i = input.read();
			if (i < 0) {
				break;
			}
			char c = (char) i;
			data.append(c);
			if (i == 0) {
				break;
			}
		}
		input.close();
		con.disconnect();

		if (data.length() == 0) {
			throw new IOException("The host does not send data: " + url.getHost());
		}
		// Entries are sorted by prefix: "sharedjar" does not start with "jar", so the branches
		// never overlap, and entries with other prefixes are dropped.
		String[] values = data.toString().split(":");
		jarsCp = new ArrayList<String>();
		sharedJarsCp = new ArrayList<String>();
		libsCp = new ArrayList<String>();
		for (String val : values) {
			if (val.startsWith("jar")) {
				jarsCp.add(val);
			} else if (val.startsWith("sharedjar")) {
				sharedJarsCp.add(val);
			} else if (val.startsWith("lib")) {
				libsCp.add(val);
			}
		}
		// Lib entries are optional, but at least one app or shared jar is required.
		if (jarsCp.size() == 0 && sharedJarsCp.size() == 0) {
			throw new IOException("The host does no contain any valid jar for the application");
		}

		con.disconnect();
	}

	/**
	 * Shows two progress bars, one for the current element count and one for the kilobytes of the
	 * current file.
	 */
	@SuppressWarnings("serial")
	private class ProcessDialog extends JDialog {

		private JLabel stateLabel;
		private JLabel substateLabel;
		private JProgressBar stateProgress;
		private JProgressBar substateProgress;
		private ClasspathCacherRunnable cacher;
		private Timer timer;
		private CacherState state;
		private Thread thread;

		public ProcessDialog(String app_name, ClasspathCacherRunnable classpathCacherRunnable) {
			stateLabel = new JLabel(" ");
			substateLabel = new JLabel(" ");
			stateProgress = new JProgressBar();
			substateProgress = new JProgressBar();
			cacher = classpathCacherRunnable;
			// The worker starts before the dialog exists; until it names a file, cp_name is null
			// and the labels stay blank.
			thread = new Thread(classpathCacherRunnable);
			thread.start();
			JPanel contentPane = new JPanel();
			contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.Y_AXIS));
			contentPane.add(stateLabel);
			contentPane.add(stateProgress);
			contentPane.add(substateLabel);
			contentPane.add(substateProgress);
			stateProgress.setMinimum(0);
			substateProgress.setMinimum(0);
			int dialogWidth = 400;
			int dialogHeight = 60;
			setMinimumSize(new Dimension(dialogWidth, dialogHeight));
			setContentPane(contentPane);
			setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
			setModal(true);
			setTitle(app_name);
			setAlwaysOnTop(true);
			setResizable(false);
			pack();
			Dimension screenDimension = Toolkit.getDefaultToolkit().getScreenSize();
			setLocation((screenDimension.width - dialogWidth) / 2, (screenDimension.height - dialogHeight) / 2);
			updateState();
			timer = new Timer(100, new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					updateState();
				}
			});
			timer.start();
			// Because of DO_NOTHING_ON_CLOSE, closing only asks for confirmation, and "yes" ends
			// the JVM with status 1.
			addWindowListener(new WindowAdapter() {

				@Override
				public void windowClosing(WindowEvent e) {
					int result = JOptionPane.showConfirmDialog(ProcessDialog.this, "Do you want to stop launcher?", "Please confirm",
							JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
					if (result == JOptionPane.YES_OPTION) {
						System.exit(1);
					}
				}
			});
			// The call returns once updateState hides the dialog; by then state holds the final
			// snapshot, including any throwable.
			setVisible(true);
			timer.stop();
			if (state.throwable != null) {
				throw new RuntimeException(state.throwable);
			}
		}

		/**
		 * Runs on the event thread through the Swing Timer, and sizes are shown in whole
		 * kilobytes, so 2,560,000 bytes reads as 2500.
		 */
		private void updateState() {
			state = cacher.getState();
			if (state.cp_name != null) {
				stateLabel.setText(String.format("%d of %d elements: %s", state.cp_current, state.cp_count, state.cp_name));
				stateProgress.setValue(state.cp_current);
				stateProgress.setMaximum(state.cp_count);
				int current = (int) (state.byte_current / 1024);
				int total = (int) (state.byte_total / 1024);
				substateLabel.setText(String.format("%d of %d kbytes", current, total));
				substateProgress.setValue(current);
				substateProgress.setMaximum(total);
			}
			// done is set in the worker's finally block, so the dialog also closes after a
			// failure.
			if (state.done) {
				setVisible(false);
			}
		}

	}

	private class ClasspathCacherRunnable implements Runnable {
		private CacherState state;

		private ClasspathCacherRunnable() {
			state = new CacherState();
		}

		/**
		 * Returns a copy so the caller can read fields without holding the lock.
		 */
		public synchronized CacherState getState() {
			return state.clone();
		}

		private synchronized void setState(CacherState state) {
			this.state = state;
		}

		@Override
		public void run() {
			try {
				_run();
			} catch (Throwable t) {
				setThrowable(t);
			} finally {
				setDone();
			}
		}

		private void _run() throws Exception {
			log("_run");
			// Counts every listed entry, including any that downloadChunks later skips as
			// malformed.
			int totalChunks = jarsCp.size() + sharedJarsCp.size() + libsCp.size();
			downloadChunks(jarsCp, totalChunks, classpathResources, appFile);
			downloadChunks(sharedJarsCp, totalChunks, classpathResources, sharedFile);
			downloadChunks(libsCp, totalChunks, libResources, libFile);

		}

		private void downloadChunks(List<String> chunks, int totalChunks, List<FileResourceInfo> resources, File folder) throws Exception {
			for (String chunk : chunks) {
				// Five comma-separated fields: the request command, name, length, last-modified
				// time and md5; "jar,a.jar,1200,…" requests base_url?jar=a.jar.
				String[] cpei = chunk.split(",");
				if (cpei.length != 5) {
					log("Invalid resource info for: %s", chunk);
					continue;
				}
				FileResourceInfo fri = new FileResourceInfo();
				fri.setName(cpei[1]);
				fri.setLength(Long.parseLong(cpei[2]));
				fri.setLastModified(Long.parseLong(cpei[3]));
				fri.setMd5(cpei[4]);
				resources.add(fri);
				// The resource was just added, so the first file shows as "1 of N".
				setState(fri.getName(), fri.getLength(), classpathResources.size() + libResources.size(), totalChunks);
				fri.setFile(new File(folder, fri.getName()));
				cacheJar(fri, cpei[0]);
			}
		}

		private void cacheJar(FileResourceInfo fri, String command) throws IOException {
			// A file on disk is reused only when both its length and md5 match, and the byte bar
			// is then set to full.
			if (fri.getFile().exists()) {
				if (fri.getFile().length() == fri.getLength()) {
					if (check_match(fri.getMd5(), fri.getFile())) {
						setSubState(fri.getLength(), fri.getLength());
						log("updated %s", fri.getName());
						return;
					}
				}
			}
			URL url = new URL(base_url + "?" + command + "=" + fri.getName());
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			// Any existing file at this path is overwritten.
			OutputStream out = new BufferedOutputStream(new FileOutputStream(fri.getFile()));
			copy(new BufferedInputStream(con.getInputStream()), out, fri.getLength());
			out.close();
			con.disconnect();
			// A mismatch throws, which ends the whole run through run's catch block.
			if (!check_match(fri.getMd5(), fri.getFile())) {
				throw new IOException("The downloaded " + fri.getName() + " does not match its md5");
			}
			// Gives the cached copy the server's timestamp.
			fri.getFile().setLastModified(fri.getLastModified());
			log("downloaded %s", fri.getName());
		}

		private boolean check_match(String md5, File file) throws IOException {
			String md5b = ClasspathServletUtils.md5(file);
			boolean r = md5.equals(md5b);
			if (!r) {
				log("nomatch '%s' '%s'", md5, md5b);
			}
			return r;
		}

		/**
		 * Stops once sum reaches length; if the stream ends first, an IndexOutOfBoundsException is
		 * thrown.
		 */
		private void copy(InputStream in, OutputStream out, long length) throws IOException {
			byte[] data = new byte[10000];
			long sum = 0;
			while (true) {
				int count = in.read(data);
				if (count < 0) {
					throw new IndexOutOfBoundsException("Premature end of file");
				}
				out.write(data, 0, count);
				sum += count;
				setSubState(sum, length);
				if (SLEEP > 0) {
					try {
						Thread.sleep(SLEEP);
					} catch (InterruptedException e) {
						throw new IOException(e.getMessage());
					}
				}
				if (sum >= length) {
					return;
				}
			}
		}

		/**
		 * Keeps the element name and counts, and only replaces the byte progress.
		 */
		private void setSubState(long current, long total) {
			CacherState state = this.state.clone();
			state.byte_current = current;
			state.byte_total = total;
			setState(state);
		}

		/**
		 * Starts a new element with its byte counter reset to 0.
		 */
		private void setState(String name, long totalBytes, int current, int count) {
			CacherState state = this.state.clone();
			state.byte_current = 0;
			state.byte_total = totalBytes;
			state.cp_name = name;
			state.cp_current = current;
			state.cp_count = count;
			setState(state);
		}

		private void setDone() {
			CacherState state = this.state.clone();
			state.done = true;
			setState(state);
		}

		private void setThrowable(Throwable throwable) {
			CacherState state = this.state.clone();
			state.throwable = throwable;
			setState(state);
		}

	}

	private void log(String format, Object... values) {
		System.out.println(String.format(format, values));
	}

	/**
	 * Meaningful only after the constructor has returned; lib entries are left out because native
	 * libraries are found through getLibraryPath.
	 */
	public URL[] getURLClasspaths() throws MalformedURLException {
		List<URL> urls = new ArrayList<URL>();
		for (FileResourceInfo fri : classpathResources) {
			urls.add(fri.getFile().toURI().toURL());
		}
		return urls.toArray(new URL[0]);
	}

	/**
	 * Absolute path of this app's lib folder, used as java.library.path.
	 */
	public String getLibraryPath() {
		return libFile.getAbsolutePath();
	}

}
