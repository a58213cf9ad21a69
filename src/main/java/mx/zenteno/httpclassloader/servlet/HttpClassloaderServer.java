/*
 * Reads a JSON config, turns its directory lists and "apps" entries into AppJars, and serves the
 * same data through two servlets on one embedded Jetty server. ClasspathServlet gets the jar and
 * library directories separately and is configured before it is registered. HttpClassloaderServlet
 * instead gets one combined directory list through a ClasspathProvider. main then blocks for as
 * long as the server runs.
 */
package mx.zenteno.httpclassloader.servlet;

import com.belnovio.system.classloader.servlet.AppJars;
import com.belnovio.system.classloader.servlet.ClasspathServlet;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import mjson.Json;
import mx.zenteno.httpclassloader.provider.ClasspathProvider;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * Starts an embedded Jetty that serves {@link ClasspathServlet} at /classpath and
 * {@link HttpClassloaderServlet} at /httpclassloader, configured by the JSON file named by args[0].
 */
public class HttpClassloaderServer {

    public static void main(final String[] args) throws Exception {
        // args[0] must name the config file, which is read whole and decoded as UTF-8.
        final Json config = Json.read(new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8));
        final List<String> jarDirectories = strings(config.at("jarDirectories"));
        final List<String> libDirectories = strings(config.at("libDirectories"));
        final List<AppJars> apps = new ArrayList<>();
        // Unlike the list keys, "apps" and "port" pass through no null check, so the config must
        // contain both.
        for ( final Json json : config.at("apps").asJsonList() ) {
            final AppJars app = new AppJars();
            app.setApplication(json.at("application").asString());
            app.setJarNames(strings(json.at("jarNames")));
            app.setSharedJarNames(strings(json.at("sharedJarNames")));
            app.setLibNames(strings(json.at("libNames")));
            apps.add(app);
        }

        final ClasspathServlet classpathServlet = new ClasspathServlet();
        classpathServlet.setJarDirectories(jarDirectories);
        classpathServlet.setLibDirectories(libDirectories);
        classpathServlet.setApps(apps);
        // Runs after all three setters, so it sees the complete configuration.
        classpathServlet.configure();

        // This is a copy, so adding the library directories leaves jarDirectories unchanged, and
        // classpathServlet already holds that list; jar directories come first.
        final List<String> directories = new ArrayList<>(jarDirectories);
        directories.addAll(libDirectories);
        final HttpClassloaderServlet httpClassloaderServlet = new HttpClassloaderServlet();
        httpClassloaderServlet.setClasspathProvider(new ClasspathProvider(directories, apps.toArray(new AppJars[0])));

        final ServletContextHandler context = new ServletContextHandler();
        context.setContextPath("/");
        context.addServlet(new ServletHolder(classpathServlet), "/classpath");
        context.addServlet(new ServletHolder(httpClassloaderServlet), "/httpclassloader");
        final Server server = new Server(config.at("port").asInteger());
        server.setHandler(context);
        server.start();
        // join blocks until the server stops, which is why TestServer calls main on a thread of
        // its own.
        server.join();
    }// main

    /**
     * Converts a JSON array of strings to a list; a null argument gives an empty list instead of
     * failing.
     */
    private static List<String> strings(final Json array) {
        final List<String> values = new ArrayList<>();
        if ( array != null ) {
            for ( final Json json : array.asJsonList() ) {
                values.add(json.asString());
            }
        }
        return values;
    }// strings

}// HttpClassloaderServer
