/*
 * Reads launcher options, makes sure a writable root folder exists, and hands them to
 * ClasspathUpdater, which fetches the application's jars and native libraries before its
 * constructor returns. The downloaded jars are then added to the thread's context class loader.
 * When that loader is a URLClassLoader they are added through its protected addURL; otherwise it
 * is wrapped in a new URLClassLoader. java.library.path is pointed at the lib folder, and the
 * named main class is run with the arguments after "--". parseParams must run first because _main
 * reads the static fields it fills. Option errors end the JVM with status 1, and any other
 * Throwable is printed and shown in a dialog before exiting.
 */
package com.belnovio.system.classloader;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;

import javax.swing.JOptionPane;

public class ClasspathServletLauncher {
	/**
	 * Each name is the simple class name plus a suffix, for example
	 * "ClasspathServletLauncher-length".
	 */
	public static final String LENGTH_HEADER = ClasspathServletLauncher.class.getSimpleName() + "-length";
	public static final String DATE_HEADER = ClasspathServletLauncher.class.getSimpleName() + "-date";
	public static final String CP_HEADER = ClasspathServletLauncher.class.getSimpleName() + "-cp";
	public static final String SHCP_HEADER = ClasspathServletLauncher.class.getSimpleName() + "-shcp";
	public static final String LIB_HEADER = ClasspathServletLauncher.class.getSimpleName() + "-lib";
	public static final String APP_HEADER = ClasspathServletLauncher.class.getSimpleName() + "-app";
	private static String root_path = null;
	private static String org_name = null;
	private static String app_name = null;
	private static String host = null;
	private static String port = null;
	private static String servlet_name = null;
	private static String main_class = null;
	/**
	 * Arguments found after "--", passed unchanged to the target main; an empty array when "--" is
	 * absent.
	 */
	private static String params[];

