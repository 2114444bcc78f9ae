// Stands in for the file-transfer server's VRL class: a URL with a protocol (file:, s3://,
// ftp://user:pass@host/path/, ...) or a plain path, which is read as a file URL.
package com.crushftp.client;

public class VRL {
	String original;
	String url;

	public VRL(String url) {
		original = url;
		// A scheme has at least two letters, so a Windows drive such as "C:" reads as a path.
		if (url.matches("[A-Za-z][A-Za-z0-9+.-]+:.*"))
			this.url = url;
		else
			this.url = fileFix(url.replace('\\', '/'));
	}

	public String getProtocol() {
		return url.substring(0, url.indexOf(':')).toLowerCase();
	}

	/** The last non-empty path segment, "" for a root. */
	public String getName() {
		String path = url.substring(url.indexOf(':') + 1);
		// Skip the authority (user, password, host and port) after "//".
		if (path.startsWith("//"))
			path = path.indexOf('/', 2) < 0 ? "" : path.substring(path.indexOf('/', 2));
		String[] segments = path.split("/");
		for (int x = segments.length - 1; x >= 0; x--) {
			if (!segments[x].equals(""))
				return segments[x];
		}
		return "";
	}

	public String toString() {
		return url;
	}

	public String getOriginalUrl() {
		return original;
	}

	/** The URL with any password hidden. */
	public String safe() {
		return url.replaceFirst("^([^:/]+://[^:/@]*:)[^@/]*@", "$1********@");
	}

	/** A file URL, or a plain path, in the form file:///data/users/bob/. */
	public static String fileFix(String url) {
		String path = url.startsWith("file:") ? url.substring("file:".length()) : url;
		while (path.startsWith("/"))
			path = path.substring(1);
		return "file:///" + path;
	}
}
