/*
 * Starts a desktop application whose jars are supplied at launch. Command-line flags name the main
 * class and an optional base URL, and a local cache folder is chosen. A ClasspathUpdater, opened
 * on the Swing event thread, then provides jar paths, a native library path, a server URL, a
 * process handle and a session id. The jars join the context class loader, the server and session
 * details become system properties, and the main class is invoked by reflection. parseParams must
 * run before begin, because begin reads the static fields that parseParams fills.
 */
package mx.zenteno.httpclassloader;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class Bootstrap {

	private static Path rootPath;
	private static String base_url = null;
	private static String main_class = null;
    
	private static void parseParams(String[] args) {
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("--base_url")) {
				i++;
				base_url = args[i];
			} else if (args[i].equals("--main")) {
				i++;
				main_class = args[i];
			} 
		}
        
		checkParam(main_class, "main_class");
		if (base_url != null) {
			if (base_url.endsWith("/")) {
				base_url = base_url.substring(0,base_url.length()-1);
			}
			try {
				new URI(base_url);
			} catch (URISyntaxException urie) {
				System. err.println("base_url is invalid: "+base_url);
				System.exit(1);
			}
		}
        
		// The cache folder is APPDATA/zenteno when APPDATA is set and usable, otherwise
		// HOME/.zenteno; if neither works, the process exits with status 1.
		rootPath = validateRoot(System.getenv("APPDATA"), "zenteno");
		if (rootPath == null) {
			rootPath = validateRoot(System.getenv("HOME"), ".zenteno");
			if (rootPath == null) {
				System.exit(1);
			}
		}
	}
    
	private static Path validateRoot(String dir, String subfolder) {
		try {
			if (dir != null) {
				Path baseDir = Paths.get(dir, subfolder);
				if (!Files.exists(baseDir)) {
					baseDir = Files.createDirectories(baseDir);
				}
				return baseDir;
			} else {
				System. err.println(dir+" does not exist.");
				
			}
		} catch (IOException ioe) {
			System.err.println(dir+": "+ioe.getMessage());
		}
		return null;
	}

	private static void checkParam(String param, String name) {
		if (param == null) {
			System.err.println("missing mandatory "+name);
			System.exit(1);
		}
	}
    
	public static void main(String[] args) {
		try {
			_main(args);
		} catch (Throwable t) {
			t.printStackTrace();
			JOptionPane.showMessageDialog(null, t.getMessage(),"Error",JOptionPane.ERROR_MESSAGE);
			System.exit(1);
		}
	}
    
    
	static void _main(String[] args) throws Exception {
		parseParams(args);
		ClasspathUpdater updater = begin();
		try {
			List<URL> urls = updater.getClasspathJars()
					.stream()
					.map(path -> {
						try {
							return path.toUri().toURL();
						} catch (MalformedURLException e) {
							throw new RuntimeException(e);
						}
					})
					.collect(Collectors.toList());
			String library = updater.getLibraryPath();
			URL server = new URL(updater.getTargetUrl());
			long handle = updater.getHandle();
			String sessionId = updater.getSessionId();

			ClassLoader currentClassLoader = Thread.currentThread().getContextClassLoader();
			// On Java 9 and later the application loader is not a URLClassLoader, so the else
			// branch applies there. On older runtimes the jars are added to the existing loader
			// through its protected addURL.
			if (currentClassLoader instanceof URLClassLoader) {
				URLClassLoader urlClassloader = (URLClassLoader) currentClassLoader;
				Class clazz = URLClassLoader.class;
				Method method = clazz.getDeclaredMethod( "addURL", URL.class );
				method.setAccessible( true );
				for (URL url : urls) {
					method.invoke( urlClassloader, url );
				}
			}        		        
			else {
					
				URLClassLoader urlClassloader = new URLClassLoader(urls.toArray(new URL[urls.size()]), currentClassLoader);
				Thread.currentThread().setContextClassLoader(urlClassloader);                
			}
			if (library!=null) {
				System.setProperty("java.library.path", library);
				// Clear the cached native library paths so java.library.path is read again
				try {
					Field fieldSysPath = ClassLoader.class.getDeclaredField( "sys_paths" );
					fieldSysPath.setAccessible( true );
					fieldSysPath.set( null, null );
				} catch (NoSuchFieldException e) {
					// hidden from Java 12 on: java.library.path stays set, without the reset
				}
			}
			System.setProperty("zenteno.http.server", server.getHost());
			System.setProperty("zenteno.http.port", Integer.toString(server.getPort() != -1 ? server.getPort() : server.getDefaultPort()));
			if (handle>0l) {
				System.setProperty("zenteno.frpc.handle", Long.toString(handle));
				System.setProperty("zenteno.frpc.sessionId", sessionId);
			}
			Class mainClass = Thread.currentThread().getContextClassLoader().loadClass(main_class);
			Method mainMethod = mainClass.getMethod("main",String[].class);
			// The target's main runs on this thread with an empty argument array; the first invoke
			// argument is ignored because main is static.
			mainMethod.invoke(mainClass, new Object[] {new String[0]});

		} catch (Exception ex) {
			updater.disconnectFrpcIfNeeded();
			throw ex;
		} finally {
			updater = null;
		}
	}
    
	static ClasspathUpdater begin() throws Exception {
		ClasspathUpdater updater = new ClasspathUpdater(rootPath,base_url);
		// invokeAndWait blocks until open has finished on the event dispatch thread, so the
		// returned updater is already opened. An exception thrown by open arrives wrapped in
		// InvocationTargetException.
		SwingUtilities.invokeAndWait(() ->{            
			updater.open();
		});
		return updater;
	}

}
