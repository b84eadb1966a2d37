/*
 * Launches a separate Java process serving on port 80 and passes it the hold time in milliseconds
 * as its last argument. A daemon reader thread appends each output line to lines. before() blocks
 * until a line containing "serving" appears. saw() searches everything printed so far. close()
 * destroys the process and waits for it, whether reached through after() as a rule or through
 * try-with-resources.
 */
package com.elmelia.client.android;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.rules.ExternalResource;

/** Runs stubs/AdNetworkStub.java on port 80 (as a class rule or started) and keeps the lines it prints. */
final class AdNetwork extends ExternalResource implements AutoCloseable {
	/**
	 * The reader thread appends while tests iterate, so a copy-on-write list avoids concurrent
	 * modification errors.
	 */
	final List<String> lines = new CopyOnWriteArrayList<>();
	private final long holdMillis;
	private Process process;

	AdNetwork(long holdMillis) {
		this.holdMillis = holdMillis;
	}

	AdNetwork start() throws Exception {
		before();
		return this;
	}

	@Override
	protected void before() throws Exception {
		// Reuses the java executable running the tests, else java on the PATH; the .java file runs
		// through the single-file source launcher.
		String java = ProcessHandle.current().info().command().orElse("java");
		// Merging stderr into stdout puts launch errors into lines and so into the startup failure
		// message.
		process = new ProcessBuilder(java, "stubs/AdNetworkStub.java", "stubs/adnetwork", "80",
				String.valueOf(holdMillis)).redirectErrorStream(true).start();
		Thread reader = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
				for (String line; (line = in.readLine()) != null;) {
					lines.add(line);
				}
			} catch (Exception e) {
				// the stand-in has stopped
			}
		});
		// A daemon thread cannot keep the JVM alive after the tests end.
		reader.setDaemon(true);
		reader.start();
		// Allows 60 s for the readiness line and fails early if the process exits first.
		long end = System.currentTimeMillis() + 60000;
		while (!saw("serving")) {
			if (!process.isAlive() || System.currentTimeMillis() > end) {
				throw new IllegalStateException("stand-in did not start: " + lines);
			}
			Thread.sleep(20);
		}
	}

	boolean saw(String fragment) {
		for (String line : lines) {
			if (line.contains(fragment)) {
				return true;
			}
		}
		return false;
	}

	@Override
	protected void after() {
		close();
	}

	@Override
	public void close() {
		// Waiting for exit frees port 80 before the next instance starts; an interrupt is
		// re-flagged rather than swallowed.
		process.destroy();
		try {
			process.waitFor();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
