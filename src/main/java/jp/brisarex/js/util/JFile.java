/*
 * Copies a File's name, path, size and URI-derived paths into public fields when constructed;
 * isFile, isDirectory and isHidden query the file each time they are called.
 */
package jp.brisarex.js.util;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;

public class JFile {

	public String name = "";
	public String path = "";
	public String type = "";
	public long size = 0;
	public String urn = "";
	public String uri = "";
	public String url = "";

	private File myfile;

	public boolean isfile = true;
	public boolean isdir = true;

	/**
	 * myfile stays unset here, so the query methods depend on the File constructor.
	 */
	public JFile() {
		name = "test";
	}

	public JFile(File my) {
		myfile = my;
		name = myfile.getName();
		path = myfile.getPath();
		size = myfile.length();
		URI myuri = myfile.toURI();
		// uri and urn both hold the URI path. url keeps "" if toURL fails.
		uri = myuri.getPath();
		urn = myuri.getPath();
		try {
			URL myurl = myuri.toURL();
			url = myurl.getPath();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		isfile = isFile();
		isdir = isDirectory();
	}

	public boolean isFile(){
		return myfile.isFile();
	}

	public boolean isDirectory(){
		return myfile.isDirectory();
	}

	public boolean isHidden(){
		return myfile.isHidden();
	}
}
