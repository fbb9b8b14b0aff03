package tardis.cfl.app.notifications;

import pt.unl.fct.di.novasys.babel.core.ProtoNotification;

/**
 * The console's clients command: list the registered clients.
 */
public class ShowClientsNotification extends ProtoNotification {

	public static final short NOTIFICATION_ID = 6662;

	public ShowClientsNotification() {
		super(NOTIFICATION_ID);
	}
}