	/**
	 * Each recognised option consumes the next token as its value, and tokens that match no option
	 * are skipped.
	 */
	private static void parseParams(String[] args) {
		params = new String[0];
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("--root")) {
				i++;
				root_path = args[i];
			} else if (args[i].equals("--org_name")) {
				i++;
				org_name = args[i];
			} else if (args[i].equals("--app_name")) {
				i++;
				app_name = args[i];
			} else if (args[i].equals("--host")) {
				i++;
				host = args[i];
			} else if (args[i].equals("--port")) {
				i++;
				port = args[i];
			} else if (args[i].equals("--servlet_name")) {
				i++;
				servlet_name = args[i];
			} else if (args[i].equals("--main")) {
				i++;
				main_class = args[i];
			}
			// Everything after "--" becomes params; for {"--port","80","--","a","b"} at i=2 the
			// array has 5-2-1=2 slots, {"a","b"}, and i=4 ends the loop.
			if (args[i].equals("--")) {
				params = new String[args.length - i - 1];
				for (int j = 0; j < params.length; j++) {
					params[j] = args[j + i + 1];
				}
				i = args.length - 1;
			}
		}

		checkParam(org_name, "org_name");
		checkParam(app_name, "app_name");
		checkParam(host, "host");
		checkParam(port, "port");
		checkParam(main_class, "main_class");
		// The number is only validated here; _main parses the string again.
		try {
			Integer.parseInt(port);
		} catch (NumberFormatException nfe) {
			System.err.println("port must be a valid integer: " + port);
			System.exit(1);
		}
		// Fallback order is --root, then ProgramFiles, HOME and the Java temp dir; the first that
		// passes checkRoot wins, and if none does the JVM exits.
		if (root_path != null) {
			root_path = checkRoot(root_path, "Assigned root_path (" + root_path + ")");
		}
		if (root_path == null) {
			root_path = checkRoot(System.getenv("ProgramFiles"), "ProgramFiles env var");
			if (root_path == null) {
				root_path = checkRoot(System.getenv("HOME"), "HOME env var");
				if (root_path == null) {
					root_path = checkRoot(System.getProperty("java.io.tmpdir"), "java tmp dir");
					if (root_path == null) {
						System.err.println("Could not determine a path for tmpdir");
						System.exit(1);
					}
				}
			}
		}

		// Without --servlet_name the request path becomes "/classpath".
		if (servlet_name == null) {
			servlet_name = "classpath";
		} else if (servlet_name.endsWith("/")) {
			System.err.println("servley_name can't have slash '/' char at end");
			System.exit(1);
		}

		org_name = scramble(org_name);
		app_name = scramble(app_name);
		// The check runs after scrambling because the app folder and the shared folder sit side by
		// side under the org folder.
		if (ClasspathUpdater.SHARED_FOLDER.equals(app_name)) {
			System.err.println("app_name can't be " + ClasspathUpdater.SHARED_FOLDER);
			System.exit(1);
		}

	}

	/**
	 * Returns value unchanged only if the folder is readable, writable and accepts a new file
	 * named "test"; otherwise it prints why on stdout and returns null.
	 */
	private static String checkRoot(String value, String text) {
		String root;
		if (value != null) {
			File file = new File(value);
			if (file.canRead() == false) {
				System.out.println(text + " does not have " + "read access.");
				root = null;
			} else if (file.canWrite() == false) {
				System.out.println(text + " does not have " + "write access.");
				root = null;
			} else {
				File test = new File(file, "test");
				try {
					test.createNewFile();
				} catch (IOException e) {
					System.out.println(text + " does not have " + "write access.");
					return null;
				}
				test.delete();
				root = value;
			}
		} else {
			System.out.println(text + " does not exist.");
			root = null;
		}
		return root;
	}

	private static void checkParam(String param, String name) {
		if (param == null) {
			System.err.println("missing mandatory " + name);
			System.exit(1);
		}

	}

	/**
	 * Any failure from _main is printed, shown in an error dialog with its message, and ends the
	 * JVM with status 1.
	 */
	public static void main(String[] args) {
		try {
			_main(args);
		} catch (Throwable t) {
			t.printStackTrace();
			JOptionPane.showMessageDialog(null, t.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
			System.exit(1);
		}
	}

	/**
	 * The ClasspathUpdater constructor blocks until all resources are downloaded and checked, so
	 * the URLs and library path are complete when read.
	 */
	@SuppressWarnings({ "unchecked", "deprecation" })
	public static void _main(String[] args) throws Exception {
		parseParams(args);

		URL urls[];
		String library_path;
		Class clazz;
		{
			int port = Integer.parseInt(ClasspathServletLauncher.port);
			ClasspathUpdater updater = new ClasspathUpdater(root_path, org_name, app_name, host, port, servlet_name);
			urls = updater.getURLClasspaths();
			library_path = updater.getLibraryPath();
		}

		ClassLoader currentClassLoader = Thread.currentThread().getContextClassLoader();
		URLClassLoader urlClassloader;
		Method m;
		// From Java 9 on the application class loader is not a URLClassLoader, so the else branch
		// is the one usually taken there.
		if (currentClassLoader instanceof URLClassLoader) {
			urlClassloader = (URLClassLoader) currentClassLoader;
			clazz = URLClassLoader.class;
			m = clazz.getDeclaredMethod("addURL", new Class[] { URL.class });
			m.setAccessible(true);
			for (URL url : urls) {
				m.invoke(urlClassloader, url);
			}
		} else {
			// The new loader is installed as the context loader so that the loadClass call below
			// finds the downloaded jars.
			urlClassloader = new URLClassLoader(urls, currentClassLoader);
			Thread.currentThread().setContextClassLoader(urlClassloader);
		}
		System.setProperty("java.library.path", library_path);
		try {
			// Clearing the cached sys_paths makes ClassLoader read java.library.path again on the
			// next native library load.
			Field fieldSysPath = ClassLoader.class.getDeclaredField("sys_paths");
			fieldSysPath.setAccessible(true);
			fieldSysPath.set(null, null);
		} catch (NoSuchFieldException e) {
			// hidden from Java 12 on: java.library.path stays set, without the reset
		}
		clazz = Thread.currentThread().getContextClassLoader().loadClass(main_class);
		m = clazz.getMethod("main", new Class[] { String[].class });
		// The receiver is ignored for a static main, and params is wrapped in an Object[] so the
		// array goes in as a single argument.
		m.invoke(clazz, new Object[] { params });
	}

	/**
	 * Makes a name usable as a folder, for example "My Org/x:y" becomes "My_Org_x_y".
	 */
	private static String scramble(String string) {
		return string.replace(':', '_').replace('/', '_').replace(' ', '_');
	}

}
