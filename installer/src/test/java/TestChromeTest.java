/*
 * Checks that TestChrome.myStaticField reads true only when a google-chrome program on PATH
 * answers. For each case it prints the field from a child JVM started with its own PATH, which
 * gives the static field a fresh class load under that PATH.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Scanner;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** 004: the installer's "chrome.installed" condition reads TestChrome.myStaticField. */
class TestChromeTest {

	@TempDir
	Path dir;

	/** Prints the condition's field in a JVM started with the given PATH. */
	public static class Probe {
		public static void main(String[] args) {
			System.out.print(TestChrome.myStaticField);
		}
	}

	private String conditionWithPath(String path) throws Exception {
		ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), Probe.class.getName());
		// Replaces the inherited PATH completely, so only the given directory is searched.
		builder.environment().put("PATH", path);
		Process process = builder.start();
		try (Scanner out = new Scanner(process.getInputStream(), "UTF-8")) {
			process.waitFor();
			// Returns "" when the child printed nothing, e.g. because it failed, so the assertion
			// fails instead of throwing.
			return out.hasNext() ? out.next() : "";
		}
	}

	@Test
	void trueOnlyWhenChromeAnswers() throws Exception {
		File chrome = dir.resolve("google-chrome").toFile();
		Files.write(chrome.toPath(), "#!/bin/sh\necho Google Chrome 120.0\n".getBytes(StandardCharsets.UTF_8));
		// The owner needs execute permission for the script to be run as a program.
		Files.setPosixFilePermissions(chrome.toPath(), PosixFilePermissions.fromString("rwx------"));
		assertEquals("true", conditionWithPath(dir.toString()));
		// This directory is never created, so no google-chrome exists on this PATH.
		assertEquals("false", conditionWithPath(dir.resolve("empty").toString()));
	}
}
