package mx.zenteno.httpclassloader.provider;

import com.belnovio.system.classloader.servlet.AppJars;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.zip.Adler32;

import mx.zenteno.httpclassloader.PathResourceInfo;
import mjson.Json;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Proveedor de recursos, las aplicaciones parametros se especifican por medio de la clase {@link AppJars}. 
 * <br>Las rutas de búsqueda de lo jars son aquellas pasadas por el constructor de la clase, 
 * se leen el momento de crear las instancia del proveedor y no se actualizan.
 *
 * @see AppJars
 *
 */
public class ClasspathProvider {

    /**
     * Keyed by application name. If two apps share a name, only the last one is kept here, though
     * every instance passed in is still cleaned below.
     */
    private Map<String, AppJars> appsMap;

    /**
     * Keyed by bare file name, not by path, across all directories and subdirectories, so a later
     * file with the same name replaces an earlier one. DirectoryStream gives no order, so which
     * duplicate wins within one tree is not fixed.
     */
    private Map<String, PathResourceInfo> resourcesMap;

    static final Logger log = LoggerFactory.getLogger(ClasspathProvider.class);

    /**
     *
     * @param directories el listado de directorios a buscar jars
     * @param apps el listado de aplicaciones y sus jars y librerías
     */
    public ClasspathProvider(List<String> directories, AppJars... apps) {

        // Both argument checks run before any disk access, so bad arguments fail without scanning.
        if ( directories == null || directories.size() == 0 )
            throw new IllegalArgumentException("directories must contain at least one value");

        if ( apps == null || apps.length == 0 ) throw new IllegalArgumentException("apps must contain at least " + "one value");
        appsMap =  new HashMap<String, AppJars>();
        for ( AppJars app : apps ) {
            // Jar names are the only mandatory list. Shared jars and libs default to empty lists
            // so the cleaning loops and the size() calls never see null.
            if ( null == app.getJarNames() || app.getJarNames().size() == 0 )
                throw new IllegalArgumentException("an app must declare and " + "contains at least one jar");
            if ( null == app.getSharedJarNames() ) app.setSharedJarNames(Collections.emptyList());
            if ( null == app.getLibNames() ) app.setLibNames(Collections.emptyList());

            // The caller's AppJars instances are stored and later rewritten, not copied.
            appsMap.put(app.getApplication(), app);
        }

        resourcesMap =  new HashMap<String, PathResourceInfo>();
        for ( String dir : directories ) {
            try {
                final List<PathResourceInfo> resources = getResources(dir);
                for ( PathResourceInfo res : resources ) {
                    resourcesMap.put(res.getName(), res);
                }
            } catch ( IOException ioe ) {
                // Any I/O failure while scanning aborts construction. An IllegalArgumentException
                // for a missing or inaccessible directory passes through unwrapped.
                throw new RuntimeException(ioe);
            }
        }
        // clean apps dependencies against registered resources
        for ( AppJars app : apps ) {
            // Names not found on disk are reported on stderr and dropped, so every name left in an
            // app is a key of resourcesMap; getApplication relies on this. An app can end up with
            // no jars even though one was required.
            List<String> cleanedJars = new ArrayList<String>();
            List<String> cleanedSharedJars = new ArrayList<String>();
            List<String> cleanedLibs = new ArrayList<String>();

            for ( String res : app.getJarNames() ) {
                if ( !resourcesMap.containsKey(res) ) {
                    System.err.println(String.format("the jar '%s' specified in the app '%s' does not exist in the directories", res, app.getApplication()));
                    continue;
                }
                cleanedJars.add(res);
            }
            for ( String res : app.getSharedJarNames() ) {
                if ( !resourcesMap.containsKey(res) ) {
                    System.err.println(String.format("the shared jar '%s' specified in the app '%s' does not exist in the directories", res, app.getApplication()));
                    continue;
                }
                cleanedSharedJars.add(res);
            }
            for ( String res : app.getLibNames() ) {
                if ( !resourcesMap.containsKey(res) ) {
                    System.err.println(String.format("the lib '%s' specified in the app '%s' does not exist in the directories", res, app.getApplication()));
                    continue;
                }
                cleanedLibs.add(res);
            }

            app.setJarNames(cleanedJars);
            app.setSharedJarNames(cleanedSharedJars);
            app.setLibNames(cleanedLibs);

        }// for

    }// constructor

