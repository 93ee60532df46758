// Stand-in for the host program's user settings: a properties file, by default
// ~/.report-plugin/settings.properties, or the file that the system property report.settings names.
package com.jalvelio.agentframework.settings;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Properties;

public class UserSettings {

	private final File file;
	private final Properties properties = new Properties();

	public UserSettings(File file) {
		this.file = file;
		if (file.isFile()) {
			try (InputStream in = Files.newInputStream(file.toPath())) {
				properties.load(in);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
	}

	public static File settingsFile() {
		return new File(System.getProperty("report.settings",
				System.getProperty("user.home") + "/.report-plugin/settings.properties"));
	}

	public String getString(String key, String defaultValue) {
		return properties.getProperty(key, defaultValue);
	}

	public boolean getBoolean(String key, boolean defaultValue) {
		String value = properties.getProperty(key);
		return value == null ? defaultValue : Boolean.parseBoolean(value);
	}

	public void setString(String key, String value) {
		properties.setProperty(key, value);
	}

	public void setBoolean(String key, boolean value) {
		properties.setProperty(key, Boolean.toString(value));
	}

	public void save() throws IOException {
		File parent = file.getAbsoluteFile().getParentFile();
		parent.mkdirs();
		try (OutputStream out = Files.newOutputStream(file.toPath())) {
			properties.store(out, null);
		}
	}
}
