/*
 * Extends the MD5-based ResourceInfo with a URL for the described resource.
 */
package com.belnovio.system.classloader.servlet;

import com.belnovio.system.classloader.ResourceInfo;

import java.net.URL;

public class UrlResourceInfo extends ResourceInfo {

	URL url;

	public URL getUrl() {
		return url;
	}

	public void setUrl(URL url) {
		this.url = url;
	}

}
