/*
 * Serves, over HTTP GET, the applications, dependency lists and file bytes held by a
 * ClasspathProvider, choosing the reply from the request's query parameters. doGet routes each
 * request to an HTML listing, a JSON dependency document, a raw file download or a help page. Each
 * branch writes its whole response and then flushes and closes the writer or stream it used.
 * Failures from the provider or from reading a file are turned into an HTML error page by
 * showError. Text from the request or from resource names is passed through escapeHtml before it
 * is placed into HTML.
 */
package mx.zenteno.httpclassloader.servlet;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import mx.zenteno.httpclassloader.PathResourceInfo;
import mjson.Json;
import mx.zenteno.httpclassloader.provider.ClasspathProvider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpClassloaderServlet extends HttpServlet {

    static final Logger log = LoggerFactory
            .getLogger(HttpClassloaderServlet.class);

    /**
     * Set through setClasspathProvider. Every branch of doGet except the help page calls it, so it
     * must be set before the servlet receives requests.
     */
    private ClasspathProvider provider;

    public void setClasspathProvider(final ClasspathProvider provider) {
        this.provider = provider;
    }

    @Override
    public void doGet(final HttpServletRequest request,
            final HttpServletResponse response) throws ServletException,
            IOException {
        // getRequestURL holds the scheme, host and path but not the query string, so appending
        // "?param=..." to it builds links back to this servlet. It is escaped once here and reused
        // for the help page.
        final String requestUrl = escapeHtml(request.getRequestURL().toString());
        final String pathInfo = request.getPathInfo();
        final String queryString = request.getQueryString();

        // A null path info or query becomes empty so the length checks below cannot throw. A bare
        // request with neither goes straight to help.
        final String lpathInfo = pathInfo == null ? "" : pathInfo;
        final String lqueryString = queryString == null ? "" : queryString;

        log.debug("get path:{} query:{}", lpathInfo, lqueryString);

        if ( lpathInfo.length() == 0 && lqueryString.length() == 0 ) {
            showHelp(response, requestUrl);
        } else {

            // list takes priority over every other parameter, and its value picks the HTML view
            // built in sendList.
            final String list = request.getParameter("list");

            if ( list != null ) {
                sendList(list, request, response);
            } else {

                final String app_name = request.getParameter("app_name");
                final String jar_name = request.getParameter("jar_name");
                final String sharedjar_name = request
                        .getParameter("sharedjar_name");
                final String lib_name = request.getParameter("lib_name");

                // Only the first parameter present, in this order, is used:
                // ?jar_name=a.jar&app_name=x returns the JSON for x. The three name parameters all
                // lead to the same lookup by file name, so which one is used does not change the
                // file sent.
                if ( app_name != null ) {
                    sendClasspaths(app_name, response);
                } else if ( jar_name != null ) {
                    sendResourceData(jar_name, response);
                } else if ( sharedjar_name != null ) {
                    sendResourceData(sharedjar_name, response);
                } else if ( lib_name != null ) {
                    sendResourceData(lib_name, response);
                } else {
                    // A query with none of the known parameters, for example ?foo=1, also gets the
                    // help page.
                    showHelp(response, requestUrl);
                }
            }
        }// request with path or query
    }// doGet

    /**
     * Matches "apps" ignoring case but "app" only exactly. Any other value writes nothing, leaving
     * the response body empty.
     */
    private void sendList(final String command,
            final HttpServletRequest request, final HttpServletResponse response)
            throws IOException {
        if ( "apps".equalsIgnoreCase(command) ) {
            final StringBuilder sb = new StringBuilder();
            sb.append("<h1>Installed Applications</h1>");
            sb.append("<ul>");
            // getApplications yields one object per app, sorted by name, so the list is
            // alphabetical. Each link leads back here with list=app and the app's name.
            for ( final Json app : provider.getApplications().asJsonList() ) {
                sb.append("<li> <a href=\"");
                sb.append(escapeHtml(request.getRequestURL().toString()));
                sb.append("?list=app&name=");
                sb.append(escapeHtml(app.at("name").asString()));
                sb.append("\">");
                sb.append(escapeHtml(app.at("name").asString()));
                sb.append("</a></li>");
            }// apps
            sb.append("</ul>");
            response.getWriter().println(sb.toString());
            flushAndClose(response.getWriter());
        } else if ( "app".equals(command) ) {
            final String requestUrl = escapeHtml(request.getRequestURL().toString());
            final String appName = request.getParameter("name");
            final Json app;
            // getApplication throws a RuntimeException for an unregistered or absent name, so the
            // reply becomes an error page instead of a listing.
            try {
                app = provider.getApplication(appName);
            } catch ( final Exception ex ) {
                showError(response, ex);
                return;
            }
            final StringBuilder sb = new StringBuilder();
            sb.append("<h1>Resources for ");
            sb.append(escapeHtml(appName));
            sb.append("</h1>");

            sb.append("Jars: ");
            sb.append("<ul>");
            // Each link repeats the name under jar_name, sharedjar_name or lib_name, so doGet
            // routes a click on it to sendResourceData.
            for ( final Json json : app.at("jars").asJsonList() ) {
                sb.append("<li>");
                sb.append("<a href=\"");
                sb.append(requestUrl);
                sb.append("?jar_name=");
                sb.append(escapeHtml(json.at("name").asString()));
                sb.append("\">");
                sb.append(escapeHtml(json.at("name").asString()));
                sb.append("</a>");
                sb.append("</li>");
            }// jars
            sb.append("</ul>");
            sb.append("<p> Shared Jars: ");
            sb.append("<ul>");
            for ( final Json json : app.at("shared").asJsonList() ) {
                sb.append("<li>");
                sb.append("<a href=\"");
                sb.append(requestUrl);
                sb.append("?sharedjar_name=");
                sb.append(escapeHtml(json.at("name").asString()));
                sb.append("\">");
                sb.append(escapeHtml(json.at("name").asString()));
                sb.append("</a>");
                sb.append("</li>");
            }// shared jars
            sb.append("</ul>");

            sb.append("<p> Libs: ");
            sb.append("<ul>");
            for ( final Json json : app.at("libs").asJsonList() ) {
                sb.append("<li>");
                sb.append("<a href=\"");
                sb.append(requestUrl);
                sb.append("?lib_name=");
                sb.append(escapeHtml(json.at("name").asString()));
                sb.append("\">");
                sb.append(escapeHtml(json.at("name").asString()));
                sb.append("</a>");
                sb.append("</li>");
            }// libs
            sb.append("</ul>");
            response.getWriter().println(sb.toString());
            flushAndClose(response.getWriter());
        }

    }// sendList

    /**
     * Writes the JSON from getApplication as text. It holds the application name plus jars, shared
     * and libs arrays whose entries carry name, length, last_modified and adler32.
     */
    private void sendClasspaths(final String appName,
            final HttpServletResponse response) throws IOException {
        try {
            response.getWriter().write(
                    provider.getApplication(appName).toString());
            flushAndClose(response.getWriter());
        } catch ( final Exception ex ) {
            showError(response, ex);
        }
    }// sendClasspaths

    private void sendResourceData(final String resName,
            final HttpServletResponse response) throws IOException {
        // la idea es escribir el recurso de la clase en el
        // out para httpservlet cargue el jar o el class
        try {
            // getResource hands back a copy of the stored entry. An unknown name throws and
            // reaches showError before any header is set.
            final PathResourceInfo res = provider.getResource(resName);
            // Headers are set before any byte is written, since a response commits its headers on
            // first output. The length is the size recorded when the provider scanned the
            // directory, not the file's size at this moment.
            response.setHeader("Content-Disposition",
                    String.format("attachment; filename=\"%s\"", resName));
            response.setContentLength((int) res.getLength());
            response.setContentType("application/octet-stream");

            // try-with-resources closes the file stream, while sendData closes the response stream
            // itself.
            try (InputStream is = Files.newInputStream(res.getPath(),
                    StandardOpenOption.READ)) {
                sendData(response, is);
            }
        } catch ( final Exception ex ) {
            showError(response, ex);
        }
    }// sendResourceData

    /**
     * Copies one byte per read call until read returns -1, then flushes and closes the response
     * output, which ends the body.
     */
    private void sendData(final HttpServletResponse response,
            final InputStream in) throws IOException {
        final OutputStream out = response.getOutputStream();
        int val = in.read();
        while (val >= 0) {
            out.write(val);
            val = in.read();
        }
        log.debug("\tsent");
        flushAndClose(out);
    }// sendData

    /**
     * Closing the response stream or writer ends the body, so callers write nothing after this.
     */
    private void flushAndClose(final OutputStream out) throws IOException {
        log.debug("\tflushAndClose out");
        out.flush();
        out.close();
    }// flushAndClose

    /**
     * Writer variant, used after every HTML and JSON reply.
     */
    private void flushAndClose(final Writer w) throws IOException {
        log.debug("\tflushAndClose wrt");
        w.flush();
        w.close();
    }// flushAndClose

    private void showHelp(final HttpServletResponse response,
            final String requestUrl) throws IOException {
        log.debug("\thelp");
        final StringBuilder sb = new StringBuilder(
                "<h1>Queries to use for the HttpClassloader provider:</h1>");
        sb.append("<span style=\"font-weight: bold\">Get the lists of the jars and libraries required for a http application.  The response will be a plain text with the information of every resource.</span>");
        sb.append("<br>Resource will be separated by a colon, and every resource will contains: type,name,length,last_modified,adler32");
        sb.append("<br>Next options are available:");

        sb.append("<br> <span style=\"color: #900000; font-weight: bold\">URL:</span>&nbsp;&nbsp;");
        sb.append("<span style=\"color: #5F9EA0\">");
        sb.append(requestUrl);
        sb.append("?<span style=\"font-weight: bold\">app_name</span>=");
        sb.append("<span style=\"color: red; font-weight: bold\">$APP_NAME</span>");
        sb.append("</span>");

        sb.append("<p><br>");
        sb.append("<span style=\"font-weight: bold\">For get every resource there is an specific query</span>");
        sb.append("<br> <span style=\"color: #900000; font-weight: bold\">Get a jar:</span>&nbsp;&nbsp;");
        sb.append("<span style=\"color: #5F9EA0\">");
        sb.append(requestUrl);
        sb.append("?<span style=\"font-weight: bold\">jar_name</span>=");
        sb.append("<span style=\"color: red; font-weight: bold\">$JAR_NAME</span>");
        sb.append("</span>");

        sb.append("<br> <span style=\"color: #900000; font-weight: bold\">Get a shared jar:</span>&nbsp;&nbsp;");
        sb.append("<span style=\"color: #5F9EA0\">");
        sb.append(requestUrl);
        sb.append("?<span style=\"font-weight: bold\">sharedjar_name</span>=");
        sb.append("<span style=\"color: red; font-weight: bold\">$SHAREDJAR_NAME</span>");
        sb.append("</span>");

        sb.append("<br> <span style=\"color: #900000; font-weight: bold\">Get a lib:</span>&nbsp;&nbsp;");
        sb.append("<span style=\"color: #5F9EA0\">");
        sb.append(requestUrl);
        sb.append("?<span style=\"font-weight: bold\">lib_name</span>=");
        sb.append("<span style=\"color: red; font-weight: bold\">$LIB_NAME</span>");
        sb.append("</span>");

        sb.append("<p><br>");
        sb.append("<span style=\"font-weight: bold\">Show the installed applications</span>");
        sb.append("<br><a href=\"");
        sb.append(requestUrl);
        sb.append("?list=apps");
        sb.append("\">");
        sb.append(requestUrl);
        sb.append("?list=apps");
        sb.append("</a>");

        response.getWriter().println(sb.toString());
        flushAndClose(response.getWriter());
    }// showHelp

    /**
     * Logs the exception with its stack trace and replies with its message as a heading. A null
     * message shows as the text "null", because escapeHtml returns null and StringBuilder appends
     * it as that word.
     */
    private void showError(final HttpServletResponse response, final Exception ex)
            throws IOException {
        log.error("Error", ex);
        final StringBuilder sb = new StringBuilder();
        sb.append("<h1>");
        sb.append(escapeHtml(ex.getMessage()));
        sb.append("</span></h1>");
        sb.append("<a href=\"javascript:history.go(-1)\">back</a>");
        response.getWriter().println(sb.toString());
        flushAndClose(response.getWriter());
    }// showError

    // escapes request-derived text before writing it into HTML
    private static String escapeHtml(final String s) {
        // Null passes through as null, as happens when a parameter such as name is absent from the
        // request.
        if ( s == null ) return null;
        final StringBuilder sb = new StringBuilder(s.length());
        for ( int i = 0; i < s.length(); i++ ) {
            final char c = s.charAt(i);
            // Only these five characters are replaced. For example a"<b becomes a&quot;&lt;b, and
            // every other character, including non-ASCII, is copied unchanged.
            switch ( c ) {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }// escapeHtml

}// HttpClassloaderServlet
