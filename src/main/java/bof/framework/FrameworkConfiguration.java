package bof.framework;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * The folder of configuration files; framework.xml in it is the framework configuration.
 */
public class FrameworkConfiguration {
	private final File folder;

	public FrameworkConfiguration(File folder) {
		this.folder = folder;
	}

	/**
	 * framework.xml parsed anew on each call, so that a reload sees its changes.
	 */
	public Document getDocument() {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new File(folder, "framework.xml"));
		} catch (Exception e) {
			throw new IllegalStateException("Cannot read " + new File(folder, "framework.xml"), e);
		}
	}

	/**
	 * Opens a file relative to the folder; null where there is none.
	 */
	public InputStream getConfigFile(String name) {
		try {
			// The caller owns the returned stream and must close it.
			return new FileInputStream(new File(folder, name));
		} catch (FileNotFoundException e) {
			return null;
		}
	}

	/**
	 * The URL of a file relative to the folder; null where there is none.
	 */
	public URL getConfigFileURL(String name) {
		File file = new File(folder, name);
		try {
			// Null is also returned when the name is a directory.
			return file.isFile() ? file.toURI().toURL() : null;
		} catch (MalformedURLException e) {
			return null;
		}
	}
}
