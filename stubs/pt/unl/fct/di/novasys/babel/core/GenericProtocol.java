/*
 * Stand-in for the messaging framework's protocol base (the framework is served by no registry).
 * Each protocol has its own event queue and thread: its notification and message handlers run
 * there, one at a time.
 */
package pt.unl.fct.di.novasys.babel.core;

import java.io.IOException;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import pt.unl.fct.di.novasys.babel.exceptions.HandlerRegistrationException;
import pt.unl.fct.di.novasys.network.data.Host;

public abstract class GenericProtocol {

	private static final Logger logger = LogManager.getLogger(GenericProtocol.class);

	public interface NotificationHandler<T extends ProtoNotification> {
		void uponNotification(T notification, short sourceProto);
	}

	public interface MessageHandler<T extends ProtoMessage> {
		void receive(T msg, Host from, short sourceProto, int channelId);
	}

	private final String protoName;
	private final short protoId;
	private final Map<Short, NotificationHandler<ProtoNotification>> notificationHandlers = new ConcurrentHashMap<>();
	private final BlockingQueue<Runnable> events = new LinkedBlockingQueue<>();
	private int defaultChannel = -1;

	public GenericProtocol(String protoName, short protoId) {
		this.protoName = protoName;
		this.protoId = protoId;
	}

	public abstract void init(Properties props) throws HandlerRegistrationException, IOException;

	public short getProtoId() {
		return protoId;
	}

	@SuppressWarnings("unchecked")
	protected final <T extends ProtoNotification> void subscribeNotification(short notificationId,
			NotificationHandler<T> handler) throws HandlerRegistrationException {
		if (notificationHandlers.putIfAbsent(notificationId, (NotificationHandler<ProtoNotification>) handler) != null) {
			throw new HandlerRegistrationException(protoName + " already subscribes notification " + notificationId);
		}
		Babel.getInstance().subscribe(notificationId, this);
	}

	/**
	 * Queues the notification for its subscribers and returns at once.
	 */
	protected final void triggerNotification(ProtoNotification notification) {
		Babel.getInstance().trigger(notification, protoId);
	}

	protected final void registerSharedChannel(int channelId) {
		// This stub only looks the channel up, which throws if the id is unknown. In Babel, this
		// call also makes the protocol a receiver of that channel's events.
		Babel.getInstance().getChannel(channelId);
	}

	protected final void setDefaultChannel(int channelId) {
		defaultChannel = channelId;
	}

	protected final int getDefaultChannel() {
		return defaultChannel;
	}

	protected final <T extends ProtoMessage> void registerMessageHandler(int channelId, short msgId,
			MessageHandler<T> handler) throws HandlerRegistrationException {
		Babel.getInstance().getChannel(channelId).addHandler(msgId, this, handler);
	}

	protected final void registerMessageSerializer(int channelId, short msgId,
			ISerializer<? extends ProtoMessage> serializer) {
		Babel.getInstance().getChannel(channelId).addSerializer(msgId, serializer);
	}

	protected final void sendMessage(ProtoMessage msg, Host destination) {
		Babel.getInstance().getChannel(defaultChannel).send(msg, destination);
	}

	void deliverNotification(ProtoNotification notification, short sourceProto) {
		notificationHandlers.get(notification.getId()).uponNotification(notification, sourceProto);
	}

	void enqueue(Runnable event) {
		events.add(event);
	}

	void startEventLoop() {
		new Thread(() -> {
			while (true) {
				Runnable event;
				try {
					event = events.take();
				} catch (InterruptedException e) {
					return;
				}
				try {
					event.run();
				} catch (RuntimeException e) {
					logger.error("Handler failed in " + protoName, e);
				}
			}
		}, protoName).start();
	}
}
