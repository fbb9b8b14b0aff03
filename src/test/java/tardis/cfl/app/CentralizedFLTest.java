/*
 * Runs the program as separate server and client processes and checks them only through console
 * output, typed commands and exit codes. Each test takes a fresh port from Program.freePort and
 * passes settings either as a configuration file path or as name=value arguments. The tests cover
 * startup and exit, registration and disconnection, a two-round training, a missing Python script
 * and bad arguments.
 */
package tardis.cfl.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CentralizedFLTest {

	@Test
	void serverReadsItsConfigurationFileStartsAndExits(@TempDir Path dir) throws Exception {
		int port = Program.freePort();
		Path conf = Files.writeString(dir.resolve("test.conf"), "server.address=127.0.0.1\nserver.port=" + port + "\n");
		try (Program server = new Program("server", conf.toString())) {
			// This line shows the configured address and port, which proves the file was read.
			server.await("Listening on 127.0.0.1:" + port, 60);
			server.await("cmd>", 60);
			server.type("exit");
			assertEquals(0, server.exitCode(30));
			assertTrue(server.output().contains("Bye..."));
		}
	}

	@Test
	void clientsRegisterAndOneThatLeavesIsShownOffline() throws Exception {
		String port = "server.port=" + Program.freePort();
		try (Program server = new Program("server", port)) {
			server.await("cmd>", 60);
			try (Program first = new Program("client", port); Program second = new Program("client", port)) {
				first.await("is setup with server", 60);
				second.await("is setup with server", 60);
				// Both registrations must appear, and the returned offset makes later waits skip
				// output already matched.
				int at = server.await("New neighbor", 2, 0, 60);
				server.type("clients");
				at = server.await("State: Online", 2, at, 30);
				String listing = server.output();
				assertTrue(listing.contains("Client Index: 0") && listing.contains("Client Index: 1"), listing);

				// Closing destroys the first client's process, so the server should report one
				// lost neighbor.
				first.close();
				at = server.await("Neighbor lost", 1, at, 30);
				server.type("clients");
				// Both states are searched from the same offset, so the order of the two clients
				// in the listing is not checked.
				server.await("State: Offline", 1, at, 30);
				server.await("State: Online", 1, at, 30);
			}
		}
	}

	@Test
	void startRunsATrainingToItsEnd(@TempDir Path dir) throws Exception {
		String data = "CentralizedFL.Data=" + dir;
		// Needs python3 with numpy on the path; the script writes the tiny dataset into the folder
		// that CentralizedFL.Data points at.
		Process maker = new ProcessBuilder("python3", "-c", TINY_CIFAR, dir.toString()).inheritIO().start();
		assertEquals(0, maker.waitFor());

		String port = "server.port=" + Program.freePort();
		try (Program server = new Program("server", port, data, "CentralizedFL.Rounds=2")) {
			server.await("cmd>", 60);
			try (Program first = new Program("client", port, data); Program second = new Program("client", port, data)) {
				for (Program client : new Program[] { first, second }) {
					client.await("setup with server", 60);
					assertTrue(client.output().contains("(rounds: 2;"), client.output());
				}
				// Two start commands go in one write, and the second must be refused while the
				// first training runs.
				server.type("start\nstart");
				server.await("Training process is already running.", 60);
				server.await("Training has terminated", 300);
				server.await("Final test accuracy", 60);
				assertEquals(0, server.exitCode(60));
				for (Program client : new Program[] { first, second }) {
					assertEquals(0, client.exitCode(60));
					// The inner wait returns where round 1's line ends, so round 2 must appear
					// after it; the client has already exited, so only a short wait is given.
					client.await("Starting round 2", 1, client.await("Starting round 1", 1), 1);
				}
			}
		}
	}

	// A few dozen random images in the CIFAR-10 python layout, at the folder given
	private static final String TINY_CIFAR = """
			import numpy as np, os, pickle, sys
			folder = os.path.join(sys.argv[1], 'cifar-10-batches-py')
			os.makedirs(folder)
			rng = np.random.default_rng(0)
			for name, n in [('data_batch_1', 40), ('test_batch', 20)]:
			    with open(os.path.join(folder, name), 'wb') as f:
			        batch = {b'data': rng.integers(0, 256, (n, 3072), dtype=np.uint8), b'labels': rng.integers(0, 10, n).tolist()}
			        pickle.dump(batch, f)
			""";

	@Test
	void eachSideEndsWhenItsPythonScriptIsMissing(@TempDir Path dir) throws Exception {
		// An absolute path is needed because these processes run in the empty temporary folder,
		// where a relative one would not resolve.
		String conf = Path.of("babel.conf").toAbsolutePath().toString();
		String port = "server.port=" + Program.freePort();
		try (Program server = new Program("server", port)) {
			server.await("cmd>", 60);
			try (Program client = new Program(dir.toFile(), "client", conf, port);
					Program lone = new Program(dir.toFile(), "server", conf, "server.port=" + Program.freePort())) {
				// Without its Python script in that folder, each side must exit with code 1.
				assertEquals(1, client.exitCode(60), client.output());
				assertEquals(1, lone.exitCode(60), lone.output());
			}
		}
	}

	@Test
	void usageErrors() throws Exception {
		// Both no arguments and an unknown role must print the usage line and exit with 1.
		for (String[] args : new String[][] { {}, { "peer" } }) {
			try (Program program = new Program(args)) {
				assertEquals(1, program.exitCode(30));
				assertTrue(program.output().contains("arguments: <client/server>"), program.output());
			}
		}
	}
}
