/*
 * Mutable description of one file: its name, byte length, last-modified time and MD5 sum as text.
 * The fields are package-private, so code in other packages, subclasses included, goes through the
 * accessors.
 */
package com.belnovio.system.classloader;

public class ResourceInfo {

	String name;
	long length;
	long lastModified;
	String md5;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public long getLength() {
		return length;
	}

	public void setLength(long length) {
		this.length = length;
	}

	public long getLastModified() {
		return lastModified;
	}

	public void setLastModified(long lastModified) {
		this.lastModified = lastModified;
	}

	public String getMd5() {
		return md5;
	}

	public void setMd5(String md5) {
		this.md5 = md5;
	}

}
