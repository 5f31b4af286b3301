package com.jalvetec.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * The application's settings. They are read from appconfig.properties in the
 * working directory when it is there; a system property (-Dkey=value) of the
 * same key wins; else the caller's default is returned.
 */
public class AppConfig {
	public static final String CONFIG_FILE = "appconfig.properties";

	private static AppConfig instance = null;

	private Properties properties = new Properties();

	private AppConfig() {
		try (FileInputStream in = new FileInputStream(CONFIG_FILE)) {
			properties.load(in);
		} catch (IOException e) {
			Logger.getLogger(getClass().getPackage().getName()).fine("No " + CONFIG_FILE + ": " + e.getMessage());
		}
	}

	public static synchronized AppConfig getInstance() {
		if (instance == null)
			instance = new AppConfig();
		return instance;
	}

	public String getString(String key, String defaultValue) {
		return System.getProperty(key, properties.getProperty(key, defaultValue));
	}

	public boolean getBoolean(String key, boolean defaultValue) {
		return Boolean.parseBoolean(getString(key, String.valueOf(defaultValue)).trim());
	}

	public int getInt(String key, int defaultValue) {
		return Integer.parseInt(getString(key, String.valueOf(defaultValue)).trim());
	}

	public long getLong(String key, long defaultValue) {
		return Long.parseLong(getString(key, String.valueOf(defaultValue)).trim());
	}
}
