/*
 * Mutable description of one file: its name, byte length, last-modified time and a checksum kept
 * as text in the adler32 field, all in package-private fields behind plain accessors.
 */
package mx.zenteno.httpclassloader;

public class ResourceInfo {
	String name;
	long length;
	long lastModified;
	String adler32;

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

	public String getAdler32() {
		return adler32;
	}

	public void setAdler32(String adler32) {
		this.adler32 = adler32;
	}

}
