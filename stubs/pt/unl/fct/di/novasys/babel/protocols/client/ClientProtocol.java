/*
 * Stand-in for the messaging framework's client transport (the framework is served by no
 * registry): connects over TCP to the configured server address and port.
 */
package pt.unl.fct.di.novasys.babel.protocols.client;

import java.io.IOException;
import java.net.Socket;
import java.util.Properties;

import pt.unl.fct.di.novasys.babel.core.Channel;
import pt.unl.fct.di.novasys.babel.core.GenericProtocol;
import pt.unl.fct.di.novasys.babel.protocols.general.notifications.ChannelAvailableNotification;
import pt.unl.fct.di.novasys.network.data.Host;

public class ClientProtocol extends GenericProtocol {

	public static final short PROTO_ID = 101;

	public ClientProtocol() {
		super("ClientProtocol", PROTO_ID);
	}

	@Override
	public void init(Properties props) throws IOException {
		Host server = Channel.serverHost(props);
		Socket socket = new Socket(server.getAddress(), server.getPort());
		Channel channel = new Channel(this);
		triggerNotification(new ChannelAvailableNotification(channel.getId()));
		channel.open(socket, server);
	}
}
