/*
 * Stand-in for the messaging framework's runtime (the framework is served by no registry): loads
 * the configuration, holds the protocols and channels, and queues each notification for every
 * protocol subscribed to its id.
 */
package pt.unl.fct.di.novasys.babel.core;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import pt.unl.fct.di.novasys.babel.exceptions.ProtocolAlreadyExistsException;

public class Babel {

	private static final Babel instance = new Babel();

	private final Map<Short, GenericProtocol> protocols = new LinkedHashMap<>();
	private final Map<Short, List<GenericProtocol>> subscribers = new ConcurrentHashMap<>();
	private final List<Channel> channels = new CopyOnWriteArrayList<>();

	public static Babel getInstance() {
		return instance;
	}

	/**
	 * Reads the properties file, then each name=value argument overrides it.
	 */
	public static Properties loadConfig(String[] args, String file) throws IOException {
		Properties props = new Properties();
		try (Reader reader = Files.newBufferedReader(Path.of(file))) {
			props.load(reader);
		}
		for (String arg : args) {
			int eq = arg.indexOf('=');
			if (eq < 1) {
				throw new IllegalArgumentException("Expected name=value, got: " + arg);
			}
			props.setProperty(arg.substring(0, eq), arg.substring(eq + 1));
		}
		return props;
	}

	public synchronized void registerProtocol(GenericProtocol protocol) throws ProtocolAlreadyExistsException {
		if (protocols.putIfAbsent(protocol.getProtoId(), protocol) != null) {
			throw new ProtocolAlreadyExistsException("Protocol " + protocol.getProtoId() + " is already registered");
		}
	}

	/**
	 * Starts the event thread of every registered protocol; init is the caller's.
	 */
	public synchronized void start() {
		protocols.values().forEach(GenericProtocol::startEventLoop);
	}

	void subscribe(short notificationId, GenericProtocol protocol) {
		subscribers.computeIfAbsent(notificationId, id -> new CopyOnWriteArrayList<>()).add(protocol);
	}

	void trigger(ProtoNotification notification, short sourceProto) {
		for (GenericProtocol p : subscribers.getOrDefault(notification.getId(), List.of())) {
			p.enqueue(() -> p.deliverNotification(notification, sourceProto));
		}
	}

	synchronized int addChannel(Channel channel) {
		channels.add(channel);
		return channels.size() - 1;
	}

	Channel getChannel(int channelId) {
		return channels.get(channelId);
	}
}
