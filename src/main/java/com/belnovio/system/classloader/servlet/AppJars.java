/*
 * Holds one application's entry from the server's JSON config: its name and three lists of file
 * names, for its own jars, its shared jars and its native libraries. HttpClassloaderServer fills
 * it, and the setters keep the lists they are given without copying them.
 */
package com.belnovio.system.classloader.servlet;

import java.util.List;

public class AppJars {

	private String application;
	private List<String> jarNames;
	private List<String> sharedJarNames;
	private List<String> libNames;

	public String getApplication() {
		return application;
	}

	public void setApplication(String application) {
		this.application = application;
	}

	public List<String> getJarNames() {
		return jarNames;
	}

	public void setJarNames(List<String> jarNames) {
		this.jarNames = jarNames;
	}

	public List<String> getSharedJarNames() {
		return sharedJarNames;
	}

	public void setSharedJarNames(List<String> sharedJarNames) {
		this.sharedJarNames = sharedJarNames;
	}

	public List<String> getLibNames() {
		return libNames;
	}

	public void setLibNames(List<String> libNames) {
		this.libNames = libNames;
	}

}
