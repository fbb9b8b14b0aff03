/*
 * Stand-in for the messaging framework's notification (the framework is served by no registry):
 * a transport protocol announces the channel it opened.
 */
package pt.unl.fct.di.novasys.babel.protocols.general.notifications;

import pt.unl.fct.di.novasys.babel.core.ProtoNotification;

public class ChannelAvailableNotification extends ProtoNotification {

	public static final short NOTIFICATION_ID = 1;

	private final int channelID;

	public ChannelAvailableNotification(int channelID) {
		super(NOTIFICATION_ID);
		this.channelID = channelID;
	}

	public int getChannelID() {
		return channelID;
	}
}
