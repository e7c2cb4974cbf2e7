/*
 * Turns the optional classpath property into the class loader for the launched program.
 * getJarsPath expands the semicolon-separated entries into file paths, loadClasspath wraps each in
 * a jar URL, and a new loader over them becomes the thread's context loader. Without the property,
 * the existing context loader is returned unchanged.
 */
package com.norvimex.launcher.utils;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Helper class to load classpath
 */
public class ClassLoaderUtil {
	private static Logger logger = Logger.getLogger("LAUNCHER");
	private static String CLASSPATH = "classpath";
	private static String PUNTO_Y_COMA = ";";
	private static String JAR_EXTENSION =".jar";
	private static String ZIP_EXTENSION =".zip";
	
	public static ClassLoader loadClasspath(Properties properties) {
		if (properties.getProperty(CLASSPATH) != null) {
			String[] sJars = getJarsPath(properties.getProperty(CLASSPATH));
			URL[] urls = new URL[sJars.length];

			for (int i = 0; i < urls.length; i++) {
				try {
					logger.info("Loading jar: ".concat(sJars[i]));
					// For /opt/app/x.jar this builds jar:file:/opt/app/x.jar!/, the root of that
					// archive.
					urls[i] = new URL("jar", "", new StringBuffer(60).append("file:")
							.append(sJars[i]).append("!/").toString());
				} catch (MalformedURLException e) {
					logger.log(Level.WARNING, "Invalid url ".concat(sJars[i]), e);
					// One bad entry stops the whole launch instead of skipping that jar.
					System.exit(1);
				}
			}
			// No parent loader: only the bootstrap classes and the configured jars are visible
			Thread.currentThread().setContextClassLoader(new URLClassLoader(urls, null));
		} else {
			logger.info("Loading current classLoader.");
		}
		return Thread.currentThread().getContextClassLoader();
	}

	private static String[] getJarsPath(String classpath) {
		String[] classpathArray = classpath.split(PUNTO_Y_COMA);
		StringBuffer libs = new StringBuffer(1536);
		for (int i = 0; i < classpathArray.length; i++) {
			File file = new File(classpathArray[i]);
			// Directories are scanned one level deep for .jar or .zip names in any case; other
			// entries are kept as absolute paths without checking they exist.
			if (file.isDirectory()) {
				String dirPath = file.getAbsolutePath().concat("/"); 
				String[] dirContent = file.list();
				for (int j = 0; j < dirContent.length; j++) {
					if (dirContent[j].toLowerCase().endsWith(JAR_EXTENSION) 
							|| dirContent[j].toLowerCase().endsWith(ZIP_EXTENSION)) {
						libs.append(dirPath).append(dirContent[j])
						.append(PUNTO_Y_COMA);
					}
				}
			} else {
				libs.append(file.getAbsolutePath()).append(PUNTO_Y_COMA);
			}
		}
		// Split drops the trailing empty piece: "lib;app.jar", with lib holding a.jar and
		// notes.txt, yields ["<cwd>/lib/a.jar", "<cwd>/app.jar"].
		return libs.toString().split(PUNTO_Y_COMA);
	}	
}
