/*
 * Stand-in for the messaging framework's notification (the framework is served by no registry):
 * a connection to peer opened.
 */
package pt.unl.fct.di.novasys.babel.protocols.membership.notifications;

import pt.unl.fct.di.novasys.babel.core.ProtoNotification;
import pt.unl.fct.di.novasys.network.data.Host;

public class NeighborUp extends ProtoNotification {

	public static final short NOTIFICATION_ID = 401;

	private final Host peer;

	public NeighborUp(Host peer) {
		super(NOTIFICATION_ID);
		this.peer = peer;
	}

	public Host getPeer() {
		return peer;
	}
}
