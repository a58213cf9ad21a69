/*
 * A ResourceInfo that also carries a Path, with plain getter and setter.
 */
package mx.zenteno.httpclassloader;

import java.nio.file.Path;

public class PathResourceInfo extends ResourceInfo {
	Path path;

	public Path getPath() {
		return path;
	}

	public void setPath(Path path) {
		this.path = path;
	}

	
	
}
