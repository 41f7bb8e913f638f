/*
 * Settings are loaded once, when the first call to getInstance creates the single instance; after
 * that, set changes them and get only reads. get(key, def) checks the system properties first,
 * then the file's values, and returns def when neither has the key.
 */
package com.ga.condor.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * The collectors' settings: the properties file .collector.properties in the user's home. A JVM
 * system property of the same key wins over the file.
 */
public class Conf {

	private static Conf instance;

	private final Properties props = new Properties();
	private final File file;

	private Conf() {
		file = new File(System.getProperty("user.home"), ".collector.properties");
		// If the file is missing, the settings stay empty, so every get returns its default. A
		// read error is only printed, not thrown.
		if (file.exists()) {
			try (InputStream in = new FileInputStream(file)) {
				props.load(in);
			} catch (IOException e) {
				System.err.println("could not read " + file + ": " + e.getMessage());
			}
		}
	}

	public static synchronized Conf getInstance() {
		if (instance == null) {
			instance = new Conf();
		}
		return instance;
	}

	public static String get(String key) {
		return get(key, null);
	}

	public static String get(String key, String def) {
		String value = System.getProperty(key);
		if (value != null) {
			return value;
		}
		// Locks the same instance that set synchronizes on, so a read never overlaps an update.
		synchronized (getInstance()) {
			return getInstance().props.getProperty(key, def);
		}
	}

	public static boolean getBoolean(String key, boolean def) {
		String value = get(key);
		// A value other than "true" (any case, trimmed) gives false; def applies only when the key
		// is absent.
		return value == null ? def : Boolean.parseBoolean(value.trim());
	}

	public static String getHost() {
		return get("db.host", "localhost");
	}

	public static String getUser() {
		return get("db.user", "root");
	}

	public static String getPw() {
		return get("db.pw", "");
	}

	/** Sets the value and stores the settings into the file. */
	public synchronized void set(String key, String value) {
		props.setProperty(key, value);
		// Rewrites the whole file with every loaded setting; system properties are never written
		// into it.
		try (OutputStream out = new FileOutputStream(file)) {
			props.store(out, "collector settings");
		} catch (IOException e) {
			System.err.println("could not write " + file + ": " + e.getMessage());
		}
	}
}
