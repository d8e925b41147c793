/*
 * Runs Framework's main in a child JVM twice on an HSQL file database. Each run reads the merged
 * output until a line containing "Framework started", then destroys the process and waits for it
 * to exit. The first run must report the repository upgrade from null, and the second must not.
 * The file afterwards holds two start/stop pairs in time order and the last repository version.
 */
package bof.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import bof.Repositories;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Runs the program as a user does, in a process of its own that a TERM signal stops.
 */
public class RestartTest {
	private String runUntilStopped(File conf) throws Exception {
		// The child uses the test's own java and class path and runs in the configuration's
		// directory, so the relative file:data/repository lands beside the configuration.
		Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"), Framework.class.getName(), conf.getPath())
				.directory(conf.getParentFile()).redirectErrorStream(true).start();
		BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
		StringBuilder output = new StringBuilder();
		String line;
		// Output is kept only up to the start line; if the process ends first, line is null and
		// the assertion fails with the output so far as its message.
		while ((line = reader.readLine()) != null && !line.contains("Framework started"))
			output.append(line).append('\n');
		assertTrue(output.toString(), line != null);
		process.destroy();
		// The wait is capped at 30 seconds so a child that does not stop fails the test instead of
		// hanging it.
		assertTrue(process.waitFor(30, TimeUnit.SECONDS));
		return output.toString();
	}

	@Test
	public void restartRunsNoTaskTwiceAndLogsStartAndStop() throws Exception {
		// write_delay=false makes HSQL write each commit to the file at once, so the rows are
		// there after the process is stopped.
		File conf = Repositories.conf("HSQL", "file:data/repository;hsqldb.write_delay=false", "");
		assertTrue(runUntilStopped(conf).contains("Upgraded module 'bof.repository' version from null to 0.0.1"));
		assertFalse(runUntilStopped(conf).contains("Upgraded module"));

		// The same file is opened from the test by its absolute path once neither child is
		// running.
		String database = "file:" + conf.getParent() + "/data/repository";
		assertEquals(Arrays.asList("服务器启动", "服务器停止", "服务器启动", "服务器停止"),
				Repositories.rows(database, "select c_type from t_operationlog order by c_time"));
		assertEquals(Arrays.asList("0.0.9"),
				Repositories.rows(database, "select c_value from t_systemconfig where c_key = 'bof.repository'"));
	}
}
