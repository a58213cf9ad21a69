/*
 * Shows a modal Swing dialog where the user picks a server address or an identifier, then
 * downloads the files listed by that server into the "jars" and "libs" folders under a root
 * directory while two progress bars track the work. Connecting starts a resolver thread that
 * fetches a JSON manifest. On success it starts a cacher thread and a 500 ms Swing timer, and the
 * timer copies snapshots of the cacher's progress into the bars until the cacher reports done and
 * the dialog hides. Because the dialog is modal, open() blocks until then and rethrows any cacher
 * failure, so the classpath and library getters are meant for after it returns. Addresses and
 * their history persist in config.json under the root directory.
 */
package mx.zenteno.httpclassloader;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.Adler32;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import mjson.Json;

/**
 * Holds the UI controls, the persisted configuration, and the state handed between the resolver
 * thread, the cacher thread and the Swing timer.
 */
public class ClasspathUpdater extends JDialog {
	/**
	 * Last endpoint the user connected to; it is mirrored into the "selected" key of configs.
	 */
	private String                    selectedUrl;
	private String                    targetUrl;
	private Json                      configs;
	/**
	 * Matches 19 characters: two letters, six digits, two letters, seven digits, two letters.
	 */
	private Pattern                   uidPattern;
	private ZentenoService              zentenoService;
	private JComboBox<String>         baseUrlCombo;
	private JButton                   connectButton;
	private JButton                   deleteButton;
	private JProgressBar              generalProgress;
	private JProgressBar              resourceProgress;
	private Timer                     timer;
	/**
	 * Manifest produced by the resolver; it is null while a resolve is in flight and stays null
	 * after a failed one.
	 */
	private ResolverState             resolverState;
	/**
	 * Last progress snapshot copied from the cacher by the timer; open() inspects it after the
	 * dialog closes.
	 */
	private CacherState               state;
	private ClasspathResolverRunnable resolver;
	private ClasspathCacherRunnable   cacher;
	private Path                      rootDir;
	private Path                      appDir;
	private Path                      libDir;
	
	/**
	 * Progress snapshot. The cacher never mutates a published instance; it clones, edits the copy
	 * and swaps it in, so a reader holding one sees consistent fields.
	 */
	private class CacherState {
		String resName;
		long   resBytes;
		/**
		 * Bytes of the current resource received so far; it is reset to 0 when a new resource
		 * starts.
		 */
		long   resRead;
		/**
		 * One-based position of the current resource across all three lists combined.
		 */
		int    resNumber;
		/**
		 * Bytes counted across every resource so far, including skipped up-to-date files, which
		 * are credited their full length.
		 */
		long   totalRead;
		boolean done;
		Throwable throwable;

		@Override
		public CacherState clone() {
			CacherState state = new CacherState();
			state.resName = resName;
			state.resBytes = resBytes;
			state.resRead  = resRead;
			state.resNumber = resNumber;
			state.totalRead = totalRead;
			state.done = done;
			state.throwable = throwable;
			return state;
		}
	}
	
	/**
	 * Creates the folders if needed and loads or initialises the config without showing anything.
	 * Any error from directory creation or the first config save propagates to the caller.
	 */
	public ClasspathUpdater(Path rootPath, String baseUrl) throws Exception {
		
		this.rootDir = rootPath;
		appDir = rootPath.resolve("jars");
		if (Files.notExists(appDir))
			appDir = Files.createDirectories(appDir);
		libDir = rootPath.resolve("libs");
		if (Files.notExists(libDir))
			libDir = Files.createDirectories(libDir);
		
		// Lee el registro de configuración y si no existe el registro lo crea
		configs = readConfigs();
		// An empty object means either first run or an unreadable file. Both cases get a fresh
		// "history" array, seeded with baseUrl when one is given, and are written back at once.
		if (configs.asJsonMap().size() == 0) {
			configs.set("history", Json.array());
			if (baseUrl != null) {
				configs.set("selected", baseUrl);
				configs.at("history").add(baseUrl);
			}
			saveConfigs();
		}
		
		// Lee la url seleccionada
		selectedUrl = configs.has("selected") ? configs.at("selected").asString() : null;
		// Only the pattern is prepared here; the UI is built later by open().
		uidPattern = Pattern.compile("^[a-zA-Z]{2}\\d{6}[a-zA-Z]{2}\\d{7}[a-zA-Z]{2}$");
		
	}
	
