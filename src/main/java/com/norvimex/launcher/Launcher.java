/*
 * Reads a properties file whose path is the first command-line argument, then calls the main
 * method of a class named in it. configureLogger runs first so that load failures go through the
 * formatted console and rl.log handlers, and each load failure exits with status 1.
 * startApplication then reads the class name and argument string from the shared static properties
 * and invokes that class through the loader returned by ClassLoaderUtil.
 */
package com.norvimex.launcher;

import com.norvimex.launcher.utils.ClassLoaderUtil;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.util.Properties;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Main class of Launcher, configures logger and starts the application
 */
public class Launcher {
	
	/**
	 * A relative name, so FileHandler writes the log in the process's working directory.
	 */
	protected static final String RL_LOG = "rl.log";
	
	private static Properties properties = new Properties();
	private static String loggerName = "LAUNCHER";
	private static String lineSeparator = System.getProperty("line.separator");
	private static Logger logger = Logger.getLogger(loggerName);
	private static String BLANK_SPACE = " ";
	private static String CLASS = "mainClassname";
	private static String ARGS = "appArgs";

	public static void main(String[] args) {
		configureLogger();
		try {
			properties.load(new FileInputStream(args[0]));
		} catch (ArrayIndexOutOfBoundsException e) {
			logger.log(Level.WARNING, "The parameter FILE_PATH is mandatory.", e);
			System.exit(1);
		} catch (FileNotFoundException e) {
			logger.log(Level.WARNING, "Properties file not found.", e);
			System.exit(1);
		} catch (IOException e) {
			logger.log(Level.WARNING, "Error reading the properties file.", e);
			System.exit(1);
		}
		startApplication();
	}
	
	
	private static void startApplication() {
		properties.list(System.out);
		// Only a single space separates arguments: "-v  out.txt" with two spaces gives ["-v", "",
		// "out.txt"].
		String[] appArgs = properties.getProperty(ARGS).split(BLANK_SPACE);
		
		try {
			ClassLoader classLoader = ClassLoaderUtil.loadClasspath(properties);
			// Passing true runs the class's static initializers first; getDeclaredMethod finds
			// main(String[]) only if declared on that class itself, not inherited.
			Method appMain = Class.forName(properties.getProperty(CLASS), true, classLoader)
							.getDeclaredMethod("main", appArgs.getClass());
			logger.info("Starting application...");
			// Wrapping the array keeps invoke from spreading its elements as separate arguments;
			// the receiver is null because main is static.
			appMain.invoke(null, new Object[]{appArgs});			
		} catch (Exception e) {
			logger.log(Level.WARNING, "Error starting application. ", e);
		}
	}
	
	private static void configureLogger() {
		try {
			// Removing the root logger's default handler means each record prints once, in this
			// format only.
			LogManager.getLogManager().reset();
		    ConsoleHandler cHandler = new ConsoleHandler();
		    FileHandler fHandler = new FileHandler(RL_LOG);
		    Formatter formatter = new Formatter(){
		    	public String format(LogRecord record) {
		    		StringBuffer sb = new StringBuffer();
		    		sb.append("[").append(record.getLevel()).append("] - ")
		    		.append("[").append(loggerName).append("] - ")
		    		.append(record.getMessage()).append(lineSeparator);
		    		if (record.getThrown() != null) {
						try {
							StringWriter sw = new StringWriter();
							PrintWriter pw = new PrintWriter(sw);
							record.getThrown().printStackTrace(pw);
							pw.close();
							sb.append(sw.toString());
						} catch (Exception ex) {
							ex.printStackTrace();
						}
		    		}
		    		return sb.toString();
		    	}
		    };
		    cHandler.setFormatter(formatter);
		    fHandler.setFormatter(formatter);
		    logger.addHandler(cHandler);
		    logger.addHandler(fHandler);
		    
		}catch(SecurityException e) {
		    e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}		
	}
}
