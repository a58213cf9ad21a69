/*
 * Adds to ResourceInfo the local file where a resource is stored.
 */
package com.belnovio.system.classloader;

import java.io.File;

public class FileResourceInfo extends ResourceInfo {

	File file;

	public File getFile() {
		return file;
	}

	public void setFile(File file) {
		this.file = file;
	}

}
