package com.ca.wsc.utility;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

public class PropertyReader {
	Properties mainProperties = null;
	FileInputStream file;
	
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
			// an unreadable file leaves the properties empty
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
	 	// Gives null for a missing key or an unread file.
	 	return mainProperties.getProperty(key);
	}
}
