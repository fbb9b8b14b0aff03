package tardis.cfl.app;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The program started as its own process from the built classes, in the project root, with its
 * output (stdout and stderr) kept for the test to wait on.
 */
class Program implements AutoCloseable {

	private final Process process;
	private final StringBuffer output = new StringBuffer();

	Program(String... args) throws IOException {
		this(null, args);
	}

	/** Started in the given folder, or the project root if null */
	Program(File folder, String... args) throws IOException {
		List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), CentralizedFL.class.getName()));
		command.addAll(List.of(args));
		process = new ProcessBuilder(command).directory(folder).redirectErrorStream(true).start();
		Thread reader = new Thread(() -> {
			try (InputStream in = process.getInputStream()) {
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) > 0;) {
					output.append(new String(buffer, 0, n));
				}
			} catch (IOException e) {
			}
		});
		reader.setDaemon(true);
		reader.start();
	}

	static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	String output() {
		return output.toString();
	}

	/** Waits until the output holds text count times after from; returns where the last one ends. */
	int await(String text, int count, int from, int seconds) throws InterruptedException {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (System.currentTimeMillis() < end) {
			int at = from;
			for (int i = 0; i < count && at >= 0; i++) {
				at = output.indexOf(text, at);
				at = at < 0 ? -1 : at + text.length();
			}
			if (at >= 0) {
				return at;
			}
			Thread.sleep(100);
		}
		return fail("No " + count + " x '" + text + "' after " + seconds + " s in:\n" + output.substring(from));
	}

	int await(String text, int seconds) throws InterruptedException {
		return await(text, 1, 0, seconds);
	}

	void type(String line) {
		PrintStream in = new PrintStream(process.getOutputStream(), true);
		in.println(line);
	}

	int exitCode(int seconds) throws InterruptedException {
		if (!process.waitFor(seconds, TimeUnit.SECONDS)) {
			fail("Still running after " + seconds + " s:\n" + output());
		}
		return process.exitValue();
	}

	@Override
	public void close() {
		process.destroyForcibly();
	}
}
