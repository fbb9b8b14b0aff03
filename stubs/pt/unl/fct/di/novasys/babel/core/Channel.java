/*
 * Stand-in for the messaging framework's TCP channel (the framework is served by no registry).
 * A frame is the message id (short), the body's length (int) and the body that the id's
 * serializer wrote. A frame is handed to the protocol that handles its id, on that protocol's
 * thread; one that arrives before its handler is registered waits for it.
 */
package pt.unl.fct.di.novasys.babel.core;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import pt.unl.fct.di.novasys.babel.core.GenericProtocol.MessageHandler;
import pt.unl.fct.di.novasys.babel.exceptions.HandlerRegistrationException;
import pt.unl.fct.di.novasys.babel.protocols.membership.notifications.NeighborDown;
import pt.unl.fct.di.novasys.babel.protocols.membership.notifications.NeighborUp;
import pt.unl.fct.di.novasys.network.data.Host;

public class Channel {

	private static final Logger logger = LogManager.getLogger(Channel.class);

	// The server's endpoint in the configuration: the server listens there, a client connects to it
	public static final String PAR_SERVER_ADDRESS = "server.address";
	public static final String PAR_SERVER_PORT = "server.port";

	private record Frame(Host from, short msgId, byte[] body) {
	}

	private record Receiver(GenericProtocol protocol, MessageHandler<ProtoMessage> handler) {
	}

	private final int id;
	private final GenericProtocol transport;
	private final Map<Short, ISerializer<? extends ProtoMessage>> serializers = new ConcurrentHashMap<>();
	private final Map<Short, Receiver> receivers = new HashMap<>();
	private final List<Frame> unhandled = new ArrayList<>();
	private final Map<Host, DataOutputStream> connections = new ConcurrentHashMap<>();

	public Channel(GenericProtocol transport) {
		this.transport = transport;
		this.id = Babel.getInstance().addChannel(this);
	}

	public static Host serverHost(Properties props) throws IOException {
		return new Host(InetAddress.getByName(props.getProperty(PAR_SERVER_ADDRESS)),
				Integer.parseInt(props.getProperty(PAR_SERVER_PORT)));
	}

	public int getId() {
		return id;
	}

	/**
	 * Takes a new connection to peer: NeighborUp now, NeighborDown when it closes.
	 */
	public void open(Socket socket, Host peer) throws IOException {
		DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
		connections.put(peer, new DataOutputStream(new BufferedOutputStream(socket.getOutputStream())));
		transport.triggerNotification(new NeighborUp(peer));

		Thread reader = new Thread(() -> {
			try {
				while (true) {
					short msgId = in.readShort();
					byte[] body = new byte[in.readInt()];
					in.readFully(body);
					arrived(new Frame(peer, msgId, body));
				}
			} catch (IOException e) {
				connections.remove(peer);
				try {
					socket.close();
				} catch (IOException ignored) {
				}
				transport.triggerNotification(new NeighborDown(peer));
			}
		}, "channel " + peer);
		reader.setDaemon(true);
		reader.start();
	}

	void addSerializer(short msgId, ISerializer<? extends ProtoMessage> serializer) {
		serializers.put(msgId, serializer);
	}

	@SuppressWarnings("unchecked")
	synchronized void addHandler(short msgId, GenericProtocol protocol, MessageHandler<? extends ProtoMessage> handler)
			throws HandlerRegistrationException {
		if (receivers.containsKey(msgId)) {
			throw new HandlerRegistrationException("Message " + msgId + " already has a handler on channel " + id);
		}
		Receiver receiver = new Receiver(protocol, (MessageHandler<ProtoMessage>) handler);
		receivers.put(msgId, receiver);
		unhandled.stream().filter(frame -> frame.msgId() == msgId).forEach(frame -> dispatch(receiver, frame));
		unhandled.removeIf(frame -> frame.msgId() == msgId);
	}

	private synchronized void arrived(Frame frame) {
		Receiver receiver = receivers.get(frame.msgId());
		if (receiver == null) {
			unhandled.add(frame);
		} else {
			dispatch(receiver, frame);
		}
	}

	private void dispatch(Receiver receiver, Frame frame) {
		receiver.protocol().enqueue(() -> {
			try {
				ProtoMessage msg = serializers.get(frame.msgId())
						.deserialize(new DataInputStream(new ByteArrayInputStream(frame.body())));
				receiver.handler().receive(msg, frame.from(), transport.getProtoId(), id);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		});
	}

	@SuppressWarnings("unchecked")
	void send(ProtoMessage msg, Host destination) {
		DataOutputStream out = connections.get(destination);
		// In this stub, a message with no open connection, or one whose write fails, is only
		// logged and dropped. Babel instead reports a failed message to the protocol through the
		// failure handler that can be registered with its message handler.
		if (out == null) {
			logger.warn("No connection to " + destination + ": message " + msg.getId() + " dropped");
			return;
		}
		try {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			((ISerializer<ProtoMessage>) serializers.get(msg.getId())).serialize(msg, new DataOutputStream(body));
			synchronized (out) {
				out.writeShort(msg.getId());
				out.writeInt(body.size());
				body.writeTo(out);
				out.flush();
			}
		} catch (IOException e) {
			logger.warn("Failed to send message " + msg.getId() + " to " + destination, e);
		}
	}
}
