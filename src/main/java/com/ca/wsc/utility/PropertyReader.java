package com.ca.wsc.utility;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

public class PropertyReader {
	Properties mainProperties = null;
	FileInputStream file;
	IOException loadError;
	
	public PropertyReader() {
		init();
	}

	private void init() {
		mainProperties = new Properties();
		// Resolved against the working directory, with Windows-style separators.
		String path = ".\\conf\\build.properties"; //Properties file path and name
		try {
			file = new FileInputStream(path);
			mainProperties.load(file);
		} catch (Exception e) {
			// an unreadable file is reported when a key is read
			loadError = new IOException("Cannot read " + path, e);
		} finally {
			try {
				if (file != null) {
					file.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	public String getKeyValue(String key) throws IOException {
	 	// Gives null for a missing key, and throws if the file could not be read.
	 	if (loadError != null) {
	 		throw loadError;
	 	}
	 	return mainProperties.getProperty(key);
	}
}