	/**
	 * Builds and shows the dialog, then blocks because it is modal. It returns once updateState
	 * hides the dialog after the cacher finishes. Closing the window asks for confirmation and
	 * exits the JVM instead of returning.
	 */
	public void open() {
		
		baseUrlCombo = new JComboBox<>();
		// The 250 px preferred width keeps the combo from stretching the BoxLayout row; the height
		// is left to pack.
		baseUrlCombo.setPreferredSize(new Dimension(250, 15));
		baseUrlCombo.setEditable(true);
		for (Json bu : configs.at("history").asJsonList())
			baseUrlCombo.addItem(bu.asString());
		if (selectedUrl != null)
			baseUrlCombo.setSelectedItem(selectedUrl);
		else
			baseUrlCombo.setSelectedIndex(-1);
		
		
		connectButton = new JButton("Conectar");
		connectButton.addActionListener(l -> connectEndpoint());
		deleteButton = new JButton("Eliminar");
		deleteButton.addActionListener(l -> deleteEndpoint());
		
		generalProgress = new JProgressBar();
		generalProgress.setStringPainted(true);
		resourceProgress = new JProgressBar();
		resourceProgress.setStringPainted(true);
		
		JPanel endpointPanel = new JPanel();
		endpointPanel.setLayout(new BoxLayout(endpointPanel, BoxLayout.X_AXIS));
		endpointPanel.add(new JLabel("Servidor:"));
		endpointPanel.add(Box.createHorizontalStrut(5));
		endpointPanel.add(baseUrlCombo);
		endpointPanel.add(Box.createHorizontalStrut(5));
		endpointPanel.add(connectButton);
		endpointPanel.add(Box.createHorizontalStrut(5));
		endpointPanel.add(deleteButton);
		JPanel contentPane = new JPanel();
		contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.Y_AXIS));
		contentPane.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		contentPane.add(endpointPanel);
		contentPane.add(Box.createVerticalStrut(5));
		contentPane.add(generalProgress);
		contentPane.add(Box.createVerticalStrut(5));
		contentPane.add(resourceProgress);
		generalProgress.setMinimum(0);
		resourceProgress.setMinimum(0);
		
		setTitle("Ejecutando ZenteNo Remoto");
		// Closing is handled by the listener below, which confirms before ending the whole
		// process.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		setModal(true);
		setContentPane(contentPane);
		setAlwaysOnTop(true);
		setResizable(false);
		pack();
		Dimension screenDimension = Toolkit.getDefaultToolkit().getScreenSize();
		setLocation((screenDimension.width - getWidth()) / 2, (screenDimension.height - getHeight()) / 2);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				int result = JOptionPane.showConfirmDialog(ClasspathUpdater.this, "Quiere salir del proceso de arranque?", "Confirmar", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
				if (result == JOptionPane.YES_OPTION) {
					// Any running tunnel process is stopped before exit, and failures are ignored
					// so that exit always happens.
					if (zentenoService != null && zentenoService.isFrpcStarted()) {
						try {
							zentenoService.finishFrpc();
						}
						catch (Exception ex) {
							// Se ignora porque no interesa si falla al finalizar
						}
					}
					System.exit(0);
				}
			}
		});
		
		// A Swing timer fires on the event dispatch thread, so updateState can touch components
		// directly. It only starts once a manifest has been resolved.
		timer = new Timer(500, new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				updateState();
			}
		});
		
		// Both runnables are reused across connection attempts; each attempt wraps them in a new
		// thread.
		resolver = new ClasspathResolverRunnable();
		cacher   = new ClasspathCacherRunnable();
		
		
		// Blocks here until setVisible(false) is called from updateState.
		setVisible(true);
		
		if (timer.isRunning())
			timer.stop();
		
		// The cacher always reaches setDone, even after an error, so the dialog closes either way
		// and a failure surfaces here as an unchecked exception.
		if (state.throwable != null)
			throw new RuntimeException(state.throwable);

	}
	
	public String getTargetUrl() {
		return targetUrl;
	}
	
	/**
	 * Returns 0 and null respectively when no identifier connection was ever made.
	 */
	public long getHandle() {
		return zentenoService != null ? zentenoService.getHandle() : 0;
	}
	
	public String getSessionId() {
		return zentenoService != null ? zentenoService.getSessionId() : null;
	}
	
	public void disconnectFrpcIfNeeded() {
		if (zentenoService != null && zentenoService.isFrpcStarted()) {
			try {
				zentenoService.finishFrpc();
			}
			catch (Exception ex) {
				// Se ignora porque no interesa si falla al finalizar
			}
		}
	}

	/**
	 * Adds the endpoint to the combo only if no existing item equals it, so repeated connects do
	 * not duplicate entries.
	 */
	private void updateBaseUrlComboIfNeeded(String endpoint) {
		boolean added = false;
		for (int i = 0; i < baseUrlCombo.getItemCount(); i++) {
			if (endpoint.equals(baseUrlCombo.getItemAt(i))) {
				added = true;
				break;
			}
		}
		if (!added)
			baseUrlCombo.addItem(endpoint);
	}
	
	/**
	 * Lines are rejoined with the platform separator before parsing. An IOException yields an
	 * empty object, which the constructor then treats as a first run.
	 */
	private Json readConfigs() {
		Path configPath = rootDir.resolve("config.json");
		if (Files.exists(configPath)) {
			try {
				String json = Files.readAllLines(configPath, StandardCharsets.UTF_8).stream().collect(Collectors.joining(System.lineSeparator()));
				return Json.read(json);
			}	
			catch (IOException ex) {
				// Se ignora porque se devuelve un objeto vacío de todas formas.
			}
		}
		return Json.object();
	}

	private void saveConfigs() throws IOException {
		Path configPath = rootDir.resolve("config.json");
		// CREATE plus TRUNCATE_EXISTING replaces the whole file each time, so it always holds the
		// current configs tree.
		Files.write(configPath, configs.toString().getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE);
	}

	/**
	 * Writes config.json only when the selection changed or the endpoint is new to the history,
	 * which avoids a disk write on every reconnect.
	 */
	private void setSelectedUrl(String endpoint) throws IOException {
		
		boolean requireSave = false;
		if (!endpoint.equals(selectedUrl)) {
			selectedUrl = endpoint;
			configs.set("selected", selectedUrl);
			requireSave = true;
		}
		if (!containsBaseUrl(endpoint)) {
			configs.at("history").add(endpoint);
			requireSave = true;
		}
		
		if (requireSave)
			saveConfigs();
	}

	private void setTargetUrl(String url) {
		targetUrl = url;
	}

	private boolean containsBaseUrl(String newBaseUrl) {
		if (configs.at("history").asJsonList().stream().filter(json -> json.asString().equals(newBaseUrl)).count() > 0)
			return true;
		return false;
	}
	
	/**
	 * Runs on the event dispatch thread from the Connect button. Validation errors and the
	 * URL-format exception are shown in an error dialog. Identifier endpoints go through
	 * connectWithFrps, and other endpoints are checked as URLs and resolved directly.
	 */
	private void connectEndpoint() {
		
		try {
			Object bu = baseUrlCombo.getSelectedItem();
			if (bu == null || bu.toString().trim().length() == 0)
				throw new RuntimeException("La dirección del servidor es inválida");
			// A trailing slash would double up with the "/httpclassloader" suffix that the
			// resolver and cacher append.
			if (bu.toString().endsWith("/")) 
				throw new RuntimeException("La dirección del servidor no debe terminar con diagonal (/)");
			
			// Si es un identificador (uid) se conecta mediante el servicio de ZenteNo Enlace
			String endpoint = bu.toString();
			// The fixed literal and any value matching uidPattern are treated as identifiers
			// rather than URLs.
			if (endpoint.equals("DR23R6YH3Q") || uidPattern.matcher(endpoint).matches()) {
				updateBaseUrlComboIfNeeded(endpoint);
				setSelectedUrl(endpoint);
				connectWithFrps(endpoint);
				return;
			}

			// Si no es un identificador debe ser un URL válido, de lo contrario lanza una excepción
			URI.create(bu.toString()).toURL();
			
			// Se ingresó manualmente un URL válido y aún no se ha comprobado el acceso. Se registra anticipadamente
			updateBaseUrlComboIfNeeded(endpoint);
			setSelectedUrl(endpoint);
			setTargetUrl(endpoint);
			// Passing null disables the combo and buttons until a failure re-enables them.
			setEnableResolver(null);
			runResolverThread();
		}
		catch (Exception ex) {
			JOptionPane.showMessageDialog(this, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
		}
		
	}

	/**
	 * The lookup and tunnel start run on a daemon thread so the dialog stays responsive. Any
	 * exception there is routed to setResolverState, which re-enables the controls and shows the
	 * message.
	 */
	private void connectWithFrps(String uid) throws IOException {
		
		if (zentenoService == null)
			zentenoService = new ZentenoService();
		
		resourceProgress.setString("Comprobando servicio de ZenteNo Enlace...");
		
		Thread t = new Thread(() -> {
			try {
				setEnableResolver(null);
				
				// Consulta si ya tiene un proxy disponible
				Json params = zentenoService.getFrpcParamsForUid(uid);
				
				// Si ya tenía un proxy disponible lo utilizará, de lo contrario finalizará el anterior e inicializará uno nuevo.
				if (params == null) {
					// Existing parameters for this identifier are reused. Otherwise any tunnel
					// already running is stopped before a new one is launched, with download
					// progress reported to the resource bar.
					if (zentenoService.isFrpcStarted())
						zentenoService.finishFrpc();
					params = zentenoService.execute(uid);
					params = zentenoService.launchFrpc(rootDir, uid, params, this::initFrpcProgress, this::updateFrpcProgress);
				}
				setTargetUrl(String.format("http://%s:%s", params.at("host").asString(), params.at("port").asInteger()));
				runResolverThread();
			}
			catch (Exception ex) {
				setResolverState(new ResolverState(null, null, null, 0, ex));
			}
		});
		t.setName("FrpcThread");
		t.setDaemon(true);
		t.start();
		
	}

	/**
	 * The last remaining entry cannot be removed, so "selected" can always be repointed to a
	 * survivor. After removal the previous item is selected, or the new first item when index 0
	 * was removed, e.g. removing index 3 selects index 2.
	 */
	private void deleteEndpoint() {
		
		if (baseUrlCombo.getItemCount() == 1) {
			JOptionPane.showMessageDialog(this, "No se puede eliminar el último servidor", "Error", JOptionPane.ERROR_MESSAGE);
			return;
		}
		
		int index = baseUrlCombo.getSelectedIndex();
		String removeBaseUrl = baseUrlCombo.getItemAt(index);
		baseUrlCombo.removeItemAt(index);
		baseUrlCombo.setSelectedIndex(index == 0 ? 0 : index - 1);
		
		// The selectedUrl field itself is not changed here; only the persisted "selected" key
		// moves to the newly shown item.
		if (removeBaseUrl.equals(selectedUrl)) {
			String endpoint = (String) baseUrlCombo.getSelectedItem();
			configs.set("selected", endpoint);
		}
		configs.at("history").remove(removeBaseUrl);
		try {
			saveConfigs();
		}
		catch (Exception ex) {
			JOptionPane.showMessageDialog(this, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
		}
		
	}
	
	/**
	 * The bar's maximum and value are kept in bytes while the label shows KB, e.g. 10485760 bytes
	 * read "0 de 10240 KB".
	 */
	private void initFrpcProgress(long length) {
		SwingUtilities.invokeLater(() -> {
			resourceProgress.setString(String.format("Descargando ZenteNo Enlace 0 de %d KB", length / 1024));
			resourceProgress.setMaximum((int) length);
		});
	}

	private void updateFrpcProgress(long length, long downloaded) {
		SwingUtilities.invokeLater(() -> {
			resourceProgress.setString(String.format("Descargando ZenteNo Enlace %d de %d KB", downloaded / 1024, length / 1024));
			resourceProgress.setValue((int) downloaded);
		});
	}
	
	/**
	 * Clears the old manifest first, so a failed resolve leaves resolverState null.
	 */
	private void runResolverThread() {
		resolverState = null;
		Thread thread = new Thread(resolver);
		thread.setDaemon(true);
		thread.setName("ResolverThread");
		thread.start();
	}
	
	/**
	 * Posts to the event dispatch thread because callers run on background threads. Null disables
	 * the controls during work; a throwable re-enables them and shows the first non-blank message
	 * found in this order: a fixed text for ConnectException, the throwable's message, the cause's
	 * message, the class name.
	 */
	private void setEnableResolver(Throwable t) {
		SwingUtilities.invokeLater(() -> {
			baseUrlCombo.setEnabled(t != null);
			connectButton.setEnabled(t != null);
			deleteButton.setEnabled(t != null);
			if (t != null) {
				t.printStackTrace();
				if(t instanceof ConnectException)
					JOptionPane.showMessageDialog(this, "No se estableció la conexión con el servidor", "Error", JOptionPane.ERROR_MESSAGE);
				else {
					if (t.getMessage() != null && t.getMessage().trim().length() > 0)
						JOptionPane.showMessageDialog(this, t.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
					else {
						if (t.getCause() != null && t.getCause().getMessage() != null && t.getCause().getMessage().trim().length() > 0)
							JOptionPane.showMessageDialog(this, t.getCause().getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
						else
							JOptionPane.showMessageDialog(this, t.getClass().getName(), "Error", JOptionPane.ERROR_MESSAGE);
					}
				}
			}
		});
	}
	
	/**
	 * Called from a background thread with either a failure or a manifest. On success it sizes the
	 * general bar, starts the cacher and starts the timer that will poll it.
	 */
	private void setResolverState(ResolverState state) {
		
		if (state.throwable != null) {
			setEnableResolver(state.throwable);
			return;
		}
		
		resolverState = state;
		
		long jarsTotalBytes = state.jarsCp.stream().map(e -> e.getLength()).reduce(0L, Long::sum);
		long libsTotalBytes = state.libsCp.stream().map(e -> e.getLength()).reduce(0L, Long::sum);
		long total  =  jarsTotalBytes + libsTotalBytes;
		// The bar works in KB to stay inside int, e.g. 3145728 plus 1048576 bytes gives a maximum
		// of 4096.
		SwingUtilities.invokeLater(() -> generalProgress.setMaximum((int) (total/1024)));
		
		Thread cacherThread = new Thread(cacher);
		cacherThread.setDaemon(true);
		cacherThread.setName("CacherThread");
		cacherThread.start();
		timer.start();
		
	}
	
	/**
	 * Polls on the event dispatch thread with a cloned snapshot. Bars update only after the cacher
	 * has named a resource, and the dialog hides once done is set.
	 */
	private void updateState() {
		
		state = cacher.getState();
		
		if (state.resName != null) {
			generalProgress.setValue((int) (state.totalRead/1024));
			// Example label: "2 de 5 recursos: foo.jar", where 5 counts the entries of all three
			// lists.
			generalProgress.setString(String.format("%d de %d recursos: %s", state.resNumber, resolverState.total, state.resName));
			int current = (int) (state.resRead/1024);
			int total   = (int) (state.resBytes/1024);
			resourceProgress.setMaximum(total);
			resourceProgress.setValue(current);
			resourceProgress.setString(String.format("%d of %d kbytes", current, total));
		}
		
		if (state.done)
			setVisible(false);
		
	}
	
	/**
	 * Immutable-by-use result of one resolve: the three resource lists plus their combined count,
	 * or only a throwable on failure.
	 */
	private class ResolverState {
		List<PathResourceInfo> jarsCp;
		List<PathResourceInfo> sharedCp;
		List<PathResourceInfo> libsCp;
		int total;
		Throwable throwable;
		ResolverState(List<PathResourceInfo> jarsCp, List<PathResourceInfo> sharedCp, List<PathResourceInfo> libsCp, int total, Throwable throwable) {
			this.jarsCp = jarsCp;
			this.sharedCp = sharedCp;
			this.libsCp = libsCp;
			this.total = total;
			this.throwable = throwable;
		}
	}
	
	/**
	 * Es el thread que se encarga de comunicarse una vez al inicio con el servidor para obtener un listado de los recursos a descargar  
	 */
	private class ClasspathResolverRunnable implements Runnable {
		@Override
		public void run() {
			try {
				// Both timeouts are 5 s, so an unreachable server fails quickly and comes back
				// through the catch as an error dialog.
				URL url = new URL(String.format("%s/httpclassloader?app_name=ZENTENO", targetUrl));
				HttpURLConnection con = (HttpURLConnection) url.openConnection();
				con.setRequestMethod("GET");
				con.setConnectTimeout(5000);
				con.setReadTimeout(5000);

				int status = con.getResponseCode();
				if (status != HttpURLConnection.HTTP_OK) {
					throw new RuntimeException(String.format("Status %s para %s", status, targetUrl));
				}
				else {
					StringBuilder data = new StringBuilder();
					try (InputStream is = con.getInputStream();
						 BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
						String linea;
						while ((linea = reader.readLine()) != null) {
							data.append(linea).append(System.lineSeparator());
						}
					}
					con.disconnect();
					
					// Each manifest entry must carry name, length, last_modified in milliseconds
					// and an adler32 string. These fields drive the skip check, the size check and
					// the timestamp set later by the cacher.
					Function<Json, PathResourceInfo> toResource = (j) -> {
						PathResourceInfo fri = new PathResourceInfo();
						fri.setName(j.at("name").asString());
						fri.setLength(j.at("length").asLong());
						fri.setLastModified(j.at("last_modified").asLong());
						fri.setAdler32(j.at("adler32").asString());
						return fri;
					};
					
					Json json = Json.read(data.toString());
					// A missing key defaults to an empty list, so only "jars" is required to be
					// non-empty.
					List<PathResourceInfo> jars   = json.at("jars", Collections.emptyList()).asJsonList().stream().map(toResource).collect(Collectors.toList());
					List<PathResourceInfo> shared = json.at("shared", Collections.emptyList()).asJsonList().stream().map(toResource).collect(Collectors.toList());
					List<PathResourceInfo> libs   = json.at("libs", Collections.emptyList()).asJsonList().stream().map(toResource).collect(Collectors.toList());
					if (jars.size() == 0)
						throw new RuntimeException("The host does no contain any valid jar for the application");
					setResolverState(new ResolverState(jars, shared, libs, jars.size() + shared.size() + libs.size(), null));
				}
			}
			catch (Throwable t) {
				setResolverState(new ResolverState(null, null, null, 0, t));
			}
		}
	}
	
	/**
	 * Es el thread que se encarga de realizar las descargas de los recursos publicados por el servidor remoto, poniendo a la escucha la ventana de progeso para ir actualizandola
	 * desde el mismo.
	 */
	private class ClasspathCacherRunnable implements Runnable {
		/**
		 * Guarded by this object's monitor. The timer reads it through getState while only this
		 * runnable's own thread replaces it.
		 */
		private CacherState state;

		private ClasspathCacherRunnable() {
			this.state = new CacherState();
		}
		
		/**
		 * Returns a copy so the event dispatch thread never shares an instance with the writer.
		 */
		public synchronized CacherState getState() {
			return state.clone();
		}

		private synchronized void setState(CacherState state) {
			this.state = state;
		}

		/**
		 * Processes jars, then shared, then libs. The shared counters keep resource numbering and
		 * total bytes running across all three calls. The finally block guarantees done is set,
		 * which lets the timer close the dialog even after a failure.
		 */
		@Override
		public void run() {
			
			try {
				log("run");
				AtomicInteger resNumber = new AtomicInteger(0);
				AtomicLong totalRead = new AtomicLong(0);
				downloadChunks("jar_name", resolverState.jarsCp, appDir, resNumber, totalRead);
				downloadChunks("sharedjar_name", resolverState.sharedCp, appDir, resNumber, totalRead);
				downloadChunks("lib_name", resolverState.libsCp, libDir, resNumber, totalRead);
			}
			catch (Throwable t) {
				setThrowable(t);
			}
			finally {
				setDone();
			}
		}
		
		/**
		 * Publishes the resource name and declared size before transferring it, so the bars switch
		 * to the new file immediately.
		 */
		private void downloadChunks(String type, List<PathResourceInfo> resources, Path folder, AtomicInteger resNumber, AtomicLong totalRead) throws Exception {
			for (PathResourceInfo fri : resources) {
				fri.setPath(folder.resolve(fri.getName()));
				setState(fri.getName(), fri.getLength(), resNumber.incrementAndGet());
				cacheJar(type, fri, totalRead);
			}
		}

		/**
		 * A local file is reused only when it exists, has the declared size and matches the
		 * Adler32 value; the checksum is read only after the size agrees. Otherwise the file is
		 * fetched and overwritten, then re-verified against both length and checksum before its
		 * modification time is set from the manifest.
		 */
		private void cacheJar(String type, PathResourceInfo fri, AtomicLong totalRead) throws IOException {
			
			boolean notExist = Files.notExists(fri.getPath());
			if (notExist || Files.size(fri.getPath()) != fri.getLength() || !check_match(fri.getAdler32(), fri.getPath())) {
				URL url = new URL(String.format("%s/httpclassloader?%s=%s", targetUrl, type, fri.getName()));
				HttpURLConnection con = (HttpURLConnection) url.openConnection();
				con.setRequestMethod("GET");
				con.setConnectTimeout(5000);
				con.setReadTimeout(5000);
				
				int status = con.getResponseCode();
				if (status != HttpURLConnection.HTTP_OK) {
					throw new RuntimeException(String.format("Status %s para %s", status, targetUrl));
				}
				else {
					try (InputStream is = con.getInputStream()) {
						AtomicLong resRead = new AtomicLong();
						try (ReadableByteChannel rbc = Channels.newChannel(is);
							 FileChannel out = FileChannel.open(fri.getPath(), StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE)) {
							// transferFrom pulls until the stream ends; each positive read updates
							// both the per-file and the running byte counters through the
							// callback.
							out.transferFrom(new CallbackByteChannel(rbc, (read) -> setSubState(resRead.addAndGet(read), totalRead.addAndGet(read))), 0, Long.MAX_VALUE);
						}
						if (resRead.get() != fri.getLength())
							throw new IOException("La conexión fue interrumpida inesperadamente");
						if (!check_match(fri.getAdler32(), fri.getPath()))
							throw new IOException(String.format("%s no coincide con su suma adler32", fri.getName()));
					}
					Files.setLastModifiedTime(fri.getPath(), FileTime.fromMillis(fri.getLastModified()));
					log("%s %s", notExist ? "downloaded" : "updated", fri.getName());
				}
				
			}
			else {
				// A skipped file still counts its full length so the general bar reaches its
				// maximum.
				setSubState(fri.getLength(), totalRead.addAndGet(fri.getLength()));
				log("ignored %s", fri.getName());
			}
			
		}

		/**
		 * Reads the whole file into memory. The local value is formatted as lowercase hex without
		 * leading zeros, e.g. 0x0A1B becomes "a1b", so the manifest string must use the same form.
		 */
		private boolean check_match(String checksum, Path path) throws IOException {
			Adler32 adler = new Adler32();
			adler.update(Files.readAllBytes(path));
			String checkSumPath  = Long.toHexString(adler.getValue());
			boolean r = checksum.equals(checkSumPath);
			if (!r)
				log("nomatch '%s' '%s'", checksum, checkSumPath);
			return r;
		}

		/**
		 * Starts a new resource with resRead reset to 0 while totalRead carries over.
		 */
		private void setState(String name, long bytes, int number) {
			CacherState state = this.state.clone();
			state.resName = name;
			state.resBytes = bytes;
			state.resRead = 0;
			state.resNumber = number;
			setState(state);
		}

		private void setSubState(long resRead, long totalRead) {
			CacherState state = this.state.clone();
			state.resRead  = resRead;
			state.totalRead = totalRead;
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
	
	/**
	 * Writes the formatted message to standard output.
	 */
	private void log(String format, Object... values) {
		System.out.println(String.format(format, values));
	}
	
	/**
	 * Obtiene los jar que debe ejecutar el classloader de la aplicación.
	 */
	public List<Path> getClasspathJars() throws MalformedURLException {
		// Jars come before shared entries, each in manifest order. This reads the manifest, so it
		// needs a successful open() first.
		List<Path> jars = new ArrayList<>();
		for (PathResourceInfo fri : resolverState.jarsCp)
			jars.add(fri.getPath());
		for (PathResourceInfo fri : resolverState.sharedCp)
			jars.add(fri.getPath());
		return jars;
	}

	/**
	 * Obtiene la ruta de las librerías propietarias que también deben estar disponibles para la aplicación.
	 * @return Ruta a los librerías propietarias, o null si no existen
	 */
	public String getLibraryPath() {
		// Returns the absolute libs folder only when the manifest listed at least one library.
		return resolverState.libsCp.size() > 0 ? libDir.toAbsolutePath().toString() : null;
	}

	/**
	 * Delegado de ReadableByteChannel que envía la información a medida que se lee de la conexión
	 */
	public static class CallbackByteChannel implements ReadableByteChannel {
		Consumer<Long> delegate;
		ReadableByteChannel rbc;

		CallbackByteChannel(ReadableByteChannel rbc, Consumer<Long> delegate) {
			this.delegate = delegate;
			this.rbc = rbc;
		}

		@Override
		public void close() 
		throws IOException {
			rbc.close();
		}
		
		@Override
		public boolean isOpen() {
			return rbc.isOpen();
		}

		@Override
		public int read(ByteBuffer bb) 
		throws IOException {
			int n;
			// Only positive counts are reported; end of stream (-1) and empty reads (0) are passed
			// back without a callback.
			if ((n = rbc.read(bb)) > 0) {
				delegate.accept((long) n);
			}
			return n;
		}
	}

}
