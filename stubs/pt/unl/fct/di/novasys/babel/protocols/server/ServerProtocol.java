/*
 * Stand-in for the messaging framework's server transport (the framework is served by no
 * registry): listens on TCP at the configured server address and port and takes every client
 * that connects on one channel.
 */
package pt.unl.fct.di.novasys.babel.protocols.server;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import pt.unl.fct.di.novasys.babel.core.Channel;
import pt.unl.fct.di.novasys.babel.core.GenericProtocol;
import pt.unl.fct.di.novasys.babel.protocols.general.notifications.ChannelAvailableNotification;
import pt.unl.fct.di.novasys.network.data.Host;

public class ServerProtocol extends GenericProtocol {

	private static final Logger logger = LogManager.getLogger(ServerProtocol.class);

	public static final short PROTO_ID = 100;

	public ServerProtocol() {
		super("ServerProtocol", PROTO_ID);
	}

	@Override
	public void init(Properties props) throws IOException {
		Host me = Channel.serverHost(props);
		ServerSocket listener = new ServerSocket(me.getPort(), 50, me.getAddress());
		Channel channel = new Channel(this);
		triggerNotification(new ChannelAvailableNotification(channel.getId()));
		logger.info("Listening on " + me);

		Thread acceptor = new Thread(() -> {
			while (true) {
				try {
					Socket socket = listener.accept();
					channel.open(socket, new Host(socket.getInetAddress(), socket.getPort()));
				} catch (IOException e) {
					logger.warn("Failed to accept a connection", e);
				}
			}
		}, "acceptor");
		acceptor.setDaemon(true);
		acceptor.start();
	}
}
