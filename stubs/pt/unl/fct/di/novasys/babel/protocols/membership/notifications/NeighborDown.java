/*
 * Stand-in for the messaging framework's notification (the framework is served by no registry):
 * a connection to peer closed.
 */
package pt.unl.fct.di.novasys.babel.protocols.membership.notifications;

import pt.unl.fct.di.novasys.babel.core.ProtoNotification;
import pt.unl.fct.di.novasys.network.data.Host;

public class NeighborDown extends ProtoNotification {

	public static final short NOTIFICATION_ID = 402;

	private final Host peer;

	public NeighborDown(Host peer) {
		super(NOTIFICATION_ID);
		this.peer = peer;
	}

	public Host getPeer() {
		return peer;
	}
}
