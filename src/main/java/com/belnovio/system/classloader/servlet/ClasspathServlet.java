/*
 * Serves jar and library files over HTTP from directories scanned once at configuration time, and
 * tells clients which of those files each named application needs. The setters store the directory
 * lists and application definitions. configure() then walks the directories and caches each file's
 * name, size, modification time and MD5 in the jars and libs lists. doGet dispatches on query
 * parameters: list renders HTML listings, app_name writes a colon-separated classpath description,
 * and jar_name, sharedjar_name or lib_name stream one file's bytes. configure must run after the
 * setters and before requests, because every request path reads the lists it fills.
 */
package com.belnovio.system.classloader.servlet;

import com.belnovio.system.classloader.ClasspathServletLauncher;
import com.belnovio.system.classloader.ClasspathServletUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClasspathServlet extends HttpServlet {

	final static Logger log = LoggerFactory.getLogger(ClasspathServlet.class);

	/**
	 * Directories searched for application and shared jars; setJarDirectories rejects null or
	 * empty input.
	 */
	private List<String> jarDirectories;

	/**
	 * Directories searched for libraries; null or empty input becomes an empty list, so configure
	 * still iterates without failing.
	 */
	private List<String> libDirectories;

	/**
	 * Application definitions keyed by AppJars.getApplication(); if two definitions share a name,
	 * the later one in the setter's list replaces the earlier one.
	 */
	private Map<String, AppJars> apps;

	/**
	 * Metadata for every file found under jarDirectories, used for both jar_name and
	 * sharedjar_name lookups.
	 */
	private List<UrlResourceInfo> jars;

	/**
	 * Metadata for every file found under libDirectories, used only for lib_name lookups.
	 */
	private List<UrlResourceInfo> libs;

	public void setJarDirectories(List jarDirectories) {
		log.debug("setting jarDirectories");
		if (jarDirectories != null && jarDirectories.size() != 0)
		{
			this.jarDirectories = jarDirectories;
		}
		else
		{
			throw new IllegalArgumentException("jarDirectories must contain at least one value");
		}
	}

	public void setLibDirectories(List libDirectories) {
		log.debug("setting libDirectories");
		if (libDirectories != null && libDirectories.size() != 0) {
			this.libDirectories = libDirectories;
		} else {
			this.libDirectories = Collections.emptyList();
		}
	}

	/**
	 * Builds a fresh map on each call, so a second call discards the applications set before.
	 */
	public void setApps(List<AppJars> apps) {
		log.debug("setting setApps");
		if (apps != null && apps.size() != 0) {
			this.apps = new HashMap<String, AppJars>();
			for (AppJars app : apps) {
				this.apps.put(app.getApplication(), app);
			}
		} else {
			throw new IllegalArgumentException("apps must contain at least one value");
		}
	}

	public void configure() {
		log.debug("configure");

		// Both lists are rebuilt from disk here and only here, so files added or changed later are
		// not seen until configure runs again.
		jars = getResources(jarDirectories);
		libs = getResources(libDirectories);

		log.debug("done");
	}

	/**
	 * Collects files from all directories first, then builds one metadata entry per file; a file
	 * whose URL, MD5 or size check fails is logged and left out rather than aborting the scan.
	 */
	private List<UrlResourceInfo> getResources(List<String> directories) {
		List<UrlResourceInfo> resources = new ArrayList<UrlResourceInfo>();

		List<File> files = new ArrayList<File>();

		for (String dirPath : directories) {
			log.info("finding jar in directory: {}", dirPath);
			File dir = new File(dirPath);
			// Missing or unreadable directories are skipped with a warning, so one bad path does
			// not stop the others from being scanned.
			if (!dir.exists()) {
				log.warn("directory does not exists: {}", dirPath);
				continue;
			}
			// Listing a directory needs read permission and entering it needs execute permission,
			// so both are checked.
			if (!dir.canRead() || !dir.canExecute()) {
				log.warn("have no access to directory: {}", dirPath);
				continue;
			}

			getFiles(files, dir);
		}

		log.debug("{} files encountered", files.size());

		for (int i = 0; i < files.size(); i++) {
			try {
				File jarFile = files.get(i);

				UrlResourceInfo resInfo = new UrlResourceInfo();
				resInfo.setUrl(jarFile.toURI().toURL());
				resInfo.setName(jarFile.getName());
				resInfo.setLength(jarFile.length());
				resInfo.setLastModified(jarFile.lastModified());
				resInfo.setMd5(md5(jarFile));

				log.debug("resource {}", resInfo);

				// the content length is sent as an int
				if (resInfo.getLength() > Integer.MAX_VALUE) {
					throw new IOException("Classpath element to large " + resInfo.getLength());
				}

				resources.add(resInfo);
			} catch (MalformedURLException mue) {
				log.error(mue.getMessage());
			} catch (IOException ioe) {
				log.error(ioe.getMessage());
			}
		}
		return resources;
	}

	/**
	 * Recurses depth-first and adds each child, subdirectories included, with a subdirectory's
	 * contents added before the subdirectory itself.
	 */
	private void getFiles(List<File> files, File dir) {
		if (!dir.isDirectory()) {
			log.warn("file is not a directory: {}", dir.getPath());
		}

		// listFiles returns null when dir is not a directory or cannot be listed, which ends the
		// recursion for that entry.
		File[] children = dir.listFiles();
		if (children == null) {
			return;
		}

		for (File file : children) {
			if (file.isDirectory()) {
				getFiles(files, file);
			}
			files.add(file);
		}
	}

	/**
	 * Prefers a sidecar checksum file named after the file plus ".MD5" (lib.jar is checked against
	 * lib.jar.MD5) and computes the digest only when no sidecar exists.
	 */
	private String md5(File file) throws IOException {
		File md5File = new File(file.getPath() + ".MD5");
		if (!md5File.exists()) {
			log.debug("file not found {}", md5File.getName());
			return ClasspathServletUtils.md5(file);
		}
		// Exactly 32 bytes are taken from the sidecar, the length of a hex-encoded MD5; anything
		// after them is ignored.
		byte[] data = new byte[32];
		InputStream is = new FileInputStream(md5File);
		try {
			// A single read call must return all 32 bytes; a shorter sidecar makes this method
			// throw, which excludes the file from the resource list.
			if (is.read(data) != data.length) {
				throw new IOException("Couldn't read all bytes at once!");
			}

		} finally {
			is.close();
		}
		// Decoded with the platform default charset.
		return new String(data);
	}

	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {

		String requestUrl = escapeHtml(request.getRequestURL().toString());

		String pathInfo = request.getPathInfo();
		String queryString = request.getQueryString();

		// Missing path info or query become empty strings so the length checks below work without
		// null tests.
		if (pathInfo == null) {
			pathInfo = "";
		}
		if (queryString == null) {
			queryString = "";
		}

		log.debug("get path:{} query:{}", pathInfo, queryString);

		// A bare servlet URL with neither path nor query shows the help page.
		if (pathInfo.length() == 0 && queryString.length() == 0) {
			showHelp(response, requestUrl);
			return;
		}

		String list = request.getParameter("list");

		// list takes precedence over every other parameter.
		if (list != null) {
			sendList(list, request, response);
			return;
		}

		String appName = request.getParameter("app_name");
		String jarName = request.getParameter("jar_name");
		String sharedJar = request.getParameter("sharedjar_name");
		String libName = request.getParameter("lib_name");

		// An unknown app_name does not produce an error; the request falls through to the
		// single-resource parameters and, failing those, to the help page.
		if (appName != null && apps.get(appName) != null)
		{
			sendClasspaths(apps.get(appName), response);
		}
		else
		{
			// When several resource parameters are present, jar_name wins over sharedjar_name,
			// which wins over lib_name.
			if (jarName != null) {
				sendResourceData(jarName, jars, response);
			} else if (sharedJar != null) {
				sendResourceData(sharedJar, jars, response);
			} else if (libName != null) {
				sendResourceData(libName, libs, response);
			} else {
				showHelp(response, requestUrl);
			}
		}
	}

	/**
	 * Handles "apps" case-insensitively but "app" only in exact lower case; any other value writes
	 * nothing to the response.
	 */
	private void sendList(String command, HttpServletRequest request,
			HttpServletResponse response) throws IOException {
		if ("apps".equalsIgnoreCase(command))
		{
			StringBuilder sb = new StringBuilder();

			sb.append("<h1>Installed Applications</h1>");

			sb.append("<ul>");
			for (AppJars app : apps.values())
			{
				sb.append("<li> <a href=\"");
				sb.append(escapeHtml(request.getRequestURL().toString()));
				// Each application links back to this servlet with list=app, which the "app"
				// branch below answers.
				sb.append("?list=app&name=");
				sb.append(app.getApplication());
				sb.append("\">");
				sb.append(app.getApplication());
				sb.append("</a></li>");
			}
			sb.append("</ul>");


			response.getWriter().println(sb.toString());
			flushAndClose(response.getWriter());
		}
		else

		if ("app".equals(command))
		{

			String requestUrl = escapeHtml(request.getRequestURL().toString());

			String appName = request.getParameter("name");

			// The name parameter is looked up as given; a missing parameter yields null and the
			// not-found page.
			AppJars app = apps.get(appName);

			if (app == null)
			{
				response.getWriter().println("<h1>Application not found <span style=\"color: red;\">" + escapeHtml(appName) + "</span></h1>");
				flushAndClose(response.getWriter());
				return;
			}

			StringBuilder sb = new StringBuilder();

			sb.append("<h1>Resources for ");
			sb.append(escapeHtml(appName));
			sb.append("</h1>");

			sb.append("Jars: ");
			// Each of the three sections falls back to a red notice when AppJars returns null for
			// that list.
			if (app.getJarNames() != null)
			{
				sb.append("<ul>");
				for (String jarName : app.getJarNames())
				{
					sb.append("<li>");
						sb.append("<a href=\"");
							sb.append(requestUrl);
							sb.append("?jar_name=");
							sb.append(jarName);
						sb.append("\">");
						sb.append(jarName);
					sb.append("</a>");
					sb.append("</li>");
				}
				sb.append("</ul>");
			}
			else
			{
				sb.append("<span style=\"color: red;\">there are no defined elements</span>");
			}

			sb.append("<p> Shared Jars: ");
			if (app.getSharedJarNames() != null)
			{
				sb.append("<ul>");
				for (String sharedJarName : app.getSharedJarNames())
				{
					sb.append("<li>");
					sb.append("<a href=\"");
					sb.append(requestUrl);
					sb.append("?sharedjar_name=");
					sb.append(sharedJarName);
					sb.append("\">");
					sb.append(sharedJarName);
					sb.append("</a>");
					sb.append("</li>");
				}
				sb.append("</ul>");
			}
			else
			{
				sb.append("<span style=\"color: red;\">there are no defined elements</span>");
			}

			sb.append("<p> Libs: ");
			if (app.getLibNames() != null)
			{
				sb.append("<ul>");
				for (String libName : app.getLibNames())
				{
					sb.append("<li>");
					sb.append("<a href=\"");
					sb.append(requestUrl);
					sb.append("?lib_name=");
					sb.append(libName);
					sb.append("\">");
					sb.append(libName);
					sb.append("</a>");
					sb.append("</li>");
				}
				sb.append("</ul>");
			}
			else
			{
				sb.append("<span style=\"color: red;\">there are no defined elements</span>");
			}

			response.getWriter().println(sb.toString());
			flushAndClose(response.getWriter());
		}
	}

	/**
	 * Joins the three per-type descriptions with ":" only between non-empty parts, so the body
	 * never starts or ends with a colon or contains two in a row.
	 */
	private void sendClasspaths(AppJars app, HttpServletResponse response)
			throws IOException
	{
		String jarsCp = getClasspathHeader("jar_name", app.getJarNames(), jars);
		String sharedJarsCp = getClasspathHeader("sharedjar_name", app.getSharedJarNames(), jars);
		String libsCp = getClasspathHeader("lib_name", app.getLibNames(), libs);

		log.debug("header {}", jarsCp);
		log.debug("shared {}", sharedJarsCp);
		log.debug("lib {}", libsCp);

		StringBuilder sb = new StringBuilder(jarsCp);
		// Example: jars "" and shared "sharedjar_name,s.jar,10,5,abc" gives no separator here
		// because sb is still empty, so the result starts directly with the shared entry.
		if (sharedJarsCp.length() > 0 && sb.length() > 0)
		{
			sb.append(":");
		}
		sb.append(sharedJarsCp);
		if (libsCp.length() > 0 && sb.length() > 0)
		{
			sb.append(":");
		}
		sb.append(libsCp);

		response.getWriter().write(sb.toString());
		flushAndClose(response.getWriter());
	}

	/**
	 * Produces one entry per requested name in the order of names, formatted as
	 * type,name,length,lastModified,md5 and separated by ":"; names with no matching resource are
	 * skipped without notice.
	 */
	private String getClasspathHeader(String type, List<String> names, List<UrlResourceInfo> resources)
	{
		StringBuilder sb = new StringBuilder();
		if (names != null) for (int i = 0; i < names.size(); i++)
		{
			String name = names.get(i);
			for (UrlResourceInfo res : resources)
			{
				// Only the first resource with this exact file name is used; files with the same
				// name in different directories are never reached.
				if (name.equals(res.getName()))
				{
					if (sb.length() > 0)
					{
						sb.append(":");
					}
					sb.append(type);
					sb.append(",");
					sb.append(res.getName());
					sb.append(",");
					sb.append(res.getLength());
					sb.append(",");
					sb.append(res.getLastModified());
					sb.append(",");
					sb.append(res.getMd5());
					break;
				}
			}
		}
		return sb.toString();
	}

	/**
	 * Looks up the resource by exact name, first match wins, and streams it; an unknown name gets
	 * an HTML page with a history back link instead.
	 */
	private void sendResourceData(String res_name, List<UrlResourceInfo> resources, HttpServletResponse response)
			throws IOException {

		UrlResourceInfo res = null;
		for (UrlResourceInfo candidate : resources) {
			if (candidate.getName().equals(res_name)) {
				res = candidate;
				break;
			}
		}

		if (res == null) {
			StringBuilder sb = new StringBuilder();

			sb.append("<h1>Resource not found <span style=\"color: red;\">");
			sb.append(escapeHtml(res_name));
			sb.append("</span></h1>");
			sb.append("<a href=\"javascript:history.go(-1)\">back</a>");

			response.getWriter().println(sb.toString());
			flushAndClose(response.getWriter());
			return;
		}

		log.debug("sendJarData; name:{} len:{} up:{} md5:{}", res.getName(),
				res.getLength(), res.getLastModified(), res.getMd5());

		// The cast is within range because getResources drops any file longer than
		// Integer.MAX_VALUE; the length is the one cached at configure time.
		response.setContentLength((int) res.getLength());
		// try-with-resources closes the file stream even when sending fails partway.
		try (InputStream in = res.getUrl().openStream()) {
			sendData(response, in);
		}
	}

	/**
	 * Copies one byte at a time until read returns -1, then flushes and closes the servlet stream,
	 * so nothing more can be written to this response.
	 */
	private void sendData(HttpServletResponse response, InputStream in)
			throws IOException {
		ServletOutputStream out = response.getOutputStream();

		int val = in.read();
		while (val >= 0) {
			out.write(val);
			val = in.read();
		}
		log.debug("\tsent");

		flushAndClose(out);

	}

	/**
	 * Used after every response body, so each request handler writes its response only once.
	 */
	private void flushAndClose(OutputStream out) throws IOException {
		log.debug("\tflushAndClose out");
		out.flush();
		out.close();
	}

	private void flushAndClose(Writer w) throws IOException {
		log.debug("\tflushAndClose wrt");
		w.flush();
		w.close();
	}

	// escapes request values before they are written into html
	private static String escapeHtml(String value) {
		// Null passes through unchanged so callers can escape optional request parameters
		// directly.
		if (value == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(value.length());
		// Example: a"b<c becomes a&quot;b&lt;c; all other characters are copied unchanged.
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '&':
				sb.append("&amp;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			case '\'':
				sb.append("&#39;");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * requestUrl arrives already escaped by doGet, so it is appended to the page as is.
	 */
	private void showHelp(HttpServletResponse response, String requestUrl)
			throws IOException {
		log.debug("\thelp");

		StringBuilder sb = new StringBuilder();

		sb.append("<h1>Queries to use for the servlet</h1>");

		sb.append("<span style=\"font-weight: bold\">Get the lists of the jars and libraries required for an app. The values will be in the http headers</span>");

		sb.append("<br> <span style=\"color: #900000; font-weight: bold\">URL:</span>&nbsp;&nbsp;");
		sb.append("<span style=\"color: #5F9EA0\">");
		sb.append(requestUrl);
		sb.append("?<span style=\"font-weight: bold\">app_name</span>=<span style=\"color: red; font-weight: bold\">$APP_NAME</span></span>");

		sb.append("<br> <span style=\"color: #900000; font-weight: bold\">Header for specifics JARS:</span>&nbsp;&nbsp;");
		sb.append("<span style=\"color: #5F9EA0\">");
		// Header names come from ClasspathServletLauncher so the help text matches the constants
		// that class defines.
		sb.append(ClasspathServletLauncher.CP_HEADER);
		sb.append("</span>");

		sb.append("<br> <span style=\"color: #900000; font-weight: bold\">Header for specifics SHARED JARS:</span>&nbsp;&nbsp;");
		sb.append("<span style=\"color: #5F9EA0\">");
		sb.append(ClasspathServletLauncher.SHCP_HEADER);
		sb.append("</span>");

		sb.append("<br> <span style=\"color: #900000; font-weight: bold\">Header for specifics LIBS:</span>&nbsp;&nbsp;");
		sb.append("<span style=\"color: #5F9EA0\">");
		sb.append(ClasspathServletLauncher.CP_HEADER);
		sb.append("</span>");

		sb.append("<p><br>");
		sb.append("<span style=\"font-weight: bold\">For get every resource there is an specific query</span>");

		sb.append("<br> <span style=\"color: #900000; font-weight: bold\">Get a jar:</span>&nbsp;&nbsp;");
		sb.append("<span style=\"color: #5F9EA0\">");
		sb.append(requestUrl);
		sb.append("?<span style=\"font-weight: bold\">jar_name</span>=<span style=\"color: red; font-weight: bold\">$JAR_NAME</span></span>");

		sb.append("<br> <span style=\"color: #900000; font-weight: bold\">Get a shared jar:</span>&nbsp;&nbsp;");
		sb.append("<span style=\"color: #5F9EA0\">");
		sb.append(requestUrl);
		sb.append("?<span style=\"font-weight: bold\">sharedjar_name</span>=<span style=\"color: red; font-weight: bold\">$SHAREDJAR_NAME</span></span>");

		sb.append("<br> <span style=\"color: #900000; font-weight: bold\">Get a lib:</span>&nbsp;&nbsp;");
		sb.append("<span style=\"color: #5F9EA0\">");
		sb.append(requestUrl);
		sb.append("?<span style=\"font-weight: bold\">lib_name</span>=<span style=\"color: red; font-weight: bold\">$LIB_NAME</span></span>");

		sb.append("<p><br>");
		sb.append("<span style=\"font-weight: bold\">Show the installed applications</span>");
		// The same URL forms both the link target and its visible text, leading to the list=apps
		// branch of sendList.
		sb.append("<br><a href=\"");
		sb.append(requestUrl);
		sb.append("?list=apps");
		sb.append("\">");
		sb.append(requestUrl);
		sb.append("?list=apps");
		sb.append("</a>");

		response.getWriter().println(sb.toString());
		flushAndClose(response.getWriter());
	}
}
