/*
 * Exercises the launcher end to end by starting it in a separate JVM whose working folder is a
 * fresh temporary directory. Each test writes a properties file through launch, which passes its
 * path to run. run puts target/classes and target/test-classes on the child's class path, merges
 * stderr into stdout, stores that text in output and returns the exit code. Assertions read output
 * and, through log, the file named by Launcher.RL_LOG in that folder. The jar helper builds
 * archives that either hold the App class or are empty, so tests control where App can be found.
 */
package com.norvimex.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Starts the launcher as users do: a child process in a temporary working folder
 */
public class LauncherTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Combined standard output and error of the most recent run; assertions read it after each
	 * call.
	 */
	private String output;

	/** The launched application: prints its arguments and whether it sees the launcher's classes */
	public static class App {
		public static void main(String[] args) {
			boolean seesLauncher = true;
			try {
				Class.forName("com.norvimex.launcher.Launcher");
			} catch (ClassNotFoundException e) {
				seesLauncher = false;
			}
			System.out.println("args=" + String.join(",", args) + " seesLauncher=" + seesLauncher);
		}
	}

	@Test
	public void launchesFromClasspathOfJarsAndFolders() throws Exception {
		File jar = jar(tmp.newFile("a.jar"), false);
		File lib = tmp.newFolder("lib");
		jar(new File(lib, "b.jar"), false);
		jar(new File(lib, "c.zip"), true);
		new File(lib, "notes.txt").createNewFile();
		// Entries are joined with ';'. App exists only inside c.zip among these entries, so the
		// expected seesLauncher=false shows App was loaded from there, through a loader that
		// cannot resolve Launcher, rather than from test-classes.
		assertEquals(0, launch("classpath=" + jar + ";" + lib + "\nmainClassname=" + App.class.getName() + "\nappArgs=one two"));
		assertTrue(output, output.contains("args=one,two seesLauncher=false"));
		String log = log();
		for (String name : new String[] {"a.jar", "lib/b.jar", "lib/c.zip"}) {
			assertTrue(log, log.contains("[INFO] - [LAUNCHER] - Loading jar: " + new File(tmp.getRoot(), name)));
		}
		// notes.txt lies in the scanned folder but is neither a .jar nor a .zip, so it must not
		// appear in the log.
		assertFalse(log, log.contains("notes.txt"));
	}

	@Test
	public void launchesWithoutClasspathAndLogsToConsoleAndFile() throws Exception {
		assertEquals(0, launch("mainClassname=" + App.class.getName() + "\nappArgs=solo"));
		// With no classpath entry App comes from the child's own class path, next to Launcher, so
		// it can resolve it.
		assertTrue(output, output.contains("args=solo seesLauncher=true"));
		String line = "[INFO] - [LAUNCHER] - Loading current classLoader.";
		assertTrue(output, output.contains(line));
		assertTrue(log().contains(line));
	}

	@Test
	public void refusesMissingArgumentOrFile() throws Exception {
		assertEquals(1, run());
		assertTrue(output, output.contains("[WARNING] - [LAUNCHER] - The parameter FILE_PATH is mandatory."));
		assertEquals(1, run("missing.properties"));
		assertTrue(output, output.contains("[WARNING] - [LAUNCHER] - Properties file not found."));
	}

	@Test
	public void logsFailedStart() throws Exception {
		// The exit code is not checked here; only the logged failure and its cause are.
		launch("mainClassname=no.Such\nappArgs=x");
		String log = log();
		assertTrue(log, log.contains("[WARNING] - [LAUNCHER] - Error starting application."));
		assertTrue(log, log.contains("java.lang.ClassNotFoundException: no.Such"));
	}

	private int launch(String properties) throws Exception {
		// TemporaryFolder.newFile fails if the file already exists, so launch can be called at
		// most once per test.
		File file = tmp.newFile("launcher.properties");
		Files.write(file.toPath(), properties.getBytes());
		return run(file.getPath());
	}

	private int run(String... args) throws Exception {
		List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp",
				new File("target/classes").getAbsolutePath() + File.pathSeparator + new File("target/test-classes").getAbsolutePath(),
				Launcher.class.getName()));
		command.addAll(Arrays.asList(args));
		Process process = new ProcessBuilder(command).directory(tmp.getRoot()).redirectErrorStream(true).start();
		// Reading all output before waitFor keeps the child from blocking on a full pipe buffer.
		output = new String(process.getInputStream().readAllBytes());
		return process.waitFor();
	}

	private String log() throws IOException {
		return new String(Files.readAllBytes(new File(tmp.getRoot(), Launcher.RL_LOG).toPath()));
	}

	private static File jar(File file, boolean withApp) throws IOException {
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(file), new Manifest())) {
			if (withApp) {
				String name = App.class.getName().replace('.', '/') + ".class";
				out.putNextEntry(new JarEntry(name));
				out.write(App.class.getResourceAsStream("/" + name).readAllBytes());
			}
		}
		return file;
	}
}