    private List<PathResourceInfo> getResources(final String directory)
            throws IOException {
        log.info("finding jar in directory: {}", directory);
        final Path dir = Paths.get(directory);
        // notExists is false when existence cannot be determined; the access check below then
        // rejects such a path.
        if ( Files.notExists(dir) ) {
            throw new IllegalArgumentException("directory does not exists: "
                    + directory);
        }
        // On POSIX a directory needs the execute bit to be traversed, hence both checks.
        if ( !Files.isReadable(dir) || !Files.isExecutable(dir) ) {
            throw new IllegalArgumentException("have no access to directory: "
                    + directory);
        }
        // we have a directory
        final List<Path> paths = new ArrayList<>();
        getPaths(paths, dir);
        log.debug("{} paths encountered", paths.size());
        final List<PathResourceInfo> resources = new ArrayList<>();
        for ( Path path : paths ) {
            // Each file is read whole into memory to checksum it. The value is kept as lowercase
            // hex without leading zeros, e.g. 0x0001ABCD becomes "1abcd".
            final Adler32 adler = new Adler32();
            adler.update(Files.readAllBytes(path));
            final PathResourceInfo res = new PathResourceInfo();
            res.setPath(path);
            res.setName(path.getFileName().toString());
            res.setLength(Files.size(path));
            // Length, modification time and checksum are taken once here and never refreshed.
            res.setLastModified(Files.getLastModifiedTime(path).toMillis());
            res.setAdler32(Long.toHexString(adler.getValue()));
            resources.add(res);
        }
        return resources;
    }// getResources directory

    private void getPaths(final List<Path> paths, final Path dir)
            throws IOException {
        // Only a warning: newDirectoryStream then throws NotDirectoryException, which the
        // constructor wraps.
        if ( !Files.isDirectory(dir) ) {
            log.warn("file is not a directory: {}", dir);
        }
        try (final DirectoryStream<Path> stream = Files.newDirectoryStream(dir)) {
            for ( Path entry : stream ) {
                // Files.isDirectory follows symbolic links, so linked directories are walked too.
                // Directories themselves are never collected, only the entries beneath them.
                if ( Files.isDirectory(entry) ) {
                    getPaths(paths, entry);
                } else {
                    paths.add(entry);
                }
            }
        }
    }// getPaths

    /**
     *
     * @return un json que contiene un arreglo con la información de las aplicaciones disponibles
     */
    public Json getApplications() {

        // Sorted by name so the listing order is stable. Only counts are returned, not names. The
        // reduce folds into one mutable array, which relies on the stream being sequential.
        return appsMap.values().stream()
                .sorted((o1, o2) -> o1.getApplication().compareTo(o2.getApplication()))
                .map(app -> Json.object()
                        .set("name", app.getApplication())
                        .set("jars", app.getJarNames().size())
                        .set("shared", app.getSharedJarNames().size())
                        .set("libs", app.getLibNames().size()))
                .reduce(Json.array(), Json::add);
    }

    private boolean existsApp(String appName) {
        return appsMap.containsKey(appName);
    }

    /**
     * Obtiene las dependencias de una aplicación especificada por su nombre
     *
     * @param appName el nombre de la aplicación
     * @return un json que contiene el listado de dependencias de la aplicación, que pueden ser jars, jars de shared y librerías de la aplicación.
     */
    public Json getApplication(String appName) {

        // HashMap accepts a null key, so a null name simply fails this check and ends here.
        if ( !existsApp(appName) ) throw new RuntimeException("La aplicación no está registrada: " + appName);

        final AppJars app = appsMap.get(appName);

        final Json.Factory f = Json.factory();

        // get never returns null here, because the constructor kept only names present in
        // resourcesMap.
        Function<String, Json> toRes = name -> {
            PathResourceInfo res = resourcesMap.get(name);
            return Json.object()
                    .set("name", f.string(res.getName()))
                    .set("length", f.number(res.getLength()))
                    .set("last_modified", f.number(res.getLastModified()))
                    .set("adler32", f.string(res.getAdler32()));
        };

        return Json.object()
                .set("application", f.string(appName))
                .set("jars", app.getJarNames().stream().map(toRes).reduce(Json.array(), Json::add))
                .set("shared", app.getSharedJarNames().stream().map(toRes).reduce(Json.array(), Json::add))
                .set("libs", app.getLibNames().stream().map(toRes).reduce(Json.array(), Json::add));

    }

    /**
     * Obtiene información de un recurso indicado por su nombre.
     * 
     * @param resName el nombre del recurso
     * @return una copia de la instancia PathResourceInfo del recurso nombrado
     */
    public PathResourceInfo getResource(String resName) {
        PathResourceInfo res = resourcesMap.get(resName);
        if ( res == null )
            throw new RuntimeException("El recurso no existe: " + resName);
        // copiamos las propiedades para resguardar los datos
        PathResourceInfo clon = new PathResourceInfo();
        clon.setPath(res.getPath());
        clon.setName(res.getName());
        clon.setLength(res.getLength());
        clon.setLastModified(res.getLastModified());
        clon.setAdler32(res.getAdler32());
        return clon;
    }

}
