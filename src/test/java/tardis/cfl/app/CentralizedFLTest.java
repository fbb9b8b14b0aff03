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
				int at = server.await("New neighbor", 2, 0, 60);
				server.type("clients");
				at = server.await("State: Online", 2, at, 30);
				String listing = server.output();
				assertTrue(listing.contains("Client Index: 0") && listing.contains("Client Index: 1"), listing);

				first.close();
				at = server.await("Neighbor lost", 1, at, 30);
				server.type("clients");
				server.await("State: Offline", 1, at, 30);
				server.await("State: Online", 1, at, 30);
			}
		}
	}

	@Test
	void usageErrors() throws Exception {
		for (String[] args : new String[][] { {}, { "peer" } }) {
			try (Program program = new Program(args)) {
				assertEquals(1, program.exitCode(30));
				assertTrue(program.output().contains("arguments: <client/server>"), program.output());
			}
		}
	}
}
